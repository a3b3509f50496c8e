/*
 * Sends one system broadcast and one app broadcast through the manifest receivers, then checks in
 * the PluginManager log that each reached the plugin host: system intents go through
 * broadcastSystemIntent and the app's stop action through broadcastIntent.
 */
package com.prirara.gameassistant.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    @Test
    public void manifestReceiversHandBroadcastsToThePluginHost() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AudioManager.VOLUME_CHANGED_ACTION));
        app.sendBroadcast(new Intent("com.prirara.assist.action.STOP_SCRIPT"));
        // Receivers run on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("broadcastSystemIntent android.media.VOLUME_CHANGED_ACTION",
                        "broadcastIntent com.prirara.assist.action.STOP_SCRIPT"),
                ShadowLog.getLogsForTag("PluginManager").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
