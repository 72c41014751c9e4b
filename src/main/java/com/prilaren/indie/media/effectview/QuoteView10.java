/*
 * Overlay showing a large HH:mm clock at the top-right. After a 200 ms delay, it adds a fixed
 * italic caption and an AM/PM label, placed from the clock's position and size. Both delayed
 * labels share the clock's color and typeface. refresh updates only once both timeText and
 * amPmText exist, rewriting both at most every 500 ms.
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

import java.io.File;

public class QuoteView10 extends EffectLayerView {
    private TextView timeText;
    private TextView amPmText;

    public QuoteView10(Context context) {
        super(context);
    }

    public QuoteView10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyEffect(ViewEffect viewEffect, int viewWidth, int viewHeight) {
        super.applyEffect(viewEffect, viewWidth, viewHeight);
        if (viewEffect == null) {
            return;
        }

        timeText = new TextView(getContext());
        // One-argument setTextSize takes sp, so the size scales with the width passed in: a
        // 1080-wide view gives 54sp.
        timeText.setTextSize(viewWidth * 0.05f);
        int textColor = Color.parseColor("#b42a4d");
        timeText.setTextColor(textColor);

        Typeface typeface = Typeface.DEFAULT;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, viewEffect.fonts.get(0)).getPath());
        }
        timeText.setTypeface(typeface);

        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(10);
        params.addRule(11);
        params.addRule(17);
        // Margins are fractions of the view size, e.g. a width of 1080 gives a right margin of 105
        // px (105.84 truncated).
        params.rightMargin = (int) (viewWidth * 0.098f);
        // e.g. a height of 1920 gives a top margin of 134 px (134.4 truncated).
        params.topMargin = (int) (viewHeight * 0.07f);
        addView(timeText, params);

        // The subtitles are placed relative to the time text, so wait for it to be laid out.
        Typeface finalTypeface = typeface;
        timeText.postDelayed(() -> addSubtitleViews(viewWidth, finalTypeface), 200);
    }

    /**
     * Reads timeText's bounds, so placement depends on whether layout finished before this ran;
     * before layout those getters return 0.
     */
    private void addSubtitleViews(int viewWidth, Typeface typeface) {
        TextView italicText = new TextView(getContext());
        italicText.setTextSize(viewWidth * 0.015f);
        int textColor = Color.parseColor("#b42a4d");
        italicText.setTextColor(textColor);
        italicText.setText(" I am who I am ");
        italicText.setTypeface(typeface, Typeface.ITALIC);
        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(10);
        params.addRule(11);
        params.addRule(17);
        // Right margin is the clock's gap to the view's right edge plus two thirds of the clock
        // width. Example: view 1080, clock right 975 and width 300 give 105 + 201 = 306, so the
        // caption ends about a third of the way into the clock from its left.
        params.rightMargin = (int) (viewWidth - timeText.getRight() + timeText.getWidth() * 0.67f);
        // Top margin is 80% of the clock's top, e.g. a clock top of 134 gives 107, lifting the
        // caption slightly above the clock.
        params.topMargin = (int) (timeText.getTop() - timeText.getTop() * 0.2f);
        addView(italicText, params);


        amPmText = new TextView(getContext());
        amPmText.setTextSize(viewWidth * 0.015f);
        amPmText.setTextColor(textColor);
        amPmText.setText("AM");
        amPmText.setTypeface(typeface);
        LayoutParams cParams = new LayoutParams(-2, -2);
        cParams.addRule(10);
        cParams.addRule(11);
        cParams.addRule(17);
        // Right margin is 10% of the clock's right gap: a gap of 105 gives 105 - 94.5 = 10 px, so
        // the label sits near the view's right edge.
        cParams.rightMargin = (int) (viewWidth - timeText.getRight() - (viewWidth - timeText.getRight()) * 0.9f);
        // Aligns the label's top with the clock's vertical middle, e.g. clock top 134 and height
        // 80 give 174.
        cParams.topMargin = (int) (timeText.getTop() + timeText.getHeight() / 2f);
        addView(amPmText, cParams);
    }

    @Override
    public void refresh() {
        // amPmText is created only in the delayed callback, so refresh does nothing until that
        // callback has run.
        if (shouldRefresh() && timeText != null && amPmText != null) {
            post(this::updateTime);
        }
    }

    private void updateTime() {
        if (timeText != null) {
            timeText.setText(formatTime("HH:mm"));
        }
        if (amPmText != null) {
            // Pattern "a" prints the default locale's AM/PM marker, replacing the "AM" set at
            // creation.
            amPmText.setText(formatTime("a"));
        }

    }
}
