/*
 * Shows a video with a draggable start/end range over a strip of thumbnails, lets the user preview
 * and rotate it, and then hands the chosen range to EditActivity. onCreate reads the MediaInfo
 * extra and creates a VideoPreviewer, and a background thread prepares its decoder before the
 * surface is sized on the UI thread. Once the player reports ready, the activity reads the
 * duration, extracts thumbnails and starts looping the selection. Handle drags move segmentView,
 * and the start and end times are always read back from its position relative to framesPanel. On
 * Done, a range of at least one second goes straight to editing, except that 720/1080 videos on
 * listed phone models are first exported at 3/4 size to a temp file.
 */
package com.prilaren.indie.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.PhoneModel;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.media.render.ExportDrawer;
import com.prilaren.indie.media.render.PlaybackListener;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.Size;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

import java.util.List;

/**
 * The player callbacks that touch views re-post to the UI thread with runOnUiThread, so views
 * change only there whatever thread the player calls from.
 */
public class VideoCropActivity extends BaseActivity implements PlaybackListener {

    @BindView(R.id.sv_video)
    SimpleSurfaceView videoSurfaceView;
    @BindView(R.id.iv_play)
    ImageView playIv;
    @BindView(R.id.iv_rotate)
    ImageView rotateIv;
    @BindView(R.id.iv_done)
    ImageView doneIv;
    @BindView(R.id.tv_time)
    TextView timeTv;
    @BindView(R.id.iv_pole_play)
    ImageView playPoleIv;
    @BindView(R.id.view_segment)
    View segmentView;
    @BindView(R.id.view_mask_left)
    View leftMaskView;
    @BindView(R.id.view_mask_right)
    View rightMaskView;

    @BindView(R.id.rl_bottom)
    RelativeLayout bottomPanel;
    @BindView(R.id.ll_frames)
    LinearLayout framesPanel;
    @BindView(R.id.iv_pole_left)
    ImageView leftPoleIv;
    @BindView(R.id.view_pole_left1)
    View leftPoleIv1;
    @BindView(R.id.iv_pole_right)
    ImageView rightPoleIv;
    @BindView(R.id.view_pole_right1)
    View rightPoleIv1;

    /**
     * Comes from the intent. The handles and rotate button change its range and rotation in place,
     * and exportSegment replaces it with copies.
     */
    private MediaInfo mediaInfo;
    private VideoPreviewer player;
    /**
     * Volatile because player callbacks write it while touch, rotate and Done handlers read it.
     * Those handlers do nothing until it is true.
     */
    private volatile boolean ready;

    /**
     * Zero until handlePlayerReady runs, so every pixel-to-time conversion gives 0 before then.
     */
    private long durationUs;
    /**
     * The last time picked by tapping or dragging on the thumbnail strip. ACTION_UP uses it for
     * the final seek.
     */
    private long seekTimeUs;
    private long endTimeUs;
    /**
     * Size reported by the player. Rotation, the device check and getCropSize use it, not the size
     * in mediaInfo.
     */
    private int videoWidth;
    private int videoHeight;
    private int rotation = 0;
    private List<PhoneModel> phoneModels;
    /**
     * While true, progress callbacks leave the playhead where it is.
     */
    private boolean paused = false;
    /**
     * One dp by which the segment view overlaps each handle. It is subtracted again when a layout
     * position is turned back into a time.
     */
    private int handleOffset = ScreenUtil.dp2px(1.0f);
    /**
     * Raw screen X at ACTION_DOWN, shared by both handle listeners. It is used only to tell the
     * drag direction.
     */
    private float touchStartX;

