/*
 * Runs the output side of a MediaCodec encoder on its own background thread and hands the results
 * to an EncoderListener; subclasses create and configure codec and feed its input. The constructor
 * starts encodeLoop, which idles on stateLock until start() is called. After that, on each
 * signalInput wakeup it drains the available output, reporting the format to onOutputFormatChanged
 * and each sample to onEncodedData. stop() sets endRequested and stopRequested. The loop then does
 * a last drain, sends end of stream, drains until the end-of-stream buffer or a timeout, calls
 * onEncodingStopped and releases the codec.
 */
package com.prilaren.indie.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.ThreadUtil;

import java.nio.ByteBuffer;

public class BaseEncoder {

    /**
     * stateLock carries the start and stop transitions; inputLock carries the per-input wakeups
     * from signalInput.
     */
    protected final Object stateLock = new Object();
    protected final Object inputLock = new Object();

    protected MediaCodec codec;
    /**
     * Holds the track index that the listener returns for the output format; it stays -1 until the
     * codec reports its format.
     */
    public int trackIndex = -1;

    protected volatile boolean threadRunning;
    protected volatile boolean started;
    protected volatile boolean endRequested;
    protected volatile boolean stopRequested;

    private MediaType2 mediaType;
    private EncoderListener listener;

    /**
     * Presentation time of the last sample given to the listener, used to stamp the audio
     * end-of-stream buffer.
     */
    private long lastPresentationTimeUs = -1;
    private int errorCount;
    private long startTimeNanos = -1;
    private MediaCodec.BufferInfo bufferInfo;

    private Runnable encodeLoop = new Runnable() {
        @Override
        public void run() {
            synchronized (stateLock) {
                // Resets the flags when the thread begins and notifies the constructor, which is
                // waiting on stateLock.
                stopRequested = false;
                endRequested = false;
                threadRunning = true;
                stateLock.notifyAll();
            }
            while (!stopRequested) {
                synchronized (stateLock) {
                    try {
                        // Woken by start() to begin a session or by stop() to end the loop. The
                        // flags are checked under the lock, so a call that came first is not missed.
                        if (!started && !stopRequested) stateLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!stopRequested) {
                    try {
                        // Each signalInput wakeup lets the loop drain with up to 10 ms per
                        // dequeue. endRequested is rechecked under inputLock before waiting, so a
                        // stop() that came first does not leave the loop waiting.
                        for (; !endRequested; ) {
                            synchronized (inputLock) {
                                try {
                                    if (!endRequested) inputLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            drainEncoder(10000);
                        }
                        drainEncoder(10000);
                        signalEndOfStream();
                        // The final drain waits up to 100 ms per dequeue, giving the codec time to
                        // emit the end-of-stream buffer.
                        drainEncoder(100000);
                    } catch (Exception e) {
                        // A failure while draining ends the session the same way a normal finish
                        // does, so onEncodingStopped is still called.
                        errorCount++;
                    }
                    started = false;
                    if (listener != null) {
                        listener.onEncodingStopped(BaseEncoder.this);
                    }
                }
            }
            threadRunning = false;
            // release() dispatches to the subclass override, so VideoEncoder's input surface is
            // freed here as well.
            release();
        }
    };

    public BaseEncoder(EncoderListener listener, MediaType2 mediaType) {
        this.listener = listener;
        this.mediaType = mediaType;

        bufferInfo = new MediaCodec.BufferInfo();
        ThreadUtil.runInBackground(encodeLoop);
        synchronized (stateLock) {
            try {
                // Waits at most 100 ms for encodeLoop to report that it is running; the
                // constructor continues either way.
                stateLock.wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void drainEncoder(int timeoutUs) {
        // With no listener there is nowhere to send output, so nothing is dequeued.
        if (listener == null) return;
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (canDrain()) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                // The listener is called on the encode thread and its return value becomes
                // trackIndex.
                trackIndex = listener.onOutputFormatChanged(this, newFormat);
            } else if (encoderStatus < 0) {
                // 一些编码器会返回负数，忽略
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data reaches the listener through the output format, so zeroing
                    // the size keeps it from being passed on as a sample.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (bufferInfo.presentationTimeUs < 0) {
                        bufferInfo.presentationTimeUs = 0;
                    }
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    listener.onEncodedData(this, encodedData, bufferInfo);
                }
                // The buffer goes back to the codec as soon as onEncodedData returns, so the
                // listener must finish with encodedData before returning.
                codec.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void signalEndOfStream() {
        int inputIndex;

        if (mediaType == MediaType2.VIDEO) {
            // Video input comes through a Surface, so end of input is signalled on the codec
            // rather than by queuing a buffer.
            codec.signalEndOfInputStream();
        } else if (mediaType == MediaType2.AUDIO) {
            inputIndex = codec.dequeueInputBuffer(10000);
            // While no input buffer is free, draining output lets the codec free one.
            while (inputIndex < 0 && canDrain()) {
                drainEncoder(10000);
                inputIndex = codec.dequeueInputBuffer(10000);
            }
            // Queues an empty buffer flagged as end of stream, stamped 1 ms after the last output;
            // for example, 500000 µs becomes 501000.
            codec.queueInputBuffer(inputIndex, 0, 0, lastPresentationTimeUs + 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    protected synchronized void release() {
        if (codec != null) {
            try {
                codec.release();
                codec = null;
            } catch (Exception ignored) {
            }
        }
        bufferInfo = null;
        int errCount = errorCount;
    }

    protected boolean canQueueInput() {
        return !stopRequested && !endRequested;
    }

    protected boolean canDrain() {
        return threadRunning && started;
    }

    public void start() {
        synchronized (stateLock) {
            started = true;
            stateLock.notifyAll();
            // Resetting the origin makes the next getElapsedTimeUs call return 0, and that call
            // becomes time zero for the session.
            startTimeNanos = -1;
        }
    }

    public void stop() {
        synchronized (stateLock) {
            // endRequested is set under inputLock so the encode loop, which checks it under the
            // same lock before waiting, cannot miss the wakeup; locks are taken stateLock first,
            // then inputLock.
            stopRequested = true;
            synchronized (inputLock) {
                endRequested = true;
                inputLock.notifyAll();
            }
            stateLock.notifyAll();
        }
    }

    public void signalInput() {
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
    }

    public long getElapsedTimeUs() {
        long now = System.nanoTime();
        if (startTimeNanos == -1) {
            startTimeNanos = now;
        }
        // For example, a call made 23 ms after the origin was set returns 23000.
        long us = (now - startTimeNanos) / 1000;
        return us;
    }

    public MediaType2 getMediaType() {
        return mediaType;
    }

    public interface EncoderListener {

        void onEncodingStopped(BaseEncoder encoder);

        int onOutputFormatChanged(BaseEncoder encoder, MediaFormat outputFormat);

        void onEncodedData(BaseEncoder encoder, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

    }

}
