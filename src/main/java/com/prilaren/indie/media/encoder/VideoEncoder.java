/*
 * Sets up an H.264 encoder that takes its frames from a Surface, falling back to lower bit rates
 * and smaller sizes when the codec rejects a configuration. The constructor rounds the size down
 * to even numbers, creates the codec and runs configureWithFallback. It then creates the input
 * surface and starts the codec, and the size that was finally chosen is written back to width and
 * height. Draining and end of stream are handled by BaseEncoder.
 */
package com.prilaren.indie.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.prilaren.indie.media.MediaType2;

public class VideoEncoder extends BaseEncoder {

    private static String mimeType = "video/avc"; // H.264 Advanced Video Coding

    public int width;
    public int height;
    public int frameRate;
    public int bitRate;

    private Surface inputSurface;

    public VideoEncoder(int width, int height, int frameRate, EncoderListener listener) throws Exception {
        this(width, height, frameRate, -1, listener);
    }

    public VideoEncoder(int width, int height, int frameRate, int bitRate, EncoderListener listener) throws Exception {
        super(listener, MediaType2.VIDEO);
        this.width = width;
        this.height = height;
        // Rounds down to an even number; for example, 1081 becomes 1080.
        this.width -= this.width % 2;
        this.height -= this.height % 2;
        this.frameRate = frameRate;
        this.bitRate = bitRate;

        try {
            codec = MediaCodec.createEncoderByType(mimeType);
        } catch (Exception e) {
            throw new Exception("格式不支持");
        }

        try {
            configureWithFallback();
        } catch (Exception e) {
            Log.e("VideoEncoder", "编码器：configure：未找到合适导出尺寸, width=" + width + " height=" + height);
            codec.release();
            throw e;
        }

        // width and height here are the requested values, while this.width and this.height are the
        // ones actually configured.
        Log.i("VideoEncoder", String.format("视频希望导出尺寸w=%d h=%d, 最后选择导出尺寸w=%d h=%d", width, height, this.width, this.height));

        // The input surface is created after configure and before start, the window in which
        // MediaCodec allows it.
        inputSurface = codec.createInputSurface();
        try {
            codec.start();
        } catch (Exception e) {
            Log.e("VideoEncoder", "编码器：start异常");
            release();
            throw new Exception("start异常");
        }
    }

    private void configureWithFallback() throws Exception {
        // Makes up to 10 attempts. Even retry counts use calculateBitRate for the current size;
        // odd counts use b1, the rate for the original size, scaled by f. A failed even attempt
        // halves f, and a failed odd attempt shrinks the size to 3/4, rounded down to even. For
        // example, at 1920×1080 the order is: the computed rate, then b1×0.5 at 1920×1080, then
        // the computed rate at 1440×810, then b1×0.25, then 1080×606.
        int retry = 10;
        int width1 = width;
        int height1 = height;
        int frame = frameRate;
        int b1 = calculateBitRate(frame, width1, height1);

        int bitRate = this.bitRate;
        float f = 1.0f;
        while (retry > 0) {
            try {
                if (retry % 2 == 0) {
                    bitRate = calculateBitRate(frame, width1, height1);
                } else {
                    bitRate = (int) (b1 * f);
                }
                configureFormat(width1, height1, 1, frame, bitRate);
                break;
            } catch (Exception e) {
                Log.w("VideoEncoder", "config failed: \nwidth=" + width1 + "\nheight=" + height1 + "\nframeRate=" + frame + "\nbitRate=" + bitRate);
                if (retry % 2 == 1) {
                    width1 = width1 * 3 / 4;
                    height1 = height1 * 3 / 4;
                    width1 = width1 - width1 % 2;
                    height1 = height1 - height1 % 2;
                } else {
                    f *= 0.5f;
                }
                retry--;
            }
        }
        // retry reaches 0 only when all ten attempts have failed.
        if (retry <= 0) {
            throw new Exception("格式不支持或导出尺寸不合法");
        } else {
            this.width = width1;
            this.height = height1;
            Log.w("VideoEncoder", "config success: \nwidth=" + width1 + "\nheight=" + height1 + "\nframeRate=" + frame + "\nbitRate=" + bitRate);
        }
    }

    protected void configureFormat(int width, int height, int intervals, int frameRate, int bitRate) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Surface color format means input comes from createInputSurface rather than from byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The I-frame interval is given in seconds, so 1 asks for a key frame about every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, intervals); // 关键帧间隔
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public synchronized void release() {
        // Releases the codec first, then the surface that fed it.
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    public int calculateBitRate(int inFrameRate, int outW, int outH) {
        // The rate is frame rate × 0.5 × pixels, clamped to 4–10 Mbit/s; a bitRate field above
        // that range wins, and the default -1 has no effect. For example, 30 fps at 1280×720 gives
        // 13824000, capped to 10000000, while 320×240 gives 1152000, raised to 4000000.
        int bitrate = (int) (inFrameRate * 0.5f * outW * outH);
        bitrate = Math.max(4000000, bitrate);
        bitrate = Math.min(10000000, bitrate); // 最大10M
        bitrate = Math.max(this.bitRate, bitrate); // 不能比最小值还小
        return bitrate;
    }

}
