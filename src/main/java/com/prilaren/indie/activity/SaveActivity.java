/*
 * Shows the image or video just exported, tells where it was written, and offers copying it to the
 * album, sharing, going home or paying to drop the watermark. onCreate reads the extras, registers
 * the surface callback and shows the preview; 800 ms later the ad (non-pro users only) and then
 * the rating check run. A video loops through a MediaPlayer that is rebuilt whenever the surface
 * changes and released when it goes away. The first time the player is prepared, its duration is
 * checked once, and a non-positive value opens a re-export dialog. The file shown, saved and
 * shared follows BillingManager.proUnlocked.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.ad.AdManager;
import com.prilaren.ad.admob.banner.BannerAdActivity;
import com.prilaren.share.ShareHelper;
import com.prilaren.store.StoreUtil;
import com.prilaren.indie.AppState;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.LoadingDialog;
import com.prilaren.indie.dialog.RateDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.KeyboardUtil;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.view.MTextView;
import com.prilaren.indie.view.SwitchButton;

import java.io.File;

public class SaveActivity extends BannerAdActivity {
    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.rl_show)
    RelativeLayout showPanel;
    @BindView(R.id.iv_picture)
    ImageView pictureIv;
    @BindView(R.id.tv_save_tip)
    MTextView saveTipTv;
    @BindView(R.id.btn_watermark)
    SwitchButton watermarkBtn;
    @BindView(R.id.surface_view)
    SurfaceView surfaceView;

    @BindView(R.id.adBanner)
    RelativeLayout adBanner;

    /**
     * Required extra: onCreate closes the screen when it is missing.
     */
    private SavedMedia savedMedia;
    private RateDialog rateDialog;
    private LoadingDialog loadingDialog;
    private MediaPlayer mediaPlayer;

    //播放器首次准备完成时是否还需检查时长并上报
    private boolean reportPending = true;
    /**
     * From the "returnRemoveWm" extra; when true, an OK result from the VIP page closes this
     * screen.
     */
    private boolean removeWatermarkOnReturn;
    /**
     * Marks a repeated export; only used to log a success once the player reports a positive
     * duration.
     */
    private boolean reexport;
    /**
     * fromEdit, fromAlbum and mediaType only choose the analytics label built in onCreate and
     * clickSave.
     */
    private boolean fromEdit = false;
    private boolean fromAlbum = false;
    private MediaType2 mediaType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout inflation failure closes the screen with a toast instead of crashing.
        try {
            setContentView(R.layout.activity_save);
        } catch (Exception e) {
            ToastUtil.showShort("Exception!");
            finish();
            return;
        }
        getWindow().setBackgroundDrawable(null);

        ButterKnife.bind(this);

        savedMedia = getIntent().getParcelableExtra("savedMedia");
        removeWatermarkOnReturn = getIntent().getBooleanExtra("returnRemoveWm", false);
        reexport = getIntent().getBooleanExtra("reexport", false);
        fromEdit = getIntent().getBooleanExtra("fromEdit", false);
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        // A bad or missing extra leaves mediaType null, which skips the source-specific analytics
        // below.
        try {
            mediaType = (MediaType2) getIntent().getSerializableExtra("mediaType");
        } catch (Exception e) {}

        if (savedMedia == null){
            ToastUtil.showShort("Exception!");
            finish();
            return;
        }

        setupSurfaceCallback();
        setupWatermarkToggle();
        showSavedMedia();

        //upload event
        AnalyticsHelper.logEvent("保存_进入次数");
        if (savedMedia.isVideo) {
            AnalyticsHelper.logUserProperty("保存_视频", "1.9.4");
        } else {
            AnalyticsHelper.logUserProperty("保存_图片", "1.9.4");
        }

        // Camera sources are labelled video recording or photo by type. Album sources get album
        // plus a video suffix, an image-edited-as-video suffix for IMAGE_VIDEO, or an
        // image-edited-as-image suffix for any other type. For example, fromAlbum with IMAGE_VIDEO
        // gives the album image-as-video label.
        if (fromEdit && mediaType != null) {
            String sourceStr = mediaType == MediaType2.VIDEO ? "录像" : "拍照";
            if (fromAlbum) {
                sourceStr = "相册";
                if (mediaType == MediaType2.VIDEO) {
                    sourceStr += "视频";
                } else {
                    if (this.mediaType == MediaType2.IMAGE_VIDEO) {
                        sourceStr += "图片_视频形式编辑";
                    }else{
                        sourceStr += "图片_图片形式编辑";
                    }
                }
            }
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页完成_保存页", sourceStr), "1.9.5");
        }

        // Delays the ad and rating flow by 800 ms; showAdDelayed drops it if the screen closed
        // meanwhile.
        ThreadUtil.runOnMainThreadDelayed(this::showAdDelayed, 800);
    }

    private void showAdDelayed() {
        if (isFinishing() || isDestroyed()){
            return;
        }
        showAdAndExport();
    }

    private void showSavedMedia() {
        adjustPreviewSize();

        // Pro users see the file without the watermark, others the one with it.
        String videoPath = BillingManager.proUnlocked ? savedMedia.noWatermarkMedia : savedMedia.hasWatermarkMedia;
        // The path is shown from DCIM on: "/storage/emulated/0/DCIM/App/a.mp4" shows
        // "DCIM/App/a.mp4". When DCIM is absent, indexOf gives -1 and Math.max keeps the whole
        // path.
        int idx = videoPath.indexOf("DCIM");
        if (idx >= videoPath.length()) {
            idx = 0;
        }
        String showPath = videoPath.substring(Math.max(0, idx));

        // Nothing is played here; the video starts once the surface reports its size through
        // surfaceChanged.
        if (savedMedia.isVideo) {
            pictureIv.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            saveTipTv.setMText(getString(R.string.video_save_to) + showPath);
        } else {
            surfaceView.setVisibility(View.GONE);
            pictureIv.setVisibility(View.VISIBLE);
            Glide.with(this).load(videoPath).into(pictureIv);
            saveTipTv.setMText(getString(R.string.image_save_to) + showPath);
        }

        MediaFiles.scanFile(this, videoPath);
    }

    /**
     * Fits the preview panel to the media's aspect ratio within half the screen height and the
     * full screen width. On a 1080x2340 screen, a 1080x1920 video gives ri 0.5625; being portrait,
     * its height first becomes 1404 and its width 789.75, then the cap brings it to 1170 high and
     * 658 wide. A 1920x1080 video gives 1080x607.
     */
    private void adjustPreviewSize() {
        // A zero or negative dimension keeps the layout's own size and avoids a zero divisor in
        // ri.
        if (savedMedia.width * savedMedia.height <= 0) {
            return;
        }

        float width = savedMedia.width;
        float height = savedMedia.height;
        float showHeight, showWidth;

        float ri = width / height * 1.0f;
        showWidth = ScreenUtil.getScreenWidth();
        showHeight = (int) (showWidth / ri);
        if (ri < 1) {
            showHeight = ScreenUtil.getScreenHeight() * 0.6f;
            showWidth = showHeight * ri;
        }

        float maxHeight = ScreenUtil.getScreenHeight() * 0.5f;
        float maxWidth = ScreenUtil.getScreenWidth();
        if (showHeight >= maxHeight) {
            showHeight = maxHeight;
            showWidth = showHeight * ri;
        } else if (showWidth > maxWidth) {
            showHeight = (int) (maxWidth / ri);
            showWidth = maxWidth;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) showPanel.getLayoutParams();
        params.width = Math.round(showWidth);
        params.height = Math.round(showHeight);
        showPanel.setLayoutParams(params);
    }

    private void setupSurfaceCallback() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            // The player is built in surfaceChanged rather than surfaceCreated, so it is rebuilt
            // from scratch each time the surface is resized; a failure only shows a toast.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    preparePlayer(holder);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShort("Player init failed");
                }
            }

            // The display surface is gone, so the player is released; the next surfaceChanged
            // builds a new one.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releasePlayer();
            }
        });
    }

    private void preparePlayer(SurfaceHolder holder) throws Exception {
        releasePlayer();
        if (savedMedia == null || !savedMedia.isVideo) {
            return;
        }
        // Playback prefers the no-watermark file whenever it is set, regardless of pro status.
        String path = savedMedia.noWatermarkMedia != null ? savedMedia.noWatermarkMedia : savedMedia.hasWatermarkMedia;
        if (mediaPlayer == null && !isDestroyed()) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setDisplay(holder);
            // The listener is attached before prepareAsync, so start and the one-time duration
            // check run as soon as preparation ends.
            mediaPlayer.setOnPreparedListener(this::onPlayerPrepared);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnVideoSizeChangedListener(SaveActivity::onVideoSizeChanged);
            mediaPlayer.setLooping(true);
        }
    }

    /**
     * Starts the looping video and runs the one-time duration check in onPlaybackCompleted.
     */
    private void onPlayerPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        onPlaybackCompleted();
    }

    private static void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Called from onResume. After onStop has stopped the player, it must be prepared again before
     * start; any state error is only logged.
     */
    private void resumePlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stop, pause and start helpers log player-state exceptions instead of letting them escape
     * the lifecycle or dialog callbacks that call them.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pro users go straight to the rating check; others get the banner and an ad, and the rating
     * check waits for the ad's callback.
     */
    private void showAdAndExport() {
        if (BillingManager.proUnlocked) {
            prepareRatingCheck();
            return;
        }
        adBanner.setVisibility(View.VISIBLE);
        AdManager.getInstance().showAd(rootView, null, this::exportAfterAd);
    }

    private void exportAfterAd() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        prepareRatingCheck();
    }

    /**
     * Runs when the player is first prepared, and reportPending limits it to once per screen. A
     * duration of 0 or less means the exported file cannot be played, so a failure event is logged
     * and the re-export dialog is posted; a positive duration on a re-export logs a success.
     */
    private void onPlaybackCompleted() {
        if (!reportPending) {
            return;
        }
        reportPending = false;
        if (mediaPlayer.getDuration() <= 0) {
            AnalyticsHelper.logEvent("export_defeat_less_than_0");
            runOnUiThread(this::onExportFailed);
        } else {
            if (reexport) {
                AnalyticsHelper.logUserProperty("Reexport_success", "1.9.4");
            }
        }
    }

    private void onExportFailed() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        showReexportDialog();
    }

    /**
     * The re-export button closes the screen through finishWithRemovedWatermark; cancel and the
     * inactive button only log, and onConfirm does nothing.
     */
    private void showReexportDialog() {
        AnalyticsHelper.logUserProperty("Reexport_popup", "1.9.4");
        new InteractDialog(this)
                .setPanelSize(ScreenUtil.dp2px(260), ScreenUtil.dp2px(160))
                .setTitle(getString(R.string.export_fail))
                .setContent(getString(R.string.export_fail))
                .setImageTitle(false)
                .setInactiveMode(true)
                .setActiveText(getString(R.string.reexport))
                .setInactiveText(getString(R.string.cancel))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.logUserProperty("Reexport_cancel", "1.9.4");
                    }

                    @Override
                    public void onActive() {
                        finishWithRemovedWatermark();
                        AnalyticsHelper.logUserProperty("Reexport_press", "1.9.4");
                    }

                    @Override
                    public void onInactive() {
                        AnalyticsHelper.logUserProperty("Reexport_cancel", "1.9.4");
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtil.hideKeyboard(getWindow().getDecorView());
        // Read again on every resume, so a purchase made on the VIP page hides the watermark row
        // and turns the switch off.
        findViewById(R.id.rl_watermark).setVisibility(BillingManager.proUnlocked ? View.GONE : View.VISIBLE);
        watermarkBtn.setToggle(!BillingManager.proUnlocked);

        resumePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaves the player stopped, which is why resumePlayback prepares before starting.
        stopPlayback();
    }

    /**
     * The count is incremented before showRatingDialog reads it, so the first visit is checked
     * with a count of 1.
     */
    private void prepareRatingCheck() {
        StatusStore.getInstance().incrementSaveCount();
        runOnUiThread(this::showRatingDialog);
    }

    private void showRatingDialog() {
        int saveCount = StatusStore.getInstance().getSaveCount();
        boolean hasRated = StatusStore.getInstance().isRated();
        boolean inPopList = ConfigManager.getInstance().isInPopList(saveCount);
        // Shown only to users who have not rated, when ConfigManager accepts the current save
        // count, and while the screen is alive; the video is paused underneath it.
        if (!hasRated && inPopList && !isFinishing() && !isDestroyed()) {
            rateDialog = new RateDialog(this);
            rateDialog.show();

            pausePlayback();
            AnalyticsHelper.logEvent("普通评星_弹出");
            rateDialog.setListener(this::onRateResult);
        }
    }

    /**
     * Playback resumes whatever the answer. Choosing to rate opens the store page for this package
     * and marks the user as rated, so later checks skip the dialog.
     */
    private void onRateResult(boolean hasRate) {
        startPlayback();
        if (!hasRate) {
            AnalyticsHelper.logEvent("普通评星_later");
            return;
        }
        StoreUtil.openStore(this, getPackageName());
        StatusStore.getInstance().markRated();
        AnalyticsHelper.logEvent("普通评星_ratenow");
    }

    @OnClick(R.id.btn_save)
    void clickSave() {
        if (savedMedia == null) {
            return;
        }
        // Copies the file chosen by pro status to a fresh DCIM path; a missing source shows a
        // toast and nothing is copied.
        String srcPath = BillingManager.proUnlocked ? savedMedia.noWatermarkMedia : savedMedia.hasWatermarkMedia;
        String dstPath = savedMedia.isVideo ? MediaFiles.newDcimVideoPath() : MediaFiles.newDcimImagePath();
        if (!new File(srcPath).exists()) {
            ToastUtil.showShort(getString(R.string.file_deleted));
            return;
        }
        // Reused while an earlier save has not yet cleared it; onSaveDone dismisses it and sets it
        // to null.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        ThreadUtil.runInBackground(() -> saveToAlbum(srcPath, dstPath));

        AnalyticsHelper.logEvent("保存_点击保存");
        if (savedMedia.isVideo) {
            AnalyticsHelper.logUserProperty("保存_点击保存_视频", "1.9.4");
        } else {
            AnalyticsHelper.logUserProperty("保存_点击保存_图片", "1.9.4");
        }

        if (fromEdit && mediaType != null) {
            String sourceStr = mediaType == MediaType2.VIDEO ? "录像" : "拍照";
            if (fromAlbum) {
                sourceStr = "相册";
                if (mediaType == MediaType2.VIDEO) {
                    sourceStr += "视频";
                } else {
                    if (this.mediaType == MediaType2.IMAGE_VIDEO) {
                        sourceStr += "图片_视频形式编辑";
                    }else{
                        sourceStr += "图片_图片形式编辑";
                    }
                }
            }
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页完成_点击保存", sourceStr), "1.9.5");
        }
    }

    /**
     * Runs on a background thread and reports back on the UI thread.
     */
    private void saveToAlbum(String src, String dst) {
        MediaFiles.copyAndScan(this, src, dst);
        runOnUiThread(this::onSaveDone);
    }

    private void onSaveDone() {
        // Skipped if the screen closed during the copy; in that case onDestroy dismisses the
        // loading dialog instead.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        int msgId = savedMedia.isVideo ? R.string.video_save_to_album : R.string.photo_save_to_album;
        ToastUtil.showShort(getString(msgId));
    }

    @OnClick(R.id.btn_share)
    void clickShare() {
        if (savedMedia == null) {
            return;
        }
        // Shares the file chosen by pro status; an empty path or a deleted file shows a toast and
        // nothing is shared.
        String path = savedMedia.hasWatermarkMedia;
        if (BillingManager.proUnlocked) {
            path = savedMedia.noWatermarkMedia;
        }
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showShort("fail");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            ToastUtil.showShort("File has been deleted!");
            return;
        }
        try {
            if (savedMedia.isVideo) {
                new ShareHelper(this).shareVideo(path);
            } else {
                new ShareHelper(this).shareImage(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("error");
        }
        AnalyticsHelper.logEvent("保存_点击分享");
    }

    @OnClick(R.id.btn_home)
    void clickHome() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes the
            // activities above it; this screen is also finished explicitly after its player is
            // released.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            releaseAndFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsHelper.logEvent("保存_点击首页");
    }

    private void setupWatermarkToggle() {
        watermarkBtn.setOnToggleChanged(this::onWatermarkToggled);
    }

    /**
     * The new switch state is ignored: any change opens the VIP page after 180 ms, unless the
     * screen has closed by then.
     */
    private void onWatermarkToggled(boolean hasWatermark) {
        watermarkBtn.postDelayed(this::showVipIfAllowed, 180);
    }

    private void showVipIfAllowed() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        openVipPage();
    }

    private void openVipPage() {
        Intent intent = new Intent(this, VipActivity.class);
        intent.putExtra("type", 1);
        // onActivityResult does not check the request code, so any RESULT_OK return is handled as
        // coming from this page.
        startActivityForResult(intent, 1);
        AnalyticsHelper.logUserProperty("内购_保存页水印2进入", "1.9.5");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (removeWatermarkOnReturn) {
            finishWithRemovedWatermark();
        }
    }

    private void finishWithRemovedWatermark() {
        AppState.isDebug = true;
        releaseAndFinish();
    }

    @OnClick(R.id.btn_back)
    void clickBack() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        releaseAndFinish();
        AnalyticsHelper.logEvent("保存_点击返回");
    }

    /**
     * Hardware back goes through clickBack, so it gets the same guard and analytics event.
     */
    @Override
    public void onBackPressed() {
        clickBack();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so their windows are not left attached to a
        // destroyed activity.
        dismissDialogs();
        AdManager.getInstance().refreshAds();
        super.onDestroy();
    }

    private void dismissDialogs() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
            rateDialog = null;
        }
    }

    private void releaseAndFinish() {
        releasePlayer();
        finish();
    }

    /**
     * Calls stop, reset and release in that order. If any of them throws, the finally block still
     * releases the player and clears the field, so preparePlayer starts again from null.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }
}
