/*
 * Robolectric tests of app start-up, covering four cases: the launcher with no stored credentials,
 * stored credentials the backend rejects, a start with no network, and the landing page's
 * slideshow. Each test first calls TestBackend.get() and arranges the stored credentials through
 * Accounts before building activities, and the main looper is driven by hand with idle or idleFor
 * so posted work runs. The offline test reaches into NetworkMonitor by reflection to fire its
 * network callback as the platform would.
 */
package com.fenveria.lovequiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.auth.Accounts;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The app's start, as the README runs it: the launcher intent with no stored credentials opens
 * the landing page. Prints the texts on the screen and saves a screenshot to target/screens/.
 * With stored credentials the start logs in (a successful one is in auth/LoginTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void theLauncherOpensTheLandingPage() throws Exception {
        TestBackend.get();
        // Credentials are cleared first so the start takes the path without stored credentials.
        Accounts.forgetCredentials();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is read from the launch intent instead of being named, so the test
        // follows whichever activity is declared as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advances the paused main looper by one second so that delayed posts from the launcher
        // run before its next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashView.class.getName(), next.getComponent().getClassName());

        // The landing page is built from the very intent the launcher started.
        Activity landing = Robolectric.buildActivity(SplashView.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = Screens.texts(landing);
        System.out.println("Screen " + landing.getClass().getSimpleName() + ": " + texts);
        // NATIVE graphics mode makes the views render real pixels for the screenshot saved under
        // "start".
        Screens.save(landing, "start");
        assertTrue(landing.findViewById(R.id.splash_view_login_button).isShown());
    }

    @Test
    public void rejectedStoredCredentialsBringTheLandingPageBackWithItsMessage() throws Exception {
        TestBackend.get();
        backend.Member member = Accounts.member("Nora");
        // The stored password differs from the member's own, so the backend rejects the login.
        Accounts.storeCredentials(member.username, "changed-elsewhere");

        Activity splash = Robolectric.buildActivity(SplashLoader.class).setup().get();
        Intent next = Accounts.nextStarted(splash);
        assertEquals(SplashView.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(SplashView.class, next).setup();
        // Idling runs the landing page's posted work, which shows the toast read below.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast has a custom view, so its text is read from that view's message field.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message);
        assertEquals("Wir konnten dich leider nicht anmelden...", message.getText().toString());
    }

    @Test
    public void withoutAConnectionTheRetryDialogWaitsAndReconnectingLogsIn() throws Exception {
        TestBackend.get();
        backend.Member member = Accounts.member("Vera");
        Accounts.storeCredentials(member.username, member.password);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline from the start.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity splash = Robolectric.buildActivity(SplashLoader.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.common_app_no_connection), shadowOf(dialog).getMessage().toString());
        // No activity may be started while the dialog waits.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // the device is online again: the platform calls the monitor's network callback (earlier
        // tests' screens, never destroyed here, are taken off the monitor's listeners first)
        Field listeners = NetworkMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).retainAll(List.of(splash));
        // Network info is restored before the callback fires, so any check of the active network
        // made in response sees a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The callback is a private field of the NetworkMonitor instance, so reflection is used to
        // call onAvailable on it with a shadow network.
        Field callback = NetworkMonitor.class.getDeclaredField("networkCallback");
        callback.setAccessible(true);
        ((ConnectivityManager.NetworkCallback) callback.get(NetworkMonitor.getInstance())).onAvailable(ShadowNetwork.newInstance(1));

        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(splash).getComponent().getClassName());
        // Logging in after reconnecting also dismisses the retry dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLandingPagesSlideshowMovesOnToTheNextSentence() throws Exception {
        TestBackend.get();
        Activity landing = Robolectric.buildActivity(SplashView.class).setup().get();
        String[] sentences = landing.getResources().getStringArray(R.array.splash_view_sentences);
        TextView first = landing.findViewById(R.id.splash_screen_fade_container_one_text);
        TextView second = landing.findViewById(R.id.splash_screen_fade_container_two_text);
        assertEquals(sentences[0], first.getText().toString());
        // Passes once the second container shows the second sentence, after the first container
        // showed the first sentence at start.
        Accounts.await("the next slide", () -> second.getText().toString().equals(sentences[1]));
    }
}
