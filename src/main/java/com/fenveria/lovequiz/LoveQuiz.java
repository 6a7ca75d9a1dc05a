package com.fenveria.lovequiz;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.model.UserItem;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application: holds the app context, the logged-in member and the chat service binding.
 */
public class LoveQuiz extends Application {
    private static LoveQuiz instance;
    private static Context context;
    private static UserItem userProfile;

    private LoveQuizListener messageListener;
    private MessageService messageService;
    private boolean bindingRequested;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            messageService = ((MessageService.LocalBinder) binder).getService();
            if (messageListener != null) {
                messageListener.onServiceBound(messageService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messageService = null;
            bindingRequested = false;
            if (messageListener != null) {
                messageListener.onServiceUnbound();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(Tracker.getLifecycleTracker());
    }

    public static LoveQuiz getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static UserItem getUserProfile() {
        return userProfile;
    }

    public static void setUserProfile(UserItem user) {
        userProfile = user;
    }

    public static FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(context);
    }

    /**
     * The one listener that hears of the chat service; a new one replaces the last.
     */
    public void setMessageListener(LoveQuizListener listener) {
        messageListener = listener;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    /**
     * Binds the chat service; when it is bound already the listener hears of it at once.
     */
    public void bindMessageService() {
        if (messageService != null) {
            if (messageListener != null) {
                messageListener.onServiceBound(messageService);
            }
        } else if (!bindingRequested) {
            bindingRequested = bindService(new Intent(this, MessageService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Ends the session: the member, the token, the stored credentials and the chat connection.
     */
    public void clearSession() {
        if (messageService != null) {
            messageService.disconnect();
        }
        if (bindingRequested) {
            unbindService(connection);
            bindingRequested = false;
        }
        messageService = null;
        AuthHelper.getInstance().clearCredentials();
        Preferences preferences = Preferences.getInstance();
        preferences.remove("username");
        preferences.remove("password");
        userProfile = null;
    }

    public interface LoveQuizListener {
        void onServiceBound(MessageService service);

        void onServiceUnbound();
    }
}
