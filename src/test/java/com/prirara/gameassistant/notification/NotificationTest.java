/*
 * Drives NLService the way the app does. The static notify methods start the service with an
 * intent, and passes delivers that intent, posts a new notification and reports whether the
 * service left it active. The first test walks through combinations of the setting and
 * game-foreground state; the second checks the builder registry against the package manager's
 * label and icon.
 */
package com.prirara.gameassistant.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<NLService> controller = Robolectric.buildService(NLService.class).create();

    /**
     * Each posted notification takes the next id, so none replaces an earlier one.
     */
    private int id;

    // Delivers the intent the app started, then posts a new notification: true if it stays active.
    // The notifications that stayed before stay either way.
    private boolean passes() {
        // Every notify call starts the service once, and each call to passes takes the next of
        // those intents in order; if none was started, intent is null and the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NLService.class.getName(), intent.getComponent().getClassName());
        NLService service = controller.withIntent(intent).startCommand(0, 1).get();
        int before = service.getActiveNotifications().length;
        shadowOf(service).addActiveNotification("com.example.chat", ++id, new Notification());
        // The new notification sits at index before, because the ones already active are kept.
        service.onNotificationPosted(service.getActiveNotifications()[before]);
        int after = service.getActiveNotifications().length;
        assertTrue(after >= before);
        return after > before;
    }

    @Test
    public void blocksNotificationsWhileAGameIsInFrontAndTheSettingIsOn() {
        // Blocking needs both the setting on and a game in front; with only one of them true, the
        // notification stays. Reporting the same game in front twice keeps blocking, and only its
        // death lifts it.
        NLService.notifySettingChanged(false, app);
        assertTrue(passes());
        NLService.notifyProcessForeground("com.example.game", 42, app);
        assertTrue(passes());
        NLService.notifySettingChanged(true, app);
        assertFalse(passes());
        NLService.notifySettingChanged(false, app);
        assertTrue(passes());
        NLService.notifySettingChanged(true, app);
        assertFalse(passes());
        NLService.notifyProcessForeground("com.example.game", 42, app);
        assertFalse(passes());
        NLService.notifyProcessDied("com.example.game", 42, app);
        assertTrue(passes());
    }

    @Test
    public void registeredSourceBuildsTheNotificationOfAnInstalledPackage() {
        // The app's own package is given a label and icon so that the built notification's title
        // and small icon can be matched to them; a package that is not installed gives null.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.nonLocalizedLabel = "Assist";
        info.icon = android.R.drawable.sym_def_app_icon;
        Notification notification = NotificationBuilderRegistry.getNotificationBuilder(app.getPackageName());
        assertEquals("Assist", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(info.icon, notification.getSmallIcon().getResId());
        assertNull(NotificationBuilderRegistry.getNotificationBuilder("com.example.missing"));
    }
}
