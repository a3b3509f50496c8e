/*
 * Hands game data to the app as a broadcast whose action is EVENT, carrying the caller's action
 * string and map as extras.
 */
package com.prirara.gameassistant.core.ghost.handle;

import android.content.Intent;

import com.prirara.gameassistant.Env.AppEnv;

import java.util.HashMap;

/**
 * Hands game data to the app as a broadcast with the data's action and map.
 */
public class GameDataAcquireHandle {

    public static final String EVENT = "action_acquire_game_data";

    public void addGameData(String action, HashMap data) {
        Intent intent = new Intent(EVENT);
        intent.putExtra("action", action);
        // HashMap is Serializable, so the map travels as a serializable extra; its values must be
        // serializable too, or parceling the intent fails.
        intent.putExtra("data", data);
        AppEnv.getContext().sendBroadcast(intent);
    }
}
