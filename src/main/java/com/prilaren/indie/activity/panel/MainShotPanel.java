/*
 * Shows a captured photo as an overlay inside the given container and lets the user discard it,
 * confirm it, or open it for editing. onShotTaken inflates the layout once, keeps the shot, builds
 * a watermarked copy when a usable watermark is passed, and adds the overlay. Delete only removes
 * the overlay. Done writes the bitmaps to temp files, copies one of them to a new DCIM path, hands
 * the resulting SavedMedia to the activity and then recycles both bitmaps. Edit writes the same
 * files and passes the unwatermarked path to the activity. After done, or after an edit that
 * succeeds, edit and done stay unclickable until enableButtons is called.
 */
package com.prilaren.indie.activity.panel;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.utils.FileUtil2;

import java.io.File;

public class MainShotPanel {

    //views
    private RelativeLayout container;
    /**
     * Set on the first initViews call so the layout is inflated and the buttons are bound only
     * once, however many shots arrive.
     */
    private boolean inflated;
    private RelativeLayout shotLayout;
    private ImageView pictureView;
    private ImageView deleteButton;
    private ImageView doneButton;
    private ImageView editButton;

    /**
     * Held from onShotTaken until releaseBitmaps recycles it; createSavedMedia reads it when the
     * user confirms or edits.
     */
    private Bitmap shotBitmap;
    /**
     * Null when onShotTaken got no usable watermark.
     */
    private Bitmap watermarkBitmap;

    /**
     * detach sets this to null; confirmShot then skips opening the save screen.
     */
    public MainActivity activity;


    public MainShotPanel(MainActivity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
    }

    private void initViews() {
        if (inflated) {
            return;
        }
        inflated = true;
        // attachToRoot is false, so the overlay only appears once showShot adds it to the
        // container.
        shotLayout = (RelativeLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.panel_main_shot, container, false);
        pictureView = shotLayout.findViewById(R.id.iv_picture);
        deleteButton = shotLayout.findViewById(R.id.iv_photo_delete);
        doneButton = shotLayout.findViewById(R.id.iv_photo_done);
        editButton = shotLayout.findViewById(R.id.iv_shot_edit);
        bindDeleteButton();
        bindDoneButton();
        bindEditButton();
    }

    private void showShot() {
        // Removing first means a second shot does not add a view that already has a parent, which
        // addView rejects with an exception. removeView on a view that is not in the container
        // does nothing.
        container.removeView(shotLayout);
        container.addView(shotLayout);
        AnalyticsHelper.logEvent("拍照_完成");
    }

    private void hideShot() {
        container.removeView(shotLayout);
    }

    public void onShotTaken(Bitmap shot, Bitmap watermark) {
        initViews();
        // With a null or recycled shot, the views are still inflated but nothing is shown and the
        // earlier bitmaps are kept.
        if (shot == null || shot.isRecycled()) {
            return;
        }
        // The watermarked copy is made only for a usable watermark. Otherwise any earlier
        // watermarkBitmap is cleared.
        if (watermark != null && !watermark.isRecycled()) {
            watermarkBitmap = BitmapUtil.overlayBitmap(shot, watermark);
        } else {
            watermarkBitmap = null;
        }
        pictureView.setImageBitmap(shot);
        shotBitmap = shot;
        showShot();
    }

    private void bindDeleteButton() {
        deleteButton.setOnClickListener(this::onDeleteClick);
    }

    private void onDeleteClick(View v) {
        // Only the overlay goes away; shotBitmap and watermarkBitmap stay held.
        pictureView.setImageDrawable(null);
        hideShot();
        AnalyticsHelper.logUserProperty("拍照_中间页_返回", "1.9.4");
    }

    private void bindDoneButton() {
        doneButton.setOnClickListener(this::onDoneClick);
    }

    private void onDoneClick(View v) {
        // Edit and done are blocked, so a second tap does nothing while this runs.
        setButtonsBlocked(true);
        pictureView.setImageDrawable(null);
        hideShot();
        // confirmShot has to run before releaseBitmaps, because createSavedMedia reads both
        // bitmaps.
        confirmShot();
        releaseBitmaps();
    }

