/*
 * Drives MatchListActivity under Robolectric against the test backend, using members built by the
 * Matches helpers so each test sees only its own data. Each test logs in, builds the activity,
 * then polls with Matches.await, which idles the main looper, until the grid's visible card names
 * reach the expected state. The filter sheet is opened through the toolbar menu by filter, which
 * SearchTest reuses along with names. The @After hook disconnects every chat service that login
 * bound.
 */
package com.fenveria.lovequiz.matches;

import static com.fenveria.lovequiz.matches.Matches.await;
import static com.fenveria.lovequiz.matches.Matches.login;
import static com.fenveria.lovequiz.matches.Matches.member;
import static com.fenveria.lovequiz.matches.Matches.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Member;
import io.apptik.widget.MultiSlider;

/** Top matches (MatchListActivity): the saved sort, paging, and the two empty views. */
@RunWith(RobolectricTestRunner.class)
public class MatchListTest {

    /**
     * Runs after every test, pass or fail, so the MessageService instances each login created are
     * disconnected and the shared list in Matches is emptied before the next test.
     */
    @After
    public void closeChat() {
        Matches.closeChat();
    }

    /** The usernames of the cards on screen, in order. */
    static List<String> names(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        // Only children currently attached to the RecyclerView are read, so cards scrolled off
        // screen are missing from the result.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.list_item_matches_user_name);
            // Children without the name view, such as the more-matches item, are skipped.
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    /**
     * Opens the filter from the toolbar: the sheet. A list answer updates the cards first and the
     * sheet's controls right after; the wait lets both land before the controls are used.
     */
    static Dialog filter(Activity list) throws InterruptedException {
        await("the list's answers", () -> TestBackend.requestsUnderWay() == 0);
        // A final idle runs whatever the last answer posted to the main looper after the request
        // count reached zero.
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion fails unless clicking menu item id 1 reports the click as handled.
        assertTrue(shadowOf(list).clickMenuItem(1));
        // The sheet is taken as the most recently shown dialog, so a dialog opened after it would
        // be returned instead.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /**
     * Picks one sort radio button in the sheet and applies it; the caller then waits for the grid
     * to reorder.
     */
    private static void sortBy(MatchListActivity list, int radio) throws InterruptedException {
        Dialog sheet = filter(list);
        sheet.findViewById(radio).performClick();
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
    }

    /**
     * True only when first is on screen ahead of second. If second is absent, indexOf gives -1 and
     * 0 < -1 is false, so the caller keeps waiting until both cards are shown.
     */
    private static boolean before(RecyclerView grid, String first, String second) {
        List<String> names = names(grid);
        return names.contains(first) && names.indexOf(first) < names.indexOf(second);
    }

    @Test
    public void theSavedSortOrderChangesTheListAndTheSettingsReadItBack() throws Exception {
        // Question ids from 18 on belong to this test. quizMatches returns {me, best, middle,
        // low}, so own[1] matches 100 % and own[2] 67 %, while low at 33 % is no top match and is
        // never looked for.
        Member[] own = Matches.quizMatches(18);
        String best = own[1].username;
        String middle = own[2].username;
        login(own[0]);
        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.grid_all_matches);
        // Both cards must be on the grid before sorting, so each later ordering compares two cards
        // already present.
        await("the top matches", () -> names(grid).containsAll(List.of(best, middle)));

        // newest members first: middle (joined after best); by match: best 100 %, middle 67 %
        sortBy(list, R.id.match_list_filter_sort_by_date);
        await("newest first", () -> before(grid, middle, best));
        // Switching back to percentage must reverse the pair, which shows that the sheet's choice
        // decides the order.
        sortBy(list, R.id.match_list_filter_sort_by_percentage);
        await("best match first", () -> before(grid, best, middle));

        // A fresh SettingsActivity must read back the percentage sort saved last, not the date
        // sort chosen before it.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 2 opens the sorting detail; the intent it starts is collected by nextStarted and
        // used to build SettingDetailActivity.
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(2);
        Activity detail = Robolectric.buildActivity(SettingDetailActivity.class, nextStarted(settings)).setup().get();
        RadioGroup sorting = detail.findViewById(R.id.match_list_filter_sorting);
        // Polled rather than asserted, so the radio group may be filled after setup returns.
        await("the saved sort order", () -> sorting.getCheckedRadioButtonId() == R.id.match_list_filter_sort_by_percentage);
    }

    @Test
    public void scrollingDownLoadsTheNextPage() throws Exception {
        // She and all thirty others seek women and give the same answer to question 2, so each of
        // the thirty is a top match for her. Their birth years run 1970 to 1999.
        Member me = member("Pia", 2, 2, "Rostock", 1990);
        Matches.answer(me, 2, 2);
        List<String> kims = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            Member kim = member("Kim", 2, 2, "Rostock", 1970 + i);
            Matches.answer(kim, 2, 2);
            kims.add(kim.username);
        }
        login(me);
        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.grid_all_matches);
        // the first page holds some of the 30 (its size, 16 to 26, follows the scroll listener), then
        // the "more matches" button
        await("the first page", () -> grid.getAdapter().getItemCount() > 1 && kims.containsAll(names(grid)));
        // The count includes the trailing more-matches item, so scrolling to first - 1 brings the
        // end of the page into view.
        int first = grid.getAdapter().getItemCount();

