/*
 * Robolectric test that boots the app from its manifest. It checks that onCreate stored the
 * context and set up the reporter, and that the manifest declares the notification listener, the
 * volume receiver and the stop-script receiver for their intents.
 */
package com.prirara.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;

import com.prirara.assist.data.report.AssistReport;
import com.prirara.gameassistant.notification.NLService;
import com.prirara.gameassistant.receiver.OuterScriptStopReceiver;
import com.prirara.gameassistant.receiver.VolumeChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsTheAppAndRegistersItsComponents() {
        // Robolectric runs AssistApplication.onCreate before the test, so getAppContext must
        // return the very application object.
        assertSame(RuntimeEnvironment.getApplication(), AssistApplication.getAppContext());
        assertNotNull(AssistReport.getReporter());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each lookup is limited to the app's package and takes the first match, so another
        // component that answers the same intent and is listed first would fail the assertion.
        Intent listener = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage("com.prirara.assist");
        assertEquals(NLService.class.getName(), pm.queryIntentServices(listener, 0).get(0).serviceInfo.name);
        Intent volume = new Intent(AudioManager.VOLUME_CHANGED_ACTION).setPackage("com.prirara.assist");
        assertEquals(VolumeChangeReceiver.class.getName(), pm.queryBroadcastReceivers(volume, 0).get(0).activityInfo.name);
        Intent stop = new Intent("com.prirara.assist.action.STOP_SCRIPT").setPackage("com.prirara.assist");
        assertEquals(OuterScriptStopReceiver.class.getName(), pm.queryBroadcastReceivers(stop, 0).get(0).activityInfo.name);
    }
}
