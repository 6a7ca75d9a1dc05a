// Part of the backend replacement (stubs/) for local runs and tests: the photo quiz (fotoflirt) votes, likes and mutual likes.
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo quiz votes: one vote per pair (a later vote replaces it), 0 = like, 2 = nope. Get it with
 * {@link #of(Store)} and call it while holding the store's lock, like every other piece of store
 * state. Lists leave out members {@link SocialModule#hides} hides from the viewer.
 */
public class FotoflirtModule {
    public static final int LIKE = 0;
    public static final int NOPE = 2;

    /** One member's vote on another's photo. */
    public static final class Vote {
        public final int voterId;
        public final int votedId;
        public final int vote;
        public final Instant time;
        /** False until the voted member read the likes list. */
        public boolean seen;

        Vote(int voterId, int votedId, int vote, Instant time) {
            this.voterId = voterId;
            this.votedId = votedId;
            this.vote = vote;
            this.time = time;
        }
    }

    private final Store store;
    /** Oldest first; a new vote of a pair removes the old one and goes to the end. */
    private final List<Vote> votes = new ArrayList<>();

    private FotoflirtModule(Store store) {
        this.store = store;
    }

    public static FotoflirtModule of(Store store) {
        return store.module(FotoflirtModule.class, () -> new FotoflirtModule(store));
    }

    /**
     * voter votes on voted's photo: USER_IS_MYSELF for his own, MYSELF_HAS_NO_IMAGE when he has no
     * photo himself, USER_HAS_NO_IMAGE when the other has none.
     */
    public void vote(Member voter, Member voted, int vote) throws ApiError {
        if (voter.userId == voted.userId) {
            throw new ApiError("USER_IS_MYSELF");
        }
        if (!voter.hasPhoto()) {
            throw new ApiError("MYSELF_HAS_NO_IMAGE");
        }
        if (!voted.hasPhoto()) {
            throw new ApiError("USER_HAS_NO_IMAGE");
        }
        deleteVote(voter, voted);
        votes.add(new Vote(voter.userId, voted.userId, vote == NOPE ? NOPE : LIKE, store.now()));
    }

    /** Takes voter's vote on voted back (and with a like, their mutual match); false when there was none. */
    public boolean deleteVote(Member voter, Member voted) {
        return votes.removeIf(v -> v.voterId == voter.userId && v.votedId == voted.userId);
    }

    private Vote voteOf(Member voter, Member voted) {
        for (Vote v : votes) {
            if (v.voterId == voter.userId && v.votedId == voted.userId) {
                return v;
            }
        }
        return null;
    }

    public boolean hasVoted(Member voter, Member voted) {
        return voteOf(voter, voted) != null;
    }

    /** voter liked voted's photo (vcard relation fotoflirtvoted). */
    public boolean likes(Member voter, Member voted) {
        Vote v = voteOf(voter, voted);
        return v != null && v.vote == LIKE;
    }

    /** The cards for m: the members m may find (MatchModule) who have a photo and whom m hasn't voted on. */
    public List<Member> cards(Member m) {
        List<Member> out = new ArrayList<>();
        for (Member o : MatchModule.of(store).candidates(m)) {
            if (o.hasPhoto() && !hasVoted(m, o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The likes of m's photo, newest first. */
    public List<Vote> likesOf(Member m) {
        SocialModule social = SocialModule.of(store);
        List<Vote> out = new ArrayList<>();
        for (int i = votes.size() - 1; i >= 0; i--) {
            Vote v = votes.get(i);
            Member voter = store.byId(v.voterId);
            if (v.votedId == m.userId && v.vote == LIKE && voter != null && !social.hides(m, voter)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Likes of m's photo not yet seen in the likes list (count num_me_voted_fotoflirts). */
    public int newLikes(Member m) {
        int n = 0;
        for (Vote v : likesOf(m)) {
            if (!v.seen) {
                n++;
            }
        }
        return n;
    }

    public void markLikesSeen(Member m) {
        for (Vote v : votes) {
            if (v.votedId == m.userId) {
                v.seen = true;
            }
        }
    }

    /** Members who liked m and whom m liked, the latest match first (count num_mutual_fotoflirts). */
    public List<Member> mutual(Member m) {
        List<Member> out = new ArrayList<>();
        for (int i = votes.size() - 1; i >= 0; i--) {
            Vote v = votes.get(i);
            Member other = v.voterId == m.userId ? store.byId(v.votedId)
                    : v.votedId == m.userId ? store.byId(v.voterId) : null;
            if (other != null && !out.contains(other) && likes(m, other) && likes(other, m)
                    && !SocialModule.of(store).hides(m, other)) {
                out.add(other);
            }
        }
        return out;
    }
}
