// Part of the backend replacement (stubs/) for local runs and tests: the message.* methods, android.addFCMToken and the chat socket's route.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * message.getList, readThread, sendMessage, sendImage, markThreadsRead/UnRead, deleteThreads,
 * spamThreads, markImageSeen, canPost and android.addFCMToken, on the {@link MessageModule}.
 */
public final class MessageHandlers {
    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CREDIT_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private MessageHandlers() {
    }

    /** Registers the methods and the chat socket (with the chat images) under /nachrichten/. */
    public static void install(BackendServer server) {
        register(server.api());
        ChatSocket socket = ChatSocket.of(server.store());
        server.route("/nachrichten/", socket::handle);
    }

    public static void register(Api api) {
        api.register("message.getList", true, MessageHandlers::getList);
        api.register("message.readThread", true, MessageHandlers::readThread);
        api.register("message.sendMessage", true, MessageHandlers::sendMessage);
        api.register("message.sendImage", true, MessageHandlers::sendImage);
        api.register("message.markThreadsRead", true, c -> eachThread(c, MessageModule::markRead));
        api.register("message.markThreadsUnRead", true, c -> eachThread(c, MessageModule::markUnread));
        api.register("message.deleteThreads", true, c -> eachThread(c, MessageModule::delete));
        api.register("message.spamThreads", true, c -> eachThread(c, MessageModule::reportSpam));
        api.register("message.markImageSeen", true, MessageHandlers::markImageSeen);
        api.register("message.canPost", true, MessageHandlers::canPost);
        api.register("android.addFCMToken", true, MessageHandlers::addPushToken);
    }

    private interface ThreadAction {
        void apply(MessageModule module, MessageModule.Thread thread, int userId);
    }

    // ---- list and thread ----

    static ObjectNode getList(Call call) {
        Store store = call.store();
        synchronized (store) {
            MessageModule module = MessageModule.of(store);
            int me = call.member().userId;
            int perPage = Math.max(1, call.integer("per_page", 14));
            int page = Math.max(1, call.integer("page", 1));
            SocialModule social = SocialModule.of(store);
            List<MessageModule.Thread> listed = new ArrayList<>();
            for (MessageModule.Thread t : module.threadsOf(me)) {
                Member other = store.byId(t.otherThan(me));
                if (other != null && !social.isIgnoring(call.member(), other)) {
                    listed.add(t);
                }
            }
            ObjectNode out = call.reply();
            ArrayNode rows = out.putArray("threads");
            for (int i = (page - 1) * perPage; i < Math.min(listed.size(), page * perPage); i++) {
                MessageModule.Thread t = listed.get(i);
                MessageModule.Message last = module.last(t, me);
                Member other = store.byId(t.otherThan(me));
                ObjectNode row = rows.addObject();
                row.put("thread_id", t.id);
                row.put("subject", t.subject);
                row.put("unread", t.unreadFor(me));
                row.put("system", t.system ? 1 : 0);
                row.put("body", last.type == MessageModule.TYPE_IMAGE ? "Bild" : last.body);
                row.put("date", LIST_DATE.format(last.time.atZone(ZoneId.systemDefault())));
                row.set("user", listUser(other, call.mediaBase(), store));
            }
            out.put("total", listed.size());
            return out;
        }
    }

