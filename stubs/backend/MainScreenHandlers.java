// Part of the backend replacement (stubs/) for local runs and tests: what the main screen asks for (layers, e-mail status, badge counts).
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;

/**
 * mobile.checkForLayer, mobile.layerShown (over {@link LayerModule}), settings.getEMailStatus and
 * the badge counts user.getPersonalMenuStats / user.getAppMenuStats, which are derived from the
 * other modules' state and count only what the member has not looked at yet.
 */
public final class MainScreenHandlers {
    private MainScreenHandlers() {
    }

    public static void register(Api api) {
        api.register("mobile.checkForLayer", true, MainScreenHandlers::checkForLayer);
        api.register("mobile.layerShown", true, MainScreenHandlers::layerShown);
        api.register("settings.getEMailStatus", true, MainScreenHandlers::emailStatus);
        api.register("user.getPersonalMenuStats", true, MainScreenHandlers::menuStats);
        api.register("user.getAppMenuStats", true, MainScreenHandlers::menuStats);
    }

    static ObjectNode checkForLayer(Call call) {
        Store store = call.store();
        synchronized (store) {
            return LayerModule.of(store).next(call.member());
        }
    }

    static ObjectNode layerShown(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            if (!LayerModule.of(store).markShown(call.member(), call.string("layer_id"))) {
                throw new ApiError("LAYER_NOT_FOUND");
            }
            return call.reply();
        }
    }

    /** status[]: "confirmed" or "unconfirmed", and "locked" for a locked address. */
    static ObjectNode emailStatus(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            ObjectNode out = call.reply();
            ArrayNode status = out.putArray("status");
            status.add(m.emailVerified ? "confirmed" : "unconfirmed");
            if (m.emailLocked) {
                status.add("locked");
            }
            return out;
        }
    }

    /**
     * Unread smileys m received in answer to one m had sent first. Like every count here it drops
     * to 0 once m has looked (the smiley list marks them read), so the badges can clear.
     */
    private static int unreadAnswers(Member m, Store store) {
        SocialModule social = SocialModule.of(store);
        int n = 0;
        for (SocialModule.Greeting g : social.greetingsTo(m, store)) {
            Member sender = store.byId(g.senderId);
            if (!g.seen && sender != null) {
                for (SocialModule.Greeting mine : social.greetingsTo(sender, store)) {
                    if (mine.senderId == m.userId && mine.time.isBefore(g.time)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** Photo matches whose like on m's photo m has not seen in the likes list yet. */
    private static int newMutualLikes(Member m, Store store) {
        FotoflirtModule fotoflirt = FotoflirtModule.of(store);
        List<Member> mutual = fotoflirt.mutual(m);
        int n = 0;
        for (FotoflirtModule.Vote v : fotoflirt.likesOf(m)) {
            if (!v.seen && mutual.contains(store.byId(v.voterId))) {
                n++;
            }
        }
        return n;
    }

    /** The counts behind the badges, under "user" (the app's NotificationCounts). */
    static ObjectNode menuStats(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            SocialModule social = SocialModule.of(store);
            ObjectNode user = Json.object();
            user.put("user_id", m.userId);
            user.put("num_messages_new", MessageModule.of(store).unreadThreads(m.userId));
            user.put("num_visits_new", social.newVisitors(m, store));
            int answered = unreadAnswers(m, store);
            user.put("num_smileys_new", social.newSmileys(m, store));
            user.put("num_smileys_received", social.newSmileys(m, store) - answered);
            user.put("num_smileys_answered", answered);
            user.put("num_qagame_topmatch", MatchModule.of(store).newTopMatches(m));
            FotoflirtModule fotoflirt = FotoflirtModule.of(store);
            user.put("num_me_voted_fotoflirts", fotoflirt.newLikes(m));
            user.put("num_mutual_fotoflirts", newMutualLikes(m, store));
            user.put("num_menu_json", 0);
            ObjectNode out = call.reply();
            out.set("user", user);
            return out;
        }
    }
}
