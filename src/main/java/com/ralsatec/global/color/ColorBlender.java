/*
 * Interpolates linearly between two colors one RGB channel at a time. The setters and constructor
 * refresh the cached channel values through updateChannels, so blend only does arithmetic. The
 * alpha of both inputs is dropped, because Color.rgb builds an opaque color.
 */
package com.ralsatec.global.color;

import android.graphics.Color;

public class ColorBlender  {


    private int startColor;
    private int endColor;

    private int startRed;
    private int startBlue;
    private int startGreen;
    private int endRed;
    private int endBlue;
    private int endGreen;

    public ColorBlender(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        updateChannels();
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        updateChannels();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        updateChannels();
    }

    /**
     * Splits both endpoints into channels once per change, so repeated blend calls do not have to
     * extract them again.
     */
    private void updateChannels() {
        startRed = Color.red(startColor);
        startBlue = Color.blue(startColor);
        startGreen = Color.green(startColor);
        endRed = Color.red(endColor);
        endBlue = Color.blue(endColor);
        endGreen = Color.green(endColor);
    }

    public int blend(float interpolation) {
        // Adding 0.5 before the int cast rounds to the nearest value while the sum is
        // non-negative. For example, start red 0, end red 255 and interpolation 0.5 give 127.5 +
        // 0.5 = 128.
        int r = (int)(startRed + ((endRed - startRed) * interpolation + 0.5));
        int g = (int)(startGreen + ((endGreen - startGreen) * interpolation + 0.5));
        int b = (int)(startBlue + ((endBlue - startBlue) * interpolation + 0.5));
        return (int)Color.rgb(r, g, b);
    }
}
