/*
 * Runs the edit screen's background-music panel: it inflates its views from a stub on first show,
 * lets the user add, replace or delete a track, pick which slice of the track plays under the
 * video, and set video and music volume. loadMusic opens the file with an AudioCropper to read its
 * duration, creates a MediaPlayerWrapper for playback and fills the Music timing fields. It then
 * asks the crop view for a count and extracts the waveform on a background thread, which destroys
 * the cropper when done. Playback callbacks from the activity start and stop the music player.
 * Drags on the crop view pause the activity's playback and move the track's start time. Volume
 * edits apply live and are snapshotted so cancel can restore them.
 */
package com.prilaren.indie.activity.panel;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.jni.AudioCropper;
import com.prilaren.indie.media.player.MediaPlayerWrapper;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.view.MusicCropView;

import java.io.File;

public class MusicPanel {
    /**
     * Set from outside; loadMusic does nothing while this is null, and the volume panel reads it
     * without a null check.
     */
    public MediaInfo mediaInfo;
    /**
     * Video player whose volume tracks mediaInfo.volume; while null, setPlayerVolume is a no-op.
     */
    public VideoPreviewer player;


    private EditActivity activity;

    private ConstraintLayout musicPanel;
    private LinearLayout musicAddLayout;
    private ImageView deleteButton;
    private ImageView volumeButton;
    private ImageView replaceButton;
    private TextView titleText;

    /**
     * True from a crop-view drag start until its end, reported through isScrollIdle.
     */
    private boolean scrolling = false;
    private MusicCropView cropView;

    private ConstraintLayout volumePanel;
    private SeekBar videoVolumeSeekBar;
    private SeekBar musicVolumeSeekBar;
    private ImageView videoVolumeIcon;
    private ImageView musicVolumeIcon;
    /**
     * Snapshots taken when the volume panel opens, written back by cancelVolume.
     */
    private float savedVideoVolume;
    private float savedMusicVolume;
    /**
     * Created per loaded track and nulled on release, so a null value means nothing can play.
     */
    private MediaPlayerWrapper audioPlayer;

    /**
     * Null means no track is chosen; refreshViews switches the panel between its add state and its
     * edit state on this.
     */
    public Music music;


