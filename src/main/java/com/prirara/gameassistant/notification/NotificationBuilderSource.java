/*
 * Contract through which NotificationBuilderRegistry obtains a Notification for a package.
 */
package com.prirara.gameassistant.notification;

import android.app.Notification;

/**
 * 用于获取对应包名的Notification的接口
 */
public interface NotificationBuilderSource {

    Notification getNotificationBuilder(String packageName);
}
