package com.fenveria.lovequiz.matches;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Json;
import backend.Member;
import backend.ProfileModule;
import backend.QuizModule;
import backend.Store;

/** The match tests' own members (no other test's data changes), logging in, waiting, finding views. */
final class Matches {
    private static final List<MessageService> services = new ArrayList<>();

    private Matches() {
    }

    static Store store() {
        return TestBackend.get().store();
    }

    /**
     * A new member "Name<n>" with password "pw-<name>", verified, without a photo. Gender 1 m, 2 f;
     * the tests' own lists use members who seek their own gender, whom no other test's member meets.
     */
    static Member member(String name, int gender, int searchGender, String city, int birthYear) {
        Member m = new Member();
        m.username = TestBackend.username(name);
        m.email = m.username.toLowerCase() + "@example.org";
        m.password = "pw-" + m.username;
        m.gender = gender;
        m.searchGender = searchGender;
        m.city = city;
        m.birthday = LocalDate.of(birthYear, 6, 1);
        m.emailVerified = true;
        return store().addMember(m);
    }

    /** Answers quiz question qid with the possibility of the given value, accepting only that one. */
    static void answer(Member m, int qid, int value) throws Exception {
        QuizModule.of(store()).answer(m.userId, qid, value, value, 2);
    }

    /**
     * A new member "Quiz<n>" (women seeking women) and three of her own: questions first to
     * first + 2 answered alike on all three (100 %), on two (67 %), on one (33 %, no top match),
     * made in the order best, low, middle (the newest is not the best). Each caller takes its own
     * questions, so that no other test's member matches hers. Returns {me, best, middle, low}.
     */
    static Member[] quizMatches(int first) throws Exception {
        Member me = member("Quiz", 2, 2, "Bonn", 1990);
        Member best = member("Beste", 2, 2, "Bonn", 1991);
        Member low = member("Wenig", 2, 2, "Bonn", 1993);
        Member middle = member("Mittel", 2, 2, "Bonn", 1992);
        for (int q = first; q < first + 3; q++) {
            answer(me, q, 1);
            answer(best, q, 1);
            answer(middle, q, q < first + 2 ? 1 : 2);
            answer(low, q, q < first + 1 ? 1 : 2);
        }
        return new Member[] {me, best, middle, low};
    }

    /** Sets a select field of the member's profile (e.g. SMOKER, KIDS: 1 yes, 2 no), as the edit screen saves it. */
    static void profile(Member m, String key, int value) throws Exception {
        ProfileModule.of(store()).save(m, Json.MAPPER.readTree("[{\"key\":\"" + key + "\",\"value\":" + value + "}]"));
    }

    /** Logs in as the app does after the login form. */
    static void login(Member m) throws Exception {
        TestBackend.login(m.username, m.password);
        // The chat service as Android would bind it for the main screen (Robolectric binds none).
        Application app = RuntimeEnvironment.getApplication();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), service.onBind(null));
    }

    /** Closes the chat connections of the services bound so far (after each test). */
    static void closeChat() {
        for (MessageService service : services) {
            service.disconnect();
        }
        services.clear();
    }

    /** Idles the main looper (its clock going along) until the condition holds, up to 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The next Activity the given one starts, waiting up to 10 s. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        await("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The shown TextViews under root with exactly this text. */
    static List<TextView> shownTexts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View view, String text, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, out);
            }
        }
    }
}
