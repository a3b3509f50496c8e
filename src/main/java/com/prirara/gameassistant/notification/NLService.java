/*
 * Cancels every newly posted notification while at least one reported process is being tracked and
 * the setting flag is on. Other components call the static notify helpers, which pack a command
 * type and its extras into an Intent and deliver it with startService. onStartCommand decodes the
 * command, updates the pid set or the setting, and then recomputes isPreventNotification.
 * onNotificationPosted only reads that flag. The pid set belongs to the service instance, while
 * settingOn is static.
 */
package com.prirara.gameassistant.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.prirara.gameassistant.utils.Logger;

import java.util.HashSet;

public class NLService extends NotificationListenerService {

    /**
     * Guards the Logger calls in this class.
     */
    private static boolean debugLogging;

    /**
     * Static and volatile, so every instance sees the value written by the latest setting_changed
     * command. Because it starts false, blocking stays off until a command carries true.
     */
    private static volatile boolean settingOn = false;

    /**
     * Pids reported as foreground and not yet reported dead. Blocking needs this set to be
     * non-empty. It is changed only inside onStartCommand.
     */
    private HashSet<ProcessItem> processItems = new HashSet<>();

    /**
     * Written at the end of each onStartCommand and read for every posted notification. It is
     * volatile so that the write is visible to the listener callback.
     */
    private volatile boolean isPreventNotification = false;

    public NLService() {
    }

    /**
     * Matches on pid alone and never compares processName, so a second report of the same pid
     * under another name is treated as already present.
     */
    private boolean hasProcess(String processName, int pid) {
        boolean result = false;
        for (ProcessItem item : processItems) {
            if (item.pid == pid) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the stored instance with this pid, or null. ProcessItem does not override equals or
     * hashCode, so the HashSet compares by identity, and removal works only with this exact
     * object.
     */
    private ProcessItem findProcess(String processName, int pid) {
        ProcessItem result = null;
        for (ProcessItem item : processItems) {
            if (item.pid == pid) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Sends a process_died command. onStartCommand removes the entry with this pid if one exists.
     */
    public static void notifyProcessDied(String processName, int pid, Context context) {
        if (debugLogging) {
            Logger.d("", "notifyProcessDied packageName = " + processName + "pid = " + pid);
        }
        Intent intent = new Intent(context, NLService.class);
        intent.setAction(NotificationListenerService.SERVICE_INTERFACE);
        intent.putExtra("NLService_start_command_type", "process_died");
        intent.putExtra("died_process_name", processName);
        intent.putExtra("died_process_pid", pid);
        context.startService(intent);
    }

    /**
     * Sends a notify_foreground_process command. A pid of -1 is dropped on the receiving side.
     */
    public static void notifyProcessForeground(String processName, int pid, Context context) {
        if (debugLogging) {
            Logger.d("", "notifyProcessForeground packageName = " + processName + "pid = " + pid);
        }
        Intent intent = new Intent(context, NLService.class);
        intent.setAction(NotificationListenerService.SERVICE_INTERFACE);
        intent.putExtra("NLService_start_command_type", "notify_foreground_process");
        intent.putExtra("foreground_process_name", processName);
        intent.putExtra("foreground_process_pid", pid);
        context.startService(intent);
    }

    /**
     * Sends a setting_changed command carrying the new flag in the new_setting extra.
     */
    public static void notifySettingChanged(boolean isSettingOn, Context context) {
        Intent intent = new Intent(context, NLService.class);
        if (debugLogging) {
            intent.setAction(NotificationListenerService.SERVICE_INTERFACE);
        }
        intent.putExtra("NLService_start_command_type", "setting_changed");
        intent.putExtra("new_setting", isSettingOn);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        if (debugLogging) {
            Logger.d("", "NLService onCreate!");
        }
    }

    @Override
    public void onDestroy() {
        if (debugLogging) {
            Logger.d("", "NLService onDestroy!");
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (debugLogging) {
            Logger.d("", "NLService onNotificationPosted!");
            Logger.d("", "NLService isPreventNotification = " + isPreventNotification);
        }
        // The flag reflects the last onStartCommand. Notifications posted before the first command
        // always pass, because the flag starts false.
        if (isPreventNotification) {//如果不想让该通知发送到系统
            //通过NotificationListenerService cancel该通知
            cancelNotification(sbn.getKey());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or empty command skips straight to the recompute below, so any start intent
        // still refreshes isPreventNotification.
        String nlsCommand = intent.getStringExtra("NLService_start_command_type");
        if (!TextUtils.isEmpty(nlsCommand)) {
            if (nlsCommand.equals("notify_foreground_process")) {
                String processName = intent.getStringExtra("foreground_process_name");
                // -1 is the default for an absent extra, and such a report is ignored. A pid that
                // is already tracked is not added again.
                int processPid = intent.getIntExtra("foreground_process_pid", -1);
                if (processPid != -1 && !hasProcess(processName, processPid)) {
                    if (debugLogging) {
                        Logger.d("", "mProcessItemSet.add");
                    }
                    processItems.add(new ProcessItem(processPid, processName));
                }
            } else if (nlsCommand.equals("process_died")) {
                String processName = intent.getStringExtra("died_process_name");
                int processPid = intent.getIntExtra("died_process_pid", -1);
                // A death report for an untracked pid changes nothing.
                if (processPid != -1) {
                    if (hasProcess(processName, processPid)) {
                        if (debugLogging) {
                            Logger.d("", "mProcessItemSet.remove");
                        }
                        processItems.remove(findProcess(processName, processPid));
                    }
                }
            } else if (nlsCommand.equals("setting_changed")) {
                if (debugLogging) {
                    Logger.d("", "new_setting");
                }
                // A missing extra reads as false, which turns blocking off.
                settingOn = intent.getBooleanExtra("new_setting", false);
            }
        }

        if (debugLogging) {
            Logger.d("", "isSettingOn =" + settingOn);
        }

        //如果进程set不为空，且配置中不影响正常运行的通知关闭
        if (!processItems.isEmpty() &&settingOn) {
            isPreventNotification = true;
        } else {
            isPreventNotification = false;
        }

        if (debugLogging) {
            Logger.d("", "" + processItems);
            Logger.d("", "NLService onStartCommand! isPreventNotification = " + isPreventNotification);
        }
        // The system redelivers the last intent after it restarts a killed service. The new
        // instance starts with an empty pid set and reapplies only that one command.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Value holder without equals or hashCode, so set membership is by identity and not by pid.
     */
    private static class ProcessItem {
        public int pid;
        public String processName;

        public ProcessItem (int pid, String processName)
        {
            this.pid = pid;
            this.processName = processName;
        }
    }
}
