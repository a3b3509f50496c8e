package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for a remote statistics service's SDK: nothing is uploaded; each call is logged with
 * its arguments under the tag "QHStatAgent".
 */
public class QHStatAgent {

    private static final String TAG = "QHStatAgent";

    private static void log(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        Log.i(TAG, line.toString());
    }

    public static void init(Context context) {
        log("init");
    }

    public static void setChannel(Context context, String channel) {
        log("setChannel", channel);
    }

    public static void onError(Context context) {
        log("onError");
    }

    public static void onError(Context context, String error) {
        log("onError", error);
    }

    public static void onEvent(Context context, String id) {
        log("onEvent", id);
    }

    public static void onEvent(Context context, String id, Map<String, String> params) {
        log("onEvent", id, params);
    }

    public static void onEvent(Context context, String id, Map<String, String> params, int value) {
        log("onEvent", id, params, value);
    }

    public static void onResume(Context context) {
        log("onResume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("onPause", context.getClass().getSimpleName());
    }

    public static void onPageStart(Context context, String page) {
        log("onPageStart", page);
    }

    public static void onPageEnd(Context context, String page) {
        log("onPageEnd", page);
    }
}
