package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenveria.lovequiz.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.MediaModule;
import backend.Member;
import backend.MessageModule;
import backend.SocialModule;
import backend.Store;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The replacement's rules the chat rests on: who may write, the socket login, who sees chat images. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private static MessageModule.PostStatus canPost(Member from, Member to) {
        synchronized (Chat.store()) {
            return Chat.module().canPost(from, to, Chat.store());
        }
    }

    @Test
    public void whoMayWriteToWhom() throws Exception {
        Member free = Chat.member("Frei", 2, false);
        Member paid = Chat.member("Zahlt", 1, true);
        Member freeMan = Chat.member("Gratis", 1, false);
        assertEquals(MessageModule.REASON_SENDER_PREMIUM, canPost(paid, free).reason());
        assertEquals(MessageModule.REASON_RECIPIENT_PREMIUM, canPost(free, paid).reason());
        assertTrue(canPost(free, paid).canPost());
        MessageModule.PostStatus credit = canPost(free, freeMan);
        assertEquals(MessageModule.REASON_FREE_CREDITS, credit.reason());
        assertEquals(MessageModule.FREE_MESSAGES_PER_DAY, credit.creditsRemaining());
        Chat.post(free, paid, "an Zahlende kostet nichts");
        Chat.post(free, freeMan, "1", "2", "3", "4");
        assertEquals(1, canPost(free, freeMan).creditsRemaining());
        Chat.post(free, freeMan, "5");
        assertFalse(canPost(free, freeMan).canPost());
        assertTrue(canPost(freeMan, free).canPost()); // his credits are his own

        assertEquals(MessageModule.REASON_SAME_SEX, canPost(freeMan, paid).reason());
        assertFalse(canPost(freeMan, paid).canPost());
        Member ignoring = Chat.member("Ruhe", 2, true);
        synchronized (Chat.store()) {
            SocialModule.of(Chat.store()).ignore(ignoring, paid);
        }
        assertFalse(canPost(paid, ignoring).canPost());
        assertFalse(canPost(ignoring, paid).canPost());
    }

    @Test
    public void theSocketTakesAOneTimeTokenOnlyOnce() throws Exception {
        Member m = Chat.member("Einmal", 2, false);
        String token = Chat.store().issueOneTimeToken(m);
        assertEquals("loggedin", login(token));
        assertEquals("closed 4001", login(token));
        assertEquals("closed 4001", login("erfunden"));
    }

    /** The first answer of the socket to a login frame. */
    private static String login(String token) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(TestBackend.get().url().replace("http", "ws") + "/nachrichten/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                answer.complete(text.contains("loggedin") ? "loggedin" : text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                answer.complete("closed " + code);
            }
        });
        socket.send("{\"type\":\"login\",\"token\":\"" + token + "\"}");
        try {
            return answer.get(10, TimeUnit.SECONDS);
        } finally {
            socket.close(1000, null);
        }
    }

    @Test
    public void chatImagesAreServedOnlyToTheThreadsMembers() throws Exception {
        Member a = Chat.member("Bild", 2, false);
        Member b = Chat.member("Blick", 1, true);
        Member stranger = Chat.member("Fremd", 1, true);
        Store store = Chat.store();
        String path;
        synchronized (store) {
            MessageModule.Thread t = Chat.module().openThread(b, a);
            MediaModule.MessageImage image = MediaModule.of(store).storeMessageImage(new byte[] {1, 2, 3});
            Chat.module().post(t, b, "", List.of(Chat.module().newImage(image.pathId(), image.aspectRatio())), store);
            path = MediaModule.messagePath(image.pathId(), "large");
        }
        assertEquals(200, get(path, store.issueAuthToken(a)));
        assertEquals(403, get(path, store.issueAuthToken(stranger)));
        assertEquals(403, get(path, ""));
    }

    private static int get(String path, String token) throws Exception {
        Request request = new Request.Builder().url(TestBackend.get().url() + path).header("X-AUTH-TOKEN", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }
}
