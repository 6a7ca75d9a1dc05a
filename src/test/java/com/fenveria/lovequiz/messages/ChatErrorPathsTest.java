/*
 * Exercises the chat screen's refusal and failure paths against the in-process TestBackend. The
 * cases are a thread the user cannot see, sending after the day's free messages are spent, a send
 * with the socket down, a failed post-permission request, and reporting or ignoring from the menu.
 * Each test creates fresh members through Chat and puts its setup messages straight into the
 * store. It then logs in before binding the chat service, because Chat.service connects the socket
 * at once. The chat is opened through open, and Chat.await polls the main looper until the
 * asynchronous result can be asserted against the screen or the store.
 */
package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.model.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Api;
import backend.ApiError;
import backend.Member;
import backend.MessageHandlers;
import backend.MessageModule;
import backend.SocialModule;

@RunWith(RobolectricTestRunner.class)
public class ChatErrorPathsTest {

    /** The chat with the partner as the profile's message button opens it (thread id known or null). */
    private static MessageActivity open(Member partner, String threadId) {
        // A null threadId stands for a chat with no thread yet; partner.pathId and gender are
        // passed along as the profile screen would pass them.
        MessageItem item = new MessageItem(partner.userId, partner.username, threadId, partner.pathId, partner.gender);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("data", item);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static String notFoundTitle(MessageActivity chat) {
        // The expected title is read from resources, so the check follows the string resource
        // instead of a hard-coded text.
        return chat.getString(R.string.message_activity_thread_not_found_title);
    }

    @Test
    public void aDeletedOrForeignThreadShowsNotFound() throws Exception {
        Member me = Chat.member("Nora", 2, false);
        Member ole = Chat.member("Ole", 1, false);
        // mine is between Ole and Nora; foreign is between Ole and Uta, so Nora is not a
        // participant of foreign at all.
        MessageModule.Thread mine = Chat.post(ole, me, "Hallo Nora");
        MessageModule.Thread foreign = Chat.post(ole, Chat.member("Uta", 2, false), "Hallo Uta");
        synchronized (Chat.store()) {
            // The delete is done for Nora only, directly in the store under its monitor, before
            // the app ever loads the thread.
            Chat.module().delete(mine, me.userId);
        }
        Chat.login(me);
        // The service is bound only after the login, since it connects its socket at once.
        Chat.service();

        MessageActivity deleted = open(ole, mine.id);
        Chat.await("not found (deleted)", () -> Screens.texts(deleted).contains(notFoundTitle(deleted)));
        MessageActivity other = open(ole, foreign.id);
        Chat.await("not found (not hers)", () -> Screens.texts(other).contains(notFoundTitle(other)));
        // Besides showing not found, the chat must not leak the text of a thread she is not part
        // of.
        assertFalse(Screens.texts(other).contains("Hallo Uta"));

        // A new message brings the deleted thread back, with only what came after the delete.
        Chat.post(ole, me, "Bist du noch da?");
        // The same thread id is reopened after a new post; the old message must stay hidden while
        // the new one shows.
        MessageActivity back = open(ole, mine.id);
        Chat.await("the thread again", () -> Screens.texts(back).contains("Bist du noch da?"));
        assertFalse(Screens.texts(back).contains("Hallo Nora"));
    }

    @Test
    public void withoutCreditsOrPhotoTheChatOffersPremiumInsteadOfSending() throws Exception {
        Member me = Chat.member("Lea", 2, false);
        Member udo = Chat.member("Udo", 1, false);
        // FREE_MESSAGES_PER_DAY posts from Lea herself, all sent today, leave her no free message;
        // for example, with a limit of 3 she has already sent 3.
        String[] texts = new String[MessageModule.FREE_MESSAGES_PER_DAY];
        java.util.Arrays.fill(texts, "Hallo!");
        MessageModule.Thread thread = Chat.post(me, udo, texts); // today's free messages spent
        Chat.login(me);
        Chat.service();
        MessageActivity chat = open(udo, thread.id);
        EditText input = chat.findViewById(R.id.message_activity_message_input);
        // The input turning non-focusable is the visible sign that the permission answer arrived
        // and refused posting.
        Chat.await("posting refused", () -> !input.isFocusable());

        input.setText("Noch eine?");
        chat.findViewById(R.id.message_activity_send_button).performClick();
        // The refusal dialog must come up on both tapping send and tapping the input; the latest
        // dialog must show the premium button.
        input.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "no more messages", with the way to premium
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messages_button_premium).isShown());

