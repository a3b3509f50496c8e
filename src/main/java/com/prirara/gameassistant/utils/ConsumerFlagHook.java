package com.prirara.gameassistant.utils;

// TEMPORARY compile skeleton: the screen-capture helper replaces this file whole.
public class ConsumerFlagHook {

    private static final ConsumerFlagHook sInstance = new ConsumerFlagHook();

    public static ConsumerFlagHook getsInstance() {
        return sInstance;
    }

    public void installHook() {
    }
}
