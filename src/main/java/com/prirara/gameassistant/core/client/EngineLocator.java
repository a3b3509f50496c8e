/*
 * Reports the screen's size and rotation through one shared instance. The default display is
 * looked up afresh through the app context on every call, so results follow the current state.
 */
package com.prirara.gameassistant.core.client;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.prirara.gameassistant.Env.AppEnv;

/**
 * The engine's screen facts, read from the default Display.
 */
public class EngineLocator {

    private static final EngineLocator instance = new EngineLocator();

    public static EngineLocator getGEngineInstance() {
        return instance;
    }

    private Display getDisplay() {
        // Calls made before AssistApplication.onCreate get a null context here.
        WindowManager windowManager = (WindowManager) AppEnv.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    /**
     * @param real true for the display's real size, false for the app's area
     * @return {width, height}
     */
    public int[] getScreenSize(boolean real) {
        Point size = new Point();
        if (real) {
            getDisplay().getRealSize(size);
        } else {
            getDisplay().getSize(size);
        }
        // Width comes first. Both values follow the current rotation, so a 1080x2400 portrait
        // panel reports {2400, 1080} once turned to landscape.
        return new int[]{size.x, size.y};
    }

    /** The display's rotation (Surface.ROTATION_*). */
    public int getScreenDirection() {
        return getDisplay().getRotation();
    }
}
