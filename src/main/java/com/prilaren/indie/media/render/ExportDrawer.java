/*
 * Renders the previewer's decoded video into an encoder surface and muxes it to a file, by taking
 * over the previewer's decoder callbacks and GL thread. Public entry points post their work to
 * that thread. startExport sizes the viewport, builds the muxer and encoders and makes the encoder
 * surface current. addMusic and startDecoding only take effect once that has produced a muxer, so
 * they must be posted after it. Each decoded frame is drawn by the previewer, stamped and swapped
 * into the encoder, and each audio frame goes to the muxer's audio encoder, while onFinish, onStop
 * and pause stop the muxer and release the encoder surface.
 */
package com.prilaren.indie.media.render;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.util.Log;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.media.encoder.AudioEncoder;
import com.prilaren.indie.media.encoder.VideoEncoder;
import com.prilaren.indie.media.gl.Viewport;
import com.prilaren.indie.media.recorder.MuxerWrapper;
import com.prilaren.indie.media.video.VideoDecoder2;
import com.prilaren.indie.util.AspectRatioUtil;

import java.nio.ByteBuffer;

public class ExportDrawer implements VideoDecoder2.FrameCallback {


    /**
     * Pairs signalVideoInput in encodeFrame with pause, which can be called from another thread.
     */
    private final Object lock = new Object();

    /**
     * Borrowed from the previewer, not created here, and never released by this class.
     */
    private VideoDecoder2 videoDecoder;
    /**
     * Null until setupEncoder succeeds and reset to null when it fails, so later posted tasks that
     * check it return early.
     */
    private MuxerWrapper muxerWrapper;
    private VideoPreviewer previewer;
    /**
     * Wraps the video encoder's input Surface; null before startPreview and after
     * releaseEncoderSurface.
     */
    private EglSurface encoderInputSurface;
    private MediaInfo mediaInfo;
    private ExportCallback callback;

    /**
     * First the decoded size with rotation applied, used when no export size is given;
     * setupEncoder later overwrites both with the crop rect.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Size that frames are drawn at; after setupEncoder it holds the video encoder's width and
     * height.
     */
    private Viewport viewport;

    public ExportDrawer(VideoPreviewer renderer) {
        this.previewer = renderer;
    }


    public void startExport(MediaInfo mediaInfo, final String outputPath, int width, int height) {
        // Plain export at normal speed.
        startExportWithSpeed(mediaInfo, outputPath, width, height, 1.0f);
    }


    public void startExportWithSpeed(MediaInfo mediaInfo, final String outputPath, int width, int height, float speed) {
        // Returns at once; the export runs on the previewer's GL thread, and nothing happens if
        // there is no previewer.
        post(() -> runExport(mediaInfo, width, height, outputPath, speed));
    }

