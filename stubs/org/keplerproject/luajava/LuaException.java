package org.keplerproject.luajava;

/**
 * Stand-in for LuaJava's LuaException (the Lua work is done by luaj, see LuaState).
 */
public class LuaException extends Exception {

    public LuaException(String str) {
        super(str);
    }
}
