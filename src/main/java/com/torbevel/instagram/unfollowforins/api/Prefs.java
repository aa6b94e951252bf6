/*
 * Static helpers that read and write typed values in one private SharedPreferences file named
 * unFollow_data. The first call caches the SharedPreferences instance, and every later call reuses
 * it regardless of the Context passed. Writes go through apply, so they update the in-memory
 * values at once and save to disk in the background. Each getter returns the given default when
 * its key is absent.
 */
package com.torbevel.instagram.unfollowforins.api;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    static private String prefsName = "unFollow_data";
    /**
     * Lazily set by getPrefs and shared by all callers. The check-then-assign there is not
     * synchronized.
     */
    static private SharedPreferences prefs;

    static private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            // Uses the application context so that the cached instance keeps no Activity
            // reachable.
            Context appContext = context.getApplicationContext();
            prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getString(Context context, String key, String defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, defaultVal);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply returns before the disk write ends, but a getString right after it already sees
        // the new value.
        editor.apply();
    }

    public static Long getLong(Context context, String key, Long defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, defaultVal);
    }

    public static void putLong(Context context, String key, Long value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defaultVal);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, defaultVal);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

}
