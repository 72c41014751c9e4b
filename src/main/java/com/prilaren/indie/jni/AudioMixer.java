/*
 * Java front for a native mixer that holds sounds keyed by caller-chosen ids, with its handle
 * created by the inherited constructor. addSound or addSoundFadeInOut registers a SoundInfo,
 * updateSound and updateSoundTime change one by id, deleteSound removes it, and prepare followed
 * by readNextFrame pulls mixed frames. All SoundInfo times are microseconds and become seconds at
 * the native boundary. Every sound and playback method here except getAudioCount is synchronized
 * on the mixer, and each returns -1, null, 0 or nothing once the handle is 0.
 */
package com.prilaren.indie.jni;

public class AudioMixer extends NativeObject{
    private static double MICROS_PER_SECOND = 1e6;
    public synchronized int addSound(SoundInfo soundInfo) {
        if (nativeObj == 0L) {
            return -1;
        }
        // The soundInfo fade flags are not read here; this path always passes false for both,
        // while addSoundFadeInOut passes true. A srcBeginTime of 2,000,000 microseconds reaches
        // native code as 2.0 seconds.
        int code = nativeAddSound(nativeObj,
                soundInfo.id,
                soundInfo.filepath,
                soundInfo.srcBeginTime / MICROS_PER_SECOND,
                soundInfo.beginTime / MICROS_PER_SECOND,
                soundInfo.duration / MICROS_PER_SECOND,
                soundInfo.volume,
                soundInfo.speed,
                false,
                false);
        return code;
    }

    public synchronized int addSoundFadeInOut(SoundInfo soundInfo) {
        if (nativeObj == 0L) {
            return -1;
        }
        int code = nativeAddSound(nativeObj,
                soundInfo.id,
                soundInfo.filepath,
                soundInfo.srcBeginTime / MICROS_PER_SECOND,
                soundInfo.beginTime / MICROS_PER_SECOND,
                soundInfo.duration / MICROS_PER_SECOND,
                soundInfo.volume,
                soundInfo.speed,
                true,
                true);
        return code;
    }

    public synchronized void deleteSound(int id) {
        if (nativeObj == 0L) {
            return;
        }
        nativeDeleteSound(nativeObj, id);
    }

    public synchronized void updateSound(SoundInfo soundInfo) {
        if (nativeObj == 0L) {
            return;
        }
        // Unlike the add methods, this forwards the SoundInfo's own fadeIn and fadeOut flags, and
        // it sends no filepath, only the id to match.
        nativeUpdateSound(nativeObj,
                soundInfo.id,
                soundInfo.srcBeginTime / MICROS_PER_SECOND,
                soundInfo.beginTime / MICROS_PER_SECOND,
                soundInfo.duration / MICROS_PER_SECOND,
                soundInfo.volume,
                soundInfo.speed,
                soundInfo.fadeIn,
                soundInfo.fadeOut);

    }

    public synchronized void updateSoundTime(SoundInfo soundInfo) {
        if (nativeObj == 0L) {
            return;
        }
        // Sends only the three timing values for the id, with no volume, speed or fade.
        nativeSetSoundTime(nativeObj,
                soundInfo.id,
                soundInfo.srcBeginTime / MICROS_PER_SECOND,
                soundInfo.beginTime / MICROS_PER_SECOND,
                soundInfo.duration / MICROS_PER_SECOND);
    }

    public synchronized void prepare(long startTimeUs) {
        if (nativeObj == 0L) {
            return;
        }
        nativePreparePlay(nativeObj, startTimeUs/MICROS_PER_SECOND);
    }

    /**
     * The requested time is passed as seconds; a released mixer returns null instead of a frame.
     */
    public synchronized byte[] readNextFrame(long frameTimeUs) {
        if (nativeObj == 0L) {
            return null;
        }
        byte[] frame = nativeReadFrame(nativeObj, frameTimeUs/MICROS_PER_SECOND);
        return frame;
    }

    /**
     * Unlike the other calls here, this takes no lock on the mixer.
     */
    public int getAudioCount() {
        if (nativeObj == 0L) {
            return 0;
        }
        return nativeGetAudioCount(nativeObj);
    }

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long handle);

    private native int nativeAddSound(long handle, int id, String filepath, double srcBeginTime, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native int nativeReplaceSound(long handle, int id, int newId, String filepath, double srcBeginTime, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativeUpdateSound(long handle, int id, double srcBeginTime, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativeDeleteSound(long handle, int id);

    private native void nativeSetSoundParam(long handle, int id, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativeSetSoundTime(long handle, int id, double srcBeginTime, double beginTime, double duration);

    private native void nativePreparePlay(long handle, double startTimeSec);

    private native byte[] nativeReadFrame(long handle, double frameTimeSec);

    private native int nativeGetAudioCount(long handle);

}
