/*
 * LuaException subtype carrying a message, declared by script functions' execute methods.
 */
package com.prirara.gameassistant.sdk.base;

import org.keplerproject.luajava.LuaException;

public class ScriptException extends LuaException {

    public ScriptException(String msg) {
        super(msg);
    }
}
