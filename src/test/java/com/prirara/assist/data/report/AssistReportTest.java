/*
 * Tests AssistReport under Robolectric by reading what reaches the logs: each statistics call
 * shows up as a message under the QHStatAgent tag, and local traces show up under AssistLogger, so
 * every test compares joined log messages. setUp routes the io scheduler to the calling thread so
 * that offline file writes finish before the assertions run, and it clears the log; tearDown
 * restores the scheduler. pluginProcessReporter changes the process name and runs init again,
 * which is how a test reaches the offline reporter. The offline reporter's count and calculate
 * files are then read back line by line.
 */
package com.prirara.assist.data.report;

import static com.prirara.assist.utils.ProcessUtils.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.prirara.assist.AssistApplication;
import com.prirara.gameassistant.report.Reporter;
import com.prirara.gameassistant.utils.GameDockFileUtils;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AssistReportTest {

    public static class PageA extends android.app.Fragment {}

    public static class PageB extends android.support.v4.app.Fragment {}

    private final AssistApplication app = (AssistApplication) RuntimeEnvironment.getApplication();
    /**
     * The offline reporter's two record files in the report directory. count holds event lines
     * with up to three pipe-separated fields, and calculate holds event|key|value lines, as traced
     * in onlineReportsAtOnceAndOfflineAlsoWritesLines.
     */
    private final File count = new File(GameDockFileUtils.getReportPath(), "umeng_helper_count.dat");
    private final File calculate = new File(GameDockFileUtils.getReportPath(), "umeng_helper_calculate.dat");

    @Before
    public void setUp() {
        // The file writes run on the io scheduler; here they run on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Passing null removes the handler, so later tests get the real io scheduler again.
        RxJavaPlugins.setIoSchedulerHandler(null);
    }

    /**
     * Joins one tag's messages with commas after dropping the host prefix, so an assertion
     * compares a single string; an empty log gives the empty string.
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg.replace("host=com.prirara.assist ", ""))
                .collect(Collectors.joining(","));
    }

    /**
     * init picks the reporter from the process name, so the name must be set first. Clearing the
     * log afterwards keeps init's own messages out of the assertions.
     */
    private Reporter pluginProcessReporter() {
        ShadowApplication.setProcessName("com.prirara.assist:Plugin1");
        AssistReport.init(app);
        ShadowLog.clear();
        return AssistReport.getReporter();
    }

    @Test
    public void initPicksTheReporterPerProcessAndSendsUndeliverableErrors() {
        // The default process name gives the online reporter, and a name ending in :Plugin1 gives
        // the offline one.
        assertTrue(AssistReport.getReporter() instanceof AssistReport.OnlineReporter);
        assertTrue(pluginProcessReporter() instanceof AssistReport.OfflineReporter);
        // An error emitted after completion has no subscriber left, so RxJava passes it to the
        // global error handler wrapped in UndeliverableException; the log shows that init
        // installed a handler that sends it as onError.
        Observable.create(e -> {
            e.onComplete();
            e.onError(new IOException("lost"));
        }).subscribe();
        String sent = logs("QHStatAgent");
        assertTrue(sent, sent.startsWith("onError io.reactivex.exceptions.UndeliverableException")
                && sent.endsWith("java.io.IOException: lost"));
    }

    @Test
    public void countAndStatusReachTheStatisticsAgent() {
        AssistReport.count(app, "open");
        AssistReport.count(app, "tab", "name", "home");
        AssistReport.count(app, "tab", "name");
        // A key with no value is sent with the value unknown. status sends its number both as the
        // param and as the event value, giving play {play=30} 30.
        AssistReport.status(app, "play", 30);
        assertEquals("onEvent open,onEvent tab {name=home},onEvent tab {name=unknown},onEvent play {play=30} 30",
                logs("QHStatAgent"));
    }

    @Test
    public void pagesOfActivitiesAndFragmentsAreTracked() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentActivity support = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageA a = new PageA();
        plain.getFragmentManager().beginTransaction().add(a, "a").commitNow();
        PageB b = new PageB();
        support.getSupportFragmentManager().beginTransaction().add(b, "b").commitNow();
        ShadowLog.clear();
        // A plain Activity logs onResume and onPageStart, while a FragmentActivity logs only
        // onResume and leaves page tracking to its fragments; fragments of both kinds log page
        // starts.
        AssistReport.onResume(plain);
        AssistReport.onResume(support);
        AssistReport.onResume(a);
        AssistReport.onResume(b);
        // Every page_end traces duration=250, which shows the duration is measured from the
        // matching onResume.
        SystemClock.sleep(250);
        AssistReport.onPause(plain);
        AssistReport.onPause(support);
        AssistReport.onPause(a);
        AssistReport.onPause(b);
        assertEquals("onResume Activity,onPageStart Activity,onResume FragmentActivity,onPageStart PageA,"
                + "onPageStart PageB,onPause Activity,onPageEnd Activity,onPause FragmentActivity,onPageEnd PageA,"
                + "onPageEnd PageB", logs("QHStatAgent"));
        assertEquals("resume Activity,page_start Activity,resume FragmentActivity,page_start PageA,page_start PageB,"
                + "pause Activity,page_end Activity duration=250,pause FragmentActivity,page_end PageA duration=250,"
                + "page_end PageB duration=250", logs("AssistLogger"));
    }

    @Test
    public void onlineReportsAtOnceAndOfflineAlsoWritesLines() throws Exception {
        // The online reporter only sends, so neither file exists after a stop.
        AssistReport.getReporter().onScriptStop("s1", 1500);
        assertEquals("onEvent script_running {s1=1500}", logs("QHStatAgent"));
        assertFalse(count.exists() || calculate.exists());

        Reporter offline = pluginProcessReporter();
        offline.onSaveHeroTime();
        offline.onScriptStartAttempt("s1");
        offline.onScriptStop("s1", 1500);
        // With both extras null, the count line and the event hold just the id. A stop goes to the
        // calculate file, not to count, and only hero time and the start attempt leave an
        // AssistLogger trace.
        offline.count("ev", null, null);
        assertEquals(List.of("hero_time|save_number|1", "script_start|scriptstart_attempt|s1", "ev"),
                Files.readAllLines(count.toPath()));
        assertEquals(List.of("script_running|s1|1500"), Files.readAllLines(calculate.toPath()));
        assertEquals("onEvent hero_time {save_number=1},onEvent script_start {scriptstart_attempt=s1},"
                + "onEvent script_running {s1=1500},onEvent ev", logs("QHStatAgent"));
        assertEquals("trace Engine_herotime,trace Engine_start_attempt extra=s1", logs("AssistLogger"));
    }

    @Test
    public void lastLaunchReportIsReadOnceAndDeleted() throws Exception {
        Files.write(count.toPath(), List.of("open", "", "tab|name|home", "tab|name|"));
        Files.write(calculate.toPath(), List.of("script_running|s1|1500"));
        // The count file also holds a blank line and a two-field line; the read must get past
        // them, and both files are gone afterwards.
        AssistReport.uploadLastLaunchReport();
        assertFalse(count.exists() || calculate.exists());
    }

    @Test
    public void nullExtraValueIsSentAsUnknownAndATrailingEmptyFieldLeavesTwoFields() throws Exception {
        // A null value goes out as unknown in the event but is written to the file as the text
        // null.
        pluginProcessReporter().count("ev", "k", null);
        assertEquals("onEvent ev {k=unknown}", logs("QHStatAgent"));
        assertEquals(List.of("ev|k|null"), Files.readAllLines(count.toPath()));
        // uploadLastLaunchReport takes 1- and 3-field count lines only.
        Files.write(count.toPath(), List.of("open", "", "tab|name|home", "tab|name|"));
        // open gives 1 field, the empty line gives no record, tab|name|home gives 3, and tab|name|
        // gives 2 because its trailing empty field is dropped.
        assertEquals(List.of(1, 3, 2), AssistReport.OfflineReporter.readCountRecords(app).stream()
                .map(r -> r.length).collect(Collectors.toList()));
    }

    @Test
    public void processInitializerRunsInTheMainPluginManagerAndPushProcessesOnly() {
        // Each assertion's message is the suffix, so a failure names the process it ran under.
        String[] suffixes = {"", ":PluginManagerService", ":UmengPush", ":Plugin1", ":other"};
        for (int i = 0; i < suffixes.length; i++) {
            ShadowApplication.setProcessName("com.prirara.assist" + suffixes[i]);
            ProcessInitializer.init();
            // Only the first three names answer true to one of the process checks; the loop
            // asserts exactly that split at i < 3.
            assertEquals(suffixes[i], i < 3, isMainUIProcess() || isPluginManagerService() || isUmengPushProcess());
        }
    }
}
