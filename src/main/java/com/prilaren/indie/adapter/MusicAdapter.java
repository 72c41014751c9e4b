/*
 * Binds music library rows with a cover, name, tag, duration, favourite toggle, a download,
 * progress or use control, and an inline playback panel on one row. State shared by the rows:
 * playingIndex picks the row that shows the panel, and setPlayState pushes in playing, position
 * and duration from outside. selectedMusics is the caller's favourites list and is edited in
 * place. pendingFilename holds the track most recently asked to be downloaded or used. A row tap
 * is first checked against vipUnlocked or music.free, then starts a download if the file is
 * missing, and otherwise marks the row as playing and fires its play button, which asks the
 * listener to seek or to pause. Download callbacks are posted to the main thread, and on success
 * the pending row is clicked again so playback starts.
 */
package com.prilaren.indie.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.TimeUtil2;
import com.prilaren.indie.util.download.DownloadState;

import java.util.ConcurrentModificationException;
import java.util.List;

public class MusicAdapter extends SelectableAdapter<LibMusic> {

    private MusicActionListener listener;

    private List<LibMusic> musicList;
    private List<LibMusic> selectedMusics;//  外部传入, 直接用这个list添加和删除
    private boolean batchMode;//  收藏批量选择模式
    /**
     * position and duration come only from setPlayState and are used to place the seek bar and the
     * time label of the playing row.
     */
    private long position, duration;
    private boolean playing;
    /**
     * A value of -1 means no row shows the playback panel.
     */
    private int playingIndex = -1;
    private String categoryName;