        // Without a photo the app counts her as not premium: the image button offers premium instead of the picker.
        chat.findViewById(R.id.message_activity_send_image).performClick();
        // No activity for result was started, so the image picker did not open.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
        // A condition that is already true still runs one 50 ms looper step, letting any pending
        // send run before the count is checked.
        Chat.await("nothing sent", () -> true);
        // Udo's view of the thread must still hold exactly the free messages posted in setup, so
        // nothing was sent.
        assertEquals(MessageModule.FREE_MESSAGES_PER_DAY, thread.messagesFor(udo.userId).size());
    }

    @Test
    public void whenTheSocketIsDownATextGoesOverTheApi() throws Exception {
        Member me = Chat.member("Ina", 2, false);
        // Max pays, so Ina may write and the premium banner shows once permission arrives.
        Member max = Chat.member("Max", 1, true);
        MessageModule.Thread thread = Chat.post(max, me, "Na?");
        Chat.login(me);
        MessageService service = Chat.service();
        MessageActivity chat = open(max, thread.id);
        Chat.await("the post permission", () -> chat.findViewById(R.id.message_activity_premium_notification).isShown());
        Chat.await("connected", service::isConnected);
        // The socket is cut only after it was seen connected, so the send below can only reach the
        // server over the API.
        service.disconnect();

        EditText input = chat.findViewById(R.id.message_activity_message_input);
        input.setText("Gut, und dir?");
        chat.findViewById(R.id.message_activity_send_button).performClick();
        // The store's last message for Ina proves the server got the text; the next wait checks it
        // also appears on screen.
        Chat.await("sent over the api", () -> "Gut, und dir?".equals(Chat.module().last(thread, me.userId).body));
        Chat.await("shown at once", () -> Screens.texts(chat).contains("Gut, und dir?"));
    }

    @Test
    public void whenThePostPermissionFailedTheNextTapAsksAgainAndThenSends() throws Exception {
        Member me = Chat.member("Ria", 2, false);
        Member tom = Chat.member("Tom", 1, true);
        MessageModule.Thread thread = Chat.post(tom, me, "Hi Ria");
        Chat.login(me);
        Chat.service();
        Api api = TestBackend.get().api();
        // message.canPost now fails with INTERNAL_ERROR, so the chat opens with a failed
        // permission.
        api.register("message.canPost", true, call -> {
            throw new ApiError("INTERNAL_ERROR");
        });
        MessageActivity chat;
        try {
            chat = open(tom, thread.id);
            // Waiting for no requests under way ensures the failed canPost call has finished
            // before the handler is restored.
            Chat.await("the thread and the failed permission", () -> Screens.texts(chat).contains("Hi Ria") && TestBackend.requestsUnderWay() == 0);
        } finally {
            // The real message handlers are registered again in finally, so the failing handler is
            // gone even if open or await throws.
            MessageHandlers.register(api);
        }

        EditText input = chat.findViewById(R.id.message_activity_message_input);
        input.setText("Bin da");
        chat.findViewById(R.id.message_activity_send_button).performClick();
        // The first tap must ask for permission again; once that request ends, the second tap is
        // expected to send.
        Chat.await("the permission", () -> TestBackend.requestsUnderWay() == 0);
        chat.findViewById(R.id.message_activity_send_button).performClick();
        Chat.await("sent", () -> "Bin da".equals(Chat.module().last(thread, me.userId).body));
    }

    @Test
    public void reportingAndIgnoringFromTheChatReachTheServer() throws Exception {
        Member me = Chat.member("Ute", 2, false);
        Member spammer = Chat.member("Sam", 1, false);
        Member pest = Chat.member("Pit", 1, false);
        MessageModule.Thread spam = Chat.post(spammer, me, "Klick hier!");
        MessageModule.Thread pestered = Chat.post(pest, me, "Hallo?");
        Chat.login(me);
        Chat.service();

        MessageActivity chat = open(spammer, spam.id);
        Chat.await("the thread", () -> Screens.texts(chat).contains("Klick hier!"));
        // Menu item 2 reports spam; the positive button of the confirmation dialog carries it out.
        shadowOf(chat).clickMenuItem(2); // "Als Spam melden"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Chat.await("reported", () -> spam.spamReportedBy(me.userId));
        assertTrue(chat.isFinishing());
        // After the report, the chat closes and the thread is no longer listed for Ute.
        assertFalse(spam.listedFor(me.userId));

        MessageActivity other = open(pest, pestered.id);
        Chat.await("the thread", () -> Screens.texts(other).contains("Hallo?"));
        shadowOf(other).clickMenuItem(3); // "Mitglied ignorieren"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Chat.await("ignored", () -> {
            synchronized (Chat.store()) {
                // The ignore is checked in the store under its monitor, then shown to block Pit
                // from posting to Ute.
                return SocialModule.of(Chat.store()).isIgnoring(me, pest);
            }
        });
        synchronized (Chat.store()) {
            assertFalse(Chat.module().canPost(pest, me, Chat.store()).canPost());
        }
        assertTrue(other.isFinishing());
    }
}
