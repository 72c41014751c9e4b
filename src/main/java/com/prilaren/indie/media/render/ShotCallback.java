/*
 * Receives a captured frame as a Bitmap through onShot.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;

public interface ShotCallback {
    void onShot(Bitmap bitmap);
}
