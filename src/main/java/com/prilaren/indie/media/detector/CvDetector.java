/*
 * Runs ORB feature detection on a background worker and turns each detected point into a
 * six-vertex quad, written into a float array that the callback supplies. connectCamera allocates
 * two YUV-sized buffers and starts a DetectionWorker tagged with the current generation. setFrame
 * copies a Bitmap into the buffer at bufferIndex and wakes the worker, which flips the index and
 * detects on the buffer just filled. disconnectCamera bumps the generation and sets stopping so
 * the worker exits. The detector's monitor guards the frame hand-off, while bufferLock keeps
 * buffers from being released during a detection.
 */
package com.prilaren.indie.media.detector;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;

import com.prilaren.indie.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.ORB;

public class CvDetector {


    private DetectorCallback callback;
    /**
     * Starts true, so setFrame drops frames until connectCamera has started a worker.
     */
    private boolean paused = true;
    private MatOfKeyPoint keyPoints = new MatOfKeyPoint();
    private Mat[] matBuffers;

    protected int width;
    protected int height;

    private boolean stopping = false;
    /**
     * Twelve quad vertex offsets, static and therefore shared by every instance; setStarSize on
     * any detector changes it for all of them.
     */
    private static float[] sensorMatrix;
    /**
     * Incremented on every connect and disconnect; a worker whose stored value no longer matches
     * exits.
     */
    private int generation;

    public void setCallback(DetectorCallback callback) {
        this.callback = callback;
    }

    private boolean frameReady = false;
    /**
     * Index of the buffer setFrame writes next; after the worker flips it, 1 - bufferIndex is the
     * filled buffer being detected.
     */
    private int bufferIndex = 0;
    protected CameraFrame[] yuvBuffers;
    private int starSize = 20;
    private final Object bufferLock = new Object();

    private void allocateBuffers(int width, int height, int format) throws Exception {
        releaseBuffers();

        this.width = width;
        this.height = height;
        matBuffers = new Mat[2];
        // height * 1.5 rows is the NV21 size: a 640x480 frame gives 720 rows of 640 bytes.
        matBuffers[0] = new Mat(height + height / 2, this.width, CvType.CV_8UC1);
        matBuffers[1] = new Mat(height + height / 2, this.width, CvType.CV_8UC1);

        yuvBuffers = new CameraFrame[2];
        yuvBuffers[0] = new CameraFrame(matBuffers[0], this.width, height, format);
        yuvBuffers[1] = new CameraFrame(matBuffers[1], this.width, height, format);

        // Must run after width and height are set, because the quad's y size depends on the aspect
        // ratio.
        updateSensorMatrix(starSize);
    }

    public boolean connectCamera(int width, int height) {
        logError("connectCamera");
        // Bumped before the new worker starts, so any earlier worker sees a mismatch and returns.
        generation++;

        try {
            allocateBuffers(width, height, ImageFormat.NV21);
        } catch (Exception e) {
            e.printStackTrace();
            // On allocation failure no worker is started and paused stays as it was.
            return false;
        }
        frameReady = false;
        stopping = false;
        ThreadUtil.runInBackground(new DetectionWorker(generation));
        // Cleared only after the worker is queued, so frames pushed earlier are ignored.
        paused = false;
        return true;
    }

    public void disconnectCamera() {
        logError("disconnectCamera");
        generation++;
        paused = true;
        stopping = true;
        synchronized (CvDetector.this) {
            // Wakes a worker blocked in wait so it sees stopping and returns.
            CvDetector.this.notifyAll();
        }
        frameReady = false;
        // Takes bufferLock, so this waits for any detection in progress before freeing the Mats.
        releaseBuffers();
    }

