package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cerdillac.storyeffecteditor.R;

/**
 * Watermark overlay for non-pro users. It covers the whole media frame and draws the app mark (a
 * ring with a dot) and the app name in its bottom-right corner, sized from the view width so the
 * mark keeps the same share of the picture at any output size. The activities render it into a
 * bitmap (photos) or use it as the export's bottom overlay (videos).
 */
public class WatermarkView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = context.getString(R.string.app_name);
        textPaint.setColor(Color.argb(200, 255, 255, 255));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        markPaint.setColor(Color.argb(200, 255, 255, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Text height is 1/20 of the shorter side; the margin to the edges is half of it.
        float textSize = Math.min(w, h) / 20f;
        float margin = textSize / 2f;
        float shadow = Math.max(1f, textSize / 12f);
        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(shadow * 2, 0, shadow, Color.argb(120, 0, 0, 0));
        markPaint.setShadowLayer(shadow * 2, 0, shadow, Color.argb(120, 0, 0, 0));

        float baseline = h - margin - textPaint.descent();
        float textRight = w - margin;
        canvas.drawText(text, textRight, baseline, textPaint);

        // The mark sits left of the name, centred on the text's cap height.
        float textWidth = textPaint.measureText(text);
        float radius = textSize * 0.4f;
        float cx = textRight - textWidth - margin / 2f - radius;
        float cy = baseline - textSize * 0.35f;
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(radius / 3f);
        canvas.drawCircle(cx, cy, radius, markPaint);
        markPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius / 3f, markPaint);
    }
}
