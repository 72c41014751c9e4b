// Stand-in for OpenCV's org.opencv.android.CameraBridgeViewBase (the Android part of OpenCV is not
// served by any Maven registry): only the members this app uses, under OpenCV's names.
// Unlike the real class it never draws on the holder, because subclasses render to the same
// Surface with EGL.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    /** One camera frame: the luma plane and an RGBA conversion. */
    public interface CvCameraViewFrame {
        Mat gray();

        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        Mat onCameraFrame(CvCameraViewFrame inputFrame);

        void onCameraViewStopped();
    }

    protected int mFrameWidth;
    protected int mFrameHeight;

    private final Object syncObject = new Object();
    private CvCameraViewListener2 listener;
    private boolean enabled;
    private boolean surfaceExists;
    private boolean started;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change keeps the connection: the subclasses size their frames when the camera
        // opens, not in connectCamera.
        synchronized (syncObject) {
            if (!surfaceExists) {
                surfaceExists = true;
                checkCurrentState();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (syncObject) {
            surfaceExists = false;
            checkCurrentState();
        }
    }

    /** Connects the camera once the surface is available as well. */
    public void enableView() {
        synchronized (syncObject) {
            enabled = true;
            checkCurrentState();
        }
    }

    public void disableView() {
        synchronized (syncObject) {
            enabled = false;
            checkCurrentState();
        }
    }

    private void checkCurrentState() {
        boolean shouldRun = enabled && surfaceExists;
        if (shouldRun && !started) {
            if (!connectCamera(getWidth(), getHeight())) {
                return;
            }
            started = true;
            if (listener != null) {
                listener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else if (!shouldRun && started) {
            started = false;
            disconnectCamera();
            if (listener != null) {
                listener.onCameraViewStopped();
            }
        }
    }

    /** Hands the frame to the listener. Nothing is drawn here. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        CvCameraViewListener2 l = listener;
        if (l != null) {
            l.onCameraFrame(frame);
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