    /**
     * The latest per_page messages (page counts back from the newest), or the latest per_page
     * before "before" (unix s), oldest first; marks the thread read.
     */
    static ObjectNode readThread(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            MessageModule module = MessageModule.of(store);
            Member me = call.member();
            MessageModule.Thread t = module.thread(call.string("thread_id"));
            if (t == null) {
                throw new ApiError("THREAD_NOT_FOUND", "Diese Unterhaltung gibt es nicht.");
            }
            if (!t.hasMember(me.userId)) {
                throw new ApiError("THREAD_NOT_ACCESSIBLE", "Diese Unterhaltung ist nicht für dich.");
            }
            if (!t.listedFor(me.userId)) {
                throw new ApiError("THREAD_NOT_FOUND", "Diese Unterhaltung wurde gelöscht.");
            }
            List<MessageModule.Message> visible = t.messagesFor(me.userId);
            int perPage = Math.max(1, call.integer("per_page", 100));
            int end = visible.size();
            if (call.has("before")) {
                long before = call.longValue("before", Long.MAX_VALUE);
                end = 0;
                while (end < visible.size() && visible.get(end).time.getEpochSecond() < before) {
                    end++;
                }
            } else {
                end = Math.max(0, visible.size() - (Math.max(1, call.integer("page", 1)) - 1) * perPage);
            }
            int start = Math.max(0, end - perPage);
            boolean blur = blurImages(store, me);

            ObjectNode out = call.reply();
            out.put("thread_id", t.id);
            out.put("subject", t.subject);
            out.put("num_results", visible.size());
            out.put("system", t.system ? 1 : 0);
            out.put("should_blur_images", blur);
            ArrayNode messages = out.putArray("messages");
            for (MessageModule.Message m : visible.subList(start, end)) {
                Member sender = store.byId(m.senderId);
                ObjectNode row = messages.addObject();
                row.put("msg_id", m.id);
                row.put("cdate", m.time.getEpochSecond());
                row.put("msg_type", m.type);
                row.put("body", m.body);
                row.put("bigemoji", false);
                ObjectNode u = row.putObject("user");
                u.put("user_id", sender.userId);
                u.put("gender", sender.gender);
                u.put("is_online", online(store, sender));
                u.put("username", sender.username);
                if (sender.pathId != null) {
                    u.put("path_id", sender.pathId); // left out without a photo: the app reads it as text
                }
                row.set("attachments", attachments(m, me, store));
            }
            ArrayNode members = out.putArray("thread_members");
            for (int id : t.memberIds) {
                Member m = store.byId(id);
                ObjectNode u = members.addObject();
                u.put("user_id", m.userId);
                u.put("gender", m.gender);
                u.put("is_online", online(store, m));
                if (m.pathId != null) {
                    u.put("path_id", m.pathId);
                }
                u.put("profilepic_90", m.pathId == null ? "" : m.webPath(call.mediaBase(), 90));
                u.put("username", m.username);
            }
            Member other = store.byId(t.otherThan(me.userId));
            if (!t.system && other != null) {
                MessageModule.PostStatus s = module.canPost(me, other, store);
                ObjectNode cp = out.putObject("canpost");
                cp.put("thread_id", t.id);
                cp.put("canpost", s.canPost());
                cp.put("creditsexpiration", s.creditsExpire());
                cp.put("selfpremium", s.senderPremium());
                cp.put("recipientpremium", s.recipientPremium());
                cp.put("samesexconversation", s.sameSex());
            }
            module.markRead(t, me.userId);
            return out;
        }
    }

    // ---- sending ----

    /** recipients:[username] (the first), body; creates the thread when needed. */
    static ObjectNode sendMessage(Call call) throws ApiError {
        String body = call.string("body");
        if (body == null || body.trim().isEmpty()) {
            throw new ApiError("MESSAGE_EMPTY", "Die Nachricht ist leer.");
        }
        JsonNode recipients = call.param("recipients");
        String username = recipients != null && recipients.isArray() && recipients.size() > 0
                ? recipients.get(0).asText() : call.string("recipients");
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            Member to = store.byUsername(username);
            if (to == null) {
                throw new ApiError("USER_NOT_FOUND");
            }
            MessageModule module = MessageModule.of(store);
            MessageModule.PostStatus s = module.canPost(me, to, store);
            if (!s.canPost()) {
                throw new ApiError("MESSAGE_NOT_ALLOWED", "Du kannst diesem Mitglied gerade nicht schreiben.");
            }
            MessageModule.Thread t = module.openThread(me, to);
            MessageModule.Message m = module.post(t, me, body.trim(), List.of(), store);
            ObjectNode out = call.reply();
            out.put("thread_id", t.id);
            out.put("msg_id", m.id);
            return out;
        }
    }

    /** Upload with thread_id: stores the image through the MEDIA module and posts it into the thread. */
    static ObjectNode sendImage(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            MessageModule module = MessageModule.of(store);
            MessageModule.Thread t = module.thread(call.string("thread_id"));
            if (t == null) {
                throw new ApiError("THREAD_NOT_FOUND");
            }
            if (!t.hasMember(me.userId) || t.system) {
                throw new ApiError("THREAD_NOT_ACCESSIBLE");
            }
            Member to = store.byId(t.otherThan(me.userId));
            if (to == null || !module.canPost(me, to, store).canPost()) {
                throw new ApiError("MESSAGE_NOT_ALLOWED", "Du kannst diesem Mitglied gerade nicht schreiben.");
            }
            MediaModule.MessageImage image = MediaModule.of(store).storeMessageImage(call.upload());
            MessageModule.Attachment a = module.newImage(image.pathId(), image.aspectRatio());
            MessageModule.Message m = module.post(t, me, "", List.of(a), store);
            ObjectNode out = call.reply();
            out.put("thread_id", t.id);
            out.put("msg_id", m.id);
            out.put("path_id", a.pathId);
            return out;
        }
    }

    // ---- thread actions ----

    /** thread_ids:[..]: applies the action to each of the caller's threads; unknown or foreign ids are skipped. */
    private static ObjectNode eachThread(Call call, ThreadAction action) {
        Store store = call.store();
        synchronized (store) {
            MessageModule module = MessageModule.of(store);
            int me = call.member().userId;
            JsonNode ids = call.param("thread_ids");
            int done = 0;
            if (ids != null && ids.isArray()) {
                for (JsonNode id : ids) {
                    MessageModule.Thread t = module.thread(id.asText());
                    if (t != null && t.hasMember(me)) {
                        action.apply(module, t, me);
                        done++;
                    }
                }
            }
            ObjectNode out = call.reply();
            out.put("count", done);
            return out;
        }
    }

    /** THREAD_ID and PATH_ID (either case): the caller revealed the image, so it is no longer blurred for him. */
    static ObjectNode markImageSeen(Call call) throws ApiError {
        String threadId = call.has("THREAD_ID") ? call.string("THREAD_ID") : call.string("thread_id");
        String pathId = call.has("PATH_ID") ? call.string("PATH_ID") : call.string("path_id");
        Store store = call.store();
        synchronized (store) {
            MessageModule module = MessageModule.of(store);
            Map.Entry<MessageModule.Thread, MessageModule.Attachment> image = pathId == null ? null : module.findImage(pathId);
            if (image == null || (threadId != null && !image.getKey().id.equals(threadId))) {
                throw new ApiError("IMAGE_NOT_FOUND", "Dieses Bild gibt es nicht.");
            }
            if (!image.getKey().hasMember(call.member().userId)) {
                throw new ApiError("THREAD_NOT_ACCESSIBLE");
            }
            module.markImageSeen(image.getValue(), call.member().userId);
            return call.reply();
        }
    }

    /** recipient (user id, number or text): the MessageStatus. */
    static ObjectNode canPost(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member to = store.byId(call.integer("recipient", 0));
            if (to == null) {
                throw new ApiError("USER_NOT_FOUND");
            }
            MessageModule.PostStatus s = MessageModule.of(store).canPost(call.member(), to, store);
            ObjectNode out = call.reply();
            out.put("canpost", s.canPost());
            out.put("reason", s.reason());
            if (s.threadId() == null) {
                out.putNull("thread_id");
            } else {
                out.put("thread_id", s.threadId());
            }
            ObjectNode r = out.putObject("recipient");
            r.put("user_id", to.userId);
            r.put("username", to.username);
            putPath(r, to);
            r.put("gender", to.gender);
            r.put("is_premium", to.hasPaid);
            out.put("messagecreditsremaining", s.creditsRemaining());
            out.put("creditsexpiration", s.creditsExpire());
            if (s.creditsExpiration() == null) {
                out.putNull("creditsexpirationdate");
            } else {
                out.put("creditsexpirationdate", CREDIT_DATE.format(s.creditsExpiration().atZone(ZoneId.systemDefault())));
            }
            return out;
        }
    }

    static ObjectNode addPushToken(Call call) throws ApiError {
        String token = call.string("token");
        if (token == null || token.trim().isEmpty()) {
            throw new ApiError("TOKEN_MISSING", "Es wurde kein Token gesendet.");
        }
        Store store = call.store();
        synchronized (store) {
            MessageModule.of(store).addPushToken(call.member(), token.trim());
        }
        return call.reply();
    }

    /** The member's "messages_options_blur_images" setting (settings.saveMiscSettings, SettingsModule); on by default. */
    static boolean blurImages(Store store, Member m) {
        return SettingsModule.of(store).blurImages(m);
    }

    // ---- shapes ----

    /** The "user" of a list row (all keys present, as the app reads them unguarded). */
    private static ObjectNode listUser(Member m, String mediaBase, Store store) {
        ObjectNode u = Json.object();
        u.put("user_id", m.userId);
        u.put("gender", m.gender);
        u.put("locked", m.emailLocked);
        u.put("deleted", m.cancelled);
        u.put("username", m.username);
        u.put("is_online", online(store, m));
        u.put("member_status", m.hasPaid);
        putPath(u, m);
        u.put("web_path_140", m.pathId == null ? "" : m.webPath(mediaBase, 140));
        return u;
    }

    /**
     * The attachments of a message as viewer sees them: blurred until he revealed it, never his
     * own, and not at all when his blur setting is off.
     */
    static ArrayNode attachments(MessageModule.Message m, Member viewer, Store store) {
        ArrayNode out = Json.MAPPER.createArrayNode();
        for (MessageModule.Attachment a : m.attachments) {
            ObjectNode n = out.addObject();
            n.put("type", a.type);
            n.put("path_id", a.pathId);
            n.put("aspect_ratio", a.aspectRatio);
            n.put("should_blur", m.senderId != viewer.userId && !a.seenBy(viewer.userId) && blurImages(store, viewer));
        }
        return out;
    }

    /** 1 while the member has a logged-in chat socket. */
    private static int online(Store store, Member m) {
        return ChatSocket.of(store).isOnline(m.userId) ? 1 : 0;
    }

    private static void putPath(ObjectNode u, Member m) {
        if (m.pathId == null) {
            u.putNull("path_id");
        } else {
            u.put("path_id", m.pathId);
        }
    }
}
