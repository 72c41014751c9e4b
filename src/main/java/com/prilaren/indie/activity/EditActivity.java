/*
 * Hosts the editing screen for a single photo or video: it plays the media in a preview player,
 * sizes the preview and its overlay views to the chosen frame ratio, and switches between effect,
 * filter, music, text and crop panels. onCreate reads the media from the intent, builds the
 * panels, then creates the player on a background thread and hands that one player to every panel.
 * The player reports back through the PlaybackListener methods, which forward progress to the
 * panels and gate when playback starts. Tapping done waits until the screen is idle. Videos, and
 * images shown as short videos, are then rendered to a file by an ExportDrawer, while still images
 * are captured as a bitmap, and the result opens SaveActivity.
 */
package com.prilaren.indie.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.panel.CropPanel;
import com.prilaren.indie.activity.panel.EditListPanel;
import com.prilaren.indie.activity.panel.MusicPanel;
import com.prilaren.indie.activity.panel.TextEditPanel;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.render.ExportDrawer;
import com.prilaren.indie.media.render.PlaybackListener;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.CpuUtil;
import com.prilaren.indie.util.DeviceUtil;
import com.prilaren.indie.util.ScreenStateReceiver;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.util.ViewAnimations;
import com.prilaren.indie.view.TransformView;
import com.prilaren.indie.view.WatermarkView;

