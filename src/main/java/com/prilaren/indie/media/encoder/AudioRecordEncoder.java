/*
 * Records stereo 16-bit PCM at 44.1 kHz on a background thread and pushes it into the AAC encoder
 * inherited from AudioEncoder. start() begins the base encode session and then launches
 * RecordTask. RecordTask opens the first audio source that initializes, reads 1024-frame chunks
 * and queues each one with a timestamp from getElapsedTimeUs. stop() sets the base flags that end
 * both the read loop and the encode loop, after which the recorder is stopped and released.
 */
package com.prilaren.indie.media.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.prilaren.indie.media.recorder.MuxerWrapper;
import com.prilaren.indie.util.ThreadUtil;

import java.nio.ByteBuffer;

public class AudioRecordEncoder extends AudioEncoder {

    private static int frameSize = 1024;
    /**
     * The default recorder buffer is 1024 × 4 × 25 = 102400 bytes, about 0.58 s of stereo audio at
     * 44.1 kHz.
     */
    private static int frameCount = 25;
    // 依次尝试，直到某个音频源初始化成功
    private static int[] audioSources = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            // 录制模式处于VoIP（IP电话）模式时使用的音频源。
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    public AudioRecordEncoder(MuxerWrapper muxer) throws Exception {
        // The muxer is passed as the encoder listener, so it receives the output format and the
        // encoded samples.
        super(muxer);
    }

    @Override
    public void start() {
        // The base start resets the time origin before the recording thread takes its first
        // timestamp, so the first chunk is stamped near 0.
        super.start();
        ThreadUtil.runInBackground(new RecordTask());
    }

    @Override
    public void stop() {
        super.stop();
    }

    private class RecordTask implements Runnable {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            final int minBufferSize = AudioRecord.getMinBufferSize(
                    44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            int bufferSize = frameSize * 4 * frameCount;
            if (bufferSize < minBufferSize) {
                // Rounds the minimum up to the next multiple of 1024 and doubles it; for example,
                // a minimum of 150000 gives (146 + 1) × 1024 × 2 = 301056 bytes.
                bufferSize = ((minBufferSize / frameSize) + 1) * frameSize * 2;
            }

            AudioRecord audioRecord = null;
            // Sources are tried in array order. An instance that throws or does not reach
            // STATE_INITIALIZED counts as a failure, and the next source is tried.
            for (final int source : audioSources) {
                try {
                    audioRecord = new AudioRecord(source, 44100,
                            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                        audioRecord = null;
                } catch (final Exception e) {
                    audioRecord = null;
                }
                if (audioRecord != null) break;
            }

            if (audioRecord == null) {
                Log.e("AudioRecordEncoder", "failed to initialize AudioRecord");
                return;
            }

            try {
                // One chunk is 1024 frames × 2 channels × 2 bytes = 4096 bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize * 4);
                try {
                    audioRecord.startRecording();
                    for (; !stopRequested; ) {
                        while (!endRequested) {
                            buffer.clear(); // ~23ms
                            // Reading into a direct ByteBuffer does not move its position, so the
                            // position is set to readBytes and then flipped to expose exactly
                            // those bytes to encodeBuffer.
                            int readBytes = audioRecord.read(buffer, frameSize * 4);
                            if (readBytes > 0) {
                                // set audio data to encoder
                                buffer.position(readBytes);
                                buffer.flip();
                                try {
                                    encodeBuffer(buffer, readBytes, getElapsedTimeUs());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (canQueueInput()) {
                            synchronized (stateLock) {
                                try {
                                    stateLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } finally {
                    // The recorder is stopped before it is released, and the nested finally blocks
                    // make both steps run even if reading throws.
                    audioRecord.stop();
                }
            } finally {
                audioRecord.release();
            }
        }
    }

}
