/*
 * Stores and reads single strings, each in its own private preferences file named after the key,
 * with the same key used inside that file.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtility {

    static void setValue(Context context, String type, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                type,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(type, value);
            // commit writes synchronously before returning.
            editor.commit();
    }

    /**
     * Returns "" when nothing is stored.
     */
    static String getValue(Context context, String type) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                type,
                Context.MODE_PRIVATE);
        String value = sharedPref.getString(type, "");
        return value;
    }
}