    private void confirmShot() {
        SavedMedia sm = createSavedMedia();
        if (sm != null && activity != null) {
            replaceMediaFile(sm);
            activity.openSaveActivity(sm);
            activity.trackShootFinish();
            AnalyticsHelper.logUserProperty("拍照_中间页_确定", "2.1.0");
        }
    }

    /**
     * A pro user's unwatermarked file is copied to the new DCIM path; everyone else gets the
     * watermarked one. Example: a non-pro shot taken without a watermark has both fields on the
     * same temp file, and only hasWatermarkMedia is moved to the DCIM path.
     */
    private void replaceMediaFile(SavedMedia sm) {
        if (sm == null) {
            return;
        }
        String newPath = MediaFiles.newDcimImagePath();
        String copy;
        if (BillingManager.proUnlocked) {
            copy = sm.noWatermarkMedia;
            sm.noWatermarkMedia = newPath;
        } else {
            copy = sm.hasWatermarkMedia;
            sm.hasWatermarkMedia = newPath;
        }

        FileUtil2.copyFile(copy,newPath);
    }

    /**
     * The shot is written once and that temp path fills both fields. Only a non-pro user with a
     * live watermark bitmap gets a second file for hasWatermarkMedia. A missing bitmap or a null
     * temp path shows a toast and returns null.
     */
    private SavedMedia createSavedMedia() {
        if (shotBitmap == null || shotBitmap.isRecycled()) {
            ToastUtil.showShort(activity.getString(R.string.image_not_exsit));
            return null;
        }
        SavedMedia sm = new SavedMedia();
        sm.setVideo(false);
        String noWm = MediaFiles.newTempImagePath();
        if (noWm == null) {
            ToastUtil.showShort("File create failed");
            return null;
        }
        BitmapUtil.saveBitmap(shotBitmap, noWm);
        sm.setNoWatermarkMedia(noWm);
        sm.setHasWatermarkMedia(noWm);
        sm.width = shotBitmap.getWidth();
        sm.height = shotBitmap.getHeight();
        if (!BillingManager.proUnlocked && watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            String wm = MediaFiles.newTempImagePath();
            BitmapUtil.saveBitmap(watermarkBitmap, wm);
            sm.setHasWatermarkMedia(wm);
        }
        return sm;
    }

    private void bindEditButton() {
        editButton.setOnClickListener(this::onEditClick);
    }

    private void onEditClick(View v) {
        // Each failure path below unblocks the buttons again; on success they stay blocked until
        // enableButtons.
        setButtonsBlocked(true);
        SavedMedia sm = createSavedMedia();
        if (sm == null) {
            setButtonsBlocked(false);
            return;
        }
        String path = sm.noWatermarkMedia;
        File file = new File(path);
        if (!file.exists()) {
            ToastUtil.showShort("The file is not exist");
            setButtonsBlocked(false);
            return;
        }
        activity.trackShootFinish();
        activity.onMediaPicked(MediaType2.IMAGE, path,1);
        AnalyticsHelper.logEvent("拍照_编辑");

    }

    public void releaseBitmaps() {
        // A field is cleared only when this method recycles it; a bitmap that is already recycled
        // stays referenced.
        if (shotBitmap != null && !shotBitmap.isRecycled()) {
            shotBitmap.recycle();
            shotBitmap = null;
        }
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            watermarkBitmap.recycle();
            watermarkBitmap = null;
        }
    }

    private void setButtonsBlocked(boolean blocked) {
        // editButton is null only before initViews, and doneButton is assigned alongside it, so
        // this one check covers both.
        if (editButton == null) {
            return;
        }
        editButton.setClickable(!blocked);
        doneButton.setClickable(!blocked);
    }

    public void enableButtons() {
        setButtonsBlocked(false);
    }

    public void detach() {
        activity = null;
    }
}
