/*
 * Wraps one private SharedPreferences file in a lazily created singleton. Readers return fixed
 * defaults for missing keys, and every write commits synchronously and returns whether it was
 * stored.
 */
package com.fenveria.lovequiz.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenveria.lovequiz.LoveQuiz;

/**
 * The app's settings and stored credentials, kept in one SharedPreferences file.
 */
public class Preferences {
    private static Preferences instance;

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences("lovequiz", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; it opens the file with
     * LoveQuiz.getContext().
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(LoveQuiz.getContext());
        }
        return instance;
    }

    /**
     * Opens the preferences ahead of their first use.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Like init, this only makes sure the instance exists.
     */
    public static void load() {
        getInstance();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean hasKey(String key) {
        return contains(key);
    }

    public String getString(String key) {
        // Returns null for a missing key.
        return preferences.getString(key, null);
    }

    public int getInt(String key) {
        // A missing key and a stored 0 both give 0; use contains to tell them apart.
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        // commit writes on the calling thread and blocks until the write finishes. The result is
        // false if storing failed.
        return preferences.edit().putString(key, value).commit();
    }

    public boolean putInt(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean putBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns true even when the key was not present, as long as the commit succeeds.
     */
    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }
}
