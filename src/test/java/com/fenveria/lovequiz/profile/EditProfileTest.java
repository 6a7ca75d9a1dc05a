/*
 * Tests the own-profile editors end to end with a real backend. Each test creates its own member
 * through `Me`, logs in, opens `MainActivity` on the profile tab and waits for its rows. Tapping a
 * row or a section's edit icon starts an editor. `editor` takes that intent from the shadow,
 * builds the editor and waits for its cells. After save, `Me.returnResult` waits for the editor to
 * finish and delivers its result to the starting screen, which then refreshes its rows. The
 * autocomplete picker nests one level deeper: its result goes to the editor first, then the
 * editor's result goes to the main screen.
 */
package com.fenveria.lovequiz.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.ProfileEditAutoCompleteActivity;
import com.fenveria.lovequiz.ProfileSelfEditActivity;
import com.fenveria.lovequiz.ProfileSelfEditInterestsActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Member;
import backend.ProfileModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

    /** Opens the editor the tapped view starts and waits for its cells. */
    private static ProfileSelfEditActivity editor(MainActivity main, Intent[] request) throws Exception {
        // The intent is handed out through the array because `returnResult` later needs the exact
        // intent the host started.
        request[0] = shadowOf(main).getNextStartedActivity();
        // This fails early if the tapped view opened some other screen.
        assertEquals(ProfileSelfEditActivity.class.getName(), request[0].getComponent().getClassName());
        ProfileSelfEditActivity edit = Robolectric.buildActivity(ProfileSelfEditActivity.class, request[0]).setup().get();
        RecyclerView cells = edit.findViewById(R.id.profile_self_edit_recycler);
        // Cells arrive asynchronously from the server, so the editor is only usable once its
        // adapter has items.
        Me.await("the cells", () -> cells.getAdapter().getItemCount() > 0);
        return edit;
    }

    @Test
    public void textMultiLineCheckAndRangeCellsAreSavedAndShownOnTheProfile() throws Exception {
        Member me = Me.member("Ella", false);
        Me.login(me);
        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);
        Intent[] request = new Intent[1];

        // a text cell: tap its row
        Me.row(rows, "Beruf").performClick();
        ProfileSelfEditActivity edit = editor(main, request);
        ((EditText) edit.findViewById(R.id.profile_self_edit_cell_text_value)).setText("Tischlerin");
        edit.findViewById(R.id.profile_self_edit_save).performClick();
        // The result must reach `MainActivity` before its rows can show the new value.
        Me.returnResult(main, request[0], edit);
        // `scrollTo` is used because the row can be recycled off screen, and only bound rows can
        // be searched.
        Me.await("the saved job", () -> Me.scrollTo(rows, "Tischlerin") != null);

        // a multi-line cell: edit the section
        Me.row(rows, "Über mich").findViewById(R.id.profile_view_header_icon_edit).performClick();
        edit = editor(main, request);
        ((EditText) edit.findViewById(R.id.profile_self_edit_cell_text_multiline_value)).setText("Ich wandere gern.\nUnd ich koche.");
        edit.findViewById(R.id.profile_self_edit_save).performClick();
        Me.returnResult(main, request[0], edit);
        Me.await("the saved text", () -> Me.scrollTo(rows, "Ich wandere gern.\nUnd ich koche.") != null);

        // range, single and multiple choice: the appearance section
        Me.row(rows, "Aussehen").findViewById(R.id.profile_view_header_icon_edit).performClick();
        edit = editor(main, request);
        // Before a value is set, the range cell's row shows "Keine Angabe". The slider's progress
        // counts from 140, so a progress of 178 - 140 = 38 makes the profile show "178 cm".
        RecyclerView cells = edit.findViewById(R.id.profile_self_edit_recycler);
        ((SeekBar) Me.row(cells, "Keine Angabe").findViewById(R.id.profile_self_edit_cell_range_slider)).setProgress(178 - 140);
        // "Sportlich" is a single choice; "Tattoos" and "Ohrringe" are two picks of one multiple
        // choice.
        Me.row(cells, "Sportlich").performClick();
        Me.row(cells, "Tattoos").performClick();
        Me.row(cells, "Ohrringe").performClick();
        Screens.save(edit, "profile-edit-appearance");
        edit.findViewById(R.id.profile_self_edit_save).performClick();
        Me.returnResult(main, request[0], edit);
        Me.await("the saved appearance", () -> Me.scrollTo(rows, "178 cm") != null);
        assertNotNull(Me.scrollTo(rows, "Sportlich"));
        // The profile shows both multiple-choice picks in one text, one per line.
        assertNotNull(Me.scrollTo(rows, "Tattoos\nOhrringe"));
        // The stored int is checked in the backend directly, not only the displayed text.
        assertEquals(5, ProfileModule.of(Me.store()).intValue(me, "A2Q7"));
    }

    @Test
    public void aValueTheServerRejectsShowsItsErrorAndIsNotSaved() throws Exception {
        Member me = Me.member("Olga", false);
        // The job is set up front so the row can be found by its value and the old value can be
        // compared after the rejection.
        Me.set(me, "JOB", "Floristin");
        Me.login(me);
        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);
        Me.row(rows, "Floristin").performClick();
        ProfileSelfEditActivity edit = editor(main, new Intent[1]);
        ((EditText) edit.findViewById(R.id.profile_self_edit_cell_text_value)).setText("Ruf an: 0171 2345678");
        // The server rejects the text because it contains a phone number.
        edit.findViewById(R.id.profile_self_edit_save).performClick();
        // The rejection comes back as a custom toast, so the message is read from the toast's own
        // view.
        Me.await("the error", () -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message);
        assertEquals("Beruf: Kontaktdaten (E-Mail, Telefonnummer, Links) sind im Profil nicht erlaubt.", message.getText().toString());
        // After a rejected save the editor stays open instead of finishing.
        assertFalse(edit.isFinishing());
        assertEquals("Floristin", ProfileModule.of(Me.store()).value(me, "JOB"));
    }

    @Test
    public void interestsAndAutocompleteEntriesAreChosenAndSaved() throws Exception {
        Member me = Me.member("Nele", false);
        Me.login(me);
        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);

        // favourite music: search it and add it
        Me.row(rows, "Lieblingsmusik").findViewById(R.id.profile_view_row_profile_image_add).performClick();
        // The add icon starts the interests screen directly rather than the profile editor.
        Intent request = shadowOf(main).getNextStartedActivity();
        ProfileSelfEditInterestsActivity interests = Robolectric.buildActivity(ProfileSelfEditInterestsActivity.class, request).setup().get();
        EditText search = interests.findViewById(R.id.profile_edit_interests_search_field);
        search.requestFocus();
        search.setText("kraftwerk");
        // Advancing the clock by 300 ms runs work that typing posted with a delay, such as the
        // search request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView found = interests.findViewById(R.id.profile_edit_interests_search_recycler);
        Me.await("the search results", () -> found.getAdapter().getItemCount() == 1);
        Me.row(found, "Kraftwerk – Die Mensch-Maschine").performClick();
        // Tapping a result saves the title on the server right away; this waits on the backend's
        // value.
        Me.await("the added title", () -> ProfileModule.of(Me.store()).value(me, "favorite_media_music") != null);
        // The first back press leaves the search and shows the saved list. The second finishes the
        // screen, which `returnResult` waits for.
        interests.onBackPressed();
        RecyclerView saved = interests.findViewById(R.id.profile_edit_interests_data_recycler);
        Me.await("the saved title", () -> saved.getAdapter().getItemCount() == 1);
        interests.onBackPressed();
        Me.returnResult(main, request, interests);
        Me.await("the title on the profile", () -> ((RecyclerView) Me.row(rows, "Lieblingsmusik")
                .findViewById(R.id.image_container_recycler)).getAdapter().getItemCount() == 2);

        // languages: pick one in the autocomplete screen of the lifestyle section
        Me.row(rows, "Lebensart").findViewById(R.id.profile_view_header_icon_edit).performClick();
        request = shadowOf(main).getNextStartedActivity();
        ProfileSelfEditActivity edit = Robolectric.buildActivity(ProfileSelfEditActivity.class, request).setup().get();
        RecyclerView cells = edit.findViewById(R.id.profile_self_edit_recycler);
        Me.await("the cells", () -> cells.getAdapter().getItemCount() > 0);
        // This scrolls the languages cell into view so its button is bound. `cells.findViewById`
        // returns the first bound view with that id, so the next line relies on it belonging to
        // this cell.
        Me.row(cells, "Sprachen");
        cells.findViewById(R.id.profile_self_edit_cell_auto_complete_restore_default).performClick();
        // The picker is started by the editor, not by the main screen, so its intent is read from
        // the editor's shadow.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        ProfileEditAutoCompleteActivity picker = Robolectric.buildActivity(ProfileEditAutoCompleteActivity.class, pick).setup().get();
        AutoCompleteTextView field = picker.findViewById(R.id.profile_edit_auto_complete_search_field);
        field.setText("spa");
        // The adapter filters "spa" asynchronously, so the wait is for exactly one match.
        Me.await("the matches", () -> field.getAdapter().getCount() == 1);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // the tap shows them
        assertTrue(field.isPopupShowing());
        // Without a real window the popup's list is never laid out, so `tapSuggestion` measures it
        // before clicking.
        Me.tapSuggestion(field, 0);
        picker.findViewById(R.id.profile_self_edit_save).performClick();
        // The picker's result goes to the editor that started it. The editor then saves and
        // returns its own result to the main screen.
        Me.returnResult(edit, pick, picker);
        Me.await("the chosen language", () -> Me.scrollTo(cells, "Spanisch") != null);
        edit.findViewById(R.id.profile_self_edit_save).performClick();
        Me.returnResult(main, request, edit);
        Me.await("the language on the profile", () -> Me.scrollTo(rows, "Spanisch") != null);
    }
}