    private ProgressDialog progressDialog;
    private int frameCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);

        // With no extra the method returns early: player stays null and ready stays false, so
        // every handler that checks them does nothing.
        mediaInfo = getIntent().getParcelableExtra("mediaInfo");
        if (mediaInfo == null) {
            ToastUtil.showShort("Exception");
            return;
        }

        initListeners();
        initPlayer();
        loadPhoneModelsInBackground();

        AnalyticsHelper.logEvent("相册_视频裁剪进入");
    }

    private void loadPhoneModelsInBackground() {
        // The list is fetched off the UI thread. isSpecialDevice can fetch it again synchronously
        // if this has not finished.
        ThreadUtil.runInBackground(this::loadPhoneModels);
    }

    /**
     * Synchronized so the background load and the fallback call from isSpecialDevice do not
     * overlap.
     */
    public synchronized void loadPhoneModels() {
        phoneModels = ConfigManager.getInstance().getPhoneModels();
    }

    private void initListeners() {
        bindFramesTouch();
        bindLeftHandleTouch();
        bindRightHandleTouch();
    }

    /**
     * Fits the surface to 70% of the screen along its long side, clamps it to the screen, and
     * centres it horizontally. On a 1080x1920 screen a 0.5625 aspect gives height 1344 and width
     * 756, with top margin (1920-1344)*0.25=144 and left margin 162.
     */
    private void layoutVideoSurface(int width, int height) {
        float aspectRatio = width * 1f / height;
        int maxWidth = ScreenUtil.getScreenWidth();
        int maxHeight = ScreenUtil.getScreenHeight();
        float surfaceWidth;
        float surfaceHeight;
        if (aspectRatio < 1) {
            surfaceHeight = maxHeight * 0.70f;
            surfaceWidth = surfaceHeight * aspectRatio;
        } else {
            surfaceWidth = maxWidth * 0.70f;
            surfaceHeight = surfaceWidth / aspectRatio;
        }

        // Only tall-but-wide ratios reach this clamp. At aspect 0.9 the width 1344*0.9=1209
        // exceeds 1080, so the surface becomes 1080x1200.
        if (surfaceWidth > maxWidth) {
            surfaceHeight = maxWidth / aspectRatio;
            surfaceWidth = maxWidth;
        } else if (surfaceHeight > maxHeight) {
            surfaceWidth = maxHeight * aspectRatio;
            surfaceHeight = maxHeight;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoSurfaceView.getLayoutParams();
        layoutParams.width = Math.round(surfaceWidth);
        layoutParams.height = Math.round(surfaceHeight);
        // Portrait video sits a quarter of the spare height from the top, landscape 40%. A 16:9
        // clip gives 756x425 with top margin about 597.
        if (aspectRatio < 1) {
            layoutParams.topMargin = (int) ((maxHeight - surfaceHeight) * .25f);
            layoutParams.leftMargin = (int) ((maxWidth - surfaceWidth) * .5f);
        } else {
            layoutParams.topMargin = (int) ((maxHeight - surfaceHeight) * .4f);
            layoutParams.leftMargin = (int) ((maxWidth - surfaceWidth) * .5f);
        }
        videoSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * The player is created on the UI thread, but decoder preparation may be slow and runs in the
     * background.
     */
    private void initPlayer() {
        if (player == null) {
            player = new VideoPreviewer();
            player.setDetectorEnabled(false);
        }
        ThreadUtil.runInBackground(this::prepareDecoder);
    }

    /**
     * Runs on a background thread. A failure toasts and closes the activity on the UI thread, and
     * success continues in onDecoderPrepared unless the activity is already going away.
     */
    private void prepareDecoder() {
        try {
            if (player == null) {
                return;
            }
            player.prepareDecoder(mediaInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::onDecoderCreateFailed);
            return;
        }
        if (isFinishingOrDestroyed()) {
            return;
        }
        runOnUiThread(this::onDecoderPrepared);
    }

    private void onDecoderCreateFailed() {
        ToastUtil.showShort("Decoder create failed");
        finish();
    }

    /**
     * Binds the player to the surface and sizes the surface for the displayed orientation. A
     * 1920x1080 stream tagged with rotation 90 is laid out as 1080x1920.
     */
    private void onDecoderPrepared() {
        if (player == null || isFinishingOrDestroyed()) {
            return;
        }

        player.setSurfaceView(videoSurfaceView);
        player.setPlaybackListener(this);
        player.setRotation(mediaInfo.rotation);
        int width = mediaInfo.width;
        int height = mediaInfo.height;
        rotation = mediaInfo.rotation;
        if (rotation == 90 || rotation == 270) {
            width = mediaInfo.height;
            height = mediaInfo.width;
        }
        // The GL thread renders into the surface's Surface object, not into the view.
        player.getGlThread().setSurface(videoSurfaceView.getHolder().getSurface());
        layoutVideoSurface(width, height);
    }

    @Override
    public void onPlayerReady() {
        runOnUiThread(this::handlePlayerReady);
    }

    /**
     * Resets the selection to the whole clip, so mediaInfo and the handles agree before any drag.
     * Playback starts only if the player is not already decoding.
     */
    private void handlePlayerReady() {
        if (player == null || isFinishingOrDestroyed()) {
            return;
        }
        ready = true;
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        durationUs = player.getDurationUs();
        endTimeUs = durationUs;
        mediaInfo.startTimeUs = 0;
        mediaInfo.endTimeUs = durationUs;
        mediaInfo.durationUs = durationUs;

        // Thumbnails load only once, because a populated strip is skipped.
        loadFramesIfNeeded();
        if (!player.isDecoding()) {
            startSelectionPlayback();
        }
    }

    @Override
    public void onRenderStarted() {
        ready = true;
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackProgress(long currentPositionUs, long duration, long leftUs, long rightUs) {
        // frameCounter advances only while playing. Callbacks 0, 4, 8 and so on move the playhead.
        if (!paused) {
            // only every few progress callbacks move the playhead
            if (frameCounter++ % 4 == 0) {
                updatePlayhead(currentPositionUs, duration);
            }
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Touches and Done are refused from here until the UI thread has paused playback and set
        // ready again.
        ready = false;
        runOnUiThread(this::onPlaybackCompleteUi);
    }

    @Override
    public void onSeekStarted() {

    }

    @Override
    public void onSeekFinished() {

    }

    @Override
    public void onBufferingStarted() {

    }

    @Override
    public void onBufferingEnded() {

    }

    private void onPlaybackCompleteUi() {
        pausePlayback();
        ready = true;
    }

    /**
     * x is the left handle's margin in pixels. The mask grows to x+5 to reach under the handle,
     * and the segment starts just past the handle. With x=100, a 40px handle and a 3px offset, the
     * segment's left margin is 137.
     */
    private void setLeftHandlePosition(int x) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftPoleIv.getLayoutParams();
        layoutParams.leftMargin = x;
        leftPoleIv.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) leftMaskView.getLayoutParams();
        layoutParams.width = x + 5;
        leftMaskView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) segmentView.getLayoutParams();
        layoutParams.leftMargin = Math.max(0, x + leftPoleIv.getWidth() - handleOffset);
        segmentView.setLayoutParams(layoutParams);
    }

    /**
     * Mirror of the left handle, working in right margins measured from the panel's right edge.
     */
    private void setRightHandlePosition(int x) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightPoleIv.getLayoutParams();
        layoutParams.rightMargin = x;
        rightPoleIv.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) rightMaskView.getLayoutParams();
        layoutParams.width = x + 5;
        rightMaskView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) segmentView.getLayoutParams();
        layoutParams.rightMargin = Math.max(0, x + rightPoleIv.getWidth() - handleOffset);
        segmentView.setLayoutParams(layoutParams);
    }

    /**
     * Maps a pixel offset to a time by its share of the strip width. On a 900px strip of a 30s
     * clip, x=300 gives 10,000,000 us.
     */
    private long pixelToTimeUs(int x) {
        float percent = x * 1f / framesPanel.getWidth();
        return (long) (percent * durationUs);
    }

    /**
     * Returning false while not ready leaves the touch unconsumed. DOWN pauses and records the
     * start X, and MOVE uses the raw screen X as the handle's new left margin.
     */
    private View.OnTouchListener leftTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (player == null || !ready) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    touchStartX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int leftMargin = (int) event.getRawX();
                    boolean movedRight = (event.getRawX() - touchStartX > 0);
                    long rightHandlePos = pixelToTimeUs(rightPoleIv.getLeft());
                    long leftHandlePos = pixelToTimeUs(leftPoleIv.getWidth() + leftMargin);
                    // Only a rightward drag is blocked, and only when less than 1,000,000 us (one
                    // second) would stay between the handles. A leftward drag widens the range and
                    // always passes.
                    if (movedRight && rightHandlePos - leftHandlePos < 1000_000) {
                        return true;
                    }
                    leftMargin = Math.max(0, leftMargin);
                    setLeftHandlePosition(leftMargin);
                    // The start is read back from segmentView's layout, not from the touch X. The
                    // player's start follows it on every move.
                    mediaInfo.startTimeUs = getStartTimeUs();
                    if (player != null) {
                        player.setStartTime(mediaInfo.startTimeUs);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The right margin is the panel width minus raw X minus the handle width. A 1080px panel,
     * X=900 and a 40px handle give 140.
     */
    private View.OnTouchListener rightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (player == null || !ready) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    touchStartX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int rightMargin = (int) (bottomPanel.getWidth() - event.getRawX() - rightPoleIv.getWidth());
                    boolean movedLeft = (event.getRawX() - touchStartX < 0);
                    long rightHandlePos = pixelToTimeUs((int) event.getRawX());
                    long leftHandlePos = pixelToTimeUs(leftPoleIv.getLeft() + leftPoleIv.getWidth());
                    // The same one-second limit, checked only when dragging left, i.e. narrowing
                    // the range.
                    if (movedLeft && rightHandlePos - leftHandlePos < 1000_000) {
                        return true;
                    }
                    rightMargin = Math.max(0, rightMargin);
                    setRightHandlePosition(rightMargin);
                    mediaInfo.endTimeUs = getEndTimeUs();
                    if (player != null) {
                        player.setEndTime(mediaInfo.endTimeUs);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Always posted, because progress callbacks come from the player and not from a view.
     */
    private void updatePlayhead(long timeUs, long totalUs) {
        runOnUiThread(() -> movePlayheadUi(timeUs, totalUs));
    }

    /**
     * On a 900px strip at left 90, 10s of 30s puts the playhead at 300+90=390. The label sits 3px
     * left of it and shows whole seconds, truncated.
     */
    private void movePlayheadUi(long timeUs, long totalUs) {
        int xOffset = (int) (framesPanel.getWidth() * (timeUs * 1f / totalUs));
        xOffset += framesPanel.getLeft();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playPoleIv.getLayoutParams();
        params.leftMargin = xOffset;
        playPoleIv.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) timeTv.getLayoutParams();
        params.leftMargin = Math.max(0, xOffset - 3);
        timeTv.setLayoutParams(params);
        timeTv.setText(timeUs / 1000_000 + "s");
    }

    /**
     * Both the handle image and its companion view take the same listener, so dragging either
     * moves the handle.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLeftHandleTouch() {
        leftPoleIv.setOnTouchListener(leftTouchListener);
        leftPoleIv1.setOnTouchListener(leftTouchListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRightHandleTouch() {
        rightPoleIv.setOnTouchListener(rightTouchListener);
        rightPoleIv1.setOnTouchListener(rightTouchListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindFramesTouch() {
        framesPanel.setOnTouchListener((v, event) -> {
            if (player == null || !ready) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    // The X within the panel is divided by the panel width, so the seek matches
                    // the playhead, which movePlayheadUi places at the panel's left plus offset.
                    float percentOffset = event.getX() * 1f / framesPanel.getWidth();
                    seekTimeUs = (long) (percentOffset * durationUs);
                    updatePlayhead(seekTimeUs, durationUs);
                    break;
                // Intermediate seeks pass false while the finger moves. The playhead is moved
                // directly, without waiting for progress callbacks.
                case MotionEvent.ACTION_MOVE:
                    percentOffset = event.getX() * 1f / framesPanel.getWidth();
                    seekTimeUs = (long) (percentOffset * durationUs);
                    player.seekTo(seekTimeUs, false);
                    updatePlayhead(seekTimeUs, durationUs);
                    break;
                // cancelSeek runs before the final seek with true. Intermediate MOVE seeks pass
                // false.
                case MotionEvent.ACTION_UP:
                    player.cancelSeek();
                    player.seekTo(seekTimeUs, true);
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    /**
     * Offset of the segment's left from the strip's left, less the 1dp overlap, as a share of the
     * strip times duration, clamped at 0. Segment left 390, strip left 90, offset 3, width 900 and
     * a 30s clip give 9.9s.
     */
    private long getStartTimeUs() {
        return Math.max((long) (((segmentView.getLeft() - framesPanel.getLeft() - handleOffset) * 1f
                / framesPanel.getWidth()) * durationUs), 0L);
    }

    /**
     * Gap between the segment's right and the strip's right, less the overlap, subtracted from the
     * full duration. A gap of 90-3=87 on a 900px strip of 30s gives about 27.1s, capped at
     * duration.
     */
    private long getEndTimeUs() {
        float endPercent = (framesPanel.getRight() - segmentView.getRight() - handleOffset) * 1f
                / framesPanel.getWidth();
        return Math.min((long) (durationUs - endPercent * durationUs), durationUs);
    }

    /**
     * Recomputes both ends from the layout and writes them to mediaInfo and the player's trim
     * range before starting. The player seeks back to the start when its position is on or outside
     * either end.
     */
    private void startSelectionPlayback() {
        if (!ready || player == null || isFinishingOrDestroyed()) {
            return;
        }
        long start = getStartTimeUs();
        endTimeUs = getEndTimeUs();
        mediaInfo.startTimeUs = start;
        mediaInfo.endTimeUs = endTimeUs;
        player.setTrimRange(start ,endTimeUs);
        if (player.getCurrentTimeUs() <= start
                ||player.getCurrentTimeUs() >= endTimeUs) {
            player.seekFrame(start);
        }
        player.startPlayback();
        paused = false;
        playIv.setImageResource(R.drawable.bottom_play2);
    }

    /**
     * Setting paused first stops the playhead from moving under a drag that follows.
     */
    private void pausePlayback() {
        if (player == null) {
            return;
        }
        paused = true;
        player.stopPlayback();
        playIv.setImageResource(R.drawable.bottom_play1);
    }

    /**
     * Taps within 300 ms of the last accepted tap are ignored. The time is recorded only once the
     * player exists.
     */
    private long lastClickTime = 0L;
    @OnClick(R.id.iv_play)
    void clickPlay() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 300L) {
            return;
        }
        if (player == null) {
            return;
        }
        lastClickTime = currentTime;
        // isDecoding serves as the playing state, so the same button toggles pause and play.
        if (player.isDecoding()) {
            pausePlayback();
        } else {
            startSelectionPlayback();
        }
    }
    @OnClick(R.id.iv_rotate)
    void clickRotate() {
        if (player == null || !ready) {
            return;
        }
        // Cycles 0, 90, 180, 270 and back to 0. At 90 and 270 the player-reported size is swapped
        // before the surface is relaid.
        rotation = (rotation + 90) % 360;
        int width = videoWidth;
        int height = videoHeight;
        if (rotation == 90 || rotation == 270) {
            width = videoHeight;
            height = videoWidth;
        }

        layoutVideoSurface(width, height);
        player.setRotation(rotation);
        mediaInfo.rotation = rotation;

        if (!player.isDecoding() && mediaInfo.getSizeRatio() == 1.0f) {
            player.releaseAsync();
        }

        AnalyticsHelper.logUserProperty("相册_裁剪点击旋转", "1.9.4");
    }

    private void loadFramesIfNeeded() {
        if (framesPanel.getChildCount() > 0) {
            return;
        }
        ThreadUtil.runInBackground(this::extractFrames);
    }

    /**
     * Runs in the background. It takes 15 frames at duration*i/16 for i=1..15, leaving out both
     * ends, so a 32s clip yields frames at 2s, 4s, and so on up to 30s. The bitmap is at least
     * 60x80, while each view is laid out at strip width/15.
     */
    private void extractFrames() {
        int screenWidth = framesPanel.getWidth();
        float singleFrameWidth = screenWidth * 1f / 15;
        float gapTimeUs = (float) durationUs * 1 / 16;

        int frameWidth = Math.max(60, (int) Math.ceil(singleFrameWidth));
        int frameHeight = Math.max(80, framesPanel.getHeight());
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // If the source cannot be opened, the retriever is released and the strip stays empty.
            retriever.setDataSource(mediaInfo.mediaPath);
        } catch (Exception e) {
            e.printStackTrace();
            if (retriever != null) {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
            return;
        }

        // The loop stops at the first null frame or once the activity is finishing, so the strip
        // can end up with fewer than 15 thumbnails.
        for (int i = 1; i < 16; i++) {
            if (isFinishingOrDestroyed()) {
                break;
            }
            // Option 0 is OPTION_PREVIOUS_SYNC: the sync frame at or before each time.
            Bitmap bitmap = retriever.getFrameAtTime((long) (gapTimeUs * i), 0);
            if (bitmap == null || isFinishingOrDestroyed() || bitmap.isRecycled()) {
                break;
            }
            // The frame is stretched into an RGB_565 bitmap of the thumbnail size whatever its
            // aspect, and the full-size frame is recycled straight away.
            Bitmap thumb = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
            if (thumb.isRecycled()) {
                break;
            }
            Canvas canvas = new Canvas(thumb);
            if (bitmap.isRecycled()) {
                break;
            }
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, frameWidth, frameHeight), null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (isFinishingOrDestroyed()) {
                break;
            }
            // Each thumbnail is posted as soon as it is ready, so the strip fills left to right in
            // time order.
            runOnUiThread(() -> onFrameExtracted(thumb, singleFrameWidth));
        }
        try { retriever.release(); } catch (java.io.IOException ignored) { }
    }

    private void onFrameExtracted(Bitmap thumb, float frameWidth) {
        addFrameView(thumb, frameWidth);
    }

    /**
     * The view's width is singleFrameWidth truncated, its height matches the strip, and
     * CENTER_CROP trims the stretched bitmap to fit.
     */
    private void addFrameView(Bitmap thumb, float frameWidth) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (framesPanel == null) {
            return;
        }
        framesPanel.addView(iv, new LinearLayout.LayoutParams((int) frameWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        if (thumb != null && !thumb.isRecycled()) {
            iv.setImageBitmap(thumb);
        }
    }

    /**
     * The Done button is disabled before the checks. Only the too-short path turns it back on
     * here, while the export path relies on its callbacks or on cancel.
     */
    @OnClick(R.id.iv_done)
    void clickDone() {
        if (!ready) {
            return;
        }
        setProcessing(true);

        // The same one-second minimum the handle drags keep.
        if (mediaInfo.endTimeUs - mediaInfo.startTimeUs < 1000_000) {
            ToastUtil.showShort(getString(R.string.segment_too_short));
            setProcessing(false);
            return;
        }

        if (isSpecialDevice()) {
            scheduleExport();
            return;
        }

        proceedToEdit();
        AnalyticsHelper.logEvent("相册_视频裁剪完成");
        if (mediaInfo.isCut()) {
            AnalyticsHelper.logUserProperty("相册_视频进行了裁剪", "1.9.4");
        }
        if (mediaInfo.rotation != 0) {
            AnalyticsHelper.logUserProperty("相册_裁剪旋转完成", "1.9.4");
        }
    }
    /**
     * Releases the player before launching the editor. A failing startActivity is swallowed, and
     * this activity finishes either way.
     */
    private void proceedToEdit() {
        releasePlayer();

        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("mediaInfo", mediaInfo);
        intent.putExtra("fromAlbum", true);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {

        }
        finish();
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        finish();
        AnalyticsHelper.logUserProperty("相册_裁剪页面返回", "1.9.4");
    }

    @Override
    public void onBackPressed() {
        // Ignored while the activity is already finishing, so clickBack does not log or finish
        // twice.
        if (isFinishingOrDestroyed()) {
            return;
        }
        clickBack();
    }

    /**
     * releasePlayer runs only once because of the released flag, so leaving through proceedToEdit
     * and then being destroyed releases the player a single time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    // 720/1080 videos on devices from the configured model list are re-encoded before editing
    private boolean isSpecialDevice() {
        if (videoWidth != 720 && videoWidth != 1080
                && videoHeight != 1080) {
            return false;
        }
        if (phoneModels == null) {
            loadPhoneModels();
        }
        if (phoneModels == null) {
            return false;
        }
        for (PhoneModel phoneModel : phoneModels) {
            if (phoneModel.deviceModel.startsWith(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Integer 3/4 scaling, e.g. 1920x1080 becomes 1440x810 and 1279 becomes 959.
     */
    public Size getCropSize() {
        int cropSizeWidth = videoWidth;
        int cropSizeHeight = videoHeight;

        cropSizeWidth = cropSizeWidth * 3 / 4;
        cropSizeHeight = cropSizeHeight * 3 / 4;

        return new Size(cropSizeWidth, cropSizeHeight);
    }

    /**
     * Pauses, then starts the export 200 ms later on the view's queue. The activity is rechecked
     * at that point because it may have closed.
     */
    private void scheduleExport() {
        if (segmentView == null) {
            setProcessing(false);
            return;
        }
        pausePlayback();
        segmentView.postDelayed(() -> {
            runExportIfActive();
        }, 200);
    }

    private void runExportIfActive() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        exportSegment();
    }

    /**
     * mediaInfo becomes a copy whose path is the temp output. For 90 and 270 the crop size is
     * swapped and the rotation cleared on that copy.
     */
    private void exportSegment() {
        String tempPath = MediaFiles.createTempVideoPath();
        mediaInfo = mediaInfo.instanceCopy();
        mediaInfo.mediaPath = tempPath;
        Size size = getCropSize();
        if (rotation == 90 || rotation == 270) {
            int temp = size.width;
            size.width = size.height;
            size.height = temp;
            mediaInfo.rotation = 0;
        }
        // segment describes the exported file: a 5s to 20s selection becomes a 0 to 15s clip at
        // the crop size with no rotation. It replaces mediaInfo only on success.
        MediaInfo segment = mediaInfo.instanceCopy();
        segment.startTimeUs = 0;
        segment.endTimeUs = mediaInfo.endTimeUs - mediaInfo.startTimeUs;
        segment.durationUs = segment.endTimeUs;
        segment.rotation = 0;
        segment.width = size.width;
        segment.height = size.height;

        ExportDrawer exportDrawer = new ExportDrawer(player);
        exportDrawer.startExport(mediaInfo, tempPath, size.width, size.height);
        exportDrawer.setCallback(new ExportDrawer.ExportCallback() {
            @Override
            public void onExportProgress(long currentTimeUs, long currentFrame, long startTimeUs, long endTimeUs) {
                // A 5s to 20s export at 12.5s reports 50. Only multiples of 5 update the dialog.
                int progress = (int) ((currentTimeUs - startTimeUs) * 1f / (endTimeUs - startTimeUs) * 100);
                if (progress % 5 == 0) {
                    showExportProgress(progress);
                }
            }

            @Override
            public void onExportSucceeded() {
                // On success, mediaInfo is swapped for the exported segment on the UI thread and
                // editing opens.
                dismissExportProgress();
                runOnUiThread(() -> applyExportResult(segment));
            }

            private void applyExportResult(MediaInfo segment) {
                mediaInfo = segment;
                proceedToEdit();
            }

            @Override
            public void onExportCodecFailed() {
                // On failure, Done is re-enabled, the player gets its decoder back and its surface
                // size reset, and the selection resumes playing.
                dismissExportProgress();
                setProcessing(false);
                resetPlayerSurface();
                runOnUiThread(this::handleCodecError);
            }

            private void handleCodecError() {
                startSelectionPlayback();
                ToastUtil.showShort("Codec create failed");
            }

            @Override
            public void onExportFailed() {
                dismissExportProgress();
                setProcessing(false);
                resetPlayerSurface();
                runOnUiThread(this::handleExportFailure);
            }

            private void handleExportFailure() {
                startSelectionPlayback();
            }

            @Override
            public void onExportCancelled() {

            }
        });
        // Creates the dialog synchronously, so it is non-null when the cancel listener is
        // attached. Cancelling stops the export and re-enables Done.
        showExportProgress(0);
        progressDialog.setOnCancelListener(dialog -> handleExportDialogCancel(exportDrawer, dialog));
        // Called only after the callback is set, so no progress or result is missed.
        exportDrawer.seekStart();
    }

    private void handleExportDialogCancel(ExportDrawer exportDrawer, DialogInterface dialog) {
        if (exportDrawer == null) {
            return;
        }
        exportDrawer.stop();
        setProcessing(false);
    }

    private void resetPlayerSurface() {
        if (player != null) {
            player.reclaimDecoder();
            player.updateSize(videoSurfaceView.getWidth(), videoSurfaceView.getHeight(), 1.0f);
        }
    }

    /**
     * The dialog is created on the calling thread, while showing and setting progress are posted
     * to the UI thread, since export callbacks call this too.
     */
    private void showExportProgress(int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setShowTip(false);
            progressDialog.setShowCancel(false);
        }
        runOnUiThread(() -> updateExportProgress(progress));
    }

    private void updateExportProgress(int progress) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setProgress(progress);
    }

    public void dismissExportProgress() {
        runOnUiThread(this::dismissDialogOnUi);
    }

    private void dismissDialogOnUi() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posted because export callbacks call it as well as the UI thread.
     */
    private void setProcessing(boolean proc) {
        runOnUiThread(() -> setDoneClickable(proc));
    }

    private void setDoneClickable(boolean processing) {
        doneIv.setClickable(!processing);
    }

    /**
     * Set before the release is queued, so a second call returns at once.
     */
    private boolean released = false;

    private void releasePlayer() {
        if (released) {
            return;
        }
        released = true;
        ThreadUtil.runInBackground(this::releasePlayerResources);
    }

    /**
     * Runs in the background. Clearing player afterwards makes the handlers that check it for null
     * return early.
     */
    private void releasePlayerResources() {
        if (player != null) {
            player.stopPlayback();
            player.release();
            player = null;
        }
    }
}
