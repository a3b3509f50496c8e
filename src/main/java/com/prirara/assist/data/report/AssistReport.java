/*
 * Sends app analytics to QHStatAgent through static entry points: click counts with an optional
 * single key/value extra, timed status events, and page start/end for activities and fragments,
 * with page events also going to AssistLogger. init must run first. It sets up both back ends,
 * picks the process-wide Reporter, registers it with ReporterRegistry and exposes it through
 * getReporter. In the plugin process the OfflineReporter also appends pipe-separated records to
 * two files on an IO thread, and uploadLastLaunchReport later reads those files back, deleting
 * them as it goes.
 */
package com.prirara.assist.data.report;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.prirara.assist.AssistApplication;
import com.prirara.assist.logs.AssistLogger;
import com.prirara.assist.logs.LogConfig;
import com.prirara.gameassistant.Env.AppEnv;
import com.prirara.gameassistant.report.Reporter;
import com.prirara.gameassistant.report.ReporterRegistry;
import com.prirara.gameassistant.utils.GameDockFileUtils;
import com.prirara.gameassistant.utils.Logger;
import com.morgoo.droidplugin.PluginApplication;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.g;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssistReport {
    private static final String TAG = AssistReport.class.getName();
    /**
     * Null until init has run; it is the same instance that init hands to ReporterRegistry.
     */
    private static Reporter reporter;

    /**
     * 统计使用，点击事件
     */
    public static void count(@NonNull Context context, String key) {
        recordEvent(context, key);
        countSimple(context, key);
        Logger.d(TAG, "AssistReport->count: id = " + key);
    }

    /**
     * 统计使用, 带附加信息的点击事件
     */
    public static void count(Context context, String key, @NonNull String extraName) {
        // The missing value is later sent as "unknown" (see countEvent).
        count(context, key, extraName, null);
    }

    /**
     * 统计使用, 带附加信息的点击事件, 以及value的id
     */
    public static void count(Context context, String key, @NonNull String extraName, @Nullable String extraValue) {
        recordEvent(context, key, extraName, extraValue);
        countEvent(context, key, extraName, extraValue);
        Logger.d(TAG, "AssistReport->count: id = " + key);
        Logger.d(TAG, "AssistReport->count: key = " + extraName);
        Logger.d(TAG, "AssistReport->count: value = " + extraValue);
    }

    /**
     * 间隔统计使用，启动与结束，需要在启动时候传递du进来
     */
    public static void status(Context context, String key, int du) {
        // The duration is sent twice, as the string value under the event's own key and as the
        // numeric duration argument. For example, status(ctx, "x", 30) sends params {"x":"30"}
        // with du 30.
        HashMap<String, String> params = new HashMap<>();
        params.put(key, String.valueOf(du));
        QHStatAgent.onEvent(context, key, params, du);
        Logger.d(TAG, "AssistReport->status: id = " + key);
        Logger.d(TAG, "AssistReport->status: du = " + du);
    }

    public static void init(@NonNull PluginApplication application) {
        // Both back ends are set up before any Reporter exists, because the chosen reporter calls
        // QHStatAgent, and the offline one also calls AssistLogger, as soon as it is registered.
        initStatAgent(application);
        initLogging(application);
        // The plugin process gets OfflineReporter, whose every callback also writes to a report
        // file. Any other process runs initPlaceholder and gets OnlineReporter.
        if (PluginApplication.isPluginProcess()) {
            reporter = new OfflineReporter();
        } else {
            initPlaceholder(application);
            reporter = new OnlineReporter();
        }
        ReporterRegistry.initialize(reporter);
        // Installs a global RxJava error handler, replacing any earlier one. Errors RxJava cannot
        // deliver are then sent as text to QHStatAgent.onError instead of reaching the thread's
        // uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                QHStatAgent.onError(application, throwable.toString());
            }
        });
    }

    private static void initStatAgent(@NonNull PluginApplication application) {
        // 360 数据统计初始化
        try {
            g.g = "gamedock/persistence/";
        } catch (Exception e) {
        }
        // Any Throwable from agent setup is logged and swallowed, so init still goes on to logging
        // and Reporter selection when the agent fails.
        try {
            com.qihoo.sdk.report.a_2.setAppkey(application, "YOUR_QIHOO_STAT_APP_KEY");
            com.qihoo.sdk.report.a_2.setFileNameUseAppkey(true);
            QHStatAgent.init(application);
            QHStatAgent.setChannel(application, "-1");
            QHStatAgent.onError(application);
        } catch (Throwable throwable) {
            Logger.ee(throwable);
        }
    }

    private static void initLogging(@NonNull PluginApplication application) {
        // 自研数据统计初始化
        LogConfig.setHostAppId(AppEnv.APP_PKG);
        AssistLogger.init(application);
    }

    private static void initPlaceholder(@NonNull PluginApplication application) {
    }

    /**
     * Pair this with onPause(Activity) on the same activity so that each page start sent here gets
     * a matching page end.
     */
    public static void onResume(Activity context) {
        QHStatAgent.onResume(context);
        // 半兼容 app下面的fragmentActivity
        if (!(context instanceof FragmentActivity)) {
            QHStatAgent.onPageStart(context, context.getClass().getSimpleName());
        }
        // 半兼容 end
        AssistLogger.onResume(context);
        // 半兼容 app下面的fragmentActivity
        if (!(context instanceof FragmentActivity)) {
            AssistLogger.onPageStart(context, context.getClass().getSimpleName());
        }
        // 半兼容 end
    }

    /**
     * The fragment must be attached, since startPage calls getApplicationContext on its activity.
     * The page id is the fragment's simple class name, so pair this with onPause from the same
     * fragment.
     */
    public static void onResume(Fragment fragment) {
        startPage(fragment.getActivity(), fragment.getClass().getSimpleName());
    }

    public static void onResume(android.support.v4.app.Fragment fragment) {
        startPage(fragment.getActivity(), fragment.getClass().getSimpleName());
    }

    /**
     * Mirrors onResume(Activity) step for step, so the page id ended here matches the one started
     * there.
     */
    public static void onPause(Activity activity) {
        QHStatAgent.onPause(activity);
        // 半兼容 app下面的fragmentActivity
        if (!(activity instanceof FragmentActivity)) {
            QHStatAgent.onPageEnd(activity, activity.getClass().getSimpleName());
        }
        // 半兼容 end
        AssistLogger.onPause(activity);
        // 半兼容 app下面的fragmentActivity
        if (!(activity instanceof FragmentActivity)) {
            AssistLogger.onPageEnd(activity, activity.getClass().getSimpleName());
        }
        // 半兼容 end
    }

    public static void onPause(Fragment fragment) {
        endPage(fragment.getActivity(), fragment.getClass().getSimpleName());
    }

    public static void onPause(android.support.v4.app.Fragment fragment) {
        endPage(fragment.getActivity(), fragment.getClass().getSimpleName());
    }

    private static void startPage(Context context, String pageId) {
        QHStatAgent.onPageStart(context, pageId);
        // AssistLogger gets the application context here but the activity in endPage. QHStatAgent
        // gets the activity in both.
        AssistLogger.onPageStart(context.getApplicationContext(), pageId);
    }

    private static void endPage(Context context, String pageId) {
        QHStatAgent.onPageEnd(context, pageId);
        AssistLogger.onPageEnd(context, pageId);
    }

    private static void recordEvent(Context context, String eventName, @Nullable String attributeName, @Nullable String attributeValue) {
    }

    private static void countEvent(Context context, String key, @NonNull String extraName, @Nullable String extraValue) {
        HashMap<String, String> params = new HashMap<>();
        if (extraValue == null) {
            extraValue = "unknown";
        }
        // Each event carries exactly one parameter, keyed by the extra name. For example,
        // count(ctx, "hero_time", "save_number", "1") sends {"save_number":"1"} under hero_time.
        params.put(extraName, extraValue);
        QHStatAgent.onEvent(context, key, params);
    }

    private static void recordEvent(Context context, String eventName) {
    }

    private static void countSimple(Context context, String eventName) {
        QHStatAgent.onEvent(context, eventName);
    }

    public static Reporter getReporter() {
        return reporter;
    }

    /**
     * Drains both offline files. readRecords deletes each file after reading, so every record is
     * handled once. Count records arrive as 3 fields (event|key|value) or 1 field (event), while
     * calculate records arrive only as 3. Any other length is skipped; for example, a value
     * containing '|' splits into 4 fields.
     */
    public static void uploadLastLaunchReport() {
        PluginApplication appContext = AssistApplication.getAppContext();
        for (String[] record : OfflineReporter.readCountRecords(appContext)) {
            if (record.length == 3) {
                recordEvent(appContext, record[0], record[1], record[2]);
                continue;
            }
            if (record.length == 1) {
                recordEvent(appContext, record[0]);
            }
        }
        for (String[] record : OfflineReporter.readCalculateRecords(appContext)) {
            if (record.length == 3) {
                recordEvent(appContext, record[0], record[1], record[2]);
            }
        }
    }

    /**
     * Used outside the plugin process. Each callback becomes one AssistReport.count call with a
     * fixed event name and extra key, and nothing is written to disk.
     */
    static class OnlineReporter implements Reporter {

        @Override
        public void onSaveHeroTime() {
            AssistReport.count(AssistApplication.getAppContext(), "hero_time", "save_number", "1");
        }

        @Override
        public void onScriptEngineReady() {
            AssistReport.count(AssistApplication.getAppContext(), "script_start", "scriptstart_engine_success","ok");
        }

        @Override
        public void onScriptStartAttempt(String scriptId) {
            AssistReport.count(AssistApplication.getAppContext(), "script_start", "scriptstart_attempt",scriptId);
        }

        @Override
        public void onScriptStartSuccess(String scriptId) {
            AssistReport.count(AssistApplication.getAppContext(), "script_start", "scriptstart_success",scriptId);
        }

        @Override
        public void onScriptStop(String scriptId, long runningDurationInMillis) {
            // Here the script id is the parameter key and the run time is its value. For example,
            // script "s1" running 4500 ms sends {"s1":"4500"} under script_running.
            AssistReport.count(AssistApplication.getAppContext(), "script_running", scriptId, String.valueOf(runningDurationInMillis));
        }

        @Override
        public void count(String event, String k, String v) {
            Context app = AssistApplication.getAppContext();
            // With no key, v is ignored and a plain event is sent. With a key, a null v goes out
            // as "unknown".
            if (k == null) {
                AssistReport.count(app, event);
            } else {
                AssistReport.count(app, event, k, v);
            }
        }
    }

    /**
     * Used in the plugin process. Each event is sent to QHStatAgent at once and also appended as a
     * pipe-separated line to a file under the report path for uploadLastLaunchReport to replay:
     * counts go to one file, script run times to the other.
     */
    static class OfflineReporter implements Reporter {

        private static String countFilePath() {
            return GameDockFileUtils.getReportPath() + File.separator + "umeng_helper_count.dat";
        }

        private static String calculateFilePath() {
            return GameDockFileUtils.getReportPath() + File.separator + "umeng_helper_calculate.dat";
        }

        /**
         * Shared by every submit call. onNext runs on an IO scheduler thread and appends one line,
         * and write errors are caught and logged inside writeCount.
         */
        Observer<String> countObserver = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                writeCount(s);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        /**
         * Works like countObserver but appends to the calculate file; only onScriptStop subscribes
         * it.
         */
        Observer<String> calculateObserver = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                writeCalculate(s);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        /**
         * Returns at once, because the write happens later on an IO thread. Lines from submit
         * always go to the count file.
         */
        private void submit(String record) {
            Observable.just(record)
                    .observeOn(Schedulers.io())
                    .subscribe(countObserver);
        }

        private void writeCount(String line) {
            // The file is opened in append mode and closed after each line, so records from
            // earlier calls and launches pile up until readRecords deletes it.
            try (BufferedWriter output = new BufferedWriter(new FileWriter(countFilePath(), true))) {
                output.write(line);
                output.newLine();
                output.flush();
            } catch (Exception e) {
                Logger.ee(e);
            }
        }

        private void writeCalculate(String line) {
            try (BufferedWriter output = new BufferedWriter(new FileWriter(calculateFilePath(), true))) {
                output.write(line);
                output.newLine();
                output.flush();
            } catch (Exception e) {
                Logger.ee(e);
            }
        }

        static List<String[]> readCountRecords(Context context) {
            return readRecords(context, new File(countFilePath()));
        }

        static List<String[]> readCalculateRecords(Context context) {
            return readRecords(context, new File(calculateFilePath()));
        }

        /** 读取以竖线分隔的记录，读取后删除文件 **/
        static List<String[]> readRecords(Context context, File file) {
            List<String[]> result = new ArrayList<>();
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line;
                    // The do-while runs one last pass on the null that readLine returns at end of
                    // file, and TextUtils.isEmpty skips that null as well as blank lines. split
                    // takes a regex, so the pipe is escaped, and it drops trailing empty fields:
                    // "a|b|" gives 2 fields, not 3.
                    do {
                        line = br.readLine();
                        if (!TextUtils.isEmpty(line)) {
                            result.add(line.split("\\|"));
                        }
                    } while (line != null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The file is deleted in finally, so even a file that failed mid-read is
                    // removed and its unread lines are never replayed.
                    file.delete();
                }
            }
            return result;
        }

        @Override
        public void onSaveHeroTime() {
            count("hero_time", "save_number", "1");
            // OfflineReporter adds this trace action on top of the count; OnlineReporter sends
            // none.
            AssistLogger.onUserActivityTraceAction(
                    AssistApplication.getAppContext(), "Engine_herotime");
        }

        @Override
        public void onScriptEngineReady() {
            count("script_start", "scriptstart_engine_success","ok");
        }

        @Override
        public void onScriptStartAttempt(String scriptId) {
            count("script_start", "scriptstart_attempt",scriptId);
            AssistLogger.onUserActivityTraceAction(
                    AssistApplication.getAppContext(), "Engine_start_attempt", scriptId);
        }

        @Override
        public void onScriptStartSuccess(String scriptId) {
            count("script_start", "scriptstart_success",scriptId);
            AssistLogger.onUserActivityTraceAction(
                    AssistApplication.getAppContext(), "Engine_start_success", scriptId);
        }

        @Override
        public void onScriptStop(String scriptId, long runningDurationInMillis) {
            // The run time goes to the calculate file as, for example, "script_running|s1|4500".
            // It is also sent now with the script id as key, matching OnlineReporter.
            Observable.just("script_running|" + scriptId + "|" + runningDurationInMillis)
                    .observeOn(Schedulers.io())
                    .subscribe(calculateObserver);
            AssistReport.countEvent(
                    AssistApplication.getAppContext(), "script_running", scriptId, String.valueOf(runningDurationInMillis));
        }

        @Override
        public void count(String event, String k, String v) {
            // The file line has a single field only when both k and v are null. A null k with a
            // value writes "event|null|v", yet the stat send below checks only k, so it still
            // sends a plain event.
            if (k == null && v == null) {
                submit(event);
            } else {
                // 以竖线分隔各字段
                submit(event + "|" + k + "|" + v);
            }
            Context app = AssistApplication.getAppContext();
            if (k == null) {
                AssistReport.countSimple(app, event);
            } else {
                AssistReport.countEvent(app, event, k, v);
            }
        }
    }
}
