/*
 * Drives the e-mail confirmation screens with the member state set on the backend replacement
 * first: unconfirmed for the settings route, unconfirmed and locked for the login route. The
 * login's result decides which screen opens, so this state must be set before the login. Each
 * screen built is added to a list and destroyed after the test. The member confirms by opening the
 * last mail's link, either directly through the mail module or through SplashLoader. The screens
 * then poll the server and start MainActivity. Store reads and writes take the store's monitor.
 */
package com.fenveria.lovequiz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenveria.lovequiz.EmailConfirmationActivity;
import com.fenveria.lovequiz.EmailLockedActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SettingsActivity;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.settings.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.MailModule;
import backend.Member;
import backend.Store;

/**
 * Confirming the e-mail address (EmailConfirmationActivity, as the account settings open it) and
 * the screen of a member whose address is locked (EmailLockedActivity, from the login form). The
 * member confirms by the link in the replacement's mail; the screens poll until it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailConfirmationTest {

    /** The screens opened; closed after each test so that their polling timers stop. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        TestBackend.get();
        Accounts.forgetCredentials();
    }

    /**
     * The screens were left resumed by setup(), so they are paused, stopped and destroyed in
     * lifecycle order.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private static List<MailModule.Mail> mailsTo(String email) {
        Store store = Accounts.store();
        synchronized (store) {
            return MailModule.of(store).mailsTo(email);
        }
    }

    /** The member clicks the link of the last mail to the address (in the browser). */
    private static void confirmByMail(String email) {
        List<MailModule.Mail> mails = mailsTo(email);
        // The last mail is the most recent one. With no mail to the address this throws.
        String link = mails.get(mails.size() - 1).link();
        Store store = Accounts.store();
        synchronized (store) {
            // The key is the text after "key=", for example "...?key=abc" gives "abc". verify must
            // accept it for the test to go on.
            assertTrue(MailModule.of(store).verify(link.substring(link.indexOf("key=") + 4)));
        }
    }

    /** The change-address dialog: types the address and presses OK. */
    private static void enterAddress(String email) {
        // This assumes the last dialog shown is the change-address dialog just opened by a click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.email_confirmation_dialog_email_address)).setText(email);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dialogs are matched by their title string. The isShowing() check ignores ones that were
     * shown and have closed since.
     */
    private static boolean sentDialogShown(Activity screen) {
        String title = screen.getString(R.string.email_locked_send_confirmation_title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** The screen as the account settings' e-mail row opens it for a member not yet confirmed. */
    private Activity confirmationScreen(Member member) throws Exception {
        // The member is marked unconfirmed before the login, so the app sees an unconfirmed member
        // and the e-mail row opens the confirmation screen.
        synchronized (Accounts.store()) {
            member.emailVerified = false;
        }
        Accounts.login(member);
        Activity account = Pages.open(Robolectric.buildActivity(SettingsActivity.class).setup().get(), Pages.ACCOUNT);
        account.findViewById(R.id.settings_detail_account_email_container).performClick();
        // The screen is built from the intent the account page started, and is kept so that it is
        // closed after the test.
        screens.add(Robolectric.buildActivity(EmailConfirmationActivity.class, Accounts.nextStarted(account)).setup());
        // Each test opens one screen, so the first entry is this one.
        return screens.get(0).get();
    }

    @Test
    public void aNewAddressIsMailedAndOnceConfirmedMainOpens() throws Exception {
        Member member = Accounts.member("Paula");
        Activity screen = confirmationScreen(member);
        assertTrue(((TextView) screen.findViewById(R.id.email_confirmation_sub_title)).getText().toString().contains(member.email));
        screen.findViewById(R.id.email_confirmation_change_email).performClick();
        // The change dialog opens pre-filled with the current address.
        assertEquals(member.email, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.email_confirmation_dialog_email_address)).getText().toString());
        enterAddress("paula.neu@example.org");

        // Once the sent dialog shows, the server has already stored the new address.
        Accounts.await("the mail-sent dialog", () -> sentDialogShown(screen));
        synchronized (Accounts.store()) {
            assertEquals("paula.neu@example.org", member.email);
        }
        confirmByMail("paula.neu@example.org");
        // The screen polls the server until the confirmation shows and then starts MainActivity.
        // The wait is 20 s to allow for the polling interval.
        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(screen, 20).getComponent().getClassName());
    }

    @Test
    public void aBadAddressSendsNothing() throws Exception {
        Member member = Accounts.member("Rosa");
        Activity screen = confirmationScreen(member);
        TextView resend = screen.findViewById(R.id.email_confirmation_change_email);
        Thread.sleep(200); // the screen's first countdown tick (enabling the button) is done
        // Runs the tick that the sleep let fall due, so the button is enabled before the click.
        shadowOf(Looper.getMainLooper()).idle();
        resend.performClick();
        enterAddress("rosa-at-example");

        // The button coming back enabled marks the end of the request, which is when it is safe to
        // check that nothing was sent.
        Accounts.await("the resend button back", resend::isEnabled);
        assertFalse(sentDialogShown(screen));
        assertEquals(0, mailsTo("rosa-at-example").size());
        synchronized (Accounts.store()) {
            // The address is still the one the account was made with, the lowercased username at
            // example.org.
            assertEquals(member.username.toLowerCase() + "@example.org", member.email);
        }
    }

    /**
     * The lock is set before the login, so the login form routes to EmailLockedActivity instead of
     * the main screen.
     */
    private Activity lockedScreen(Member member) throws Exception {
        synchronized (Accounts.store()) {
            member.emailVerified = false;
            member.emailLocked = true;
        }
        Activity login = LoginTest.openLogin();
        LoginTest.submit(login, member.username, member.password);
        Intent locked = Accounts.nextStarted(login);
        assertEquals(EmailLockedActivity.class.getName(), locked.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(EmailLockedActivity.class, locked).setup());
        return screens.get(0).get();
    }

    @Test
    public void aLockedMemberSendsTheMailAgainAndConfirmsByItsLinkOnTheDevice() throws Exception {
        Member member = Accounts.member("Selma");
        Activity screen = lockedScreen(member);
        // The greeting puts the username after the fixed "Hallo ".
        assertEquals("Hallo " + member.username, ((TextView) screen.findViewById(R.id.email_locked_user_name)).getText().toString());
        assertEquals(member.email, ((TextView) screen.findViewById(R.id.email_confirmation_user_email)).getText().toString());

        screen.findViewById(R.id.email_confirmation_send_again).performClick();
        Accounts.await("the mail-sent dialog", () -> sentDialogShown(screen));
        // the link starts the app, whose login with the stored credentials meets the lock
        List<MailModule.Mail> mails = mailsTo(member.email);
        // The link is opened on the device through SplashLoader, whose login with the stored
        // credentials meets the lock and confirms the address.
        Activity splash = Accounts.openLink(mails.get(mails.size() - 1).link());
        assertEquals(SplashLoader.class.getName(), Accounts.nextStarted(splash).getComponent().getClassName());
        synchronized (Accounts.store()) {
            assertTrue(member.emailVerified);
        }
        // The locked screen's polling sees the confirmation and starts MainActivity, within up to
        // 20 s.
        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(screen, 20).getComponent().getClassName());
    }

    @Test
    public void aLockedMembersBadAddressSendsNothing() throws Exception {
        Member member = Accounts.member("Tilda");
        Activity screen = lockedScreen(member);
        screen.findViewById(R.id.email_confirmation_change_email).performClick();
        enterAddress("tilda@");
        // The field shows the address as typed, even though it is not valid.
        assertEquals("tilda@", ((TextView) screen.findViewById(R.id.email_confirmation_user_email)).getText().toString());

        TextView sendAgain = screen.findViewById(R.id.email_confirmation_send_again);
        sendAgain.performClick();
        // The button coming back enabled marks the end of the request, after which the checks
        // below hold.
        Accounts.await("the send button back", sendAgain::isEnabled);
        assertFalse(sentDialogShown(screen));
        assertEquals(0, mailsTo("tilda@").size());
        synchronized (Accounts.store()) {
            // Nothing was sent and the address was never confirmed, so the member stays locked.
            assertTrue(member.emailLocked);
        }
    }
}
