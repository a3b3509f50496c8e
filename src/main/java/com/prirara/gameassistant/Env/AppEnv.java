/*
 * Holds the app's package name and hands out the application context recorded by
 * AssistApplication.onCreate.
 */
package com.prirara.gameassistant.Env;

import android.content.Context;

import com.prirara.assist.AssistApplication;

public class AppEnv {

    /** The manifest's package. */
    public static final String APP_PKG = "com.prirara.assist";

    /**
     * Null until AssistApplication.onCreate has run in this process.
     */
    public static Context getContext() {
        return AssistApplication.getAppContext();
    }
}
