/*
 * Drives the onboarding from the landing screen through the five-question quiz, gender, place
 * (through LocationPicker) and birthday, to the match overview and the profile viewer that leads
 * on to RegisterActivity, using the helpers in Steps. Robolectric never launches started
 * activities itself, so each next screen is built from the intent the last one recorded, and
 * picker results are routed back by hand. The happy path recomputes the expected matches with the
 * backend's QuizModule and checks the title count, the top match and the data passed to Register.
 * The other test checks that a missing gender or place keeps the pager on its page and shows the
 * matching error.
 */
package com.fenveria.lovequiz.onboarding;

import static com.fenveria.lovequiz.onboarding.Steps.click;
import static com.fenveria.lovequiz.onboarding.Steps.error;
import static com.fenveria.lovequiz.onboarding.Steps.idle;
import static com.fenveria.lovequiz.onboarding.Steps.shows;
import static com.fenveria.lovequiz.onboarding.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.LocationPicker;
import com.fenveria.lovequiz.OnboardingActivity;
import com.fenveria.lovequiz.OnboardingViewUserActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.RegisterActivity;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.api.ApiParams;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Member;
import backend.QuizModule;
import backend.Store;

/** The onboarding: quiz, gender, place and birthday, the matches, on to Register. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {
    /**
     * The test backend's store, fetched before each test; it is used to recompute matches and to
     * look members up by username.
     */
    private Store store;

    @Before
    public void setUp() {
        store = TestBackend.get().store();
    }

    /** The landing page's Register button opens the onboarding, which loads its questions. */
    private static Activity openOnboarding() throws Exception {
        // SplashView is the landing page that holds the Register button.
        Activity landing = Robolectric.buildActivity(SplashView.class).setup().get();
        landing.findViewById(R.id.splash_screen_button_register).performClick();
        Intent next = shadowOf(landing).getNextStartedActivity();
        // The click only records the intent; the test asserts its target and then builds that
        // activity itself.
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // "FRAGE 1/5" appears once the questions have loaded.
        waitFor(onboarding, () -> shows(onboarding, "FRAGE 1/5"));
        return onboarding;
    }

    /** Picks the first answer of each of the five questions and goes on to the gender step. */
    private static void answerQuiz(Activity onboarding) throws Exception {
        for (int i = 1; i <= 5; i++) {
            // An effectively final copy of i, so the lambda can capture it.
            int number = i;
            waitFor(onboarding, () -> shows(onboarding, "FRAGE " + number + "/5"));
            // Always the first answer of each question; expectedMatches relies on this choice.
            click(((ViewGroup) onboarding.findViewById(R.id.qagame_row_answer_container)).getChildAt(0));
            click(onboarding.findViewById(R.id.onboarding_button_next));
        }
    }

    /**
     * The pager index: 1 is the gender step, 2 place and birthday, 4 the match overview.
     */
    private static int page(Activity onboarding) {
        return ((ViewPager) onboarding.findViewById(R.id.view_pager_onboarding)).getCurrentItem();
    }

    /** Taps the place field and types into the picker it opens. */
    private static Activity searchPlace(Activity onboarding, ShadowActivity.IntentForResult[] request, String query)
            throws Exception {
        // request is a one-slot array used as an out parameter, so the caller can later hand the
        // picker's result back to the onboarding.
        click(onboarding.findViewById(R.id.register_input_location));
        // Robolectric records the startActivityForResult call; its intent builds the picker.
        request[0] = shadowOf(onboarding).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(LocationPicker.class, request[0].intent).setup().get();
        type(picker, query);
        return picker;
    }

    /** Types a query and waits for the picker's answer (its loader shows until then). */
    private static void type(Activity picker, String query) throws Exception {
        ((TextView) picker.findViewById(R.id.location_picker_search)).setText(query);
        // Moves the main looper's clock on 300 ms, so a search the field schedules after typing
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View loader = picker.findViewById(R.id.location_picker_loader);
        // The loader hides once the answer is in, so the caller can read the result rows straight
        // away.
        waitFor(picker, () -> loader.getVisibility() == View.GONE);
    }

    private static void chooseBirthday(Activity onboarding, int year, int month, int day) {
        click(onboarding.findViewById(R.id.register_input_birthday));
        // The birthday field opens an AlertDialog holding a DatePicker.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker_dialog_datepicker)).updateDate(year, month, day);
        // Confirming with the positive button writes the picked date into the step.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theAnswersFindTheBestMatchesWhichLeadToRegister() throws Exception {
        Activity onboarding = openOnboarding();
        answerQuiz(onboarding);
        click(onboarding.findViewById(R.id.onboarding_gender_select_self_female));
        click(onboarding.findViewById(R.id.onboarding_button_next));

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // "Berl" must yield exactly the two Berlin places, in the order asserted below.
        Activity picker = searchPlace(onboarding, request, "Berl");
        RecyclerView places = picker.findViewById(R.id.location_picker_recycler);
        assertEquals(List.of("10115 Berlin-Mitte, Berlin", "10997 Berlin-Kreuzberg, Berlin"),
                List.of(text(places, 0), text(places, 1)));
        click(places.getChildAt(0).findViewById(R.id.location_item_container));
        // The picker's result code and intent are delivered to the onboarding by hand.
        shadowOf(onboarding).receiveResult(request[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // picked where the custom digits aren't Latin, the birthday still goes out as the server reads it
        Locale before = Locale.getDefault();
        // The birthday is picked under ar-EG; the finally block restores the old default even if
        // picking throws, so later tests keep their locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            chooseBirthday(onboarding, 1995, 4, 20);
        } finally {
            Locale.setDefault(before);
        }
        Steps.loopInfinitely(onboarding.findViewById(R.id.onboarding_qa_loader));
        click(onboarding.findViewById(R.id.onboarding_button_next));

        // The loader plays until the matches are in, then the overview shows them.
        RecyclerView grid = onboarding.findViewById(R.id.onboarding_preview_recycler);
        // Page 4 with at least one grid child means the matches have arrived and are drawn.
        waitFor(onboarding, () -> page(onboarding) == 4 && grid.getChildCount() > 0);
        Map<Member, Double> expected = expectedMatches();
        // The title count is capped at 12: for example, 20 eligible members give 12 and 5 give 5.
        String title = String.format(onboarding.getString(R.string.onboarding_user_overview_title), Math.min(12, expected.size()));
        assertTrue(Screens.texts(onboarding).contains(title));
        Screens.save(onboarding, "onboarding-matches");

        // The first tile opens the profile viewer, which should show a best-scoring member.
        click(grid.getChildAt(0).findViewById(R.id.onboarding_overview_list_item_image));
        Intent profiles = shadowOf(onboarding).getNextStartedActivity();
        OnboardingViewUserActivity viewer = Robolectric.buildActivity(OnboardingViewUserActivity.class, profiles).setup().get();
        idle();
        // The viewer's action bar title is read as a username and looked up in the store.
        String top = viewer.getSupportActionBar().getTitle().toString();
        double best = expected.values().stream().mapToDouble(Double::doubleValue).max().getAsDouble();
        // Compares scores, not members, so any of several members tied at the top score passes;
        // the delta 0 requires exact equality.
        assertEquals(best, expected.get(store.byUsername(top)), 0);
        // The score must show with one decimal and a percent sign, formatted in the current
        // default locale.
        assertTrue(shows(viewer, String.format(Locale.getDefault(), "%.01f%%", best)));

        ViewPager pager = viewer.findViewById(R.id.onboarding_view_user_pager);
        // The last page of the profile pager holds the Register button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        click(viewer.findViewById(R.id.onboarding_profile_slide_end_register));
        Intent register = shadowOf(viewer).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        ApiParams data = ApiParams.fromJson(register.getStringExtra("data"));
        // Gender 2 (female, as clicked), seeking 1, place 2001 (Berlin-Mitte), the birthday in ISO
        // form with Latin digits despite the ar-EG locale, and one answer per quiz question.
        assertEquals(List.of(2, 1, 2001, "1995-05-20", 5), List.of(data.getParam("GENDER"), data.getParam("SEARCH_GENDER"),
                data.getParam("PLACE_ID"), data.getParam("BIRTHDAY"), ((JSONArray) data.getParam("ANSWERS")).length()));
    }

    @Test
    public void noGenderChosenOrNoPlaceFoundKeepsTheStepAndSaysWhatIsMissing() throws Exception {
        Activity onboarding = openOnboarding();
        answerQuiz(onboarding);
        // Next with no gender chosen.
        click(onboarding.findViewById(R.id.onboarding_button_next));
        assertEquals(1, page(onboarding));
        assertEquals(onboarding.getString(R.string.onboarding_my_gender_error), error(onboarding, R.id.onboarding_gender_select_error));

        click(onboarding.findViewById(R.id.onboarding_gender_select_self_male));
        click(onboarding.findViewById(R.id.onboarding_button_next));
        assertEquals(2, page(onboarding));

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // "Atlantis" finds no place, so the list stays empty.
        Activity picker = searchPlace(onboarding, request, "Atlantis");
        RecyclerView places = picker.findViewById(R.id.location_picker_recycler);
        assertEquals(0, places.getAdapter().getItemCount());
        // Retyping in the same picker replaces the results.
        type(picker, "803");
        assertEquals("80331 München-Altstadt, München", text(places, 0));
        // Leaving with Back picks nothing; the result is still routed back, so the step sees the
        // cancelled pick.
        picker.onBackPressed();
        shadowOf(onboarding).receiveResult(request[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        chooseBirthday(onboarding, 1990, 0, 1);
        click(onboarding.findViewById(R.id.onboarding_button_next));
        // The birthday was set, so the location error alone keeps the step on page 2.
        assertEquals(2, page(onboarding));
        assertEquals(onboarding.getString(R.string.onboarding_location_error), error(onboarding, R.id.register_input_location_error));
    }

    /**
     * Reads the header of an attached row; the row must be on screen.
     */
    private static String text(RecyclerView places, int row) {
        return ((TextView) places.getChildAt(row).findViewById(R.id.location_item_header)).getText().toString();
    }

    /** Men seeking women (the test's answers are a woman's seeking a man), with their match to the answers given. */
    private Map<Member, Double> expectedMatches() throws Exception {
        // Recomputes the match scores the app should show, from the same answers answerQuiz gives.
        // The map's size feeds the title count and its top value the best-match check, so this
        // filter must match who the app may show.
        QuizModule quiz = QuizModule.of(store);
        Map<Integer, QuizModule.Answer> mine = new HashMap<>();
        for (QuizModule.Question q : quiz.onboardingQuestions()) {
            // Every onboarding question is answered with its first possibility, the same choice
            // answerQuiz clicks.
            mine.put(q.id(), quiz.check(0, q.id(), q.possibilities().get(0).value(), 0, 2, store.now()));
        }
        Map<Member, Double> out = new HashMap<>();
        for (Member m : store.members()) {
            // Only men seeking women whose accounts are neither cancelled nor email-locked are
            // counted.
            if (m.gender == 1 && m.searchGender == 2 && !m.cancelled && !m.emailLocked) {
                out.put(m, quiz.match(mine, m.userId));
            }
        }
        return out;
    }
}
