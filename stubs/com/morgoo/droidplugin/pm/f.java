package com.morgoo.droidplugin.pm;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the plugin host framework's manager (the host that runs games as plugins is not
 * rebuilt here): it logs the action of each intent it is handed for the plugins.
 */
public class f {

    private static final String TAG = "PluginManager";

    private static final f INSTANCE = new f();

    public static f instance() {
        return INSTANCE;
    }

    public void broadcastIntent(int userId, Intent intent, Object resultTo, Object resultData,
                                Object resultExtras, Object requiredPermission, int appOp) {
        Log.i(TAG, "broadcastIntent " + intent.getAction());
    }

    public void broadcastSystemIntent(int userId, Intent intent, Object resultTo, Object resultData,
                                      Object resultExtras, Object requiredPermission, int appOp) {
        Log.i(TAG, "broadcastSystemIntent " + intent.getAction());
    }
}
