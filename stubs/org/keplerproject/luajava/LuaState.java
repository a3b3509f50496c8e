package org.keplerproject.luajava;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

/**
 * Stand-in for LuaJava's LuaState, handing the Lua work to luaj (org.luaj:luaj-jse). The C API's
 * stack is modelled by a list that JavaFunction sets up for each call; indexes are 1-based from
 * the bottom or negative from the top, as in the C API.
 */
public class LuaState {

    final int key;
    final Globals globals = new Globals();
    ArrayList<LuaValue> stack = new ArrayList<>();

    LuaState(int key) {
        this.key = key;
        LoadState.install(globals);
        LuaC.install(globals);
    }

    /**
     * The debug library is not opened here, whereas LuaJava's openLibs calls luaL_openlibs, which
     * opens it.
     */
    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
    }

    /** Runs a Lua file; on an error pushes its message and returns 1, else returns 0. */
    public int LdoFile(String fileName) {
        try {
            globals.loadfile(fileName).call();
            return 0;
        } catch (LuaError e) {
            pushString(e.getMessage());
            return 1;
        }
    }

    private LuaValue at(int idx) {
        int i = idx < 0 ? stack.size() + idx : idx - 1;
        return i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    public int getTop() {
        return stack.size();
    }

    public LuaObject getLuaObject(int idx) {
        return new LuaObject(at(idx));
    }

    public String toString(int idx) {
        return getLuaObject(idx).getString();
    }

    public void pop(int n) {
        stack.subList(stack.size() - n, stack.size()).clear();
    }

    public void pushNil() {
        stack.add(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushNumber(double d) {
        stack.add(LuaValue.valueOf(d));
    }

    public void pushInteger(int i) {
        stack.add(LuaValue.valueOf(i));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushString(byte[] bytes) {
        stack.add(LuaString.valueOf(bytes));
    }

    /** A LuaObject pushes its value; other objects as luaj coerces them. */
    public void pushObjectValue(Object obj) throws LuaException {
        // A JavaFunction is coerced to plain userdata here, which Lua cannot call, whereas
        // LuaJava's pushObjectValue pushes it as a callable function.
        stack.add(obj instanceof LuaObject ? ((LuaObject) obj).value : CoerceJavaToLua.coerce(obj));
    }

    public void newTable() {
        stack.add(new LuaTable());
    }

    /** t[k] = v, t at idx, v on top and k below it; pops k and v. */
    public void setTable(int idx) {
        LuaValue t = at(idx);
        t.set(at(-2), at(-1));
        pop(2);
    }

    /** lua_next: pops a key, pushes the next key and value of the table at idx; 0 at the end. */
    public int next(int idx) {
        LuaValue t = at(idx);
        LuaValue k = at(-1);
        pop(1);
        Varargs n = t.next(k);
        if (n.arg1().isnil()) {
            return 0;
        }
        stack.add(n.arg1());
        stack.add(n.arg(2));
        return 1;
    }

    /** lua_error: raises the value on top as the Lua error. */
    public void error() {
        throw new LuaError(at(-1));
    }
}
