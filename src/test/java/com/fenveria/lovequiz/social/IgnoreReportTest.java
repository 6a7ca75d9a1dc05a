/*
 * Exercises the ignore and report actions behind a profile's report row, and the ignore list in
 * the settings, checking results in the test store's SocialModule. The report row opens a dialog
 * whose negative button leads to an ignore confirmation and whose positive button leads to the
 * report form; abuseDialog performs that first tap. Ignores and bookmarks are set up before login
 * directly through Social.module() under the store's lock, and each check of the store goes
 * through Social.locked.
 */
package com.fenveria.lovequiz.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.Member;
import backend.SocialModule;

/** Ignoring and reporting from the profile's "melden" row, and the ignore list in the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class IgnoreReportTest {

    /** Taps her profile's "<name> melden" row and returns the dialog it opens. */
    private static AlertDialog abuseDialog(ProfileOthersActivity profile, Member her) throws Exception {
        // The row's text is bound from her profile, so the tap waits until the row reads her name
        // followed by "melden".
        Social.await("the report row", () -> Screens.texts(profile).contains(her.username + " melden"));
        profile.findViewById(R.id.profile_view_row_abuse_button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ignoringOnTheProfileHidesThemFromMyLists() throws Exception {
        Member me = Social.member("Genervt", 1, false);
        Member her = Social.member("Laestig", 2, false);
        synchronized (Social.store()) {
            Social.module().addBookmark(me, her);
        }
        Social.login(me);

        ProfileOthersActivity profile = Social.profile(her);
        // The negative button of the first dialog chooses ignoring.
        abuseDialog(profile, her).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs pending main-thread work so the confirmation dialog exists before it is fetched.
        Social.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Social.await("the ignore", () -> Social.locked(s -> s.isIgnoring(me, her)));

        // She was bookmarked beforehand, so an empty favorites screen shows that ignored members
        // are left out of it.
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        Social.await("the empty list", () -> list.findViewById(R.id.empty_view_container).isShown());
        assertFalse(Screens.texts(list).contains(her.username));
    }

    @Test
    public void theIgnoreListInTheSettingsUnignoresTheTappedMember() throws Exception {
        Member me = Social.member("Streng", 1, false);
        Member her = Social.member("Erste", 2, false);
        Member other = Social.member("Zweite", 2, false);
        synchronized (Social.store()) {
            Social.module().ignore(me, her);
            Social.module().ignore(me, other);
        }
        Social.login(me);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView sections = settings.findViewById(R.id.settings_list);
        // Row 4 of the settings list, with position and id both 4, opens the ignore list; Pages
        // has no constant for it.
        sections.performItemClick(sections.getChildAt(4), 4, 4);
        // Reads the started intent without waiting, so the row click must start the page at once.
        Intent open = shadowOf(settings).getNextStartedActivity();
        SettingDetailActivity detail = Robolectric.buildActivity(SettingDetailActivity.class, open).setup().get();
        RecyclerView rows = detail.findViewById(R.id.ignore_view_recycler);
        // Counts laid-out row views, which works because the tall screen fits both rows.
        Social.await("both ignored", () -> rows.getChildCount() == 2);
        List<String> texts = Screens.texts(detail);
        assertTrue(texts.contains(her.username) && texts.contains(other.username));

        // Rows are matched to names through the screen's text order: if her name comes before the
        // other's, her row is child 0, otherwise child 1.
        View herRow = rows.getChildAt(texts.indexOf(her.username) < texts.indexOf(other.username) ? 0 : 1);
        // Tapping a row asks for confirmation, which is accepted with the positive button.
        herRow.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Social.await("the un-ignore", () -> !Social.locked(s -> s.isIgnoring(me, her)));
        // Only her row goes, while the other member stays ignored and listed.
        Social.await("her row gone", () -> rows.getChildCount() == 1);
        assertTrue(Social.locked(s -> s.isIgnoring(me, other)));
        assertTrue(Screens.texts(detail).contains(other.username));
    }

    @Test
    public void aReportSendsTheChosenReasonAndDetails() throws Exception {
        Member me = Social.member("Melder", 1, false);
        Member her = Social.member("Fake", 2, false);
        Social.login(me);

        ProfileOthersActivity profile = Social.profile(her);
        // The positive button of the first dialog opens the report form.
        abuseDialog(profile, her).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Social.idle();
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) report.findViewById(R.id.dialog_abuse_reason)).setSelection(3);
        ((EditText) report.findViewById(R.id.dialog_abuse_description)).setText("Bilder aus dem Netz");
        // Reason position 3 must be stored as "Fake-Profil", sent together with the typed details.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The report is matched by the reported member's id, and the first match is taken.
        Social.await("the report", () -> Social.locked(s -> s.reports().stream().anyMatch(r -> r.reportedId() == her.userId)));
        SocialModule.Report sent = Social.locked(s -> s.reports().stream().filter(r -> r.reportedId() == her.userId).findFirst().get());
        assertEquals(me.userId, sent.reporterId());
        assertEquals("Fake-Profil", sent.reason());
        assertEquals("Bilder aus dem Netz", sent.details());
    }
}
