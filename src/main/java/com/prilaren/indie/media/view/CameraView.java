/*
 * Shows the camera preview through a MediaRenderer and, alongside it, runs ORB feature detection
 * on preview frames to place small quads at the detected points for the renderer's overlay. The GL
 * surface callbacks set up the renderer once, draw each frame and close the camera when the
 * surface goes away. Most public setters only queue the matching renderer call with queueEvent.
 * Preview bytes go from onPreviewFrame into one of two NV21 buffers, and a background
 * FrameDeliveryTask swaps buffers and passes the filled one to deliverAndDrawFrame, which reaches
 * onCameraFrame through the OpenCV listener. The CameraView monitor guards frameReady and the
 * buffer index, deliverLock keeps releaseBuffers from freeing a buffer during delivery, and
 * connectionId retires stale delivery tasks after each connect or disconnect.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.media.camera.CameraPreview;
import com.prilaren.indie.media.detector.CameraFrame;
import com.prilaren.indie.media.detector.CvDetector.FeaturePoint;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.recorder.RecordingSession;
import com.prilaren.indie.media.render.MediaRenderer;
import com.prilaren.indie.media.shader.multipass.PrequelShader;
import com.prilaren.indie.util.Callback2;
import com.prilaren.indie.util.StringUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.ORB;

public class CameraView extends VideoSurfaceView implements SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback, VideoSurfaceView.Renderer, CameraBridgeViewBase.CvCameraViewListener2 {

    private static final String TAG = "CameraView";

    // Offsets of the six vertices (two triangles) drawn around each detected feature point.
    private static float[] starVertices;

    /**
     * Default star size; updateStarVertices turns it into a scale factor, so 20 gives 20 / 10 *
     * 0.8 = 1.6.
     */
    private int starSize = 20;

    private MediaRenderer renderer2;
    private CameraPreview camera;

    private boolean cameraOpened;
    private ViewStateListener viewStateListener;

    /**
     * Set by the first initGl and cleared by releaseViewOnGl, so a surface created after a release
     * builds the renderer again, while a surface recreated without a release only restarts motion
     * tracking.
     */
    private boolean initialized;

    /**
     * Created lazily by the first onCameraFrame and reused as the output of every detection after
     * that.
     */
    private MatOfKeyPoint keyPoints;

    // Two buffers alternate between the preview callback and the delivery thread.
    protected CameraFrame[] frameBuffers;
    /**
     * Two NV21 Mats backing frameBuffers one to one; null until allocateBuffers runs and again
     * after releaseBuffers, and onPreviewFrame drops frames while it is null.
     */
    private Mat[] yuvFrames;
    // Held while a frame is delivered, so releaseBuffers cannot free the buffers it reads.
    private final Object deliverLock = new Object();

    /**
     * Generation number bumped by both connectCamera and disconnectCamera; a FrameDeliveryTask
     * keeps looping only while its own copy still matches, so each bump retires the running task.
     */
    private int connectionId;

    private boolean disconnected = false;

    /**
     * Set by onPreviewFrame and cleared by the delivery task, both under the CameraView monitor;
     * true means a buffer holds a frame not yet taken.
     */
    private boolean frameReady = false;

    /**
     * Index of the Mat that onPreviewFrame fills next; the delivery task flips it before
     * delivering, so the task reads the other one.
     */
    private int frameIndex = 0;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        renderer2 = new MediaRenderer();

        camera = new CameraPreview();

        // This view is its own renderer, so the GL surface callbacks below arrive on it.
        setRenderer(this);
    }

    /**
     * Runs on every surface creation. Only the first call initializes the renderer against the GL
     * core and preview surface, registers this view for frame-available events, and enables the
     * OpenCV pipeline with this view as its listener so delivered frames reach onCameraFrame.
     */
    private void initGl() {
        if (initialized) {
            camera.startMotionTracking();
            return;
        }

        initialized = true;

        renderer2.init(getGLCore(), getPreviewGLSurface());
        renderer2.setFrameListener(this);
        camera.startMotionTracking();

        setCvCameraViewListener(this);
        enableView();

    }

    @Override
    public void onSurfaceCreated(EglCore eglCore) {
        initGl();
        if (viewStateListener != null) {
            viewStateListener.onSurfaceCreated();
        }
        Log.e(TAG, "cameraView onGLSurfaceCreated: ");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        renderer2.setSurfaceSize(width, height);
        if (viewStateListener != null) {
            viewStateListener.onSurfaceChanged(width, height);
        }

        Log.e(TAG, "cameraView onGLSurfaceChanged: ");
    }

    @Override
    public void onSurfaceReleased() {
        if (viewStateListener != null) {
            viewStateListener.onSurfaceDestroyed();
        }
        // The camera is released after the listener is told, so openCamera has to be called again
        // once a new surface exists.
        closeCamera();
        Log.e(TAG, "cameraView onGLSurfaceDestroyed: ");
    }

    @Override
    public void onDrawFrame(SurfaceTexture surfaceTexture) {
        renderer2.updateFrame();
        renderer2.renderFrame();

        if (viewStateListener != null) {
            viewStateListener.onFrameDrawn();
        }
    }

    @Override
    public void onFrameEnd() {
        renderer2.dispatchRecordedFrame();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        setSurfaceTexture(surfaceTexture);
    }

    public float getRatio() {
        // Returns -1 while either side is zero; a 1080x1920 view gives 1080 / 1920 = 0.5625.
        return getWidth() * getHeight() == 0 ? -1 : getWidth() * 1.0F / getHeight();
    }

    public void openCamera() {
        // openCameraOnGl needs the renderer's SurfaceTexture, so until onSurfaceCreated has
        // initialized the renderer the request is dropped, not queued.
        if (!renderer2.isInitialized()) {
            logDebug("GLSurfaceView is uninitialized");
            return;
        }

        queueEvent(this::openCameraOnGl);
    }

    /**
     * Starts the preview into the renderer's texture at the ratio from calcPreviewRatio, then
     * registers this view for preview callbacks and sizes the renderer and the NV21 buffers from
     * the preview size the camera reports. On failure it shows a toast and leaves the buffers as
     * they were.
     */
    private void openCameraOnGl() {
        cameraOpened = camera.startPreview(renderer2.getSurfaceTexture(),
                calcPreviewRatio(getWidth(), getHeight()));
        if (!cameraOpened) {
            ToastUtil.showShort(StringUtil.getString(R.string.camera_open_err));
            return;
        }
        camera.setPreviewCallback(this);

        Camera.Size size = camera.getPreviewSize();
        if (size != null) {
            renderer2.setViewSize(size.height, size.width);
            renderer2.setRotation90(camera.isFrontCamera());

            // Reallocating on every open keeps the buffers matched to the current preview size,
            // since onPreviewFrame copies whole frames into them.
            allocateBuffers(size, camera.getPreviewFormat());
        }
    }

    public void openSecondaryCamera() {
        queueEvent(this::openSecondaryCameraOnGl);
    }

    /**
     * Same sequence as openCameraOnGl, except that the preview is started with switchPreview.
     */
    private void openSecondaryCameraOnGl() {
        cameraOpened = camera.switchPreview(renderer2.getSurfaceTexture(), calcPreviewRatio(getWidth(), getHeight()));
        if (!cameraOpened) {
            ToastUtil.showShort(StringUtil.getString(R.string.camera_open_err));
            return;
        }
        camera.setPreviewCallback(this);

        Camera.Size size = camera.getPreviewSize();
        if (size != null) {
            renderer2.setViewSize(size.height, size.width);
            renderer2.setRotation90(camera.isFrontCamera());

            allocateBuffers(size, camera.getPreviewFormat());
        }
    }

    public void focusAt(int x, int y) {
        camera.focusAt(x, y, 100);
    }

    public boolean setTorch(boolean enable) {
        if (camera == null) {
            return false;
        }
        return camera.setTorch(enable);
    }

    public boolean isTorchOn() {
        return camera != null && camera.isTorchOn();
    }

    private void captureBitmapOnGl(BitmapListener bitmapListener) {
        // Only installs a callback on the renderer; the bitmap arrives later and goes through
        // deliverBitmap to the listener.
        renderer2.setShotCallback(bitmap -> deliverBitmap(bitmapListener, bitmap));
    }

    public void takePhoto(BitmapListener bitmapListener) {
        queueEvent(() -> captureBitmapOnGl(bitmapListener));
    }

    /**
     * Exactly one listener method runs per result: onCaptureFailed for a null bitmap, onCaptured
     * otherwise.
     */
    private static void deliverBitmap(BitmapListener bitmapListener, Bitmap bitmap) {
        if (bitmap == null) {
            bitmapListener.onCaptureFailed();
        } else {
            bitmapListener.onCaptured(bitmap);
        }
    }

    public void startRecord(String path, int width, int height, Callback2 callback) {
        // When already recording, the request is dropped and the callback is not invoked.
        if (renderer2.isRecording()) {
            logDebug("startRecord: return");
            return;
        }

        queueEvent(() -> startRecordOnGl(path, width, height, callback));
    }

    private void startRecordOnGl(String path, int width, int height, Callback2 callback2) {
        // The callback is only invoked here on failure, with false; success is not reported by
        // this method.
        boolean result = renderer2.startRecording(path, width, height);
        if (!result && callback2 != null) {
            callback2.result(false);
        }
    }

    public void stopRecord() {
        if (renderer2 == null) {
            return;
        }

        renderer2.stopRecording();
    }

    public boolean isRecording() {
        return renderer2.isRecording();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * This and most setters below defer their renderer call through queueEvent rather than calling
     * renderer2 directly, so the change takes effect when the queued event runs.
     */
    public void setMatrix(float[] mat) {
        queueEvent(() -> setMatrixOnGl(mat));
    }

    private void setMatrixOnGl(float[] mat) {
        if (renderer2 != null) {
            renderer2.applyTransform(mat);
        }
    }

    private void resetEffectsOnGl(boolean releaseFilters) {
        renderer2.resetEffects(releaseFilters);
    }

    public void resetEffects(boolean releaseFilters) {
        queueEvent(() -> resetEffectsOnGl(releaseFilters));
    }

    public void setOnlyDrawVideoFrame(boolean enable) {
        queueEvent(() -> setOnlyDrawVideoFrameOnGl(enable));
    }

    private void setOnlyDrawVideoFrameOnGl(boolean enable) {
        renderer2.setPassthrough(enable);
    }

    private void setOverlayViewOnGl(View view, int width, int height) {
        renderer2.setOverlayView(view, width, height);
    }

    public void setOverlayView(final View overlayView, final int w, final int h) {
        queueEvent(() -> {
            setOverlayViewOnGl(overlayView, w, h);
        });
    }

    public void setAffectOverLayer(boolean isAffect) {
        queueEvent(() -> {
            setAffectOverLayerOnGl(isAffect);
        });
    }

    private void setAffectOverLayerOnGl(boolean drawFirst) {
        renderer2.setOverlayDrawFirst(drawFirst);
    }

    private void setWatermarkOnGl(View watermark) {
        renderer2.setPreviewView(watermark);
    }

    public void setWatermarkLayer(final View watermark) {
        queueEvent(() -> {
            setWatermarkOnGl(watermark);
        });
    }

    private void setDrawCircleOnGl(boolean state) {
        renderer2.setVignetteEnabled(state);
    }

    public void setDrawCircle(boolean enabled) {
        queueEvent(() -> {
            setDrawCircleOnGl(enabled);
        });
    }

    /**
     * Shorthand for applyEffect with preserveAlpha set to true.
     */
    public void setEffect(final String effectName) {
        applyEffect(effectName, true);
    }

    private void setEffectOnGl(final String effectName, boolean preserveAlpha) {
        renderer2.setEffect(effectName, preserveAlpha);
    }

    public void applyEffect(final String effectName, final boolean preserveAlpha) {
        queueEvent(() -> setEffectOnGl(effectName, preserveAlpha));
    }

    private void setIEffectFilterOnGl(String filterName) {
        renderer2.setEffectPlayer(filterName);
    }

    public void setIEffectFilter(String filterName) {
        queueEvent(() -> setIEffectFilterOnGl(filterName));
    }

    private void setEffectTexturesOnGl(String p1, String p2, String p3) {
        renderer2.setLut(p1, p2, p3);
    }

    public void setEffectTextures(final String p1, final String p2, final String p3) {
        queueEvent(() -> setEffectTexturesOnGl(p1, p2, p3));
    }

    private void setLutTextureOnGl(String fPath) {
        renderer2.setFilter(fPath);
    }

    public void setLutTexture(final String fPath) {
        queueEvent(() -> setLutTextureOnGl(fPath));
    }

    private void setEffectVideoOnGl(VideoEffect effect) {
        renderer2.playVideoEffect(effect);
    }

    public void setEffectVideo(VideoEffect effect) {
        queueEvent(() -> setEffectVideoOnGl(effect));
    }

    public void setEffectVideoExtraOpacity(float opacity) {
        queueEvent(() -> setEffectVideoExtraOpacityOnGl(opacity));
    }

    private void setEffectVideoExtraOpacityOnGl(float opacity) {
        renderer2.setVideoOpacity(opacity);
    }

    public void setPrismEffect(final PrismEffect prismEffect) {
        queueEvent(() -> setPrismEffectOnGl(prismEffect));
    }

    private void setPrismEffectOnGl(PrismEffect prismEffect) {
        renderer2.setPrismEffect(prismEffect);
    }

    private void setPrismTexBlendStrengthOnGl(float strength) {
        renderer2.setPrismOpacity(strength);
    }

    public void setPrismTexBlendStrength(final float strength) {
        queueEvent(() -> setPrismTexBlendStrengthOnGl(strength));
    }

    private void setLutProgressOnGl(float percent) {
        renderer2.setFilterIntensity(percent);
    }

    public void setLutProgress(float percent) {
        queueEvent(() -> setLutProgressOnGl(percent));
    }

    private void setStarTextureOnGl(String maskFile) {
        renderer2.setMask(maskFile);
    }

    public void setStarTexture(String maskFile) {
        queueEvent(() -> setStarTextureOnGl(maskFile));
    }

    public void enableKira() {
        queueEvent(this::enableKiraOnGl);
    }

    private void enableKiraOnGl() {
        renderer2.enableKira();
    }

    public void setKiraParams(float[] mat, boolean keepColours) {
        queueEvent(() -> setKiraParamsOnGl(mat, keepColours));
    }

    private void setKiraParamsOnGl(float[] mat, boolean keepColours) {
        renderer2.setKiraParams(mat, keepColours);
    }

    public void setKiraTensity(float tensity) {
        queueEvent(() -> setKiraTensityOnGl(tensity));
    }

    private void setKiraTensityOnGl(float tensity) {
        renderer2.setKiraThreshold(tensity);
    }

    public void setStellarEffect(float[] config) {
        queueEvent(() -> setStellarEffectOnGl(config));
    }

    private void setStellarEffectOnGl(float[] config) {
        renderer2.enableProjection(config);
    }

    public void setStellarParams(float[] param) {
        queueEvent(() -> setStellarParamsOnGl(param));
    }

    private void setStellarParamsOnGl(float[] param) {
        renderer2.updateProjection(param);
    }

    public void setHazyParams(float[] matrices) {
        queueEvent(() -> setHazyParamsOnGl(matrices));
    }

    private void setHazyParamsOnGl(float[] mat) {
        renderer2.setMaskMatrix(mat);
    }

    private void setShaderParamsOnGl(PrequelShader.EffectType type, float[] params) {
        renderer2.setDistortionEffect(type, params);
    }

    public void setShaderParams(PrequelShader.EffectType type, float[] params) {
        queueEvent(() -> setShaderParamsOnGl(type, params));
    }

    public void setFishEyeParams(float[] params) {
        queueEvent(() -> setFishEyeParamsOnGl(params));
    }

    private void setFishEyeParamsOnGl(float[] params) {
        renderer2.setFisheyeEffect(params);
    }

    private void setGrainParamsOnGl(float[] params) {
        renderer2.setLutOverlay(params);
    }

    public void setGrainParams(float[] params) {
        queueEvent(() -> setGrainParamsOnGl(params));
    }

    private void setEffectLutExtraOpacityOnGl(float opacity) {
        renderer2.setOverlayOpacity(opacity);
    }

    public void setEffectLutExtraOpacity(float opacity) {
        queueEvent(() -> setEffectLutExtraOpacityOnGl(opacity));
    }

    private void setEffectLutOpacityOnGl(float opacity) {
        renderer2.setOverlayScale(opacity);
    }

    public void setEffectLutOpacity(float opacity) {
        queueEvent(() -> setEffectLutOpacityOnGl(opacity));
    }

    private void setEffectLutTextureOnGl(String assetPath) {
        renderer2.setOverlayFilter(assetPath);
    }

    public void setEffectLutTexture(String path) {
        queueEvent(() -> setEffectLutTextureOnGl(path));
    }

    private void setEffectLutTexture2OnGl(String assetPath) {
        renderer2.setOverlayMask(assetPath);
    }

    public void setEffectLutTexture2(String path) {
        queueEvent(() -> setEffectLutTexture2OnGl(path));
    }

    private void setBlendImagesOnGl(List images) {
        renderer2.setBlendImages(images);
    }

    public void setBlendImages(List<BlendImage> bitmaps) {
        queueEvent(() -> setBlendImagesOnGl(bitmaps));
    }

    /**
     * Unlike the neighbouring setters, this calls the renderer directly on the caller's thread
     * instead of through queueEvent.
     */
    public void setBlendImagesExtraOpacity(float opacity) {
        renderer2.setBlendOpacity(opacity);
    }

    public int getTextureId() {
        return renderer2.getOesTextureId();
    }

    /**
     * Only the camera is released; the renderer and the NV21 buffers stay, so openCamera can start
     * the preview again.
     */
    public void closeCamera() {
        if (camera != null) {
            camera.release();
            cameraOpened = false;
        }
    }

    public void releaseView() {
        queueEvent(this::releaseViewOnGl);
    }

    /**
     * Destroys the renderer, stops the OpenCV pipeline through disableView and releases the view's
     * renderer; clearing initialized makes the next onSurfaceCreated run the full setup again.
     */
    private void releaseViewOnGl() {
        if (renderer2 != null) {
            renderer2.destroy();
        }

        disableView();
        releaseRenderer();
        initialized = false;
    }

    public void setCameraEncodeListener(RecordingSession.RecordingListener listener) {
        renderer2.setRecorderCallback(listener);
    }

    public void setCameraViewStateListener(ViewStateListener viewStateListener) {
        this.viewStateListener = viewStateListener;
    }

    public void setRecordListener(RecordListener recordListener) {
        renderer2.setFrameCallback(recordListener);
    }

    /**
     * Builds the per-point quad offsets in normalized coordinates from the view's shape and
     * starSize. Example for a 1080x1920 view and size 20: half extents are 0.04 * 1.6 = 0.064 in x
     * and 0.0711 * 1.6 ≈ 0.114 in y.
     */
    private void updateStarVertices() {
        final float BASE_XY = 0.04f;

        float baseX = BASE_XY;
        float baseY;
        if (getWidth() == getHeight()) {
            baseY = BASE_XY;
        } else {
            // Divides by the width-to-height ratio: 1080x1920 gives 0.04 / 0.5625 ≈ 0.0711, while
            // a square view keeps 0.04.
            baseY = BASE_XY / (getWidth() * 1.0f / getHeight());
        }

        // starSize * 0.08 clamped to [0.1, 6]: 20 gives 1.6, 100 gives 8 and is cut to 6, and 0
        // gives 0.1.
        float factor = Math.min(6f, Math.max(0.1f, starSize / 10f * 0.8f));
        // Twelve floats forming two triangles, (-,-),(+,-),(-,+) and (+,+),(-,+),(+,-), that cover
        // one quad centred on the origin; onCameraFrame adds them to each point.
        starVertices = new float[]{
                -baseX * factor, -baseY * factor,
                baseX * factor, -baseY * factor,
                -baseX * factor, baseY * factor,
                baseX * factor, baseY * factor,
                -baseX * factor, baseY * factor,
                baseX * factor, -baseY * factor
        };
    }

    public void setStarSize(final int size) {
        // starVertices is static, so the new size applies to every CameraView.
        starSize = size;
        updateStarVertices();
    }

    public void setStarQuantity(final int count) {
        renderer2.setSegmentCount(count);
    }

    public void setStarAlpha(final float alpha) {
        renderer2.setMaskOpacity(alpha);
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // If the OpenCV native code cannot be linked, the frame is skipped by returning null, and
        // creation is tried again on the next frame.
        if (keyPoints == null) {
            try {
                keyPoints = new MatOfKeyPoint();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
        }

        // Detection runs on the grayscale image only, and that same Mat is what gets returned.
        Mat gray = inputFrame.gray();

        // Detection, the vertex writes and the upload all happen under renderer2's monitor, so
        // code locking the same renderer sees the segment count, vertex array and uploaded count
        // change together.
        synchronized (renderer2) {
            // A new ORB detector is built for each frame, with the renderer's segment count as its
            // feature limit and a pyramid scale factor of 2, so a changed count applies from the
            // next frame.
            ORB detector = ORB.create(renderer2.getSegmentCount(), 2F);
            detector.detect(gray, keyPoints);

            KeyPoint[] kArr = keyPoints.toArray();
            if (kArr == null || kArr.length == 0) {
                // With no features, zero vertices are uploaded instead of the previous frame's
                // count being kept.
                renderer2.uploadOverlayVertices(0);
                return gray;
            }

            // Keep roughly half of the detected points at random.
            List<FeaturePoint> features = new ArrayList<>();
            for (KeyPoint kp : kArr) {
                if (Math.random() < 0.5) {
                    continue;
                }
                FeaturePoint point = new FeaturePoint(kp.pt.x, kp.pt.y);
                features.add(point);
            }

            final float[] coordArray = renderer2.getVertexArray();

            int coordIndex = 0;
            int pointCount = 0;

            for (FeaturePoint point : features) {
                // Capped at the segment count, which also bounds how much of the vertex array is
                // written, 12 floats per point.
                if (pointCount >= renderer2.getSegmentCount()) {
                    break;
                }

                // Pixel position to normalized device coordinates with y flipped: in a 1280x720
                // frame, point (640, 180) maps to (0, 0.5).
                final float baseX = (float) point.x / mFrameWidth * 2 - 1f;
                final float baseY = 1f - (float) point.y / mFrameHeight * 2;

                for (int i = 0; i < 6; i++) {
                    coordArray[coordIndex++] = baseX + starVertices[2 * i];
                    coordArray[coordIndex++] = baseY + starVertices[2 * i + 1];
                }

                pointCount++;
            }

            // The count is in vertices, six per point, not in floats.
            renderer2.uploadOverlayVertices(pointCount * 6);
        }

        return gray;
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // When the renderer has no mask, no copy is made and the buffer is only handed back to the
        // camera.
        if (!renderer2.hasMask()) {
            if (this.camera != null) {
                this.camera.addCallbackBuffer(data);
            }
            return;
        }

        synchronized (this) {
            // Buffers are null before allocateBuffers and after releaseBuffers; the frame is
            // dropped, but its byte buffer is still returned.
            if (yuvFrames == null) {
                if (this.camera != null) {
                    this.camera.addCallbackBuffer(data);
                }
                return;
            }

            // Writes into the buffer the delivery task is not reading. If the task has not taken
            // the previous frame yet, that frame is overwritten, not queued.
            yuvFrames[frameIndex].put(0, 0, data);
            frameReady = true;
            // Wakes the FrameDeliveryTask that waits on this monitor.
            notifyAll();
        }

        if (this.camera != null) {
            // Every path returns data with addCallbackBuffer so the byte array can be filled again
            // by a later preview frame.
            this.camera.addCallbackBuffer(data);
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        logDebug("connectCamera");

        // The new generation retires any task left from an earlier connection, and the stale
        // frameReady and disconnected flags are reset before the new task starts.
        this.connectionId = this.connectionId + 1;
        this.frameReady = false;
        this.disconnected = false;

        ThreadUtil.runInBackground(new FrameDeliveryTask(connectionId));

        return true;
    }

    @Override
    protected void disconnectCamera() {
        logDebug("disconnectCamera");

        this.connectionId = this.connectionId + 1;
        // Setting disconnected and then notifying wakes a waiting task, so its loop condition
        // fails and it exits.
        this.disconnected = true;

        synchronized (this) {
            notifyAll();
        }

        frameReady = false;
        // releaseBuffers waits for deliverLock, so a frame already being delivered finishes before
        // its Mats are freed.
        releaseBuffers();
    }

    /**
     * Synchronized on the view, so onPreviewFrame never sees a half-built buffer pair. Old buffers
     * are freed first, and the new size goes into the inherited mFrameWidth and mFrameHeight that
     * onCameraFrame uses to normalize points. The star vertices are then recomputed.
     */
    private synchronized void allocateBuffers(Camera.Size size, int previewFormat) {
        if (size == null) {
            return;
        }

        releaseBuffers();

        mFrameWidth = size.width;
        mFrameHeight = size.height;

        // NV21 layout: full-height luma plane followed by a half-height chroma plane.
        yuvFrames = new Mat[2];
        // Rows are height * 1.5 so that one 8-bit channel holds a whole NV21 frame: 1280x720 gives
        // 1080 rows by 1280 columns = 1,382,400 bytes.
        yuvFrames[0] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
        yuvFrames[1] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);

        frameBuffers = new CameraFrame[2];
        frameBuffers[0] = new CameraFrame(yuvFrames[0], mFrameWidth, mFrameHeight, previewFormat);
        frameBuffers[1] = new CameraFrame(yuvFrames[1], mFrameWidth, mFrameHeight, previewFormat);

        updateStarVertices();
    }

    /**
     * Nulling both arrays after releasing them is what onPreviewFrame and the delivery task test
     * before touching a buffer.
     */
    private synchronized void releaseBuffers() {
        synchronized (deliverLock) {
            if (yuvFrames != null) {
                for (Mat mat : yuvFrames) {
                    if (mat != null) {
                        mat.release();
                    }
                }
                yuvFrames = null;
            }

            if (frameBuffers != null) {
                for (CameraFrame cameraFrame : frameBuffers) {
                    if (cameraFrame != null) {
                        cameraFrame.release();
                    }
                }
                frameBuffers = null;
            }
        }
    }

    private void logDebug(String debug) {
        Log.e(TAG, debug);
    }

    private class FrameDeliveryTask implements Runnable {

        /**
         * Generation this task was started for; it shadows the outer field, which the loop reads
         * as CameraView.this.connectionId.
         */
        private int connectionId = -1;

        public FrameDeliveryTask(int connectionId) {
            this.connectionId = connectionId;
        }

        @Override
        public void run() {
            try {
                boolean hasFrame;
                do {
                    hasFrame = false;
                    synchronized (CameraView.this) {
                        try {
                            // Sleeps until a frame arrives, a disconnect happens or a newer
                            // connection starts; an interrupt is only logged, and the checks below
                            // still run.
                            while (!frameReady && !disconnected && connectionId == CameraView.this.connectionId) {
                                CameraView.this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (frameReady) {
                            // Flipping hands the filled buffer to this task and points
                            // onPreviewFrame at the other one: with frameIndex 0 the callback
                            // filled Mat 0, the index becomes 1, and 1 - frameIndex delivers Mat
                            // 0.
                            frameIndex = 1 - frameIndex;
                            hasFrame = true;
                            frameReady = false;
                        }
                    }

                    // The buffers are checked again, under deliverLock, because releaseBuffers can
                    // release them after the wait.
                    synchronized (deliverLock) {
                        // Delivery is skipped for a stale or disconnected connection, a missing
                        // frame, released buffers or an empty Mat.
                        if (!disconnected && connectionId == CameraView.this.connectionId
                                && hasFrame && yuvFrames != null && frameBuffers != null && !yuvFrames[1 - frameIndex].empty()) {
                            deliverAndDrawFrame(frameBuffers[1 - frameIndex]);
                        }
                    }
                } while (!disconnected && connectionId == CameraView.this.connectionId);
            } catch (Exception e) {
                // Any exception ends the task; a new one starts only with the next connectCamera.
                e.printStackTrace();
            }
        }
    }

    /**
     * Width over height, with any ratio above 9:16 replaced by 3:4. Examples: 1080x1080 gives 1.0
     * and returns 0.75; 1080x1920 gives exactly 0.5625 and keeps it; 720x1600 gives 0.45 and keeps
     * it. A zero height gives Infinity, which returns 0.75, unless the width is also zero, which
     * gives NaN and returns it.
     */
    private float calcPreviewRatio(int width, int height) {
        float r = width * 1.0f / height;
        if (r * 1.0f > 9.0 / 16.0) {
            return (float) 3 / 4;
        }
        return r;
    }

    /**
     * setRecordListener passes this to the renderer as its frame callback; this class never calls
     * it itself.
     */
    public interface RecordListener {
        void onProgress(long duration);

        void onRecordFinished();
    }

    /**
     * Called from this view's surface callbacks: on creation, on a size change, after each drawn
     * frame, and on release before the camera is closed.
     */
    public interface ViewStateListener {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onFrameDrawn();

        void onSurfaceDestroyed();
    }

    /**
     * Receives the result of takePhoto through deliverBitmap, one method call per capture.
     */
    public interface BitmapListener {

        void onCaptureFailed();

        void onCaptured(Bitmap bitmap);

    }

}
