/*
 * Runs the main camera screen: a CameraView preview with effect and filter panels, a video mode
 * (mode 1) that records clips and a photo mode (mode 2) that takes stills. A shutter press first
 * goes through the runtime permission request, then reaches startRecording or takePhoto, which may
 * wait on a background countdown before calling into CameraView. Record progress callbacks update
 * currentVideo's duration and the shutter's progress ring, and the done button copies or merges
 * videoClips on a background thread before opening the editor. Shared flags coordinate this:
 * encoding and encodeIdle track the recorder, cameraAdjusting blocks input while the preview frame
 * is resized to a new aspect ratio, and countdownFlags lets the UI cancel a running countdown.
 */
package com.prilaren.indie.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.opengl.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.album.Album;
import com.prilaren.album.bean.MediaType;
import com.prilaren.feedback.Constants;
import com.prilaren.indie.App;
import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.panel.CameraEffectPanel;
import com.prilaren.indie.activity.panel.MainShotPanel;
import com.prilaren.indie.adapter.RatioAdapter2;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.billing.NewResources;
import com.prilaren.indie.bean.LocalMedia;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.NewResource;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.dialog.GuideDialog;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.LoadingDialog;
import com.prilaren.indie.dialog.NewDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.recorder.RecordingSession;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.Callback2;
import com.prilaren.indie.util.CpuUtil;
import com.prilaren.indie.util.DeviceUtil;
import com.prilaren.indie.util.MediaUtil;
import com.prilaren.indie.util.PermissionUtil;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.Task;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.util.VideoMerger;
import com.prilaren.indie.util.ViewAnimations;
import com.prilaren.indie.view.ModeMenuView;
import com.prilaren.indie.view.ShutterView;
import com.prilaren.indie.view.WatermarkView;
import com.prilaren.utils.FileUtil2;
import com.makeramen.roundedimageview.RoundedImageView;
import com.wcl.notchfit.NotchFit;
import com.wcl.notchfit.args.NotchProperty;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity {
    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.view_mode_menu)
    ModeMenuView modeMenuView;
    @BindView(R.id.fl_camera)
    FrameLayout cameraFl;
    @BindView(R.id.view_camera)
    CameraView cameraView;
    @BindView(R.id.view_camera_mask_top)
    View cameraTopMaskView;
    @BindView(R.id.view_camera_mask_bottom)
    View cameraBottomMaskView;
    @BindView(R.id.view_shoot)
    ShutterView shootShutterView;
    @BindView(R.id.view_record)
    ShutterView recordShutterView;
    @BindView(R.id.iv_video_delete)
    ImageView videoDeleteIv;
    @BindView(R.id.iv_video_done)
    ImageView videoDoneIv;
    @BindView(R.id.cl_top_menu)
    ConstraintLayout topMenuPanel;
    @BindView(R.id.iv_menu_setting)
    ImageView settingIv;
    @BindView(R.id.iv_menu_gallery)
    RoundedImageView galleryIv;
    @BindView(R.id.iv_menu_ratio)
    ImageView ratioMenuIv;
    @BindView(R.id.iv_menu_more)
    ImageView moreMenuIv;
    @BindView(R.id.iv_menu_switch)
    ImageView switchCameraIv;
    @BindView(R.id.iv_menu_vip)
    ImageView vipIv;
    @BindView(R.id.iv_effect)
    ImageView effectIv;
    @BindView(R.id.iv_filter)
    ImageView filterIv;
    @BindView(R.id.ll_operation)
    LinearLayout operationPanel;
    @BindView(R.id.tv_unread)
    TextView unreadTv;
    @BindView(R.id.tv_recorded_time)
    TextView recordedTimeTv;
    @BindView(R.id.tv_shooting_time)
    TextView shootingTimeTv;
    @BindView(R.id.view_watermark)
    WatermarkView watermarkView;

    // UI获取之后才有值
    private ImageView ratioTriangleIv;
    /**
     * These second-menu fields are filled only by initSecondMenu, after it inflates the ViewStub.
     * They stay null until the ratio or more menu is first opened or the mode is switched, which
     * is why many methods below null-check them.
     */
    private RecyclerView ratioRecyclerView;
    private RatioAdapter2 ratioAdapter;

    private LinearLayout moreMenusPanel;
    private ImageView moreMenuTriangleIv;
    private TextView flashMenuTv;
    private TextView touchMenuTv;
    private TextView timerMenuTv;
    private TextView touchTipTv;

    /**
     * Both dialogs are created lazily on first use and reused after that.
     */
    private LoadingDialog loadingDialog;
    private InteractDialog deleteDialog;

    /**
     * Recorded segments in capture order, with durations in microseconds. While a clip is
     * recording, it is the last element and also currentVideo.
     */
    private LinkedList<Video> videoClips = new LinkedList<>();
    private int mode = 1; // 1 录影模式 2 拍照模式

    private MainShotPanel shotPanel;
    private CameraEffectPanel cameraPanel;

    /**
     * Written by the encode listener's onStart and onStop, and read by startRecording and
     * clickVideoDone. It is volatile because the writer and the readers are not tied to one
     * thread.
     */
    private volatile boolean encodeIdle = true;
    /**
     * Maps a countdown thread's id to whether that countdown may still run. Cancelling sets the
     * value to false; only the countdown thread removes its own entry. The concurrent map lets the
     * UI thread and background countdown threads touch it together.
     */
    private Map<Long, Boolean> countdownFlags = new ConcurrentHashMap<>(2);

    /**
     * The timer cycles through these values in seconds; timerIndex only grows, and the modulo is
     * applied when it is read.
     */
    private final int[] timerOptions = {0, 3, 7};
    private int timerIndex = 0;
    private int timerSeconds = timerOptions[timerIndex];
    /**
     * The time of the last stop. A new recording is refused within 500 ms of this value.
     */
    private long lastRecordStopTime = 0;

    private Video currentVideo;

    /**
     * Set once the user picks a ratio and never cleared. After that, mode switches keep the chosen
     * ratio and the mode menu is no longer blocked during resizes.
     */
    private boolean ratioAdjusted;
    /**
     * True from applyRatio until the mask reveal animation ends. While set, further ratio changes,
     * photos and recordings are refused.
     */
    private boolean cameraAdjusting;
    /**
     * True from startRecording until stopRecording or cancelCountdown. This covers the countdown
     * period before the recorder has actually started.
     */
    private boolean encoding = false;
    /**
     * Makes checkMaxDuration force a stop only once per recording; startRecording resets it.
     */
    private boolean maxDurationReached = false;
    /**
     * Makes trackRecordStart log its events once per set of clips.
     */
    private boolean recordTracked = false;

    private long timerClickTime;
    /**
     * Static, so it survives activity recreation inside the same process. The new-resource check
     * and the start tip each run at most once per process.
     */
    private static boolean newResourceChecked;
    private static boolean tipShown;

    /**
     * A new-resource item chosen by a non-subscriber. onResume applies it if the user has
     * subscribed by then.
     */
    private NewResource.NewResourceItem pendingResourceItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before initPanels because the panels and listeners read the bound
        // fields. The default state is entered 200 ms later through the main-thread handler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(null);
        try {
            // Keeps the screen on while this activity is visible. An IllegalStateException from
            // the window is printed and ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        fitNotch();

        ButterKnife.bind(this);
        // Fills the shared application context if nothing has set it yet.
        if (App.appContext == null) {
            App.appContext = getApplicationContext();
        }

        initPanels();
        initCameraListeners();
        initFeedback();
        checkNewResources();

        ThreadUtil.runOnMainThreadDelayed(this::enterDefaultState, 200L);
    }

    /**
     * Shows the operation panel and calls clickEffect, which toggles the effect list and the
     * shutter size based on effectIv's current selection.
     */
    private void enterDefaultState() {
        // Does nothing if isFinishingOrDestroyed() reports true.
        if (isFinishingOrDestroyed()) {
            return;
        }
        operationPanel.setVisibility(View.VISIBLE);
        clickEffect();
        AnalyticsHelper.logEvent("录像_进入次数");
    }

    private void fitNotch() {
        NotchFit.fit(this, this::applyNotchMargin);
    }

    /**
     * Called by NotchFit with the measured notch. A height of zero or less leaves the layout
     * alone; otherwise the top menu's margin grows by the notch height, so a second call would add
     * it again.
     */
    private void applyNotchMargin(NotchProperty notchProperty) {
        int notchHeight = notchProperty.getNotchHeight();
        if (notchHeight <= 0) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topMenuPanel.getLayoutParams();
        lp.topMargin += notchHeight;
        topMenuPanel.setLayoutParams(lp);
    }

    /**
     * The newest-media lookup and the file existence check run off the UI thread.
     */
    void loadLastMediaAsync() {
        ThreadUtil.runInBackground(this::loadLastMedia);
    }

    private void loadLastMedia() {
        // Without storage permission no thumbnail is loaded, and only the first-launch tip is
        // offered, with a null image path.
        if (!PermissionUtil.hasStoragePermission()) {
            showStartTip(null);
            return;
        }

        LocalMedia latestMedia = null;
        // A failing query is printed and treated as having no latest media.
        try {
            latestMedia = MediaUtil.getLatestImage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The thumbnail is shown only when the file still exists. The start tip still receives the
        // path even if the file is gone.
        if (latestMedia != null && new File(latestMedia.path).exists()) {
            LocalMedia finalLatestMedia = latestMedia;
            runOnUiThread(() -> showGalleryThumb(finalLatestMedia));
        }
        showStartTip(latestMedia != null ? latestMedia.path : null);
    }

    /**
     * Glide loads the file asynchronously. When the drawable is ready, the gallery icon is resized
     * to 23 dp with a 2 dp white border and its background placeholder is removed.
     */
    private void showGalleryThumb(LocalMedia mediaData) {
        try {
            Glide.with(MainActivity.this).load(mediaData.path).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    setThumb(resource, transition);
                }

                public void setThumb(@NonNull Drawable thumb, @Nullable Transition<? super Drawable> transition) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) galleryIv.getLayoutParams();
                    lp.width = ScreenUtil.dp2px(23);
                    lp.height = ScreenUtil.dp2px(23);
                    galleryIv.setLayoutParams(lp);
                    galleryIv.setBorderWidth((float) ScreenUtil.dp2px(2));
                    galleryIv.setBorderColor(Color.WHITE);
                    galleryIv.setImageDrawable(thumb);
                    galleryIv.setBackground(null);
                }
            });
        } catch (IllegalArgumentException | Error ex) {
            ex.printStackTrace();
        }
    }

    private void initPanels() {
        // The panels are built before the touch listener, mask clicks and mode menu because those
        // handlers call into cameraPanel.
        shotPanel = new MainShotPanel(this, rootView);
        cameraPanel = new CameraEffectPanel(this, cameraView);
        initCameraTouchListener();
        initMaskClicks();
        initModeMenu();
        loadLastMediaAsync();
    }

    /**
     * Inflates the second-level menu once; the non-null ratioRecyclerView marks it as already
     * done. Later calls return immediately.
     */
    private void initSecondMenu() {
        if (ratioRecyclerView != null) {
            return;
        }

        ((ViewStub) rootView.findViewById(R.id.stub_top_second_menu)).inflate();
        ratioRecyclerView = rootView.findViewById(R.id.rv_ratios);
        ratioTriangleIv = rootView.findViewById(R.id.iv_ratio_menu_triangle);
        moreMenusPanel = rootView.findViewById(R.id.ll_more_menus);
        moreMenuTriangleIv = rootView.findViewById(R.id.iv_more_menu_triangle);
        flashMenuTv = rootView.findViewById(R.id.tv_menu_flash);
        touchMenuTv = rootView.findViewById(R.id.tv_menu_touch);
        timerMenuTv = rootView.findViewById(R.id.tv_menu_timer);
        touchTipTv = rootView.findViewById(R.id.tv_touch_tip);

        ratioAdapter = new RatioAdapter2();
        ratioAdapter.setSelectedIndex(0);
        // The flag is true unless the root view is exactly 9:16. For example, 1080x2340 gives
        // 0.4615, which yields true, while 1080x1920 gives 0.5625, which yields false. The
        // comparison uses exact float equality.
        ratioAdapter.updateRatios(rootView.getWidth() * 1f / rootView.getHeight() != 0.5625F);
        ratioRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) ratioRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ratioRecyclerView.setHasFixedSize(true);
        ratioRecyclerView.setAdapter(ratioAdapter);
        initRatioAdapter();

        initFlashMenu();
        initTouchMenu();
        initTimerMenu();
    }

    /**
     * Hooks the preview surface lifecycle. A size change re-requests camera permission, which
     * reaches startPreview once granted, forwards the size to the effect panel and schedules the
     * mask reveal. Losing the surface force-stops any recording.
     */
    private void initCameraListeners() {
        cameraView.setCameraViewStateListener(new CameraView.ViewStateListener() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceChanged(int w, int h) {
                // View work from these callbacks is posted to the UI thread.
                runOnUiThread(() -> updateCameraLayout(w, h));
                scheduleMaskReveal();
            }

            private void updateCameraLayout(int w, int h) {
                MainActivityPermissions.requestCameraPermission(MainActivity.this);
                if (cameraPanel != null) {
                    cameraPanel.onSurfaceChanged(w, h);
                }
            }

            @Override
            public void onFrameDrawn() {
                if (cameraPanel != null) {
                    cameraPanel.refreshEffectLayer();
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                // The stop is forced so that the minimum-clip-length rule in stopRecording does
                // not keep the recorder running after the surface is gone.
                runOnUiThread(this::stopRecordIfRunning);
            }

            private void stopRecordIfRunning() {
                // The encoding check also catches a recording still in its countdown, before
                // cameraView reports isRecording.
                if (cameraView != null && (cameraView.isRecording() || encoding)) {
                    stopRecording(true);
                }
            }
        });
        initRecordListener();
        initCameraEncodeListener();
    }

    /**
     * Reached through MainActivityPermissions. The camera check is repeated here before the camera
     * is opened.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void startPreview() {
        if (!PermissionUtil.hasCameraPermission()) {
            PermissionUtil.showCameraPermissionTip();
            return;
        }
        if (cameraView != null) {
            cameraView.openCamera();
        }
    }

    @OnClick(R.id.iv_menu_switch)
    void clickSwitch() {
        if (!PermissionUtil.hasCameraPermission()) {
            PermissionUtil.showCameraPermissionTip();
            return;
        }
        // If the torch is lit, clicking the flash item turns it off and closes the more menu
        // before the other camera is opened.
        if (flashMenuTv != null && flashMenuTv.isSelected()) {
            flashMenuTv.callOnClick();
        }
        if (cameraView != null) {
            cameraView.openSecondaryCamera();
        }
    }

    @OnClick(R.id.iv_menu_ratio)
    void clickRatio() {
        initSecondMenu();
        // Toggles the list based on whether its pointer triangle is currently on screen.
        animateRatioMenu(!ratioTriangleIv.isShown());
    }

    /**
     * Showing the list posts the triangle alignment, because widths are only known after layout,
     * hides the more menu and expands the list from 0 to 90 dp. Hiding collapses the list from 90
     * dp to 0 and sets GONE only when the animation ends. Before the menu is inflated, nothing
     * happens.
     */
    private void animateRatioMenu(boolean isShow) {
        if (ratioRecyclerView == null) {
            return;
        }
        int visibility = isShow ? View.VISIBLE : View.GONE;
        if (isShow) {
            ratioTriangleIv.post(this::alignRatioTriangle);
            ratioTriangleIv.setVisibility(visibility);
            moreMenusPanel.setVisibility(View.GONE);
            moreMenuTriangleIv.setVisibility(View.GONE);
            ViewAnimations.expandHeight(ratioRecyclerView, 0, ScreenUtil.dp2px(90));
        } else {
            ViewAnimations.animateHeightAndHide(ratioRecyclerView, ScreenUtil.dp2px(90), 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (ratioTriangleIv != null && ratioRecyclerView != null) {
                        ratioRecyclerView.setVisibility(visibility);
                        ratioTriangleIv.setVisibility(visibility);
                    }
                }
            });
        }
    }

    /**
     * Centres the triangle under the ratio icon: leftMargin = iconLeft + (iconWidth −
     * triangleWidth) / 2. For example, left 300, width 72 and triangle 24 give 324.
     */
    private void alignRatioTriangle() {
        if (ratioMenuIv == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ratioTriangleIv.getLayoutParams();
        lp.leftMargin = (int) (ratioMenuIv.getLeft() + (ratioMenuIv.getWidth() - ratioTriangleIv.getWidth()) / 2f);
        ratioTriangleIv.setLayoutParams(lp);
    }

    private void initRatioAdapter() {
        ratioAdapter.setOnRatioClickListener((i, ratio, fromUser) -> onRatioChanged(i, ratio, fromUser));
    }

    /**
     * A ratio of -1 means matching the root view. The change is refused, returning false, while a
     * resize is running or when the preview already matches within 0.001. For example, a 1080x1440
     * preview is 0.75, so choosing 3:4 does nothing.
     */
    private boolean onRatioChanged(int i, float ratio, boolean fromUser) {
        float cameraRatio = cameraView.getWidth() * 1f / cameraView.getHeight();
        float targetRatio = ratio == -1.0F ?
                rootView.getWidth() * 1f / rootView.getHeight() : ratio;
        if (cameraAdjusting || Math.abs(cameraRatio - targetRatio) < 0.001d) {
            return false;
        }

        // fromUser makes ratioAdjusted true permanently; program-driven selections leave it
        // unchanged.
        ratioAdjusted = fromUser || ratioAdjusted;
        animateRatioMenu(false);
        setModeMenuBlocked(true);// 切换比例期间禁用模式菜单
        applyRatio(ratio);
        return true;
    }

    /**
     * Positions the preview container inside the root RelativeLayout through its margins and size.
     */
    private void setCameraFrame(int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraFl.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.topMargin = top;
        lp.leftMargin = left;
        cameraFl.setLayoutParams(lp);
    }

    /**
     * Computes the preview frame. With a positive ratio, the width fills the root and the height
     * follows, shrinking to fit the root height if needed. Narrow frames that fit above the mode
     * menu sit right on top of it; otherwise the frame is centred between the settings icon and
     * the category bar and drawn in the featured theme. Any non-positive ratio, such as -1, keeps
     * the whole root at 0,0.
     */
    private void applyRatio(float ratio) {
        cameraAdjusting = true;

        int rootViewWidth = rootView.getWidth();
        int rootViewHeight = rootView.getHeight();
        int modeMenuTop = modeMenuView.getTop();

        boolean featured = false;

        int w = rootViewWidth;
        int h = rootViewHeight;
        int t = 0;
        int l = 0;
        if (ratio > 0) {
            h = Math.round(w / ratio);
            // For example, root 1080x1800 with ratio 0.5 gives h = 2160; that exceeds 1800, so w
            // becomes 900 and h becomes 1800.
            if (h > rootViewHeight) {// 超出高度要调整
                w = Math.round(rootViewHeight * ratio);
                h = rootViewHeight;
            }

            int marginTop = settingIv.getBottom();
            int marginBottom = cameraPanel.getCategoryTop() - marginTop;
            // For example, root 1080x2340, settings bottom 150 and category top 1950 give
            // marginBottom 1800. At ratio 0.5625, h = 1920 and 1920 − 1800 = 120 > 100, so with
            // modeMenuTop 2100 the top is 180. At ratio 0.75, h = 1440 fails the first test, so t
            // = 150 + (1800 − 1440) / 2 = 330.
            if (ratio < 1f && h - marginBottom > 100 && h <= modeMenuTop) {  // 窄视频
                t = modeMenuTop - h;
            } else {
                if (marginBottom >= h) {
                    t = (int) (marginTop + (marginBottom - h) / 2f);
                }
                featured = true;
            }
            // The frame is centred horizontally. It is only narrower than the root when the height
            // limit above applied.
            l = (int) ((rootViewWidth - w) / 2f);
        }

        // fullScreen means the frame is at least as tall as the root view.
        updateUiTheme(featured, h >= rootView.getHeight());
        // Both masks close on the centre of the new frame, covering the preview while it is
        // resized. For example, t = 330 and h = 1440 give a top mask of 1050 and a bottom mask of
        // rootHeight − 1050. revealMasks later collapses them.
        setMaskHeight((int) (t + h / 2f));
        int _l = l, _t = t, _w = w, _h = h;
        // The frame change is posted 20 ms after the masks are sized, and it is skipped if the
        // activity is finishing by then.
        rootView.postDelayed(() -> setCameraFrameIfIdle(_l, _t, _w, _h), 20L);
    }

    private void setCameraFrameIfIdle(int l, int t, int w, int h) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        setCameraFrame(l, t, w, h);
    }

    /**
     * The top mask gets height `top` and the bottom mask the rest of the root height, so together
     * they cover the whole screen.
     */
    private void setMaskHeight(int top) {
        RelativeLayout.LayoutParams topLp = (RelativeLayout.LayoutParams) cameraTopMaskView.getLayoutParams();
        topLp.height = top;
        cameraTopMaskView.setLayoutParams(topLp);

        RelativeLayout.LayoutParams bottomLp = (RelativeLayout.LayoutParams) cameraBottomMaskView.getLayoutParams();
        bottomLp.height = rootView.getHeight() - top;
        cameraBottomMaskView.setLayoutParams(bottomLp);
    }

    /**
     * Acts only during a ratio change. The surface size change that applyRatio causes triggers the
     * reveal 800 ms later.
     */
    private void scheduleMaskReveal() {
        if (!cameraAdjusting) {
            return;
        }
        ThreadUtil.runOnMainThreadDelayed(this::revealMasks, 800L);
    }

    /**
     * Collapses both masks to zero over 400 ms. Only the end of the bottom animation clears
     * cameraAdjusting and then, in a posted step, unblocks the mode menu, so input stays blocked
     * until the reveal finishes.
     */
    private void revealMasks() {
        if (isFinishingOrDestroyed()) {
            return;
        }

        ViewAnimations.animateHeight(cameraTopMaskView, cameraTopMaskView.getHeight(), 0, 400L, null);
        ViewAnimations.animateHeight(cameraBottomMaskView, cameraBottomMaskView.getHeight(), 0, 400L, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishingOrDestroyed() || cameraBottomMaskView == null) {
                    return;
                }

                cameraBottomMaskView.clearAnimation();
                cameraAdjusting = false;
                cameraBottomMaskView.post(this::restoreModeMenu);
            }

            private void restoreModeMenu() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                setModeMenuBlocked(false);
            }
        });
    }

    /**
     * featured switches the effect and filter icons, shutter colours and timer text to the darker
     * style used on framed previews. fullScreen drives the selected state of the top icons, which
     * are selected when the frame does not fill the screen, the gallery border colour, and the
     * mode menu's colours and shadow.
     */
    private void updateUiTheme(boolean featured, boolean fullScreen) {
        if (featured) {
            effectIv.setImageResource(R.drawable.selector_effect_ic2);
            filterIv.setImageResource(R.drawable.selector_filter_ic2);
            shootShutterView.setColors("#C7C7C7", "#00000000", "#00E4EB");
            recordShutterView.setColors("#C7C7C7", "#00000000", "#00E4EB");
            recordedTimeTv.setTextColor(0xFF000000);
        } else {
            effectIv.setImageResource(R.drawable.selector_effect_ic1);
            filterIv.setImageResource(R.drawable.selector_filter_ic1);
            shootShutterView.setColors("#ffffff", "#60ffffff", "#60ffffff");
            recordShutterView.setColors("#60ffffff", "#FFFFFF", "#FFFFFF");
            recordedTimeTv.setTextColor(0xFFFFFFFF);
        }
        videoDeleteIv.setSelected(featured);
        settingIv.setSelected(!fullScreen);
        ratioMenuIv.setSelected(!fullScreen);
        moreMenuIv.setSelected(!fullScreen);
        switchCameraIv.setSelected(!fullScreen);
        galleryIv.setSelected(!fullScreen);
        galleryIv.setBorderColor(fullScreen ? 0xFFFFFFFF : 0xFF000000);
        cameraPanel.updateCategoryTheme(featured, fullScreen);
        modeMenuView.setColors(fullScreen ? "#FFFFFF" : "#3D3A3D", fullScreen ? "#CAC5CB" : "#B1B1B3");
        modeMenuView.setShadow(fullScreen);
    }

    @OnClick(R.id.iv_menu_more)
    void clickMenuMore() {
        initSecondMenu();
        // Toggles based on whether the more-menu panel is currently on screen.
        animateMoreMenu(!moreMenusPanel.isShown());
    }

    /**
     * Mirrors animateRatioMenu for the more menu. On show, it syncs the flash item with the real
     * torch state and hides the ratio list and its triangle.
     */
    private void animateMoreMenu(boolean isShow) {
        if (moreMenusPanel == null) {
            return;
        }

        int visibility = isShow ? View.VISIBLE : View.GONE;
        if (isShow) {
            moreMenuTriangleIv.post(this::alignMoreTriangle);
            flashMenuTv.setSelected(cameraView.isTorchOn());
            moreMenuTriangleIv.setVisibility(visibility);
            ratioRecyclerView.setVisibility(View.GONE);
            ratioTriangleIv.setVisibility(View.GONE);
            ViewAnimations.expandHeight(moreMenusPanel, 0, ScreenUtil.dp2px(90));
        } else {
            ViewAnimations.animateHeightAndHide(moreMenusPanel, ScreenUtil.dp2px(90), 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (moreMenusPanel != null && moreMenuTriangleIv != null) {
                        moreMenuTriangleIv.setVisibility(visibility);
                        moreMenusPanel.setVisibility(visibility);
                    }
                }
            });
        }
    }

    /**
     * Centres the triangle under the more icon, using the same formula as alignRatioTriangle.
     */
    private void alignMoreTriangle() {
        if (moreMenuIv == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moreMenuTriangleIv.getLayoutParams();
        lp.leftMargin = (int) (moreMenuIv.getLeft() + (moreMenuIv.getWidth() - moreMenuTriangleIv.getWidth()) / 2f);
        moreMenuTriangleIv.setLayoutParams(lp);
    }

    private void initFlashMenu() {
        flashMenuTv.setOnClickListener(this::onFlashClicked);
    }

    /**
     * The item's selection changes only when setTorch reports success. On failure the menu stays
     * open and unchanged.
     */
    private void onFlashClicked(View v) {
        boolean newValue = !flashMenuTv.isSelected();
        if (!cameraView.setTorch(newValue)) {
            return;
        }
        flashMenuTv.setSelected(newValue);
        animateMoreMenu(false);
    }

    private void initTouchMenu() {
        touchMenuTv.setOnClickListener(this::onTouchMenuClicked);
    }

    /**
     * When touch shooting is switched on, a tip shows for 2 s. While it is on, taps on the preview
     * fire the shutter instead of focusing, and dismissMoreMenus leaves the effect and filter
     * panels open.
     */
    private void onTouchMenuClicked(View v) {
        boolean newValue = !touchMenuTv.isSelected();
        touchMenuTv.setSelected(newValue);
        animateMoreMenu(false);

        if (newValue) {
            touchTipTv.setVisibility(View.VISIBLE);
            touchTipTv.postDelayed(this::hideTouchTip, 2000);
        }
    }

    private void hideTouchTip() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        touchTipTv.setVisibility(View.GONE);
    }

    private void initTimerMenu() {
        timerMenuTv.setOnClickListener(this::onTimerClicked);
    }

    /**
     * Steps through 0, 3 and 7 seconds: index 1 gives 3, index 2 gives 7, and index 3 gives 3 % 3
     * = 0, so the cycle returns to off. A preview label shows "OFF" at 18 dp or the number at 30
     * dp for one second.
     */
    private void onTimerClicked(View v) {
        timerSeconds = timerOptions[++timerIndex % timerOptions.length];

        int drawable = timerSeconds == 3 ? R.drawable.nav_timer_3s : (timerSeconds == 7 ? R.drawable.nav_timer_7s : R.drawable.nav_timer1);
        Drawable iconDrawable = rootView.getContext().getDrawable(drawable);
        iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
        timerMenuTv.setCompoundDrawables(null, iconDrawable, null, null);
        timerMenuTv.setSelected(timerSeconds != 0);

        String timeStr = timerSeconds == 0 ? "OFF" : (timerSeconds + "");
        int size = timerSeconds == 0 ? 18 : 30;
        // Stamps the click time, so only the hide posted by the most recent click takes effect.
        timerClickTime = System.currentTimeMillis();
        showShootingTime(timeStr, ScreenUtil.dp2px(size));
        timerMenuTv.postDelayed(this::hideShootingTime, 1000);
        animateMoreMenu(false);
    }

    /**
     * A delayed hide that runs less than a second after a newer click returns early. For example,
     * clicks at 0 and 600 ms post hides for 1000 and 1600 ms; the first sees 400 ms elapsed and
     * returns, and the second hides the label.
     */
    private void hideShootingTime() {
        if (System.currentTimeMillis() - timerClickTime < 1000L || isFinishingOrDestroyed()) {
            return;
        }
        shootingTimeTv.setVisibility(View.GONE);
    }

    /**
     * Returns false before the second menu exists.
     */
    private boolean isTouchMenuOn() {
        return touchMenuTv != null && touchMenuTv.isSelected();
    }

    /**
     * Presses the shutter for the current mode only if that shutter is visible. Returns whether a
     * press happened.
     */
    private boolean triggerShutter() {
        if (mode == 1 && recordShutterView.isShown()) {
            clickRecord();
            return true;
        }

        if (mode == 2 && shootShutterView.isShown()) {
            clickShoot();
            return true;
        }

        return false;
    }

    /**
     * The countdown thread also calls this, so the text update is posted to the UI thread.
     */
    private void showShootingTime(String timeStr, int size) {
        runOnUiThread(() -> displayShootingTime(timeStr, size));
    }

    private void displayShootingTime(String timeStr, int size) {
        shootingTimeTv.setText(timeStr);
        shootingTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        shootingTimeTv.setVisibility(View.VISIBLE);

        // A top greater than 0 means the label has already been laid out and positioned.
        // Repositioning is posted only the first time.
        if (shootingTimeTv.getTop() > 0) {
            return;
        }
        shootingTimeTv.post(this::positionShootingTime);
    }

    /**
     * Centres the label vertically between the top menu and the category bar. For example, bottom
     * 200, category top 1900 and height 100 give 200 + (1700 − 100) / 2 = 1000.
     */
    private void positionShootingTime() {
        int marginBottom = cameraPanel.getCategoryTop() - topMenuPanel.getBottom();
        int t = (int) (topMenuPanel.getBottom() + (marginBottom - shootingTimeTv.getHeight()) / 2f);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shootingTimeTv.getLayoutParams();
        lp.topMargin = t;
        shootingTimeTv.setLayoutParams(lp);
    }

    private void clearShootingTime() {
        runOnUiThread(this::resetShootingTime);
    }

    private void resetShootingTime() {
        shootingTimeTv.setText("");
        shootingTimeTv.setVisibility(View.GONE);
    }

    /**
     * Checks camera permission first. Requesting storage permission then leads to takePhoto when
     * granted, and the click is logged whichever way the request goes.
     */
    @OnClick(R.id.view_shoot)
    void clickShoot() {
        if (!PermissionUtil.hasCameraPermission()) {
            PermissionUtil.showCameraPermissionTip();
            return;
        }
        MainActivityPermissions.requestStoragePermissions(this);

        AnalyticsHelper.logEvent("拍照_点击拍摄");
        if (cameraPanel != null && cameraPanel.getCurrentEffect() != null) {
            AnalyticsHelper.logEvent("拍照_带特效拍摄");
        }
        if (cameraPanel != null && cameraPanel.getCurrentFilter() != null) {
            AnalyticsHelper.logEvent("拍照_带滤镜拍摄");
        }
    }

    /**
     * A second press while a countdown is running cancels that countdown instead of taking another
     * photo. Photos are refused during a ratio resize.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void takePhoto() {
        if (cameraAdjusting) {
            return;
        }
        if (hasActiveCountdown()) {
            clearCountdownFlags();
            return;
        }
        runWithCountdown(this::startPhotoCapture);
    }

    /**
     * The shutter stays unclickable until the capture succeeds or fails. The watermark view is
     * made visible so captureWatermarkedBitmap can snapshot it, and both are restored on either
     * path.
     */
    private void startPhotoCapture() {
        shootShutterView.setClickable(false);
        watermarkView.setVisibility(View.VISIBLE);
        cameraView.takePhoto(new CameraView.BitmapListener() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                runOnUiThread(() -> handleBitmap(bitmap));
            }

            private void handleBitmap(Bitmap bitmap) {
                shotPanel.onShotTaken(bitmap, captureWatermarkedBitmap());
                shootShutterView.setClickable(true);
                watermarkView.setVisibility(View.GONE);
            }

            @Override
            public void onCaptureFailed() {
                runOnUiThread(this::showCaptureError);
            }

            private void showCaptureError() {
                ToastUtil.showShort(getString(R.string.take_picture_fail));
                shootShutterView.setClickable(true);
                watermarkView.setVisibility(View.GONE);
            }
        });
    }

    private Bitmap captureWatermarkedBitmap() {
        return BitmapUtil.captureView(watermarkView);
    }

    /**
     * Marks every registered countdown as cancelled. Entries are not removed here, because each
     * countdown thread removes its own.
     */
    private void clearCountdownFlags() {
        for (Long threadId : countdownFlags.keySet()) {
            countdownFlags.put(threadId, false);
        }
    }

    /**
     * True if any registered countdown is still allowed to run.
     */
    private boolean hasActiveCountdown() {
        for (Long threadId : countdownFlags.keySet()) {
            if (countdownFlags.get(threadId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the timer off, the task runs at once on the calling thread. Otherwise a background
     * countdown runs it on the UI thread when the countdown finishes.
     */
    private void runWithCountdown(Task task) {
        if (task == null) {
            return;
        }
        if (timerSeconds > 0) {
            ThreadUtil.runInBackground(() -> countdownThenRun(task));
        } else {
            task.execute();
        }
    }

    /**
     * Cancels any older countdown so only the newest one is live, then counts down from the timer
     * value read at the start. A timer change midway has no effect. Cancellation is checked before
     * each tick and again after the loop.
     */
    private void countdownThenRun(Task task) {
        clearCountdownFlags();
        long threadId = Thread.currentThread().getId();
        countdownFlags.put(threadId, true);
        int s = timerSeconds;
        while (s > 0 && !isFinishing()) {
            if (!countdownFlags.get(threadId)) {
                clearShootingTime();
                return;
            }
            // For example, a 3 s timer shows 3, 2 and 1 with 990 ms sleeps, about 2.97 s in total,
            // then runs the task.
            showShootingTime(s + "", ScreenUtil.sp2px(30));
            s--;
            try {
                Thread.sleep(990);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A countdown cancelled during its last sleep drops its entry and does not run the task.
        if (!countdownFlags.get(threadId)) {
            countdownFlags.remove(threadId);
            return;
        }
        countdownFlags.remove(threadId);
        clearShootingTime();

        if (isFinishingOrDestroyed()) {
            return;
        }
        // The task touches views and the camera, so it is posted to the UI thread.
        runOnUiThread(() -> runTask(task));
    }

    private static void runTask(Task task) {
        task.execute();
    }

    /**
     * Needs camera and audio permission. The record-permission request then calls startRecording,
     * which handles start, stop and countdown cancellation.
     */
    @OnClick(R.id.view_record)
    void clickRecord() {
        if (!PermissionUtil.hasAvPermissions()) {
            PermissionUtil.showCameraPermissionTip();
            return;
        }

        MainActivityPermissions.requestRecordPermissions(this);
    }

    /**
     * Handles one press. It does nothing while the camera is uninitialized, the ratio is negative
     * or a resize is running. It cancels a pending countdown, stops an active recording, or starts
     * a new clip. The cap of 59,980,000 µs (59.98 s) is checked against all clips so far.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    void startRecording() {
        if (!cameraView.isInitialized() || cameraView.getRatio() < 0 || cameraAdjusting) {
            return;
        }
        if (hasActiveCountdown()) {
            cancelCountdown();
            return;
        }
        if (cameraView.isRecording() || encoding) {
            stopRecording(false);
            return;
        }
        if (getTotalDuration() >= 59980000) {
            ToastUtil.showShort(getString(R.string.record_finished));
            return;
        }
        // Refused while the encoder is still busy, or within 500 ms of the last stop.
        // lastRecordStopTime is stamped in stopRecording.
        if (!encodeIdle || System.currentTimeMillis() - lastRecordStopTime < 500) {
            Log.e("MainActivity", "doRecord: return");
            return;
        }
        // The new clip joins videoClips here, before the countdown, so cancelCountdown must remove
        // it again.
        if (!createVideoFile()) {
            ToastUtil.showShort("File create failed!");
            return;
        }

        String videoPath = currentVideo.getPath();

        // The recording UI is shown at once, so the countdown runs with the recording layout.
        hideRecordActions();
        setUiRecording(true);

        // Setting encoding before the countdown means a press during the countdown finds
        // hasActiveCountdown true and cancels instead of starting again.
        encoding = true;
        maxDurationReached = false;
        // The recording size is worked out on the UI thread from the current preview size before
        // the countdown begins.
        Size previewSize = CpuUtil.getPreviewSizeForDevice(cameraView.getWidth(), cameraView.getHeight());

        runWithCountdown(() -> startRecordingFile(videoPath, previewSize));
        // These flags stay true across later clips and are reset only when deleteLastClip removes
        // the last clip. recordEffectHistory(true) here pairs with recordEffectHistory(false) in
        // removeLastVideo.
        cameraPanel.recordedWithEffect = cameraPanel.currentEffect != null || cameraPanel.recordedWithEffect;
        cameraPanel.recordedWithFilter = cameraPanel.currentFilter != null || cameraPanel.recordedWithFilter;
        cameraPanel.recordEffectHistory(true);
        // Allows trackRecordStart to log again for this set of clips.
        recordTracked = false;
    }

    /**
     * The failure callback's argument is ignored; any failure goes to handleRecordFailure on the
     * UI thread.
     */
    private void startRecordingFile(String videoPath, Size previewSize) {
        cameraView.startRecord(videoPath, previewSize.getWidth(), previewSize.getHeight(), result -> onRecordFailed(result));
    }

    private void onRecordFailed(Object reason) {
        runOnUiThread(this::handleRecordFailure);
    }

    /**
     * Forces the stop, so the minimum-length rule is skipped, then restores the non-recording
     * controls.
     */
    private void handleRecordFailure() {
        ToastUtil.showShort("Record fail");
        stopRecording(true);
        setUiRecording(false);
    }

    /**
     * Undoes startRecording's preparations: the clip entry it added is removed, the previous clip
     * becomes current, delete and done return if clips remain, and encoding is cleared.
     */
    private void cancelCountdown() {
        clearCountdownFlags();
        clearShootingTime();
        setUiRecording(false);
        removeLastVideo();
        currentVideo = getLastVideo();

        if (videoClips.size() > 0) {
            showRecordActions();
        }
        encoding = false;
    }

    /**
     * Unless forced, a current clip shorter than 500 ms (500,000 µs) keeps recording and only a
     * toast is shown. Forced stops come from surface loss, record failure and the duration cap.
     */
    private void stopRecording(boolean force) {
        // A null currentVideo skips the length check.
        if (!force && currentVideo != null) {
            if (currentVideo.getDuration() < 500_000) {
                ToastUtil.showShort(getString(R.string.too_short));
                return;
            }
        }
        // The loading dialog stays up until the encode listener's onStop hides it.
        showLoading();
        encoding = false;
        // When the recorder finishes, onRecordFinished adds the tick and restores the UI.
        cameraView.stopRecord();

        // The ratio menu stays hidden while clips exist. removeLastVideo shows it again when the
        // list empties, and photo mode shows it as well.
        ratioMenuIv.setVisibility(View.GONE);
        lastRecordStopTime = System.currentTimeMillis();
    }

    /**
     * Fails, leaving the list unchanged, when no temporary path can be made. On success, the clip
     * is both current and last in the list.
     */
    private boolean createVideoFile() {
        String videoPath = MediaFiles.createTempVideoPath();
        if (videoPath == null) {
            return false;
        }
        currentVideo = new Video();
        currentVideo.setPath(videoPath);
        videoClips.add(currentVideo);
        return true;
    }

    // 已录制总时长，微秒
    private long getTotalDuration() {
        long result = 0;
        for (Video video : videoClips) {
            result += video.getDuration();
        }
        return result;
    }

    // 取最后一段视频
    public Video getLastVideo() {
        if (videoClips != null && videoClips.size() > 0) {
            return videoClips.getLast();
        }
        return null;
    }

    /**
     * Removes only the list entry and its effect-history record. Deleting the file is up to the
     * caller, as deleteLastClip does first. Emptying the list shows the ratio menu again.
     */
    public void removeLastVideo() {
        if (videoClips == null || videoClips.size() <= 0) {
            return;
        }
        videoClips.remove(videoClips.size() - 1);
        if (videoClips.size() <= 0) {
            ratioMenuIv.setVisibility(View.VISIBLE);
        }
        cameraPanel.recordEffectHistory(false);
    }

    private void initRecordListener() {
        cameraView.setRecordListener(new CameraView.RecordListener() {
            @Override
            public void onProgress(long durationUs) {
                if (currentVideo != null) {
                    currentVideo.setDuration(durationUs);
                }
                refreshRecordUi();
            }

            @Override
            public void onRecordFinished() {
                runOnUiThread(this::finishRecordUi);
            }

            // Places a tick on the shutter ring at the total recorded so far. For example, 30 s of
            // 60 s on a ring with 1000 total progress gives a tick at 500.
            private void finishRecordUi() {
                int progress = (int) (getTotalDuration() * 1F / (1000 * 1000 * 60) * recordShutterView.getTotalProgress());
                recordShutterView.addTick(progress);

                showRecordActions();
                setUiRecording(false);
                autoFinishIfFull();
            }
        });
    }

    /**
     * Once the cap is reached, a finished recording presses done automatically.
     */
    private void autoFinishIfFull() {
        if (getTotalDuration() >= 59980000) {// 到达1分钟自动完成
            videoDoneIv.callOnClick();
        }
    }

    /**
     * Runs on every progress refresh. The first time the total reaches 59.98 s, it forces a stop
     * and re-enables the controls; maxDurationReached stops it from repeating.
     */
    private void checkMaxDuration(long totalTimeUs) {
        if (totalTimeUs < 59980000) {
            return;
        }
        if (!maxDurationReached) {
            maxDurationReached = true;
            stopRecording(true);
            postControlsDisabled(false);
        }
    }

    private void refreshRecordUi() {
        runOnUiThread(this::updateRecordUi);
    }

    /**
     * Drives the progress ring and the "Ns/60s" label from the clips' total. Seconds are truncated
     * and capped at 60, so 59,980,000 µs shows "59s/60s".
     */
    private void updateRecordUi() {
        long totalTimeUs = getTotalDuration();
        int progress = (int) (totalTimeUs * 1F / (1000 * 1000 * 60) * recordShutterView.getTotalProgress());
        recordShutterView.setProgress(progress);

        int time = (int) Math.min(totalTimeUs / (1000 * 1000), 60);
        recordedTimeTv.setText(time + "s/60s");
        checkMaxDuration(totalTimeUs);
    }

    public void showRecordActions() {
        videoDeleteIv.setVisibility(View.VISIBLE);
        videoDoneIv.setVisibility(View.VISIBLE);
        recordShutterView.setSquareMode(false);
    }

    public void hideRecordActions() {
        videoDeleteIv.setVisibility(View.GONE);
        videoDoneIv.setVisibility(View.GONE);
        recordShutterView.hideRange();
    }

    /**
     * Recording hides the side and top controls, closes both menus and hides the panels. Stopping
     * reopens whichever list, effect or filter, is still selected.
     */
    public void setUiRecording(boolean recording) {
        int visibility = recording ? View.GONE : View.VISIBLE;
        effectIv.setVisibility(visibility);
        filterIv.setVisibility(visibility);
        modeMenuView.setVisibility(visibility);
        topMenuPanel.setVisibility(visibility);
        recordShutterView.setSquareMode(recording);
        recordedTimeTv.setVisibility(recording ? View.VISIBLE : View.GONE);
        if (recording) {
            animateMoreMenu(false);
            animateRatioMenu(false);

            cameraPanel.hidePanels(true);
        } else {
            if (effectIv.isSelected()) {
                cameraPanel.showEffectList();
            } else if (filterIv.isSelected()) {
                cameraPanel.showFilterList();
            }
        }
    }

    /**
     * Deleting is ignored while encoding is set, which includes a countdown or an active
     * recording.
     */
    @OnClick(R.id.iv_video_delete)
    void clickVideoDelete() {
        if (encoding) {
            return;
        }
        showDeleteDialog();
    }

    /**
     * Deletes the current clip's file, which is the last clip after a recording, and removes its
     * entry, ring tick and progress. For example, with two clips the first becomes current. With
     * none left, the recording actions are hidden, the effect and filter flags reset, and start
     * analytics are logged.
     */
    private void deleteLastClip() {
        if (currentVideo != null) {
            MediaFiles.deleteFile(currentVideo.getPath());
        }
        removeLastVideo();

        currentVideo = getLastVideo();
        recordShutterView.removeLastTick();
        refreshRecordUi();

        if (currentVideo == null) {
            hideRecordActions();
            cameraPanel.recordedWithEffect = false;
            cameraPanel.recordedWithFilter = false;
            trackRecordStart();
        }
    }

    /**
     * Reuses one dialog. Only the active button deletes; the other buttons do nothing.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new InteractDialog(this);
        }
        deleteDialog.setPanelSize(ScreenUtil.dp2px(290), ScreenUtil.dp2px(122))
                .setInactiveMode(true)
                .setTitle("")
                .setContent(getString(R.string.delete_clip_tip))
                .setActiveText(getString(R.string.delete_clip_active))
                .setInactiveText(getString(R.string.delete_clip_inactive))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onActive() {
                        deleteLastClip();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .show();
    }

    /**
     * Blocking is skipped once the user has chosen a ratio, so it applies only to program-driven
     * ratio changes.
     */
    private void setModeMenuBlocked(boolean blocked) {
        // Nothing happens once ratioAdjusted is set.
        if (!ratioAdjusted) {
            modeMenuView.setResponse(!blocked);
        }
    }

    /**
     * Shows the record shutter. If clips exist, it restores delete, done and progress and hides
     * the ratio menu.
     */
    private void showRecordMode() {
        recordShutterView.showButtons();
        shootShutterView.hide();

        if (videoClips.size() > 0) {
            videoDeleteIv.setVisibility(View.VISIBLE);
            videoDoneIv.setVisibility(View.VISIBLE);
            ratioMenuIv.setVisibility(View.GONE);
            refreshRecordUi();
        }
    }

    /**
     * Repeated selection of video mode is ignored. Unless the user chose a ratio, the preview goes
     * back to full screen (-1).
     */
    private void switchToRecordMode() {
        if (mode == 1) {
            return;
        }
        mode = 1;
        showRecordMode();
        modeMenuView.selectVideoMode();
        if (!ratioAdjusted) {
            initSecondMenu();
            ratioAdapter.selectRatio(-1.0F);
        }
        AnalyticsHelper.logEvent("录像_进入次数");
    }

    /**
     * The ratio menu returns in photo mode, even when video clips are kept.
     */
    private void hideRecordControls() {
        shootShutterView.startRipple();
        recordShutterView.hide();
        modeMenuView.selectPhotoMode();
        videoDeleteIv.setVisibility(View.GONE);
        videoDoneIv.setVisibility(View.GONE);
        ratioMenuIv.setVisibility(View.VISIBLE);
    }

    /**
     * Unless the user chose a ratio, photo mode selects 9:16 (0.5625). The clips stay in
     * videoClips.
     */
    private void switchToShootMode() {
        if (mode == 2) {
            return;
        }
        mode = 2;
        refreshRecordUi();
        hideRecordControls();
        if (!ratioAdjusted) {
            initSecondMenu();
            ratioAdapter.selectRatio(0.5625F);
        }
        AnalyticsHelper.logEvent("拍照_进入次数");
    }

    private void initModeMenu() {
        modeMenuView.setClickMenuItemListener(this::onModeMenuClicked);
    }

    /**
     * Items that are neither video nor photo are ignored.
     */
    private void onModeMenuClicked(String item) {
        if (modeMenuView.isVideoItem(item)) {
            switchToRecordMode();
        } else if (modeMenuView.isPhotoItem(item)) {
            switchToShootMode();
        }
    }

    /**
     * Handles pinch zoom, single-finger swipes and taps on the preview. The listener's fields keep
     * the gesture state between events.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initCameraTouchListener() {
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private long downTime;
            // lastSpacing is the finger distance at the last applied zoom step; totalScale is the
            // product of all steps applied so far.
            private float lastSpacing = 1;
            private float totalScale = 1;
            private float[] matrix = new float[16];
            private long lastTapTicks = 0L;
            private boolean swipe = false;
            private long lastSwipeTime = 0L;
            // Minimum swipe distance in pixels along the dominant axis.
            private float threshold = 200f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        swipe = false;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger closes the menus and sets the spacing baseline for
                        // zooming.
                        dismissMoreMenus();
                        lastSpacing = spacing2(event.getX(), event.getY(), event.getX(1), event.getY(1));
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() >= 2) {
                            // 双指缩放，总缩放限制在 1~8 倍
                            float tempScale = spacing2(event.getX(), event.getY(), event.getX(1), event.getY(1));
                            // Each step's factor is the current spacing over the last applied one.
                            // For example, 200 to 260 gives 1.3. If totalScale × factor falls
                            // outside 1 to 8, the step is dropped and the baseline kept: 7 × 1.3 =
                            // 9.1 is refused. The matrix carries only this step's factor.
                            float targetScale = tempScale / lastSpacing;
                            if (totalScale * targetScale < 1
                                    || totalScale * targetScale > 8) {
                                break;
                            }

                            Matrix.setIdentityM(matrix, 0);
                            Matrix.scaleM(matrix, 0, targetScale, targetScale, 0f);
                            cameraView.setMatrix(matrix);

                            totalScale *= targetScale;
                            lastSpacing = tempScale;
                        } else if (event.getPointerCount() == 1 && !swipe) {
                            final long now = System.currentTimeMillis();
                            // A swipe counts only within 400 ms of touching down, at least 80 ms
                            // after the last swipe check, and while no adjust panel is open.
                            // Otherwise the event is reported as unhandled.
                            if (now - downTime > 400
                                    || now - lastSwipeTime < 80
                                    || !isCameraPanelIdle()) {
                                return false;
                            }
                            lastSwipeTime = now;

                            final float moveX = event.getX() - downX;
                            final float moveY = event.getY() - downY;
                            // The larger axis decides the direction. Equal movement on both axes
                            // does nothing, and once swipe is set, the gesture cannot swipe again
                            // or count as a tap.
                            if (Math.abs(moveX) > Math.abs(moveY)) {// 水平滑屏
                                if (Math.abs(moveX) > threshold) {
                                    swipe = true;
                                    handleHorizontalSwipe(moveX);
                                }
                            } else if (Math.abs(moveX) < Math.abs(moveY)) {// 垂直滑屏
                                if (Math.abs(moveY) > threshold) {
                                    swipe = true;
                                    handleVerticalSwipe(moveY);
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A tap is a release within 120 ms of touching down that was not a swipe.
                        if (System.currentTimeMillis() - downTime < 120 && !swipe) {
                            dismissMoreMenus();
                            handleTap(event);
                        }
                        break;
                }
                return true;
            }

            private float spacing2(float ax, float ay, float bx, float by) {
                float x = ax - bx;
                float y = ay - by;
                return (float) Math.sqrt(x * x + y * y);
            }

            // With touch shooting on, a tap fires the shutter. Otherwise it focuses at the raw
            // screen position, at most once per second.
            private void handleTap(MotionEvent event) {
                if (isTouchMenuOn()) {
                    triggerShutter();
                } else {
                    final long now = System.currentTimeMillis();
                    if (now - lastTapTicks < 1000) {
                        return;
                    }
                    lastTapTicks = now;
                    cameraView.focusAt((int) event.getRawX(), (int) event.getRawY());
                }
            }

            // Only a downward swipe (positive moveY) does anything: it opens the gallery.
            private void handleVerticalSwipe(float moveY) {
                if (moveY > 0 && galleryIv != null) {
                    galleryIv.callOnClick();
                }
            }

            private boolean handleHorizontalSwipe(float moveX) {
                // A left swipe (negative) selects the next item and a right swipe the previous one,
                // in whichever panel is selected.
                if (filterIv.isSelected()) {
                    if (moveX < 0) {
                        cameraPanel.selectNextFilter();
                    } else {
                        cameraPanel.selectPreviousFilter();
                    }
                } else {// effect
                    if (moveX < 0) {
                        cameraPanel.selectNextEffect();
                    } else {
                        cameraPanel.selectPreviousEffect();
                    }
                }
                return true;
            }

            // Closes both menus. Unless touch shooting is on, it also closes the open effect or
            // filter panel by clicking its toggle, but not while encoding.
            private void dismissMoreMenus() {
                animateRatioMenu(false);
                animateMoreMenu(false);
                if (isTouchMenuOn()) {
                    return;
                }
                if (!encoding && effectIv.isSelected()) {
                    effectIv.callOnClick();
                } else if (!encoding && filterIv.isSelected()) {
                    filterIv.callOnClick();
                }
            }
        });
    }

    /**
     * False while the effect panel's adjust panel is shown, which blocks swipes.
     */
    private boolean isCameraPanelIdle() {
        return !(cameraPanel.isAdjustPanelShown());
    }

    /**
     * Both masks act as shutter buttons and close the menus.
     */
    void initMaskClicks() {
        cameraBottomMaskView.setOnClickListener(this::onBottomMaskClicked);
        cameraTopMaskView.setOnClickListener(this::onTopMaskClicked);
    }

    private void onBottomMaskClicked(View v) {
        triggerShutter();
        animateRatioMenu(false);
        animateMoreMenu(false);
    }

    private void onTopMaskClicked(View v) {
        triggerShutter();
        animateRatioMenu(false);
        animateMoreMenu(false);
    }

    /**
     * Opening the effect list shrinks the shutters only if the filter list was not already open,
     * since the shutters are then already small. Closing expands them. The filter toggle is always
     * cleared and the effect toggle flipped.
     */
    @OnClick(R.id.iv_effect)
    void clickEffect() {
        if (effectIv.isSelected()) {// 若已选中，则关闭面板
            cameraPanel.hidePanels(true);
            recordShutterView.expand();
            shootShutterView.expand();
        } else {
            cameraPanel.showEffectList();// 显示相机特效面板
            if (!filterIv.isSelected()) {
                recordShutterView.shrink();
                shootShutterView.shrink();
            }
        }
        filterIv.setSelected(false);
        effectIv.setSelected(!effectIv.isSelected());
    }

    /**
     * Mirrors clickEffect for the filter list.
     */
    @OnClick(R.id.iv_filter)
    void clickFilter() {
        if (filterIv.isSelected()) {// 若已选中，则关闭面板
            cameraPanel.hidePanels(true);
            recordShutterView.expand();
            shootShutterView.expand();
        } else {
            cameraPanel.showFilterList();
            if (!effectIv.isSelected()) {
                recordShutterView.shrink();
                shootShutterView.shrink();
            }
        }
        effectIv.setSelected(false);
        filterIv.setSelected(!filterIv.isSelected());
    }

    /**
     * Done is refused until the encoder is idle and no recording is in progress. Analytics are
     * logged, controls disabled and the loading dialog shown, then the clips are prepared on a
     * background thread.
     */
    @OnClick(R.id.iv_video_done)
    void clickVideoDone() {
        if (!encodeIdle || encoding) {
            ToastUtil.showShort(getString(R.string.wait_encode_finish));
            return;
        }

        trackRecordStart();
        reportRecordDuration();

        // The controls stay disabled until the save result or onResume enables them again.
        postControlsDisabled(true);
        recordShutterView.hideRange();
        showLoading();

        // The callback runs on the background thread; handleSaveResult posts the outcome to the UI
        // thread unless the activity is finishing.
        prepareSaveAsync(result -> handleSaveResult(result));
    }

    private void handleSaveResult(Object result) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        runOnUiThread(() -> onSaveResult(result));
    }

    /**
     * A null result, meaning no clips or a failed copy or merge, is passed through as null.
     */
    private void onSaveResult(Object result) {
        handleSavedMedia((SavedMedia) (result == null ? null : result));
    }

    /**
     * Logs the start events, along with whether any clip used an effect or filter, at most once
     * per set of clips.
     */
    private void trackRecordStart() {
        if (recordTracked) {
            return;
        }
        recordTracked = true;

        AnalyticsHelper.logEvent("录像_点击拍摄");
        if (cameraPanel != null && cameraPanel.recordedWithEffect) {
            AnalyticsHelper.logEvent("录像_带特效拍摄");
        }
        if (cameraPanel != null && cameraPanel.recordedWithFilter) {
            AnalyticsHelper.logEvent("录像_带滤镜拍摄");
        }
    }

    /**
     * The progress fraction is read on the UI thread before the logging moves to the background.
     */
    private void reportRecordDuration() {
        float progressRatio = recordShutterView.getProgress() * 1f / recordShutterView.getMaxProgress();
        ThreadUtil.runInBackground(() -> trackRecordFinish(progressRatio));
    }

    /**
     * Logs completion events from the current effect, filter, torch, touch mode, timer, selected
     * ratio, recorded length and clip history. A NullPointerException anywhere stops the remaining
     * logging without an error.
     */
    private void trackRecordFinish(float progressRatio) {
        try {
            // 功能点统计
            AnalyticsHelper.logEvent("录像_完成");

            if (cameraPanel != null && cameraPanel.currentEffect != null) {
                AnalyticsHelper.logEvent("录像_完成带特效");
                AnalyticsHelper.logEvent("照相机特效使用_" + cameraPanel.getCurrentEffect().tag);

                // 资源统计
                AnalyticsHelper.logEventParams("资源中心", String.format("照相机_特效_%s_保存", cameraPanel.currentEffect.displayName));
                if (cameraPanel.currentEffect.tag.equals("Trending")) {
                    AnalyticsHelper.logEventParams("资源中心", String.format("camera_effects_T_save_%s", cameraPanel.currentEffect.displayName));
                }
            }

            if (cameraPanel != null && cameraPanel.currentFilter != null) {
                AnalyticsHelper.logEvent("录像_完成带滤镜");
                AnalyticsHelper.logEvent("照相机滤镜使用_" + cameraPanel.currentFilter.tag);

                // 资源统计
                AnalyticsHelper.logEventParams("资源中心", String.format("照相机_滤镜_%s_保存", cameraPanel.currentFilter.showName));
                if (cameraPanel.currentFilter.tag.equals("Trending")) {
                    AnalyticsHelper.logEventParams("资源中心", String.format("camera_filters_T_save_%s", cameraPanel.currentFilter.showName));
                }
            }

            if (cameraPanel != null && cameraPanel.currentFilter != null && cameraPanel.currentEffect != null) {
                AnalyticsHelper.logUserProperty("录像_完成带特效和滤镜", "1.9.5");
            }

            if (cameraView != null && cameraView.isTorchOn()) {
                AnalyticsHelper.logEvent("录像_完成带闪光灯");
            }

            if (touchMenuTv != null && touchMenuTv.isSelected()) {
                AnalyticsHelper.logEvent("录像_完成是触屏拍摄");
            }

            if (timerSeconds == 0) {
                AnalyticsHelper.logEvent("录像_无时延拍摄");
            } else if (timerSeconds == 3) {
                AnalyticsHelper.logEvent("录像_3s拍摄");
            } else {
                AnalyticsHelper.logEvent("录像_7s拍摄");
            }

            if (ratioAdapter != null) {
                float ratio = ratioAdapter.getSelectedRatio();
                // Ratios are matched by exact float equality. Any unmatched value counts as full
                // screen, and also as 9:16 when the screen itself is exactly 0.5625.
                if (ratio == 9f / 16f) {
                    AnalyticsHelper.logEvent("录像_9_16完成");
                } else if (ratio == 3f / 4f) {
                    AnalyticsHelper.logEvent("录像_3_4完成");
                } else if (ratio == 4f / 3f) {
                    AnalyticsHelper.logEvent("录像_4_3完成");
                } else if (ratio == 1) {
                    AnalyticsHelper.logEvent("录像_1_1完成");
                } else if (ratio == 16f / 9f) {
                    AnalyticsHelper.logEvent("录像_16_9完成");
                } else if (ratio == -2f) {// 圆
                    AnalyticsHelper.logEvent("录像_圆完成");
                } else {// 全屏
                    AnalyticsHelper.logEvent("录像_全屏完成");
                    if (rootView != null && rootView.getWidth() * 1f / rootView.getHeight() == 0.5625F) {
                        AnalyticsHelper.logEvent("录像_9_16完成");
                    }
                }
            }

            // 录像时长
            long durationUs = (long) (progressRatio * (1000 * 1000 * 60));
            if (durationUs < 15000000) {
                AnalyticsHelper.logUserProperty("录像_小于15s完成", "1.9.5");
            } else if (durationUs < 30000000) {
                AnalyticsHelper.logUserProperty("录像_15s到30s完成", "1.9.5");
            } else if (durationUs < 59980000) {
                AnalyticsHelper.logUserProperty("录像_30s到60s完成", "1.9.5");
            } else if (durationUs >= 59980000) {
                AnalyticsHelper.logUserProperty("录像_60s完成", "1.9.5");
            }

            // Combines the number of distinct effects in the history with the clip count. A single
            // clip logs nothing here.
            int differentEffectCount = cameraPanel.countDistinctHistory();
            if (differentEffectCount >= 2 && videoClips != null && videoClips.size() == 2) {
                AnalyticsHelper.logUserProperty("录像_不同特效2段完成", "2.0.0");
            } else if (differentEffectCount >= 2 && videoClips != null && videoClips.size() > 2) {
                AnalyticsHelper.logUserProperty("录像_不同特效2段以上完成", "2.0.0");
            } else if (differentEffectCount == 1 && videoClips != null && videoClips.size() == 2) {
                AnalyticsHelper.logUserProperty("录像_相同特效2段完成", "2.0.0");
            } else if (differentEffectCount == 1 && videoClips != null && videoClips.size() > 2) {
                AnalyticsHelper.logUserProperty("录像_相同特效2段以上完成", "2.0.0");
            }
        } catch (NullPointerException ex) {
        }
    }

    // 照片使用次数
    public void trackShootFinish() {
        ThreadUtil.runInBackground(this::trackShootDetails);
    }

    /**
     * Mirrors the ratio, effect, filter, torch, touch and timer logging of trackRecordFinish for
     * photos. A NullPointerException also ends it silently.
     */
    private void trackShootDetails() {
        try {
            // 功能点统计
            if (cameraPanel != null && cameraPanel.currentEffect != null) {
                AnalyticsHelper.logEvent("拍照_完成带特效");

                // 资源统计
                AnalyticsHelper.logEventParams("资源中心", String.format("照相机_特效_%s_保存", cameraPanel.currentEffect.displayName));
                if (cameraPanel.getCurrentEffect().tag.equals("Trending")) {
                    AnalyticsHelper.logEventParams("资源中心", String.format("camera_effects_T_save_%s", cameraPanel.currentEffect.displayName));
                }
            }

            if (cameraPanel != null && cameraPanel.currentFilter != null) {
                AnalyticsHelper.logEvent("拍照_完成带滤镜");

                // 资源统计
                AnalyticsHelper.logEventParams("资源中心", String.format("照相机_滤镜_%s_保存", cameraPanel.currentFilter.showName));
                if (cameraPanel.currentFilter.tag.equals("Trending")) {
                    AnalyticsHelper.logEventParams("资源中心", String.format("camera_filters_T_save_%s", cameraPanel.currentFilter.showName));
                }
            }

            if (cameraView != null && cameraView.isTorchOn()) {
                AnalyticsHelper.logEvent("拍照_完成带闪光灯");
            }

            if (touchMenuTv != null && touchMenuTv.isSelected()) {
                AnalyticsHelper.logEvent("拍照_完成是触屏拍摄");
            }

            if (timerSeconds == 0) {
                AnalyticsHelper.logEvent("拍照_无时延拍摄");
            } else if (timerSeconds == 3) {
                AnalyticsHelper.logEvent("拍照_3s拍摄");
            } else {
                AnalyticsHelper.logEvent("拍照_7s拍摄");
            }

            if (ratioAdapter != null) {
                float ratio = ratioAdapter.getSelectedRatio();
                if (ratio == 9f / 16f) {
                    AnalyticsHelper.logEvent("拍照_9_16完成");
                } else if (ratio == 3f / 4f) {
                    AnalyticsHelper.logEvent("拍照_3_4完成");
                } else if (ratio == 4f / 3f) {
                    AnalyticsHelper.logEvent("拍照_4_3完成");
                } else if (ratio == 1) {
                    AnalyticsHelper.logEvent("拍照_1_1完成");
                } else if (ratio == 16f / 9f) {
                    AnalyticsHelper.logEvent("拍照_16_9完成");
                } else if (ratio == -2f) {// 圆
                    AnalyticsHelper.logEvent("拍照_圆完成");
                } else {// 全屏
                    AnalyticsHelper.logEvent("拍照_全屏完成");
                    if (rootView != null && rootView.getWidth() * 1f / rootView.getHeight() == 0.5625F) {
                        AnalyticsHelper.logEvent("拍照_9_16完成");
                    }
                }
            }
        } catch (NullPointerException ex) {
        }
    }

    /**
     * onStart marks the encoder busy. onStop hides the loading dialog that stopRecording showed
     * and marks the encoder idle, which allows a new recording or done.
     */
    private void initCameraEncodeListener() {
        cameraView.setCameraEncodeListener(new RecordingSession.RecordingListenerAdapter() {
            @Override
            public void onStart() {
                encodeIdle = false;
            }

            @Override
            public void onStop() {
                hideLoading();
                encodeIdle = true;
            }
        });
    }

    /**
     * Skipped while finishing. The dialog is created once and reused.
     */
    private void showLoading() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Checks before posting, and dismissLoading checks again on the UI thread, because the state
     * may change in between.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(this::dismissLoading);
        }
    }

    private void dismissLoading() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // 禁用相关按钮
    private void postControlsDisabled(boolean disabled) {
        // The change is posted to the UI thread.
        runOnUiThread(() -> setControlsDisabled(disabled));
    }

    /**
     * Changes only clickability; the views stay visible.
     */
    private void setControlsDisabled(boolean disabled) {
        recordShutterView.setClickable(!disabled);
        videoDoneIv.setClickable(!disabled);
        videoDeleteIv.setClickable(!disabled);
        galleryIv.setClickable(!disabled);
        settingIv.setClickable(!disabled);
    }

    private void prepareSaveAsync(Callback2 callback) {
        ThreadUtil.runInBackground(() -> prepareSaveVideo(callback));
    }

    /**
     * Runs on a background thread. No clips, no output path or a failed merge gives a null result.
     * One clip is copied and several are merged, both into a new temporary path, which is stored
     * as both the watermarked and the clean media.
     */
    private void prepareSaveVideo(Callback2 callback) {
        if (videoClips == null || videoClips.size() <= 0) {
            callback.result(null);
            return;
        }

        SavedMedia savedMedia = new SavedMedia();
        savedMedia.setVideo(true);

        String videoPath = MediaFiles.nextTempVideoPath();
        if (videoPath == null || videoPath.trim().length() == 0) {
            ToastUtil.showShort("File create failed");
            callback.result(null);
            return;
        }

        if (videoClips.size() == 1) {
            FileUtil2.copyFile(videoClips.get(0).getPath(), videoPath);
        } else {
            try {
                VideoMerger.mergeVideos(videoPath, videoClips);
            } catch (Exception ex) {
                ex.printStackTrace();
                ToastUtil.showShort(getString(R.string.video_merge_fail));
                callback.result(null);
                return;
            }
        }

        savedMedia.setNoWatermarkMedia(videoPath);
        savedMedia.setHasWatermarkMedia(videoPath);

        callback.result(savedMedia);
    }

    /**
     * On failure it re-enables the controls and hides the loading dialog. On success it opens the
     * editor (action 1) with the saved video; the dialog is left for onStop or onResume to hide.
     */
    private void handleSavedMedia(SavedMedia localSavedMedia) {
        if (localSavedMedia == null) {
            postControlsDisabled(false);
            hideLoading();
            return;
        }
        onMediaPicked(MediaType2.VIDEO, localSavedMedia.noWatermarkMedia, 1);
        postControlsDisabled(false);
    }

    /**
     * Deletes every clip's file and clears the list, ring ticks, progress and currentVideo. An
     * empty list is left untouched.
     */
    private void clearVideoClips() {
        if (videoClips != null && videoClips.size() > 0) {
            for (Video video : videoClips) {
                MediaFiles.deleteFile(video.getPath());
            }
            videoClips.clear();
            recordShutterView.clearTicks();
            refreshRecordUi();
            currentVideo = null;
        }
    }

    public void openSaveActivity(SavedMedia savedMedia) {
        Intent i = new Intent(this, SaveActivity.class);
        i.putExtra("savedMedia", savedMedia);
        startActivity(i);
        applyTransitionOverride();
    }

    /**
     * Turns off the transition animation for OS versions starting with "9" from two specific
     * manufacturers.
     */
    private void applyTransitionOverride() {
        if (!TextUtils.isEmpty(DeviceUtil.getOsVersion()) && DeviceUtil.getOsVersion().startsWith("9")
                && ("samsung".equalsIgnoreCase(DeviceUtil.getManufacturer()) || "motorola".equalsIgnoreCase(DeviceUtil.getManufacturer()))) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Hides the loading dialog that clickGallery showed when storage access is permanently
     * refused.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE})
    void onStorageDenied() {
        ToastUtil.showShort("Permissions request failed");
        hideLoading();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraDenied() {
        ToastUtil.showShort("Permissions request failed");
    }

    /**
     * Controls are disabled and loading is shown before the permission request. onResume undoes
     * both when the user returns.
     */
    @OnClick(R.id.iv_menu_gallery)
    void clickGallery() {
        postControlsDisabled(true);
        showLoading();
        MainActivityPermissions.requestAlbumPermission(this);
    }

    /**
     * Opens a single-pick album of images and videos without a camera option, then clears the
     * camera effect.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE})
    void openAlbum() {
        Album.create().useCamera(false).single(true).forResult(false).mediaType(MediaType.IMAGE_AND_VIDEO).open(this, AlbumActivity.class);
        AnalyticsHelper.logEvent("相册_进入");

        closeCameraPanel();
    }

    /**
     * Action 0 opens the cropper and action 1 the editor; any other value opens nothing. The
     * metadata is read off the UI thread.
     */
    public void onMediaPicked(MediaType2 mediaType, String mediaPath, int action) {
        ThreadUtil.runInBackground(() -> extractMediaInfo(mediaType, mediaPath, action));
    }

    /**
     * For video, size, rotation (0 when missing) and audio come from the metadata, with the
     * duration converted from ms to µs; for example, "4250" gives 4,250,000. Images get a fixed 5
     * s duration and are decoded only for their size, then recycled. Any exception shows a toast
     * and opens nothing.
     */
    private void extractMediaInfo(MediaType2 mediaType, String mediaPath, int action) {
        MediaMetadataRetriever metadataRetriever = null;
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mediaType = mediaType;
        mediaInfo.mediaPath = mediaPath;

        try {
            if (mediaType == MediaType2.VIDEO) {
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(mediaPath);

                mediaInfo.width = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mediaInfo.height = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoRotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String hasAudioString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

                mediaInfo.durationUs = Long.parseLong(duration) * 1000;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                mediaInfo.rotation = videoRotation != null ? Integer.parseInt(videoRotation) : 0;
                mediaInfo.hasAudioTrack = hasAudioString != null && hasAudioString.equalsIgnoreCase("yes");
            } else {
                Bitmap image = BitmapUtil.decodeFile(mediaPath);
                mediaInfo.width = image.getWidth();
                mediaInfo.height = image.getHeight();
                mediaInfo.startTimeUs = 0;
                mediaInfo.durationUs = 5 * 1000 * 1000;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                mediaInfo.rotation = BitmapUtil.getRotation(mediaPath);

                image.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtil.showShort("Extract metadata fail");
            return;
        } finally {
            // The retriever is released on every path.
            if (metadataRetriever != null) {
                try { metadataRetriever.release(); } catch (java.io.IOException ignored) { }
            }
        }

        MediaInfo finalMediaInfo = mediaInfo;
        runOnUiThread(() -> onMediaInfoReady(action, finalMediaInfo));
    }

    private void onMediaInfoReady(int action, MediaInfo mediaInfo) {
        if (action == 0) {
            openVideoCrop(mediaInfo);
        } else if (action == 1) {
            openEditor(mediaInfo);
        }
    }

    public void closeCameraPanel() {
        if (cameraPanel != null) {
            cameraPanel.clearEffect();
        }
    }

    /**
     * The effect name is read before closeCameraPanel clears the effect.
     */
    public void openEditor(MediaInfo mediaInfo) {
        String effectName = cameraPanel != null && cameraPanel.getCurrentEffect() != null ?
                cameraPanel.getCurrentEffect().displayName : null;
        closeCameraPanel();

        Intent i = new Intent(this, EditActivity.class);
        i.putExtra("mediaInfo", mediaInfo);
        i.putExtra("effectName", effectName);
        i.putExtra("fromAlbum", false);
        startActivity(i);
    }

    private void openVideoCrop(MediaInfo mediaInfo) {
        closeCameraPanel();
        Intent i = new Intent(this, VideoCropActivity.class);
        i.putExtra("mediaInfo", mediaInfo);
        startActivity(i);
    }

    /**
     * The unread count is stored globally, then shown on the badge from the UI thread.
     */
    private void initFeedback() {
        Constants.getInstance().requestUnreadCount(unCount -> onUnreadCount(unCount));
    }

    private void onUnreadCount(int unCount) {
        AppState.unreadFeedbackCount = unCount;
        runOnUiThread(this::refreshUnread);
    }

    private void refreshUnread() {
        updateUnreadBadge();
    }

    /**
     * Counts of zero or less hide the badge.
     */
    private void updateUnreadBadge() {
        if (AppState.unreadFeedbackCount <= 0) {
            unreadTv.setVisibility(View.GONE);
        } else {
            unreadTv.setVisibility(View.VISIBLE);
            unreadTv.setText(AppState.unreadFeedbackCount + "");
        }
    }

    /**
     * Controls stay disabled until onResume re-enables them.
     */
    @OnClick(R.id.iv_menu_setting)
    void clickSetting() {
        postControlsDisabled(true);
        Intent i = new Intent(this, SettingActivity.class);
        startActivity(i);
    }

    @OnClick(R.id.iv_menu_vip)
    void clickVip() {
        VipActivity.start(this, 9);
        AnalyticsHelper.logUserProperty("内购_首页顶部icon进入", "1.9.4");
    }

    private void updateVipIcon() {
        // The VIP icon is hidden for subscribers.
        findViewById(R.id.iv_menu_vip).setVisibility(BillingManager.subscribed ? View.GONE : View.VISIBLE);
    }

    /**
     * Expects the VIP icon's drawable to be an AnimationDrawable. Start is skipped if it is
     * already running.
     */
    private void setVipAnimation(boolean on) {
        AnimationDrawable drawable = (AnimationDrawable) vipIv.getDrawable();
        if (on && !drawable.isRunning()) {
            drawable.start();
        } else if (!on) {
            drawable.stop();
        }
    }

    /**
     * A set AppState.isVip flag is consumed once here, and it discards all clips and their files.
     * Controls disabled by gallery, settings or done are re-enabled and loading is hidden. A
     * resource item chosen before subscribing is applied now if the user has subscribed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppState.isVip) {
            AppState.isVip = false;

            clearVideoClips();
            refreshRecordUi();
            hideRecordActions();
        }

        updateUnreadBadge();
        updateVipIcon();
        postControlsDisabled(false);
        setVipAnimation(true);
        hideLoading();

        cameraPanel.refreshVipItems();

        if (pendingResourceItem != null && BillingManager.subscribed) {
            applyNewResource(pendingResourceItem);
            pendingResourceItem = null;
        }
        shotPanel.enableButtons();
    }

    /**
     * A pending countdown is cancelled on stop: in video mode that also removes the prepared clip,
     * while in photo mode only the flags are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (hasActiveCountdown()) {
            if (mode == 1) {
                cancelCountdown();
            } else if (mode == 2) {
                clearCountdownFlags();
            }
        }
        animateRatioMenu(false);
        animateMoreMenu(false);
        setVipAnimation(false);
        hideLoading();
    }

    /**
     * Each shutter is shown only in its own mode. Delete and done appear only when clips exist and
     * the controls are visible.
     */
    public void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        topMenuPanel.setVisibility(visibility);
        effectIv.setVisibility(visibility);
        filterIv.setVisibility(visibility);
        modeMenuView.setVisibility(visibility);
        recordShutterView.setVisibility(mode == 1 ? visibility : View.GONE);
        shootShutterView.setVisibility(mode == 2 ? visibility : View.GONE);
        if (!visible) {
            animateRatioMenu(false);
            animateMoreMenu(false);
        }

        if (videoClips.size() > 0 && visible) {
            showRecordActions();
        } else {
            hideRecordActions();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and dropped before super.onDestroy.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // After super, the clip files are deleted and the camera view and panels are released.
        super.onDestroy();
        clearVideoClips();
        if (cameraView != null) {
            cameraView.releaseView();
        }
        if (shotPanel != null) {
            shotPanel.detach();
        }
        if (cameraPanel != null) {
            cameraPanel.release();
        }
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result on so the permission-gated methods run or the denial handlers fire.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissions.onPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Shown only on the first launch and once per process. path may be null, with no latest media
     * or no permission.
     */
    private void showStartTip(String path) {
        if (AppState.launchCount != 0 || tipShown) {
            return;
        }
        tipShown = true;
        ThreadUtil.runOnMainThreadDelayed(() -> showGalleryTip(path), 200L);
    }

    /**
     * Anchors the guide at the centre of the gallery icon after layout.
     */
    private void showGalleryTip(String path) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        int width = galleryIv.getWidth();
        int x = (int) (galleryIv.getWidth() / 2f + galleryIv.getLeft());
        int y = (int) (galleryIv.getHeight() / 2f + galleryIv.getTop());
        new GuideDialog(this).setImagePath(path).setAnchor(width, x, y).show();
    }

    /**
     * Runs once per process, on a background thread.
     */
    private void checkNewResources() {
        if (newResourceChecked) {
            return;
        }
        newResourceChecked = true;
        ThreadUtil.runInBackground(this::fetchNewResources);
    }

    /**
     * On the first launch, the prompt is only recorded as shown, with no dialog. Later launches
     * show the dialog only when the prompt is due, the list has items, every item is downloaded
     * and the activity is not finishing.
     */
    private void fetchNewResources() {
        final int launchCount = AppState.launchCount;
        if (!NewResources.shouldShowPrompt(launchCount)) {
            return;
        }
        if (launchCount == 0) {
            NewResources.recordShown(launchCount);
            return;
        }

        NewResource newResource = NewResources.getNewResource(false);
        if (newResource == null || newResource.newResourceItems == null || newResource.newResourceItems.size() <= 0) {
            return;
        }
        if (!NewResources.areAllItemsDownloaded(newResource.newResourceItems) || isFinishingOrDestroyed()) {
            return;
        }
        NewResources.recordShown(launchCount);
        runOnUiThread(() -> showNewResourceDialog(newResource));
    }

    /**
     * For a non-subscriber, choosing an item stores it as pending and opens the VIP screen. A
     * subscriber gets it applied at once, and both paths log the resource name, with a collection
     * prefix for multi items.
     */
    private void showNewResourceDialog(NewResource newResource) {
        NewDialog newDialog = new NewDialog(this);
        newDialog.setItems(newResource.newResourceItems).setListener(new NewDialog.Listener() {
            @Override
            public void onDone(NewResource.NewResourceItem item) {
                if (item == null) {
                    return;
                }
                if (!BillingManager.subscribed) {
                    pendingResourceItem = item;
                    final String res = item.type == NewResource.NewResourceItem.ResourceType.MULTI ?
                            "合集_" + newResource.getFirstResourceGroupName() : item.resName;
                    VipActivity.startWithLogTag(MainActivity.this, 13, res);
                    return;
                }

                applyNewResource(item);
                final String res = item.type == NewResource.NewResourceItem.ResourceType.MULTI ?
                        "合集_" + newResource.getFirstResourceGroupName() : item.resName;
                AnalyticsHelper.logUserProperty(String.format("上新_%s_Try", res), "2.4.0");
            }

            @Override
            public void onClose(NewResource.NewResourceItem item) {
                final String res = item.type == NewResource.NewResourceItem.ResourceType.MULTI ?
                        "合集_" + newResource.getFirstResourceGroupName() : item.resName;
                final String prefix = BillingManager.subscribed ? "PRO" : "";
                AnalyticsHelper.logUserProperty(String.format("上新_%s_%s关闭", res, prefix), "2.4.0");
            }
        }).show();
    }

    /**
     * Effects and filters scroll their list to the named item. Other types, or null, do nothing.
     */
    private void applyNewResource(NewResource.NewResourceItem resourceItem) {
        if (resourceItem != null && resourceItem.type == NewResource.NewResourceItem.ResourceType.EFFECT) {
            cameraPanel.scrollToEffectByName(resourceItem.resName);
        } else if (resourceItem != null && resourceItem.type == NewResource.NewResourceItem.ResourceType.FILTER) {
            cameraPanel.scrollToFilterByName(resourceItem.resName);
        }
    }
}
