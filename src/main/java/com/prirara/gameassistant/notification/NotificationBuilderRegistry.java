/*
 * Keeps one process-wide NotificationBuilderSource and forwards package-name lookups to it. Until
 * initialize supplies a non-null source, every lookup returns null.
 */
package com.prirara.gameassistant.notification;

import android.app.Notification;

public class NotificationBuilderRegistry {

    private static NotificationBuilderSource notificationProvider;

    public static Notification getNotificationBuilder(String packageName) {
        Notification notification = null;
        if (notificationProvider != null) {
            notification = notificationProvider.getNotificationBuilder(packageName);
        }
        return notification;
    }

    public static synchronized void initialize(NotificationBuilderSource provider) {
        notificationProvider = provider;
    }
}
