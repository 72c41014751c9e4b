/*
 * Draws text over a rotating sun image in a square view large enough for a circle around the text
 * block, then fades in each character in turn while it rises from one line height below its place.
 * onLayoutChanged sizes the circle, centres the text, builds the Line and MyChar lists with 50 ms
 * start steps, loads the background asset and sets duration. onDraw draws the rotated background
 * on every frame and then the characters for the current time. When the image could not be loaded,
 * only the background colour is drawn.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * desc   :
 * <p>
 *
 * 太阳文字
 */
public class SunTextView extends AnimateTextView {
    public SunTextView(Context context) {
        super(context);
    }

    public SunTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap backgroundBitmap;
    private Matrix backgroundMatrix;

    private long charTime;
    private long charDelay;
    private long charFadeDuration;

    private List<Line> lines;
    private List<MyChar> chars;

    private float radius;
    private float layoutWidth;

    private float bitmapWidth;
    private float bitmapScale;

    private float offsetX;
    private float offsetY;

    @Override
    protected void onSetup() {
        super.onSetup();
        // Adds 30 dp of space between the text's half diagonal and the edge of the circle.
        padding = 30f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // The circle radius is half the diagonal of the text block plus padding, so every corner
        // of the text fits inside the circle; 300 x 100 text gives sqrt(150*150 + 50*50), about
        // 158, plus padding.
        radius = ((float) Math.sqrt((textWidth / 2f * (textWidth / 2f) + (textHeight) / 2f * ((textHeight) / 2f)))) + padding;

        // 视图尺寸（圆形）
        viewWidth = radius * 2f + 10;
        // The view is the circle's diameter plus 10 px on each axis.
        viewHeight = radius * 2f + 10;

        // 计算文字范围
        float left = Integer.MAX_VALUE;
        float right = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < left) {
                left = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > right) {
                right = layout.getLineRight(i);
            }
        }


        // 内边距
        initialPadding = viewHeight / 2f - (textHeight) / 2f;
        // Together with initialPadding just above, these offsets centre the text block in the view
        // both ways.
        defaultPadding = viewWidth / 2f - (textWidth) / 2f;

        offset = new PointF(defaultPadding, initialPadding);
        bounds = new RectF(left + offset.x, layout.getLineTop(0) + offset.y,
                right + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

        layoutWidth = layout.getWidth();

        // lines
        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                lines.add(new Line(layout, i, offset));
            }
        }

        // init resets the timing fields that buildChars reads, so it has to come first.
        init();
        buildChars(layout);

        // bitmap
        getBitmap();


        // canvas
        bitmapWidth = backgroundBitmap == null ? 0 : backgroundBitmap.getWidth();
        // Scales the image width to the circle diameter. When the image is missing the width is 0,
        // but onDraw returns before it uses this scale.
        bitmapScale = radius * 2f / bitmapWidth;

        backgroundMatrix = new Matrix();

        // The last character starts (n - 1) * 50 ms in; this adds 50 + 80 + 2000 ms on top of
        // that, so 10 characters give 2580 ms.
        duration = chars.size() * 50 + 80 + 2000;
    }


    private void init() {
        // charTime is the running start time; each character starts charDelay after the previous
        // one and takes charFadeDuration to appear.
        charTime = 0;
        charDelay = 50;
        charFadeDuration = 80;
    }

    /**
     * 设置背景图片
     *
     */
    private void getBitmap() {
        backgroundBitmap = null;
        try {
            InputStream inputStream = getContext().getAssets().open("text/img/sunBackgroud.png");
            backgroundBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void buildChars(StaticLayout l) {
        chars = new ArrayList<>();
        for (int i = 0; i < l.getLineCount(); i++) {
            if (l.getLineStart(i) != l.getLineEnd(i)) {
                Line line = new Line(l, i, offset);
                lines.add(line);
                // j runs over the characters of this line, indexing its text and position arrays
                // from the line's start.
                for (int j = 0; j < line.endIndex - line.startIndex; j++) {
                    MyChar myChar = new MyChar(
                            line.text.charAt(j),
                            line.charX[j],
                            line.top,
                            line.charX[j] + line.charWidths[j],
                            line.bottom,
                            line.baseline,
                            line.ascent);
                    myChar.setStartTime(charTime);

                    // Start times continue across lines with no extra pause between them.
                    charTime += charDelay;
                    chars.add(myChar);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = getLocalTime();
        canvas.drawColor(backgroundColor);
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            return;
        }

        // 画背景
        canvas.save();
            // The matrix is reset after each draw, so scale and rotation are rebuilt from identity
            // on every frame instead of piling up.
            backgroundMatrix.preScale(bitmapScale, bitmapScale);
            // The rotation angle is time / 30 in whole degrees because of long division, one
            // degree per 30 ms, pivoting on the centre of the scaled image.
            backgroundMatrix.postRotate(time / 30, backgroundBitmap.getWidth() * bitmapScale / 2, backgroundBitmap.getHeight() * bitmapScale / 2);
            offsetX = getWidth();
            offsetY = getHeight();

            // This translation centres the scaled image in the view.
            offsetX = (getWidth() - backgroundBitmap.getWidth() * bitmapScale) / 2f;
            offsetY = (getHeight() - backgroundBitmap.getHeight() * bitmapScale) / 2f;

            canvas.translate(offsetX,
                    offsetY);
            // drawChars changes the paint alpha, so it is set back to opaque for the background.
            paint.setAlpha(255);
            canvas.drawBitmap(backgroundBitmap, backgroundMatrix, paint);
            backgroundMatrix.reset();
        canvas.restore();

        // 画字
        drawChars(time, canvas);
    }

    private void drawChars(long time, Canvas canvas) {
        for (MyChar myChar : chars) {
            // 字体渐显动画
            if (time >= myChar.startTime && time < myChar.startTime + charFadeDuration) {
                canvas.save();
                    float percent = (time - myChar.startTime) * 1.0f / charFadeDuration;
                    percent = percent > 1 ? 1 : percent;
                    float offset = 1 - percent;
                    // While fading, the baseline starts one line height lower and rises as alpha
                    // goes from 0 to 255; at 40 ms of 80 the character is half opaque and half a
                    // line height down.
                    float baseline = myChar.baseline + (myChar.bottom - myChar.top) * offset;

                    paint.setAlpha((int) ((1 - offset) * 255));
                    canvas.drawText(myChar.character + "", myChar.left, baseline, paint);
                canvas.restore();
            } else if (time >= myChar.startTime + charFadeDuration) {
                // Alpha is restored to opaque because a fading character earlier in the list may
                // have left it lower.
                paint.setAlpha(255);
                canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            }
        }

    }

}
