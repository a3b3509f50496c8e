/*
 * Tells which of the app's processes is running by comparing Application.getProcessName with the
 * package name. The main UI process matches the name alone; the two service processes match it
 * with a colon suffix.
 */
package com.prirara.assist.utils;

import android.app.Application;

import com.prirara.gameassistant.Env.AppEnv;

public class ProcessUtils {

    public static boolean isMainUIProcess() {
        return AppEnv.APP_PKG.equals(Application.getProcessName());
    }

    public static boolean isPluginManagerService() {
        return (AppEnv.APP_PKG + ":PluginManagerService").equals(Application.getProcessName());
    }

    public static boolean isUmengPushProcess() {
        return (AppEnv.APP_PKG + ":UmengPush").equals(Application.getProcessName());
    }
}
