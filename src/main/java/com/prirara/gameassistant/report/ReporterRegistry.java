/*
 * Keeps one process-wide Reporter; initialize replaces any earlier one while holding the class
 * lock.
 */
package com.prirara.gameassistant.report;

public class ReporterRegistry {

    private static Reporter reporter;

    public static synchronized void initialize(Reporter provider) {
        reporter = provider;
    }
}
