/*
 * Exercises MainActivity after Matches.login: the page extra and back navigation over the tabs,
 * the exit dialog, tab and row badges, the e-mail confirmation overlay, the no-connection banner
 * and a layer dialog defined in the backend. Each test prepares members and backend state first,
 * and it changes store objects directly only inside synchronized blocks on the store. It then
 * opens the screen through open. Conditions that settle after the screen starts are waited for
 * with Matches.await. closeChat runs after each test.
 */
package com.fenveria.lovequiz.matches;

import static com.fenveria.lovequiz.matches.Matches.await;
import static com.fenveria.lovequiz.matches.Matches.login;
import static com.fenveria.lovequiz.matches.Matches.member;
import static com.fenveria.lovequiz.matches.Matches.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import backend.FotoflirtModule;
import backend.LayerModule;
import backend.MailModule;
import backend.Member;
import backend.MessageModule;
import backend.SocialModule;

/** The main screen: tabs, badges, e-mail overlay, no-connection banner, server layer, exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit runs this after each test, even a failing one, so Matches.closeChat is always reached.
     */
    @After
    public void closeChat() {
        Matches.closeChat();
    }

    /**
     * The page extra picks the starting tab. setup drives the activity through create, start and
     * resume, so its views exist when the controller is returned.
     */
    private static ActivityController<MainActivity> open(int page) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("page", page);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static int shownTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem();
    }

    /**
     * The lookup walks the bottom navigation's internal layout: its first child is the menu view,
     * whose children are the items in tab order, and the badge lies under an item's third child. A
     * change in that layout changes what this finds.
     */
    private static View tabBadge(MainActivity main, int tab) {
        BottomNavigationMenuView menu = (BottomNavigationMenuView) ((BottomNavigationView) main.findViewById(R.id.navigation)).getChildAt(0);
        return ((BottomNavigationItemView) menu.getChildAt(tab)).getChildAt(2).findViewById(R.id.bottom_navigation_item_badge);
    }

    @Test
    public void thePageExtraPicksTheTabAndBackWalksTheTabsVisited() throws Exception {
        Member me = member("Tabea", 2, 2, "Potsdam", 1990);
        login(me);
        // Page 2 is asked for. The action bar title on that tab must then be the member's
        // username.
        MainActivity main = open(2).get();

        await("the profile tab", () -> shownTab(main) == 2);
        assertEquals(me.username, main.getSupportActionBar().getTitle().toString());

        main.findViewById(R.id.main_nav_messages).performClick();
        await("the messages tab", () -> shownTab(main) == 1);
        assertEquals("Nachrichten", main.getSupportActionBar().getTitle().toString());

        // The history holds tab 2, then tab 1. Back from 1 returns to 2; back from 2, with nothing
        // older, lands on tab 0, and the activity keeps running.
        main.onBackPressed();
        await("back on the profile tab", () -> shownTab(main) == 2);
        main.onBackPressed();
        await("back on the matches tab", () -> shownTab(main) == 0);
        assertEquals("LoveQuiz", main.getSupportActionBar().getTitle().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnTheFirstTabAsksBeforeLeavingTheApp() throws Exception {
        login(member("Edda", 2, 2, "Potsdam", 1990));
        MainActivity main = open(0).get();
        await("the matches tab", () -> shownTab(main) == 0);

        // On tab 0, back opens a confirmation instead of leaving. Its negative button closes it
        // and keeps the activity. The next back press shows the same dialog object again, and its
        // positive button finishes the activity.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("Möchtest du LoveQuiz wirklich beenden?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("the dialog closed", () -> !exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the app left", main::isFinishing);
    }

    @Test
    public void theTabBadgesFollowTheCountsAndClearOnceSeen() throws Exception {
        Member me = member("Bea", 2, 2, "Potsdam", 1990);
        Member other = member("Carla", 2, 2, "Potsdam", 1992);
        synchronized (store()) {
            // One vote, greeting, visit and message from the other member give each badge a count
            // of one.
            me.pathId = "b0a0b0a0b0a0";
            other.pathId = "c0a0c0a0c0a0";
            FotoflirtModule.of(store()).vote(other, me, FotoflirtModule.LIKE);
            SocialModule social = SocialModule.of(store());
            social.sendGreeting(other, me, store().now());
            social.recordVisit(other, me, store().now());
            MessageModule messages = MessageModule.of(store());
            messages.post(messages.openThread(other, me), other, "Hallo Bea!", List.of(), store());
        }
        Matches.answer(me, 1, 1);
        Matches.answer(other, 1, 1);
        login(me);

        ActivityController<MainActivity> controller = open(0);
        MainActivity main = controller.get();
        // All three tab badges must be shown before the row counts are read.
        await("the badges", () -> tabBadge(main, 0).isShown() && tabBadge(main, 1).isShown() && tabBadge(main, 2).isShown());
        // The row badges are searched from the root view that holds the likes button.
        View matchTab = main.findViewById(R.id.match_view_row_button_likes).getRootView();
        await("the smileys count", () -> "1".contentEquals(((TextView) matchTab.findViewById(R.id.match_view_badge_smileys)).getText()));
        assertEquals("1", ((TextView) matchTab.findViewById(R.id.match_view_badge_visitors)).getText().toString());
        assertEquals("1", ((TextView) matchTab.findViewById(R.id.match_view_badge_matches)).getText().toString());
        assertTrue(matchTab.findViewById(R.id.match_view_badge_photo_flirt).isShown());

        // seen elsewhere: the smileys, the visitors, the photo like, the top matches and the message
        synchronized (store()) {
            // Everything is marked seen in the store, not on screen, and the badges are only
            // expected to clear after the activity is paused and resumed.
            SocialModule.of(store()).markSmileysSeen(me);
            SocialModule.of(store()).markVisitsSeen(me);
            FotoflirtModule.of(store()).markLikesSeen(me);
            backend.MatchModule.of(store()).markTopMatchesSeen(me);
            MessageModule messages = MessageModule.of(store());
            messages.markRead(messages.threadBetween(me.userId, other.userId), me.userId);
        }
        controller.pause().resume();
        await("the badges cleared", () -> !tabBadge(main, 0).isShown() && !tabBadge(main, 1).isShown() && !tabBadge(main, 2).isShown());
        controller.pause();
    }

    @Test
    public void theEmailOverlayResendsTheMailAndCountsDownBeforeTheNext() throws Exception {
        Member me = member("Uta", 2, 2, "Potsdam", 1990);
        synchronized (store()) {
            // With the address unverified, the test expects an options item with id Menu.FIRST
            // once the menu is built.
            me.emailVerified = false;
        }
        login(me);
        ActivityController<MainActivity> controller = open(0);
        MainActivity main = controller.get();
        await("the e-mail item in the menu", () -> shadowOf(main).getOptionsMenu() != null
                && shadowOf(main).getOptionsMenu().findItem(android.view.Menu.FIRST) != null);

        assertTrue(shadowOf(main).clickMenuItem(android.view.Menu.FIRST));
        AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(overlay.isShowing());
        assertEquals("E-Mail-Adresse bestätigen", ((TextView) overlay.findViewById(R.id.dialog_common_overlay_title)).getText().toString());
        Button resend = overlay.findViewById(R.id.dialog_common_overlay_button);
        // One press must close the overlay, show a toast naming the address and record exactly one
        // mail. It must also start a countdown that disables the button.
        resend.performClick();

        assertFalse(overlay.isShowing());
        await("the toast", () -> ShadowToast.getLatestToast() != null && ("E-Mail wurde erneut an " + me.email + " gesendet.")
                .contentEquals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message)).getText()));
        synchronized (store()) {
            assertEquals(1, MailModule.of(store()).mailsTo(me.email).size());
        }
        // The button must show the waiting text with 59 seconds left and stay disabled.
        await("the countdown", () -> "Bitte warte 59 Sekunden".contentEquals(resend.getText()));
        assertFalse(resend.isEnabled());

        // opened again during the countdown, it cannot send a second mail
        assertTrue(shadowOf(main).clickMenuItem(android.view.Menu.FIRST));
        // Reopening shows the same overlay object with the button still disabled, so no second
        // mail can be requested.
        assertTrue(overlay.isShowing());
        assertFalse(resend.isEnabled());
        controller.pause();
    }

    @Test
    public void aLostConnectionShowsTheBannerAndRetryingReachesTheServer() throws Exception {
        login(member("Nele", 2, 2, "Potsdam", 1990));
        MainActivity main = open(0).get();
        View banner = main.findViewById(R.id.main_view_no_connection);
        assertFalse(banner.isShown());

        // the platform reports the network lost (earlier tests' screens are taken off the monitor first)
        Field listeners = NetworkMonitor.class.getDeclaredField("listeners");
        // Reflection reaches the non-public static listeners list and the monitor instance's
        // networkCallback. retainAll with a one-element list removes every other listener in
        // place, without replacing the list.
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).retainAll(List.of(main));
        Field callback = NetworkMonitor.class.getDeclaredField("networkCallback");
        callback.setAccessible(true);
        ((ConnectivityManager.NetworkCallback) callback.get(NetworkMonitor.getInstance())).onLost(ShadowNetwork.newInstance(1));
        await("the banner", banner::isShown);

        // Retry must hide the banner again once the server has answered.
        main.findViewById(R.id.main_view_no_connection_retry_button).performClick();
        await("the banner gone after the ping", () -> !banner.isShown());
    }

    @Test
    public void theServerLayerShowsOnceAndOpensItsLink() throws Exception {
        Member me = member("Lea", 2, 2, "Leipzig", 1990);
        login(me);
        MainActivity main = open(0).get();
        // The layer is told apart from other alert dialogs by its common overlay title view. Its
        // expected title names the city given to member above.
        await("the layer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_overlay_title) != null);
        AlertDialog layer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quiz-Abend in Leipzig", ((TextView) layer.findViewById(R.id.dialog_common_overlay_title)).getText().toString());
        // Showing the layer must be recorded in the store under its key, which the second start
        // below relies on.
        await("the layer recorded as shown", () -> {
            synchronized (store()) {
                return LayerModule.of(store()).wasShown(me, "speeddating-leipzig");
            }
        });

        // The button closes the layer and starts an ACTION_VIEW intent for the layer's link.
        layer.findViewById(R.id.dialog_common_overlay_button).performClick();
        assertFalse(layer.isShowing());
        Intent link = Matches.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example-app.example/events/leipzig/", link.getDataString());

        // the next start has no layer for this member
        MainActivity again = open(0).get();
        await("the match teaser of the second start", () -> again.findViewById(R.id.match_view_teaser_text).isShown());
        // The teaser marks that the second screen has loaded. The sleep and the main looper idle
        // give any late dialog time to appear, and the latest dialog must still be the first
        // layer.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(layer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
