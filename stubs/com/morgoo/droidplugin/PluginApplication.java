package com.morgoo.droidplugin;

import android.app.Application;

/**
 * Stand-in for the plugin host framework's Application (the host that runs games as plugins is
 * not rebuilt here). It only tells a plugin process by its process name.
 */
public class PluginApplication extends Application {

    /** Plugin processes are named "<package>:Plugin<n>". */
    public static boolean isPluginProcess() {
        String name = Application.getProcessName();
        return name != null && name.matches(".*:Plugin\\d+");
    }
}
