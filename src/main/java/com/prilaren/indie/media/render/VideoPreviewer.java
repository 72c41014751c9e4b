/*
 * Plays one video onto a SimpleSurfaceView through a GlThread and a VideoDecoder2. SurfaceHolder
 * callbacks create, resize and release the EGL surface; the first GL context initialises drawing
 * resources and binds the decoder to the source texture, and each decoded frame is then sent to
 * the GL thread, where onDraw renders it with the inherited renderFrame. Audio frames go to an
 * AudioTrackPlayer and seeks run on a separate, lazily started thread. needsInit keeps frames and
 * audio from being handled until the context is ready, and release sets it again. ExportDrawer
 * borrows the decoder and GL thread, and reclaimDecoder takes the decoder back.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.media.detector.CvDetector;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.gl.Viewport;
import com.prilaren.indie.media.player.AudioTrackPlayer;
import com.prilaren.indie.media.video.VideoDecoder2;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.util.AspectRatioUtil;

import java.nio.ByteBuffer;

/**
 * <p> 描述：适用于视频单独预览 </p>
 */
public class VideoPreviewer extends BaseDrawer
        implements SurfaceHolder.Callback, VideoDecoder2.FrameCallback, GlThread.RenderListener {
    private final static String TAG = "h";

    /**
     * Created by prepareDecoder and stopped and released only in release.
     */
    private VideoDecoder2 videoDecoder;
    private MediaInfo mediaInfo;
    private PlaybackListener playerListener;
    // 该变量只会在GL线程中改变
    private boolean surfaceReady;
    /**
     * Volatile because decoder callbacks read it while the GL thread and release write it.
     */
    private volatile boolean needsInit = true;

    private AudioTrackPlayer audioPlayer;

    private SimpleSurfaceView surfaceView;

    /**
     * When false, rebuildDetector never creates a detector.
     */
    private boolean detectorEnabled = true;
    /**
     * Created by ensureSeekThread on the first seekTo and quit by release.
     */
    private Handler seekHandler;
    private HandlerThread seekThread;

    private GlThread glThread;
    /**
     * Null until rebuildDetector creates one; initProgram feeds it frames only while it exists.
     */
    private CvDetector cvDetector;

    public VideoPreviewer() {
        init();
    }

    private void init() {
        glThread = new GlThread();
        glThread.setListener(this);
    }

    public void setSurfaceView(SimpleSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        // After this the view's surface callbacks reach this class.
        this.surfaceView.setViewListener(this);

        try {
            // A failure leaves audioPlayer null, so audio frames are dropped and play, stop and
            // volume calls skip it.
            audioPlayer = new AudioTrackPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before updateSize, which reads mediaInfo, and before the GL context appears, so
     * startDecoder has a decoder to bind.
     */
    public void prepareDecoder(MediaInfo mediaInfo, boolean decodeAudio) throws Exception {
        this.mediaInfo = mediaInfo;
        videoDecoder = new VideoDecoder2();
        videoDecoder.prepare(mediaInfo, decodeAudio);
    }

    public void setDetectorEnabled(boolean enable) {
        this.detectorEnabled = enable;
    }

    /**
     * Recreates the detector only when it is missing or its size no longer matches surfaceWidth by
     * surfaceHeight. Otherwise it returns. The previous star size is kept, defaulting to 20.
     * When detectorEnabled is false, nothing happens.
     */
    public void rebuildDetector() {
        if (!detectorEnabled) {
            return;
        }
        if (!(cvDetector == null
                || drawViewport == null
                || cvDetector.getWidth() != surfaceWidth
                || cvDetector.getHeight() != surfaceHeight)) {
            return;
        }

        // Default star size for a first detector.
        int starSize = 20;
        if (this.cvDetector != null) {
            starSize = cvDetector.getStarSize();
            releaseDetector();
        }
        clearGlContext();
        try {
            // Blocks the calling thread for 100 ms between clearing the GL context and the LUT
            // buffer.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        clearLutBuffer();
        cvDetector = new CvDetector();
        cvDetector.setCallback(this);
        // Connected at the crop size, so the size check above passes until the crop changes.
        cvDetector.connectCamera(surfaceWidth, surfaceHeight);
        cvDetector.setStarSize(starSize);
    }


    /**
     * Binds the decoder to sourceTextureId, so initResources has to run first.
     */
    private void startDecoder() throws Exception {
        if (videoDecoder == null) {
            Log.e(TAG, "prepareDecode: VideoDecoder is null");
            return;
        }
        videoDecoder.setFrameCallback(this);

        videoDecoder.bindTexture(sourceTextureId);
    }

    // ======================== VideoDecoder2 返回回调的方法 ========================

    @Override
    public void onFrame(SurfaceTexture surfaceTexture, long timestampUs) {
        // 将frame通知给GL线程
        if (!needsInit && glThread != null) {
            glThread.requestRender(surfaceTexture);
        }
    }

    @Override
    public void onVideoBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // unused
    }

    @Override
    public void onAudioFrame(byte[] bytes, long timestampUs) {
        // Audio is written only once initialisation is done and the player reports ready.
        if (!needsInit && audioPlayer != null && audioPlayer.isReady()) {
            try {
                audioPlayer.write(bytes);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将OES纹理渲染到屏幕上
     */
    @Override
    public void onDraw(SurfaceTexture surfaceTexture) {
        try {
            // Draws at the full surface size from drawViewport; the texture argument is not used
            // here.
            renderFrame(drawViewport.width, drawViewport.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void prepareSurface() {
        // unused
    }

    /**
     * A Bitmap from GlUtil.readBitmap at the crop size is passed to the detector; an
     * OutOfMemoryError only skips this frame.
     */
    @Override
    protected void initProgram() throws Exception {
        Bitmap bitmap;
        try {
            bitmap = GlUtil.readBitmap(surfaceWidth, surfaceHeight);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        }

        if (cvDetector != null && bitmap != null && !bitmap.isRecycled()) {
            cvDetector.setFrame(bitmap);
        }
    }

    @Override
    public void onContextCreated() {
        Log.e(TAG, "onGLContextCreated: ");
        // If either step throws, needsInit stays true and both are tried again on the next context
        // creation; the listener is notified either way.
        if (needsInit) {
            try {
                initResources();
                startDecoder();
                needsInit = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (playerListener != null) {
            playerListener.onContextCreated();
        }
    }

    @Override
    public void onSurfaceCreated() {
        Log.e(TAG, "onGLSurfaceCreated: ");
        // The display matrix is reset before the surface is marked ready.
        resetDisplayMatrix();
        surfaceReady = true;
        if (playerListener != null) {
            playerListener.onSurfaceCreated();
        }
    }

    @Override
    public void onFrameDrawn() {
        // unused
    }

    @Override
    public void onSurfaceDestroyed() {
        Log.e(TAG, "onGLSurfaceDestroyed: ");
        surfaceReady = false;
        if (playerListener != null) {
            playerListener.onSurfaceDestroyed();
        }
    }

    @Override
    public void onContextShutdown() {
        Log.e(TAG, "onGLContextShutdown: ");
        if (playerListener != null) {
            playerListener.onContextShutdown();
        }
    }

    @Override
    public void onStart() {
        if (playerListener != null) {
            // Decoder start is reported as playback ready.
            playerListener.onPlaybackReady();
        }
    }

    @Override
    public void onProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
        // Effects advance before the listener hears the progress.
        advanceVideos();
        if (playerListener != null) {
            playerListener.onProgress(currentTimeUs, durationUs, startTimeUs, endTimeUs);
        }
    }

    @Override
    public void onLoop() {
        // Effects restart together with the looping video.
        rewindVideos();
        if (playerListener != null) {
            playerListener.onLoop();
        }
    }

    @Override
    public void onFinish() {
        if (playerListener != null) {
            playerListener.onFinish();
        }
    }

    @Override
    public void onStop() {
        if (playerListener != null) {
            // Decoder stop is reported as playback stop.
            playerListener.onPlaybackStop();
        }
    }

    // ======================== SurfaceHolder 返回回调的方法 ========================
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated: ");
        // Only a released GlThread gets a new context; otherwise surfaceChanged recreates the
        // surface on the existing one.
        if (glThread != null && glThread.isReleased()) {
            glThread.setSurface(holder.getSurface());
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged: ");
        // Sizes the crop and detector at normal speed before the GL thread recreates the surface.
        updateSize(width, height, 1);
        if (glThread != null) {
            glThread.updateSurface(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed: ");
        if (glThread != null) {
            // Blocks up to a second until the GL thread has released the surface.
            glThread.requestReleaseEglSurface();
        }
    }

    public GlThread getGlThread() {
        return glThread;
    }

    public EglCore getEglCore() {
        return glThread != null ? glThread.getEglCore() : null;
    }

    public int getVideoWidth() {
        return videoDecoder != null ? videoDecoder.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoDecoder != null ? videoDecoder.getHeight() : 0;
    }

    public long getDurationUs() {
        return videoDecoder != null ? videoDecoder.getDuration() : 0;
    }

    public boolean isDecoding() {
        return videoDecoder != null && videoDecoder.isDecoding();
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public VideoDecoder2 getVideoDecoder() {
        return videoDecoder;
    }

    /**
     * Undoes ExportDrawer's takeover: frames come back here, added sounds are removed and the
     * video volume returns to 1.
     */
    public void reclaimDecoder() {
        if (videoDecoder == null) {
            return;
        }
        videoDecoder.setFrameCallback(this);
        videoDecoder.clearSounds();
        videoDecoder.setVideoVolume(1f);
    }

    /**
     * mediaInfo must already be set by prepareDecoder. drawViewport covers the full surface, while
     * surfaceWidth and surfaceHeight are the crop that matches the media ratio within a 0.01
     * tolerance. rebuildDetector runs last so the detector is sized to the new crop.
     */
    public void updateSize(int width, int height, float speed) {
        drawViewport = new Viewport(0, 0, width, height);

        Rect cropRect = AspectRatioUtil.getCropRectWithTolerance(width, height,
                mediaInfo.getSizeRatio(), 0.01f);
        surfaceWidth = cropRect.width();
        surfaceHeight = cropRect.height();
        // The speed argument is applied through setScale.
        setScale(speed);

        rebuildDetector();
    }

    public void startPlayback() {
        if (audioPlayer != null) {
            // Audio is started even when the decoder is not yet prepared.
            audioPlayer.play();
        }
        if (videoDecoder != null && videoDecoder.isPrepared()) {
            // Decoding restarts at normal speed.
            videoDecoder.startDecode(1f, true, false);
        }
    }

    public void stopPlayback() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        if (videoDecoder != null) {
            videoDecoder.stop();
        }
    }

    public void seekTo(long timeUs, boolean forceSeek) {
        ensureSeekThread();
        // A forced seek discards queued seeks, so only the latest runs; unforced seeks run in
        // order.
        if (forceSeek) {
            cancelSeek();
        }
        seekHandler.post(() -> doSeek(timeUs, forceSeek));
    }

    private void doSeek(long timeUs, boolean forceSeek) {
        // Requests made before the decoder is prepared are ignored.
        if (videoDecoder == null || !videoDecoder.isPrepared()) {
            return;
        }

        videoDecoder.seekPrecise(timeUs, forceSeek);
    }

    /**
     * Unlike seekTo, this runs on the caller's thread.
     */
    public void seekFrame(long timeUs) {
        if (videoDecoder == null) {
            return;
        }
        videoDecoder.seekTo(timeUs);
    }

    public void cancelSeek() {
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
        }
    }

    private void ensureSeekThread() {
        if (seekHandler == null) {
            seekThread = new HandlerThread("SeekThread");
            seekThread.start();
            seekHandler = new Handler(seekThread.getLooper());
        }
    }

    public long getCurrentTimeUs() {
        return videoDecoder != null ? videoDecoder.getCurrentTime() : 0;
    }

    public void setTrimRange(long startUs, long endUs) {
        if (videoDecoder == null) {
            return;
        }
        videoDecoder.setRange(startUs, endUs);
    }

    public void setStartTime(long timeUs) {
        if (videoDecoder == null) {
            return;
        }
        videoDecoder.setStartTime(timeUs);
    }

    public void setEndTime(long timeUs) {
        if (videoDecoder == null) {
            return;
        }
        videoDecoder.setEndTime(timeUs);
    }

    public void setVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    public void clearPendingGlWork() {
        if (glThread != null) {
            glThread.clearMessages();
        }
    }

    public void releaseSurfaceAsync() {
        // Runs on the GL thread and queues a DRAW_FRAME without a texture, which GlThread draws
        // from its cached texture.
        post(this::releaseSurfaceTexture);
    }

    private void releaseSurfaceTexture() {
        if (glThread != null) {
            glThread.requestRender(null);
        }
    }

    @Override
    public void setVideo(VideoEffect videoEffect) {
        // Effects start at the playback position wrapped to the duration; a missing decoder or
        // zero duration gives 0 and avoids a division by zero. Example: 12,500,000 us into a
        // 5,000,000 us video gives 2,500,000.
        setVideoAt(videoEffect, videoDecoder == null || videoDecoder.getDuration() == 0 ? 0 :
                videoDecoder.getCurrentTime() % videoDecoder.getDuration());
    }

    @Override
    public void advanceVideos() {
        super.advanceVideos();
    }

    @Override
    public void rewindVideos() {
        super.rewindVideos();
    }

    public void setPlaybackListener(PlaybackListener playerListener) {
        this.playerListener = playerListener;
    }

    public void destroyDrawerAsync() {
        post(this::destroyDrawer);
    }

    private void destroyDrawer() {
        // Runs on the GL thread through destroyDrawerAsync.
        super.destroy();
    }

    public void releaseDetector() {
        if (cvDetector != null) {
            // Clearing the field makes the next rebuildDetector create a fresh detector.
            cvDetector.disconnectCamera();
            cvDetector = null;
        }
    }

    public void release() {
        // Set first so frames and audio still arriving are ignored during teardown.
        needsInit = true;

        // Pending seeks are dropped before the seek thread quits.
        cancelSeek();

        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        if (videoDecoder != null) {
            // Stopped before it is released.
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }

        releaseDetector();

        // 释放渲染资源
        clearPendingGlWork();
        // This must follow clearPendingGlWork, which would otherwise remove it. It then runs on the GL
        // thread ahead of the shutdown queued next.
        destroyDrawerAsync();
        //释放EGL环境
        if (glThread != null) {
            // After shutdown the GlThread handler is null, so later posts and render requests are
            // ignored.
            glThread.requestShutdown();
        }
    }

    public void setStarSize(int starSize) {
        if (cvDetector == null) {
            return;
        }

        cvDetector.setStarSize(starSize);
        setNeedsRedraw(false);
    }

    @Override
    public void post(Runnable runnable) {
        if (glThread == null) {
            return;
        }
        glThread.post(runnable);
    }
}
