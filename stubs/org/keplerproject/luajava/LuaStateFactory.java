package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LuaJava's LuaStateFactory: keeps every state made under an int key (what LuaJava
 * keys by the C pointer), so a JavaFunction can find its state again.
 */
public final class LuaStateFactory {

    /**
     * States are never removed here, whereas LuaJava removes a state when it is closed.
     */
    private static final List<LuaState> states = new ArrayList<>();

    public static synchronized LuaState newLuaState() {
        LuaState L = new LuaState(states.size());
        states.add(L);
        return L;
    }

    public static synchronized LuaState getExistingState(int key) {
        return states.get(key);
    }
}
