/*
 * Draws text as outlines covered by colored dashes that crawl along glyph contours over time.
 * onLayoutChanged scales sizes from textSize and converts every non-empty line into a glyph
 * outline Path. onDraw walks contours with PathMeasure, cuts dashes starting at a time-dependent
 * offset, and appends each dash to the Path of its color, then draws each color Path once.
 * colorPaths must match colors in length, which setColors keeps and onSetup calls.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class OutlineTextView extends AnimateTextView
{
    private List<OutlineLine> outlineLines;
    /**
     * One Path per color, reset every frame; all dashes of a color collect here so each color
     * costs one drawPath.
     */
    private Path[] colorPaths;
    private PathMeasure pathMeasure;
    private float scrollSpeed;
    private float scale;
    private float dashGap;
    
    /**
     * Dash lengths at a text size of 200, cycled in order and multiplied by scale.
     */
    private static float[] dashLengths = new float[]{150.0f, 100.0f, 180.0f, 100.0f};
    
    public OutlineTextView(Context context)
    {
        super(context);
    }
    
    public OutlineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onSetup()
    {
        this.font = Typeface.DEFAULT;
        this.paint.setStyle(Paint.Style.STROKE);
        
        setColors(new int[]{0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF0000FF});
    }
    
    public void setMode(int mode)
    {
        if (mode == 0)
        {
            // outline
            this.paint.setStyle(Paint.Style.STROKE);
        }
        else if (mode == 1)
        {
            // fill
            this.paint.setStyle(Paint.Style.FILL);
        }
        else
        {
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }
    
    @Override
    public void setColors(int[] colors)
    {
        this.colors = colors;
        // For a null or empty array colors is still replaced, but colorPaths keeps its previous
        // contents.
        if (colors != null && colors.length > 0)
        {
            colorPaths = new Path[colors.length];
            for (int i = 0; i < colorPaths.length; i++)
            {
                colorPaths[i] = new Path();
            }
        }
    }
    
    @Override
    protected void onLayoutChanged(StaticLayout staticLayout)
    {
        // Sizes scale with text size: at textSize 100 scale is 0.5, dashes crawl 0.1 px per ms,
        // the gap is 5 px and the stroke 6 px.
        this.scale = this.textSize / 200.0f;
        this.scrollSpeed = 0.2f * scale;
        this.dashGap = 10.0f * scale;
        this.paint.setStrokeWidth(12.0f * scale);
        this.pathMeasure = new PathMeasure();
        
        outlineLines = new ArrayList<>();
        
        for (int i = 0; i < staticLayout.getLineCount(); i++)
        {
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i))
            {
                OutlineLine line = new OutlineLine(staticLayout, i, this.offset);
                outlineLines.add(line);
                // Writes the glyph outlines, positioned at the line's first character x and
                // baseline, into the line's outline path.
                this.paint.getTextPath(line.text.toString(), 0, line.text.length(), line.charX[0], line.baseline, line.outline);
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        long currentTime = getLocalTime();
    
        canvas.drawColor(backgroundColor);
        
        float progress = currentTime * scrollSpeed;
        for (Path path : colorPaths)
        {
            path.reset();
        }
        
        for (OutlineLine line : outlineLines)
        {
            pathMeasure.setPath(line.outline, false);
            while (pathMeasure.nextContour())
            {
                final float length = pathMeasure.getLength();
                // Start of the first dash on this contour; e.g. length 400 and progress 1000 give
                // offset 200.
                float offset = progress % length;
                
                int color_index = 0;
                float remaining = length;
                // Worked example at scale 1, gap 10, length 400, offset 0: dashes of 150, 100 and
                // 150 (180 capped by the remaining length) cover 0-140, 150-240 and 250-390 in
                // colors 0, 1 and 2, ending with offset 400.
                while (remaining > 0)
                {
                    int path_index = color_index % colors.length;
                    float dash_length = Math.min(dashLengths[color_index % dashLengths.length] * scale, remaining);
                    remaining -= dash_length;
                    float end = offset + dash_length - dashGap;
                    // A leftover dash shorter than two gaps reuses the previous color and starts
                    // one gap earlier, bridging the gap instead of forming a separate stub; if it
                    // is the first dash the index becomes -1 and the check below stops this
                    // contour.
                    if (dash_length < dashGap * 2)
                    {
                        color_index--;
                        path_index = color_index % colors.length;
                        offset -= dashGap;
                    }
                    
                    if (colorPaths == null || colorPaths.length <= path_index || path_index < 0)
                    {
                        break;
                    }
                    
                    Path path = colorPaths[path_index];
                    // A negative offset only arises from the step back above; the dash then starts
                    // near the contour's end and wraps to its start.
                    if (offset < 0)
                    {
                        if (end > length)
                        {
                            // Wrapping dashes are split into two segments; the second passes false
                            // so it continues the same subpath.
                            pathMeasure.getSegment(offset + length, length, path, true);
                            pathMeasure.getSegment(0, end - length, path, false);
                        }
                        else
                        {
                            pathMeasure.getSegment(offset + length, length, path, true);
                            pathMeasure.getSegment(0, end, path, false);
                        }
                    }
                    else
                    {
                        if (end > length)
                        {
                            pathMeasure.getSegment(offset, length, path, true);
                            pathMeasure.getSegment(0, end - length, path, false);
                        }
                        else
                        {
                            pathMeasure.getSegment(offset, end, path, true);
                        }
                    }
                    // Next dash starts one gap after this one, wrapped back into the contour
                    // length.
                    offset = end + dashGap;
                    if (offset > length)
                    {
                        offset -= length;
                    }
                    color_index++;
                }
            }
        }
        
        for (int i = 0; i < colorPaths.length; i++)
        {
            // Sets the shared paint's color, which stays at the last color after this frame.
            paint.setColor(colors[i]);
            canvas.drawPath(colorPaths[i], paint);
        }
    }
    
    private static class OutlineLine extends Line
    {
        public Path outline = new Path();
        
        public OutlineLine(Layout layout, int lineIndex, PointF offset)
        {
            super(layout, lineIndex, offset);
        }
    }
}
