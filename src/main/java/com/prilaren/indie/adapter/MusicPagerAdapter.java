/*
 * Builds one scrolling page per music category for a ViewPager and shares a single MediaPlayer
 * across all pages for previews. loadCategories creates a MusicPage for each category. Each page
 * owns a MusicAdapter and a RecyclerView, and that RecyclerView is reused as the pager item view.
 * A seek in any page first stops the row playing in another page. playMusic then resets the shared
 * player and prepares the cached file asynchronously, and startPlayback seeks and records
 * playingIndex. While polling runs, a background loop posts to the main thread every 400 ms,
 * pushing play state into the playing page's adapter.
 */
package com.prilaren.indie.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.LibMusicCategory;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicPagerAdapter extends PagerAdapter {
    private List<MusicPage> pages;
    /**
     * Receives use, locked and selection events forwarded from every page; while null, they are
     * dropped.
     */
    private SimpleMusicListener listener;

    // 只有一个可以播放
    private MediaPlayer player;
    /**
     * Page whose track is playing, or -1 while nothing plays or a new track is still preparing.
     */
    private int playingIndex = -1;

    /**
     * Volatile because pollLoop reads it on a background thread while stopPolling writes it from
     * another thread.
     */
    private volatile boolean polling = false;
    public MusicPagerAdapter(Typeface tf) {

    }

    /**
     * Replaces all pages only when categories is non-null. The same musics list goes to every
     * page's adapter through setSelectedMusics.
     */
    public void loadCategories(Context context, List<LibMusicCategory> categories, List<LibMusic> musics) {
        if (categories == null) {
            return;
        }
        pages = new ArrayList<>(categories.size());
        for (int i = 0; i < categories.size(); i++) {
            pages.add(new MusicPage(context, i, categories.get(i), musics));
        }
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The RecyclerView is added only when it has no parent, since adding a view that already
        // has one throws IllegalStateException. The view itself is returned as the page key, which
        // is why isViewFromObject compares by identity.
        if (pages.get(position) != null) {
            if (pages.get(position).getRecyclerView().getParent() == null) {
                container.addView(pages.get(position).getRecyclerView(), 0);
            }
        }
        return pages.get(position).getRecyclerView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The MusicPage object outlives removal, so its adapter and RecyclerView are reused the
        // next time the pager instantiates that position.
        container.removeView(pages.get(position).getRecyclerView());
    }

    public void setListener(SimpleMusicListener listener) { this.listener = listener; }

    public void refreshPage(int index) {
        if (pages == null || index < 0 || index >= pages.size()) {
            return;
        }
        pages.get(index).refresh();
    }

    private void pauseCurrent() {
        if (pages == null) {
            return;
        }
        if (playingIndex >= 0 && playingIndex < pages.size()) {
            pages.get(playingIndex).stopPlayback();
        }
    }

    /**
     * stop can throw when the player is not in a started or prepared state, so it is caught and
     * release still runs. Afterwards playMusic creates a fresh player.
     */
    public void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player =null;
        }
    }

    public void startPolling() {
        ThreadUtil.runInBackground(this::pollLoop);
    }
    /**
     * The flag is set on the loop's own thread. After stopPolling clears it, the loop exits once
     * the current sleep and dispatch finish.
     */
    private void pollLoop() {
        polling = true;
        while (polling) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dispatchProgress();
        }
    }
    public void stopPolling() {
        polling = false;
    }

    private void dispatchProgress() {
        ThreadUtil.runOnMainThread(this::updateProgress);
    }
    private void updateProgress() {
        // Also skips when pages is null or the index is past the end, e.g. after loadCategories
        // replaced the pages with fewer categories.
        if (playingIndex == -1 || pages == null || playingIndex < 0 || playingIndex >= pages.size()) {
            return;
        }
        pages.get(playingIndex).refreshPlaybackState();
    }

    private void playMusic(LibMusic music, int index, float f) {
        if (music == null) {
            return;
        }
        try {
            // Cleared first so progress updates stop for the old track. It is set again only in
            // startPlayback after preparation, and stays -1 if the file is missing or setup
            // throws.
            playingIndex = -1;
            if (player == null) {
                player = new MediaPlayer();
            } else {
                try {
                    // A playing track is stopped and the player reset to its idle state, which
                    // setDataSource requires.
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = ResourceCache.getInstance().getMusicFile(music.filename);
            if (!file.exists()) {
                return;
            }
            player.setDataSource(file.getPath());
            player.setOnPreparedListener(mp -> startPlayback(f, index, mp));
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, so the seek and start happen later in startPlayback,
            // from the prepared callback.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPlayback(float f, int index, MediaPlayer mp) {
        try {
            // f is a fraction of the track: e.g. f = 0.25 with a 200000 ms duration seeks to 50000
            // ms.
            player.seekTo((int) (f * player.getDuration()));
            player.start();
            playingIndex = index;
            dispatchProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            try {
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class MusicPage {
        private MusicAdapter adapter = new MusicAdapter();
        private RecyclerView recyclerView;

        public MusicPage(Context context, int index, LibMusicCategory category, List<LibMusic> musics) {
            adapter.setSelectedMusics(musics);
            adapter.updateList(category.musics, category.category, category.favorite);

            recyclerView = new SmartRecyclerView(context);
            recyclerView.setLayoutParams(new ViewPager.LayoutParams());
            recyclerView.setLayoutManager(new SmoothLinearLayoutManager(context, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(null);
            setItemListener(index);
        }

        private void setItemListener(int index) {
            adapter.setListener(new MusicAdapter.MusicActionListener() {
                @Override
                public void onUseClick(LibMusic music) {
                    if (listener != null) {
                        listener.onUseClick(music);
                    }
                }

                @Override
                public void onLockedClick(LibMusic music) {
                    if (listener != null) {
                        listener.onLockedClick(music);
                    }
                }

                @Override
                public void onSelectionChanged(LibMusic music, boolean batchMode) {
                    if (listener != null) {
                        listener.onSelectionChanged(music, batchMode);
                    }
                }

                @Override
                public void onSeek(LibMusic music, float f) {
                    // Switching pages first tells the old page's adapter to stop its playing row;
                    // the shared player itself is reset inside playMusic.
                    if (index != playingIndex) {
                        pauseCurrent();
                    }
                    playMusic(music, index, f);
                }

                @Override
                public void onPause(LibMusic music) {
                    pause();
                }
            });
        }

        public View getRecyclerView() {
            return recyclerView;
        }

        /**
         * Reads state from the shared player. Once the player has been released, it reports not
         * playing, with zero duration and position.
         */
        public void refreshPlaybackState() {
            boolean isPlaying = false;
            long duration = 0;
            long currentPosition = 0;
            if (player != null) {
                isPlaying = player.isPlaying();
                duration = player.getDuration();
                currentPosition = player.getCurrentPosition();
            }
            adapter.setPlayState(isPlaying, duration, currentPosition);
        }

        public void refresh() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public void stopPlayback() {
            if (adapter != null) {
                adapter.stopPlaying();
            }
        }
    }

    /**
     * Every callback is empty, so a caller extends this class and overrides only the events it
     * needs.
     */
    public static class SimpleMusicListener implements MusicAdapter.MusicActionListener {
        @Override
        public void onUseClick(LibMusic music) { }

        @Override
        public void onLockedClick(LibMusic music) { }

        @Override
        public void onSelectionChanged(LibMusic music, boolean batchMode) {

        }

        @Override
        public void onSeek(LibMusic music, float v) {

        }

        @Override
        public void onPause(LibMusic music) {

        }
    }
}
