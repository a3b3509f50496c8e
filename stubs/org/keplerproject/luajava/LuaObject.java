package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

/**
 * Stand-in for LuaJava's LuaObject: one Lua value (a luaj LuaValue), read as the C API's
 * lua_is* and lua_to* would read it.
 */
public class LuaObject {

    final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    public boolean isNil() {
        return value.isnil();
    }

    public boolean isBoolean() {
        return value.isboolean();
    }

    /** Numbers and numeric strings, as lua_isnumber. */
    public boolean isNumber() {
        return value.isnumber();
    }

    /** Strings and numbers, as lua_isstring. */
    public boolean isString() {
        return value.isstring();
    }

    public boolean isTable() {
        return value.istable();
    }

    public boolean isFunction() {
        return value.isfunction();
    }

    public boolean isUserdata() {
        return value.isuserdata();
    }

    /**
     * Any userdata counts as a Java object here, whereas LuaJava's isJavaObject also requires the
     * userdata to be one of its own Java object wrappers.
     */
    public boolean isJavaObject() {
        return value.isuserdata();
    }

    public boolean getBoolean() {
        return value.toboolean();
    }

    /** 0 for what is not a number, as lua_tonumber. */
    public double getNumber() {
        return value.todouble();
    }

    /** null for what is not a string or number, as lua_tostring. */
    public String getString() {
        return value.isstring() ? value.tojstring() : null;
    }

    /** t[index]; indexing what is not a table raises a Lua error. */
    public LuaObject getField(int index) {
        return new LuaObject(value.get(index));
    }
}