        grid.scrollToPosition(first - 1);
        // The adapter growing past the first count shows that the scroll requested a second page.
        await("the second page", () -> grid.getAdapter().getItemCount() > first);
        // A second scroll to the new end is needed, because thirty cards are more than one page of
        // at most 26.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // kims.get(0) is the first member created, and it is expected only once the end has been
        // scrolled to.
        await("the last card", () -> names(grid).contains(kims.get(0)) && kims.containsAll(names(grid)));
    }

    @Test
    public void noTopMatchesShowTheEmptyViewAndAFilterWithoutResultsItsBar() throws Exception {
        // With no quiz answers she has no top matches, so the list shows its empty view instead of
        // cards.
        Member none = member("Ina", 2, 2, "Rostock", 1990);
        login(none);
        MatchListActivity empty = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        await("the empty view", () -> empty.findViewById(R.id.empty_view_container).isShown());
        assertEquals(empty.getString(R.string.matches_no_items_heading),
                ((TextView) empty.findViewById(R.id.empty_view_title)).getText().toString());
        // The empty view's button must lead to the quiz game, checked by the class named in the
        // next started intent.
        empty.findViewById(R.id.empty_view_button).performClick();
        assertEquals(QAGameActivity.class.getName(), nextStarted(empty).getComponent().getClassName());

        // Both seek women and answer question 3 with value 4, so the other member is the single
        // top match.
        Member me = member("Ria", 2, 2, "Rostock", 1990);
        Matches.answer(me, 3, 4);
        Matches.answer(member("Ulla", 2, 2, "Rostock", 1988), 3, 4);
        login(me);
        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.grid_all_matches);
        await("the top match", () -> names(grid).size() == 1);

        Dialog sheet = filter(list);
        MultiSlider age = sheet.findViewById(R.id.match_list_filter_age);
        // An age range of 18 to 19 leaves out the match, born in 1988, so the filter returns
        // nothing.
        age.getThumb(1).setValue(19);
        age.getThumb(0).setValue(18);
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
        // The no-results bar must appear, not the empty view, because top matches exist and only
        // none pass the filter.
        await("the no-results bar", () -> list.findViewById(R.id.no_filter_results_layout).isShown() && names(grid).isEmpty());
        assertTrue(!list.findViewById(R.id.empty_view_container).isShown());

        // The steps after this reuse the earlier sheet reference, relying on the bar's button
        // showing that same dialog again.
        list.findViewById(R.id.no_filter_results_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((MultiSlider) sheet.findViewById(R.id.match_list_filter_age)).getThumb(1).setValue(99);
        // Raising the upper bound to 99 lets the match through again, and the bar must hide.
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
        await("the top match again", () -> names(grid).size() == 1 && !list.findViewById(R.id.no_filter_results_layout).isShown());
    }
}
