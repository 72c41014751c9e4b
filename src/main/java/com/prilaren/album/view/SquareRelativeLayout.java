/*
 * RelativeLayout whose height is measured with the width's spec, so a parent that fixes the width
 * at 300 px gets a 300 by 300 cell.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice means the height the parent asked for is never used.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
