/*
 * Wraps one MediaPlayer bound to a single file path. The constructor sets the data source and, if
 * that fails, releases the player and rethrows. start prepares synchronously, seeks to a
 * microsecond position and starts, so it can be called again after stop. The playing flag blocks a
 * second start or stop and is cleared if start throws. release clears sourceSet and the player,
 * after which start and stop only log.
 */
package com.prilaren.indie.media.player;

import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerWrapper {

    private static final String TAG = "a";

    private volatile boolean playing;

    private MediaPlayer mediaPlayer;
    private volatile boolean sourceSet;

    public MediaPlayerWrapper(String path) throws Exception {

        release();

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(path);
            sourceSet = true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            throw e;
        }
    }

    public void start(long us) {
        if (mediaPlayer == null) {
            Log.e(TAG, "start: player is null");
            return;
        }

        if (playing) {
            Log.e(TAG, "start: playing");
            return;
        }

        if (!sourceSet) {
            Log.e(TAG, "play: sourceSet = false");
            return;
        }

        try {
            playing = true;
            mediaPlayer.prepare();
            // Microseconds to milliseconds, e.g. 2,500,000 µs seeks to 2500 ms.
            mediaPlayer.seekTo((int) (us / 1000L));
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            playing = false;
        }

    }

    public void stop() {

        if (mediaPlayer == null) {
            Log.e(TAG, "prepare: player is null");
            return;
        }

        if (!playing) return;

        try {
            playing = false;
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(float volume) {
        if (mediaPlayer == null) return;

        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {

        if (mediaPlayer != null) {
            try {
                // Cleared first so start refuses this player even if release throws and leaves the
                // field non-null.
                sourceSet = false;
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


}
