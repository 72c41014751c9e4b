/*
 * Types text in character by character with a flickering glowing outline, while a stack of up to
 * three glint images above the text builds up and then vanishes from the bottom in a 1520 ms loop.
 * onLayoutChanged sizes the view and builds Line and MyChar entries with start times. It then
 * loads the glint asset (a default one when label is empty), scales it to glintSize, tints it in
 * the paint colour and rounds duration up to whole glint cycles. onDraw draws the glints first and
 * the characters over them. setTextColor raises the new colour to full brightness and retints the
 * glint.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
 * 打字机 + 划过动画
 */
public class SwipeUpGlintTextView extends AnimateTextView {
    public SwipeUpGlintTextView(Context context) {
        super(context);
    }

    public SwipeUpGlintTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private List<Line> lines;

    // 用于文字动画的
    private List<MyChar> chars;
    /**
     * Running start time in ms for the next character; after buildChars it points just past the
     * last line's gap.
     */
    private long charTime;

    // 用于划光动画的
    private Bitmap glintBitmap;
    private Matrix glintMatrix;
    private Paint glintPaint;
    /**
     * Length in px of the glint image's shorter side: two fifths of the first line's height.
     */
    private float glintSize;
    private long cycleDuration;

    @Override
    protected void onSetup() {
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // 视图 全屏
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        // Both values are replaced below once the text extent is known.
        viewHeight = viewWidth;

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

        viewWidth = right - left + padding * 2;
        // Leaves room above the text for three stacked glints, each two fifths of the first line's
        // height, plus 10 px. Line heights are ints, so /5 truncates: a 52 px line gives 10 * 2 *
        // 3 + 10 = 70.
        initialPadding = (layout.getLineBottom(0) - layout.getLineTop(0)) / 5 * 2 * 3 + 10;
        viewHeight = layout.getHeight() + initialPadding;

        offset = new PointF(padding, initialPadding);
        bounds = new RectF(left + offset.x, layout.getLineTop(0) + offset.y,
                right + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

        // buildChars has to run before the glint is loaded, because resizeBitmap reads glintSize,
        // which buildChars sets.
        buildChars(layout);

        if (label == null || label.equals("")) {
            label = "text/img/swipe_3.png";
        }
        loadGlintBitmap(label);
        // Without a glint image, glintMatrix, glintPaint, cycleDuration and duration are left as
        // they were; drawGlint returns early on a null bitmap.
        if (glintBitmap == null) {
            return;
        }
        glintBitmap = resizeBitmap(glintBitmap);
        // Tinted with the paint colour so the glint matches the text.
        glintBitmap = tintBitmap(glintBitmap, paint.getColor());

        glintMatrix = new Matrix();
        glintPaint = new Paint();

        cycleDuration = 1520;
        // Divides the typing time plus 2050 ms by the cycle length, drops the remainder and adds
        // one cycle, so the glint loop always completes: charTime 1000 gives 3050 / 1520 = 2, and
        // 3 * 1520 = 4560 ms.
        duration = ((charTime + 50 + 2000) / cycleDuration + 1) * cycleDuration;
    }


    private void buildChars(StaticLayout l) {
        lines = new ArrayList<>();
        chars = new ArrayList<>();
        charTime = 0;


        for (int i = 0; i < l.getLineCount(); i++) {
            if (l.getLineStart(i) != l.getLineEnd(i)) {
                Line line = new Line(l, i, offset);
                lines.add(line);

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
                    // Characters start 50 ms apart, and each line adds 240 ms after its last
                    // character, the length of one character's flicker.
                    charTime += 50;
                    chars.add(myChar);
                }
                charTime += 240;
            }
        }

        // lines.get(0) is the first non-empty line, the same one the glints are stacked above.
        glintSize = (lines.get(0).bottom - lines.get(0).top) / 5.0f * 2;
    }


