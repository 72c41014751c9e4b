/*
 * Plays a video file onto this view's surface. Playback needs both a path (from setVideoPath) and
 * a Surface (from onSurfaceTextureAvailable), and openVideo runs from both, so either order works.
 * prepareAsync reports back through onPrepared, which marks the player ready and carries out any
 * start() that came early. When the surface is destroyed, the player is freed, but the wish to
 * play is kept in startPending. The next surface opens a new player, which then starts again.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * VideoView-like player on a TextureView, so it can sit in a ViewPager page and be clipped like
 * any other view. The MediaPlayer is made once both a path and the surface exist; start() before
 * preparation is remembered and done when the player is ready.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private String videoPath;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Guards every player call that needs a prepared MediaPlayer; it is cleared whenever a player
     * is made or freed.
     */
    private boolean prepared;
    /**
     * Set by a start() that comes before preparation, or kept across a surface loss; onPrepared
     * acts on it.
     */
    private boolean startPending;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        // The path is stored before the reopen so openVideo uses the new one. startPending is left
        // as it is, so a start() made before the path is set still plays.
        videoPath = path;
        releasePlayer();
        openVideo();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void start() {
        if (player != null && prepared) {
            player.start();
            startPending = false;
        } else {
            startPending = true;
        }
    }

    public void pause() {
        startPending = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /** Stops and frees the player; a later setVideoPath opens a new one. */
    public void release() {
        startPending = false;
        releasePlayer();
    }

    private void openVideo() {
        // The player check stops a second MediaPlayer from being made when both setVideoPath and
        // the surface callback get here.
        if (videoPath == null || surface == null || player != null) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        // The player is assigned before prepareAsync so that onPrepared's identity check matches
        // this instance.
        player = mp;
        prepared = false;
        mp.setOnPreparedListener(this::onPrepared);
        mp.setOnCompletionListener(p -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(p);
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (onErrorListener != null) {
                return onErrorListener.onError(p, what, extra);
            }
            return false;
        });
        try {
            mp.setDataSource(videoPath);
            mp.setSurface(surface);
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (onErrorListener != null) {
                onErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            releasePlayer();
        }
    }

    private void onPrepared(MediaPlayer mp) {
        // A prepared callback from any player other than the current one is dropped, so it cannot
        // mark a newer player as ready.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
        if (startPending) {
            // This call now takes the prepared branch, so it starts playback and clears
            // startPending.
            start();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            // The field is cleared before reset, so isPlaying and start see no player even when
            // reset throws.
            player = null;
            prepared = false;
            try {
                mp.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mp.release();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture st) {
        // The player cannot outlive its surface; it is reopened when a new surface arrives.
        boolean wasPlaying = isPlaying() || startPending;
        releasePlayer();
        startPending = wasPlaying;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture st) {
    }
}
