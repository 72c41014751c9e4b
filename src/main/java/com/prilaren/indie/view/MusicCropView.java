/*
 * Shows a horizontally scrollable waveform for picking which part of a music track plays under a
 * media clip, and reports the chosen position as a fraction of the wave's width. setMediaAndMusic
 * stores the clip and track and clears the wave. setWaveData then queues drawing on the segment
 * view's message queue, so widths read after layout are real. drawWave sizes the samples to the
 * track length relative to the clip and later scrolls to the track's saved start. Scroll callbacks
 * from CustomScrollView become progress values for the WaveScrollListener. The detached flag makes
 * delayed runnables do nothing once the view has left the window.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.util.Callback2;

public class MusicCropView extends RelativeLayout implements CustomScrollView.ScrollListener {

    private CustomScrollView scrollView;
    private WaveView waveView;
    private View segmentView;
    private TextView startTimeView;
    private TextView endTimeView;
    private WaveScrollListener waveScrollListener;

    protected Music music;
    private MediaInfo mediaInfo;
    /**
     * Set false whenever new media arrives and true once samples have been appended, and it may be
     * read from another thread, hence volatile.
     */
    private volatile boolean ready;
    /**
     * Checked by every posted runnable so that work queued before detachment does not touch views
     * that are gone.
     */
    private boolean detached;

    public MusicCropView(Context context) {
        this(context, null);
    }

    public MusicCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.view_music_crop, this);

        scrollView = view.findViewById(R.id.scroll_view);
        segmentView = view.findViewById(R.id.view_music_segment);
        waveView = view.findViewById(R.id.view_wave);
        startTimeView = view.findViewById(R.id.tv_start_time);
        endTimeView = view.findViewById(R.id.tv_end_time);
        scrollView.setScrollChangedListener(this);
    }

    public void setMediaAndMusic(MediaInfo mediaInfo, Music music) {
        this.mediaInfo = mediaInfo;
        this.music = music;
        // A new pair invalidates any wave drawn for the previous one.
        ready = false;
        updateWave();
    }

    public void setWaveData(short[] data) {
        // A zero cut duration would be a divisor in drawWave, so such input is dropped along with
        // a missing clip.
        if (mediaInfo == null || mediaInfo.getCutDuration() == 0) {
            return;
        }

        if (music == null) {
            return;
        }

        if (segmentView != null) {
            // Posting defers drawing until the segment view has been laid out, so getWidth() is no
            // longer zero.
            segmentView.post(() -> {
                drawWave(data);
            });
        }
    }

    private void drawWave(short[] data) {
        if (detached) {
            return;
        }

        // The segment stands for the whole cut clip, so the wave is stretched by the ratio of
        // track to clip, e.g. width 300 px, track 60 s, cut 15 s gives 300*60/15 = 1200 items.
        int itemNum = (int) (segmentView.getWidth() * music.durationUs * 1f / mediaInfo.getCutDuration());
        waveView.appendSamples(data, itemNum);
        ready = true;
        // Start offset as a share of the padded wave, e.g. start 15 s of 60 s, 1200 items and
        // padding 20 gives 0.25*(1200+40) = 310 px.
        int targetX = (int) (music.starTimeUs * 1f / music.durationUs * (itemNum + waveView.getWavePadding() * 2));

        if (waveView == null) {
            return;
        }

        // The short delay lets the wave view apply its new content width before the scroll,
        // otherwise the scroll range may still be too small.
        waveView.postDelayed(() -> {
            scrollToPosition(targetX);
        }, 40);
    }

    private void scrollToPosition(int scrollX) {
        if (scrollView != null && !detached) {
            scrollView.scrollTo(scrollX, 0);
        }
    }

    public void updateWave() {
        waveView.resetWave();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View.measure throws IllegalStateException if no measured size is set, so one is set
        // before super runs and its own exception is printed and swallowed.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void requestCropPosition(Callback2 callback2) {
        if (segmentView == null) {
            return;
        }

        // Delayed so that it runs after pending layout, when the segment has its final width.
        segmentView.postDelayed(() -> {
            computeCropPosition(callback2);
        }, 50);
    }

    private void computeCropPosition(Callback2 callback2) {
        if (detached) {
            return;
        }

        if (mediaInfo == null || music == null || mediaInfo.getCutDuration() == 0) {
            return;
        }

        // Number of wave lines that fit across the segment, e.g. 300 px over a line pitch of 5 px
        // gives 60.
        int itemNum = (int) (segmentView.getWidth() * 1f / (waveView.getLineSpace() + waveView.getLineWidth()));
        float scale = music.durationUs * 1f / mediaInfo.getCutDuration();
        if (callback2 != null) {
            // Lines scaled by track-to-clip ratio, e.g. 60 lines with ratio 4.0 gives 240; nothing
            // is called back when media, music or cut duration is missing.
            callback2.result(Math.round(itemNum * scale));
        }
    }

    public void setWaveScrollListener(WaveScrollListener waveScrollListener) {
        this.waveScrollListener = waveScrollListener;
    }

    public void setTimeLabels(String startTime, String endTime) {
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);
    }

    @Override
    public void onScrollChanged(int offsetX, int offsetY, int oldOffsetX, int oldOffsetY) {
        // Live progress divides by the wave view's own width, while the end callback divides by
        // its wave width.
        float progress = scrollView.getScrollX() * 1f / waveView.getWidth();
        if (waveScrollListener != null) {
            waveScrollListener.onWaveScrolled(progress);
        }
    }

    @Override
    public void onScrollStart() {
        if (waveScrollListener != null) {
            waveScrollListener.onScrollStarted();
        }
    }

    @Override
    public void onScrollEnd() {
        // Scroll end may fire around teardown, so missing views skip the callback.
        if (scrollView == null || waveView == null) {
            return;
        }

        float progress = scrollView.getScrollX() * 1f / waveView.getWaveWidth();
        if (waveScrollListener != null) {
            waveScrollListener.onWaveScrollEnded(progress);
        }
    }

    public interface WaveScrollListener {
        void onScrollStarted();

        void onWaveScrolled(float progress);

        void onWaveScrollEnded(float progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }
}
