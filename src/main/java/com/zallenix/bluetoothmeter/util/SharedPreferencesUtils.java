/*
 * Thin wrappers that read, write and remove single keys in a private preferences file chosen by
 * name.
 */
package com.zallenix.bluetoothmeter.util;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * SharedPreferences工具类：name为文件名，key为键
 */
public class SharedPreferencesUtils {

    public static String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * Stores a String or a Boolean; any other value is stored as its toString().
     */
    public static void put(Context context, String name, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // A null value is stored as the text "null"; to delete a key, use remove.
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes to disk in the background.
        editor.apply();
    }

    public static void remove(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
