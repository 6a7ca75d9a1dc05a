package com.fenveria.lovequiz.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.VisitorsActivity;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.PushNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages and the push token. A push becomes a notification that opens the
 * screen for its type. The token is kept in the preference "message_token", from where the main
 * screen registers it with the server.
 */
public class PushService extends FirebaseMessagingService {

    private static final String TAG = "PushService";

    /**
     * Vibration patterns by the index stored in "notification_pattern" (off, short, standard,
     * long, as in the settings' choices). Without a stored choice the standard one is used.
     */
    private static final long[][] VIBRATION_PATTERNS = {
            null,
            {0, 150},
            {0, 300, 200, 300},
            {0, 800, 300, 800}
    };

    /**
     * Light colours by the index stored in "notification_light" (off, white, red, green, blue,
     * pink, as in the settings' choices). Without a stored choice the light stays off.
     */
    private static final int[] LIGHT_COLORS = {
            0, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, 0xFFFF4081
    };

    public enum NotificationType {
        NEW_MESSAGE("new_message"),
        NEW_GREETING("new_greeting"),
        NEW_MATCH("new_match"),
        NEW_VISITOR("new_visitor"),
        NEW_PHOTO_LIKE("new_fotoflirt_like"),
        NEW_PHOTO_MATCH("new_fotoflirt_match");

        private String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the wire string exactly. An unknown value returns null.
         */
        public static NotificationType fromValue(String val) {
            for (NotificationType item : NotificationType.values()) {
                if (item.getValue().equals(val)) {
                    return item;
                }
            }
            return null;
        }
    }

    @Override
    public void onNewToken(String token) {
        Preferences.getInstance().putString("message_token", token);
    }

    /**
     * The push's data keys are the payload's top-level keys; a value holding a JSON object (the
     * sender) is read as one.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            String value = entry.getValue();
            if (value != null && value.trim().startsWith("{")) {
                try {
                    node.set(entry.getKey(), mapper.readTree(value));
                    continue;
                } catch (Exception e) {
                    Log.e(TAG, "Unreadable push value for " + entry.getKey(), e);
                }
            }
            node.put(entry.getKey(), value);
        }

        showNotification(PushNotification.parse(node));
    }

    private void showNotification(PushNotification push) {
        Preferences preferences = Preferences.getInstance();
        int pattern = preferences.contains("notification_pattern") ? preferences.getInt("notification_pattern") : 2;
        int light = preferences.contains("notification_light") ? preferences.getInt("notification_light") : 0;
        if (pattern < 0 || pattern >= VIBRATION_PATTERNS.length) pattern = 2;
        if (light < 0 || light >= LIGHT_COLORS.length) light = 0;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The vibration and light of a channel are fixed once it exists, so each combination of
        // the two settings gets its own channel.
        String channelId = "push_" + pattern + "_" + light;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Benachrichtigungen",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(VIBRATION_PATTERNS[pattern] != null);
            channel.setVibrationPattern(VIBRATION_PATTERNS[pattern]);
            channel.enableLights(LIGHT_COLORS[light] != 0);
            channel.setLightColor(LIGHT_COLORS[light]);
            manager.createNotificationChannel(channel);
        }

        // One notification per chat, and one per kind for everything else.
        String threadId = push.hasSender() ? push.getSender().getThreadId() : null;
        int id = push.getType() == NotificationType.NEW_MESSAGE && threadId != null
                ? threadId.hashCode() : (push.hasType() ? push.getType().ordinal() : -1);

        String title = push.getTitle() != null ? push.getTitle() : getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(push.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(push.getBody()))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, id, buildIntent(push),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (VIBRATION_PATTERNS[pattern] != null) {
            builder.setVibrate(VIBRATION_PATTERNS[pattern]);
        }
        if (LIGHT_COLORS[light] != 0) {
            builder.setLights(LIGHT_COLORS[light], 1000, 2000);
        }

        manager.notify(id, builder.build());
    }

    /**
     * With a logged-in user the notification opens the screen directly. Otherwise it goes through
     * SplashLoader, which logs in first and then follows the screen's deep-link path.
     */
    private Intent buildIntent(PushNotification push) {
        Intent intent;
        String path;
        NotificationType type = push.hasType() ? push.getType() : null;
        String threadId = push.hasSender() ? push.getSender().getThreadId() : null;

        if (type == NotificationType.NEW_MESSAGE && threadId != null) {
            intent = new Intent(this, MessageActivity.class);
            intent.putExtra("data", MessageItem.fromThreadId(threadId));
            intent.putExtra("notification", true);
            path = "/nachrichten/" + threadId + "/";
        } else if (type == NotificationType.NEW_GREETING) {
            intent = new Intent(this, SmileysActivity.class);
            path = "/smileys/";
        } else if (type == NotificationType.NEW_MATCH) {
            intent = new Intent(this, MatchListActivity.class);
            path = "/fragenflirt/topmatches.html";
        } else if (type == NotificationType.NEW_VISITOR) {
            intent = new Intent(this, VisitorsActivity.class);
            path = "/besucher/";
        } else if (type == NotificationType.NEW_PHOTO_LIKE) {
            intent = new Intent(this, PhotoMatchActivity.class);
            intent.putExtra("page", 2);
            path = "/fotoflirt/wem-gefalle-ich.html";
        } else if (type == NotificationType.NEW_PHOTO_MATCH) {
            intent = new Intent(this, PhotoMatchActivity.class);
            intent.putExtra("page", 1);
            path = "/fotoflirt/wunschflirts.html";
        } else {
            intent = new Intent(this, MainActivity.class);
            path = null;
        }

        if (LoveQuiz.getUserProfile() == null) {
            intent = new Intent(this, SplashLoader.class);
            if (path != null) {
                intent.setData(Uri.parse(path));
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
