/*
 * Wraps a native audio decoder for one file: the inherited constructor allocates the native
 * handle, then this constructor opens filePath and releases the handle at once if the native open
 * returns a negative code. Every method checks the handle first and returns a neutral value (0,
 * null, -1 or nothing) once it is 0. Times arrive as microseconds and cross to native code as
 * seconds.
 */
package com.prilaren.indie.jni;

public class AudioCropper extends NativeObject {

    private static double MICROS_PER_SECOND = 1e6;

    private boolean destroy = true;

    public AudioCropper(String filePath) throws UnsatisfiedLinkError {
        super();
        int result = nativeSetDataSource(nativeObj, filePath);
        // The flag records only whether opening failed; a later destroy() call does not set it.
        destroy = result < 0;
        if (result < 0) {
            destroy();
        }
    }

    public double getDuration() {
        // A failed open leaves the handle at 0, so the duration reads as 0.
        if (nativeObj == 0L) {
            return 0;
        }
        double d = nativeGetDuration(nativeObj);
        return d;
    }

    public short[] getPCMArray(long startTimeUs, long endTimeUs, int precisionLevel) {
        if (nativeObj == 0L) {
            return null;
        }
        // Dividing by the double constant keeps fractions: 1,500,000 microseconds becomes 1.5
        // seconds, not 1.
        short[] array = nativeGetPCMArray(nativeObj, startTimeUs/MICROS_PER_SECOND, endTimeUs/MICROS_PER_SECOND, precisionLevel);
        return array;
    }

    public void prepare(long startTimeUs) {
        if (nativeObj == 0L) {
            return;
        }
        nativePreparePlay(nativeObj, startTimeUs/MICROS_PER_SECOND);
    }

    public byte[] readNextFrame() {
        if (nativeObj == 0L) {
            return null;
        }
        byte[] frame = nativeReadFrame(nativeObj);
        return frame;
    }

    public byte[] readNextFrame(long timeUs) {
        if (nativeObj == 0L) {
            return null;
        }
        byte[] frame = nativeReadFrameByTime(nativeObj, timeUs/MICROS_PER_SECOND);
        return frame;
    }


    // 返回小于0表示失败
    public int saveCrop(String outPath, long startTimeUs, long endTimeUs) {
        // A released handle gives -1, so callers see it as a failure too.
        if (nativeObj == 0L) {
            return -1;
        }
        int result = nativeSaveCrop(nativeObj, outPath, startTimeUs/MICROS_PER_SECOND, endTimeUs/MICROS_PER_SECOND);
        return result;
    }

    public boolean isDestroy() {
        return destroy;
    }

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long handle);

    private native int nativeSetDataSource(long handle, String filePath);

    private native double nativeGetDuration(long handle);

    private native short[] nativeGetPCMArray(long handle, double startTimeSec, double endTimeSec, int precisionLevel);

    private native int nativeSaveCrop(long handle, String outPath, double startTimeSec, double endTimeSec);

    private native void nativePreparePlay(long handle, double startTimeSec);

    private native byte[] nativeReadFrame(long handle);

    private native byte[] nativeReadFrameByTime(long handle, double timeSec);
}
