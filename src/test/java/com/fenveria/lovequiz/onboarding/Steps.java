package com.fenveria.lovequiz.onboarding;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenveria.lovequiz.Screens;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Small shared steps of the onboarding and registration tests. */
final class Steps {
    private Steps() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out; " + activity.getClass().getSimpleName() + " shows " + Screens.texts(activity));
    }

    static boolean shows(Activity activity, String text) {
        return Screens.texts(activity).contains(text);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The error a TextInputLayout shows, or null. */
    static String error(Activity activity, int layoutId) {
        CharSequence e = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * A device repeats an INFINITE animation until it is stopped; Robolectric plays it twice (its
     * shadow turns INFINITE into 1), which would end the onboarding loader's loop before the
     * matches are in. This puts the device's behaviour back for the given view.
     */
    static void loopInfinitely(LottieAnimationView view) {
        view.addAnimatorUpdateListener(animator -> {
            if (shadowOf(animator).getActualRepeatCount() == ValueAnimator.INFINITE) {
                animator.setRepeatCount(Integer.MAX_VALUE);
            }
        });
    }
}
