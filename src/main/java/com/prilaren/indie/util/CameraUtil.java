/*
 * Camera setup helpers for the legacy Camera API: a preview size chosen by ratio, display
 * orientation from screen rotation, a preview pixel format, and a touch point mapped to a weighted
 * focus area.
 */
package com.prilaren.indie.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.prilaren.indie.App;

import java.util.List;

public class CameraUtil {

    public static Camera.Size getPreviewSize(Camera.Parameters parameters, float targetRatio) throws Exception {
        Camera.Size size = null;
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size previewSize : supportedPreviewSizes) {
            // The ratio tested is height over width, so a portrait target such as 9/16 = 0.5625
            // matches a 1920×1080 size; among matches the widest wins.
            if (Math.abs(targetRatio - previewSize.height * 1.0f / previewSize.width) < 0.001f) {
                if (size == null || previewSize.width > size.width) {
                    size = previewSize;
                }
            }
        }

        if (size != null) {
            return size;
        } else {
            // Without a ratio match, fall back to the preferred video size, then the first
            // supported one, else null.
            size = parameters.getPreferredPreviewSizeForVideo();
            if (size == null && supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
                size = supportedPreviewSizes.get(0);
            }
        }

        return size;
    }

    public static void setCameraOrientation(Camera camera) throws Exception {
        WindowManager wm = (WindowManager) App.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Rotation 0 maps to 90 degrees and 270 to 180; other rotations leave the display
        // orientation as it was.
        if (display.getRotation() == Surface.ROTATION_0) {
            camera.setDisplayOrientation(90);
        } else if (display.getRotation() == Surface.ROTATION_270) {
            camera.setDisplayOrientation(180);
        }
    }

    public static int setPreviewFormat(Camera.Parameters parameters) {
        int previewFormat;
        // Build properties matching these emulator-like patterns get YV12 and all others NV21; the
        // chosen format is set on parameters and returned.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)) {
            previewFormat = ImageFormat.YV12;
        } else {
            previewFormat = ImageFormat.NV21;
        }
        parameters.setPreviewFormat(previewFormat);
        return previewFormat;
    }

    public static Camera.Area getFocusArea(float x, float y, int viewHeight, int viewWidth, float scale) {
        int areaSize = (int) (200 * scale);
        // Touch position is scaled to -1000..1000 and shifted by half the square's side; e.g. x
        // 540 in a 1080-wide view gives left -100 and right 100 at scale 1.
        int left = clamp((int) (x / viewWidth * 2000 - 1000) - areaSize / 2, -1000, 1000);
        int top = clamp((int) (y / viewHeight * 2000 - 1000) - areaSize / 2, -1000, 1000);
        // Right and bottom are clamped after adding the side, so near the far edge the square
        // shrinks; centered at 1000 it spans 900..1000.
        int right = clamp(left + areaSize, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Camera.Area(new Rect(left, top, right, bottom), 800);
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

}
