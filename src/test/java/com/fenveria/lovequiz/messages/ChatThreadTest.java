/*
 * Runs the chat screen end to end with real bitmaps: NATIVE graphics mode lets Bitmap.compress
 * produce real JPEG bytes and lets screenshots draw. jpeg builds test images and postImage stores
 * one as a message attachment. openThread logs in, binds the service, opens the thread from the
 * messages list and waits for the socket; the three tests build on it. They show a thread, send
 * text and an image and reveal a partner's image, then page back to older messages, and finally
 * start a thread with a first message from a profile.
 */
package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.MessageAttachmentActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.viewholders.ImageAndContentMessageViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import backend.MediaModule;
import backend.Member;
import backend.MessageModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatThreadTest {

    /**
     * A solid-colour bitmap is compressed to JPEG at quality 90; only w and h matter to the tests,
     * through the aspect ratio they give, for example 80 by 60 gives 1.33.
     */
    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Posts an image from -> the thread, stored as message.sendImage stores it. */
    static MessageModule.Attachment postImage(MessageModule.Thread thread, Member from) throws Exception {
        // Storing the image, building the attachment and posting it all happen under the store's
        // monitor; the message body is empty, so the attachment is its only content.
        synchronized (Chat.store()) {
            MediaModule.MessageImage image = MediaModule.of(Chat.store()).storeMessageImage(jpeg(60, 40));
            MessageModule.Attachment a = Chat.module().newImage(image.pathId(), image.aspectRatio());
            Chat.module().post(thread, from, "", List.of(a), Chat.store());
            return a;
        }
    }

    /** Opens the thread with the partner from the messages tab, as the user would, once the socket is up. */
    static MessageActivity openThread(Member me, Member partner) throws Exception {
        Chat.login(me);
        // The service is bound after the login and before the screens, since its socket connects
        // at once.
        MessageService service = Chat.service();
        // Page 1 of MainActivity is the messages tab, whose list is read below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.message_view_recycler);
        Chat.await("the thread in the list", () -> MessageListTest.row(list, partner) != null);
        MessageListTest.row(list, partner).performClick();
        // Robolectric only records the started intent, so the chat is built from it by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // Returns only once the socket is connected, so callers send over the socket rather than
        // the API fallback.
        Chat.await("the socket", service::isConnected);
        return chat;
    }

    @Test
    public void aChatShowsTheThreadRevealsImagesAndSendsTextAndImages() throws Exception {
        Member me = Chat.member("Eva", 2, false);
        synchronized (Chat.store()) {
            me.pathId = "eva000photo1"; // a photo: the app lets her send images
        }
        Member ben = Chat.member("Ben", 1, true);
        MessageModule.Thread thread = Chat.post(ben, me, "Hallo Eva!");
        MessageModule.Attachment benImage = postImage(thread, ben);
        MessageActivity chat = openThread(me, ben);
        RecyclerView messages = chat.findViewById(R.id.message_content);
        Chat.await("the thread", () -> Screens.texts(chat).contains("Hallo Eva!"));
        // Opening the thread must have marked Ben's messages read for Eva.
        assertEquals(0, thread.unreadFor(me.userId));

        EditText input = chat.findViewById(R.id.message_activity_message_input);
        input.setText("Hallo Ben, schön von dir zu hören!");
        // Ben pays, so she may write for free: the banner says so once message.canPost answered.
        Chat.await("the post permission", () -> chat.findViewById(R.id.message_activity_premium_notification).isShown());
        chat.findViewById(R.id.message_activity_send_button).performClick();
        Chat.await("the sent text", () -> Screens.texts(chat).contains("Hallo Ben, schön von dir zu hören!"));
        // The store's last message for Ben proves the text reached the server, not just the
        // screen.
        assertEquals("Hallo Ben, schön von dir zu hören!", Chat.module().last(thread, ben.userId).body);

        chat.findViewById(R.id.message_activity_send_image).performClick();
        // Tapping the image button must start a picker for a result; its intent is kept to deliver
        // the result later.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The result below carries no data, so the picked image is put in place beforehand as
        // image.jpg in the app's external files directory.
        try (FileOutputStream out = new FileOutputStream(new File(chat.getExternalFilesDir(null), "image.jpg"))) {
            out.write(jpeg(80, 60));
        }
        // The item count before the result lets the wait below detect exactly one new row.
        int shown = messages.getAdapter().getItemCount();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, null);
        Chat.await("the image on the server", () -> Chat.module().last(thread, ben.userId).type == MessageModule.TYPE_IMAGE);
        MessageModule.Message sent = Chat.module().last(thread, ben.userId);
        assertEquals(me.userId, sent.senderId);
        // The 80 by 60 file gives 80 / 60 = 1.33, checked within 0.01.
        assertEquals(80 / 60.0, sent.attachments.get(0).aspectRatio, 0.01);
        Chat.await("the image in the chat", () -> messages.getAdapter().getItemCount() == shown + 1);
        Screens.save(chat, "chat-thread"); // the first draw starts the rows' fade-in, which a drawn
        for (int i = 0; i < messages.getChildCount(); i++) { // screenshot would not advance
            messages.getChildAt(i).clearAnimation();
        }
        // The second save draws the rows with their animations cleared.
        Screens.save(chat, "chat-thread");

        // Ben's image comes blurred; a tap reveals it, tells the server and opens the viewer.
        ImageAndContentMessageViewHolder image = null;
        // The loop keeps the last attached image row; if none were attached, image would stay null
        // and the click below would throw.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (messages.getChildViewHolder(messages.getChildAt(i)) instanceof ImageAndContentMessageViewHolder) {
                image = (ImageAndContentMessageViewHolder) messages.getChildViewHolder(messages.getChildAt(i));
            }
        }
        image.getContentImage().performClick();
        // The tap must report the attachment as seen by Eva on the server before the viewer result
        // is checked.
        Chat.await("seen on the server", () -> benImage.seenBy(me.userId));
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageAttachmentActivity.class.getName(), viewer.getComponent().getClassName());
        MessageAttachmentActivity full = Robolectric.buildActivity(MessageAttachmentActivity.class, viewer).setup().get();
        ImageView fullImage = full.findViewById(R.id.message_attachment_image);
        // The full image loads asynchronously, so the wait ends only when a decoded bitmap is set.
        Chat.await("the large image", () -> fullImage.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void scrollingBackLoadsTheOlderMessages() throws Exception {
        Member me = Chat.member("Ada", 2, false);
        Member tim = Chat.member("Tim", 1, true);
        // Messages start yesterday at 10:00 local time; with a minute between them, all 110 fall
        // on that one day.
        Instant start = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant();
        synchronized (Chat.store()) {
            MessageModule.Thread thread = Chat.module().openThread(tim, me);
            try {
                for (int i = 1; i <= 110; i++) { // a minute apart, the newest 100 come first
                    // A fixed clock gives message i the time start plus i minutes, so the store
                    // orders them strictly.
                    Chat.store().setClock(Clock.fixed(start.plusSeconds(60L * i), ZoneOffset.UTC));
                    if (i == 11) {
                        // Of i from 1 to 110, the newest hundred are 11 to 110, so i = 11 is the
                        // oldest message of the first page.
                        postImage(thread, tim); // the oldest of those hundred is a photo
                    } else {
                        Chat.module().post(thread, tim, "Nachricht " + i, List.of(), Chat.store());
                    }
                }
            } finally {
                // The clock goes back to system time in finally, so later posts are not stamped at
                // the last fixed time.
                Chat.store().setClock(Clock.systemUTC());
            }
        }
        MessageActivity chat = openThread(me, tim);
        RecyclerView messages = chat.findViewById(R.id.message_content);
        Chat.await("the newest messages", () -> Screens.texts(chat).contains("Nachricht 110"));
        int shown = messages.getAdapter().getItemCount();

        // The last adapter position holds the oldest message shown, so scrolling there triggers
        // loading the older page.
        messages.scrollToPosition(shown - 1); // the oldest of them, where the older ones join
        Chat.await("the older ones", () -> messages.getAdapter().getItemCount() > shown);
        // Messages 1 to 10 give ten items plus one header for their day, so the count grows by 11;
        // the photo at 11 must not repeat.
        assertEquals(shown + 11, messages.getAdapter().getItemCount()); // ten and their day's header, not the photo again
        Chat.await("the next older one in place", () -> Screens.texts(chat).contains("Nachricht 10"));
        messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
        Chat.await("the oldest", () -> Screens.texts(chat).contains("Nachricht 1"));
    }

    @Test
    public void aFirstMessageFromTheProfileStartsTheThread() throws Exception {
        Member me = Chat.member("Kim", 2, false);
        Member rob = Chat.member("Rob", 1, false);
        Chat.login(me);
        Chat.service();
        // As the profile's message button opens a chat with someone she has not written to yet
        MessageItem item = new MessageItem(rob.userId, rob.username, null, null, rob.gender);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("data", item);
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Neither pays: the banner counts her free messages once message.canPost answered.
        Chat.await("the post permission", () -> chat.findViewById(R.id.message_activity_premium_notification).isShown());
        ((EditText) chat.findViewById(R.id.message_activity_message_input)).setText("Hallo Rob!");
        chat.findViewById(R.id.message_activity_send_button).performClick();
        // Sending the first message must close the chat screen at once.
        assertTrue(chat.isFinishing());
        Chat.await("the new thread", () -> {
            synchronized (Chat.store()) {
                return Chat.module().threadBetween(me.userId, rob.userId) != null;
            }
        });
        assertEquals("Hallo Rob!", Chat.module().last(Chat.module().threadBetween(me.userId, rob.userId), rob.userId).body);
        // The first message spends one of her free messages, leaving FREE_MESSAGES_PER_DAY - 1.
        assertEquals(MessageModule.FREE_MESSAGES_PER_DAY - 1, Chat.module().creditsRemaining(me, Chat.store()));
    }
}
