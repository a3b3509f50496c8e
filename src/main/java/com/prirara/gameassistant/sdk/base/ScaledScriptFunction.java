/*
 * Adds scaling of script coordinates by the ratios held in the ScaleRatio singleton.
 */
package com.prirara.gameassistant.sdk.base;

import com.prirara.gameassistant.sdk.screen.ScaleRatio;

import org.keplerproject.luajava.LuaState;

/**
 * Scaled Script Function
 *
 */
public abstract class ScaledScriptFunction extends BaseScriptFunction {

    public ScaledScriptFunction(LuaState luaState){
        super(luaState);
    }

    /**
     * Multiplies, then truncates, e.g. 101 with a ratio of 1.5 gives 151.
     */
    protected int scaleX(int x) {
        return (int)(x * ScaleRatio.getInstance().getScaleRatioX());
    }

    protected int scaleY(int y) {
        return (int)(y * ScaleRatio.getInstance().getScaleRatioY());
    }

}
