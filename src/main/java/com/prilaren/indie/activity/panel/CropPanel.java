/*
 * Runs EditActivity's crop panel: aspect ratio, rotate and flip, solid background colour versus
 * blurred background, and dragging or pinching the video, with each change sent to a
 * VideoPreviewer. The views are inflated from a ViewStub on the first setPanelVisible(true) call,
 * so mediaInfo must be set before then, and renderer must be set for most edits to take effect.
 * Three menu buttons switch between a ratio list, a transpose panel and a colour list; the two
 * lists share one RecyclerView, listRv. colorMode, transformed and rotation decide whether the
 * blur seek bar shows. saveCropState copies the renderer matrices and UI selections into a
 * CropSetting, and restoreCropState applies them again.
 */
package com.prilaren.indie.activity.panel;

import android.graphics.Color;
import android.opengl.Matrix;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.adapter.AnimTextColorAdapter;
import com.prilaren.indie.adapter.RatioAdapter;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.CropSetting;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.media.gl.Viewport;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.indie.view.TransformView;

public class CropPanel {

    private EditActivity activity;
    private RatioAdapter ratioAdapter;
    private AnimTextColorAdapter colorAdapter;

    private ConstraintLayout cropPanel;
    private TransformView transformView;
    private ImageView ratioMenu;
    private ImageView transposeMenu;
    private ImageView bgColorMenu;
    private ConstraintLayout transposePanel;
    private SeekBar blurSeekBar;
    private TextView rotateText;
    private TextView flipVerticalText;
    private TextView flipHorizontalText;
    private SmartRecyclerView listRv;

    /**
     * Set when a ratio other than the first is applied, or on any drag or pinch. Together with
     * rotation it decides whether the blur bar is offered.
     */
    private boolean transformed;
    /**
     * True from a ratio tap until its delayed apply finishes. isIdle reports the inverse.
     */
    private boolean busy;
    /**
     * True while a solid colour replaces the blurred background. A blur bar is never shown in this
     * mode, and applying a ratio clears it.
     */
    public boolean colorMode;
    /**
     * Clockwise quarter turns in degrees, kept to 0, 90, 180 or 270.
     */
    private int rotation;
    public RatioAdapter.Ratio selectedRatioItem;
    /**
     * Last blur seek bar progress. Dividing it by 100 and clamping at 0.2 gives the blur radius.
     */
    private int blurProgress = 50;

    public MediaInfo mediaInfo;
    public VideoPreviewer renderer;
    private Viewport frameSize;
    /**
     * Reused on each gesture event rather than allocated anew.
     */
    private float[] transformMatrix = new float[16];

    /**
     * Null until saveCropState has run, and restoreCropState does nothing while it is null.
     */
    private CropSetting cropSetting;

