package com.prilaren.indie.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.jni.AudioMixer;
import com.prilaren.indie.jni.SoundInfo;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 支持一个video和多个外部音乐; 有播放范围控制;
 *
 * decode loop:
 * 音频 startTime~endTime 截取,
 *
 * Decodes a video (or shows a still image as a video) into a bound texture,
 * mixes the video's own sound with added sounds, and reports frames, audio
 * and progress through {@link FrameCallback}.
 * Supports control over:
 * - Playback range: [startTime, endTime]
 * - Speed control: via decode rate
 * - Loop mode: looping playback
 *
 * <p>Usage Flow:</p>
 * <ol>
 *     <li>Call {@link #prepare(MediaInfo, boolean)} to initialize with media info</li>
 *     <li>Call {@link #bindTexture(int)} to bind a GL texture</li>
 *     <li>Call {@link #startDecode(float, boolean, boolean)} to begin decoding into the bound texture</li>
 *     <li>Receive frames via {@link FrameCallback#onFrame(SurfaceTexture, long)}</li>
 *     <li>Control playback with methods like {@link #seekTo(long)}, {@link #seekPrecise(long, boolean)}, {@link #stop()}</li>
 * </ol>
 */
public class VideoDecoder2 implements SurfaceTexture.OnFrameAvailableListener, VideoDecoder.FrameHandler {

    private MediaInfo mediaInfo;
    private VideoDecoder decoder;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final Object audioLock = new Object();
    private AudioMixer audioMixer;
    private SoundInfo videoSound; // can be null
    private List<SoundInfo> sounds; // music count: 0~n

    private Bitmap image;
    private long duration;
    private int width, height;
    private long startTime;
    private long endTime;

    private FrameCallback callback;

    /**
     * A callback interface used to receive decoded video/audio frames
     * and notify the caller of playback progress and state changes.
     *
     * <p>Methods are called on a decoder-managed thread.</p>
     */
    public interface FrameCallback {

        /**
         * Called after {@code texture} has been updated with a new frame.
         *
         * @param texture       the {@link SurfaceTexture} containing the latest frame
         * @param timestampUs   the timestamp of the frame
         */
        void onFrame(SurfaceTexture texture, long timestampUs);

        /**
         * Called with mixed PCM audio data from the {@link AudioMixer}
         * whose time lies within [startTime, endTime].
         *
         * @param pcmData   the mixed PCM audio data
         * @param timeUs    presentation timestamp of the audio in microseconds
         */
        void onAudioFrame(byte[] pcmData, long timeUs);

        /**
         * called every frame time
         *
         * @param currentTimeUs the current playback position in microseconds
         * @param startUs      the start time of the playback in microseconds
         * @param endUs        the end time of the playback in microseconds
         * @param totalDurationUs   the total duration of the media in microseconds
         */
        void onProgress(long currentTimeUs, long totalDurationUs, long startUs, long endUs);

        /**
         * Called when decoding starts, and again at the start of each loop pass.
         */
        void onStart();

        /**
         * Called each time playback has been sought back to the start time for the next loop pass.
         */
        void onLoop();

        /**
         * Called when decoding ends because {@code stop()} or {@code release()} was called.
         */
        void onStop();


        /**
         * Called when decoding reaches the end without being stopped.
         */
        void onFinish();

        /**
         * Called with each decoded video output buffer whose time lies within [startTime, endTime].
         *
         * @param buffer the video frame data in ByteBuffer
         * @param info using to get timestampUs
         */
         void onVideoBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }

    /**
     * Prepares the playback for a given {@link MediaInfo}.
     *
     * <p>Note: This method must be called before any playback-related
     * calls such as {@link #startDecode(float, boolean, boolean)}</p>
     *
     * <ul>
     *   <li>{@link MediaType2#VIDEO}: opens the video decoder; the video's own sound is added to the mixer</li>
     *   <li>{@link MediaType2#IMAGE_VIDEO}: loads the image, shown for {@code mediaInfo.durationUs}</li>
     * </ul>
     *
     * @param mediaInfo the media metadata describing the video,
     *                  audio tracks, and playback configuration
     * @throws Exception if preparation fails (e.g. decoder not ready)
     */
    public void prepare(MediaInfo mediaInfo, boolean notMergeBuffer) throws Exception {
        this.mediaInfo = mediaInfo;

        if (mediaInfo.mediaType == MediaType2.VIDEO) {
            decoder = new VideoDecoder(MediaType2.VIDEO, mediaInfo.mediaPath, notMergeBuffer);
            decoder.setFrameHandler(this);
            width = decoder.getWidth();
            height = decoder.getHeight();

            duration = decoder.getDuration();
            startTime = 0;
            endTime = duration;

            if (decoder.hasAudio()) {
                if (audioMixer == null) audioMixer = new AudioMixer();
                // The video's own sound starts at 0 in both timelines and lasts the full video
                // duration.
                videoSound = new SoundInfo(soundIdCounter++, mediaInfo.mediaPath, 0, 0, mediaInfo.volume, 1f, false, false, duration);
                audioMixer.addSound(videoSound);
            }


        } else if (mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            image = BitmapUtil.decodeFile(mediaInfo.mediaPath);
            width = image.getWidth();
            height = image.getHeight();

            duration = mediaInfo.durationUs;
            startTime = 0;
            endTime = duration;
        } else {
            throw new IllegalArgumentException("不支持的媒体类型");
        }
    }

    private int soundIdCounter = 0;
    /**
     * add a music to the mixer
     *
     *
     * @param path source,
     * @param startTime start time within the music file (SoundInfo.srcBeginTime)
     * @param sourceStartTime time in the video where the music starts (SoundInfo.beginTime)
     * @param sourceDuration source file duration
     * @param volume volume
     */
    public synchronized void addSound(String path, long startTime, long sourceStartTime, long sourceDuration, float volume) {
        if (audioMixer == null) audioMixer = new AudioMixer();
        if (sounds == null) sounds = new LinkedList<>();

        int id = soundIdCounter++;
        SoundInfo info = new SoundInfo(id, path, startTime, sourceStartTime, volume, 1f, false, false, sourceDuration);
        audioMixer.addSound(info);
        sounds.add(info);
    }

    /**
     * Removes only the sounds added by addSound; the video's own sound stays, and the mixer is
     * destroyed only when there is none.
     */
    public synchronized void clearSounds() {
        if (sounds != null && sounds.size() > 0) {
            for (SoundInfo soundInfo : sounds) {
                synchronized (audioLock) {
                    // A null mixer means it was already released, so nothing is left to delete.
                    if (audioMixer != null) audioMixer.deleteSound(soundInfo.id);
                    else break;
                }
            }
            sounds.clear();
        }

        if (videoSound == null) {
            releaseAudio();
        }
    }

    public void setVideoVolume(float volume) {
        if (audioMixer == null || audioMixer.getAudioCount() == 0) return;

        if (videoSound != null) {
            videoSound.volume = volume;
            audioMixer.updateSound(videoSound);
        }
    }



    /**
     * bind video texture to the decoder
     * <p>
     *  mediaType=IMAGE_VIDEO: bind the surfaceTexture
     *  mediaType=VIDEO: bind the decoder to the surfaceTexture
     */
    public void bindTexture(int textureId) throws Exception {
        if (mediaInfo.mediaType == MediaType2.VIDEO) {
            decoder.configureSurface(textureId, this);

        } else if (mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            // Buffer size matches the bitmap, so lockCanvas gives a canvas of the image size and
            // the bitmap is drawn at 0,0 without scaling.
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);
        }
        textureBound = true;
    }

    private volatile boolean textureBound;

    /**
     * True once prepare and bindTexture have run, until release: frames can be decoded.
     */
    public boolean isPrepared() {
        return textureBound;
    }

    public void setFrameCallback(FrameCallback callback) {
        this.callback = callback;
    }

    public boolean hasAudio() {
        return audioMixer != null && audioMixer.getAudioCount() > 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public int getBitrate() {
        return decoder != null ? decoder.getBitrate() : -1;
    }

    public int estimateBitrate() {
        return decoder != null ? decoder.estimateBitrate() : -1;
    }

    public void setRange(long startTime, long endTime) {
        // Clamped to [0, duration]; setStartTime and setEndTime set values without clamping.
        this.startTime = Math.max(0, startTime);
        this.endTime = Math.min(duration, endTime);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void stop() {
        stopRequested = true;
    }

    public boolean isStopped() {
        return stopRequested;
    }

    public boolean isDecoding() {
        return decoding;
    }

    /**
     * Starts the video decoding process.
     *
     * <p>This method is non-blocking. It runs the decoding in a background thread,
     * and playback progress and frame data can be received via {@link FrameCallback}.</p>
     *
     * <p>In loop mode, playback goes from {@code startTime} to {@code endTime} and loops back.</p>
     *
     * @param speed   The playback speed. {@code < 0} or {@code 0} means no sleep between frames, {@code > 0} means scaled speed.
     * @param loop   Whether playback should repeat in a loop.
     * @param pause    For {@link MediaType2#VIDEO}: if {@code true}, decodes a single pass to {@code endTime} without looping.
     */
    public void startDecode(float speed, boolean loop, boolean pause) {
        startDecodeAt(speed, -1, loop, pause);
    }

    // frameDelay != -1: fixed sleep in ms between video frames instead of speed-based pacing
    public void startDecodeAt(float speed, long frameDelay, boolean loop, boolean pause) {
        ThreadUtil.runInBackground(() -> runDecode(pause, speed, frameDelay, loop));
    }

    /**
     * Start decoding based on media type and pause flag.
     * <p>
     * If mediaType IMAGE_VIDEO:
     * runImageLoop
     *
     * If mediaType VIDEO
     *
     * pause:
     * decodeOnce
     *
     * not pause:
     * runVideoLoop
     *
     */
    private void runDecode(boolean pause, float speed, long delayInRenderImages, boolean loop) {
        // Rejects an empty or inverted range before any thread state changes.
        if (startTime >= endTime) {
            logError("startDecode error: startTime >= endTime");
            return;
        }
        if (mediaInfo.mediaType == MediaType2.VIDEO) {
            if (decoder == null) {
                logError("startDecode: decoder is null");
                return;
            }
            // 1. decode a single pass
            // 2. decode a loop of video
            try {
                if (pause) {
                    decodeOnce(speed, delayInRenderImages);
                } else {
                    runVideoLoop(speed, delayInRenderImages, loop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            if (duration <= 0) {
                logError("startDecode error startTime=endTime");
                return;
            }

            try {
                runImageLoop(speed, delayInRenderImages, loop);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * True until a decode loop starts, so isStopped reports true before the first startDecode.
     */
    private volatile boolean stopRequested = true;
    private volatile boolean decoding = false;

    private long currentTime;

    /**
     * 如果loop=false, 播完后自动停止
     */
    private void runImageLoop(float speed, long delayInRenderImages, boolean loop) throws Exception {
        // With frameSync set, onFrameAvailable takes frame times from timestamps instead of the
        // decoder.
        frameSync = true;
        decoding = true;

        do {
            if (callback != null) callback.onStart();

            renderImages(speed, delayInRenderImages);
            if (stopRequested) {
                decoding = false;
                if (callback != null) callback.onStop();
                return;
            }

            Thread.sleep(200);
            // A stop during this pause skips the seek and ends through the finish path, so
            // onFinish is reported, not onStop.
            if (stopRequested) break;

            seekTo(startTime);
            if (callback != null) callback.onLoop();

        } while (loop);

        Thread.sleep(1000);
        stopRequested = true;
        decoding = false;
        if (callback != null) callback.onFinish();
    }

    // delayInRenderImages is not used: image frames are always paced by speed
    private synchronized void renderImages(float speed, long delayInRenderImages) throws Exception {
        // Speed 0 is treated like a negative speed: frames advance with no sleep.
        if (speed == 0) speed = -1;
        // Back-dated so that the elapsed real time equals currentTime: at currentTime 400000 µs,
        // startNanos lies 400 ms in the past.
        long startNanos = System.nanoTime() - currentTime * 1000; // 零时刻的纳秒时间戳

        int fps = 25; // 自定义的一个固定值 就当成25
        // 1000000 / 25 = 40000 µs per image frame.
        long renderImageFrameIntervalUs = 1000000 / fps; // 图片渲染的帧间隔 40ms
        // Converts the start position to a sample index: 1000000 µs gives 44100 samples.
        int audioSampleIndex = (int) (currentTime * 44100L / 1000000L); // 采样个数
        stopRequested = false;
        timestamps.clear();
        // Slot 0 holds the time of the image frame being drawn; onFrameAvailable reads it without
        // removing it.
        timestamps.add(0, currentTime);
        // Runs through duration inclusive, not endTime; audio outside the range is filtered below.
        while(!stopRequested && currentTime <= duration) {
            if (surface == null) {
                logError("ImageInputSurface is null");
                return;
            }
            if (image == null || image.isRecycled()) {
                logError("Image bitmap is null");
                return;
            }

            try {
                Canvas canvas = surface.lockCanvas(null);
                // Cleared first so transparent pixels in the image do not keep the previous
                // frame's contents.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(image, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }

            synchronized (timestamps) {
                timestamps.set(0, currentTime);
            }
            if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                // fetch mixed audio up to the current frame time
                long audioPresentationTime = audioSampleIndex * 1000000L / 44100;
                while (audioPresentationTime <= currentTime && !stopRequested) {
                    byte[] dst = null;
                    synchronized (audioLock) {
                        if (audioMixer != null) dst = audioMixer.readNextFrame(audioPresentationTime);
                    }

                    if (dst != null && dst.length > 0) {
                        // Every 4 bytes of mixed PCM count as one sample at 44100 Hz, so a
                        // 4096-byte frame moves the audio clock by 1024 samples, about 23220 µs.
                        audioSampleIndex += dst.length / 4;

                        // Audio outside [startTime, endTime] is read but not delivered; reading
                        // stops early only when it lands exactly on the frame time.
                        if ((audioPresentationTime >= startTime && audioPresentationTime <= endTime) && callback != null)
                            callback.onAudioFrame(dst, audioPresentationTime);
                        else if (audioPresentationTime == currentTime) break;

                        audioPresentationTime = audioSampleIndex * 1000000L / 44100;
                    } else break; // no more mixed audio for now: go on with the next image frame
                }
            }


            if (callback != null) callback.onProgress(currentTime, duration, startTime, endTime);

            if (speed < 0) {
                currentTime += renderImageFrameIntervalUs;
                continue;
            }

            // Delay in ms until this frame is due, scaled by speed: frame due at 400000 µs, 350000
            // µs elapsed, speed 2 gives 25 ms.
            long renderImageDelay = (long) ((currentTime - (System.nanoTime() - startNanos) / 1000) / 1000 / speed);
            if (renderImageDelay > 0) {
                try {
                    Thread.sleep(renderImageDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            currentTime += renderImageFrameIntervalUs;
        }
    }

    /**
     * Plays the video from the current position (or startTime if outside the range),
     * feeding audio from a separate thread, and loops back to startTime if {@code loop} is set.
     */
    private void runVideoLoop(float speed, long delayInDecodeFrames, boolean loop) throws Exception {
        // Without frameSync, onOutputBuffer queues nothing and onFrameAvailable uses the decoder's
        // current presentation time.
        frameSync = false;
        decoding = true;

        final long startPTS = decoder.getPresentationTime();
        // Resumes from the current position when it lies in [startTime, endTime), otherwise starts
        // at startTime.
        final long toStart = (decoder.getPresentationTime() < startTime || decoder.getPresentationTime() >= endTime) ? startTime : startPTS;
        seekTo(toStart);

        do {
            if (callback != null) callback.onStart();

            startAudioThread();
            decodeVideoFrames(speed, delayInDecodeFrames);
            // Setting audioPaused ends the feedAudio loop; feedAudio signals waitLock when done,
            // and this waits for that signal at most 50 ms.
            stopAudioFeed();

            if (stopRequested) {
                decoding = false;
                if (callback != null) callback.onStop();
                break;
            }

            if (loop && decoder != null) {
                if (callback != null) callback.onLoop();

                seekTo(startTime);
                Thread.sleep(200);
                // A stop during this pause leaves the loop after the seek, reporting neither
                // onStop nor onFinish.
                if (stopRequested) break;

            } else {
                stopRequested = true;

                if (callback != null) callback.onFinish();
            }
        } while (loop);

        decoding = false;
    }

    // plays to endTime or to the end of the stream
    private synchronized void decodeVideoFrames(float speed, long delayInSlowFrames) throws Exception {
        if (decoder == null) {
            logError("Video decoder is null");
            return;
        }

        // Speed 0 is treated like a negative speed: frames are decoded with no sleep.
        if (speed == 0) speed = -1;
        long pts = decoder.getPresentationTime();
        long videoTime = System.currentTimeMillis();
        long frameTime = decoder.getPresentationTime();
        long delayTime;

        boolean needsSleep = false;
        // Initialize tracking variables
        stopRequested = false;
        timestamps.clear();
        // On the first pass up to 19 extra frames are decoded until one falls inside [startTime,
        // endTime]; it is reset to 0 below, so later passes decode one frame each.
        int seekForwardIterations = 20; // first frame: decode on until it is within the range
        while(!stopRequested && pts < endTime && !decoder.isEndOfStream()) {
            try {
                decoder.decodeFrame();
                while (--seekForwardIterations > 0 && !isInRange(decoder)) decoder.decodeFrame();
                // On the first frame, record the reference times for pacing and wake feedAudio,
                // which waits on frameLock before reading audio.
                if (!needsSleep) {
                    // audio sync with video: start the audio thread at the first frame
                    videoTime = System.currentTimeMillis();
                    frameTime = decoder.getPresentationTime();
                    notifyFrameReady();
                    needsSleep = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            pts = decoder.getPresentationTime();
            if (isInRange(decoder) && callback != null) callback.onProgress(pts, duration, startTime, endTime);
            // Later iterations skip the range-seeking loop, because the pre-decrement from 0 is
            // never positive.
            seekForwardIterations = 0;

            if (speed < 0) continue; // max speed: don't need to sleep

            if (delayInSlowFrames != -1) {
                delayTime = delayInSlowFrames;
            } else {
                // Media time since the first frame minus wall time since then, in ms: 500000 µs of
                // media after 480 ms of wall time sleeps 20 ms. Speed only decides whether to
                // sleep; this pacing runs at 1x.
                delayTime = (pts - frameTime) / 1000 - (System.currentTimeMillis() - videoTime);
            }
            if (delayTime > 0) {
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final List<Long> timestamps = new LinkedList<>();
    private boolean frameSync; // timestamps work or not
    private volatile boolean audioPaused = true;
    private final Object waitLock = new Object();
    private final Object frameLock = new Object();
    private boolean frameNotified; // guarded by frameLock: the first frame came before feedAudio waited
    private void stopAudioFeed() {
        audioPaused = true;
        // Wakes a feeder still waiting for a first frame that never came.
        notifyFrameReady();
        synchronized (waitLock) {
            try {
                waitLock.wait(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyFrameReady() {
        synchronized (frameLock) {
            frameNotified = true;
            frameLock.notifyAll();
        }
    }

    private void startAudioThread() {
        if (audioMixer != null && audioMixer.getAudioCount() != 0) {
            audioPaused = false;
            synchronized (frameLock) {
                frameNotified = false;
            }
            ThreadUtil.runInBackground(this::feedAudio);
        }
    }

    private void feedAudio() {
        synchronized (frameLock) {
            try {
                if (!frameNotified) frameLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (audioPaused || audioMixer == null || decoder == null) return;

        try {
            long decodeVideoPTS = decoder.getPresentationTime();
            long pts;
            int audioKeyIndex = 0;

            synchronized (audioLock) {
                if (audioMixer == null) return;
                audioMixer.prepare(decodeVideoPTS);
            }

            while(!audioPaused && audioMixer != null && decoder != null) {
                // Audio time is counted from the video position at wake-up: with decodeVideoPTS
                // 2000000 and 44100 samples read, pts is 3000000.
                pts = audioKeyIndex * 1000000L / 44100 + decodeVideoPTS;
                // Once pts reaches the duration, no more audio is read; the loop ends only when
                // audioPaused is set or the mixer or decoder is released.
                if (pts < duration && audioMixer != null) {
                    byte[] dst = null;
                    synchronized (audioLock) {
                        if (audioMixer == null) break;
                        dst = audioMixer.readNextFrame(pts);
                    }

                    if (dst != null && dst.length > 0) {
                        audioKeyIndex += dst.length / 4;
                        if (pts >= startTime && pts <= endTime && callback != null) {
                            callback.onAudioFrame(dst, pts);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Decodes a single pass from the current position (or startTime if outside the range)
     * to endTime, feeding audio on the decoding thread, then finishes.
     */
    private void decodeOnce(float speed, long delayMillsForRenderImages) throws Exception {
        frameSync = true;
        decoding = true;

        long transformTime = decoder.getPresentationTime();
        // Resumes from the current position when it lies in [startTime, endTime), otherwise starts
        // at startTime.
        long toStart = (decoder.getPresentationTime() < startTime || decoder.getPresentationTime() >= endTime)
                ? startTime
                : transformTime;
        seekTo(toStart);

        if (callback != null) callback.onStart();
        decodeVideoLoop(speed, delayMillsForRenderImages);

        if (stopRequested) {
            decoding = false;
            if (callback != null) callback.onStop();
            return;
        }

        stopRequested = true;
        decoding = false;
        if (callback != null) callback.onFinish();
    }


    private synchronized void decodeVideoLoop(float speed, long delayMillsForRenderImages) throws Exception {
        if (decoder == null) {
            logError("Video decoder is null");
            return;
        }

        // Speed 0 is treated like a negative speed: frames are decoded with no sleep.
        if (speed == 0) speed = -1;
        long pts = decoder.getPresentationTime();
        // getcurrtime都是真实时间减去零时刻
        long startNanos = System.nanoTime() - decoder.getPresentationTime() * 1000; // 零时刻的纳秒时间戳

        // Audio fill
        stopRequested = false;
        timestamps.clear();
        // Converts the start position to a sample index: 2000000 µs gives 88200 samples.
        int audioKeyIndex = (int) (pts * 44100f / 1000000);
        int waitCount = 0;
        while(!stopRequested && pts < endTime && !decoder.isEndOfStream()) {
            // A queued timestamp means the last decoded frame has not reached onFrameAvailable
            // yet, so decoding waits and at most one frame is ahead of the texture.
            if (timestamps.size() > 0) {
                // wait until the rendering thread has consumed the pending timestamps
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // after more than 200 waits, drop the newest pending timestamp
                if (waitCount > 200) {
                    int size = timestamps.size();
                    int index = Math.max(size - 1, 0);
                    if (index < timestamps.size()) {
                        synchronized (timestamps) {
                            timestamps.remove(index);
                        }
                    }
                }

                waitCount++;
                continue;
            }

            try {
                decoder.decodeFrame();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            pts = decoder.getPresentationTime();
            waitCount = 0;


            // Audio sync with video
            if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                long pres = audioKeyIndex * 1000000L / 44100;
                // Reads mixed audio up to the time of the frame just decoded, so audio never runs
                // ahead of video.
                while(pres <= pts && !stopRequested) {
                    byte[] dst = null;
                    synchronized (audioLock) {
                        if (audioMixer != null) dst = audioMixer.readNextFrame(pres);
                    }
                    if (dst != null && dst.length > 0) {
                        audioKeyIndex += dst.length / 4;
                        if ((pres >= startTime && pres <= endTime) && callback != null) {
                            callback.onAudioFrame(dst, pres);
                        } else if (pres == pts) {
                            break;
                        }

                        pres = audioKeyIndex * 1000000L / 44100;
                    }
                }
            }

            if (pts >= startTime && pts <= endTime && callback != null) {
                callback.onProgress(pts, duration, startTime, endTime);
            }


            if (speed < 0) continue; // max speed: don't need to sleep

            long delay;
            if (delayMillsForRenderImages != -1) {
                delay = delayMillsForRenderImages;
            } else {
                // (pts - actual_tp) / 1000f / speed
                delay = (long) (
                        ((pts - (System.nanoTime() - startNanos) / 1000) / 1000) / speed
                );
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void seekTo(long timeUs) {
        if (this.mediaInfo.mediaType == MediaType2.VIDEO && decoder != null) {
            try {
                decoder.seekTo(timeUs);

                if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                    audioMixer.prepare(timeUs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            // Clamped to [startTime, endTime]; the max comes last, so startTime wins if the range
            // is inverted.
            currentTime = Math.min(timeUs, endTime);
            currentTime = Math.max(currentTime, startTime);

            // An image has no sound of its own, so the mixer is moved to the new time only when
            // added sounds exist.
            if (sounds != null && sounds.size() > 0) {
                if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                    audioMixer.prepare(currentTime);
                }
            }
        }
    }

    public long getCurrentTime() {
        if (mediaInfo.mediaType == MediaType2.VIDEO && decoder != null) {
            return decoder != null ? decoder.getPresentationTime() : 0;

        } else if (mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            return currentTime;
        }
        return 0;
    }

    public void seekPrecise( long timeUs, boolean force) {
        if (this.mediaInfo.mediaType == MediaType2.VIDEO && decoder != null) {
            try {
                long time = decoder.getPresentationTime();
                int repeatMax = 5;
                if (time < timeUs) {
                    // forward: seek directly only when farther than min(2s, half the duration)
                    long seekForwardMinDistance = Math.min(2000000, (long) (duration * 0.5f));
                    if (Math.abs(decoder.getPresentationTime() - timeUs) > seekForwardMinDistance) {
                        decoder.seekTo(timeUs);
                    }
                    // then decode a few frames up to the target time
                    while (--repeatMax > 0 && decoder.getPresentationTime() < timeUs) {
                        decoder.decodeFrame();
                    }
                } else {
                    // backward: seek at most once every 100 ms unless forced
                    long now = System.currentTimeMillis();
                    // Backward seeks closer than 100 ms to the previous one are ignored unless
                    // forced, because each needs a full decoder seek.
                    if (now - lastSeekTime > 100 || force) {
                        decoder.seekTo(timeUs);
                        // Decodes at most 4 times until decodeFrame returns true.
                        while (--repeatMax > 0 && !decoder.decodeFrame()) { }

                        lastSeekTime = now;
                    }
                }

                // audio sync
                if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                    // The mixer follows the frame actually reached, which can differ from timeUs.
                    audioMixer.prepare(decoder.getPresentationTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isInRange(VideoDecoder decoder) {
        return decoder.getPresentationTime() >= startTime && decoder.getPresentationTime() <= endTime;
    }

    @Override
    public boolean onOutputBuffer(VideoDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // startTime <= time <= endTime
        if (!isInRange(decoder)) return false;

        if (frameSync) {
            synchronized (timestamps) {
                timestamps.add(decoder.getPresentationTime());
            }
        }

        if (callback != null) callback.onVideoBuffer(buffer, bufferInfo);
        return true;
    }

    private long lastSeekTime;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        long timestampUs;
        if (this.mediaInfo.mediaType == MediaType2.VIDEO) {
            if (frameSync) {
                // If has timestamps, a decode task is processing
                // Without timestamps, only update the pending frame
                synchronized (timestamps) {
                    if (timestamps.size() > 0) {
                        try {
                            // Taking the oldest entry pairs each frame with the order in which
                            // output buffers were queued.
                            timestampUs = timestamps.get(0) * 1000L;
                            timestamps.remove(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            updateTexture(surfaceTexture);
                            return;
                        }

                    } else {
                        updateTexture(surfaceTexture);
                        return;
                    }
                }
            } else {
                timestampUs = decoder != null ? decoder.getPresentationTime() * 1000L : -1;
            }

        } else if (this.mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            // Unlocked check first to skip the lock when nothing is queued; it is repeated under
            // the lock because the decode thread changes the list.
            if (timestamps.size() <= 0) {
                updateTexture(surfaceTexture);
                return;
            }

            synchronized (timestamps) {
                if (timestamps.size() <= 0) {
                    updateTexture(surfaceTexture);
                    return;
                }
                try {
                    timestampUs = timestamps.get(0) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                    updateTexture(surfaceTexture);
                    return;
                }
            }
        } else return;

        updateTexture(surfaceTexture);

        if (callback != null) {
            callback.onFrame(surfaceTexture, timestampUs);
        }
    }


    private void updateTexture(SurfaceTexture surfaceTexture) {
        // Update the New Image
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag must be set before releaseAll: releaseAll is synchronized, like the decode loops,
     * so it can only run after the running loop sees the flag and returns.
     */
    public void release() {
        stopRequested = true;
        releaseAll();
    }

    private void releaseAudio() {
        // The null check is repeated under audioLock because the audio readers use the mixer only
        // while holding that lock; none of them can be inside readNextFrame while it is destroyed.
        if (audioMixer != null) synchronized (audioLock) {
            if (audioMixer == null) return;
            audioMixer.destroy();
            audioMixer = null;
        }
    }

    private synchronized void releaseAll() {
        textureBound = false;
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        releaseAudio();

        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // Cleared last, so no callback fires after the resources are gone.
        callback = null;
    }

    private void logError(String msg) {
        Log.e("VideoDecoder", msg);
    }

}
