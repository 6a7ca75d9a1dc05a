/*
 * Drives the account settings page and the screens it starts through Robolectric against the test
 * backend, then checks the member record the backend holds. Each test makes its own member and
 * logs in, then reaches the page through Pages.open or builds the target screen directly. It types
 * into fields, clicks, and uses Accounts.await for results that arrive from network threads. A
 * screen started for a result only hands it back through Pages.returnResult, so the place test
 * calls that before reading the page.
 */
package com.fenveria.lovequiz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ChangeEmailActivity;
import com.fenveria.lovequiz.ChangePasswordActivity;
import com.fenveria.lovequiz.LocationPicker;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.auth.Accounts;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.MailModule;
import backend.Member;

/** The account page: e-mail address, password, home place, deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Reduces the layout's error to a plain string, or null when none is set, so await conditions
     * can test for its appearance and assertions can compare it with a string resource.
     */
    private static String error(TextInputLayout layout) {
        return layout.getError() == null ? null : layout.getError().toString();
    }

    @Test
    public void aNewAddressReplacesTheOldOneUnconfirmedAndGetsTheConfirmationMail() throws Exception {
        Member me = Accounts.member("Clara");
        Accounts.login(me);
        SettingDetailActivity account = Pages.open(Pages.ACCOUNT);
        account.findViewById(R.id.settings_detail_account_email_container).performClick();
        // Pages.started waits for the intent the container's click produced, asserts that it
        // targets ChangeEmailActivity and builds that screen from it.
        ChangeEmailActivity change = Pages.started(account, ChangeEmailActivity.class);

        ((EditText) change.findViewById(R.id.activity_change_email_input_email)).setText("clara.neu@example.org");
        change.findViewById(R.id.activity_change_email_send_button).performClick();
        TextView status = change.findViewById(R.id.activity_change_email_status_text);
        // The status text only becomes visible once the request has answered, so the checks below
        // wait for it instead of reading at once.
        Accounts.await("the sent notice", () -> status.getVisibility() == View.VISIBLE);

        assertTrue(status.getText().toString().contains("clara.neu@example.org"));
        // Holds the store's lock while reading the member and the mail log, so the reads don't
        // interleave with code that changes them under the same lock.
        synchronized (Accounts.store()) {
            // The new address replaces the old one at once but is marked unverified, and exactly
            // one mail goes to it.
            assertEquals("clara.neu@example.org", me.email);
            assertFalse(me.emailVerified);
            assertEquals(1, MailModule.of(Accounts.store()).mailsTo("clara.neu@example.org").size());
        }
    }

    @Test
    public void anAddressInUseOrOfABlockedProviderIsRefused() throws Exception {
        Member me = Accounts.member("Dora");
        Accounts.login(me);
        // Built directly, without the settings page, since only the screen's own checks are under
        // test here.
        ChangeEmailActivity change = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        EditText input = change.findViewById(R.id.activity_change_email_input_email);
        TextInputLayout layout = change.findViewById(R.id.activity_change_email_layout);

        input.setText("anna@example.org");
        change.findViewById(R.id.activity_change_email_send_button).performClick();
        Accounts.await("the in-use error", () -> error(layout) != null);
        // The test expects this address to be in use by another account already, which gives the
        // registration in-use message.
        assertEquals(change.getString(R.string.registration_error_email_in_use), error(layout));

        input.setText("dora@wegwerfmail.de");
        change.findViewById(R.id.activity_change_email_send_button).performClick();
        // The condition compares with the blocked message itself, because the in-use error from
        // the first attempt is still set and a plain not-null check would pass at once.
        Accounts.await("the blocked error", () -> change.getString(R.string.registration_error_email_blocked).equals(error(layout)));
        // After both refusals the member still has the address made from the lower-cased username,
        // so neither attempt changed it.
        assertEquals(me.username.toLowerCase() + "@example.org", me.email);
    }

    @Test
    public void aNewPasswordIsSavedAndATooShortOneRefused() throws Exception {
        Member me = Accounts.member("Edda");
        Accounts.login(me);
        SettingDetailActivity account = Pages.open(Pages.ACCOUNT);
        account.findViewById(R.id.settings_detail_account_password_container).performClick();
        ChangePasswordActivity change = Pages.started(account, ChangePasswordActivity.class);
        EditText input = change.findViewById(R.id.change_password_password_input);
        TextInputLayout layout = change.findViewById(R.id.change_password_password_input_layout);

        // Four characters are too short and must be refused before anything is saved.
        input.setText("kurz");
        change.findViewById(R.id.change_password_save_button).performClick();
        Accounts.await("the too-short error", () -> error(layout) != null);
        assertEquals(change.getString(R.string.change_password_activity_password_to_short), error(layout));
        // The stored password is still the initial one, "pw-" plus the username.
        assertEquals("pw-" + me.username, me.password);

        input.setText("Sommerwiese7");
        change.findViewById(R.id.change_password_save_button).performClick();
        // The screen finishes only after a successful save, so isFinishing marks the point at
        // which the stored password can be checked.
        Accounts.await("the screen to close", change::isFinishing);
        assertEquals("Sommerwiese7", me.password);
    }

    @Test
    public void aPlacePickedBecomesTheHomePlace() throws Exception {
        Member me = Accounts.member("Frida");
        Accounts.login(me);
        SettingDetailActivity account = Pages.open(Pages.ACCOUNT);
        account.findViewById(R.id.settings_detail_account_place_container).performClick();
        LocationPicker picker = Pages.started(account, LocationPicker.class);

        ((EditText) picker.findViewById(R.id.location_picker_search)).setText("Hamburg");
        // Advances the main looper's clock by 300 ms so that work posted with a delay after the
        // text change runs before the test waits for results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView places = picker.findViewById(R.id.location_picker_recycler);
        // Both the item count and a bound view holder are needed: the adapter can hold places
        // before the list has laid out its first row, and the click needs that row's view.
        Accounts.await("the places", () -> places.getAdapter().getItemCount() > 0
                && places.findViewHolderForAdapterPosition(0) != null);
        places.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not deliver the picker's result by itself; this waits for the picker to
        // finish and hands its result to the account page.
        Pages.returnResult(account, picker);

        TextView place = account.findViewById(R.id.settings_detail_account_place);
        // The page shows the new place right after the result, while the saved city is awaited
        // because the store is written later.
        assertEquals("Hamburg", place.getText().toString());
        Accounts.await("the saved place", () -> "Hamburg".equals(me.city));
    }

    @Test
    public void theAccountIsDeletedOnlyWithItsPasswordAndTheAppReturnsToTheLandingPage() throws Exception {
        Member me = Accounts.member("Greta");
        Accounts.login(me);
        SettingDetailActivity account = Pages.open(Pages.ACCOUNT);
        account.findViewById(R.id.settings_detail_account_delete_account).performClick();
        // The delete row opens a dialog, taken here as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.dialog_delete_account_password_input);
        TextInputLayout layout = dialog.findViewById(R.id.dialog_delete_account_password_error);

        password.setText("falsch-123");
        dialog.findViewById(R.id.dialog_delete_account_perform).performClick();
        // A wrong password shows the wrong-password message inside the dialog and leaves the
        // account in place.
        Accounts.await("the wrong-password error", () -> error(layout) != null);
        assertEquals(account.getString(R.string.settings_screen_account_delete_account_password_wrong), error(layout));
        assertFalse(me.cancelled);

        // Retries in the same dialog with the member's stored password.
        password.setText(me.password);
        dialog.findViewById(R.id.dialog_delete_account_perform).performClick();
        // Accounts.nextStarted gives the intent of the next screen started; it must be the splash
        // screen. By then the account is cancelled, the app's cached profile is cleared and the
        // settings page is finishing.
        assertEquals(SplashView.class.getName(), Accounts.nextStarted(account).getComponent().getClassName());
        assertTrue(me.cancelled);
        assertNull(LoveQuiz.getUserProfile());
        assertTrue(account.isFinishing());
    }
}
