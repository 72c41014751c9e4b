/*
 * Drives one recording. prepare builds a MuxerWrapper with a 25 fps video encoder and an
 * AudioRecordEncoder, opens an EGL surface on the video encoder's input surface, creates a
 * ColorFilter, and starts the muxer without waiting. Each drawFrame renders a texture into that
 * surface, stamps it with the time since the first frame, and swaps buffers to submit it to the
 * encoder. stop stops the encoders, blocking up to 4 seconds, notifies listeners, and releases
 * everything. The released flag makes drawFrame drop frames before prepare and after release.
 */
package com.prilaren.indie.media.recorder;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.media.encoder.AudioRecordEncoder;
import com.prilaren.indie.media.encoder.VideoEncoder;
import com.prilaren.indie.media.shader.ColorFilter;

import java.io.IOException;

public class RecordingSession {

    public MuxerWrapper muxer;
    private EglSurface renderer;
    private RecordingListener listener;
    private int viewWidth;
    private int viewHeight;
    private ColorFilter shaderProgram;

    /**
     * Starts true, so drawFrame is a no-op until startRecording succeeds.
     */
    private volatile boolean released = true;

    // time of the first drawn frame; presentation times are relative to it
    private long startNanos = -1L;
    private long durationUs = 0L;

    private volatile boolean stopped = false;

    /**
     * The order is required: the EGL surface needs the video encoder's input surface, and the
     * ColorFilter is created only after that surface is made current. Only an encoder setup
     * failure triggers release; exceptions from later steps propagate without cleanup.
     */
    public void prepare(int outWidth, int outHeight, String outPath, EglCore eglCore, PreparedListener stateListener) throws Exception {
        try {
            setupEncoders(outWidth, outHeight);
        } catch (Exception e) {
            e.printStackTrace();
            release();
            throw new Exception("CameraMuxer create failed");
        }
        createRenderer(eglCore);
        initShader();
        startRecording(outPath);
        if (stateListener != null) {
            stateListener.onPrepared();
        }

        // onStart fires only if setListener was called before prepare.
        if(listener!=null) {
            listener.onStart();
        }
    }

    private void setupEncoders(int outWidth, int outHeight) throws Exception {
        releaseMuxer();
        muxer = new MuxerWrapper();
        VideoEncoder videoEncoder = new VideoEncoder(outWidth, outHeight, 25, muxer);
        AudioRecordEncoder audioEncoder = new AudioRecordEncoder(muxer);
        muxer.setEncoders(videoEncoder, audioEncoder);
        // The size is read back from the encoder rather than taken from the arguments, and it sets
        // the viewport in renderTexture.
        viewWidth = videoEncoder.width;
        viewHeight = videoEncoder.height;
    }

    private void createRenderer(EglCore eglCore) throws Exception {
        releaseRenderer();
        renderer = new EglSurface(eglCore, muxer.getVideoEncoder().getInputSurface(), false);
        renderer.makeCurrent();
    }

    private void startRecording(String filePath) throws IOException {
        stopped = false;
        muxer.prepare(filePath);
        muxer.start(false);
        // Cleared only after the muxer is prepared and started, so frames cannot reach a
        // half-built session.
        released = false;
        // Reset so each recording's timestamps start at 0.
        startNanos = -1;
    }

    public void drawFrame(int texId) {
        try {
            if (released) {
                Log.e("drawFrame", "released return");
                return;
            }
            renderer.makeCurrent();
            renderTexture(texId);
            encodeFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void renderTexture(int texId) throws Exception {
        // The viewport covers the full encoder size, so the texture fills the output frame.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        shaderProgram.draw(null,null,null, texId, -1, 0, true);
    }

    private void encodeFrame() throws Exception {
        if (muxer != null) {
            if(renderer==null){
                return;
            }
            // Signals the encoder before the swap that submits the frame.
            muxer.getVideoEncoder().signalInput();
            final long now = System.nanoTime();
            if (startNanos == -1L) {
                startNanos = now;
            }
            // In nanoseconds. Example: the first frame gets 0, and a frame drawn 40 ms later gets
            // 40,000,000.
            final long renderTime = now - startNanos;
            renderer.setPresentationTime(renderTime);
            renderer.swapBuffers();
        }
    }

    public long getDuration() {
        if (muxer == null) {
            // After release this returns 0, because releaseRenderer clears durationUs.
            return durationUs;
        }
        durationUs = muxer.getDurationUs();
        return durationUs;
    }

    public void stop(StoppedListener stopListener) {
        // Only the first call acts. muxer.stop(true) can block up to 4 s. The listener is cleared so
        // onStop fires once.
        if(stopped) return;
        stopped = true;
        if (muxer != null) {
            try {
                muxer.stop(true);
            } catch (NullPointerException ignored) {
            }
        }
        if (listener != null) {
            listener.onStop();
            listener = null;
        }

        if(stopListener!=null){
            stopListener.onStopped();
        }

        // Runs after the listeners, so callbacks still see the session's fields.
        release();
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void release() {
        // Set first so any concurrent drawFrame returns before the resources below are freed.
        released = true;
        releaseMuxer();
        releaseRenderer();
        releaseShader();
        viewWidth = 0;
        viewHeight = 0;
    }

    public void releaseShader(){
        releaseShaderProgram();
    }

    private void releaseShaderProgram() {
        if (shaderProgram != null) {
            shaderProgram.release();
            shaderProgram = null;
        }
    }

    private void initShader() {
        releaseShaderProgram();
        shaderProgram = new ColorFilter();

    }

    private void releaseMuxer() {
        if (muxer != null) {
            // Stops the encoders; MuxerWrapper stops and releases the MediaMuxer when the encoders
            // report stopping.
            muxer.releaseEncoders();
            muxer = null;
        }
    }

    private void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        durationUs = 0;
    }


    public interface PreparedListener {
        void onPrepared();
    }

    public interface RecordingListener {
        void onStop();
        void onStart();
    }

    public interface StoppedListener{
        void onStopped();
    }

    /**
     * Empty defaults, so a subclass can override just one callback.
     */
    public static abstract class RecordingListenerAdapter implements RecordingListener{
        @Override
        public void onStop() {
        }

        @Override
        public void onStart() {

        }
    }

}