public class EditActivity extends BaseActivity implements PlaybackListener {
    /**
     * Computed once at class load. It is subtracted from the root height to get the stage in both
     * layout methods and is the target height when the bottom panel is expanded.
     */
    private static final int bottomPanelHeight = ScreenUtil.dp2px(175f);

    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.sv_video)
    SimpleSurfaceView videoSurfaceView;

    @BindView(R.id.rl_overlayer)
    RelativeLayout overLayerView;
    @BindView(R.id.fl_text)
    FrameLayout overTextView;

    @BindView(R.id.touch_view)
    TransformView transformView;

    @BindView(R.id.iv_mask_top)
    ImageView surfaceTopMaskIv;
    @BindView(R.id.iv_mask_bottom)
    ImageView surfaceBottomMaskIv;
    @BindView(R.id.view_watermark)
    WatermarkView watermarkView;

    @BindView(R.id.cl_bottom)
    ConstraintLayout bottomPanel;

    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.tv_done)
    TextView doneTv;

    @BindView(R.id.tv_menu_effect)
    TextView effectMenuTv;
    @BindView(R.id.tv_menu_filter)
    TextView filterMenuTv;
    @BindView(R.id.tv_menu_music)
    TextView musicMenuTv;
    @BindView(R.id.tv_menu_text)
    TextView textMenuTv;
    @BindView(R.id.tv_menu_crop)
    TextView cropMenuTv;

    /**
     * The four panels are created together in initPanels. resetMenus touches all of them, so none
     * of them may be null once initPanels has returned.
     */
    private EditListPanel editListPanel;
    private MusicPanel musicPanel;
    private TextEditPanel textPanel;
    private CropPanel cropPanel;

    /**
     * Built on a background thread by createPlayer, so it is still null for a short time after
     * onCreate. Every caller except onStop-era panel code checks it for null first.
     */
    private VideoPreviewer videoPlayer;

    public String effectName; // 特效名称，记录到埋点中
    public boolean fromAlbum; // 是否来自相册
    public boolean maskAnimating; // 黑色蒙层是否正在显示

    private MediaInfo mediaInfo;
    private View currentMenuView;
    /**
     * Becomes true in onPlaybackStarted. startPlayback and canFinishEditing both require it, so
     * done is ignored until the first playback start.
     */
    private volatile boolean playing;// 当前页面是否可以播放视频
    /**
     * Set to true only in onCreate and false in onStop. onResume uses it to tell a first resume
     * from a return after the screen was stopped.
     */
    private boolean foreground; // 是否处于前台
    private ProgressDialog progressDialog;
    /**
     * exporting is set to true in exportMedia and cleared by each export outcome.
     * exportInBackground and screenOff are set during an export by onStop and the screen receiver,
     * and are read on success to pick which analytics event to log.
     */
    private boolean exporting, exportInBackground, screenOff; // 后台切前台统计用
    /**
     * Makes exportMedia use CpuUtil.getDefaultSize instead of getRecordSize. Once set by an export
     * callback it is never cleared for the life of this activity.
     */
    private boolean fullSizeExport = false;// 导出失败后为 true，改用另一种尺寸计算

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the activity finishes before ButterKnife binds anything,
        // so no bound view is touched on that path.
        try {
            setContentView(R.layout.activity_edit);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            ToastUtil.showShort("Exception!");
            return;
        }
        getWindow().setBackgroundDrawable(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        foreground = true;

        effectName = getIntent().getStringExtra("effectName");
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        mediaInfo = getIntent().getParcelableExtra("mediaInfo");
        // Every later step reads mediaInfo (panels, player, layout, export), so the screen cannot
        // run without it and closes at once.
        if (mediaInfo == null) {
            ToastUtil.showShort("Exception!");
            finish();
            return;
        }

        // Order matters: initPanels must create the panels before createPlayer assigns the player
        // to them, and createPlayer runs on a background thread started by the next call.
        initPanels();
        loadPlayerAsync();
        initHomeWatcher();
        AnalyticsHelper.logEvent("编辑主页_进入");
        if (mediaInfo.mediaType == MediaType2.VIDEO) {
            AnalyticsHelper.logEvent("编辑主页_视频进入");
        } else {
            AnalyticsHelper.logEvent("编辑主页_图片进入");
        }
    }

    private void initPanels() {
        // Each panel gets the same MediaInfo instance, so edits a panel makes to it, such as the
        // trim range used by startPlayback, are seen by this activity and by the export.
        editListPanel = new EditListPanel(this);
        editListPanel.mediaInfo = mediaInfo;
        editListPanel.watermarkView = watermarkView;
        if (mediaInfo.mediaType == MediaType2.IMAGE) {
            musicMenuTv.setVisibility(View.GONE);
        }

        musicPanel = new MusicPanel(this);
        musicPanel.mediaInfo = mediaInfo;

        textPanel = new TextEditPanel(this);
        textPanel.mediaInfo = mediaInfo;

        cropPanel = new CropPanel(this);
        cropPanel.mediaInfo = mediaInfo;

        // Opening the effect tab makes it the default panel. It also sets currentMenuView, so
        // performCurrentMenuClick has a target from the start.
        clickEffects();
        bindTouchListener();
    }

    private void loadPlayerAsync() {
        ThreadUtil.runInBackground(this::createPlayer);
    }

    /**
     * Runs on a background thread. A second call destroys the previous player before replacing it,
     * so only one player is live at a time.
     */
    private void createPlayer() {
        if (videoPlayer != null) {
            videoPlayer.destroy();
        }

        MediaInfo tempMediaInfo = mediaInfo;
        // Images are previewed as a 5-second video through a copy with type IMAGE_VIDEO. The
        // activity's own mediaInfo keeps type IMAGE, which clickDone later uses to choose the
        // still-image export.
        if (mediaInfo.mediaType == MediaType2.IMAGE) {
            tempMediaInfo = mediaInfo.instanceCopy();
            tempMediaInfo.mediaType = MediaType2.IMAGE_VIDEO;
            tempMediaInfo.durationUs = 5_000_000;// 5s
        }

        // The panels are pointed at the new player before prepareDecoder, so they already hold it
        // even if preparation fails below.
        videoPlayer = new VideoPreviewer();
        editListPanel.effectRenderer = videoPlayer;
        musicPanel.player = videoPlayer;
        textPanel.editController = videoPlayer;
        cropPanel.renderer = videoPlayer;

        try {
            videoPlayer.prepareDecoder(tempMediaInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("Decoder create failed");
            return;
        }

        videoPlayer.setPlaybackListener(this);
        videoPlayer.setSurfaceView(videoSurfaceView);
        videoPlayer.setRotation(tempMediaInfo.rotation);

        // Posting through rootView moves the layout onto the main thread after 50 ms. Passing the
        // same ratio twice gives the first layout an uncropped frame that matches the media.
        float ratio = mediaInfo.getSizeRatio();
        rootView.postDelayed(() -> adjustLayoutForRatio(ratio), 50);
    }

    private void adjustLayoutForRatio(float sizeRatio) {
        // The delayed call can arrive after the activity has closed, so it does nothing in that
        // case.
        if (isFinishingOrDestroyed()) {
            return;
        }
        layoutVideoViews(sizeRatio, sizeRatio);
    }

    // 当前surface宽高比
    public float getVideoRatio() {
        // Reflects the current on-screen size of the surface after any crop layout, and falls back
        // to 1 when the view is not bound.
        return videoSurfaceView != null ? videoSurfaceView.getWidth() * 1f / videoSurfaceView.getHeight() : 1f;
    }

    /**
     * 摆放layout
     *
     * @param videoRatio 视频原始宽高比
     * @param sizeRatio  编辑画幅比例
     */
    public void layoutVideoViews(float videoRatio, float sizeRatio) {
        // Editor.Stage
        int stageWidth = rootView.getWidth();
        // Stage is the root area above the bottom panel. If the root has not been measured yet
        // (zero area), the screen size is used instead.
        int stageHeight = rootView.getHeight() - bottomPanelHeight;
        if (stageWidth * stageHeight <= 0) {
            stageWidth = ScreenUtil.getScreenWidth();
            stageHeight = ScreenUtil.getRealScreenHeight() - bottomPanelHeight;
        }

        float stageRatio = stageWidth * 1f / stageHeight;
        float surfaceWidth;
        float surfaceHeight;
        // video after rotation
        if (videoRatio > stageRatio) {
            surfaceWidth = stageWidth;
            surfaceHeight = stageWidth / videoRatio;
        } else {
            surfaceWidth = stageHeight * videoRatio;
            surfaceHeight = stageHeight;
        }

        // crop
        if (surfaceWidth > stageWidth) {
            surfaceWidth = stageWidth;
            surfaceHeight = surfaceWidth / sizeRatio;
        } else if (surfaceHeight > stageHeight) {
            surfaceHeight = stageHeight;
            surfaceWidth = surfaceHeight * sizeRatio;
        }

        int w = Math.round(surfaceWidth);
        int h = Math.round(surfaceHeight);
        // Centers the surface vertically in the stage. With a surface 607.5 high in a 1500 stage
        // the margin is (1500-607.5)/2 = 446.
        int topMargin = (int) ((stageHeight - surfaceHeight) / 2);

        // The surface, the touch view, the watermark and the text layer all share the same size
        // and margin, so positions set in one map directly onto the others.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoSurfaceView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.topMargin = topMargin;
        videoSurfaceView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) transformView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.topMargin = topMargin;
        transformView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) watermarkView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.topMargin = topMargin;
        watermarkView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) overTextView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.topMargin = topMargin;
        overTextView.setLayoutParams(layoutParams);

        // The overlay layer is sized to the frame ratio inside the surface. Example: surface
        // 844x1500 with videoRatio 0.5625 and sizeRatio 1 gives h = (int)(843.75/1) = 843, so the
        // overlay is 844x843.
        if (videoRatio < sizeRatio) {
            h = (int) (surfaceWidth / sizeRatio);
        } else if (videoRatio > sizeRatio) {
            w = (int) (surfaceHeight * sizeRatio);
        }

        layoutParams = (RelativeLayout.LayoutParams) overLayerView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.topMargin = topMargin;
        overLayerView.setLayoutParams(layoutParams);

        // Re-applies the current effect 80 ms later, once the new layout sizes have taken effect.
        overLayerView.postDelayed(this::refreshPanelLayout, 80);
    }

    private void refreshPanelLayout() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (editListPanel != null) {
            editListPanel.reapplyCurrentEffect();
        }
    }

    /**
     * Sets up two black masks that meet at the vertical center of the video surface, then slides
     * them open. It uses the same fit rule as layoutVideoViews, but without the screen-size
     * fallback.
     */
    public void layoutMaskViews(float videoRatio) {
        // stage
        int stageWidth = rootView.getWidth();
        int stageHeight = rootView.getHeight() - bottomPanelHeight;
        float stageRatio = 1f * stageWidth / stageHeight;

        float surfaceHeight;
        // video after rotation
        if (videoRatio > stageRatio) {
            surfaceHeight = stageWidth / videoRatio;
        } else {
            surfaceHeight = stageHeight;
        }
        if (surfaceHeight > stageHeight) {
            surfaceHeight = stageHeight;
        }

        int offsetHeight = (int) ((stageHeight - surfaceHeight) / 2);
        int surfaceHeightHalf = (int) (surfaceHeight / 2);

        // The top mask reaches from the screen top to the surface center. The bottom mask takes
        // the rest of the real screen height, so together the two cover the full screen.
        int topViewHeight = offsetHeight + surfaceHeightHalf;
        int bottomViewHeight = ScreenUtil.getRealScreenHeight() - topViewHeight;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceTopMaskIv.getLayoutParams();
        layoutParams.height = topViewHeight;
        surfaceTopMaskIv.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) surfaceBottomMaskIv.getLayoutParams();
        layoutParams.height = bottomViewHeight;
        surfaceBottomMaskIv.setLayoutParams(layoutParams);

        // Set before the 250 ms delay and cleared only when the bottom mask animation ends, which
        // keeps canFinishEditing false for the whole reveal.
        maskAnimating = true;
        surfaceBottomMaskIv.postDelayed(() -> animateMasks(topViewHeight, bottomViewHeight), 250);
    }

    private void animateMasks(int topViewHeight, int bottomViewHeight) {
        // The delayed run may arrive after views are unbound or the activity has closed.
        if (surfaceBottomMaskIv == null || surfaceTopMaskIv == null || isFinishingOrDestroyed()) {
            return;
        }
        // Both masks shrink to zero height over 1000 ms. Only the bottom one carries a listener,
        // since they start together and run for the same time.
        ViewAnimations.animateHeight(surfaceTopMaskIv, topViewHeight, 0, 1000, null);
        ViewAnimations.animateHeight(surfaceBottomMaskIv, bottomViewHeight, 0, 1000, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                maskAnimating = false;
                if (surfaceBottomMaskIv != null) {
                    surfaceBottomMaskIv.clearAnimation();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When foreground is false the screen has been stopped since creation, so the panels
        // reload their adapters. On the first resume this is skipped.
        if (editListPanel != null && !foreground) {
            editListPanel.refreshAdapters();
        }
        if (textPanel != null && !foreground) {
            textPanel.refreshAdapters();
        }
        // Restores the crop state saved in onStop, delayed 300 ms and skipped if the activity is
        // closing by then.
        ThreadUtil.runOnMainThreadDelayed(this::refreshCropPanel, 300);
        consumeExportFlag();
    }

    private void refreshCropPanel() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (cropPanel != null) {
            cropPanel.restoreCropState();
        }
    }

    /**
     * Turns the one-shot AppState.isDebug flag into reexport, clearing the global so it is
     * consumed only once. reexport is later passed to SaveActivity.
     */
    private void consumeExportFlag() {
        reexport = false;
        if (AppState.isDebug) {
            AppState.isDebug = false;
            reexport = true;

            // On the first resume after creation only the flag is recorded. After a stop,
            // clickDone is triggered automatically 1000 ms later.
            if (foreground) {
                return;
            }
            ThreadUtil.runOnMainThreadDelayed(this::autoDone, 1000);
        }
    }

    /**
     * Goes through clickDone, so the same idle checks apply and nothing happens if the screen is
     * still busy.
     */
    private void autoDone() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        clickDone();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves crop state for refreshCropPanel to restore on the next resume. cropPanel is used
        // without a null check, so this relies on initPanels having run.
        cropPanel.saveCropState();
        setExporting(false);
        foreground = false;
        // An export still running when the screen stops is recorded, so a later success can be
        // logged as a background export.
        if (exporting) {
            exportInBackground = true;
            AnalyticsHelper.logEvent("进入后台的次数");
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Marks the player as able to play. startPlayback below, and canFinishEditing, both depend
        // on this flag.
        playing = true;
        if (textPanel != null) {
            textPanel.onCanvasChanged();
        }
        // Playback setup is skipped while isDecoding() reports true.
        if (!isPlayerBusy()) {
            startPlayback();
        }
    }

    @Override
    public void onPlaybackReady() {
        if (musicPanel != null) {
            musicPanel.onPlaybackReady();
        }
        if (textPanel != null) {
            textPanel.onDestroy();
        }
    }

    @Override
    public void onPlaybackUpdate(long currentDuration, long totalDuration, long startTimeUs, long endTimeUs) {
        // Each progress tick goes to the music, text and effect list panels so that they stay in
        // step with the frame being shown.
        if (musicPanel != null) {
            musicPanel.onRangeChanged(currentDuration, totalDuration, startTimeUs, endTimeUs);
        }
        if (textPanel != null) {
            textPanel.onPlaybackUpdate(currentDuration, totalDuration, startTimeUs, endTimeUs);
        }
        if (editListPanel != null) {
            editListPanel.onPlaybackProgress(currentDuration, totalDuration, startTimeUs, endTimeUs);
        }
    }

    @Override
    public void onPlaybackEnd() {
        if (musicPanel != null) {
            musicPanel.onPlaybackEnd();
        }
    }

    @Override
    public void onPlaybackLoop() {
        if (musicPanel != null) {
            musicPanel.onPlaybackLoop();
        }
    }

    @Override
    public void onPlaybackStop() {
        if (musicPanel != null) {
            musicPanel.onPlaybackStop();
        }
    }

    @Override
    public void onPlaybackFinished() {
        // Reaching the end of playback stops the player through the same path used before export.
        pausePlayback();
    }

    @Override
    public void onRenderStart() {
    }

    @Override
    public void onRenderEnd() {
    }

    public void startPlayback() {
        // Requires the first playback start, the panels and the player, and an activity that is
        // still open. Otherwise the call is silently ignored.
        if (playing && editListPanel != null && videoPlayer != null && !isFinishingOrDestroyed()) {
            // The trim range is set before seeking, so playback restarts at the trimmed start and
            // stays inside mediaInfo's start and end times.
            videoPlayer.setTrimRange(mediaInfo.startTimeUs, mediaInfo.endTimeUs);
            videoPlayer.seekFrame(mediaInfo.startTimeUs);
            videoPlayer.startPlayback();
        }
    }

    public void pausePlayback() {
        if (videoPlayer == null) {
            return;
        }
        videoPlayer.stopPlayback();
    }

    public boolean isPlayerBusy() {
        // False while the player is still being built on the background thread. retryExport and
        // onPlaybackStarted both wait on this value.
        return videoPlayer != null && videoPlayer.isDecoding();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListener() {
        videoSurfaceView.setOnTouchListener(this::onVideoTouch);
    }

    private boolean onVideoTouch(View v, MotionEvent event) {
        // Touches are consumed only when isSurfaceReady() is true. Holding shows the frame without
        // effects (direct output): set on DOWN, cleared on UP; MOVE and CANCEL leave it unchanged.
        if (videoPlayer == null || !videoPlayer.isSurfaceReady()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoPlayer.setDirectOutput(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoPlayer.setDirectOutput(false);
        }
        return true;
    }

    // 手动点击当前menu，重新展示在当前menu之下的面板
    public void performCurrentMenuClick() {
        if (currentMenuView != null) {
            currentMenuView.callOnClick();
        }
    }

    /**
     * Clears the selected state on all five tabs and then marks the given one. currentMenuView
     * changes only when resetTemp is true.
     */
    private void selectMenu(View menuTv, boolean resetTemp) {
        effectMenuTv.setSelected(false);
        filterMenuTv.setSelected(false);
        musicMenuTv.setSelected(false);
        textMenuTv.setSelected(false);
        cropMenuTv.setSelected(false);
        if (menuTv != null) {
            menuTv.setSelected(true);
        }

        if (resetTemp) {
            currentMenuView = menuTv;
        }
    }

    /**
     * Hides every panel so that the next click shows exactly one. Each click handler calls this
     * first.
     */
    private void resetMenus() {
        editListPanel.setPanelVisible(false);
        musicPanel.setPanelVisible(false);
        textPanel.setPanelVisible(false);
        cropPanel.setPanelVisible(false);
    }

    @OnClick(R.id.tv_menu_effect)
    void clickEffects() {
        resetMenus();
        selectMenu(effectMenuTv, true);
        editListPanel.showEffectPanel();
    }

    @OnClick(R.id.tv_menu_filter)
    void clickFilters() {
        resetMenus();
        selectMenu(filterMenuTv, true);
        editListPanel.showFilterPanel();
    }

    @OnClick(R.id.tv_menu_music)
    void clickMusic() {
        resetMenus();
        selectMenu(musicMenuTv, true);
        musicPanel.setPanelVisible(true);
    }

    @OnClick(R.id.tv_menu_text)
    void clickText() {
        resetMenus();
        // The text tab passes false, so currentMenuView keeps the previous tab and
        // performCurrentMenuClick returns to it rather than to text.
        selectMenu(textMenuTv, false);
        textPanel.setPanelVisible(true);
    }

    @OnClick(R.id.tv_menu_crop)
    void clickCrop() {
        resetMenus();
        selectMenu(cropMenuTv, true);
        cropPanel.setPanelVisible(true);
    }

    // 展开/关闭底部面板
    public void setBottomPanelVisible(boolean visible) {
        // The back and done buttons follow the panel. Showing animates the panel from 0 to
        // bottomPanelHeight, while hiding sets it to GONE at once.
        int backViewVisibility = visible ? View.VISIBLE : View.GONE;
        backIv.setVisibility(backViewVisibility);
        doneTv.setVisibility(backViewVisibility);

        if (visible) {
            ViewAnimations.expandHeight(bottomPanel, 0, bottomPanelHeight);
        } else {
            bottomPanel.setVisibility(backViewVisibility);
        }
    }

    // 展开/关闭顶部导航
    public void setNavVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        backIv.setVisibility(visibility);
        doneTv.setVisibility(visibility);
    }

    // Enables or disables the bottom menu tabs. Sub-panels (adjust, volume, text input) disable
    // them while they are open.
    public void setMenuEnabled(boolean enabled) {
        effectMenuTv.setEnabled(enabled);
        filterMenuTv.setEnabled(enabled);
        musicMenuTv.setEnabled(enabled);
        textMenuTv.setEnabled(enabled);
        cropMenuTv.setEnabled(enabled);
    }

    /**
     * Hides all panels and then fires the view's click handler. A null view just leaves everything
     * hidden.
     */
    public void callClickMenu(View view) {
        resetMenus();
        if (view != null) {
            view.callOnClick();
        }
    }

    // 编辑过程中禁止保存
    private boolean canFinishEditing() {
        // True only when playback has started, the masks have finished animating, the effect list
        // is not switching, the crop panel is idle and the music list is not scrolling.
        return !(!playing
                || maskAnimating
                || !editListPanel.isNotSwitching()
                || !cropPanel.isIdle()
                || !musicPanel.isScrollIdle()
        );
    }

    // 点击保存
    @OnClick(R.id.tv_done)
    void clickDone() {
        if (!canFinishEditing()) {
            return;
        }
        // Disables back and done before export starts. Each export outcome re-enables them through
        // setExporting(false).
        setExporting(true);
        // 关闭文字的编辑框
        if (textPanel != null) {
            textPanel.hideBorder();
        }

        // The IMAGE_VIDEO type used by the preview lives only on the player's copy, so a photo
        // opened from here still reports IMAGE and takes the snapshot path.
        if (mediaInfo.mediaType == MediaType2.VIDEO || mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
            delayedExport(500, 0);
        } else {
            exportImage();
        }

        // Analytics runs on a background thread alongside the export and only reads the panel
        // state, so it does not delay the export.
        trackDoneAndSave();
    }

    private void trackDoneAndSave() {
        ThreadUtil.runInBackground(this::reportCompletionStats);
    }

    /**
     * Logs one group of events per kind of edit found at save time. hasCanvasEdit becomes true if
     * any of effect, filter, music, text, frame ratio or canvas colour was used, and the
     * direct-finish event is logged only when none were.
     */
    private void reportCompletionStats() {
        AnalyticsHelper.logEvent("编辑主页_完成");

        boolean hasCanvasEdit = false;
        if (editListPanel != null && editListPanel.currentEffect != null) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带特效");
            AnalyticsHelper.logEvent("编辑页特效使用_" + editListPanel.currentEffect.tag);
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_特效_%s_保存", editListPanel.currentEffect.displayName));
            if (editListPanel != null && editListPanel.currentEffect.tag.equals("Trending")) {
                AnalyticsHelper.logEventParams("资源中心", String.format("editpage_effects_T_save_%s", editListPanel.currentEffect.displayName));
            }
            if (!TextUtils.isEmpty(effectName)) {
                String mediaType = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
                AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_%s_%s_保存", mediaType, effectName,
                        editListPanel.currentEffect.displayName));
                AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_旧特效_子特效", mediaType));
            }

            if (fromAlbum) {
                String vVideo = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
                AnalyticsHelper.logEventParams("资源中心", String.format("相册_%s_特效_%s_保存", vVideo,
                        editListPanel.currentEffect.displayName));

                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带编辑主页特效",
                            mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带编辑主页特效", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_带编辑主页特效", mediaInfo.mediaType == MediaType2.IMAGE ? "拍照完成" : "录像完成"), "1.9.4");
            }

        } else if (!TextUtils.isEmpty(effectName)) {
            String mediaType = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_旧特效_none_保存", mediaType));
        }

        if (editListPanel != null && editListPanel.currentFilter != null) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带滤镜");
            AnalyticsHelper.logEvent("编辑页滤镜使用_" + editListPanel.currentFilter.tag);
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_滤镜_%s_保存", editListPanel.currentFilter.showName));
            if (editListPanel != null && editListPanel.currentFilter.tag.equals("Trending")) {
                AnalyticsHelper.logEventParams("资源中心", String.format("editpage_filters_T_save_%s", editListPanel.currentFilter.showName));
            }

            if (fromAlbum) {
                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带编辑主页滤镜", mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带编辑主页滤镜", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_带编辑主页滤镜", mediaInfo.mediaType == MediaType2.IMAGE ? "拍照完成" : "录像完成"), "1.9.4");
            }
        }

        if (musicPanel != null && musicPanel.music != null) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带音乐");
            if (fromAlbum) {
                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带编辑主页音乐", mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带编辑主音乐", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty("编辑主页_录像完成_带编辑主页音乐", "1.9.4");
            }

            // Library tracks carry both a category and a name and get their own events. A track
            // without both is logged as imported music.
            if (musicPanel.music.libMusicCategory != null && musicPanel.music.libMusicName != null) {
                AnalyticsHelper.logUserProperty(String.format("音乐资源_%s_%s_导出完成",
                        musicPanel.music.libMusicCategory, musicPanel.music.libMusicName), "2.1.0");
                if (fromAlbum) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_视频形式_音乐库",
                            mediaInfo.mediaType == MediaType2.IMAGE_VIDEO ? "相册图片" : "相册视频"), "2.1.0");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_录像完成_音乐库", "2.1.0");
                }
            } else {
                String media = mediaInfo.mediaType == MediaType2.IMAGE_VIDEO ? "相册图片" : "相册视频";
                if (fromAlbum) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_视频形式_导入音乐", media), "2.1.0");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_录像完成_导入音乐", "2.1.0");
                }
            }
        }

        if (textPanel != null && textPanel.animTextView != null) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带文字特效");
            if (fromAlbum) {
                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带文字", mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带文字", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_带文字", mediaInfo.mediaType == MediaType2.IMAGE ? "拍照完成" : "录像完成"), "1.9.4");
            }
        }

        // 是否设置了非默认画幅比例
        if (videoSurfaceView != null &&
                Math.abs(videoSurfaceView.getWidth() * 1f / videoSurfaceView.getHeight() - mediaInfo.getSizeRatio()) > 0.1) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带画幅变化");
            if (fromAlbum) {
                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带裁剪画幅", mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带裁剪画幅", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_带裁剪画幅", mediaInfo.mediaType == MediaType2.IMAGE ? "拍照完成" : "录像完成"), "1.9.4");
            }
        }

        // 是否设置了画布颜色
        if (cropPanel != null && cropPanel.colorMode) {
            hasCanvasEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带画布颜色");
            if (fromAlbum) {
                if (mediaInfo.mediaType != MediaType2.VIDEO) {
                    AnalyticsHelper.logUserProperty(String.format("编辑主页_相册图片_%s_带画幅颜色",
                            mediaInfo.mediaType == MediaType2.IMAGE ? "图片形式" : "视频形式"), "1.9.4");
                } else {
                    AnalyticsHelper.logUserProperty("编辑主页_相册视频_带画幅颜色", "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserProperty(String.format("编辑主页_%s_画幅颜色",
                        mediaInfo.mediaType == MediaType2.IMAGE ? "拍照完成" : "录像完成"), "1.9.4");
            }
        }

        if (cropPanel != null && cropPanel.selectedRatioItem != null) {
            AnalyticsHelper.logUserProperty(String.format("导出_%s", cropPanel.selectedRatioItem.label), "2.2.0");
        }

        if (mediaInfo.mediaType == MediaType2.VIDEO) {
            AnalyticsHelper.logEvent("编辑主页_视频完成");
        } else {
            AnalyticsHelper.logEvent("编辑主页_图片完成");
        }

        String mediaStr;
        if (fromAlbum) {
            if (mediaInfo.mediaType != MediaType2.VIDEO) {
                if (mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
                    mediaStr = "相册图片_视频形式编辑";
                } else {
                    mediaStr = "相册图片_图片形式编辑";
                }
            } else {
                mediaStr = "相册视频";
            }
        } else {
            mediaStr = mediaInfo.mediaType == MediaType2.VIDEO ? "录像" : "拍照";
        }

        AnalyticsHelper.logUserProperty(String.format("%s_编辑主页完成", mediaStr), "1.9.5");

        if (!hasCanvasEdit) {
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页直接完成", mediaStr), "1.9.5");
        }

        // These none-events are independent, so with neither effect nor filter set all three are
        // logged.
        if (editListPanel != null && editListPanel.currentEffect == null) {
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页特效none完成", mediaStr), "1.9.5");
        }
        if (editListPanel != null && editListPanel.currentFilter == null) {
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页滤镜none完成", mediaStr), "1.9.5");
        }
        if (editListPanel != null && editListPanel.currentEffect == null && editListPanel.currentFilter == null) {
            AnalyticsHelper.logUserProperty(String.format("%s_编辑主页特效滤镜none完成", mediaStr), "1.9.5");
        }
    }

    /**
     * Makes the watermark INVISIBLE rather than GONE, so it keeps its measured size for use as an
     * export overlay. showProgress here also creates the dialog that exportMedia later attaches
     * its cancel listener to.
     */
    private void delayedExport(long delay, final int iteration) {
        if (!BillingManager.subscribed) {
            watermarkView.setVisibility(View.INVISIBLE);
        }

        showProgress();
        pausePlayback();
        ThreadUtil.runOnMainThreadDelayed(() -> retryExport(iteration), delay);
    }

    private void retryExport(final int iteration) {
        if (isFinishingOrDestroyed()) {
            return;
        }

        // Gives up after the player stays busy. Starting with delayedExport(500, 0), checks run at
        // 500, 800, 1100, 1400, 1700 and 2000 ms, and the call at 2300 ms has iteration 6 and only
        // dismisses the dialog.
        if (iteration > 5) {
            dismissProgress();
            return;
        }

        // A busy player is re-checked after 300 ms. Each retry calls showProgress and
        // pausePlayback again, which resets the dialog to 0.
        if (isPlayerBusy()) {
            delayedExport(300, iteration + 1);
            return;
        }

        exportMedia();
    }

    private void exportMedia() {
        // Returns before any export setup if the player or surface is missing, so the progress
        // dialog shown by delayedExport stays open on that path.
        if (videoPlayer == null || videoSurfaceView == null) {
            return;
        }

        // 导出视频
        String outputPath = MediaFiles.newDcimVideoPath();
        // Both paths point to the same file for video. The watermark, when used, is drawn into the
        // video itself as an overlay.
        final SavedMedia saved = new SavedMedia();
        saved.isVideo = true;
        saved.hasWatermarkMedia = outputPath;
        saved.noWatermarkMedia = outputPath;

        // clearPendingGlWork() comes before the overlays are attached, so the overlays set below are the
        // ones used for export.
        videoPlayer.clearPendingGlWork();

        // The live text container is hidden on screen and handed to the player as the top overlay
        // at its current size. restoreAfterExport makes it visible again.
        if (textPanel.animTextView != null) {
            textPanel.textContainer.setVisibility(View.INVISIBLE);
            videoPlayer.setTopOverlay(textPanel.textContainer,
                    textPanel.textContainer.getWidth(), textPanel.textContainer.getHeight());
        }

        if (!BillingManager.proUnlocked) {
            videoPlayer.setBottomOverlay(watermarkView, watermarkView.getWidth(), watermarkView.getHeight());
        }
        exporting = true;
        exportInBackground = false;
        screenOff = false;

        // 设置最终输出尺寸
        float videoRatio = videoSurfaceView.getWidth() * 1f / videoSurfaceView.getHeight();
        float sizeRatio = mediaInfo.getSizeRatio();
        int baseW = mediaInfo.getRotatedWidth();
        int baseH = Math.round(baseW / videoRatio);
        if (videoRatio > sizeRatio) {
            baseH = mediaInfo.height;
            baseW = Math.round(baseH * videoRatio);
        }

        // 获取最终输出视频的尺寸
        Size size;
        if (fullSizeExport) {
            size = CpuUtil.getDefaultSize(baseW, baseH);
        } else {
            size = CpuUtil.getRecordSize(baseW, baseH);
        }

        final ExportDrawer exportDrawer = new ExportDrawer(videoPlayer);
        // Export always runs at speed 1.0 into the no-watermark path, with music added from the
        // music panel.
        exportDrawer.startExportWithSpeed(mediaInfo, saved.noWatermarkMedia, size.getWidth(), size.getHeight(), 1.0f);
        exportDrawer.addMusic(musicPanel.music, mediaInfo);
        exportDrawer.setCallback(new ExportDrawer.ExportCallback() {
            private long lastProgressTime = 0;

            @Override
            public void onExportFinished() {
                fullSizeExport = true;
            }

            @Override
            public void onExportStart() {
                saved.width = exportDrawer.getOutputWidth();
                saved.height = exportDrawer.getOutputHeight();

                // The first matching case sets the values: an image-as-video uses speed 1 and no
                // skip, a selected star effect uses speed 1 and skip index 140, and text uses
                // speed 1 and skip index 10. Otherwise both stay at -1 when passed to
                // startDecoding.
                float speed = -1f;
                long skipFrameIndex = -1;
                if (speed == -1f && mediaInfo.mediaType == MediaType2.IMAGE_VIDEO) {
                    speed = 1.0f;
                }
                if (speed == -1f && editListPanel.isStarEffectSelected()) {
                    speed = 1.0f;
                    skipFrameIndex = 140;
                }
                if (speed == -1f && textPanel.hasText()) {
                    speed = 1.0f;
                    skipFrameIndex = 10;
                }

                exportDrawer.startDecoding(speed, skipFrameIndex);
            }

            @Override
            public void onExportProgress(long timeUs, long duration, long trimInUs, long trimOutUs) {
                if (isFinishingOrDestroyed()) {
                    return;
                }

                // Export progress drives the text and effect panels, so overlays drawn during
                // export match each exported frame.
                if (textPanel != null) {
                    textPanel.schedulePlaybackUpdate(timeUs, duration, trimInUs, trimOutUs);
                }
                if (editListPanel != null) {
                    editListPanel.onPlaybackSeek(timeUs, duration, trimInUs, trimOutUs);
                }

                long curTime = System.currentTimeMillis();
                // The dialog is updated at most once per 400 ms. Example: timeUs 3,000,000 with
                // trim 1,000,000 to 5,000,000 gives (2,000,000/4,000,000)*100 = 50%.
                if (curTime - lastProgressTime > 400) {
                    lastProgressTime = curTime;
                    final int progress = (int) ((timeUs - trimInUs) * 1f / (trimOutUs - trimInUs) * 100);
                    runOnUiThread(() -> updateProgress(progress));
                }
            }

            private void updateProgress(int progress) {
                if (progressDialog == null || isFinishingOrDestroyed()) {
                    return;
                }
                progressDialog.setProgress(progress);
            }

            @Override
            public void onExportSuccess() {
                // Clears exporting right away, but the UI restore and the switch to SaveActivity
                // run 500 ms later on the main thread.
                exporting = false;
                ThreadUtil.runOnMainThreadDelayed(this::onSaveReady, 500);
                AnalyticsHelper.logEvent("编辑主页_成功导出");
                // Screen-off is checked first, so an export that saw both a screen-off and a
                // background stop is logged only as screen-off.
                if (screenOff) {
                    AnalyticsHelper.logEvent("息屏_导出成功");
                } else if (exportInBackground) {
                    AnalyticsHelper.logEvent("进入后台_导出成功");
                }
            }

            private void onSaveReady() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                setExporting(false);
                restoreAfterExport();
                dismissProgress();
                openSaveActivity(saved);
            }

            @Override
            public void onExportError() {
                // Switches later exports to the default size calculation, then on the main thread
                // restores the preview and resumes playback after 400 ms.
                fullSizeExport = true;
                exporting = false;
                ThreadUtil.runOnMainThreadDelayed(this::onCodecFailed, 400);
            }

            private void onCodecFailed() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                setExporting(false);
                restoreAfterExport();
                dismissProgress();
                startPlayback();
                ToastUtil.showShort("Codec create failed");
            }

            @Override
            public void onExportAborted() {
                exporting = false;
                setExporting(false);
                // The restore is posted to the UI thread at once, and the dialog is dismissed and
                // playback resumed 400 ms later.
                runOnUiThread(EditActivity.this::restoreAfterExport);
                ThreadUtil.runOnMainThreadDelayed(this::onAbortCleanup, 400);
            }

            private void onAbortCleanup() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                dismissProgress();
                startPlayback();
            }
        });

        // Cancelling the dialog stops the drawer and re-enables the buttons. The later cleanup
        // depends on the drawer's own callbacks.
        progressDialog.setOnCancelListener(dialog -> {
            if (exportDrawer == null) {
                dismissProgress();
                setExporting(false);
                return;
            }
            exportDrawer.stop();
            setExporting(false);
            AnalyticsHelper.logEvent("编辑主页_取消导出");
        });
    }

    /**
     * Reverses the export setup: the watermark goes back to GONE and the text container to
     * VISIBLE, the listener is attached again, the decoder is reclaimed, the output size is reset
     * to the surface at scale 1, and both overlays are cleared.
     */
    private void restoreAfterExport() {
        if (!BillingManager.subscribed && watermarkView != null) {
            watermarkView.setVisibility(View.GONE);
        }
        if (textPanel != null && textPanel.textContainer != null) {
            textPanel.textContainer.setVisibility(View.VISIBLE);
        }
        if (videoPlayer == null || mediaInfo == null) {
            return;
        }
        videoPlayer.setPlaybackListener(this);
        videoPlayer.reclaimDecoder();
        videoPlayer.updateSize(videoSurfaceView.getWidth(), videoSurfaceView.getHeight(), 1.0f);
        videoPlayer.setBottomOverlay(null, 0, 0);
        videoPlayer.setTopOverlay(null, 0, 0);
    }

    /**
     * One dialog is created lazily and reused for every export, and its progress is reset to 0
     * each time it is shown.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setShowTip(true);
        }
        progressDialog.show();
        progressDialog.setProgress(0);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void exportImage() {
        if (!BillingManager.proUnlocked) {
            watermarkView.setVisibility(View.INVISIBLE);
        }
        // Output size depends only on the surface ratio; requestShot receives the width alone.
        Size size = CpuUtil.getAspectSize(videoSurfaceView.getWidth() * 1f / videoSurfaceView.getHeight());
        videoPlayer.requestShot(size.getWidth(), this::onBitmapReady);
    }

    private void onBitmapReady(Bitmap bitmap) {
        // saveBitmap touches views and starts an activity, so it is run through runOnUiThread.
        runOnUiThread(() -> saveBitmap(bitmap));
    }

    private void saveBitmap(Bitmap bitmap) {
        // A missing or recycled capture ends the export with a toast, and no SaveActivity is
        // opened.
        if (bitmap == null || bitmap.isRecycled()) {
            ToastUtil.showShort("Image export failed");
            return;
        }

        pausePlayback();

        final SavedMedia saved = new SavedMedia();
        saved.isVideo = false;
        saved.width = bitmap.getWidth();
        saved.height = bitmap.getHeight();

        String saveMedia = MediaFiles.newDcimImagePath();
        String tempMedia = saveMedia;

        // 合成文字图层
        if (textPanel.animTextView != null) {
            Bitmap shot = composeEffects(bitmap);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = shot;
        }

        // 对保存下来的结果图添加水印
        if (!BillingManager.proUnlocked) {
            tempMedia = MediaFiles.newTempImagePath();
            Bitmap marked = composeWatermark(bitmap);
            BitmapUtil.saveBitmap(marked, saveMedia);
            if (marked != null && !marked.isRecycled()) {
                marked.recycle();
            }
        }

        BitmapUtil.saveBitmap(bitmap, tempMedia);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        saved.noWatermarkMedia = tempMedia;
        saved.hasWatermarkMedia = saveMedia;
        openSaveActivity(saved);

        AnalyticsHelper.logEvent("编辑主页_成功导出");
    }

    /**
     * Captures the text container and draws it over the bitmap, then recycles the capture. Without
     * pro it also hides the watermark view.
     */
    private Bitmap composeEffects(Bitmap bitmap) {
        Bitmap shot = BitmapUtil.captureView(textPanel.textContainer);
        if (shot != null && !shot.isRecycled()) {
            bitmap = BitmapUtil.overlayBitmap(bitmap, shot);
        }
        if (shot != null && !shot.isRecycled()) {
            shot.recycle();
        }
        if (!BillingManager.proUnlocked) {
            watermarkView.setVisibility(View.GONE);
        }
        return bitmap;
    }

    /**
     * Same capture-and-overlay step as composeEffects, applied to the watermark view and returning
     * the combined bitmap.
     */
    private Bitmap composeWatermark(Bitmap bitmap) {
        Bitmap shot = BitmapUtil.captureView(watermarkView);
        if (shot != null && !shot.isRecycled()) {
            bitmap = BitmapUtil.overlayBitmap(bitmap, shot);
        }
        if (shot != null && !shot.isRecycled()) {
            shot.recycle();
        }
        return bitmap;
    }

    /**
     * Set only by consumeExportFlag and sent to SaveActivity as the "reexport" extra.
     */
    private boolean reexport;

    public void openSaveActivity(SavedMedia saved) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("savedMedia", saved);
        // SaveActivity is offered watermark removal only when pro is locked and the media is not a
        // still image.
        intent.putExtra("returnRemoveWm", !BillingManager.proUnlocked && mediaInfo.mediaType != MediaType2.IMAGE);
        intent.putExtra("fromEdit", true);
        intent.putExtra("fromAlbum", fromAlbum);
        intent.putExtra("mediaType", mediaInfo.mediaType);
        intent.putExtra("reexport", reexport);
        // A failed launch is logged and swallowed, and the transition override below still runs.
        try {
            startActivity(intent);
        } catch (IllegalArgumentException | AndroidRuntimeException e) {
            e.printStackTrace();
        }
        applyTransitionForDevice();
    }

    private void applyTransitionForDevice() {
        // Disables the activity transition when the OS version string starts with "9" and the
        // manufacturer matches either of the two names checked here.
        if (!TextUtils.isEmpty(DeviceUtil.getOsVersion()) && DeviceUtil.getOsVersion().startsWith("9") &&
                ("samsung".equalsIgnoreCase(DeviceUtil.getManufacturer()) ||
                        "motorola".equalsIgnoreCase(DeviceUtil.getManufacturer()))) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Export callbacks call this as well as UI code, so the button change is always posted to the
     * UI thread.
     */
    private void setExporting(boolean exporting) {
        runOnUiThread(() -> setButtonsClickable(exporting));
    }

    private void setButtonsClickable(boolean exporting) {
        backIv.setClickable(!exporting);
        doneTv.setClickable(!exporting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 100 carries a chosen track in the "music" extra, which the music panel
        // loads. Results other than OK are ignored.
        if (requestCode == 100 && editListPanel != null) {
            Music music = data.getParcelableExtra("music");
            musicPanel.loadMusic(music);
        }
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void releasePlayer() {
        if (videoPlayer == null) {
            return;
        }

        // The release work is queued through the player's own post rather than run inline from
        // onDestroy.
        videoPlayer.post(this::releaseResources);
    }

    private void releaseResources() {
        if (musicPanel != null) {
            musicPanel.release();
        }
        if (textPanel != null) {
            textPanel.releaseAsync();
        }
        if (videoPlayer != null) {
            videoPlayer.stopPlayback();
            videoPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, and the field is cleared so no
        // later callback updates it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        releasePlayer();
        releaseHomeWatcher();
        super.onDestroy();
        // Resets the shared music category page to 1 each time this screen is destroyed.
        AppState.musicCategoryPage = 1;
    }

    /**
     * Listens for screen on and off events between initHomeWatcher in onCreate and
     * releaseHomeWatcher in onDestroy.
     */
    private ScreenStateReceiver homeWatcher;

    private void releaseHomeWatcher() {
        if (homeWatcher != null) {
            homeWatcher.unregister();
        }
    }

    private void initHomeWatcher() {
        homeWatcher = new ScreenStateReceiver(this);
        homeWatcher.setListener(new ScreenStateReceiver.ScreenStateListener() {

            @Override
            public void onScreenOn() {
                // do nothing
            }

            @Override
            public void onScreenOff() {
                // Only a screen-off during an export is recorded, so that onExportSuccess can log
                // it as a screen-off export.
                if (exporting) {
                    screenOff = true;
                    AnalyticsHelper.logEvent("息屏次数");
                }
            }
        });
        homeWatcher.register();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // An IllegalStateException thrown while saving state is logged and swallowed, so saving
        // state does not crash the screen.
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
