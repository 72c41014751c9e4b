package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Waveform of a whole music track, drawn as one vertical line per PCM sample inside a horizontal
 * scroll view (MusicCropView). The wave spans waveItemNum pixels with wavePadding empty pixels on
 * each end, so its total width is waveItemNum + 2 × wavePadding.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] samples;
    private int maxAmplitude;
    /** Width in pixels taken by the samples, without the padding. */
    private int waveItemNum;
    private int wavePadding;
    private int lineWidth;
    private int lineSpace;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        wavePadding = Math.round(15 * density);
        lineWidth = Math.max(1, Math.round(2 * density));
        lineSpace = Math.max(1, Math.round(1 * density));
        paint.setColor(Color.GRAY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(lineWidth);
    }

    /**
     * Takes the samples of the whole track and the pixel width they are spread over, then
     * resizes itself and redraws.
     */
    public void appendSamples(short[] data, int itemNum) {
        samples = data;
        waveItemNum = Math.max(0, itemNum);
        maxAmplitude = 0;
        if (data != null) {
            for (short s : data) {
                maxAmplitude = Math.max(maxAmplitude, Math.abs((int) s));
            }
        }
        requestLayout();
        invalidate();
    }

    /** Drops the samples so nothing is drawn until the next appendSamples. */
    public void resetWave() {
        samples = null;
        maxAmplitude = 0;
        waveItemNum = 0;
        requestLayout();
        invalidate();
    }

    public int getWavePadding() {
        return wavePadding;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /** Total width of the wave, padding included. */
    public int getWaveWidth() {
        return waveItemNum + wavePadding * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = samples == null ? getSuggestedMinimumWidth() : getWaveWidth();
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (samples == null || samples.length == 0 || waveItemNum == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float maxHalf = getHeight() / 2f - lineWidth;
        // The samples are spread evenly over waveItemNum pixels. Silence still shows a dot.
        float step = waveItemNum * 1f / samples.length;
        for (int i = 0; i < samples.length; i++) {
            float half = maxAmplitude == 0 ? 0 : Math.abs((int) samples[i]) * 1f / maxAmplitude * maxHalf;
            half = Math.max(half, lineWidth / 2f);
            float x = wavePadding + i * step + lineWidth / 2f;
            canvas.drawLine(x, centerY - half, x, centerY + half, paint);
        }
    }
}
