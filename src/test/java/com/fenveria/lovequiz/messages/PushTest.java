/*
 * Tests Firebase push handling without Firebase: PushService is started directly with the intents
 * Firebase would deliver. The first is a new-token event. The second is a messaging event rebuilt
 * from the data the test backend recorded for its latest push. The test checks that the token
 * reaches AuthHelper and, once the main screen runs, the server. It also checks that the
 * notification shows the message and that its content intent opens MessageActivity on the thread.
 */
package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.Service.PushService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import backend.Member;
import backend.MessageModule;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** What Firebase does: starts the push service with the event. */
    static void deliver(Intent event) throws Exception {
        // Creates a fresh service for each event and calls onStartCommand with flags 0 and start
        // id 1, as a system start would.
        Robolectric.buildService(PushService.class, event).create().startCommand(0, 1);
    }

    static Intent push(Map<String, String> data) {
        Bundle extras = new Bundle();
        // Each data entry becomes a string extra, which is how a messaging event carries its
        // payload.
        data.forEach(extras::putString);
        return new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras);
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted so far in this test.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void theTokenIsRegisteredAndAPushOpensTheNewMessagesThread() throws Exception {
        Member me = Chat.member("Pia", 2, false);
        Member jan = Chat.member("Jan", 1, true);
        Chat.login(me);
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-pia"));
        Chat.await("the token stored", () -> "fcm-token-pia".equals(AuthHelper.getInstance().getMessageToken()));
        // The server's copy of the token is checked only after the service and the main screen
        // have started.
        Chat.service();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Chat.await("the token on the server", () -> Chat.module().pushTokens(me.userId).contains("fcm-token-pia"));

        MessageModule.Thread thread = Chat.post(jan, me, "Lust auf Kaffee?");
        // The backend records each push it sends; the last one belongs to the post above.
        MessageModule.Push sent = Chat.module().pushes().get(Chat.module().pushes().size() - 1);
        assertEquals("fcm-token-pia", sent.token());
        // Replays the backend's own payload as a Firebase event, which ties the server side to the
        // app side.
        deliver(push(sent.data()));
        Chat.await("the notification", () -> !notifications().isEmpty());
        // get(0) relies on this being the only notification posted in the test.
        Notification shown = notifications().get(0);
        assertEquals("Lust auf Kaffee?", shown.extras.getString(Notification.EXTRA_TEXT));

        // The shadow returns the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        Chat.await("the thread", () -> Screens.texts(chat).contains("Lust auf Kaffee?"));
        assertTrue(Screens.texts(chat).contains(jan.username));
    }
}