    public MusicPanel(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The guard keeps this to one run: once inflated, the stub is gone from the layout and a
     * second lookup would fail.
     */
    private void initViews() {
        if (musicPanel != null) {
            return;
        }

        ViewStub viewStub = activity.findViewById(R.id.stub_music_panel);
        viewStub.inflate();

        musicPanel = activity.findViewById(R.id.cl_music_panel);
        musicAddLayout = activity.findViewById(R.id.ll_music_add);
        deleteButton = activity.findViewById(R.id.iv_music_delete);
        volumeButton = activity.findViewById(R.id.iv_music_volume);
        replaceButton = activity.findViewById(R.id.iv_music_replace);
        titleText = activity.findViewById(R.id.tv_music_title);
        cropView = activity.findViewById(R.id.view_music_crop);

        volumePanel = activity.findViewById(R.id.cl_music_volume_panel);
        videoVolumeSeekBar = activity.findViewById(R.id.seekbar_video_volume);
        musicVolumeSeekBar = activity.findViewById(R.id.seekbar_music_volume);
        videoVolumeIcon = activity.findViewById(R.id.iv_video_volume_icon);
        musicVolumeIcon = activity.findViewById(R.id.iv_music_volume_icon);

        // Listeners are bound only after every view is found because they dereference these
        // fields.
        bindAddAndReplaceClicks();
        bindDeleteClick();
        setupWaveScrollListener();
        bindVolumeButtons();
        setupVolumeSeekBars();
    }

    /**
     * Hiding before the first show does nothing, since the views do not exist yet.
     */
    public void setPanelVisible(boolean visibility) {
        if (visibility) {
            initViews();
            refreshViews();
            musicPanel.setVisibility(View.VISIBLE);
            AnalyticsHelper.logEvent("功能完成_音乐进入");
        } else {
            if (musicPanel != null)
                musicPanel.setVisibility(View.GONE);
        }
    }

    private void refreshViews() {
        boolean hasMusic = music != null;
        deleteButton.setVisibility(hasMusic ? View.VISIBLE : View.GONE);
        replaceButton.setVisibility(hasMusic ? View.VISIBLE : View.GONE);

        // Falls back to the placeholder title when no track is set.
        String title = music == null
                ? activity.getString(R.string.music_add_title)
                : music.libMusicName;
        titleText.setText(title);

        cropView.setVisibility(hasMusic ? View.VISIBLE : View.GONE);
        musicAddLayout.setVisibility(hasMusic ? View.GONE : View.VISIBLE);
    }


    private void bindDeleteClick() {
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * The player is stopped and released before music is cleared. The video volume in mediaInfo is
     * left as it is.
     */
    private void onDeleteClicked(View v) {
        pausePlayer();
        releasePlayer();

        music = null;
        refreshViews();
    }


    private void bindAddAndReplaceClicks() {
        musicAddLayout.setOnClickListener(this::onAddClicked);
        replaceButton.setOnClickListener(this::onReplaceClicked);
    }

    private void onAddClicked(View v) {
        openMusicPicker();
    }

    private void onReplaceClicked(View v) {
        openMusicPicker();
    }


    /**
     * Returns silently on a null track, a missing file, or before the panel has been shown, since
     * cropView is created by initViews.
     */
    public void loadMusic(Music musicData) {
        if (musicData == null) return;

        if (!new File(musicData.path).exists()) return;

        if (mediaInfo == null || cropView == null) return;

        if (musicData.libMusicCategory != null && musicData.libMusicName != null) {
            String event = String.format("音乐资源_%s_%s_添加", musicData.libMusicCategory, musicData.libMusicName);
            AnalyticsHelper.logUserProperty(event, "2.1.0");
        }

        // Drops the previous track's player before opening a new one.
        releasePlayer();

        AudioCropper cropper = null;
        try {
            cropper = new AudioCropper(musicData.path);
            // A cropper that reports itself destroyed right after construction could not open the
            // file.
            if (cropper.isDestroy()) {
                releaseCropper(cropper);
                releasePlayer();
                ToastUtil.showShort("The file load failed");
                return;
            }
            audioPlayer = new MediaPlayerWrapper(musicData.path);

            // Duration comes in seconds and is stored in microseconds, so 3.5 becomes 3,500,000.
            musicData.durationUs = (long) (cropper.getDuration() * 1E6);
            musicData.starTimeUs = 0;
            // The slice used is the shorter of track and cut video; a 120 s track under a 15 s
            // video plays 15 s.
            musicData.durationInVideo = Math.min(musicData.durationUs, mediaInfo.getCutDuration());
            musicData.startInVideoUs = 0;
            musicData.volume = 1.0f;

            // Assigned before the crop view and waveform worker are bound, since both read music.
            this.music = musicData;

            setPlayerVolume(mediaInfo.volume);

            cropView.setMediaAndMusic(mediaInfo, music);

            // On success the cropper is handed to the waveform worker, which destroys it, so it is
            // not released here.
            bindWaveform(cropper);

            updateTimeLabels(0, music.durationInVideo);

            refreshViews();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure both native resources are freed and the user is told.
            releaseCropper(cropper);
            releasePlayer();
            ToastUtil.showShort("The file load failed");
        }
    }

    private void loadWaveformAsync(AudioCropper cropper, Object result) {
        ThreadUtil.runInBackground(() -> extractWaveform(cropper, result));
    }

    /**
     * The crop view calls back with a value that becomes the sample count passed to getPCMArray.
     */
    private void bindWaveform(AudioCropper cropper) {
        cropView.requestCropPosition(result -> loadWaveformAsync(cropper, result));
    }


    private void extractWaveform(AudioCropper cropper, Object result) {
        try {
            if (cropper == null || cropper.isDestroy()) return;
            if (music == null || music.durationUs <= 0) return;
            // A null or zero count means there is nothing to draw.
            if (result == null || (int) result == 0) return;
            // Skips work if the screen closed before this background task ran.
            if (activity == null || activity.isFinishingOrDestroyed()) return;


            // Reads from 0 to the full track length, so the waveform spans the whole track, not
            // just the slice in use.
            short[] pcm = cropper.getPCMArray(0, music.durationUs, (int) result);

            if (pcm == null) {
                // A null result becomes a one-element array so setWaveData always gets data.
                pcm = new short[1];
            }
            cropView.setWaveData(pcm);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cropper is freed here on every path, once the worker is done with it.
            releaseCropper(cropper);
        }
    }

    private void updateTimeLabels(long startUs, long endUs) {
        // Truncate to tenths of a second
        long totalStartMs = (startUs * 10) / 1_000_000;
        long totalEndMs = (endUs * 10) / 1_000_000;

        // For example, 12,345,678 µs gives 123 tenths and prints "12.3s".
        String startText = totalStartMs / 10f + "s";
        String endText = totalEndMs / 10f + "s";

        cropView.setTimeLabels(startText, endText);
    }


    /**
     * Stopping rather than pausing; resumePlayer restarts from the crop start.
     */
    private void pausePlayer() {
        if (audioPlayer != null)
            audioPlayer.stop();
    }

    private void resumePlayer() {
        // The isPlaying check avoids restarting a track already playing. Starting at starTimeUs
        // makes the music begin at the chosen slice.
        if (audioPlayer != null && !audioPlayer.isPlaying() && music != null) {
            audioPlayer.start(music.starTimeUs);
        }
    }

    /**
     * Video ready starts the music; end, loop and stop below all stop it.
     */
    public void onPlaybackReady() {
        resumePlayer();
    }

    public void onPlaybackEnd() {
        pausePlayer();
    }

    public void onPlaybackLoop() {
        pausePlayer();
    }

    public void onPlaybackStop() {
        pausePlayer();
    }

    private void setupWaveScrollListener() {
        cropView.setWaveScrollListener(new MusicCropView.WaveScrollListener() {

            @Override
            public void onWaveScrolled(float progress) {
                if (music == null)
                    return;
                // Progress is a fraction of the whole track. With a 60 s track, 15 s slice and
                // progress 0.9, start is 54 s and end 69 s, which overruns, so start becomes 45 s
                // and end 60 s.
                long start = (long) (progress * music.durationUs);
                long end = music.durationInVideo + start;
                if (end > music.durationUs) {
                    start = music.durationUs - music.durationInVideo;
                    end = music.durationUs;
                }
                // Keeps the start from going below zero.
                start = Math.max(0, start);
                updateTimeLabels(start, end);
            }

            @Override
            public void onScrollStarted() {
                if (music == null)
                    return;

                // Video and music are halted while the user drags.
                scrolling = true;
                activity.pausePlayback();
            }

            @Override
            public void onWaveScrollEnded(float progress) {
                if (music == null)
                    return;

                // Same clamping as onWaveScrolled, but the result is committed to the track.
                music.starTimeUs = (long) (progress * music.durationUs);

                long end = music.starTimeUs + music.durationInVideo;
                if (end > music.durationUs) {
                    music.starTimeUs = music.durationUs - music.durationInVideo;
                    end = music.durationUs;
                }
                music.starTimeUs = Math.max(0, music.starTimeUs);
                updateTimeLabels(music.starTimeUs, end);

                // Playback restarts only after starTimeUs is updated, so the music resumes at the
                // new slice.
                activity.startPlayback();
                scrolling = false;
            }
        });
    }

    private void bindVolumeButtons() {
        volumeButton.setOnClickListener(this::showVolumePanel);
        activity.findViewById(R.id.iv_music_volume_cancel).setOnClickListener(this::cancelVolume);
        activity.findViewById(R.id.iv_music_volume_done).setOnClickListener(this::confirmVolume);
    }

    private void showVolumePanel(View v) {
        // The main menu is disabled until the panel is confirmed or cancelled.
        activity.setMenuEnabled(false);
        volumePanel.setVisibility(View.VISIBLE);

        savedVideoVolume = mediaInfo.volume;
        savedMusicVolume = music != null ? music.volume : 1f;

        // Sliders run 0 to 100 for volumes 0 to 1. The video slider sits at 0 and is disabled when
        // the video has no audio track.
        videoVolumeSeekBar.setProgress(mediaInfo.hasAudioTrack ? (int) (mediaInfo.volume * 100) : 0);
        musicVolumeSeekBar.setProgress(music != null ? (int) (music.volume * 100) : 0);

        videoVolumeSeekBar.setEnabled(mediaInfo.hasAudioTrack);
        videoVolumeIcon.setEnabled(mediaInfo.hasAudioTrack);
        musicVolumeSeekBar.setEnabled(music != null);
        musicVolumeIcon.setEnabled(music != null);
    }

    /**
     * Restores players, sliders and model fields to the snapshot taken when the panel opened.
     */
    private void cancelVolume(View v) {
        volumePanel.setVisibility(View.GONE);
        activity.setMenuEnabled(true);

        setPlayerVolume(savedVideoVolume);

        if (audioPlayer != null) {
            audioPlayer.setVolume(savedMusicVolume);
        }

        videoVolumeSeekBar.setProgress((int) (savedVideoVolume * 100));
        musicVolumeSeekBar.setProgress((int) (savedMusicVolume * 100));

        mediaInfo.volume = savedVideoVolume;
        if (music != null)
            music.volume = savedMusicVolume;
    }

    /**
     * Nothing to apply: the slider listeners already wrote the new volumes live.
     */
    private void confirmVolume(View v) {
        volumePanel.setVisibility(View.GONE);
        activity.setMenuEnabled(true);
    }

    public void setPlayerVolume(float volume) {
        if (player == null) return;

        player.setVolume(volume);
    }

    private void setupVolumeSeekBars() {
        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back, so setProgress calls from showVolumePanel and
                // cancelVolume do not overwrite the model.
                if (fromUser && mediaInfo != null) {
                    // Progress 75 becomes volume 0.75.
                    float volume = progress * 1f / 100f;

                    setPlayerVolume(volume);
                    mediaInfo.volume = volume;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignored when no track is loaded, though the slider is already disabled then.
                if (fromUser && music != null) {
                    float volume = progress * 1f / 100f;

                    music.volume = volume;
                    if (audioPlayer != null) {
                        audioPlayer.setVolume(volume);
                    }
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

    private void openMusicPicker() {
        if (activity == null) return;

        Intent intent = new Intent(activity, MusicActivity.class);
        // Request code 100 marks the picker's result.
        activity.startActivityForResult(intent, 100);
    }

    public void releaseCropper(AudioCropper cropper) {
        if (cropper != null) {
            cropper.destroy();
        }
    }

    /**
     * Nulling the field makes later pause, resume and release calls skip the player and prevents a
     * double release.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }


    public boolean isScrollIdle() {
        return !scrolling;
    }

    /**
     * Frees only the player; the cropper belongs to the waveform worker.
     */
    public void release() {
        releasePlayer();
    }

    /**
     * Ignores its arguments; range changes have no effect on this panel.
     */
    public void onRangeChanged(long currentUs, long durationUs, long startUs, long endUs) {
    }
}
