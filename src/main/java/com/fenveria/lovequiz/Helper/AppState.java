package com.fenveria.lovequiz.Helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.NotificationCounts;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the user's notification counts (new messages, visits, smileys, matches) for the badges.
 * refresh() fetches them from the server; listeners hear about them only when they changed since
 * the last fetch, and a newly added listener hears the counts known so far (a screen built again
 * still shows its badges). Listeners are called on the main thread.
 */
public class AppState {

    private static AppState instance;

    private final CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BadgeListener> badgeListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationCounts counts = NotificationCounts.empty();

    /**
     * Told about the counts for the whole session (the main screen's tab badges).
     */
    public interface SessionListener {
        void updateNotificationCounts(NotificationCounts notificationCounts);
    }

    /**
     * Told about the counts by single screens while they are shown.
     */
    public interface BadgeListener {
        void onCountsChanged(NotificationCounts counts);
    }

    private AppState() {
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public void addListener(final SessionListener listener) {
        if (sessionListeners.addIfAbsent(listener)) {
            final NotificationCounts known = knownCounts();
            if (known != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateNotificationCounts(known);
                    }
                });
            }
        }
    }

    public void addBadgeListener(final BadgeListener listener) {
        if (badgeListeners.addIfAbsent(listener)) {
            final NotificationCounts known = knownCounts();
            if (known != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCountsChanged(known);
                    }
                });
            }
        }
    }

    /**
     * The counts of the last fetch, or null before any fetch brought some.
     */
    private synchronized NotificationCounts knownCounts() {
        return counts.equals(NotificationCounts.empty()) ? null : counts;
    }

    public void removeBadgeListener(BadgeListener listener) {
        badgeListeners.remove(listener);
    }

    public void removeListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Fetches the counts, which the server sends under "user". Failures keep the last counts.
     */
    public void refresh() {
        ApiClient.getInstance().sendAsync(ApiEndpoint.GET_NOTIFICATIONS, new ApiParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                JsonNode user = apiResponse.getBody().get("user");
                if (user != null) {
                    update(new NotificationCounts(user));
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("AppState", "Loading the notification counts failed", error);
            }

            @Override
            public void onTimeout(Exception error) {
                Log.e("AppState", "Loading the notification counts timed out", error);
            }
        });
    }

    private synchronized void update(final NotificationCounts newCounts) {
        if (newCounts.equals(counts)) {
            return;
        }
        counts = newCounts;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : sessionListeners) {
                    listener.updateNotificationCounts(newCounts);
                }
                for (BadgeListener listener : badgeListeners) {
                    listener.onCountsChanged(newCounts);
                }
            }
        });
    }
}
