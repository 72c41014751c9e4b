/*
 * Slider row built from a platform SeekBar ranging from 0 to 100, placed between a name label on
 * the left and a value label on the right, styled light or dark by the constructor flag. Every
 * progress change the SeekBar reports, whether from touch or setProgress, updates the value label
 * and is forwarded to the OnChangedListener.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.ScreenUtil;

import java.lang.reflect.Field;

public class CustomSeekBar extends BaseSeekBar {

    private TextView leftLabel;
    private SeekBar seekBar;
    private TextView rightLabel;

    private OnChangedListener listener;

    private boolean light = true;

    public CustomSeekBar(Context context, boolean light) {
        super(context);
        this.light = light;
        initViews();
    }

    public CustomSeekBar(Context context) {
        this(context, true);
    }

    private void initViews() {
        seekBar = new SeekBar(getContext());
        seekBar.setProgressDrawable(getResources().getDrawable(
                light ? R.drawable.drawable_seekbar_filter_light : R.drawable.drawable_seekbar_filter_dark));
        seekBar.setThumb(getResources().getDrawable(
                light ? R.drawable.adjust_btn_slider_white : R.drawable.adjust_btn_slider_black));
        seekBar.setMax(100);
        // Draws the track under the thumb without the gap normally cut around it.
        seekBar.setSplitTrack(false);
        LayoutParams sParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sParams.leftMargin = ScreenUtil.dp2px(75);
        sParams.rightMargin = ScreenUtil.dp2px(50);
        seekBar.setLayoutParams(sParams);
        try {
            seekBar.setMaxHeight(ScreenUtil.dp2px(4));
        } catch (NoSuchMethodError e1) {
            // setMaxHeight missing on this platform: set the ProgressBar field directly
            try {
                // seekBar is created as a plain SeekBar, so two getSuperclass steps lead through
                // AbsSeekBar to ProgressBar, which declares mMaxHeight. Any failure here is only
                // logged, and the track keeps its default height.
                Field maxHeightField = seekBar.getClass().getSuperclass().getSuperclass().getDeclaredField("mMaxHeight");
                maxHeightField.setAccessible(true);
                maxHeightField.set(seekBar, ScreenUtil.dp2px(4));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        leftLabel = new TextView(getContext());
        leftLabel.setTextColor(Color.parseColor(light ? "#ffffff" : "#ff393939"));
        leftLabel.setTextSize(15);
        LayoutParams lParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.leftMargin = ScreenUtil.dp2px(17);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftLabel.setLayoutParams(lParams);

        rightLabel = new TextView(getContext());
        rightLabel.setTextColor(Color.parseColor(light ? "#ffffff" : "#ff393939"));
        rightLabel.setTextSize(15);
        LayoutParams rParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rParams.rightMargin = ScreenUtil.dp2px(17);
        rightLabel.setLayoutParams(rParams);

        // Positions come from the RelativeLayout rules and margins, not from the order of these
        // calls.
        addView(leftLabel);
        addView(seekBar);
        addView(rightLabel);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so setProgress also updates the label and notifies the
                // listener. The value label stays empty until the first change.
                rightLabel.setText("" + progress);
                if (listener != null) {
                    listener.onChanged(CustomSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(OnChangedListener l) {
        this.listener = l;
    }

    @Override
    public void setBarName(String text) {
        leftLabel.setText(text);
    }

    @Override
    public void setProgress(int progress) {
        // The SeekBar clamps the value to 0..100 and calls onProgressChanged only when it differs
        // from the current progress.
        seekBar.setProgress(progress);
    }
}
