/*
 * Reveals the text line by line in grey at 1500 ms per line, with a white-glowing band following
 * the reveal edge, then holds the full text for one more 1500 ms. onLayoutChanged collects the
 * non-empty lines and sets duration from their count. onDraw works out the current line and how
 * far it is revealed from the elapsed time.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BurnInTextView extends AnimateTextView {
    private List<Line> lines;
    private Path path;

    public BurnInTextView(Context context) {
        super(context);
    }

    public BurnInTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            lines.add(new Line(layout, i, offset));
        }

        // One 1500 ms slot per line plus one extra slot with everything shown; three lines give
        // 6000 ms.
        duration = (lines.size() + 1) * 1500;

        paint.setColor(0xff9e9e9e);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long localTime = getLocalTime();
        canvas.drawColor(backgroundColor);

        if (localTime >= lines.size() * 1500) {
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
        } else {
            if (lines == null || lines.size() == 0)
                return;
            int currentLine = (int) (localTime / 1500);
            long elapsedTime = localTime % 1500;

            for (int i = 0; i < currentLine; i++) {
                Line line = lines.get(i);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
            if (currentLine < lines.size() && currentLine >= 0) {
                canvas.save();
                // Clips from the left edge to the sweep position, which crosses the full view
                // width during the slot.
                canvas.clipRect(0, lines.get(currentLine).top, viewWidth * (elapsedTime / 1500f), lines.get(currentLine).bottom);
                canvas.drawText(lines.get(currentLine).text.toString(), lines.get(currentLine).charX[0], lines.get(currentLine).baseline, paint);
                canvas.restore();

                // Glow copy: drawn with a white shadow and clipped to an oval 200 px wide,
                // centered on the sweep edge and as tall as the line.
                paint.setShadowLayer(10, 0, 0, 0xffffffff);
                canvas.save();
                // Below API 21 the path stays empty, so the glow copy is clipped away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    path.addOval(viewWidth * (elapsedTime / 1500f) - 100, lines.get(currentLine).top,
                            viewWidth * (elapsedTime / 1500f) + 100, lines.get(currentLine).bottom, Path.Direction.CW);
                }
                canvas.clipPath(path);
                canvas.drawText(lines.get(currentLine).text.toString(), lines.get(currentLine).charX[0], lines.get(currentLine).baseline, paint);
                canvas.restore();

                // Resetting the path and clearing the shadow keeps ovals from piling up across
                // frames and lets other text draw without the glow.
                path.reset();
                paint.clearShadowLayer();

            }
        }

    }
}
