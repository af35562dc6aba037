/*
 * Builds a two-colour LinearGradient and keeps both colours in final fields. The getters return
 * those colours unchanged, so a caller can build another gradient with the same colours over
 * different coordinates.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.graphics.LinearGradient;
import android.graphics.Shader;

/**
 * A two-colour linear gradient that remembers its colours, so Plot can stretch the same colours
 * over the part of a bar that it draws.
 */
public class GradientShader extends LinearGradient {
    private final int startColor;
    private final int endColor;

    public GradientShader(float x0, float y0, float x1, float y1, int startColor, int endColor, Shader.TileMode tile) {
        super(x0, y0, x1, y1, startColor, endColor, tile);
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}
