/*
 * Passes each received intent unchanged to f.instance().broadcastSystemIntent, with -1 in the
 * first and last slots and null in the four between.
 */
package com.prirara.gameassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.morgoo.droidplugin.pm.f;

public class VolumeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        f.instance().broadcastSystemIntent(-1, intent, null, null, null, null, -1);
    }
}
