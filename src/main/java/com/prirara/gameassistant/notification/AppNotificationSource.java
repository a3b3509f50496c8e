/*
 * Builds a notification for a given package name, titled with that package's app label and showing
 * its icon. The lookup uses the package manager of the context passed to the constructor.
 */
package com.prirara.gameassistant.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's NotificationBuilderSource: a plain Notification titled with the package's app label,
 * with its icon; null when the package is not installed.
 */
public class AppNotificationSource implements NotificationBuilderSource {

    private final Context context;

    public AppNotificationSource(Context context) {
        this.context = context;
    }

    @Override
    public Notification getNotificationBuilder(String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives null rather than an exception, so callers must
            // handle a missing notification.
            return null;
        }
        // info.icon is the target app's own icon resource id, used here as the small icon.
        return new Notification.Builder(context)
                .setContentTitle(pm.getApplicationLabel(info))
                .setSmallIcon(info.icon)
                .build();
    }
}
