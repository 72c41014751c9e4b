/*
 * Shows a non-cancelable guide overlay that centres a ripple view, and an optional small
 * thumbnail, on an anchor point. setAnchor and setImagePath only store values. setupViews reads
 * imagePath during onCreate, and the two positioning callbacks read the anchor later, so both
 * setters must be called before the dialog is first shown. The Done button and detaching from the
 * window both dismiss the dialog.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.view.GuideRippleView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;

public class GuideDialog extends BaseDialog {
    private int anchorIndex;
    private int anchorX;
    private int anchorY;

    private String imagePath;

    public GuideDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        setCancelable(false);
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.tv_done).setOnClickListener(this::onDoneClick);

        GuideRippleView rippleView = findViewById(R.id.view_guid_ripple);
        // The position is applied in a posted callback so that getWidth and getHeight hold
        // measured sizes; centring needs those sizes.
        rippleView.post(() -> positionRipple(rippleView));

        RoundedImageView iv = findViewById(R.id.iv_guid_gallery);
        iv.setCornerRadius(ScreenUtil.dp2px(4f));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        // The image is restyled, resized to 22dp and loaded only when the path is non-empty and
        // the file exists. Otherwise the view keeps its layout size but is still positioned below.
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            iv.setBorderWidth((float) ScreenUtil.dp2px(2f));
            iv.setBorderColor(0xFFFFFFFF);
            layoutParams.width = ScreenUtil.dp2px(22f);
            layoutParams.height = ScreenUtil.dp2px(22f);
            iv.setLayoutParams(layoutParams);
            try {
                Glide.with(getContext())
                        .load(imagePath)
                        .into(iv);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The same layoutParams object that was resized above gets the margins, so the size and
        // the position are applied together.
        iv.post(() -> positionImage(iv, layoutParams));
    }

    private void onDoneClick(View v) {
        dismiss();
    }

    private void positionRipple(GuideRippleView rippleView) {
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) rippleView.getLayoutParams();
        // The margins put the view's centre on the anchor. For example, anchorX 300 with a width
        // of 100 gives a leftMargin of 250.
        l.leftMargin = (int) (anchorX - rippleView.getWidth() / 2f);
        l.topMargin = (int) (anchorY - rippleView.getHeight() / 2f);
        rippleView.setLayoutParams(l);
        rippleView.setVisibility(View.VISIBLE);
    }

    private void positionImage(RoundedImageView iv, RelativeLayout.LayoutParams layoutParams) {
        if (iv == null) return;
        layoutParams.leftMargin = (int) (anchorX - iv.getWidth() / 2f);
        layoutParams.topMargin = (int) (anchorY - iv.getHeight() / 2f);
        iv.setLayoutParams(layoutParams);
        iv.setVisibility(View.VISIBLE);
    }

    public GuideDialog setAnchor(int index, int x, int y) {
        anchorIndex = index;
        anchorX = x;
        anchorY = y;
        return this;
    }

    public GuideDialog setImagePath(String path) {
        this.imagePath = path;
        return this;
    }

    @Override
    public void onDetachedFromWindow() {
        // The dialog is dismissed whenever its window detaches, before the superclass handles the
        // detach.
        dismiss();
        super.onDetachedFromWindow();
    }
}
