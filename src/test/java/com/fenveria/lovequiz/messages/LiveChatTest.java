/*
 * Robolectric tests of live chat over the test backend's websocket. One member uses the app (the
 * main screen's message list, then MessageActivity), while the other is played by Phone, a bare
 * OkHttp websocket client that logs in with a one-time token and queues every incoming frame as
 * parsed JSON. Each test seeds members and a thread through Chat and marks that thread read for
 * the app user, so unread counts start from zero. It then logs in, starts the service, and waits
 * until the app's own socket is online before the Phone sends any frame. The first test covers the
 * badge, list reload, typing, sending and reading on both sides; the second checks that an
 * abandoned new chat marks no later message read.
 */
package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.viewholders.MessageItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.ChatSocket;
import backend.Member;
import backend.MessageModule;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    /**
     * Shared Jackson mapper; onMessage parses each text frame into a tree with it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The other member's phone: a plain socket client logged in with his one-time token. */
    static final class Phone extends WebSocketListener {
        /**
         * Filled by onMessage on the socket's callback thread and drained by next on the test
         * thread; the blocking queue makes that hand-off thread-safe and lets next wait with a
         * timeout.
         */
        final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;

        /**
         * Opens the socket on the backend's URL with "http" replaced by "ws", then logs in and
         * blocks until the first frame arrives. The constructor returns only when that frame has
         * type loggedin; otherwise it fails with an AssertionError.
         */
        Phone(Member m) throws Exception {
            socket = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(TestBackend.get().url().replace("http", "ws") + "/nachrichten/").build(), this);
            // The one-time token is issued by the test store for this member and spliced into the
            // login frame by hand.
            send("{\"type\":\"login\",\"token\":\"" + Chat.store().issueOneTimeToken(m) + "\"}");
            assertEquals("loggedin", next("login").get("type").asText());
        }

        void send(String frame) {
            socket.send(frame);
        }

        /** The next frame of the given type (others are skipped), waiting up to 10 s. */
        JsonNode next(String type) throws InterruptedException {
            // The deadline is fixed once, so the whole wait is bounded by 10 s however many frames
            // are skipped, not 10 s per frame.
            long end = System.currentTimeMillis() + 10_000;
            // Math.max keeps the poll timeout at least 1 ms once the deadline has passed, so a
            // last empty poll returns null and ends the loop.
            for (JsonNode f; (f = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                // "login" matches any frame, so the constructor gets whatever arrives first and
                // checks its type itself. Frames of other types are dropped here for good, so a
                // later call cannot see them.
                if (type.equals("login") || type.equals(f.path("type").asText())) {
                    return f;
                }
            }
            // Reached only when no matching frame arrived before the deadline.
            throw new AssertionError("no " + type + " frame");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // A frame that fails to parse is never queued, and the exception is thrown on the
                // socket's thread; a test waiting in next sees only the missing frame and its 10 s
                // timeout.
                frames.add(JSON.readTree(text));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Walks the bottom navigation by position: the navigation's first child, then the tab-th item
     * inside it, then that item's third child, where the badge view is searched. Any change to
     * that nesting breaks this with a cast error or a null.
     */
    private static boolean badgeShown(MainActivity main, int tab) {
        ViewGroup item = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0)).getChildAt(tab);
        return item.getChildAt(2).findViewById(R.id.bottom_navigation_item_badge).getVisibility() == View.VISIBLE;
    }

    @Test
    public void messagesArriveLiveOnTheMainScreenAndInTheChatForBothMembers() throws Exception {
        Member me = Chat.member("Ana", 2, false);
        Member kai = Chat.member("Kai", 1, true);
        MessageModule.Thread thread = Chat.post(kai, me, "Hi Ana");
        // Marks the thread read while holding the store's monitor, so the change cannot interleave
        // with code that locks the same store.
        synchronized (Chat.store()) {
            Chat.module().markRead(thread, me.userId);
        }
        Chat.login(me);
        Chat.service();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.message_view_recycler);
        Chat.await("the thread in the list", () -> MessageListTest.row(list, kai) != null);
        // The Phone connects only after the app's socket is online, so the frames it sends next
        // reach a connected app.
        Chat.await("my socket logged in", () -> ChatSocket.of(Chat.store()).isOnline(me.userId));
        Phone phone = new Phone(kai);

        // On the main screen a new message shows the tab's badge and the list reloads.
        phone.send("{\"type\":\"sendMessage\",\"thread_id\":\"" + thread.id + "\",\"text\":\"Bist du da?\"}");
        Chat.await("the badge", () -> badgeShown(main, 1));
        Chat.await("the new text in the list", () -> Screens.texts(main).contains("Bist du da?"));
        // The row shows as unread because "Bist du da?" is the one message not yet read by me.
        assertTrue(MessageListTest.row(list, kai).findViewById(R.id.message_row_unread).isShown());

        // In the open chat both see each other typing and each other's messages as they are sent.
        MessageListTest.row(list, kai).performClick();
        // Robolectric only records the activity that the row click starts; the test takes that
        // intent and builds MessageActivity from it.
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView messages = chat.findViewById(R.id.message_content);
        Chat.await("the thread", () -> Screens.texts(chat).contains("Bist du da?"));
        // The phone subscribes to the thread before typing; the later next("typing") and
        // next("receive") calls rely on frames of this thread reaching it.
        phone.send("{\"type\":\"subscribe\",\"thread_id\":\"" + thread.id + "\"}");
        phone.send("{\"type\":\"typing\",\"status\":\"started\",\"thread_id\":\"" + thread.id + "\"}");
        // Kai's typing indicator is taken to be on screen once adapter position 0 holds a
        // MessageItemHolder.
        Chat.await("Kai typing", () -> messages.findViewHolderForAdapterPosition(0) instanceof MessageItemHolder);
        phone.send("{\"type\":\"sendMessage\",\"thread_id\":\"" + thread.id + "\",\"text\":\"Schön!\"}");
        Chat.await("Kai's message", () -> Screens.texts(chat).contains("Schön!"));
        // With the chat open, a message that arrives is marked read on the server; the second test
        // checks the opposite case, with no chat open.
        Chat.await("read on the server", () -> thread.unreadFor(me.userId) == 0);

        EditText input = chat.findViewById(R.id.message_activity_message_input);
        input.setText("Ja, bin da!");
        // Setting the input text alone must make the phone receive a typing frame with status
        // started and my user id.
        JsonNode typing = phone.next("typing");
        assertEquals("started", typing.get("status").asText());
        assertEquals(me.userId, typing.get("user").get("user_id").asInt());
        // The send button is pressed only after this view shows, which the test uses as the sign
        // that the post permission has loaded.
        Chat.await("the post permission", () -> chat.findViewById(R.id.message_activity_premium_notification).isShown());
        chat.findViewById(R.id.message_activity_send_button).performClick();
        JsonNode received;
        // Receive frames from other senders, such as the echo of Kai's own "Schön!", are skipped
        // until one sent by me arrives.
        do {
            received = phone.next("receive");
        } while (received.get("user").get("user_id").asInt() != me.userId);
        assertEquals("Ja, bin da!", received.get("message").get("bodyEmoji").asText());
        assertEquals(me.userId, received.get("user").get("user_id").asInt());
        Chat.await("my message echoed", () -> Screens.texts(chat).contains("Ja, bin da!"));
        // Close code 1000 is a normal closure.
        phone.socket.close(1000, null);
    }

    @Test
    public void aNewChatLeftUnsentMarksNoLaterMessageRead() throws Exception {
        Member me = Chat.member("Lina", 2, false);
        Member kai = Chat.member("Kai", 1, true);
        Member rob = Chat.member("Rob", 1, false);
        MessageModule.Thread thread = Chat.post(kai, me, "Hallo Lina");
        synchronized (Chat.store()) {
            Chat.module().markRead(thread, me.userId);
        }
        Chat.login(me);
        Chat.service();
        // She starts a message to Rob from his profile and leaves without sending it.
        MessageItem item = new MessageItem(rob.userId, rob.username, null, null, rob.gender);
        Intent draft = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("data", item);
        ActivityController<MessageActivity> left = Robolectric.buildActivity(MessageActivity.class, draft).setup();
        Chat.await("the post permission", () -> left.get().findViewById(R.id.message_activity_premium_notification).isShown());
        // The draft chat goes through pause, stop and destroy without anything being sent.
        left.pause().stop().destroy();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Chat.await("my socket logged in", () -> ChatSocket.of(Chat.store()).isOnline(me.userId));
        Phone phone = new Phone(kai);
        phone.send("{\"type\":\"sendMessage\",\"thread_id\":\"" + thread.id + "\",\"text\":\"Noch wach?\"}");
        Chat.await("the new text in the list", () -> Screens.texts(main).contains("Noch wach?"));
        // The test asserts that something does not happen, so there is nothing to await; a fixed
        // sleep gives any read acknowledgement time to arrive, and a shorter one weakens the
        // check.
        Thread.sleep(1000); // time for a read acknowledgement to reach the server
        // Exactly one unread message, "Noch wach?", because "Hallo Lina" was marked read above. A
        // count of 0 would mean the destroyed draft chat still marked incoming messages read.
        assertEquals(1, thread.unreadFor(me.userId));
        phone.socket.close(1000, null);
    }
}
