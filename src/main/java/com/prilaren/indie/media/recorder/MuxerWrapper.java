/*
 * Combines a video encoder and an optional audio encoder into one MP4 file through MediaMuxer.
 * Expected order: prepare creates the muxer, setEncoders attaches the encoders, and start launches
 * them. Each encoder then reports its format through onOutputFormatChanged, which adds a track and
 * blocks until every expected track is added and the muxer has started. onEncodedData writes
 * samples and records video timestamps for getDurationUs. onEncodingStopped stops and releases the
 * muxer once the last running track ends. The lock object wakes callers of start(true) and
 * stop(true), which wait at most 4 seconds.
 */
package com.prilaren.indie.media.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.encoder.AudioEncoder;
import com.prilaren.indie.media.encoder.BaseEncoder;
import com.prilaren.indie.media.encoder.VideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MuxerWrapper implements BaseEncoder.EncoderListener {

    public String outputPath;
    protected MediaMuxer muxer;
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;

    /**
     * Each flag is true from the moment its track is added until its encoder stops.
     */
    protected volatile boolean videoStarted;
    protected volatile boolean audioStarted;

    /**
     * Both stay -1 until the first video sample is written.
     */
    protected long startTimeUs = -1L;
    protected long lastTimeUs = -1L;

    private final Object lock = new Object();

    public void prepare(String outputPath) throws IOException {

        this.outputPath = outputPath;

        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setEncoders(VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
        this.videoEncoder = videoEncoder;
        this.audioEncoder = audioEncoder;
    }

    public void setAudioEncoder(AudioEncoder audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    private boolean hasAudio(){
        return audioEncoder !=null;
    }

    public void signalVideoInput() {
        videoEncoder.signalInput();
    }

    public AudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * Does nothing before prepare. With waitFor, it blocks until the muxer starts or 4 seconds
     * pass, whichever comes first.
     */
    public void start(boolean waitFor) {
        if (muxer == null) {
            return;
        }
        if(videoEncoder!=null){
            videoEncoder.start();
        }
        if(hasAudio()){
            audioEncoder.start();
        }
        if (waitFor) {
            waitLock();
        }
    }

    public void startAudio() {
        if(hasAudio()){
            audioEncoder.start();
        }
    }

    public void stop(boolean waitFor) {
        if(videoEncoder!=null){
            videoEncoder.stop();
        }
        if(hasAudio()){
            audioEncoder.stop();
        }

        if (waitFor) {
            waitLock();
        }
    }

    public boolean isStarted() {
        if(hasAudio()){
            // The audio track is required only when an audio encoder is attached.
            return videoStarted && audioStarted;

        }else{
            return videoStarted;
        }

    }

    /**
     * Starts the muxer only when the last expected track is added. It is called with this object's
     * monitor held, which notifyAll requires; notifyAll wakes the other encoder's callback blocked
     * in wait(100), and the lock notify wakes waitLock.
     */
    private void startIfReady(MediaType2 mediaType2) {
        if (mediaType2 == MediaType2.AUDIO) {
            if (audioStarted) return;
            audioStarted = true;
            if (videoStarted) {
                muxer.start();
                notifyAll();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        } else {
            if(videoStarted) return;
            videoStarted = true;
            if (!hasAudio() || audioStarted) {
                muxer.start();
                notifyAll();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    // encoders callback
    @Override
    public synchronized int onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
        // MediaMuxer forbids addTrack after start, so a second format change after all tracks are
        // added throws.
        if (isStarted()) throw new IllegalStateException("muxer already started");
        int track = muxer.addTrack(format);
        startIfReady(encoder.getMediaType());

        // wait releases the monitor so the other encoder's callback can enter and add its track.
        // Example: video reports first and waits; audio then adds its track, starts the muxer, and
        // both return. Interrupts are ignored.
        while(!isStarted()){
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }

        return track;
    }

    @Override
    public synchronized void onEncodedData(BaseEncoder encoder, ByteBuffer encodedData, MediaCodec.BufferInfo info) {
        if (!videoStarted){
            return;
        }
        // encoder.trackIndex must already hold the value that onOutputFormatChanged returned.
        muxer.writeSampleData(encoder.trackIndex, encodedData, info);

        // Only video timestamps feed the duration.
        if(encoder==videoEncoder){
            if (startTimeUs == -1) {
                startTimeUs = info.presentationTimeUs;
            }
            lastTimeUs = info.presentationTimeUs;
        }
    }

    @Override
    public synchronized void onEncodingStopped(BaseEncoder encoder) {
        if(encoder==videoEncoder){
            // A track that never started only wakes waiters.
            if (!videoStarted) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                return;
            }
            videoStarted = false;

            // The muxer is stopped only after the last running track ends; a stop failure is
            // logged, and release in finally still runs.
            if (!hasAudio() || !audioStarted) {
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        muxer.release();
                    }
                    muxer = null;
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }else if(encoder==audioEncoder){
            if (!audioStarted) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                return;
            }
            audioStarted = false;

            if (!videoStarted) {
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        muxer.release();
                    }
                    muxer = null;
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }

    }

    /**
     * Returns 0 both before any video sample (-1 minus -1) and after only one sample.
     */
    public synchronized long getDurationUs() {
        return lastTimeUs - startTimeUs;
    }

    private void waitLock() {
        synchronized (lock) {
            try {
                lock.wait(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops both encoders and drops the references; the MediaMuxer itself is released in
     * onEncodingStopped.
     */
    public synchronized void releaseEncoders() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if(audioEncoder!=null){
            audioEncoder.stop();
            audioEncoder=null;
        }
    }
}
