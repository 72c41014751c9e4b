/*
 * Draws the text as holes cut in a white sheet. onLayoutChanged builds one Line per non-empty
 * layout line and puts the shared paint in XOR mode. onDraw fills the view white and XORs each
 * line's text over it, regardless of time.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MaskTextView extends AnimateTextView {

    private Paint maskPaint;
    private List<Line> lines;

    public MaskTextView(Context context) {
        super(context);
    }

    public MaskTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for (int i=0;i<layout.getLineCount();++i) {
            if (layout.getLineStart(i)!=layout.getLineEnd(i)) {
                lines.add(new Line(layout, i, offset));
            }
        }
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        // The mode stays on the shared paint for any later drawing done with it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Under XOR, wherever opaque text overlaps this opaque rectangle both are cleared, leaving
        // letter-shaped transparent areas.
        canvas.drawRect(0,0, viewWidth, viewHeight, maskPaint);
        for (Line line : lines) {
            canvas.drawText(line.text.toString(),line.charX[0], line.baseline,paint);
        }
    }
}