    public CropPanel(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs only once, because the null check on cropPanel skips it after the stub is inflated.
     * Adapters are created before the bind calls, since those attach listeners to them.
     */
    private void initCropPanel() {
        if (cropPanel != null) return;

        ((ViewStub) this.activity.findViewById(R.id.stub_panel_crop)).inflate();

        cropPanel = this.activity.findViewById(R.id.cl_crop_panel);
        transformView = this.activity.findViewById(R.id.touch_view);
        ratioMenu = this.activity.findViewById(R.id.iv_ratio_menu);
        transposeMenu = this.activity.findViewById(R.id.iv_transpose_menu);
        bgColorMenu = this.activity.findViewById(R.id.iv_bgcolor_menu);
        transposePanel = this.activity.findViewById(R.id.cl_transpose);
        blurSeekBar = this.activity.findViewById(R.id.seekbar_bg_blur);
        rotateText = this.activity.findViewById(R.id.tv_transpose_rotate);
        flipHorizontalText = this.activity.findViewById(R.id.tv_transpose_flip_horizontal);
        flipVerticalText = this.activity.findViewById(R.id.tv_transpose_flip_vertical);
        listRv = this.activity.findViewById(R.id.rv_list_crop);
        listRv.setLayoutManager(new SmoothLinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
        ((DefaultItemAnimator) listRv.getItemAnimator()).setSupportsChangeAnimations(false);
        // Position 0 is the first ratio. applyRatioItem treats position 0 as untransformed and
        // turns blur off for it unless the video is rotated.
        ratioAdapter = new RatioAdapter(mediaInfo.getSizeRatio());
        ratioAdapter.setSelectedPosition(0);
        colorAdapter = new AnimTextColorAdapter();
        colorAdapter.setColors(ConfigManager.getInstance().getAnimTextColors());

        bindRatioMenu();
        bindTransposeMenu();
        bindBgColorMenu();
        bindRatioAdapter();
        bindColorAdapter();

        bindTransformListener();
        initBlurSeekBar();
        bindRotateButton();
        bindFlipVerticalButton();
        bindFlipHorizontalButton();

    }

    public void setPanelVisible(boolean visible) {
        if (visible) {
            initCropPanel();
            cropPanel.setVisibility(View.VISIBLE);
            // Shows the ratio list on each opening unless the ratio menu is already selected, in
            // which case the click handler returns at once and the current list stays.
            ratioMenu.callOnClick();
            transformView.setVisibility(View.VISIBLE);
            // For example, rotation 90 gives 90 % 180 != 0, so the bar shows unless colorMode is
            // set. Rotation 180 with no transform leaves it hidden.
            updateBlurSeekBarVisibility((transformed || rotation % 180 != 0) && !colorMode);

            // Logs an analytics event for entering the crop panel.
            AnalyticsHelper.logEvent("功能完成_裁剪进入");
        } else {
            if (cropPanel != null) {
                cropPanel.setVisibility(View.GONE);
                transformView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the ratio list and closes the other two views; showRatioList(false) only hides the bar
     * and the shared list.
     */
    private void showRatioList(boolean show) {
        if (show) {
            showTransposePanel(false);
            showColorList(false);
            listRv.setAdapter(ratioAdapter);
            listRv.scrollToPosition(ratioAdapter.getSelectedPosition());
            updateBlurSeekBarVisibility((transformed || rotation % 180 != 0) && !colorMode);
        } else {
            // Hides the bar directly, without updateBlurSeekBarVisibility, so its enabled state
            // and blurProgress stay as they are.
            blurSeekBar.setVisibility(View.GONE);
        }
        listRv.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showTransposePanel(boolean show) {
        if (show) {
            showRatioList(false);
            showColorList(false);
        }
        transposePanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the colour list and closes the other two views. It swaps the adapter on the shared
     * RecyclerView, so only one of the two lists can be on screen at a time.
     */
    private void showColorList(boolean show) {
        if (show) {
            showRatioList(false);
            showTransposePanel(false);
            listRv.setAdapter(colorAdapter);
            listRv.scrollToPosition(colorAdapter.getSelectedPosition());
        }
        listRv.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void resetMenuSelection() {
        ratioMenu.setSelected(false);
        transposeMenu.setSelected(false);
        bgColorMenu.setSelected(false);
    }

    private void bindRatioMenu() {
        ratioMenu.setOnClickListener(this::onRatioMenuClick);
    }

    private void onRatioMenuClick(View view) {
        // Tapping the menu that is already active does nothing, which avoids resetting the adapter
        // and scroll position.
        if (ratioMenu.isSelected()) return;

        resetMenuSelection();
        ratioMenu.setSelected(true);
        showRatioList(true);
    }

    private void bindTransposeMenu() {
        transposeMenu.setOnClickListener(this::onTransposeMenuClick);
    }

    private void onTransposeMenuClick(View view) {
        if (transposeMenu.isSelected()) return;

        resetMenuSelection();
        transposeMenu.setSelected(true);
        showTransposePanel(true);
    }

    private void bindBgColorMenu() {
        bgColorMenu.setOnClickListener(this::onBgColorMenuClick);
    }

    private void onBgColorMenuClick(View view) {
        if (bgColorMenu.isSelected()) return;

        resetMenuSelection();
        bgColorMenu.setSelected(true);
        showColorList(true);
    }

    private void bindRatioAdapter() {
        ratioAdapter.setListener(this::onRatioItemSelected);
    }

    private void bindColorAdapter() {
        colorAdapter.setOnSelectListener(this::onColorSelected);
    }

    /**
     * Switches the background from blur to a solid colour at full strength, 1f. The colour is
     * undone only by applying a ratio, which also clears colorMode.
     */
    private void onColorSelected(int position, AnimTextColor item) {
        listRv.scrollToCenter(position);

        renderer.setBlurEnabled(false);
        renderer.setColorAdjustment(Color.parseColor(item.colorStr), 1f);
        colorMode = true;
    }

    private void bindRotateButton() {
        rotateText.setOnClickListener(this::onRotateClick);
    }

    /**
     * The rotation wraps, for example 270 + 90 = 360 % 360 = 0. Blur is turned back on after a
     * turn unless a colour background is active.
     */
    private void onRotateClick(View view) {
        if (renderer == null) return;

        clearTransformSelection();
        rotateText.setSelected(true);
        rotation += 90;
        rotation %= 360;
        renderer.setRotation(rotation);
        renderer.setBlurEnabled(!colorMode);
    }

    private void bindFlipVerticalButton() {
        flipVerticalText.setOnClickListener(this::onFlipVerticalClick);
    }

    /**
     * The flip itself is held in the renderer's flip matrix. Here only the button highlights are
     * reset, with this button marked afterwards.
     */
    private void onFlipVerticalClick(View view) {
        if (renderer == null) return;

        renderer.flipVertical();
        clearTransformSelection();
        flipVerticalText.setSelected(!flipVerticalText.isSelected());
    }

    private void bindFlipHorizontalButton() {
        flipHorizontalText.setOnClickListener(this::onFlipHorizontalClick);
    }

    private void onFlipHorizontalClick(View view) {
        if (renderer == null) return;

        renderer.flipHorizontal();
        clearTransformSelection();
        flipHorizontalText.setSelected(!flipHorizontalText.isSelected());
    }

    private void clearTransformSelection() {
        flipHorizontalText.setSelected(false);
        flipVerticalText.setSelected(false);
        rotateText.setSelected(false);
    }

    /**
     * Returns false, rejecting the choice, when a needed object is missing or the activity's mask
     * animation is still running. Masks are laid out at once, while the video layout and renderer
     * changes wait 50 ms on the main thread. busy stays true until then.
     */
    private boolean onRatioItemSelected(int position, RatioAdapter.Ratio item) {
        if (item == null) return false;
        if (this.activity == null) return false;
        if (blurSeekBar == null) return false;
        if (renderer == null) return false;
        if (activity.maskAnimating) return false;

        busy = true;
        selectedRatioItem = item;
        listRv.scrollToCenter(position);
        activity.layoutMaskViews(item.ratio);
        ThreadUtil.runOnMainThreadDelayed(() -> applyRatioItem(item, position), 50L);
        return true;
    }

    private void applyRatioItem(RatioAdapter.Ratio item, int position) {
        // If the activity is finishing, the apply is skipped and busy is left true.
        if (activity.isFinishingOrDestroyed()) return;

        activity.layoutVideoViews(item.ratio, mediaInfo.getSizeRatio());
        // Blur is on for any ratio but the first, or for any rotation. For example, position 0
        // with rotation 90 still blurs.
        renderer.setBlurEnabled(position != 0 || rotation != 0);
        // For example, a saved progress of 10 gives 0.1, which is raised to the 0.2 minimum.
        renderer.setBlurRadius(Math.max(0.2f, blurProgress / 100f));
        // Strength 0 removes any colour background, and the selection of -1 clears the colour
        // highlight to match.
        renderer.setColorAdjustment(0, 0f);
        colorAdapter.setSelectedPosition(-1);
        updateBlurSeekBarVisibility(position != 0 || rotation != 0);
        colorMode = false;
        transformed = position != 0;
        busy = false;
    }

    private void bindTransformListener() {
        transformView.setChangeListener(new TransformView.ChangeListener() {
            @Override
            public void onTransform(float xOffset, float yOffset, float scaleDiff, float rotationDiff) {
                if (renderer == null) return;

                frameSize = renderer.getDrawViewport();
                if (frameSize == null) return;

                // Screen pixel offsets are divided by the drawn viewport size and scaled by 1.6. y
                // is negated because screen y grows downward while GL y grows upward. For example,
                // a 100 px drag on an 800 px wide frame gives tx = 0.2.
                float tx = 1.6f * xOffset / frameSize.width;
                float ty = -1.6f * yOffset / frameSize.height;
                // For example, a scaleDiff of 0.5 gives scale 1.3, and a negative diff shrinks the
                // frame.
                float scale = 1 + scaleDiff * 0.6f;

                // A fresh delta matrix is built on each event as translate followed by scale, then
                // handed to the renderer.
                Matrix.setIdentityM(transformMatrix, 0);
                Matrix.translateM(transformMatrix, 0, tx, ty, 0f);
                Matrix.scaleM(transformMatrix, 0, scale, scale, 1f);
                renderer.multiplyDisplayMatrix(transformMatrix);
                transformed = true;

                // 做变换后，显示模糊调节
                if (!colorMode && !blurSeekBar.isEnabled()) {
                    updateBlurSeekBarVisibility(true);
                    renderer.setBlurEnabled(!colorMode);
                }

            }
        });
    }

    private void initBlurSeekBar() {
        // Start value 50 maps to radius 0.5, matching the default of blurProgress.
        blurSeekBar.setProgress(50);
        if (renderer != null) {
            renderer.setBlurRadius(0.5f);
        }
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so the setProgress calls in this class neither send a
                // radius nor overwrite blurProgress.
                if (renderer != null && fromUser) {
                    // 模糊最小为 0.2
                    float blur = Math.max(0.2f, progress / 100f);
                    renderer.setBlurRadius(blur);
                    blurProgress = progress;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // 控制底部模糊seekbar的显示与隐藏
    private void updateBlurSeekBarVisibility(boolean show) {
        // Progress is saved only while the bar is enabled. INVISIBLE keeps its layout space.
        if (!show && blurSeekBar.isEnabled()) {
            blurProgress = blurSeekBar.getProgress();
            blurSeekBar.setEnabled(false);
            // 隐藏
            blurSeekBar.setVisibility(View.INVISIBLE);
        } else if (show) {
            blurSeekBar.setEnabled(true);
            blurSeekBar.setVisibility(View.VISIBLE);
            // This setProgress is not fromUser, so the listener ignores it and the renderer radius
            // is not changed here.
            blurSeekBar.setProgress(blurProgress);
        }
    }

    /**
     * Does nothing until the panel has been inflated. The matrices are stored as null when there
     * is no renderer.
     */
    public void saveCropState() {
        if (cropPanel == null) return;

        cropSetting = new CropSetting();
        cropSetting.lastVideoVertexMatrix = renderer != null ? renderer.getDisplayMatrix() : null;
        cropSetting.lastVideoFormatMatrix = renderer != null ? renderer.getFlipMatrix() : null;
        cropSetting.lastRatio = activity.getVideoRatio();
        cropSetting.lastBlurProgress = blurSeekBar.getProgress();
        cropSetting.lastColor = colorAdapter.getSelectedItem();
        cropSetting.rotateSelected = rotateText.isSelected();
        cropSetting.verticalFlipSelected = flipVerticalText.isSelected();
        cropSetting.horizontalFlipSelected = flipHorizontalText.isSelected();
    }

    /**
     * Needs a live activity, renderer, mediaInfo and an earlier saveCropState. Colour strength
     * comes from the current colorMode rather than from the snapshot, and black is used when no
     * colour was saved.
     */
    public void restoreCropState() {
        if (activity == null || activity.isFinishingOrDestroyed()) return;
        if (renderer == null || mediaInfo == null) return;
        if (cropSetting == null) return;

        renderer.setDisplayMatrix(cropSetting.lastVideoVertexMatrix);
        renderer.setFlipMatrix(cropSetting.lastVideoFormatMatrix);
        int lastColor = Color.BLACK;
        if (cropSetting.lastColor != null) {
            lastColor = Color.parseColor(cropSetting.lastColor.colorStr);
        }
        renderer.setColorAdjustment(lastColor, colorMode ? 1f : 0f);
        renderer.setBlurRadius(Math.max(0.2f, cropSetting.lastBlurProgress / 100f));
        blurSeekBar.setProgress(cropSetting.lastBlurProgress);
        // Picks the ratio item within 0.01 of the saved ratio, since a float ratio may not match
        // exactly.
        ratioAdapter.selectByRatio(cropSetting.lastRatio, 0.01f);
        colorAdapter.setSelectedItem(cropSetting.lastColor);
        rotateText.setSelected(cropSetting.rotateSelected);
        flipVerticalText.setSelected(cropSetting.verticalFlipSelected);
        flipHorizontalText.setSelected(cropSetting.horizontalFlipSelected);
        activity.layoutVideoViews(cropSetting.lastRatio, mediaInfo.getSizeRatio());
    }

    public boolean isIdle() {
        return !busy;
    }

}
