package com.prilaren.indie.media.render;

/**
 * Export events from ExportDrawer (onExportPrepared, onProgress, onRenderFinished,
 * onRenderStopped, onExportFailed), each passed on to the names the screens override:
 * EditActivity uses onExportStart/Progress/Success/Error/Aborted, VideoCropActivity
 * onExportProgress/Succeeded/Failed/Cancelled. Called on the GL or decoder thread.
 */
public abstract class BaseRenderer {

    /** Encoder and muxer are ready; decoding can be started. */
    public void onExportPrepared() {
        onExportStart();
    }

    public void onProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
        onExportProgress(currentTimeUs, durationUs, startTimeUs, endTimeUs);
    }

    /** All frames are encoded and the file is complete. */
    public void onRenderFinished() {
        onExportSuccess();
        onExportSucceeded();
    }

    /** The export was stopped before the end; the file is not complete. */
    public void onRenderStopped() {
        onExportAborted();
        onExportCancelled();
    }

    /** Setting up the export failed. */
    public void onExportFailed() {
        onExportError();
    }

    public void onExportStart() {
    }

    public void onExportProgress(long currentTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
    }

    public void onExportSuccess() {
    }

    public void onExportSucceeded() {
    }

    public void onExportAborted() {
    }

    public void onExportCancelled() {
    }

    public void onExportError() {
    }

    /** Reported by no source; VideoCropActivity's codec-failure handling runs from onExportFailed. */
    public void onExportCodecFailed() {
    }
}
