/*
 * Overlay that adds a small orange date label near the bottom-right corner, on top of the base
 * decorations. applyEffect builds the label once, using the effect's first font when one is
 * listed. refresh posts an update with a primed-year pattern at most once per 500 ms, and skips
 * while the label doesn't exist.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.FontUtil;
import com.prilaren.indie.util.ScreenUtil;

import java.io.File;

public class LomoView2 extends EffectLayerView {
    private TextView timeText;

    public LomoView2(Context context) {
        super(context);
    }

    public LomoView2(Context context, AttributeSet attrs) {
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
        if (viewEffect == null) {
            // Returning here leaves timeText null, which makes refresh a no-op for a null effect.
            return;
        }

        timeText = new TextView(getContext());
        // 8dp, converted with dp2px and passed as pixels.
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dp2px(8.0f));
        int textColor = Color.parseColor("#ff914f");
        timeText.setTextColor(textColor);
        // With no listed font, setTypeface is never called, so the label keeps its default face.
        Typeface typeface = null;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, viewEffect.fonts.get(0)).getPath());
            timeText.setTypeface(typeface);
        }

        LayoutParams params = new LayoutParams(-2, -2);
        // Rules 11 and 12 are ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM, so the 20dp and 30dp
        // margins count from the right and bottom edges.
        params.addRule(11);
        params.addRule(12);
        params.addRule(17);
        params.rightMargin = ScreenUtil.dp2px(20.0f);
        params.bottomMargin = ScreenUtil.dp2px(30.0f);
        timeText.setLayoutParams(params);
        addView(timeText, params);
    }

    @Override
    public void refresh() {
        // Posting the update runs setText through the view's message queue rather than inside the
        // caller.
        if (shouldRefresh() && timeText != null) {
            post(this::updateTime);
        }
    }

    private void updateTime() {
        // The ′ marks and spaces are not pattern letters, so SimpleDateFormat prints them as they
        // are. yy gives a two-digit year and MM and dd zero-padded month and day, e.g. month 3
        // shows as 03, and the result starts with a space.
        timeText.setText(formatTime(" ′yy ′MM ′dd"));
    }
}
