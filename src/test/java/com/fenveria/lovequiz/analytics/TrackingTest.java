/*
 * Robolectric tests that the app's login event and the screens it shows reach the Firebase
 * Analytics and Adjust SDKs, and that nothing reaches them while tracking is switched off in the
 * advanced settings. Each check first counts the events and screens already recorded, then
 * compares the counts after acting. The counts include entries left by earlier tests.
 */
package com.fenveria.lovequiz.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.adjust.sdk.Adjust;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;
import com.fenveria.lovequiz.auth.Accounts;
import com.fenveria.lovequiz.settings.Pages;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Member;

/** Tracker: events and screens reach the Firebase Analytics and Adjust SDKs, unless tracking is switched off. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Reads under the list's own lock, so an append made under that lock cannot fall between
     * size() and get(). An empty list throws.
     */
    private static <T> T last(List<T> list) {
        synchronized (list) {
            return list.get(list.size() - 1);
        }
    }

    @Test
    public void theLoginAndTheScreensShownAreTracked() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Member me = Accounts.member("Paula");
        // This baseline lets the wait below notice only the event that this login adds.
        int events = firebase.getEvents().size();
        Accounts.login(me);
        // The login completes asynchronously, so the main looper is idled until a new event
        // appears.
        Accounts.await("the login event", () -> firebase.getEvents().size() > events);
        assertEquals("login", last(firebase.getEvents()));
        assertEquals("l5jcej", last(Adjust.getEvents()).getToken());

        // setup() takes the activity through to resumed, so its screen is already recorded when
        // the next assertion runs.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("SettingsActivity", last(firebase.getScreens()));
        assertTrue(Adjust.isResumed());
    }

    @Test
    public void trackingSwitchedOffInTheAdvancedSettingsTracksNothing() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Member me = Accounts.member("Rieke");
        Accounts.login(me);
        SettingDetailActivity advanced = Pages.open(Pages.ADVANCED);
        Switch off = advanced.findViewById(R.id.settings_detail_advanced_disable_tracking);
        // The finally block removes the stored preference, so later tests in this process don't
        // start with tracking switched off.
        try {
            off.performClick();
            // The baselines are taken after the switch is turned off. Anything recorded from here
            // on would show up as a difference.
            int events = firebase.getEvents().size();
            int adjustEvents = Adjust.getEvents().size();
            int screens = firebase.getScreens().size();

            Accounts.login(me);
            Robolectric.buildActivity(SettingsActivity.class).setup();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.main_nav_messages).performClick();
            // The pause gives asynchronous tracking calls time to arrive. Equal counts afterwards
            // then mean that none was made.
            Thread.sleep(300);
            assertEquals(events, firebase.getEvents().size());
            assertEquals(adjustEvents, Adjust.getEvents().size());
            assertEquals(screens, firebase.getScreens().size());

            // switched back on, the next tab is tracked again
            off.performClick();
            main.findViewById(R.id.main_nav_profile).performClick();
            // Only growth in the count is checked, not which screen name was added.
            assertTrue(firebase.getScreens().size() > screens);
        } finally {
            Preferences.getInstance().remove("disable_tracking");
        }
    }
}
