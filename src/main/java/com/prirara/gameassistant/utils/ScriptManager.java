package com.prirara.gameassistant.utils;

import java.io.File;

/**
 * Runs a script file and knows which one is running.
 */
public class ScriptManager {

    private static final ScriptManager instance = new ScriptManager();

    private volatile File script;

    public static ScriptManager getInstance() {
        return instance;
    }

    /** The running script's file. */
    public File getScript() {
        return script;
    }
}
