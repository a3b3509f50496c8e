/*
 * Checks BenefitsReporter's flags and its event calls. The first-use state lives under
 * benefits_first_use in the assist_prefs preferences, the script-first-start flag combines a
 * memory copy with a preference, and the report calls become QHStatAgent log messages whose
 * expected text event builds.
 */
package com.prirara.assist.data.report.benefits;

import static org.junit.Assert.*;

import android.content.Context;

import com.prirara.gameassistant.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BenefitsReporterTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * kv holds key, value pairs. The expected text follows HashMap's toString order, so the
     * assertions hold only when the reporter logs a map with the same pairs.
     */
    private static String event(String id, String... kv) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return "onEvent " + id + " " + params;
    }

    @Test
    public void firstUseFlagIsKeptAndEventsCarryTheGivenArguments() {
        assertTrue(BenefitsReporter.isFirstTimeUse());
        BenefitsReporter.setFirstTimeUse(false);
        assertFalse(app.getSharedPreferences("assist_prefs", 0).getBoolean("benefits_first_use", true));
        assertFalse(BenefitsReporter.isFirstTimeUse());

        ShadowLog.clear();
        // Empty and null arguments leave their keys out of the event, as the expected messages
        // show.
        BenefitsReporter.reportReceiveNew("receive", "open", "top", "com.example.game", "", null, "1");
        BenefitsReporter.reportSeek("seek", "find", "2", null, "timeout", "900", "");
        assertEquals(event("receive", "action", "open", "sort", "top", "pkgname", "com.example.game", "isFirst", "1"),
                ShadowLog.getLogsForTag("QHStatAgent").get(0).msg);
        assertEquals(event("seek", "action", "find", "label", "2", "errorcode", "timeout", "seektime", "900"),
                ShadowLog.getLogsForTag("QHStatAgent").get(1).msg);
    }

    @Test
    public void onlyATrueFirstStartIsCached() {
        // The first memory set leaves the flag true and the preference set keeps it true, but a
        // second memory set turns it false; writing true straight into the preference makes it
        // true again.
        BenefitsReporter.setBenefitsScriptFirstStartMem();
        assertTrue(BenefitsReporter.isBenefitsScriptFirstStart());
        BenefitsReporter.setBenefitsScriptFirstStartSP();
        assertTrue(BenefitsReporter.isBenefitsScriptFirstStart());
        BenefitsReporter.setBenefitsScriptFirstStartMem();
        assertFalse(BenefitsReporter.isBenefitsScriptFirstStart());
        SpUtils.setParam(app, "benefits_script_first_start", true);
        assertTrue(BenefitsReporter.isBenefitsScriptFirstStart());
    }
}