    /**
     * The field is volatile because it is written by click handlers and read inside download
     * progress callbacks, which hand UI work to the main thread.
     */
    private volatile String pendingFilename;//  下载完成后, 触发item点击
    /**
     * Covers are decoded at 44dp square with 8dp rounded corners.
     */
    private RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(ScreenUtil.dp2px(8f)))
            .override(ScreenUtil.dp2px(44f), ScreenUtil.dp2px(44f));
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * Clearing pendingFilename stops a download that finishes after the list was replaced from
     * auto-clicking a row in the new list.
     */
    public void updateList(List<LibMusic> list, String category, boolean batchMode) {
        this.musicList = list;
        this.batchMode = batchMode;
        this.categoryName = category;
        pendingFilename = null;
        notifyDataSetChanged();
    }

    public void setListener(MusicActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedMusics(List<LibMusic> selectedMusics) {
        this.selectedMusics = selectedMusics;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_libmusic, parent, false);
        return new MusicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MusicViewHolder musicViewHolder = (MusicViewHolder) holder;
        LibMusic music = musicList.get(position);
        musicViewHolder.bind(music, position);
    }

    @Override
    public int getItemCount() {
        return musicList != null ? musicList.size() : 0;
    }


    /**
     * Only the playing row is rebound, so frequent progress updates redraw one item.
     */
    public void setPlayState(boolean playing, long duration, long position) {
        this.position = position;
        this.playing = playing;
        this.duration = duration;
        if (playingIndex != -1) {
            notifyItemChanged(playingIndex);
        }
    }

    /**
     * The old index is kept before reset so its panel can be hidden by the redraw.
     */
    public void stopPlaying() {
        this.playing = false;
        this.position = 0;
        this.duration = 0;
        int lastPlayingIndex = playingIndex;
        playingIndex = -1;
        if (lastPlayingIndex != -1) {
            notifyItemChanged(lastPlayingIndex);
        }
    }

    /**
     * Tracks are matched by filename, not by object identity, so a LibMusic copy from another list
     * still counts as a favourite. If the list is modified during the loop, the exception is
     * logged and false is returned.
     */
    private boolean containsMusic(LibMusic music) {
        if (music == null || selectedMusics == null) return false;
        try {
            for (LibMusic music1 : selectedMusics) {
                if (music1.filename.equals(music.filename)) {
                    return true;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the first filename match is removed, and the loop breaks right after remove so the
     * iterator is not advanced over a changed list.
     */
    private void removeMusic(LibMusic music) {
        if (music == null || selectedMusics == null) return;
        for (LibMusic music1 : selectedMusics) {
            if (music1.filename.equals(music.filename)) {
                selectedMusics.remove(music1);
                break;
            }
        }
    }

    /**
     * There is no duplicate check here, because onFavoriteClick only calls this after
     * containsMusic returned false. The current category, or "" when it is null, is stamped onto
     * the track, and bind uses it to look up the cover.
     */
    private void addMusic(LibMusic music) {
        if (music == null || selectedMusics == null) return;
        selectedMusics.add(music);
        music.originalCategory = categoryName != null ? categoryName : "";
    }


    class MusicViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView name;
        private TextView tag;
        private TextView duration;
        private ImageView favorite;
        private ImageView download;
        private TextView progress;
        private ImageView select;

        //  播放状态panel
        private RelativeLayout playPanel;
        private ImageView play;
        private TextView playTime;
        private SeekBar seekBar;
        private ImageView free;
        private View line;

        public MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            name = itemView.findViewById(R.id.tv_name);
            tag = itemView.findViewById(R.id.tv_tag);
            duration = itemView.findViewById(R.id.tv_duration);
            favorite = itemView.findViewById(R.id.iv_favorite);
            download = itemView.findViewById(R.id.iv_download);
            progress = itemView.findViewById(R.id.tv_progress);
            select = itemView.findViewById(R.id.iv_select);

            //  播放状态panel
            playPanel = itemView.findViewById(R.id.rl_play_panel);
            play = itemView.findViewById(R.id.iv_play);
            playTime = itemView.findViewById(R.id.tv_play_time);
            seekBar = itemView.findViewById(R.id.seekbar_play);
            free = itemView.findViewById(R.id.iv_free);
            line = itemView.findViewById(R.id.line);
        }

        public void bind(LibMusic music, int position) {
            if (music == null) return;
            // The cover URL is looked up by the track's originalCategory, not by the category
            // currently shown.
            Glide.with(itemView.getContext())
                    .load(ResourceCache.getInstance().getPurchasePreviewUrl(music.originalCategory))
                    .apply(requestOptions)
                    .into(cover);
            // The lock badge is hidden when VIP is unlocked or the track is free.
            free.setVisibility(BillingManager.vipUnlocked || music.free ? View.GONE : View.VISIBLE);
            name.setText(music.getShowName());
            name.setTypeface(typeface);
            tag.setText(music.tag.getFirstTag());
            tag.setTypeface(typeface);
            duration.setText(music.getDuration());
            duration.setTypeface(typeface);
            favorite.setSelected(containsMusic(music));
            // SUCCESS shows the use button, ING shows the percentage, and any other state shows
            // the download button.
            DownloadState downloadState = ResourceCache.getInstance().checkMusic(music.filename);
            if (downloadState == DownloadState.SUCCESS) {
                download.setVisibility(View.GONE);
                select.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            } else if (downloadState == DownloadState.ING) {
                download.setVisibility(View.GONE);
                select.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                progress.setText(music.downloadingProgress + "%");
            } else {
                download.setVisibility(View.VISIBLE);
                select.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }

            if (playingIndex == position) {
                playPanel.setVisibility(View.VISIBLE);
                play.setSelected(playing);
                line.setVisibility(View.GONE);
                int seek = 0;
                // While paused, the seek bar and time label are not updated, so the bar keeps the
                // position from which onPlayButtonClick resumes.
                if (playing) {
                    if (MusicAdapter.this.duration > 0) {
                        // For example, position 30000 and duration 120000 give 100 * 30000 /
                        // 120000 = 25. A duration of 0 leaves the bar at 0 instead of dividing by
                        // zero.
                        seek = (int) (100f * MusicAdapter.this.position / MusicAdapter.this.duration);
                    }
                    seekBar.setProgress(seek);
                    playTime.setText(TimeUtil2.formatDuration(MusicAdapter.this.position));
                }
            } else {
                playPanel.setVisibility(View.GONE);
                line.setVisibility(View.VISIBLE);
            }

            // All click handlers are rebound on every bind so they capture this row's current
            // track and position.
            bindItemClick(music, position, play);
            bindSeekBar(music, position);
            bindDownload(music, position);
            bindPlayButton(music, position);
            bindSelect(music, position);
            bindFavorite(music, position);
        }

        /*************************************
         * 开始预览播放
         ************************************/
        private void bindItemClick(LibMusic music, int position, View play) {
            itemView.setOnClickListener(v -> onItemClick(music, position, play, v));
        }

        private void onItemClick(LibMusic music, int position, View play, View v) {
            // For a locked track, only onLockedClick is reported; nothing is downloaded or played.
            if (!(BillingManager.vipUnlocked || music.free)) {
                if (listener != null) {
                    listener.onLockedClick(music);
                }
                return;
            }
            //  如果未下载, 开始下载, 后面会自动播放
            if (!ResourceCache.getInstance().getMusicFile(music.filename).exists()) {
                startDownload(music, position);
                return;
            }

            if (playingIndex == position) {
                //  如果是当前播放项, 点击播放(暂停)
                play.callOnClick();
            } else {
                //  如果不是正在播放的播放
                int lastPlayingIndex = playingIndex;
                // playing is set false so the play button click below takes the onSeek branch and
                // starts the new track instead of pausing.
                playingIndex = position;
                playing = false;
                notifyItemChanged(lastPlayingIndex);
                notifyItemChanged(playingIndex);
                // play is this holder's button, whose click listener was bound to the same track
                // and position.
                play.callOnClick();
            }
        }

        /*************************************
         * 播放状态, 播放暂停按钮
         ************************************/
        private void bindPlayButton(LibMusic music, int position) {
            play.setOnClickListener(v -> onPlayButtonClick(music, position, v));
        }

        /**
         * When playing, this asks the listener to pause. Otherwise it asks it to seek to the bar's
         * fraction, for example progress 25 of max 100 gives 0.25. In both branches the flag is
         * then cleared, since only setPlayState sets it true.
         */
        private void onPlayButtonClick(LibMusic music, int position, View v) {
            if (playing) {
                if (listener != null) {
                    listener.onPause(music);
                }
            } else {
                if (listener != null) {
                    listener.onSeek(music, seekBar.getProgress() * 1f / seekBar.getMax());
                }
            }
            playingIndex = position;
            playing = false;
            notifyItemChanged(position);
        }


        /*************************************
         * 收藏按钮
         ************************************/
        private void bindFavorite(LibMusic music, int position) {
            favorite.setOnClickListener(v -> onFavoriteClick(music, position, v));
        }

        /**
         * Toggles the track in the caller's list. In batch mode every row is refreshed, otherwise
         * only this row. The listener is told after the list has changed.
         */
        private void onFavoriteClick(LibMusic music, int position, View v) {
            if (containsMusic(music)) {
                removeMusic(music);
            } else {
                addMusic(music);
            }
            if (batchMode) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(position);
            }
            if (listener != null) {
                listener.onSelectionChanged(music, batchMode);
            }
        }

        /*************************************
         * 选择按钮
         ************************************/

        private void bindSelect(LibMusic music, int position) {
            select.setOnClickListener(v -> {
                onSelectClick(music, v);
            });
        }

        /**
         * The use button is gated the same way as a row tap. pendingFilename is recorded before
         * onUseClick is called.
         */
        private void onSelectClick(LibMusic music, View v) {
            if (!(BillingManager.vipUnlocked || music.free)) {
                if (listener != null) {
                    listener.onLockedClick(music);
                }
                return;
            }
            pendingFilename = music.filename;
            if (listener != null) {
                listener.onUseClick(music);
            }
        }

        /*************************************
         * 下载按钮
         ************************************/

        private void bindDownload(LibMusic music, int position) {
            download.setOnClickListener(v -> onDownloadClick(music, position, v));
        }

        private void onDownloadClick(LibMusic music, int position, View v) {
            startDownload(music, position);
        }

        /**
         * pendingFilename is set even when a download is already running, so the most recently
         * requested track is the one that is auto-clicked. A new download starts only when
         * checkMusic reports FAIL.
         */
        private void startDownload(LibMusic music, int position) {
            if (!(BillingManager.vipUnlocked || music.free)) {
                if (listener != null) {
                    listener.onLockedClick(music);
                }
                return;
            }
            pendingFilename = music.filename;
            if (ResourceCache.getInstance().checkMusic(music.filename) != DownloadState.FAIL) {
                return;
            }
            ResourceCache.getInstance().downloadMusic(music.filename, music, (filename, downloadSize, totalSize, state) -> {
                onDownloadProgress(music, position, filename, downloadSize, totalSize, state);
            });
            // The row is rebound so it switches from the download button to the progress text.
            notifyItemChanged(position);
        }

        /**
         * The percentage is downloaded over total times 100, for example 512 of 2048 gives 25. The
         * row is redrawn only on multiples of 5 or when the state leaves ING, which limits
         * redraws.
         */
        private void onDownloadProgress(LibMusic music, int position, String filename, long downloadSize, long totalSize, DownloadState state) {
            music.downloadingProgress = (int) (1f * downloadSize / totalSize * 100);
            if (music.downloadingProgress % 5 == 0 || state != DownloadState.ING) {
                ThreadUtil.runOnMainThread(() -> refreshItem(position));
            }
            if (state == DownloadState.SUCCESS) {
                // Only the track that was last requested triggers the automatic click after its
                // download succeeds.
                if (pendingFilename != null && pendingFilename.equals(music.filename)) {
                    ThreadUtil.runOnMainThread(() -> clickAndRefresh(position));
                }
            }
        }

        private void refreshItem(int position) {
            notifyItemChanged(position);
        }

        private void clickAndRefresh(int position) {
            // The holder may have been recycled for another row while downloading, so it is
            // clicked only if it still sits at the same adapter position.
            if (getAdapterPosition() == position) {
                itemView.callOnClick();
            }
            notifyItemChanged(position);
        }

        private void bindSeekBar(LibMusic music, int position) {
            //  开始拖动时暂停播放, 再次点击播放时从seekbar位置继续
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (listener != null) {
                        listener.onPause(music);
                    }
                    // Clearing the flag and rebinding shows the button as paused, so the next tap
                    // goes through onSeek using the dragged position.
                    playing = false;
                    notifyItemChanged(position);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }


    /**
     * Callbacks through which the host reacts to row actions; the adapter itself neither plays nor
     * pauses audio.
     */
    public interface MusicActionListener {

        void onLockedClick(LibMusic music);
        /**
         * progress is the seek bar value divided by its max, a fraction from 0 to 1.
         */
        void onSeek(LibMusic music, float progress);
        /**
         * Called after selectedMusics has already been updated.
         */
        void onSelectionChanged(LibMusic music, boolean batchMode);
        void onUseClick(LibMusic music);
        void onPause(LibMusic music);

    }

}
