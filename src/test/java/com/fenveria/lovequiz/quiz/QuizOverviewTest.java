/*
 * Tests the quiz answer screens reached from profiles. In the first test, a member with two stored
 * answers opens their own answers tab, then a category overview, and changes one answer. The
 * change is checked in the backend and in the overview once the edit result is fed back. In the
 * second test, a member with no answers is invited to play once. On a second visit the button is
 * gone and the invitation text is shown instead. Both tests share one store and quiz module, taken
 * from TestBackend before each test.
 */
package com.fenveria.lovequiz.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Member;
import backend.QuizModule;
import backend.Store;

/**
 * The own answers by category with changing one and inviting a member without answers to play.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizOverviewTest {
    private Store store;
    private QuizModule quiz;

    /**
     * Each test gets the store from the shared TestBackend and builds its quiz module, so members
     * made in one test may still exist in the store.
     */
    @Before
    public void setUp() {
        store = TestBackend.get().store();
        quiz = QuizModule.of(store);
    }

    @Test
    public void theOwnProfileListsMyAnswersByCategoryAndOneCanBeChanged() throws Exception {
        Member me = QuizUi.newMember(store, "Selbst");
        quiz.answer(me.userId, 1, 1, 1, 2);    // "Sehr wichtig"
        quiz.answer(me.userId, 12, 1, 1, 2);   // Lifestyle
        QuizUi.login(me);

        // Opens the main screen at index 2, whose profile tabs must reach three before the third
        // one can be selected.
        Activity main = QuizUi.mainScreen(2);
        TabLayout tabs = main.findViewById(R.id.tab_layout_profile_self);
        QuizUi.waitFor(main, () -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        // "Sex (1)" reflects the single answer to question 1 in that category, and "2 Fragen"
        // reflects both stored answers.
        QuizUi.waitFor(main, () -> QuizUi.shows(main, "Sex (1)") && QuizUi.shows(main, "2 Fragen"));
        QuizUi.clickText(main, "Sex (1)");

        Activity overview = QuizUi.next(main, QAGameActivity.class);
        QuizUi.waitFor(overview, () -> QuizUi.shows(overview, "Sehr wichtig"));
        // Asserts that this question text is absent from the category overview.
        assertFalse(QuizUi.shows(overview, "Wie oft treibst du Sport?"));
        QuizUi.clickText(overview, "Wie wichtig ist dir Sex in einer Beziehung?");

        Activity edit = QuizUi.next(overview, QAGameActivity.class);
        QuizUi.waitFor(edit, () -> QuizUi.shows(edit, "Nicht so wichtig"));
        // The stored value 1 shows as option 0 being checked, and option 2 stores value 4.
        assertTrue(((RadioButton) QuizUi.option(edit, R.id.qagame_row_answer_container, 0)).isChecked());
        QuizUi.click(QuizUi.option(edit, R.id.qagame_row_answer_container, 2));   // "Nicht so wichtig" (4)
        QuizUi.click(QuizUi.find(edit, R.id.qagame_row_footer_answer_button));
        QuizUi.waitFor(edit, edit::isFinishing);
        assertEquals(4, quiz.answerOf(me.userId, 1).value());

        // The overview does not get the edit's result by itself; it is passed back with the edit's
        // result code and no data, so the overview reloads.
        shadowOf(overview).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        QuizUi.waitFor(overview, () -> QuizUi.shows(overview, "Nicht so wichtig"));
        // Once reloaded, the old importance label is gone and only the new answer text is shown.
        assertFalse(QuizUi.shows(overview, "Sehr wichtig"));
    }

    @Test
    public void aMemberWithoutAnswersCanBeInvitedOnce() throws Exception {
        Member me = QuizUi.newMember(store, "Einlader");
        Member other = QuizUi.newMember(store, "Neue");
        QuizUi.login(me);
        // The username is read before any screen opens, because it fills the invited text on the
        // second visit.
        String name = other.username;

        Activity profile = openQaTab(other);
        // The button is looked up again on each check because it may not exist until the tab's
        // data loads.
        QuizUi.waitFor(profile, () -> QuizUi.find(profile, R.id.profile_view_others_no_question_button) != null
                && QuizUi.find(profile, R.id.profile_view_others_no_question_button).isShown());
        View invite = QuizUi.find(profile, R.id.profile_view_others_no_question_button);
        QuizUi.click(invite);
        // The button is disabled right after the click, before the backend has recorded the
        // request.
        assertFalse(invite.isEnabled());
        QuizUi.waitFor(profile, () -> quiz.requested(me.userId, other.userId));
        // Exactly one request, from me, is stored for the other member.
        assertEquals(java.util.Set.of(me.userId), quiz.requestsFor(other.userId));

        // Coming back later: the invitation shows as sent and can't be sent again.
        Activity again = openQaTab(other);
        // The expected text is built from the app's own string resource with the other member's
        // name filled in.
        String invited = again.getString(R.string.profile_view_others_no_question_text_invited, name);
        QuizUi.waitFor(again, () -> QuizUi.shows(again, invited));
        assertTrue(QuizUi.find(again, R.id.profile_view_others_no_question_button).getVisibility() == View.GONE);
    }

    /**
     * Builds a fresh profile screen for the member from their public JSON and selects tab 1; each
     * call makes a new activity, which is how the second visit is made.
     */
    private Activity openQaTab(Member m) throws Exception {
        Activity profile = Robolectric.buildActivity(ProfileOthersActivity.class, new Intent()
                .putExtra("user_item", new User(m.publicJson(TestBackend.get().url(), store.today())))).setup().get();
        ((TabLayout) profile.findViewById(R.id.profile_others_tabs)).getTabAt(1).select();
        QuizUi.idle();
        return profile;
    }
}
