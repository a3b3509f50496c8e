/*
 * Runs a Lua script file in a fresh LuaState with the standard libraries and the three Tf
 * functions registered. It also remembers the last file passed in, so other code can find that
 * script's folder.
 */
package com.prirara.gameassistant.utils;

import com.prirara.gameassistant.sdk.function.tf.TfClassifyFunction;
import com.prirara.gameassistant.sdk.function.tf.TfCloseFunction;
import com.prirara.gameassistant.sdk.function.tf.TfInitFunction;

import java.io.File;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Runs a script file and knows which one is running.
 */
public class ScriptManager {

    private static final ScriptManager instance = new ScriptManager();

    /**
     * Volatile so that threads other than the one running the script see the current file. It is
     * set before the run, so it is already known while the script executes.
     */
    private volatile File script;

    public static ScriptManager getInstance() {
        return instance;
    }

    /** The running script's file. */
    public File getScript() {
        return script;
    }

    /**
     * Runs the script in a new Lua state with the standard libraries and the script functions.
     * @return null, or the script's error message
     */
    public String runScript(File file) {
        script = file;
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        registerFunctions(L);
        // LdoFile blocks until the script finishes; 0 means the script loaded and ran without
        // error.
        if (L.LdoFile(file.getPath()) == 0) {
            return null;
        }
        // On failure the error message sits on top of the stack and is read at index -1.
        Logger.e("ScriptManager", "[ScriptManager|runScript] error:" + L.toString(-1));
        return L.toString(-1);
    }

    /** Registers the functions a script can call. */
    protected void registerFunctions(LuaState L) {
        // Protected, so a subclass can change the set of functions a script sees.
        new TfInitFunction(L).registerToEngine();
        new TfClassifyFunction(L).registerToEngine();
        new TfCloseFunction(L).registerToEngine();
    }
}
