// Part of the backend replacement (stubs/) for local runs and tests: visits, bookmarks, smileys, ignore lists, reports.
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Who visited whom, who bookmarked whom, smileys (greetings), ignore lists and reports. Get it with
 * {@link #of(Store)}; call its methods while holding the store's lock ({@code synchronized (store)}),
 * like every other piece of store state. Members are referred to by user id internally.
 */
public class SocialModule {
    /** Bookmarks an unpaid member may keep; one more gives MAX_BOOKMARKS_EXCEEDED. */
    public static final int FREE_BOOKMARK_LIMIT = 5;

    /** One member's latest visit on another's profile. */
    public static final class Visit {
        public final int visitorId;
        public final int visitedId;
        public Instant time;
        /** False until the visited member's full visitor list was read. */
        public boolean seen;

        Visit(int visitorId, int visitedId, Instant time) {
            this.visitorId = visitorId;
            this.visitedId = visitedId;
            this.time = time;
        }
    }

    /** A smiley one member sent another (one per pair). */
    public static final class Greeting {
        public final int senderId;
        public final int receiverId;
        public final Instant time;
        /** False until the receiver read the smileys list. */
        public boolean seen;

        Greeting(int senderId, int receiverId, Instant time) {
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.time = time;
        }
    }

    /** A report of a member (user.report). */
    public record Report(int reporterId, int reportedId, String reason, String details, Instant time) {
    }

    /** Keys are "visitor>visited"; insertion order is replaced by time order when listing. */
    private final Map<String, Visit> visits = new LinkedHashMap<>();
    /** owner id -> bookmarked ids, oldest first. */
    private final Map<Integer, List<Integer>> bookmarks = new LinkedHashMap<>();
    private final List<Greeting> greetings = new ArrayList<>();
    /** owner id -> ignored ids, oldest first. */
    private final Map<Integer, List<Integer>> ignores = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();

    public static SocialModule of(Store store) {
        return store.module(SocialModule.class, SocialModule::new);
    }

    // ---- hiding ----

    /** True when viewer has ignored other. */
    public boolean isIgnoring(Member viewer, Member other) {
        return ignores.getOrDefault(viewer.userId, List.of()).contains(other.userId);
    }

    /**
     * Whether {@code other} is left out of the lists served to {@code viewer} (search, matches,
     * visitors, favorites, smileys, likes...): when either has ignored the other, or other's account
     * is cancelled. A member never hides himself here.
     */
    public boolean hides(Member viewer, Member other) {
        if (viewer.userId == other.userId) {
            return false;
        }
        return other.cancelled || isIgnoring(viewer, other) || isIgnoring(other, viewer);
    }

    // ---- visits ----

    /** Records that visitor opened visited's profile now (one entry per pair, newest time; unseen again). */
    public void recordVisit(Member visitor, Member visited, Instant time) {
        if (visitor.userId == visited.userId) {
            return;
        }
        String key = visitor.userId + ">" + visited.userId;
        Visit v = visits.get(key);
        if (v == null) {
            visits.put(key, new Visit(visitor.userId, visited.userId, time));
        } else {
            v.time = time;
            v.seen = false;
        }
    }

    /** Visits on member's profile, newest first, without the ones hidden from member. */
    public List<Visit> visitorsOf(Member member, Store store) {
        List<Visit> out = new ArrayList<>();
        for (Visit v : visits.values()) {
            if (v.visitedId == member.userId && visible(member, v.visitorId, store)) {
                out.add(v);
            }
        }
        out.sort((a, b) -> b.time.compareTo(a.time));
        return out;
    }

    /** Unseen visits on member's profile (the "num_visits_new" count). */
    public int newVisitors(Member member, Store store) {
        int n = 0;
        for (Visit v : visitorsOf(member, store)) {
            if (!v.seen) {
                n++;
            }
        }
        return n;
    }

    public void markVisitsSeen(Member member) {
        for (Visit v : visits.values()) {
            if (v.visitedId == member.userId) {
                v.seen = true;
            }
        }
    }

    // ---- bookmarks ----

    /**
     * Bookmarks target for owner. BOOKMARK_IS_MYSELF for oneself; MAX_BOOKMARKS_EXCEEDED when an
     * unpaid owner already has {@link #FREE_BOOKMARK_LIMIT}. Bookmarking again changes nothing.
     */
    public void addBookmark(Member owner, Member target) throws ApiError {
        if (owner.userId == target.userId) {
            throw new ApiError("BOOKMARK_IS_MYSELF", "Du kannst dich nicht selbst merken.");
        }
        List<Integer> list = bookmarks.computeIfAbsent(owner.userId, k -> new ArrayList<>());
        if (list.contains(target.userId)) {
            return;
        }
        if (!owner.hasPaid && list.size() >= FREE_BOOKMARK_LIMIT) {
            throw new ApiError("MAX_BOOKMARKS_EXCEEDED",
                    "Ohne Premium kannst du höchstens " + FREE_BOOKMARK_LIMIT + " Mitglieder merken.");
        }
        list.add(target.userId);
    }

    /** Returns whether there was such a bookmark. */
    public boolean removeBookmark(Member owner, Member target) {
        return bookmarks.getOrDefault(owner.userId, new ArrayList<>()).remove((Integer) target.userId);
    }

    public boolean isBookmarked(Member owner, Member target) {
        return bookmarks.getOrDefault(owner.userId, List.of()).contains(target.userId);
    }

    /** Owner's bookmarked members, newest first, without the ones hidden from owner. */
    public List<Member> bookmarksOf(Member owner, Store store) {
        List<Member> out = new ArrayList<>();
        for (int id : bookmarks.getOrDefault(owner.userId, List.of())) {
            Member m = store.byId(id);
            if (m != null && !hides(owner, m)) {
                out.add(m);
            }
        }
        Collections.reverse(out);
        return out;
    }

    // ---- smileys ----

    /** Sends a smiley; returns false (and changes nothing) when sender already sent receiver one, or to oneself. */
    public boolean sendGreeting(Member sender, Member receiver, Instant time) {
        if (sender.userId == receiver.userId || greetingSent(sender, receiver)) {
            return false;
        }
        greetings.add(new Greeting(sender.userId, receiver.userId, time));
        return true;
    }

    public boolean greetingSent(Member sender, Member receiver) {
        for (Greeting g : greetings) {
            if (g.senderId == sender.userId && g.receiverId == receiver.userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The relation's "greetingstatus" as the app reads it for viewer on other's profile: 2 when
     * viewer already sent other a smiley (the app then disables the button), else 1.
     */
    public int greetingStatus(Member viewer, Member other) {
        return greetingSent(viewer, other) ? 2 : 1;
    }

    /** Smileys member received, newest first, without the senders hidden from member. */
    public List<Greeting> greetingsTo(Member member, Store store) {
        List<Greeting> out = new ArrayList<>();
        for (Greeting g : greetings) {
            if (g.receiverId == member.userId && visible(member, g.senderId, store)) {
                out.add(g);
            }
        }
        out.sort((a, b) -> b.time.compareTo(a.time));
        return out;
    }

    /** Unread received smileys ("num_smileys_new"). */
    public int newSmileys(Member member, Store store) {
        int n = 0;
        for (Greeting g : greetingsTo(member, store)) {
            if (!g.seen) {
                n++;
            }
        }
        return n;
    }

    /** All received smileys ("num_smileys_received"). */
    public int smileysReceived(Member member, Store store) {
        return greetingsTo(member, store).size();
    }

    /** Smileys member sent that the receiver returned ("num_smileys_answered"). */
    public int smileysAnswered(Member member, Store store) {
        int n = 0;
        for (Greeting g : greetings) {
            if (g.senderId == member.userId && visible(member, g.receiverId, store)) {
                Member receiver = store.byId(g.receiverId);
                if (receiver != null && greetingSent(receiver, member)) {
                    n++;
                }
            }
        }
        return n;
    }

    public void markSmileysSeen(Member member) {
        for (Greeting g : greetings) {
            if (g.receiverId == member.userId) {
                g.seen = true;
            }
        }
    }

    // ---- ignore ----

    /** Returns false when owner already ignores target or target is owner. */
    public boolean ignore(Member owner, Member target) {
        if (owner.userId == target.userId) {
            return false;
        }
        List<Integer> list = ignores.computeIfAbsent(owner.userId, k -> new ArrayList<>());
        if (list.contains(target.userId)) {
            return false;
        }
        list.add(target.userId);
        return true;
    }

    /** Returns whether target was on owner's ignore list. */
    public boolean unignore(Member owner, Member target) {
        return ignores.getOrDefault(owner.userId, new ArrayList<>()).remove((Integer) target.userId);
    }

    /** Members owner ignores, newest first (cancelled ones left out). */
    public List<Member> ignoredBy(Member owner, Store store) {
        List<Member> out = new ArrayList<>();
        for (int id : ignores.getOrDefault(owner.userId, List.of())) {
            Member m = store.byId(id);
            if (m != null && !m.cancelled) {
                out.add(m);
            }
        }
        Collections.reverse(out);
        return out;
    }

    // ---- reports ----

    public void report(Member reporter, Member reported, String reason, String details, Instant time) {
        reports.add(new Report(reporter.userId, reported.userId, reason, details, time));
    }

    /** All reports, oldest first. */
    public List<Report> reports() {
        return new ArrayList<>(reports);
    }

    private boolean visible(Member viewer, int otherId, Store store) {
        Member other = store.byId(otherId);
        return other != null && !hides(viewer, other);
    }
}
