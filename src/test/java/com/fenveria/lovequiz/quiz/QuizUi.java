package com.fenveria.lovequiz.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import backend.Member;
import backend.Store;

/** Small shared steps of the quiz tests: a fresh member, logging in, waiting, finding rows. */
final class QuizUi {

    private QuizUi() {
    }

    /** A new member (male, looking for women) with no quiz answers, so tests don't share state. */
    static Member newMember(Store store, String name) {
        Member m = new Member();
        m.username = TestBackend.username(name);
        m.email = m.username.toLowerCase() + "@example.org";
        m.password = "quiz-test-1";
        m.gender = 1;
        m.searchGender = 2;
        m.city = "Berlin";
        m.birthday = LocalDate.of(1991, 4, 2);
        m.emailVerified = true;
        return store.addMember(m);
    }

    static void login(Member m) throws Exception {
        TestBackend.login(m.username, m.password);
    }

    /** The main screen on the given tab (0 matches, 2 own profile), with the chat service bound as Android would. */
    static MainActivity mainScreen(int page) {
        Application app = RuntimeEnvironment.getApplication();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", page))
                .setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out; screen shows " + Screens.texts(activity));
    }

    static boolean shows(Activity activity, String text) {
        return Screens.texts(activity).contains(text);
    }

    /** A view by id, scrolling every list on the screen to its end first when it isn't laid out. */
    static View find(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null || !v.isShown()) {
            scrollAll(activity.getWindow().getDecorView());
            idle();
            v = activity.findViewById(id);
        }
        return v;
    }

    /** The index-th child (radio button / check box) of a container row. */
    static View option(Activity activity, int containerId, int index) {
        return ((ViewGroup) find(activity, containerId)).getChildAt(index);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** Clicks the shown text, or the nearest clickable row around it. */
    static void clickText(Activity activity, String text) {
        View v = shownText(activity.getWindow().getDecorView(), text);
        if (v == null) {
            scrollAll(activity.getWindow().getDecorView());
            idle();
            v = shownText(activity.getWindow().getDecorView(), text);
        }
        assertTrue("not shown: " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Opens the activity the given one started (checking its class), as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        waitFor(from, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static View shownText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void scrollAll(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            ((RecyclerView) v).scrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollAll(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