    /**
     * Reports onExportPrepared only when every step succeeds; any exception reports onExportFailed
     * and undoes partial setup with pause(false).
     */
    private void runExport(MediaInfo mediaInfo, int width, int height, final String outputPath, float speed) {
        try {
            this.mediaInfo = mediaInfo;
            viewport = new Viewport();
            initDecoder();

            // 0 表示保持原分辨率导出
            if (width * height > 0) {
                viewport.width = width;
                viewport.height = height;
            } else {
                // Example: a 1920x1080 source with rotation 90 is exported at 1080x1920 when width
                // or height is 0.
                viewport.width = outputWidth;
                viewport.height = outputHeight;
            }

            try {
                // setupEncoder replaces the viewport size with the encoder's own width and height.
                setupEncoder(outputPath, viewport.width, viewport.height, videoDecoder.hasAudio());
            } catch (Exception e) {
                if (callback != null) {
                    callback.onExportFinished();
                }
                // Rethrown so the outer handler still reports onExportFailed and calls pause.
                throw e;
            }

            // Needs the video encoder created by setupEncoder for its input surface.
            startPreview(speed);

        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onExportFailed();
            }

            pause(false);
            return;
        }
        if (callback != null) {
            callback.onExportPrepared();
        }

    }

    private void initDecoder() throws Exception {
        // From here on, frame, audio and progress callbacks from the shared decoder come to this
        // class instead of the previewer.
        videoDecoder = previewer.getVideoDecoder();
        videoDecoder.setFrameCallback(this);

        videoDecoder.setVideoVolume(mediaInfo.volume);

        outputWidth = videoDecoder.getWidth();
        outputHeight = videoDecoder.getHeight();
        // Any other rotation keeps the decoder's width and height as they are.
        if (mediaInfo.rotation == 90 || mediaInfo.rotation == 270) {
            outputWidth = videoDecoder.getHeight();
            outputHeight = videoDecoder.getWidth();
        }
    }

    public void addMusic(Music music, MediaInfo mediaInfo) {
        post(() -> applyMusic(music, mediaInfo));
    }

    /**
     * Music is applied only after runExport has set up the decoder and muxer. If the video had no
     * audio track, an audio encoder is added and startAudio is called on it.
     */
    private void applyMusic(Music music, MediaInfo mediaInfo) {
        if (videoDecoder == null || music == null || muxerWrapper == null || mediaInfo == null) {
            return;
        }

        videoDecoder.addSound(music.path, music.starTimeUs, mediaInfo.startTimeUs, music.durationUs, music.volume);

        // Without an audio encoder the music would have nowhere to go, so one is created and
        // started late; a failure is only logged.
        if (muxerWrapper.getAudioEncoder() == null) {
            try {
                muxerWrapper.setAudioEncoder(new AudioEncoder(muxerWrapper));
                muxerWrapper.startAudio();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupEncoder(final String outputPath, int width, int height, boolean hasAudio) throws Exception {
        VideoEncoder videoEncoder = null;

        try {
            muxerWrapper = new MuxerWrapper();
            muxerWrapper.prepare(outputPath);

            int bitRate = videoDecoder.getBitrate();
            // A bitrate of -1 from the decoder falls back to estimateBitrate.
            if (bitRate == -1) {
                bitRate = videoDecoder.estimateBitrate();
            }

            // Frame rate is fixed at 25.
            videoEncoder = new VideoEncoder(width, height, 25,
                    bitRate, muxerWrapper);
            // Only sources with an audio track get an audio encoder here; applyMusic can add one
            // later.
            AudioEncoder audioEncoder = hasAudio ? new AudioEncoder(muxerWrapper) : null;

            muxerWrapper.setEncoders(videoEncoder, audioEncoder);
            muxerWrapper.start(false);

            viewport.width = videoEncoder.width;
            viewport.height = videoEncoder.height;

            // The crop follows the media's size ratio within the encoder area.
            Rect cropRect = AspectRatioUtil.getCropRect(viewport.width, viewport.height, mediaInfo.getSizeRatio());
            outputWidth = cropRect.width();
            outputHeight = cropRect.height();

        } catch (Exception e) {
            // Undoes whatever was built before the failure: the video encoder if it exists, then
            // the muxer, which is cleared so later tasks see no export.
            if (muxerWrapper != null) {
                if (videoEncoder == null) {
                    muxerWrapper.stop(false);
                    muxerWrapper = null;
                } else {
                    videoEncoder.release();
                    muxerWrapper.stop(false);
                    muxerWrapper = null;
                }
            }
            throw e;
        }
    }

    private void startPreview(float speed) throws Exception {
        // Wraps the encoder's input surface on the previewer's own EglCore and makes it current,
        // so the previewer's draws land in the encoder.
        encoderInputSurface = new EglSurface(previewer.getEglCore(),
                muxerWrapper.getVideoEncoder().getInputSurface(), false);
        encoderInputSurface.makeCurrent();
        // Drops the previewer's playback listener so its GL events reach no listener during
        // export.
        previewer.setPlaybackListener(null);
        // Resizes the previewer's drawing to the encoder size; speed is handed to it as well.
        previewer.updateSize(viewport.width, viewport.height, speed);
    }

    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

    public int getOutputWidth() {
        // 0 before any export has run.
        return viewport != null ? viewport.width : 0;
    }

    public int getOutputHeight() {
        return viewport != null ? viewport.height : 0;
    }

    public void seekStart() {
        // Passes -1 for both speed and duration.
        startDecoding(-1, -1);
    }

    public void startDecoding(float speed, long duration) {
        post(() -> decodeFrom(speed, duration));
    }

    private void decodeFrom(float speed, long duration) {
        if (videoDecoder == null || muxerWrapper == null) {
            Log.e("VideoExportDrawer", "run: videoDecoder is null");
            return;
        }

        // Decoding always starts from time 0, whatever position the preview was at.
        videoDecoder.seekTo(0);
        videoDecoder.startDecodeAt(speed, duration, false, true);
    }

    public void stop() {
        post(this::stopDecoder);
    }

    private void stopDecoder() {
        if (videoDecoder != null) {
            videoDecoder.stop();
        }
    }

    @Override
    public void onStart() {
        // Resets the previewer's effect timeline when decoding starts, so effects line up with the
        // first exported frame.
        if (previewer != null) {
            previewer.rewindVideos();
        }
    }

    @Override
    public void onProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
        if (previewer != null) {
            // Effects advance once per progress tick, then the tick is passed on.
            previewer.advanceVideos();
        }
        if (callback != null) {
            callback.onProgress(currentTimeUs, durationUs, startTimeUs, endTimeUs);
        }
    }

    @Override
    public void onFrame(SurfaceTexture surfaceTexture, long timestampUs) {
        try {
            // Made current again each frame because the same EglCore also serves the preview
            // surface.
            encoderInputSurface.makeCurrent();

            // 更新frame 到OES纹理
            surfaceTexture.updateTexImage();
            // Drawn at the encoder's size rather than the preview size.
            previewer.renderFrame(viewport.width, viewport.height);

            encodeFrame(timestampUs);
        } catch (Exception e) {
            // A failed frame is logged and skipped; decoding goes on.
            e.printStackTrace();
        }
    }

    public void encodeFrame(long timestampUs) throws Exception {
        if (encoderInputSurface == null) {
            Log.e("VideoExportDrawer", "notifyEncoder: encoderInputSurface is null");
            return;
        }

        // Must be set before swapBuffers, which submits the frame with this timestamp.
        encoderInputSurface.setPresentationTime(timestampUs);

        // Only the signal is guarded; swapBuffers runs after the lock is released.
        synchronized (lock) {
            muxerWrapper.signalVideoInput();
        }
        encoderInputSurface.swapBuffers();
    }

    @Override
    public void onVideoBuffer(ByteBuffer buffer, MediaCodec.BufferInfo audioBufferInfo) {
        // unused
    }

    @Override
    public void onAudioFrame(byte[] bytes, long timestampUs) {
        try {
            // Without an audio encoder the audio frame is dropped.
            if (muxerWrapper.getAudioEncoder() != null) {
                muxerWrapper.getAudioEncoder().encodeBytes(bytes, bytes.length, timestampUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
        // Finishing stops the muxer with true and stopping with false, and the callback is cleared
        // after either, so only one of onRenderFinished or onRenderStopped is reported.
        pause(true);
        if (callback != null) {
            callback.onRenderFinished();
            callback = null;
        }
    }

    @Override
    public void onLoop() {
        // unused
    }

    @Override
    public void onStop() {
        // Notifies before the muxer is stopped; clearing the callback keeps a later onFinish from
        // reporting again.
        if (callback != null) {
            callback.onRenderStopped();
            callback = null;
        }
        pause(false);
    }

    /**
     * Without a muxer this only releases the encoder surface. complete is passed to
     * MuxerWrapper.stop unchanged.
     */
    public void pause(boolean complete) {
        synchronized (lock) {
            if (muxerWrapper != null) {
                muxerWrapper.stop(complete);
            }
        }
        releaseEncoderSurface();
    }

    private void releaseEncoderSurface() {
        if (encoderInputSurface != null) {
            encoderInputSurface.release();
            encoderInputSurface = null;
        }
    }

    public void post(Runnable runnable) {
        // Work posted with no previewer is dropped silently.
        if (previewer == null) {
            return;
        }
        previewer.post(runnable);
    }

    /**
     * Apart from onExportFinished, the callback methods used in this class come from BaseRenderer.
     */
    public abstract static class ExportCallback extends BaseRenderer {
        /**
         * The encoder could not be created; onExportFailed follows.
         */
        public void onExportFinished() {
        }
    }
}
