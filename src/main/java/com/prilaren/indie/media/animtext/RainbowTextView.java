/*
 * Draws the text lines filled with a repeating multicolour horizontal gradient that slides
 * sideways as time advances. onSetup installs a default palette, and setColors turns any palette
 * into a LinearGradient shader with evenly spaced stops across the view width. onDraw shifts the
 * shader's local matrix by the local time before drawing every non-empty line gathered in
 * onLayoutChanged.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class RainbowTextView extends AnimateTextView {

    private List<Line> lines;

    private LinearGradient gradient;
    private Matrix shaderMatrix = new Matrix();

    public RainbowTextView(Context context) {
        super(context);
    }

    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        // The palette repeats its first colour at the end, so each repeated tile of the gradient
        // joins the next without a jump.
        setColors(new int[]{-1090660, -755424, -7316931, -959636, -2682043, -8871083, -2540983, -11636040
                , -12171169, -1090660});
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if(colors != null && colors.length > 0) {
            float[] positions = new float[colors.length];
            for(int i=0; i<colors.length; i++){
                // The stops run evenly from 0 to 1; with ten colours, stop i is i/9.
                positions[i] = i/((float)colors.length -1);
            }

            // The gradient spans the width known when the colours are set, and REPEAT tiles it
            // beyond that width.
            gradient = new LinearGradient(0, 0, viewWidth, 0,
                    colors, positions,
                    Shader.TileMode.REPEAT);
            paint.setShader(gradient);
        }
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for(int i=0; i<layout.getLineCount(); i++){
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                lines.add(new Line(layout, i, offset));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = getLocalTime();
        canvas.drawColor(backgroundColor);
        // Shifting by time/2 moves the pattern one pixel for every two time units, wrapping
        // through the repeated tiles.
        shaderMatrix.setTranslate(time/2, 0);
        gradient.setLocalMatrix(shaderMatrix);

        for(Line line: lines){
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }
}
