/*
 * Plays raw PCM pushed by the caller through an AudioTrack in stream mode at 44.1 kHz, stereo,
 * 16-bit, with the smallest buffer the platform reports. Callers start it with play and then feed
 * bytes through write. stop, write and release are synchronized on the instance, so release cannot
 * null the track in the middle of a write. After release the track is null, so play and stop only
 * log, and write and setVolume do nothing.
 */
package com.prilaren.indie.media.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioTrackPlayer {

    private static final String TAG = "b";

    // 音轨播放器-------------------------------------------------
    private AudioTrack audioTrack;
    private float volume; // 音量

    public AudioTrackPlayer() throws Exception {
        int streamType = AudioManager.STREAM_MUSIC; // 音频流类型
        int sampleRateInHz = 44100; // 指定采样率
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO; // 指定输出音频的声道配置（立体声）
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 指定音频量化位数，这里为16位PCM
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        int mode = AudioTrack.MODE_STREAM; //  STREAM的意思是由用户在应用程序通过write方式把数据一次一次得写到audiotrack中。
        audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        audioTrack.setStereoVolume(1f, 1f);
        volume = 1f;
    }

    public void play() {
        if (audioTrack == null) {
            Log.e(TAG, "play: audioTrack is null");
            return;
        }
        try {
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void stop() {
        if (audioTrack == null) {
            Log.e(TAG, "play: audioTrack is null");
            return;
        }
        try {
            audioTrack.stop();
            audioTrack.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isReady() {

        // False once released, or when the constructed track failed to initialize.
        return audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    public synchronized void write(byte[] data) {
        try {
            if (audioTrack != null) {
                // In stream mode this call blocks until the data is queued; bytes are read as
                // interleaved 16-bit stereo, 4 bytes per frame.
                audioTrack.write(data, 0, data.length);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setVolume(float volume) {
        if (audioTrack == null) return;

        // Clamped to 0..1, so 1.5 plays at 1 and -0.2 at 0; the same gain goes to both channels.
        volume = Math.min(1f, Math.max(0f, volume));
        this.volume = volume;
        audioTrack.setStereoVolume(volume, volume); // 只有左右两个声道
    }

    public synchronized void release() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Released even if stop threw; nulling the field turns later calls into no-ops.
            audioTrack.release();
            audioTrack = null;
        }
    }








}
