/*
 * Gates per-process setup: init calls initProcess only when ProcessUtils reports the main UI
 * process, the plugin manager service or the push process.
 */
package com.prirara.assist.data.report;

import com.prirara.assist.utils.ProcessUtils;

public class ProcessInitializer {
    private static final String TAG = "ProcessInitializer";

    public static void init() {
        if (ProcessUtils.isMainUIProcess() ||
                ProcessUtils.isPluginManagerService()||
                ProcessUtils.isUmengPushProcess()) {//友盟push
            initProcess();
        }
    }

    private static void initProcess() {
    }
}
