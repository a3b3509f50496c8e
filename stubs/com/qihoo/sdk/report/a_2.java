package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the statistics SDK's setup class: logs each call under the tag "QHStatAgent".
 */
public class a_2 {

    public static void setAppkey(Context context, String appKey) {
        Log.i("QHStatAgent", "setAppkey " + appKey);
    }

    public static void setFileNameUseAppkey(boolean use) {
        Log.i("QHStatAgent", "setFileNameUseAppkey " + use);
    }
}
