/*
 * Reports app analytics to two services: events by name to Firebase Analytics and by token to
 * Adjust, purchase revenue to Adjust alone, and screen views to Firebase. The Firebase instance is
 * fetched once when the class loads, from LoveQuiz.getContext(), so that context must exist before
 * Tracker is first touched. Event, screen and Adjust lifecycle calls are gated by isDisabled().
 * ActivityTracker, once registered as the Application's lifecycle callbacks, forwards activity
 * resume and pause to Adjust and reports a screen view each time a BaseActivity starts.
 */
package com.fenveria.lovequiz.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.LoveQuiz;

public class Tracker {

    /**
     * Each constant pairs a Firebase event name with an Adjust event token. trackEvent sends both;
     * trackRevenue uses only the token.
     */
    public enum TrackingEvent {
        // General
        COMMON_LOGIN("login", "l5jcej"),
        COMMON_SIGN_UP("sign_up", "8mdu8n"),

        // Onboarding
        ONBOARDING_AGE_PLACE("o_alter_ort", "9oot8g"),
        ONBOARDING_GENDER("o_du_bist", "72qzzz"),
        ONBORADING_EMAIL_VERIFIED("o_email_verified", "nk7vz2"),
        ONBOARDING_FINISH("o_fertig", "ih92bf"),
        ONBOARDING_QUESTION_ONE("o_frage_1", "mycjp0"),
        ONBOARDING_QUESTION_TWO("o_frage_2", "rh70ja"),
        ONBOARDING_QUESTION_THREE("o_frage_3", "fxi10y"),
        ONBOARDING_QUESTION_FOUR("o_frage_4", "xsagfp"),
        ONBOARDING_QUESTION_FIVE("o_frage_5", "9y8fgc"),
        ONBOARDING_LAST_STEP("o_letzter_schritt", "gn825b"),
        ONBOARDING_PERFECT("o_perfekt", "o908us"),
        ONBOARDING_PROFILE("o_profil", "b4oi8i"),
        ONBOARDING_PROFILE_PICTURE("o_profilbild", "1687iw"),
        ONBOARDING_LANDING_PAGE("o_startseite", "36b8dq"),
        ONBOARDING_OVERVIEW("o_uebersicht", "spdwsw"),
        ONBOARDING_VERIFICATION("o_verifizierung", "9nodof"),

        // Notifications
        NOTIFICATIONS_NEW_MESSAGE("new_message", "9fuybe"),
        NOTIFICATIONS_NEW_GREETING("new_greeting", "2p5w6g"),
        NOTIFICATIONS_NEW_MATCH("new_match", "l313o9"),
        NOTIFICATIONS_NEW_VISITOR("new_visitor", "8ok8w5"),
        NOTIFICATIONS_NEW_PHOTO_LIKE("new_fotoflirt_like", "i4a4dy"),
        NOTIFICATIONS_NEW_PHOTO_MATCH("new_fotoflirt_match", "wxyzj2"),

        // Purchase
        PURCHASE_SINGLE("purchase_single", "h8vpxv"),
        PURCHASE_SUBSCRIPTION("purchase_subscription", "h9gj2r");

        /**
         * Set only by the constructor and read through the getters below.
         */
        protected String eventName;
        protected String eventId;

        TrackingEvent(String eventName, String eventId) {
            this.eventName = eventName;
            this.eventId = eventId;
        }

        public String getId() {
            return eventId;
        }

        public String getEventName() {
            return eventName;
        }

    }

    // Global Manager
    private static FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(LoveQuiz.getContext());

    // Tracker

    private static ActivityTracker lifecycleTracker = new ActivityTracker();
    /**
     * ORed with the stored "disable_tracking" preference, so either one switches tracking off.
     */
    private static boolean disabled = false;

    /**
     * Tracking is also off while AdvancedSettingsFragment has stored "disable_tracking".
     */
    private static boolean isDisabled() {
        // The preference is read on every call, so a change takes effect on the next event without
        // a restart.
        return disabled || Preferences.getInstance().getBoolean("disable_tracking", false);
    }
    public static ActivityTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    /**
     * Logs the same event to Firebase under its name and to Adjust under its token. Any exception
     * is caught and logged, so a tracking failure never reaches the caller.
     */
    public static void trackEvent(TrackingEvent trackingEvent) {
        try {
            if (!isDisabled()) {
                // A null parameter bundle logs the event with no extra parameters.
                firebaseAnalytics.logEvent(trackingEvent.getEventName(), null);
                AdjustEvent adjustEvent = new AdjustEvent(trackingEvent.getId());
                Adjust.trackEvent(adjustEvent);
            }
        } catch (Exception e) {
            Log.e("Tracker", e.getMessage(), e);
        }
    }

    /**
     * Reports a screen view to Firebase, unless tracking is off.
     */
    public static void trackScreen(Activity activity, String screenName) {
        if (!isDisabled()) {
            // The null third argument leaves the screen-class override unset.
            firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        }
    }

    /**
     * Sends revenue only to Adjust, under the event's token. For example,
     * trackRevenue(PURCHASE_SINGLE, 4.99, null, orderId) sends 4.99 in EUR.
     */
    public static void trackRevenue(TrackingEvent trackingEvent, double priceAmount, String currencyCode, String orderId) {
        try {
            // A missing currency defaults to EUR, so the revenue is still attached.
            if(currencyCode == null)
                currencyCode = "EUR";

            AdjustEvent adjustEvent = new AdjustEvent(trackingEvent.getId());
            adjustEvent.setRevenue(priceAmount, currencyCode);
            adjustEvent.setOrderId(orderId);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("Tracker", e.getMessage(), e);
        }
    }

    // Tracker Helper Instances

    public static class ActivityTracker
            implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) {
            // Adjust's session pause and resume follow each activity's pause and resume, and are
            // skipped while tracking is off.
            if (!isDisabled()) {
                Adjust.onPause();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!isDisabled()) {
                Adjust.onResume();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only BaseActivity subclasses expose a screen name, and a destroyed activity is
            // skipped.
            if (activity != null && !activity.isDestroyed() && activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                trackScreen(baseActivity, baseActivity.getScreenName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) { }
    }
}
