/*
 * Wraps a single-channel YUV buffer as an OpenCV camera frame. gray() gives the top width×height
 * rows of that buffer, which hold the luma plane. rgba() converts the whole buffer into a reusable
 * Mat according to the stored format.
 */
package com.prilaren.indie.media.detector;

import android.graphics.ImageFormat;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraFrame implements CameraBridgeViewBase.CvCameraViewFrame {

    @Override
    public Mat gray() {
        // The submat shares its data with source, so it changes when the buffer is refilled.
        return source.submat(0, height, 0, width);
    }

    @Override
    public Mat rgba() {
        // Each call writes into the same converted Mat, so a Mat returned earlier is overwritten
        // by the next call.
        if (format == ImageFormat.NV21) {
            Imgproc.cvtColor(source, converted, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        } else if (format == ImageFormat.YV12) {
            Imgproc.cvtColor(source, converted, Imgproc.COLOR_YUV2RGB_I420, 4);
        } else {
            // Any other format throws here, on every call.
            throw new IllegalArgumentException("Preview Format can be NV21 or YV12");
        }

        return converted;
    }

    private Mat source;
    private int width;
    private int height;

    private Mat converted;
    private int format = ImageFormat.NV21;

    public CameraFrame(Mat buffer, int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.source = buffer;
        this.format = format;
        this.converted = new Mat();
    }

    /**
     * Only the converted Mat is freed here; source belongs to the creator and must be released
     * separately.
     */
    public void release() {
        converted.release();
    }

}
