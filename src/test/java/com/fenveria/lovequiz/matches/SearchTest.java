/*
 * Drives SearchListActivity against the test backend with men seeking men in Kiel. Members get
 * profile fields through Matches.profile, and path ids under the store lock, before login. The
 * tests then open the filter sheet with MatchListTest.filter, set its age slider, radio buttons
 * and photo switch, apply them, and poll the grid through MatchListTest.names. The @After hook
 * closes the chat services that each login bound.
 */
package com.fenveria.lovequiz.matches;

import static com.fenveria.lovequiz.matches.Matches.await;
import static com.fenveria.lovequiz.matches.Matches.login;
import static com.fenveria.lovequiz.matches.Matches.member;
import static com.fenveria.lovequiz.matches.Matches.profile;
import static com.fenveria.lovequiz.matches.MatchListTest.filter;
import static com.fenveria.lovequiz.matches.MatchListTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SearchListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Member;
import backend.SocialModule;
import io.apptik.widget.MultiSlider;

/** Search (SearchListActivity): the filters the sheet offers, paging, and a filter nobody passes. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Closes the chat services bound by this test's logins, even when the test fails.
     */
    @After
    public void closeChat() {
        Matches.closeChat();
    }

    private static void ages(Dialog sheet, int from, int to) {
        MultiSlider age = sheet.findViewById(R.id.match_list_filter_age);
        age.getThumb(0).setValue(from);
        age.getThumb(1).setValue(to);
    }

    @Test
    public void theFiltersNarrowTheResultsAndStayInTheSheet() throws Exception {
        Member me = member("Sven", 1, 1, "Kiel", 1990);
        Member tom = member("Tom", 1, 1, "Kiel", 1995);
        Member udo = member("Udo", 1, 1, "Kiel", 1970);
        Member ole = member("Ole", 1, 1, "Kiel", 1994);
        // Direct field writes happen under the store's lock, like every other store change in
        // these tests.
        synchronized (Matches.store()) {
            tom.pathId = "c0ffee123456";
            ole.pathId = "beef00654321";
        }
        Member rolf = member("Rolf", 1, 1, "Kiel", 1991);
        synchronized (Matches.store()) {
            // rolf ignores the searcher, so search must hide him even though he is otherwise a
            // candidate.
            SocialModule.of(Matches.store()).ignore(rolf, me);
        }
        // SMOKER 1 is yes and 2 no: tom and udo smoke and ole does not. Only tom has KIDS set, to
        // 2, no.
        profile(tom, "SMOKER", 1);
        profile(tom, "KIDS", 2);
        profile(udo, "SMOKER", 1);
        profile(ole, "SMOKER", 2);
        login(me);
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        RecyclerView grid = search.findViewById(R.id.grid_all_matches);
        await("the members", () -> names(grid).containsAll(List.of(tom.username, udo.username, ole.username)));
        // but not the newest, who ignores Sven
        assertFalse(names(grid).contains(rolf.username));

        // 25 to 40, smokers, with a photo: Tom (Udo is 56, Ole no smoker)
        Dialog sheet = filter(search);
        // Ages in years: 25 to 40 keeps tom and drops udo, born 1970.
        ages(sheet, 25, 40);
        sheet.findViewById(R.id.match_list_filter_smoker_yes).performClick();
        ((CompoundButton) sheet.findViewById(R.id.match_list_filter_only_picture)).setChecked(true);
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
        await("the filtered list", () -> names(grid).equals(List.of(tom.username)));

        // the filter in force comes back with the results and shows in the sheet
        sheet = filter(search);
        assertEquals(R.id.match_list_filter_smoker_yes, ((RadioGroup) sheet.findViewById(R.id.match_list_filter_smoker)).getCheckedRadioButtonId());
        assertTrue(((CompoundButton) sheet.findViewById(R.id.match_list_filter_only_picture)).isChecked());

        // smokers with children: nobody
        sheet.findViewById(R.id.match_list_filter_children_yes).performClick();
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
        await("the no-results bar", () -> search.findViewById(R.id.no_filter_results_layout).isShown() && names(grid).isEmpty());
        // The bar's button reopens the sheet; the changes after it go through the latest dialog.
        search.findViewById(R.id.no_filter_results_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.match_list_filter_only_picture)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.match_list_filter_children_indifferent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.match_list_filter_apply).performClick();
        await("results again", () -> names(grid).equals(List.of(tom.username)));
        assertFalse(search.findViewById(R.id.no_filter_results_layout).isShown());
    }

    @Test
    public void scrollingDownLoadsTheNextPageUnderTheSameFilter() throws Exception {
        Member me = member("Jan", 1, 1, "Kiel", 1960);
        List<String> piets = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // i % 5 spreads the birth years over 1960 to 1964, the range the 60 to 70 filter is
            // expected to hold.
            piets.add(member("Piet", 1, 1, "Kiel", 1960 + i % 5).username);
        }
        // young is created last and born 1995, so it lies outside that filter.
        Member young = member("Jung", 1, 1, "Kiel", 1995);
        login(me);
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        RecyclerView grid = search.findViewById(R.id.grid_all_matches);
        // the newest first: the young one, outside the filter below
        await("the first results", () -> names(grid).contains(young.username));

        Dialog sheet = filter(search);
        ages(sheet, 60, 70);
        sheet.findViewById(R.id.match_list_filter_apply).performClick();
        // some of the 30 of that age (the page size, 16 to 26, follows the scroll listener), and only they
        await("the first page", () -> !names(grid).isEmpty() && piets.containsAll(names(grid)));
        // The count includes the trailing more item, so scrolling to first - 1 reaches the end of
        // the page.
        int first = grid.getAdapter().getItemCount();

        grid.scrollToPosition(first - 1);
        await("the second page", () -> grid.getAdapter().getItemCount() > first);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // piets.get(0) was created first and is expected only at the end, and every card shown
        // must still pass the age filter.
        await("the last card", () -> names(grid).contains(piets.get(0)) && piets.containsAll(names(grid)));
    }
}
