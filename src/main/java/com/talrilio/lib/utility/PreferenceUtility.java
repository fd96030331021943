package com.talrilio.lib.utility;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean flags in the default shared preferences; a flag never stored reads as true.
 */
public class PreferenceUtility {

    public static boolean readBooleanFromSharedPreferences(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    public static void saveBooleanInSharedPreferences(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but a read right after it already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
