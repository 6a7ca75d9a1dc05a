/*
 * Plays the quiz through the app, against the backend's question selection. In the first test, the
 * teaser question is answered with an accepted answer and high importance. The category sheet then
 * picks one category, and two questions are skipped and one answered until the end view shows. The
 * second test presses answer without choosing and expects a hint dialog and no stored answer. Each
 * stored answer is compared with what QuizModule reports, so expected questions follow from the
 * backend rather than fixed texts where possible.
 */
package com.fenveria.lovequiz.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.QuizState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Member;
import backend.QuizModule;
import backend.Store;

/** Playing the quiz from the main screen: next question, answer, skip, a category, the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizPlayTest {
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
    public void playFromTheMainScreenThroughACategoryToTheEnd() throws Exception {
        Member me = QuizUi.newMember(store, "Spieler");
        QuizUi.login(me);
        // The main screen is opened at index 0, where the question teaser button is expected.
        Activity main = QuizUi.mainScreen(0);
        QuizUi.waitFor(main, () -> main.findViewById(R.id.match_view_question_teaser_button).isShown());
        QuizUi.click(main.findViewById(R.id.match_view_question_teaser_button));

        // The teaser's question: answer the second possibility, also accept the first, importance high.
        Activity game = QuizUi.next(main, QAGameActivity.class);
        QuizUi.waitFor(game, () -> QuizUi.find(game, R.id.qagame_row_question_text) != null);
        String text = QuizUi.text(game, R.id.qagame_row_question_text);
        // The shown question is matched to the backend's question by its text; get throws if no
        // question has exactly this text.
        QuizModule.Question asked = quiz.questions().stream().filter(q -> q.text().equals(text)).findFirst().get();
        QuizUi.click(QuizUi.option(game, R.id.qagame_row_answer_container, 1));
        QuizUi.click(QuizUi.option(game, R.id.qagame_row_accepted_answer_container, 0));
        QuizUi.click(QuizUi.find(game, R.id.qagame_row_importance_high));
        QuizUi.click(QuizUi.find(game, R.id.qagame_row_footer_answer_button));
        QuizUi.waitFor(game, () -> quiz.answerOf(me.userId, asked.id()) != null);
        QuizModule.Answer a = quiz.answerOf(me.userId, asked.id());
        assertEquals(asked.possibilities().get(1).value(), a.value());
        // The accepted value is a bitwise OR of the accepted possibility and the own answer: with
        // values 1 and 2 it would be 3.
        assertEquals(asked.possibilities().get(0).value() | a.value(), a.accepted());
        // Pressing the high importance button stores importance 3.
        assertEquals(3, a.importance());
        // With no category filter and a count of 1, the backend's next question is the one the
        // screen should show after answering.
        String next = quiz.nextQuestions(me.userId, List.of(), 1).get(0).text();
        QuizUi.waitFor(game, () -> QuizUi.shows(game, next));

        // Choose "Alltag" in the category sheet; closing it loads that category's first question.
        shadowOf(game).clickMenuItem(1);
        ListView list = game.findViewById(R.id.qagame_categories_list);
        // The sheet lists ten categories; position 9, the last, is clicked with the same value as
        // its id.
        QuizUi.waitFor(game, () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        // Back closes the sheet, and closing it is what loads the chosen category's first
        // question.
        game.onBackPressed();
        QuizUi.waitFor(game, () -> QuizUi.shows(game, "Wie ordentlich ist deine Wohnung?"));

        QuizUi.click(QuizUi.find(game, R.id.qagame_row_footer_skip_button));
        QuizUi.waitFor(game, () -> QuizUi.shows(game, "Hättest du gern ein Haustier?"));
        // The backend's next question for category 9 is id 27, the one now shown.
        assertEquals(27, quiz.nextQuestions(me.userId, List.of(9), 5).get(0).id());
        QuizUi.click(QuizUi.find(game, R.id.qagame_row_footer_skip_button));
        QuizUi.waitFor(game, () -> QuizUi.shows(game, "Wie wichtig ist dir Pünktlichkeit?"));
        QuizUi.click(QuizUi.option(game, R.id.qagame_row_answer_container, 0));
        QuizUi.click(QuizUi.find(game, R.id.qagame_row_footer_answer_button));

        String endTitle = game.getString(R.string.qagame_empty_view_title);
        QuizUi.waitFor(game, () -> QuizUi.shows(game, endTitle));
        // The third question's answer is stored under id 28, and nothing is left for category 9,
        // which matches the end view.
        assertNotNull(quiz.answerOf(me.userId, 28));
        assertTrue(quiz.nextQuestions(me.userId, List.of(9), 5).isEmpty());
        Screens.save(game, "quiz-end");
    }

    @Test
    public void answeringWithoutAChoiceShowsTheHintAndSendsNothing() throws Exception {
        Member me = QuizUi.newMember(store, "Zoegerer");
        QuizUi.login(me);
        // The quiz screen is started directly with a PLAIN state instead of from the main screen.
        Activity game = Robolectric.buildActivity(QAGameActivity.class,
                new Intent().putExtra("data", new QuizState(QuizState.QuizScreen.PLAIN))).setup().get();
        QuizUi.waitFor(game, () -> QuizUi.shows(game, "Wie wichtig ist dir Sex in einer Beziehung?"));

        QuizUi.click(QuizUi.find(game, R.id.qagame_row_footer_answer_button));
        // Answering without a choice shows a dialog, whose title must equal the app's empty-answer
        // hint string.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint != null && hint.isShowing());
        assertNotNull(QuizUi.shownText(hint.getWindow().getDecorView(), game.getString(R.string.qagame_question_hint_empty_answer_title)));
        // A short sleep and an idle let any delayed request run before the test checks that no
        // answer was stored.
        Thread.sleep(300);
        QuizUi.idle();
        assertTrue(quiz.answersOf(me.userId).isEmpty());
    }
}
