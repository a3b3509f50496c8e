/*
 * Reads and writes values in one private preferences file, choosing the typed getter or putter
 * from the runtime class. Boolean, Integer, Long and Float map to their own types; anything else,
 * null included, is handled as a string.
 */
package com.prirara.gameassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file; the stored type follows the default's or the value's class.
 */
public class SpUtils {

    private static final String FILE_NAME = "assist_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored type must match the default's type. For example, a key saved with setParam(ctx,
     * k, 5) and read with a default of 0L makes SharedPreferences throw ClassCastException.
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // Other defaults, such as a Double, are read as their toString text, so 2.5 becomes "2.5".
        // A null default returns null when the key is absent.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            editor.putString(key, object == null ? null : object.toString());
        }
        // apply updates the in-memory values at once, so a later getParam sees them, and writes
        // the file in the background without blocking.
        editor.apply();
    }
}
