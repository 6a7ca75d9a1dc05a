/*
 * Compares the own answers with another member's on their profile and shows the result after
 * answering one of their questions. In the first test, member 1001's Q&A tab leads to a category
 * overview, then to a question the own member hasn't answered, then to the result screen. The
 * percentage there is computed by QuizModule.match and formatted for the default locale. In the
 * second test, the overview is opened directly from a QuizState aimed at member 1004. There the
 * message button must show an alert dialog and start no activity.
 */
package com.fenveria.lovequiz.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import backend.Member;
import backend.QuizModule;
import backend.Store;

/**
 * Another member's answers against one's own and the result after answering a question of
 * theirs, with the message button gated by message.canPost.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizResultTest {
    private Store store;
    private QuizModule quiz;

    /**
     * Store and quiz module come from the shared TestBackend before each test.
     */
    @Before
    public void setUp() {
        store = TestBackend.get().store();
        quiz = QuizModule.of(store);
    }

    @Test
    public void onAMembersProfileAnswerTheirQuestionSeeTheResultAndWriteToThem() throws Exception {
        Member me = QuizUi.newMember(store, "Rater");
        Member anna = store.byId(1001);   // answered 2 (value 2) and 3 (value 4) in "Sex"
        // The own member answers question 3 with value 4 and accepted 4 at importance 2, so
        // question 3 has answers from both members.
        quiz.answer(me.userId, 3, 4, 4, 2);
        QuizUi.login(me);

        Activity profile = Robolectric.buildActivity(ProfileOthersActivity.class, new Intent()
                .putExtra("user_item", new User(anna.publicJson(TestBackend.get().url(), store.today())))).setup().get();
        TabLayout tabs = profile.findViewById(R.id.profile_others_tabs);
        tabs.getTabAt(1).select();
        // "Sex (2)" counts member 1001's two answers in that category.
        QuizUi.waitFor(profile, () -> QuizUi.shows(profile, "Sex (2)"));
        QuizUi.clickText(profile, "Sex (2)");

        Activity overview = QuizUi.next(profile, QAGameActivity.class);
        // "Nicht beantwortet" marks the question that only member 1001 has answered.
        QuizUi.waitFor(overview, () -> QuizUi.shows(overview, "Nicht beantwortet"));
        // Question 3 answered by both: her answer and mine side by side.
        assertTrue(QuizUi.shows(overview, "Würdest du beim ersten Date mit jemandem schlafen?"));
        assertTrue(QuizUi.shows(overview, anna.username));
        assertTrue(QuizUi.shows(overview, me.username));
        QuizUi.clickText(overview, "Wie oft wünschst du dir Sex in einer festen Beziehung?");

        Activity question = QuizUi.next(overview, QAGameActivity.class);
        QuizUi.waitFor(question, () -> QuizUi.shows(question, "Mehrmals pro Woche"));
        QuizUi.click(QuizUi.option(question, R.id.qagame_row_answer_container, 1));   // "Mehrmals pro Woche" (2)
        QuizUi.click(QuizUi.find(question, R.id.qagame_row_footer_answer_button));

        // The result opens as another QAGameActivity, started by the answered question screen.
        Activity result = QuizUi.next(question, QAGameActivity.class);
        // The percentage uses one decimal and the default locale: a match of 87.5 shows as "87.5%"
        // in an English locale and "87,5%" in a German one.
        String match = String.format(Locale.getDefault(), "%.01f%%", quiz.match(me.userId, anna.userId));
        QuizUi.waitFor(result, () -> QuizUi.shows(result, match)
                && QuizUi.shows(result, "Wie oft wünschst du dir Sex in einer festen Beziehung?"));
        assertEquals("Mehrmals pro Woche", QuizUi.text(result, R.id.qagame_answer_result_question_my_answer));
        assertEquals("Mehrmals pro Woche", QuizUi.text(result, R.id.qagame_answer_result_question_user_answer));
        // The backend holds value 2 for question 2, the second option chosen on screen.
        assertEquals(2, quiz.answerOf(me.userId, 2).value());

        // A man may write to a woman (free credits): the button opens the conversation.
        QuizUi.waitFor(result, () -> {
            QuizUi.click(result.findViewById(R.id.qagame_answer_result_send_message));
            return shadowOf(result).peekNextStartedActivity() != null;
        });
        assertEquals(MessageActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMessageButtonShowsTheLimitDialogWhenCanPostSaysNo() throws Exception {
        Member me = QuizUi.newMember(store, "Kumpel");
        Member jonas = store.byId(1004);   // a man too: same-sex conversations are not allowed
        // The own member answers question 7, which gives the overview with member 1004 a question
        // to show.
        quiz.answer(me.userId, 7, 1, 1, 2);
        QuizUi.login(me);

        // The other member's id is passed through setCurrentIndex, and setTotalCount is set to 3.
        QuizState state = new QuizState(QuizState.QuizScreen.ANSWER_OVERVIEW);
        state.setCurrentIndex(jonas.userId);
        state.setTotalCount(3);
        Activity overview = Robolectric.buildActivity(QAGameActivity.class, new Intent().putExtra("data", state)).setup().get();
        QuizUi.waitFor(overview, () -> QuizUi.shows(overview, "Glaubst du an Liebe auf den ersten Blick?"));
        QuizUi.clickText(overview, "Glaubst du an Liebe auf den ersten Blick?");

        Activity result = QuizUi.next(overview, QAGameActivity.class);
        // The click is repeated until an alert dialog is showing, because the check behind the
        // button finishes later.
        QuizUi.waitFor(result, () -> {
            QuizUi.click(result.findViewById(R.id.qagame_answer_result_send_message));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        // Only the dialog appears: peek finds no started activity, so no conversation was opened.
        assertNull(shadowOf(result).peekNextStartedActivity());
    }
}
