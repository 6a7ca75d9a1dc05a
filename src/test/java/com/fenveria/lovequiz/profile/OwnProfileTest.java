/*
 * Checks that the profile tab shows a member's own data, visitors and quiz answers, using a member
 * prepared entirely through the backend modules before login. The test stores a job and a height,
 * records a visit from member 1004 and saves one quiz answer. After logging in, it waits for the
 * rows list to fill, then looks up each value by its shown text. Finally it switches the
 * sub-navigation pager to its second and third pages.
 */
package com.fenveria.lovequiz.profile;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.Member;
import backend.QuizModule;
import backend.SocialModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnProfileTest {

    @Test
    public void theProfileTabShowsTheOwnProfileItsVisitorsAndAnswers() throws Exception {
        Member me = Me.member("Ida", false);
        Me.set(me, "JOB", "Gärtnerin");
        Me.set(me, "A2Q1", 171);
        // Member 1004 is recorded as visiting this member at the store's current time, which gives
        // the visitors page a visit to show.
        SocialModule.of(Me.store()).recordVisit(Me.store().byId(1004), me, Me.store().now());
        QuizModule quiz = QuizModule.of(Me.store());
        QuizModule.Question question = quiz.questions().get(0);
        int choice = question.possibilities().get(0).value();
        // The same choice is passed as both the answer and the accepted value, with importance 2;
        // this single stored answer is why the answers page must read "1 Fragen".
        quiz.answer(me.userId, question.id(), choice, choice, 2);
        Me.login(me);

        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        // Rows arrive after the tab opens, so the test waits for more than one adapter item before
        // it scrolls or asserts.
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);
        Screens.save(main, "profile-own");
        assertNotNull(Me.scrollTo(rows, "Gärtnerin"));
        assertNotNull(Me.scrollTo(rows, "171 cm"));
        assertNotNull(Me.scrollTo(rows, "Fische")); // the sign of the birthday, 12 March

        ViewPager pages = main.findViewById(R.id.profile_view_self_sub_navigation);
        View decor = main.getWindow().getDecorView();
        // Page index 1 is the visitors page and index 2 is the answers page; each switch is
        // followed by a wait, because its text appears only after loading.
        pages.setCurrentItem(1);
        Me.await("the visitors tab", () -> Me.shownText(decor, "Deine Profilbesucher") != null);
        pages.setCurrentItem(2);
        Me.await("the answers tab", () -> Me.shownText(decor, "1 Fragen") != null);
    }
}
