/*
 * Lists audio files found on the phone, lets the user preview one at a time and pick one. Tapping
 * a row toggles a preview through a MediaPlayer created for that track. Tapping the row's add
 * button marks it, stops playback and reports it to PhoneMediaSelectListener. playingMedia,
 * compared by reference, decides which row shows the pause icon. The adapter is the players'
 * completion listener, so it stops playback when a track ends.
 */
package com.prilaren.indie.adapter;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.TimeUtil2;

import java.io.IOException;
import java.util.List;

public class PhoneMusicAdapter extends RecyclerView.Adapter implements MediaPlayer.OnCompletionListener {
    private List<PhoneMedia> mediaList;
    private PhoneMediaSelectListener listener;

    private MediaPlayer player;
    private PhoneMedia playingMedia;

    public PhoneMusicAdapter(PhoneMediaSelectListener listener) {
        this.listener = listener;
    }

    public void setMediaList(List<PhoneMedia> mediaList) {
        this.mediaList = mediaList;

        notifyDataSetChanged();
    }

    public void stopPlayback() {
        // The fields are cleared at once on the calling thread, so later binds and taps see no
        // playing media. Stopping and releasing the old player run in the background.
        MediaPlayer tmpPlayer = player;
        playingMedia = null;
        player = null;
        // 切线程，放在子线程释放资源
        ThreadUtil.runInBackground(() -> releasePlayer(tmpPlayer));
    }
    /**
     * Static and given the player explicitly, so it acts on the captured instance and not on
     * whatever the field holds when it runs.
     */
    private static void releasePlayer(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayback();
        // Rebinds every row so the finished track's icon returns to play.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_sound, parent, false);
        return new PhoneMediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PhoneMediaViewHolder) holder).bind(mediaList.get(position));
    }

    @Override
    public int getItemCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    class PhoneMediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PhoneMedia media;
        private TextView titleLabel;
        private TextView durationLabel;
        private ImageView playButton;
        private ImageView addButton;

        public PhoneMediaViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_label);
            durationLabel = itemView.findViewById(R.id.duration_label);
            playButton = itemView.findViewById(R.id.play_btn);
            addButton = itemView.findViewById(R.id.add_btn);
            // One click listener serves both views; onClick tells them apart by reference.
            addButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(PhoneMedia media) {
            this.media = media;
            // Reference comparison, so an equal but distinct PhoneMedia object is not shown as
            // playing.
            if (media == playingMedia) {
                playButton.setImageResource(R.drawable.btn_pause);
            } else {
                playButton.setImageResource(R.drawable.btn_play);
            }
            titleLabel.setText(media.title);
            durationLabel.setText(TimeUtil2.formatDuration(media.duration));
        }

        @Override
        public void onClick(View v) {
            if (v == addButton) {
                selectMedia();
            } else {
                togglePlay();
            }
        }

        private void togglePlay() {
            // Tapping the playing row updates its own icon directly and stops. Tapping any other
            // row stops the current player, marks the new media and rebinds all rows before
            // creating a new player.
            if (playingMedia == media) {
                playingMedia = null;
                playButton.setImageResource(R.drawable.btn_play);
                stopPlayback();
            } else {
                stopPlayback();
                playingMedia = media;
                notifyDataSetChanged();

                // IOException from setDataSource and runtime errors from the player are both
                // caught, leaving playingMedia set but with no sound.
                try {
                    player = new MediaPlayer();
                    player.setDataSource(media.path);
                    player.setOnCompletionListener(PhoneMusicAdapter.this);
                    player.prepareAsync();
                    player.setOnPreparedListener(this::onPrepared);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        private void onPrepared(MediaPlayer mediaPlayer) {
            // The field is null if stopPlayback ran during preparation, in which case nothing
            // starts.
            if (player != null) {
                player.start();
            }
        }

        private void selectMedia() {
            playingMedia = media;
            notifyDataSetChanged();

            stopPlayback();

            if (listener != null) {
                listener.onMediaSelected(media);
            }
        }
    }

    public interface PhoneMediaSelectListener {
        void onMediaSelected(PhoneMedia media);
    }
}
