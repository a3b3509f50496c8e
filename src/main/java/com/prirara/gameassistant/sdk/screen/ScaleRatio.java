/*
 * Shared holder for the X and Y factors that turn script coordinates into screen coordinates. Both
 * are 1 as constructed, so a script point (100, 200) maps to (100, 200).
 */
package com.prirara.gameassistant.sdk.screen;

/**
 * Ratio from script coordinates to screen coordinates.
 */
public class ScaleRatio {

    private static final ScaleRatio instance = new ScaleRatio();

    private double scaleRatioX = 1;
    private double scaleRatioY = 1;

    public static ScaleRatio getInstance() {
        return instance;
    }

    public double getScaleRatioX() {
        return scaleRatioX;
    }

    public double getScaleRatioY() {
        return scaleRatioY;
    }
}
