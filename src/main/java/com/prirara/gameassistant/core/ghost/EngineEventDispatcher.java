/*
 * Maps event names to handle objects; the map is filled once when the class loads, and its only
 * entry is the game-data handle under its EVENT name.
 */
package com.prirara.gameassistant.core.ghost;

import com.prirara.gameassistant.core.ghost.handle.GameDataAcquireHandle;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's event handles, by event name.
 */
public class EngineEventDispatcher {

    private static final Map<String, Object> handles = new HashMap<>();

    static {
        handles.put(GameDataAcquireHandle.EVENT, new GameDataAcquireHandle());
    }

    public static Object getEventHandle(String eventName) {
        // Unknown names give null, and callers receive Object and must cast it.
        return handles.get(eventName);
    }
}
