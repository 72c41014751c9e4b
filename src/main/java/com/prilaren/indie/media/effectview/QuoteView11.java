/*
 * Overlay with a black HH:mm clock at the top-left and, 200 ms later, a bold two-line quote placed
 * under the clock using its bottom edge. The clock uses the effect's first font, and the quote
 * uses the second when one is listed, otherwise the clock's typeface. refresh updates only the
 * clock, and only once the quote exists.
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

public class QuoteView11 extends EffectLayerView {
    private TextView timeText;
    private TextView quoteText;

    public QuoteView11(Context context) {
        super(context);
    }

    public QuoteView11(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike the sibling views, setMeasuredDimension sits outside the try, so only an
        // IllegalStateException from RelativeLayout's own measure is caught.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyEffect(ViewEffect viewEffect, int viewWidth, int viewHeight) {
        super.applyEffect(viewEffect, viewWidth, viewHeight);
        if (viewEffect == null) {
            return;
        }

        timeText = new TextView(getContext());
        // One-argument setTextSize is in sp, e.g. a 720-wide view gives 36sp for the clock and
        // 10.8sp for the quote.
        timeText.setTextSize(viewWidth * 0.05f);
        int textColor = Color.parseColor("#000000");
        timeText.setTextColor(textColor);

        Typeface typeface = Typeface.DEFAULT;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, viewEffect.fonts.get(0)).getPath());
        }
        timeText.setTypeface(typeface);

        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(10);
        params.addRule(9);
        params.addRule(17);
        // Left margins are 7.5% of the width for the clock and 7% for the quote, e.g. 54 px and 50
        // px on a 720-wide view.
        params.leftMargin = (int) (viewWidth * 0.075f);
        params.topMargin = (int) (viewHeight * 0.07f);
        addView(timeText, params);

        // The quote is placed below the time text, so wait for it to be laid out.
        Typeface finalTypeface = typeface;
        timeText.postDelayed(() -> addQuoteText(viewWidth, finalTypeface, viewEffect), 200);
    }

    /**
     * viewEffect was checked for null before this callback was scheduled, so only its fonts list
     * needs checks here.
     */
    private void addQuoteText(int viewWidth, Typeface typeface, ViewEffect viewEffect) {
        quoteText = new TextView(getContext());
        quoteText.setTextSize(viewWidth * 0.015f);
        int textColor = Color.parseColor("#000000");
        quoteText.setTextColor(textColor);
        quoteText.setText("Every moment\nis a fresh beginning.");
        Typeface quoteTypeface = typeface;
        // Needs at least two fonts for a separate quote face; with one or none it reuses the
        // clock's typeface, drawn bold.
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 1) {
            quoteTypeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, viewEffect.fonts.get(1)).getPath());
        }
        quoteText.setTypeface(quoteTypeface, Typeface.BOLD);
        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(10);
        params.addRule(9);
        params.addRule(17);
        params.leftMargin = (int) (viewWidth * 0.07f);
        // getBottom is the clock's bottom edge in this parent, including its top margin, so the
        // quote starts just below it; if the clock isn't laid out yet, this is 0 and the quote
        // lands at the top.
        params.topMargin = timeText.getBottom();
        addView(quoteText, params);
    }

    @Override
    public void refresh() {
        // Also waiting for quoteText means the clock gets no text until the 200 ms callback has
        // run.
        if (shouldRefresh() && timeText != null && quoteText != null) {
            post(this::updateTime);
        }
    }

    private void updateTime() {
        timeText.setText(formatTime("HH:mm"));

    }
}
