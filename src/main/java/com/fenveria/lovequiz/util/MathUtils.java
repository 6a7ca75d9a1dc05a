/*
 * Static numeric helpers that clamp a value into a range and round a double to a number of decimal
 * places.
 */
package com.fenveria.lovequiz.util;

public class MathUtils {

    public static float clampFloat(float var, float min, float max) {
        // When min exceeds max, the result is min.
        return Math.max(min, Math.min(max, var) );
    }

    public static int clampInt(int var, int min, int max) {
        return Math.round(Math.max(min, Math.min(max, var) ));
    }

    public static double roundDecimals(double d, int c)
    {
        // For example, d = 3.14159 and c = 2 give factor 100; 314.159 rounds to 314, and dividing
        // gives 3.14.
        double factor = (int) Math.pow(10, c);
        return Math.round(d * factor) / factor;
    }
}
