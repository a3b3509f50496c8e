/*
 * Thin wrappers over android.util.Log: ee and dd log under the fixed GameDocker tag, and the
 * others log under the caller's tag.
 */
package com.prirara.gameassistant.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "GameDocker";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ee(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    public static void dd(String format, Object... args) {
        // With no arguments the text is logged as is, so a '%' in a plain message does not trip
        // String.format.
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
