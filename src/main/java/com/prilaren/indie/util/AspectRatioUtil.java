/*
 * Builds a rectangle of a target width-to-height ratio centered on a width × height area. Fit
 * variants widen or heighten it past the area's edges, and crop variants cut it down inside them.
 * Both keep the full area when the ratio is within tolerance.
 */
package com.prilaren.indie.util;

import android.graphics.Rect;

public class AspectRatioUtil {

    public static Rect getFitRect(int width, int height, float expectedRatio) {
        return getFitRectWithTolerance(width, height, expectedRatio, 0.0f);
    }

    public static Rect getFitRectWithTolerance(int width, int height, float expectedRatio, float ratioTolerance) {
        float ratio = width * 1.0f / height;
        Rect rect;
        if (Math.abs(ratio - expectedRatio) <= ratioTolerance) {
            rect = new Rect(0, 0, width, height);
        } else if (ratio < expectedRatio) {
            // Too narrow, so widen and center, which makes left negative; e.g. 100×100 at ratio 2
            // gives (-50, 0, 150, 100).
            int w = (int) (height * expectedRatio);
            int l = (int) ((w - width) / -2.0f);
            rect = new Rect(l, 0, l + w, height);
        } else if (ratio > expectedRatio){
            int h = (int) (width / expectedRatio);
            int t = (int) ((h - height) / -2.0f);
            rect = new Rect(0, t, width, t + h);
        } else {
            // Reached when no comparison holds, such as a NaN ratio from a zero width and height.
            rect = new Rect(0, 0, width, height);
        }
        return rect;
    }

    public static Rect getCropRect(int width, int height, float expectedRatio) {
        return getCropRectWithTolerance(width, height, expectedRatio, 0.0f);
    }

    public static Rect getCropRectWithTolerance(int width, int height, float expectedRatio, float ratioTolerance) {
        float ratio = width * 1.0f / height;
        Rect rect;
        if (Math.abs(ratio - expectedRatio) <= ratioTolerance) {
            rect = new Rect(0, 0, width, height);
        } else if (ratio < expectedRatio) {
            // Crop keeps the width and trims the height evenly; e.g. 100×100 at ratio 2 gives (0,
            // 25, 100, 75).
            int h = (int) (width / expectedRatio);
            int t = (int) ((height - h) / 2.0f);
            rect = new Rect(0, t, width, t + h);
        } else if (ratio > expectedRatio){
            int w = (int) (height * expectedRatio);
            int l = (int) ((width - w) / 2.0f);
            rect = new Rect(l, 0, l + w, height);
        } else {
            rect = new Rect(0, 0, width, height);
        }
        return rect;
    }
}
