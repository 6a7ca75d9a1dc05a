package com.fenveria.lovequiz.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ApiError;
import backend.QuizModule;
import backend.Store;

/** The backend replacement's quiz rules the jobs rest on: answer checks and the match percentage. */
@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {
    private final QuizModule quiz = QuizModule.of(new Store());

    @Test
    public void matchWeighsImportanceBothWaysAndIsZeroWithoutCommonAnswers() throws Exception {
        assertEquals(0, quiz.match(1, 2), 0);
        quiz.answer(1, 1, 1, 1, 3);   // 1: "Sehr wichtig", accepts only that, very important
        quiz.answer(2, 1, 1, 3, 1);   // 2: same answer, accepts 1|2
        quiz.answer(3, 1, 2, 3, 2);   // 3: "Eher wichtig", accepts 1|2
        assertEquals(100, quiz.match(1, 2), 0);
        // 1 does not accept 3's answer: 1's side scores 0 of 50, so the geometric mean is 0.
        assertEquals(0, quiz.match(1, 3), 0);
        assertEquals(quiz.match(3, 1), quiz.match(1, 3), 0);

        // 1 and 3 also agree on question 2, low importance for 1, high for 3:
        // 1 scores 1 of 51, 3 scores 60 of 60 -> sqrt(1/51) = 14 %.
        quiz.answer(1, 2, 2, 2, 1);
        quiz.answer(3, 2, 2, 2, 3);
        assertEquals(14, quiz.match(1, 3), 0);
    }

    @Test
    public void answersAreCheckedAndNormalized() throws Exception {
        expect("QUESTION_NOT_FOUND", () -> quiz.answer(5, 999, 1, 1, 2));
        expect("ANSWER_INVALID", () -> quiz.answer(5, 1, 8, 8, 2));   // question 1 has values 1, 2, 4
        expect("QUESTION_NOT_FOUND", () -> quiz.skip(5, 0));
        assertNull(quiz.answerOf(5, 1));

        // No accepted answers means "only my own"; unknown bits are dropped; importance 0 becomes 2.
        QuizModule.Answer a = quiz.answer(5, 1, 2, 0, 0);
        assertEquals(2, a.accepted());
        assertEquals(2, a.importance());
        assertEquals(5, quiz.answer(5, 1, 4, 1 | 4 | 64, 3).accepted());
        assertEquals(4, quiz.answerOf(5, 1).value());
    }

    private interface Action {
        void run() throws ApiError;
    }

    private static void expect(String type, Action action) {
        try {
            action.run();
            fail("expected " + type);
        } catch (ApiError e) {
            assertEquals(type, e.type());
        }
    }
}
