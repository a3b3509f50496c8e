/*
 * Reports benefits-feature events to QHStatAgent and keeps first-use flags through SpUtils. The
 * two report methods build a string map from whichever arguments are non-empty and send it as one
 * event whose id is the flow argument. Both stored flags default to true while unset, and the
 * script flag is also cached in memory by isBenefitsScriptFirstStart.
 */
package com.prirara.assist.data.report.benefits;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.prirara.gameassistant.Env.AppEnv;
import com.prirara.gameassistant.utils.SpUtils;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;

public class BenefitsReporter {

    /**
     * Returns true until setFirstTimeUse(false) has stored otherwise.
     */
    public static boolean isFirstTimeUse() {
        return (boolean) SpUtils.getParam(AppEnv.getContext(), "benefits_first_use", true);
    }

    public static void setFirstTimeUse(boolean isFirstTime) {
        SpUtils.setParam(AppEnv.getContext(), "benefits_first_use", isFirstTime);
    }

    public static void reportReceiveNew(
            String flow,
            String action,
            String sort,
            String pkgName,
            String duration,
            String mode,
            String userTag) {
        // Null or empty arguments are left out of the map.
        HashMap<String, String> kvParam = new HashMap<>();
        // flow becomes the event id and is not put in the map. pkgName, mode and userTag go under
        // the keys pkgname, model and isFirst. If every optional argument is empty, an event with
        // an empty map is still sent.
        if (!TextUtils.isEmpty(action)) {
            kvParam.put("action", action);
        }
        if (!TextUtils.isEmpty(sort)) {
            kvParam.put("sort", sort);
        }
        if (!TextUtils.isEmpty(pkgName)) {
            kvParam.put("pkgname", pkgName);
        }
        if (!TextUtils.isEmpty(duration)) {
            kvParam.put("duration", duration);
        }
        if (!TextUtils.isEmpty(mode)) {
            kvParam.put("model",mode);  //模式
        }
        if (!TextUtils.isEmpty(userTag)) {
            kvParam.put("isFirst",userTag);  //标示用户是否为首次使用
        }
        recordEvent(AppEnv.getContext(), flow, kvParam);
        reportEvent(AppEnv.getContext(), flow, kvParam);
    }

    public static void reportSeek(String flow,
                                  String event,
                                  String times,
                                  String from,
                                  String errType,
                                  String seekTime,
                                  String userTag) {
        // Same rule as reportReceiveNew: times→"label", from→"sort", errType→"errorcode".
        HashMap<String, String> kvParam = new HashMap<>();
        if (!TextUtils.isEmpty(event)) {
            kvParam.put("action", event);
        }
        if (!TextUtils.isEmpty(times)) {
            kvParam.put("label", times);
        }
        if (!TextUtils.isEmpty(from)) {
            kvParam.put("sort", from);
        }
        if (!TextUtils.isEmpty(errType)) {
            kvParam.put("errorcode", errType);  //错误原因
        }
        if (!TextUtils.isEmpty(seekTime)) {
            kvParam.put("seektime",seekTime);
        }
        if (!TextUtils.isEmpty(userTag)) {
            kvParam.put("isFirst",userTag);  //标示用户是否为首次使用
        }
        recordEvent(AppEnv.getContext(), flow, kvParam);
        reportEvent(AppEnv.getContext(), flow, kvParam);
    }

    public static void setBenefitsScriptFirstStartMem() {
        firstStartCache = false;
    }

    public static void setBenefitsScriptFirstStartSP() {
        SpUtils.setParam(AppEnv.getContext(), "benefits_script_first_start", false);
    }

    private static boolean firstStartCache = false;

    /**
     * The cache short-circuits only when it holds true, so a false result is re-read on every
     * call. Trace: with the key unset, true is returned and cached. After
     * setBenefitsScriptFirstStartSP it still returns true until setBenefitsScriptFirstStartMem
     * clears the cache, and the next call then reads the stored false.
     */
    public static boolean isBenefitsScriptFirstStart() {
        if (firstStartCache) {
            return firstStartCache;
        }

        firstStartCache = (boolean) SpUtils.getParam(
                AppEnv.getContext(), "benefits_script_first_start", true);
        return firstStartCache;
    }

    private static void recordEvent(Context context, String id, @Nullable HashMap<String, String> params) {
    }

    private static void reportEvent(Context context, String id, @Nullable HashMap<String, String> params) {
        if (params != null) {
            QHStatAgent.onEvent(context, id, params);
        }
    }
}
