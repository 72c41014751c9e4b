/*
 * Overlay that adds a date stamp on top of the base decorations. applyEffect builds an orange
 * TextView near the bottom-left, rotated 90 degrees, using the effect's first font when one is
 * listed. refresh rewrites the label as yyyy.MM.dd through post, at most once per 500 ms.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.FontUtil;
import com.prilaren.indie.util.ScreenUtil;

import java.io.File;

public class LomoView1 extends EffectLayerView {
    private TextView timeText;

    public LomoView1(Context context) {
        super(context);
    }

    public LomoView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyEffect(ViewEffect viewEffect, int viewWidth, int viewHeight) {
        super.applyEffect(viewEffect, viewWidth, viewHeight);
        // The base class already returns early on null, but this check also skips creating the
        // label, leaving timeText null so refresh does nothing.
        if (viewEffect == null) {
            return;
        }

        timeText = new TextView(getContext());

        // -2 is WRAP_CONTENT; rules 9 and 12 pin the label to the left and bottom edges, offset by
        // 18dp and 100dp.
        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(9);
        params.addRule(12);
        params.addRule(17);
        params.leftMargin = ScreenUtil.dp2px(18.0f);
        params.bottomMargin = ScreenUtil.dp2px(100.0f);
        timeText.setLayoutParams(params);
        addView(timeText, params);

        // Rotation turns the label about its center after layout, so the margins above position
        // the unrotated box.
        timeText.setRotation(90.0f);
        timeText.setTextSize(12f);

        // Without a listed font, the TextView keeps its default typeface.
        Typeface typeface = null;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, viewEffect.fonts.get(0)).getPath());
            timeText.setTypeface(typeface);
        }
        int textColor = Color.parseColor("#ffa360");
        timeText.setTextColor(textColor);
    }

    @Override
    public void refresh() {
        // timeText is null until applyEffect runs with a non-null effect; posting the update runs
        // setText through the view's message queue.
        if (shouldRefresh() && timeText != null) {
            post(this::updateTime);
        }
    }

    private void updateTime() {
        timeText.setText(formatTime("yyyy.MM.dd"));
    }
}
