/*
 * Keeps one private SharedPreferences file, AppPreferences, behind a lazily created process-wide
 * instance, with int reads and synchronous int writes.
 */
package com.lansario.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used. Every later call returns that same instance, whatever
     * context it passes.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // Written at once, so that the next launch reads it even if the process ends soon after.
        preferences.edit().putInt(key, value).commit();
    }
}
