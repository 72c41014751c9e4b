/*
 * Common base for the labelled slider rows, so callers can set progress, a name and a change
 * listener without knowing which subclass draws the slider.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class BaseSeekBar extends RelativeLayout {

    public interface OnChangedListener {
        void onChanged(BaseSeekBar seekBar, int progress);
    }

    public BaseSeekBar(Context context) {
        this(context, true);
    }

    /**
     * The light flag is not kept here; each subclass stores its own copy.
     */
    public BaseSeekBar(Context context, boolean light) {
        super(context);
    }

    public abstract void setProgress(int progress);

    public abstract void setBarName(String text);

    public abstract void setOnSeekBarChangeListener(OnChangedListener l);
}
