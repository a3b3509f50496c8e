package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Stand-in for LuaJava's JavaFunction: a Java function callable from Lua. Registered as a luaj
 * function that lays out the C API's stack for the call - slot 1 the function, then the
 * arguments - runs execute() and returns the top values it says it pushed.
 */
public abstract class JavaFunction {

    /** Key of the state in LuaStateFactory. */
    protected final AtomicInteger mLuaStateCPoniter;

    public JavaFunction(LuaState L) {
        mLuaStateCPoniter = new AtomicInteger(L.key);
    }

    /** Returns how many values it pushed as results. */
    public abstract int execute() throws LuaException;

    /** The value in the absolute stack slot idx. */
    public LuaObject getParam(int idx) {
        return LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).getLuaObject(idx);
    }

    public void register(String name) throws LuaException {
        final LuaState L = LuaStateFactory.getExistingState(mLuaStateCPoniter.get());
        L.globals.set(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> outer = L.stack;
                L.stack = new ArrayList<>();
                L.stack.add(this);
                for (int i = 1; i <= args.narg(); i++) {
                    L.stack.add(args.arg(i));
                }
                try {
                    int n = execute();
                    int top = L.stack.size();
                    return LuaValue.varargsOf(L.stack.subList(top - n, top).toArray(new LuaValue[n]));
                } catch (LuaException e) {
                    throw new LuaError(e.getMessage());
                } finally {
                    L.stack = outer;
                }
            }
        });
    }
}
