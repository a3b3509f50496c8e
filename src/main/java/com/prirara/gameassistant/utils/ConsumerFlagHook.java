/*
 * A process-wide singleton whose installHook runs its body only once: the first call marks it
 * installed and logs, and later calls return at once.
 */
package com.prirara.gameassistant.utils;

/**
 * The hook the GL screen path asks for, once per process, before the mirror display draws into
 * EglRender's SurfaceTexture. Its name points at the usage flags a buffer consumer reports to the
 * producer; this JVM host has no native buffer queue whose flags could be changed, so installing
 * it here only records, once, that it is installed.
 */
public class ConsumerFlagHook {

    private static final String TAG = "ConsumerFlagHook";
    private static final ConsumerFlagHook sInstance = new ConsumerFlagHook();

    private boolean mInstalled = false;

    public static ConsumerFlagHook getInstance() {
        return sInstance;
    }

    /**
     * synchronized makes the check and the set atomic, so two threads calling at the same moment
     * still log only once.
     */
    public synchronized void installHook() {
        if (mInstalled) {
            return;
        }
        mInstalled = true;
        Logger.d(TAG, "consumer flag hook installed");
    }
}
