package com.fenveria.lovequiz.Helper;

import android.os.Build;

public class SdkVersionCheck {
    public static boolean isSdkInRange(int from, int to){
        // A "to" of -1 means there is no upper bound.
        if (to == -1) {
            return Build.VERSION.SDK_INT >= from;
        } else {
            // Both bounds are exclusive here: from 21 to 23 passes only 22.
            return Build.VERSION.SDK_INT > from && Build.VERSION.SDK_INT < to;
        }
    }



}
