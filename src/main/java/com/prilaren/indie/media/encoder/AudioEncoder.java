/*
 * Sets up a stereo AAC-LC encoder at 44.1 kHz and 192 kbit/s and feeds it raw 16-bit PCM. The
 * drain loop, session state and listener callbacks come from BaseEncoder. The constructor first
 * runs the base constructor, which starts the background encode loop, and then configures and
 * starts the codec. Both encode methods accept input only while canQueueInput holds, which is
 * until stop() is called. Each queued buffer wakes the encode loop through signalInput so that it
 * pulls the encoded output.
 */
package com.prilaren.indie.media.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.prilaren.indie.media.MediaType2;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder extends BaseEncoder {

    public static int maxRetries = 4;

    public AudioEncoder(EncoderListener listener) throws Exception {
        super(listener, MediaType2.AUDIO);
        configureEncoder();
    }

    private void configureEncoder() {
        final String MIME_TYPE = "audio/mp4a-latm";
        // The returned info is used only as a presence check: if no encoder on the device lists
        // the AAC type, configuration stops here and codec is left unset.
        MediaCodecInfo audioCodecInfo = findEncoder(MIME_TYPE);
        if (audioCodecInfo == null) {
            return;
        }

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE,
                44100, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
        if (Build.VERSION.SDK_INT >= 24) {
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        // The 102400-byte limit is far above the 4096-byte chunks that AudioRecordEncoder queues
        // on each read.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 102400);

        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    private MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo encoderInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        // The break leaves only the inner loop, so when several encoders list the type, the last
        // one in list order is returned.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    encoderInfo = codecInfo;
                    break;
                }
            }
        }
        return encoderInfo;
    }

    public void encodeBuffer(final ByteBuffer buffer, final int length, final long presentationTimeUs) throws Exception {
        if (!canQueueInput()) return;
        // Waits up to 10 ms for a free input buffer; if none frees up, the data is dropped rather
        // than blocking the caller.
        int inputIndex = codec.dequeueInputBuffer(10000);
        if (inputIndex < 0) return;
        ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
        inputBuffer.clear();
        if (buffer != null) {
            // Copies from the buffer's position to its limit, so the caller must flip it first;
            // the codec is told to read length bytes, not the count that was copied.
            inputBuffer.put(buffer);
        }
        codec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
        // Wakes the encode loop waiting on inputLock so it drains the output for this input.
        signalInput();
    }

    public void encodeBytes(final byte[] data, final int length, final long presentationTimeUs) throws Exception {
        if (!canQueueInput()) return;
        int inputIndex = codec.dequeueInputBuffer(10000);
        // Works like encodeBuffer, but copies a whole byte array, and skips the call when no
        // buffer is free instead of returning early.
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
            inputBuffer.clear();
            if (data != null) {
                inputBuffer.put(data);
            }
            codec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
            signalInput();
        }
    }

}
