/*
 * Writes a parsed color's red, green and blue as 0..1 floats into three array slots from
 * startIndex, dropping alpha; e.g. #FF8000 gives 1.0, about 0.502, and 0.0.
 */
package com.prilaren.indie.util;

import android.graphics.Color;

public class ColorUtil {

    public static void parseColorInto(float[] target, int startIndex, String colorValue) {
        if (target == null || startIndex + 3 > target.length) {
            return;
        }
        int color = Color.parseColor(colorValue);
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = (color & 0xFF) >> 0;
        target[startIndex] = r / 255.0f;
        target[startIndex + 1] = g / 255.0f;
        target[startIndex + 2] = b / 255.0f;
    }

}