    public void setFrame(Bitmap bitmap) {
        synchronized (CvDetector.this) {
            if (paused || matBuffers == null || bitmap == null || bitmap.isRecycled()) {
                return;
            }
            // The buffer at bufferIndex is overwritten even if the worker has not consumed the
            // previous frame; only the latest frame is kept.
            Utils.bitmapToMat(bitmap, matBuffers[bufferIndex]);
            frameReady = true;
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is recycled after the copy, so callers must not use it after passing
                // it in; dropped frames are not recycled.
                bitmap.recycle();
            }
            CvDetector.this.notifyAll();
        }
    }

    private class DetectionWorker implements Runnable {
        private int generation = -1;

        public DetectionWorker(int generation) {
            this.generation = generation;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    boolean getFrame = false;
                    synchronized (CvDetector.this) {
                        // Wakes on a new frame, on stop, or when the detector's generation moves
                        // past this worker's.
                        while (!frameReady && !stopping && CvDetector.this.generation == generation) {
                            CvDetector.this.wait();
                        }
                        if (frameReady) {
                            // Example: setFrame filled buffer 0; the flip makes bufferIndex 1, so
                            // detection reads buffer 0 while the next frame goes into buffer 1.
                            bufferIndex = 1 - bufferIndex;
                            frameReady = false;
                            getFrame = true;
                        }
                    }

                    if (generation != CvDetector.this.generation) {
                        return;
                    }

                    if (stopping) {
                        return;
                    }

                    synchronized (bufferLock) {
                        // Everything is rechecked under bufferLock because releaseBuffers may have
                        // nulled the arrays after the checks above.
                        if (getFrame && !stopping && generation == CvDetector.this.generation
                                && matBuffers != null && yuvBuffers != null && !matBuffers[1 - bufferIndex].empty()) {
                            detect2(yuvBuffers[1 - bufferIndex]);
                        }
                    }
                    if (stopping || generation != CvDetector.this.generation) {
                        return;
                    }
                }
            } catch (Exception e) {
                // An InterruptedException from wait also lands here and ends the worker.
                e.printStackTrace();
            }
        }
    }

    /**
     * Detects key points on the luma plane and writes 12 floats per kept point into
     * callback.getSensorMatrix(), stopping at the feature limit. That array must hold at least 12
     * * getFeatureLimit() floats. The return value is the gray submat, or null if reading it
     * fails.
     */
    public Mat detect2(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        Mat rgba = null;

        try {
            rgba = inputFrame.gray();
        } catch (CvException e) {
            e.printStackTrace();
            return null;
        }

        if (callback == null || paused) {
            return rgba;
        }

        // A new ORB detector is built per frame, with the callback's limit as the maximum feature
        // count and 2 as the pyramid scale factor.
        ORB ORB = org.opencv.features2d.ORB.create(callback.getFeatureLimit(), 2);
        ORB.detect(rgba, keyPoints);
        KeyPoint[] keyPoints = this.keyPoints.toArray();

        if (keyPoints == null || keyPoints.length == 0) {
            callback.onFeatureUpdate(0);
            return rgba;
        }

        List<FeaturePoint> points = new ArrayList<>();
        for (KeyPoint kp : keyPoints) {
            // Keeps each key point with probability one half, so the count and the points chosen
            // vary from frame to frame.
            if(Math.random()<0.5) continue;
            FeaturePoint newfeature = new FeaturePoint(kp.pt.x, kp.pt.y);
            points.add(newfeature);
        }

        final float[] matrix = callback.getSensorMatrix();
        int matrixIndex = 0;
        int count = 0;
        for (FeaturePoint p : points) {
            if (count >= callback.getFeatureLimit()) {
                break;
            }
            // map pixel coordinates to GL normalized device coordinates
            float fx = (float) p.x / width * 2 - 1;
            // y is flipped because image rows grow downward while GL y grows upward. Example: in
            // 640x480, pixel (320, 240) maps to (0, 0) and (0, 0) maps to (-1, 1).
            float fy = 1 - (float) p.y / height * 2;
            for (int c = 0; c < 6; ++c) {
                matrix[matrixIndex++] = sensorMatrix[c * 2] + fx;
                matrix[matrixIndex++] = sensorMatrix[c * 2 + 1] + fy;
            }
            count++;
        }

        // Skips the update if disconnectCamera ran while this frame was being processed.
        if (paused) {
            return rgba;
        }

        // Reports a vertex count rather than a point count: six vertices per quad.
        callback.onFeatureUpdate(6 * count);
        return rgba;
    }

    // two triangles (a quad) drawn around each feature point
    private void updateSensorMatrix(int starSize) {
        // Half-size in x before scaling. sizeY is multiplied by width/height so the quad spans the
        // same number of frame pixels in both directions: for 640x480, sizeY is 0.0533, and after
        // scaling by 2, 0.08 of 320 and 0.1067 of 240 are both 25.6 pixels.
        float size = 0.04f;
        float sizeY = size;
        if (width != height) {
            sizeY = width * 1f / height * size;
        }

        float scale = 1f;
        // Clamped to [0.1, 10]. The default size of 20 gives 2, so the x half-size is 0.08.
        scale = Math.min(10, Math.max(0.1f, starSize / 10f));
        float scaledX = size * scale;
        float scaledY = sizeY * scale;
        float[] matrix = new float[12];
        // Vertex order is (-x,-y), (x,-y), (-x,y) for the first triangle, then (x,y), (-x,y),
        // (x,-y) for the second.
        matrix[0] = -scaledX;
        matrix[1] = -scaledY;
        matrix[2] = scaledX;
        matrix[3] = -scaledY;
        matrix[4] = -scaledX;
        matrix[5] = scaledY;
        matrix[6] = scaledX;
        matrix[7] = scaledY;
        matrix[8] = -scaledX;
        matrix[9] = scaledY;
        matrix[10] = scaledX;
        matrix[11] = -scaledY;
        sensorMatrix = matrix;
    }

    public void setStarSize(int starSize) {
        // The offsets are recomputed immediately from the current width and height.
        this.starSize = starSize;
        updateSensorMatrix(this.starSize);
    }

    public int getStarSize() {
        return starSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void releaseBuffers() {
        synchronized (CvDetector.this) {
            // Wakes a waiting worker first so it can re-check its state.
            CvDetector.this.notifyAll();
        }
        synchronized (bufferLock) {
            if (matBuffers != null) {
                for (Mat mat : matBuffers) {
                    if (mat != null) {
                        try {
                            mat.release();
                        } catch (CvException e) {
                            // A failure on one Mat is logged and the loop continues, so the
                            // remaining buffers are still released.
                            e.printStackTrace();
                        }
                    }
                }
                matBuffers = null;
            }

            if (yuvBuffers != null) {
                for (CameraFrame frame : yuvBuffers) {
                    if (frame != null) {
                        try {
                            frame.release();
                        } catch (CvException e) {
                            e.printStackTrace();
                        }
                    }
                }
                yuvBuffers = null;
            }
        }

    }

    private static void logError(String msg) {
        Log.e("CvDetector", msg);
    }

    public interface DetectorCallback {
        void onFeatureUpdate(int points);

        int getFeatureLimit();

        /**
         * Returns the array that detect2 fills with quad vertices.
         */
        float[] getSensorMatrix();
    }

    public static class FeaturePoint {
        public double x;
        public double y;
        public int weight;

        public FeaturePoint(double x, double y) {
            this.x = x;
            this.y = y;
            // Every point is created with a weight of 1.
            this.weight = 1;
        }

    }
}
