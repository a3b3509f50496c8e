/*
 * Holds the host app id that AssistLogger puts in every log line; the last value set wins.
 */
package com.prirara.assist.logs;

public class LogConfig {

    private static String hostAppId;

    public static void setHostAppId(String appId) {
        hostAppId = appId;
    }

    static String getHostAppId() {
        return hostAppId;
    }
}
