package com.prilaren.indie.media.render;

/**
 * Playback events from VideoPreviewer. The first group is what VideoPreviewer sends: GL thread
 * events (context and surface) and decoder events (progress, loop, finish; decoder start and stop
 * go straight to onPlaybackReady / onPlaybackStop, since an Activity's own onStart/onStop cannot
 * implement interface methods). Each is passed on to the names the screens override (EditActivity
 * uses the onPlayback... and onRender... set, VideoCropActivity the onPlayer.../onPlayback... set);
 * a listener overrides only the names it needs. Called on the GL or decoder thread, not the UI
 * thread.
 */
public interface PlaybackListener {

    /** GL context is up and the decoder is bound to its texture: playback can start. */
    default void onContextCreated() {
        onPlaybackStarted();
        onPlayerReady();
    }

    default void onSurfaceCreated() {
        onRenderStart();
        onRenderStarted();
    }

    default void onSurfaceDestroyed() {
        onPlaybackEnd();
    }

    default void onContextShutdown() {
        onRenderEnd();
    }

    default void onProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
        onPlaybackUpdate(currentTimeUs, durationUs, startTimeUs, endTimeUs);
        onPlaybackProgress(currentTimeUs, durationUs, startTimeUs, endTimeUs);
    }

    default void onLoop() {
        onPlaybackLoop();
    }

    /** Decoding reached the end without looping. */
    default void onFinish() {
        onPlaybackFinished();
        onPlaybackCompleted();
    }

    // Names the screens override.

    default void onPlaybackStarted() {
    }

    default void onPlayerReady() {
    }

    default void onRenderStart() {
    }

    default void onRenderStarted() {
    }

    default void onRenderEnd() {
    }

    default void onPlaybackEnd() {
    }

    /** Decoding started (again at every loop pass). */
    default void onPlaybackReady() {
    }

    default void onPlaybackUpdate(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
    }

    default void onPlaybackProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
    }

    default void onPlaybackLoop() {
    }

    default void onPlaybackFinished() {
    }

    default void onPlaybackCompleted() {
    }

    /** Decoding ended because it was stopped. */
    default void onPlaybackStop() {
    }

    // No source reports seeking or buffering; VideoCropActivity overrides these with empty bodies.

    default void onSeekStarted() {
    }

    default void onSeekFinished() {
    }

    default void onBufferingStarted() {
    }

    default void onBufferingEnded() {
    }
}
