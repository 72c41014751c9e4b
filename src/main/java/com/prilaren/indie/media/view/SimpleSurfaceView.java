/*
 * A CameraBridgeViewBase whose camera hooks do nothing, so the OpenCV base class drives only its
 * surface lifecycle and connectCamera always reports success without opening a camera. The surface
 * callbacks pass through to the base class while recording in surfaceGone whether the surface
 * exists, and setViewListener adds further SurfaceHolder callbacks to the same holder.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.opencv.android.CameraBridgeViewBase;

public class SimpleSurfaceView extends CameraBridgeViewBase implements SurfaceHolder.Callback {

    /**
     * Starts true, is cleared by surfaceCreated and set again by surfaceDestroyed.
     */
    private boolean surfaceGone = true;

    public SimpleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleSurfaceView(Context context) {
        this(context, null);
    }

    public void setViewListener(SurfaceHolder.Callback listener) {
        getHolder().addCallback(listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        surfaceGone = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        surfaceGone = true;
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        return true;
    }

    @Override
    protected void disconnectCamera() {
    }
}
