// Part of the backend replacement (stubs/) for local runs and tests: bookmark.*, greeting.*, ignore.*, user.report, cardvisitor.getVisitors.
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;

/** The favorites, smileys, ignore list, report and visitors methods, over {@link SocialModule}. */
public final class SocialHandlers {
    /** Records the visit and fills the social parts of vcard.getSimpleProfileData's relationstocurrentuser. */
    private static final ProfileModule.RelationPart RELATION = SocialHandlers::relation;

    private SocialHandlers() {
    }

    public static void register(Api api) {
        api.register("bookmark.getBookmarks", true, SocialHandlers::getBookmarks);
        api.register("bookmark.addBookmark", true, SocialHandlers::addBookmark);
        api.register("bookmark.removeBookmark", true, SocialHandlers::removeBookmark);
        api.register("greeting.sendGreeting", true, SocialHandlers::sendGreeting);
        api.register("greeting.getList", true, SocialHandlers::getGreetings);
        api.register("ignore.ignoreUser", true, SocialHandlers::ignoreUser);
        api.register("ignore.removeUser", true, SocialHandlers::removeIgnore);
        api.register("ignore.getList", true, SocialHandlers::getIgnoreList);
        api.register("user.report", true, SocialHandlers::report);
        api.register("cardvisitor.getVisitors", true, SocialHandlers::getVisitors);
        ProfileModule.addRelationPart(RELATION);
    }

    /** viewer opened target's profile (store lock held). */
    static void relation(Store store, Member viewer, Member target, ObjectNode relation) {
        SocialModule social = SocialModule.of(store);
        social.recordVisit(viewer, target, store.now());
        relation.put("isbookmarked", social.isBookmarked(viewer, target));
        relation.put("greetingstatus", social.greetingStatus(viewer, target));
        relation.put("current_user_is_ignored", social.isIgnoring(target, viewer));
    }

    static ObjectNode getBookmarks(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            return page(call, SocialModule.of(store).bookmarksOf(me, store), List.of());
        }
    }

    static ObjectNode addBookmark(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            SocialModule.of(store).addBookmark(call.member(), target(call, "user_id"));
            return call.reply();
        }
    }

    static ObjectNode removeBookmark(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            SocialModule.of(store).removeBookmark(call.member(), target(call, "user_id"));
            return call.reply();
        }
    }

    static ObjectNode sendGreeting(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            Member to = target(call, "greeting_user_id");
            if (SocialModule.of(store).hides(me, to)) {
                throw new ApiError("USER_NOT_FOUND");
            }
            SocialModule.of(store).sendGreeting(me, to, store.now());
            return call.reply();
        }
    }

    /** Who sent the caller a smiley, newest first; reading the list marks them read. */
    static ObjectNode getGreetings(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            SocialModule social = SocialModule.of(store);
            List<Member> senders = new ArrayList<>();
            List<Integer> unseen = new ArrayList<>();
            for (SocialModule.Greeting g : social.greetingsTo(me, store)) {
                senders.add(store.byId(g.senderId));
                if (!g.seen) {
                    unseen.add(g.senderId);
                }
            }
            ObjectNode out = page(call, senders, unseen);
            social.markSmileysSeen(me);
            return out;
        }
    }

    static ObjectNode ignoreUser(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member target = target(call, "user_id");
            if (target.userId == call.member().userId) {
                throw new ApiError("USER_IS_MYSELF");
            }
            SocialModule.of(store).ignore(call.member(), target);
            return call.reply();
        }
    }

    static ObjectNode removeIgnore(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            SocialModule.of(store).unignore(call.member(), target(call, "user_id"));
            return call.reply();
        }
    }

    static ObjectNode getIgnoreList(Call call) {
        Store store = call.store();
        synchronized (store) {
            return page(call, SocialModule.of(store).ignoredBy(call.member(), store), List.of());
        }
    }

    static ObjectNode report(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member target = target(call, "user_id");
            String reason = call.string("reason");
            if (reason == null || reason.trim().isEmpty()) {
                throw new ApiError("REPORT_REASON_EMPTY", "Bitte gib einen Grund an.");
            }
            String details = call.string("details");
            SocialModule.of(store).report(call.member(), target, reason.trim(), details == null ? "" : details, store.now());
            return call.reply();
        }
    }

    /**
     * Who visited the caller's profile, newest first; unseen visits carry "new":1. Unless
     * "dontCheck" is true (previews), reading marks them seen.
     */
    static ObjectNode getVisitors(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            SocialModule social = SocialModule.of(store);
            List<Member> visitors = new ArrayList<>();
            List<Integer> unseen = new ArrayList<>();
            for (SocialModule.Visit v : social.visitorsOf(me, store)) {
                visitors.add(store.byId(v.visitorId));
                if (!v.seen) {
                    unseen.add(v.visitorId);
                }
            }
            ObjectNode out = page(call, visitors, unseen);
            if (!call.bool("dontCheck", false)) {
                social.markVisitsSeen(me);
            }
            return out;
        }
    }

    /** The member named by a parameter; USER_NOT_FOUND when unknown or cancelled. */
    static Member target(Call call, String key) throws ApiError {
        Member m = call.store().byId(call.integer(key, 0));
        if (m == null || m.cancelled) {
            throw new ApiError("USER_NOT_FOUND");
        }
        return m;
    }

    /** One page ("page" from 1, "per_page") of members as {users[], total}, with the caller's match to each. */
    static ObjectNode page(Call call, List<Member> all, List<Integer> newIds) {
        Store store = call.store();
        int perPage = Math.max(1, call.integer("per_page", 20));
        int page = Math.max(1, call.integer("page", 1));
        ObjectNode out = call.reply();
        ArrayNode users = out.putArray("users");
        QuizModule quiz = QuizModule.of(store);
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            Member m = all.get(i);
            ObjectNode u = m.publicJson(call.mediaBase(), store.today());
            u.put("member_status", m.hasPaid);
            u.put("match_percentage", quiz.match(call.member().userId, m.userId));
            if (newIds.contains(m.userId)) {
                u.put("new", 1);
            }
            users.add(u);
        }
        out.put("total", all.size());
        return out;
    }
}
