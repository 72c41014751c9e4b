/*
 * Album picker that routes a chosen file by type: a video goes straight to VideoCropActivity,
 * while an image first opens a RouteDialog to choose editing or conversion to video. A chosen
 * image larger than 2000 px on a side is downscaled to a new file. processMedia then reads
 * dimensions, duration and rotation on a background thread and posts the resulting MediaInfo back
 * to the UI thread, where the route type picks the target screen. startTime from onCreate feeds a
 * duration bucket logged on leaving.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;

import com.prilaren.album.activity.PhotoListActivity;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.dialog.RouteDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.KeyboardUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片可编辑或转视频，视频进入裁剪页
 */
public class AlbumActivity extends PhotoListActivity {
    /**
     * Created on the first image preview and reused for later ones.
     */
    private RouteDialog previewDialog;

    /**
     * Time of onCreate in ms, the start point for reportDuration.
     */
    private long startTime;

    /**
     * Both choices resize the image first and use route type 1, so either one ends in
     * EditActivity; they differ only in the media type passed and the event logged.
     */
    private RouteDialog.RouteListener dialogListener = new RouteDialog.RouteListener() {
        @Override
        public void onMediaChosen(GalleryMedia media, boolean convertVideo) {
            media = resizeIfLarge(media);
            if (convertVideo) {
                processMedia(MediaType2.IMAGE_VIDEO, media.getPath(), 1);
                AnalyticsHelper.logEvent("相册_图片转视频");
                AnalyticsHelper.logEvent("相册_图片选择");
            } else {
                processMedia(MediaType2.IMAGE, media.getPath(), 1);
                AnalyticsHelper.logEvent("相册_图片编辑");
                AnalyticsHelper.logEvent("相册_图片选择");
            }
        }

        @Override
        public void onDismissed() {
            onSelectDealt();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    protected void loaderRunOn(Runnable action) {
        ThreadUtil.runInBackground(action);
    }

    @Override
    protected void onSingleSelectFinish(GalleryMedia media) {
        // Null media, an empty path or a file no longer on disk ends the selection through
        // onSelectDealt without opening any screen.
        if (media == null || TextUtils.isEmpty(media.getPath()) || !new File(media.getPath()).exists()) {
            onSelectDealt();
        } else {
            if (media.isVideo()) {
                processMedia(MediaType2.VIDEO, media.getPath(), 0);
                AnalyticsHelper.logEvent("相册_视频选择");
            } else {
                showPreview(media);
            }
        }
    }

    @Override
    protected void onMultiSelectFinish(ArrayList<GalleryMedia> list) {
        // Multi selection is not handled.
    }

    private void showPreview(GalleryMedia media) {
        if (previewDialog == null) {
            previewDialog = new RouteDialog(this);
        }
        previewDialog.setMedia(media);
        previewDialog.setListener(dialogListener);
        previewDialog.show();
    }

    private void dismissPreview() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }

    /**
     * Images under 2000 px on both sides are returned as is; otherwise the shorter side is scaled
     * to 1080 and the aspect ratio kept. Example: 4000x3000 gives ratio 1.333, so height 1080 and
     * width round(1080 × 1.333) = 1440; 3000x4000 gives ratio 0.75, width 1080 and height 1440.
     */
    private GalleryMedia resizeIfLarge(GalleryMedia image) {
        BitmapUtil.ImageSize size = BitmapUtil.getImageSize(image.getPath());
        if (size.width < 2000 && size.height < 2000) {
            return image;
        }
        float ratio = size.width * 1f / size.height;
        int width = 1080;
        int height = Math.round(width / ratio);
        if (ratio > 1) {
            height = 1080;
            width = Math.round(height * ratio);
        }
        Bitmap bitmap = BitmapUtil.decodeScaled(image.getPath(), width, height);
        if (bitmap == null) {
            return image;
        }
        String path = MediaFiles.newDcimImagePath();
        // On success the same GalleryMedia object is changed to point at the new file; if decoding
        // or saving fails, the original path is kept.
        if (BitmapUtil.saveBitmap(bitmap, path)) {
            image.setPath(path);
        } else {
            return image;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return image;
    }

    /**
     * 单独线程解析媒体信息
     */
    public void processMedia(MediaType2 mediaType, String filePath, int routeType) {
        ThreadUtil.runInBackground(() -> extractMediaInfo(mediaType, filePath, routeType));
    }

    private void extractMediaInfo(MediaType2 mediaType, String filePath, int routeType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mediaType = mediaType;
        mediaInfo.mediaPath = filePath;
        MediaMetadataRetriever retriever = null;
        try {
            // Missing or non-numeric metadata makes parseInt or parseLong throw, and the catch
            // below turns that into a toast and onSelectDealt.
            if (mediaType == MediaType2.VIDEO) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                mediaInfo.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mediaInfo.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // Duration metadata is in milliseconds and MediaInfo holds microseconds: 12345 ms
                // becomes 12,345,000 µs, and the clip runs to its end.
                mediaInfo.durationUs = Long.parseLong(duration) * 1000;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                // Missing rotation defaults to 0, and audio is counted as present only when the
                // key reads "yes" in any letter case.
                mediaInfo.rotation = rotation == null ? 0 : Integer.parseInt(rotation);
                mediaInfo.hasAudioTrack = hasAudio != null && hasAudio.equalsIgnoreCase("yes");
            } else {
                Bitmap bitmap = BitmapUtil.decodeFile(filePath);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                mediaInfo.width = width;
                mediaInfo.height = height;
                mediaInfo.startTimeUs = 0L;
                // Still images get a fixed 5 s span, 5,000,000 µs, starting at 0.
                mediaInfo.durationUs = 5 * 1000 * 1000L;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                mediaInfo.rotation = BitmapUtil.getRotation(filePath);
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("Extract metadata fail");
            onSelectDealt();
            return;
        } finally {
            if (retriever != null) {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
        }
        // The activity may have closed while the background work ran, and in that case no screen
        // is opened.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(() -> routeMediaInfo(routeType, mediaInfo));
    }

    private void routeMediaInfo(int routeType, MediaInfo mediaInfo) {
        // 0 comes from video selections and 1 from image choices; any other value does nothing.
        if (routeType == 0) {
            openVideoCrop(mediaInfo);
        } else if (routeType == 1) {
            openEditor(mediaInfo);
        }
    }

    public void openEditor(MediaInfo mediaInfo) {
        Intent i = new Intent(AlbumActivity.this, EditActivity.class);
        i.putExtra("mediaInfo", mediaInfo);
        i.putExtra("fromAlbum", true);
        startActivity(i);
        // Finishing removes the album from the back stack, and the elapsed time is logged after
        // the next screen is launched.
        finish();
        reportDuration();
    }

    private void openVideoCrop(MediaInfo mediaInfo) {
        Intent intent = new Intent(AlbumActivity.this, VideoCropActivity.class);
        intent.putExtra("mediaInfo", mediaInfo);
        startActivity(intent);
        finish();
        reportDuration();
    }

    private void reportDuration() {
        long d = System.currentTimeMillis() - startTime;
        // Buckets the time since onCreate: 3,200 ms goes under the under-5 s key, 7,500 ms under
        // 5–10 s, and anything from 10,000 ms up under the last key.
        if (d < 5 * 1000) {
            AnalyticsHelper.logUserProperty("相册_5s以下", "2.2.2");
        } else if (d < 10 * 1000) {
            AnalyticsHelper.logUserProperty("相册_5s_10s", "2.2.2");
        } else {
            AnalyticsHelper.logUserProperty("相册_10s以上", "2.2.2");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // During a plain pause the dialog stays up; it is dismissed only when finishing, and
        // onDestroy covers other teardown.
        if (isFinishing()) {
            dismissPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPreview();
    }
}
