// Part of the backend replacement (stubs/) for local runs and tests: the chat WebSocket and the chat images under /nachrichten/.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The chat socket (wss://.../nachrichten/ in the app). Frames from the client: login{token} with a
 * one-time token from auth.getOneTimeLoginToken (single use; a bad one closes the socket with
 * 4001), subscribe/unsubscribe{thread_id}, typing{status, thread_id}, sendMessage{text,
 * thread_id}, readAcknowledgement{msg_id, thread_id}, ping. Nothing but login is accepted before
 * login. To the client: loggedin, typing{status, thread_id, user{user_id}} to the thread's other
 * subscribed sockets, and receive{thread_id, user, message} for each new message of a thread -
 * however it was sent - to every socket subscribed to that thread (the sender's included) and to
 * every socket of a thread member that has no subscription at all (the main screen, whose badges
 * follow). GET /nachrichten/media/... serves chat images to thread members (X-AUTH-TOKEN).
 */
public final class ChatSocket extends WebSocketListener {
    public static final String PROTOCOL = "com.example.chat.v2";
    private static final String MEDIA_PREFIX = "/nachrichten/media/";

    private static final class Session {
        volatile Member member;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    }

    private final Store store;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    private ChatSocket(Store store) {
        this.store = store;
        synchronized (store) {
            MessageModule.of(store).addListener(this::deliver);
        }
    }

    /** The store's chat socket (one per store, created on first use). */
    public static ChatSocket of(Store store) {
        return store.module(ChatSocket.class, () -> new ChatSocket(store));
    }

    /** Whether the member has a logged-in socket (his "is_online"). */
    public boolean isOnline(int userId) {
        for (Session s : sessions.values()) {
            Member m = s.member;
            if (m != null && m.userId == userId) {
                return true;
            }
        }
        return false;
    }

    /** The route for /nachrichten/: a socket upgrade, or a chat image. */
    public MockResponse handle(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            MockResponse upgrade = new MockResponse().withWebSocketUpgrade(this);
            String protocol = request.getHeader("Sec-WebSocket-Protocol");
            if (protocol != null && protocol.contains(PROTOCOL)) {
                upgrade.setHeader("Sec-WebSocket-Protocol", PROTOCOL);
            }
            return upgrade;
        }
        String path = request.getPath() == null ? "/" : request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (!"GET".equals(request.getMethod()) || !path.startsWith(MEDIA_PREFIX)) {
            return new MockResponse().setResponseCode(404);
        }
        String[] parts = path.substring(MEDIA_PREFIX.length()).split("/");
        synchronized (store) {
            Member viewer = store.memberForToken(request.getHeader("X-AUTH-TOKEN"));
            Map.Entry<MessageModule.Thread, MessageModule.Attachment> image =
                    parts.length == 2 ? MessageModule.of(store).findImage(parts[0]) : null;
            Store.Media media = store.media(path);
            if (image == null || media == null) {
                return new MockResponse().setResponseCode(404);
            }
            if (viewer == null || !image.getKey().hasMember(viewer.userId)) {
                return new MockResponse().setResponseCode(403);
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", media.contentType())
                    .setBody(new Buffer().write(media.bytes()));
        }
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        sessions.put(socket, new Session());
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Session session = sessions.get(socket);
        if (session == null) {
            return;
        }
        JsonNode frame;
        try {
            frame = Json.MAPPER.readTree(text);
        } catch (IOException e) {
            return;
        }
        if (frame == null || !frame.isObject()) {
            return;
        }
        String type = frame.path("type").asText("");
        if (type.equals("login")) {
            Member m = store.consumeOneTimeToken(frame.path("token").asText(null));
            if (m == null) {
                socket.close(4001, "login failed");
                return;
            }
            session.member = m;
            ObjectNode ok = Json.object();
            ok.put("type", "loggedin");
            socket.send(ok.toString());
            return;
        }
        Member me = session.member;
        if (me == null) {
            return;
        }
        String threadId = frame.path("thread_id").asText(null);
        synchronized (store) {
            MessageModule module = MessageModule.of(store);
            MessageModule.Thread t = module.thread(threadId);
            if (t == null || !t.hasMember(me.userId)) {
                return;
            }
            switch (type) {
                case "subscribe" -> session.subscriptions.add(t.id);
                case "unsubscribe" -> session.subscriptions.remove(t.id);
                case "typing" -> typing(socket, t, me, frame.path("status").asText(""));
                case "readAcknowledgement" -> module.acknowledge(t, me.userId, frame.path("msg_id").asText(""));
                case "sendMessage" -> {
                    String body = frame.path("text").asText("").trim();
                    Member to = store.byId(t.otherThan(me.userId));
                    if (!body.isEmpty() && !t.system && to != null && module.canPost(me, to, store).canPost()) {
                        module.post(t, me, body, java.util.List.of(), store);
                    }
                }
                default -> {
                }
            }
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        sessions.remove(socket);
        socket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
        sessions.remove(socket);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        sessions.remove(socket);
    }

    private void typing(WebSocket from, MessageModule.Thread t, Member me, String status) {
        ObjectNode out = Json.object();
        out.put("type", "typing");
        out.put("status", status);
        out.put("thread_id", t.id);
        out.putObject("user").put("user_id", me.userId);
        String text = out.toString();
        sessions.forEach((socket, s) -> {
            if (socket != from && s.member != null && s.subscriptions.contains(t.id)) {
                socket.send(text);
            }
        });
    }

    /** Called under the store lock for every posted message. */
    private void deliver(MessageModule.Thread t, MessageModule.Message m) {
        Member sender = store.byId(m.senderId);
        sessions.forEach((socket, s) -> {
            Member viewer = s.member;
            if (viewer == null || !t.hasMember(viewer.userId)) {
                return;
            }
            if (!s.subscriptions.contains(t.id) && !s.subscriptions.isEmpty()) {
                return;
            }
            ObjectNode out = Json.object();
            out.put("type", "receive");
            out.put("thread_id", t.id);
            ObjectNode u = out.putObject("user");
            u.put("user_id", sender.userId);
            u.put("username", sender.username);
            u.put("gender", sender.gender);
            if (sender.pathId == null) {
                u.putNull("path_id");
            } else {
                u.put("path_id", sender.pathId);
            }
            ObjectNode msg = out.putObject("message");
            msg.put("msg_id", m.id);
            msg.put("bodyEmoji", m.body);
            msg.put("timestamp", m.time.getEpochSecond());
            msg.put("bigemoji", false);
            msg.set("attachments", MessageHandlers.attachments(m, viewer, store));
            socket.send(out.toString());
        });
    }
}