    /**
     * 设置 闪光图片
     */
    public void loadGlintBitmap(String res) {
        glintBitmap = null;
        try {
            InputStream inputStream = getContext().getAssets().open(res);
            glintBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap resizeBitmap(Bitmap bitmap) {
        float newWidth = glintSize;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float newHeight;
        // The shorter side becomes glintSize and the longer side keeps the aspect ratio, truncated
        // to whole pixels; 100 x 50 with glintSize 20 gives 40 x 20.
        if (width > height) {
            newHeight = newWidth;
            newWidth = (int) (width * newWidth / height);
        } else {
            newHeight = (int) (height * newWidth / width);
        }
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 得到新的图片
        if (width * height == 0) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return result;
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        // init rewrites textColor at full brightness and applies it to paint, and the glint is
        // retinted to the result; tintBitmap gives null when no glint was loaded.
        init();
        glintBitmap = tintBitmap(glintBitmap, textColor);
    }

    public void init() {
        int color = textColor;
        float h = 0;
        float s = 0;
        float v = 0;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        h = hsv[0];
        s = hsv[1];
        v = hsv[2];
        // Keeps hue and saturation but sets value to 1, so dark red 0x800000 becomes 0xFF0000; the
        // one-argument HSVToColor always yields an opaque colour.
        textColor = Color.HSVToColor(new float[]{h, s, 1});
        paint.setColor(textColor);
    }

    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        if (inBitmap == null) {
            return null;
        }
        // Draws the input into a new bitmap of the same size and config through a SRC_IN colour
        // filter: each pixel takes the tint colour but keeps its own alpha, so the glint's shape
        // stays while its colours are replaced.
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = getLocalTime();
        // The glints are drawn first so the characters are painted over them; no background colour
        // is filled here.
        canvas.save();
        drawGlint(time, canvas);
        drawChars(time, canvas);
        canvas.restore();
    }

    private void drawChars(long time, Canvas canvas) {
        paint.setAlpha(255);
        // Stroke style, a width of 3 and a solid blur mask draw each character as a glowing
        // outline; these paint settings remain set after this method returns.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setMaskFilter(new BlurMaskFilter(10,  BlurMaskFilter.Blur.SOLID));

        for (MyChar myChar : chars) {
            // Within its 240 ms window a character fades in over 80 ms, out over the next 80 ms
            // and in again over the last 80 ms; at 120 ms alpha is (1 - 40/80) * 255 = 127.
            if (time > myChar.startTime && time < myChar.startTime + 240) {
                long duration = time - myChar.startTime;
                if (duration < 80) {
                    canvas.save();
                    paint.setAlpha((int) (duration / 80f * 255));
                    canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
                    canvas.restore();

                    // Alpha goes back to 255 so that characters later in the list that are fully
                    // shown draw opaque.
                    paint.setAlpha(255);
                } else if (duration < 160) {
                    canvas.save();
                    float percent = 1 - (duration - 80f) / 80f;
                    paint.setAlpha((int) (percent * 255));
                    canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
                    canvas.restore();

                    paint.setAlpha(255);
                } else if (duration < 240) {
                    canvas.save();
                    paint.setAlpha((int) ((duration - 160f) / 80f * 255));
                    canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
                    canvas.restore();

                    paint.setAlpha(255);
                }
            } else if (time > myChar.startTime + 240) {
                canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            }
        }

    }

    private void drawGlint(long time, Canvas canvas) {
        if (glintBitmap == null || glintBitmap.isRecycled()) {
            return;
        }

        // Position inside the current 1520 ms cycle: 0-360 builds the stack, 360-860 holds three
        // glints, 860-1220 removes them, and the rest of the cycle draws none.
        long localDuration = time % cycleDuration;
        if (localDuration < 360) {
            // Glint k sits k glint heights above the first line, with k = 1 nearest the text.
            // count glints are whole, and glint count + 1 fades in over 120 ms, so at 300 ms two
            // glints are shown and the third is at alpha 127.
            int count = (int) (localDuration / 120);
            for (int i = 0; i < count; i++) {
                glintPaint.setAlpha(255);
                glintMatrix.setTranslate(getWidth() / 2 - glintBitmap.getWidth() / 2, lines.get(0).top - glintBitmap.getHeight() * (i + 1));
                canvas.drawBitmap(glintBitmap, glintMatrix, glintPaint);
            }

            glintPaint.setAlpha((int) (((localDuration - count * 120f) / 120) * 255));
            glintMatrix.setTranslate(getWidth() / 2 - glintBitmap.getWidth() / 2, lines.get(0).top - glintBitmap.getHeight() * (count + 1));
            canvas.drawBitmap(glintBitmap, glintMatrix, glintPaint);
        } else if (localDuration <= 860) {
            for (int i = 0; i < 3; i++) {
                glintPaint.setAlpha(255);
                glintMatrix.setTranslate(getWidth() / 2 - glintBitmap.getWidth() / 2, lines.get(0).top - glintBitmap.getHeight() * (i + 1));
                canvas.drawBitmap(glintBitmap, glintMatrix, glintPaint);
            }
        } else if (localDuration < 1220) {
            // Removal runs from the bottom: at count 0, glints 3 and 2 stay whole while glint 1
            // fades out; next, glint 2 fades with glint 3 whole; last, glint 3 fades alone.
            localDuration -= 860;
            int count = (int) (localDuration / 120);
            for (int i = count; i < 2; i++) {
                glintPaint.setAlpha(255);
                glintMatrix.setTranslate(getWidth() / 2 - glintBitmap.getWidth() / 2, lines.get(0).top - glintBitmap.getHeight() * (3 - (i - count)));
                canvas.drawBitmap(glintBitmap, glintMatrix, glintPaint);
            }

            glintPaint.setAlpha((int) ((1 - (localDuration - count * 120f) / 120) * 255));
            glintMatrix.setTranslate(getWidth() / 2 - glintBitmap.getWidth() / 2, lines.get(0).top - glintBitmap.getHeight() * (count + 1));
            canvas.drawBitmap(glintBitmap, glintMatrix, glintPaint);
        }
    }
}
