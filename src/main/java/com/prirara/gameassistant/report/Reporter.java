/*
 * Callbacks that the script and game features report through: engine readiness, a script's start
 * attempt, its success and its stop with the run time in milliseconds, plus a generic event
 * counter.
 */
package com.prirara.gameassistant.report;

public interface Reporter {

    void onSaveHeroTime();

    void onScriptEngineReady();

    void onScriptStartAttempt(String scriptId);

    void onScriptStartSuccess(String scriptId);

    void onScriptStop(String scriptId, long runningDurationInMillis);

    void count(String event, String k, String v);
}
