/*
 * Sets itself up as the process-wide context in every process the app starts, then initialises
 * reporting, per-process setup and the notification source in that order. super.onCreate runs
 * first so the plugin base is ready. instance is set before the init calls, so anything they do
 * through getAppContext sees this object rather than null.
 */
package com.prirara.assist;

import com.morgoo.droidplugin.PluginApplication;
import com.prirara.assist.data.report.AssistReport;
import com.prirara.assist.data.report.ProcessInitializer;
import com.prirara.gameassistant.notification.AppNotificationSource;
import com.prirara.gameassistant.notification.NotificationBuilderRegistry;

/**
 * The app's start: Android creates it from the manifest in every process.
 */
public class AssistApplication extends PluginApplication {

    private static AssistApplication instance;

    public static PluginApplication getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AssistReport.init(this);
        ProcessInitializer.init();
        NotificationBuilderRegistry.initialize(new AppNotificationSource(this));
    }
}
