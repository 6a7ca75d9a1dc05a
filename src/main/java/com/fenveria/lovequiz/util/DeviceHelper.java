package com.fenveria.lovequiz.util;

import android.content.res.Configuration;
import android.os.Build;

import com.fenveria.lovequiz.LoveQuiz;

import java.io.File;

/**
 * Facts about the device the app runs on.
 */
public class DeviceHelper {

    private static DeviceHelper instance;

    private DeviceHelper() {
    }

    public static synchronized DeviceHelper getInstance() {
        if (instance == null) {
            instance = new DeviceHelper();
        }
        return instance;
    }

    /**
     * True for large and extra-large screens.
     */
    public boolean isTablet() {
        int size = LoveQuiz.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the system is built with test keys or an su binary is present.
     */
    public boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
