// Part of the backend replacement (stubs/) for local runs and tests: fotoflirt.* (the photo quiz), over FotoflirtModule.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;

/** The photo quiz's cards, votes, likes and mutual likes; fills the vcard relation fotoflirtvoted. */
public final class FotoflirtHandlers {
    private static final ProfileModule.RelationPart RELATION = FotoflirtHandlers::relation;

    private FotoflirtHandlers() {
    }

    public static void register(Api api) {
        api.register("fotoflirt.getUsers", true, FotoflirtHandlers::getUsers);
        api.register("fotoflirt.vote", true, FotoflirtHandlers::vote);
        api.register("fotoflirt.deleteVote", true, FotoflirtHandlers::deleteVote);
        api.register("fotoflirt.mevoted", true, FotoflirtHandlers::meVoted);
        api.register("fotoflirt.mutualvotes", true, FotoflirtHandlers::mutualVotes);
        ProfileModule.addRelationPart(RELATION);
    }

    /** viewer opened target's profile (store lock held): the like button shows viewer's like. */
    static void relation(Store store, Member viewer, Member target, ObjectNode relation) {
        relation.put("fotoflirtvoted", FotoflirtModule.of(store).likes(viewer, target));
    }

    /** The next cards: members with a photo the caller hasn't voted on (the app always asks for page 1). */
    static ObjectNode getUsers(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            if (!me.hasPhoto()) {
                throw new ApiError("MYSELF_HAS_NO_IMAGE");
            }
            return page(call, FotoflirtModule.of(store).cards(me), List.of());
        }
    }

    /** voted_user, vote (0 like, 2 nope). */
    static ObjectNode vote(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            FotoflirtModule.of(store).vote(call.member(), target(call), call.integer("vote", FotoflirtModule.LIKE));
            return call.reply();
        }
    }

    static ObjectNode deleteVote(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            FotoflirtModule.of(store).deleteVote(call.member(), target(call));
            return call.reply();
        }
    }

    /** Who liked the caller's photo, newest first; unseen likes carry "new":1, marked seen unless dont_check. */
    static ObjectNode meVoted(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            FotoflirtModule fotoflirt = FotoflirtModule.of(store);
            List<Member> likers = new ArrayList<>();
            List<Integer> unseen = new ArrayList<>();
            for (FotoflirtModule.Vote v : fotoflirt.likesOf(me)) {
                likers.add(store.byId(v.voterId));
                if (!v.seen) {
                    unseen.add(v.voterId);
                }
            }
            ObjectNode out = page(call, likers, unseen);
            if (!call.bool("dont_check", false)) {
                fotoflirt.markLikesSeen(me);
            }
            return out;
        }
    }

    /** The caller's mutual likes, the latest first. */
    static ObjectNode mutualVotes(Call call) {
        Store store = call.store();
        synchronized (store) {
            return page(call, FotoflirtModule.of(store).mutual(call.member()), List.of());
        }
    }

    /** The member named by voted_user; USER_NOT_FOUND when unknown or cancelled. */
    private static Member target(Call call) throws ApiError {
        return SocialHandlers.target(call, "voted_user");
    }

    /** SocialHandlers' page of members, each also with the zip of its city. */
    private static ObjectNode page(Call call, List<Member> all, List<Integer> newIds) {
        ObjectNode out = SocialHandlers.page(call, all, newIds);
        for (JsonNode u : out.path("users")) {
            JsonNode home = GeoHandlers.placeOfCity(u.path("city").asText());
            if (home != null) {
                ((ObjectNode) u).put("zip", home.path("zip").asText());
            }
        }
        return out;
    }
}
