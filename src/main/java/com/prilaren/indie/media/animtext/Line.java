package com.prilaren.indie.media.animtext;

import android.graphics.PointF;
import android.text.Layout;

/**
 * 单行文本，并记录了每个字符的位置信息
 */
public class Line {

    public float top, bottom, baseline, ascent, descent;
    public int startIndex, endIndex;
    public CharSequence text;
    public float[] charX;
    public float[] charWidths;

    /**
     * Vertical positions include offset.y and charX includes offset.x. Ascent and descent stay as
     * the layout reports them.
     */
    public Line(Layout layout, int line, PointF offset) {
        this.startIndex = layout.getLineStart(line);
        this.endIndex = layout.getLineEnd(line);
        this.top = layout.getLineTop(line) + offset.y;
        this.bottom = layout.getLineTop(line + 1) + offset.y;
        this.baseline = layout.getLineBaseline(line) + offset.y;
        this.ascent = layout.getLineAscent(line);
        this.descent = layout.getLineDescent(line);
        this.text = layout.getText().subSequence(this.startIndex, this.endIndex);

        charWidths = new float[this.text.length()];
        charX = new float[this.text.length()];
        float x = layout.getLineLeft(line) + offset.x;
        // Each char is measured alone, so charX is a running sum of single-char widths from the
        // line's left edge. A surrogate pair is measured whole at its first half; the second half
        // takes no width.
        for (int c = 0; c < text.length(); ++c) {
            float cw = c > 0 && Character.isLowSurrogate(text.charAt(c)) && Character.isHighSurrogate(text.charAt(c - 1)) ? 0
                    : layout.getPaint().measureText(text, c, c + Character.charCount(Character.codePointAt(text, c)));
            charWidths[c] = cw;
            charX[c] = x;
            x += cw;
        }
    }

}
