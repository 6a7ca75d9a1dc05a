/*
 * Hands out one shared quintic ease-in-out interpolator, created on first request and reused after
 * that.
 */
package com.fenveria.lovequiz.transition;

import android.view.animation.Interpolator;

public class Interpolators {

    private static Interpolator interpolator = null;

    public static Interpolator getInterpolator() {
        // The interpolator is created on the first call; later calls return the same instance.
        if (interpolator == null) {
            interpolator = new EaseInOutQuintInterpolator();
        }

        return interpolator;
    }

    private static class EaseInOutQuintInterpolator implements Interpolator {

        // Quintic ease-in-out

        public float getInterpolation(float f) {
            // The first half is 0.5·(2f)^5, so f = 0.25 gives 0.015625. The second half uses t =
            // 2f − 2 in 0.5·t^5 + 1, so f = 0.75 gives 0.984375. Both halves give 0.5 at f = 0.5,
            // and the second reaches 1 at f = 1.
            if (f < 0.5) {
                float t = 2 * f;
                return 0.5f * t * t * t * t * t;
            } else {
                float t = 2 * (f - 0.5f) - 1;
                return 0.5f * t * t * t * t * t + 1;
            }
        }
    }
}
