/*
 * Tests login on LoginActivity, reached through the landing page's login button. openLogin follows
 * that button's intent, and submit fills both fields and presses login; PasswordResetTest reuses
 * both helpers. Before each test, setUp gets the test backend and forgets stored credentials, so a
 * login in one test cannot carry into the next. Field errors are read from the TextInputLayout
 * wrapping each input.
 */
package com.fenveria.lovequiz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.TestBackend;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Member;

/** Logging in on LoginActivity, opened from the landing page's login button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestBackend.get();
        Accounts.forgetCredentials();
    }

    static Activity openLogin() throws Exception {
        Activity landing = Robolectric.buildActivity(SplashView.class).setup().get();
        landing.findViewById(R.id.splash_view_login_button).performClick();
        Intent login = shadowOf(landing).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /**
     * setText replaces the earlier content, so repeated submits on one screen never mix with
     * previous input.
     */
    static void submit(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.login_username_input)).setText(username);
        ((TextView) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_view_button_login).performClick();
    }

    /**
     * Returns null while the layout shows no error, which the assertNull checks depend on.
     */
    private static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    @Test
    public void goodCredentialsOpenMainAndTheNextStartLogsInWithThem() throws Exception {
        Member member = Accounts.member("Clara");
        Activity login = openLogin();
        submit(login, member.username, member.password);
        // A valid login must start MainActivity. The SplashLoader built below then acts as a fresh
        // launch and must reach MainActivity with the kept credentials alone.
        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(login).getComponent().getClassName());

        // the next start of the app: the stored credentials log in again
        Activity splash = Robolectric.buildActivity(SplashLoader.class).setup().get();
        assertEquals(MainActivity.class.getName(), Accounts.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void eachMistakeShowsItsFieldError() throws Exception {
        Member member = Accounts.member("Ida");
        Activity login = openLogin();

        // The empty-field errors are asserted without waiting, so both must already be set when
        // the click returns.
        submit(login, "", "");
        assertEquals(login.getString(R.string.login_error_username_empty), error(login, R.id.login_username_input_layout));
        assertEquals(login.getString(R.string.login_error_password_empty), error(login, R.id.login_password_input_layout));

        // A wrong password for an existing member is only answered later, hence the wait. It must
        // mark the password field and clear the username error from the empty submit.
        submit(login, member.username, "falsch-123");
        Accounts.await("the wrong-password error", () -> error(login, R.id.login_password_input_layout) != null);
        assertEquals(login.getString(R.string.login_error_password_invalid), error(login, R.id.login_password_input_layout));
        assertNull(error(login, R.id.login_username_input_layout));

        // The prefix makes a username no member has, while the password stays valid, so only the
        // username error can explain the refusal.
        submit(login, "Niemand-" + member.username, member.password);
        Accounts.await("the unknown-member error", () -> error(login, R.id.login_username_input_layout) != null);
        assertEquals(login.getString(R.string.login_error_user_not_found), error(login, R.id.login_username_input_layout));
        // None of the failed attempts may have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
