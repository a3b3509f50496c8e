/*
 * Writes each lifecycle, page and trace event as one debug log line, prefixed with the host app id
 * from LogConfig. Page timing keeps each page id's start time in a shared map, so onPageStart must
 * come before onPageEnd for the same id to give a real duration.
 */
package com.prirara.assist.logs;

import android.content.Context;
import android.os.SystemClock;

import com.prirara.gameassistant.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's in-house statistics: each event is written as one log line with the host app id.
 */
public class AssistLogger {

    private static final String TAG = "AssistLogger";

    private static Context context;
    /**
     * Start times by page id, from elapsedRealtime, guarded by the map's own monitor. A repeated
     * onPageStart for one id overwrites the earlier start.
     */
    private static final Map<String, Long> pageStarts = new HashMap<>();

    public static void init(Context application) {
        context = application;
    }

    public static void onResume(Context context) {
        log("resume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause", context.getClass().getSimpleName());
    }

    public static void onPageStart(Context context, String pageId) {
        synchronized (pageStarts) {
            pageStarts.put(pageId, SystemClock.elapsedRealtime());
        }
        log("page_start", pageId);
    }

    public static void onPageEnd(Context context, String pageId) {
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(pageId);
        }
        // An end without a start, or a second end, logs duration=0. For example, a start at 5000
        // ms and an end at 7500 ms log duration=2500.
        long duration = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        log("page_end", pageId + " duration=" + duration);
    }

    public static void onUserActivityTraceAction(Context context, String action) {
        log("trace", action);
    }

    public static void onUserActivityTraceAction(Context context, String action, String extra) {
        log("trace", action + " extra=" + extra);
    }

    private static void log(String event, String detail) {
        // The host id is whatever LogConfig last received; before setHostAppId is called, string
        // concatenation prints it as host=null.
        Logger.d(TAG, "host=" + LogConfig.getHostAppId() + " " + event + " " + detail);
    }
}
