/*
 * Covers a forgotten password in both directions: from the login form's forgot button to the mail
 * the backend records, and from a reset link back through the app to a saved password. The mail
 * module on the shared store is only called inside synchronized blocks on that store. Two tests
 * create the reset mail through the module directly, so they depend only on the link and not on
 * the forgot screen. setUp forgets stored credentials, so links open with no one logged in.
 */
package com.fenveria.lovequiz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenveria.lovequiz.ForgotPasswordActivity;
import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.ResetPasswordActivity;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.api.ApiConfig;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.MailModule;
import backend.Member;
import backend.Store;

/** Forgot password (from the login form) and the reset link it mails. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Before
    public void setUp() {
        TestBackend.get();
        Accounts.forgetCredentials();
    }

    /**
     * Reuses LoginTest.openLogin, so the path starts on the landing page and passes the login form
     * before the forgot button is clicked.
     */
    private static Activity forgotPasswordScreen() throws Exception {
        Activity login = LoginTest.openLogin();
        login.findViewById(R.id.login_view_button_forgot_password).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
    }

    /**
     * The store's lock is held while the mails are read, matching the other places here that touch
     * the store.
     */
    private static List<MailModule.Mail> mailsTo(String email) {
        Store store = Accounts.store();
        synchronized (store) {
            return MailModule.of(store).mailsTo(email);
        }
    }

    /** The reset screen a link opens (through the start, with no one logged in). */
    private static Activity resetScreen(String link) throws Exception {
        // The screen opened for the link must go on to start ResetPasswordActivity, which is then
        // built from that very intent.
        Intent reset = Accounts.nextStarted(Accounts.openLink(link));
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        return Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
    }

    private static void save(Activity reset, String password) {
        ((TextView) reset.findViewById(R.id.reset_password_password_input)).setText(password);
        reset.findViewById(R.id.reset_password_save_button).performClick();
    }

    private static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    @Test
    public void aKnownEmailGetsTheSuccessTextAndAResetLink() throws Exception {
        Member member = Accounts.member("Lotte");
        Activity forgot = forgotPasswordScreen();
        ((TextView) forgot.findViewById(R.id.forgot_password_input)).setText(member.email);
        forgot.findViewById(R.id.forgot_password_button).performClick();

        // The dialog appears only after the backend answers, so the test waits until one exists
        // and is showing.
        Accounts.await("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(forgot.getString(R.string.forgot_password_activity_success_message), shadowOf(dialog).getMessage().toString());
        List<MailModule.Mail> mails = mailsTo(member.email);
        // Exactly one mail is expected; any second send for this address would break the count.
        assertEquals(1, mails.size());
        // The link doubles as the failure message. It must start with the backend base URL, then
        // the percent-encoded reset path and a chk parameter, the part the last test rewrites.
        assertTrue(mails.get(0).link(), mails.get(0).link().startsWith(ApiConfig.getBackend() + "/passwort-zur%C3%BCcksetzen/?chk="));
    }

    @Test
    public void anUnknownEmailShowsItsError() throws Exception {
        Activity forgot = forgotPasswordScreen();
        ((TextView) forgot.findViewById(R.id.forgot_password_input)).setText("niemand@example.org");
        forgot.findViewById(R.id.forgot_password_button).performClick();

        Accounts.await("the field error", () -> error(forgot, R.id.forgot_password_input_layout) != null);
        assertEquals(forgot.getString(R.string.forgot_password_activity_error_user_not_found),
                error(forgot, R.id.forgot_password_input_layout));
        // An unknown address must also leave no mail for that address.
        assertEquals(0, mailsTo("niemand@example.org").size());
    }

    @Test
    public void theMailedLinkSetsTheNewPasswordForTheNextLogin() throws Exception {
        Member member = Accounts.member("Hanna");
        String oldPassword = member.password;
        MailModule.Mail mail;
        // The mail is sent through the module with the same backend base the app uses, so its link
        // leads back into this app's reset screen.
        synchronized (Accounts.store()) {
            mail = MailModule.of(Accounts.store()).sendPasswordReset(member, ApiConfig.getBackend());
        }
        Activity reset = resetScreen(mail.link());
        save(reset, "neu-und-gut-7");

        Intent next = Accounts.nextStarted(reset);
        // A successful save must move on to the login form, which is built from the started intent
        // and then tried twice.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The old password must be refused before the new one is tried on the same form.
        LoginTest.submit(login, member.username, oldPassword);
        Accounts.await("the old password refused", () -> error(login, R.id.login_password_input_layout) != null);
        LoginTest.submit(login, member.username, "neu-und-gut-7");
        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void aShortPasswordAndAnUnknownKeyShowTheirErrors() throws Exception {
        Member member = Accounts.member("Mia");
        MailModule.Mail mail;
        synchronized (Accounts.store()) {
            mail = MailModule.of(Accounts.store()).sendPasswordReset(member, ApiConfig.getBackend());
        }
        Activity reset = resetScreen(mail.link());
        // A four-character password must get the too-short error.
        save(reset, "kurz");
        Accounts.await("the too-short error", () -> error(reset, R.id.reset_password_password_input_layout) != null);
        assertEquals(reset.getString(R.string.reset_password_activity_password_to_short),
                error(reset, R.id.reset_password_password_input_layout));

        // The pattern replaces only the chk value, up to the next ampersand or the end, so the
        // rest of the link stays the same but the key is made up.
        Activity forged = resetScreen(mail.link().replaceAll("chk=[^&]*", "chk=ausgedacht"));
        save(forged, "neu-und-gut-7");
        Accounts.await("the invalid-key error", () -> error(forged, R.id.reset_password_password_input_layout) != null);
        assertEquals(forged.getString(R.string.reset_password_activity_error_reset_key_invalid),
                error(forged, R.id.reset_password_password_input_layout));
        // Both rejected saves must leave the member's password at pw- followed by the username.
        synchronized (Accounts.store()) {
            assertEquals("pw-" + member.username, member.password);
        }
    }
}
