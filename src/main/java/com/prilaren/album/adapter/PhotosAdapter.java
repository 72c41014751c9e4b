/*
 * Backs the photo grid, binding GalleryMedia thumbnails with a duration label on videos. When
 * showCamera is set, an extra camera tile sits before the media. The view type is the layout
 * resource id, so getItemViewType and onCreateViewHolder agree without a separate mapping. Taps on
 * a photo or on the camera tile go to the PhotoSelectListener.
 */
package com.prilaren.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.album.R;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.util.TimeUtil;

import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter {

    public interface PhotoSelectListener {
        void onSelected(int pos, GalleryMedia media);
        void onClickCamera();
    }

    private List<GalleryMedia> data;
    /**
     * Does not refresh the list by itself, so it only takes effect on the next full refresh, such
     * as setData.
     */
    private boolean showCamera;

    private PhotoSelectListener selectListener;

    public PhotosAdapter() {
    }

    public void setData(List<GalleryMedia> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setSelectListener(PhotoSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Only acts when the first media item's path equals defaultSelectPath. It then reports
     * position 0 with that item and does nothing otherwise.
     */
    public void callSelectFirstItem(String defaultSelectPath) {
        if (data != null && data.size() > 0 && defaultSelectPath != null && defaultSelectPath.equals(data.get(0).getPath())) {
            if (selectListener != null) {
                selectListener.onSelected(0, data.get(0));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (i == R.layout.album_item_camera) {
            return new CameraHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.album_item_camera, viewGroup,false));
        } else {
            return new ItemHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.album_item_photo, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder h = (ItemHolder) holder;
            // With the camera tile at adapter position 0, adapter position 3 maps to data index 2;
            // without it the two are equal.
            GalleryMedia photo = data.get(showCamera ? position - 1 : position);
            // The adapter position is passed on as is, so with the camera shown the listener's pos
            // is one more than the media's index in data.
            h.bindData(position, photo);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (showCamera && position == 0) {
            return R.layout.album_item_camera;
        }
        return R.layout.album_item_photo;
    }

    @Override
    public int getItemCount() {
        // An empty or null list gives 0 rows, so the camera tile is hidden until there is media.
        // For example, 5 items with the camera give 6 rows.
        return data != null && data.size() > 0 ? (showCamera ? data.size() + 1 : data.size()) : 0;
    }

    class CameraHolder extends RecyclerView.ViewHolder {

        public CameraHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onClickCamera();
                }
            });
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView photoIv;
        private TextView durationTv;

        public ItemHolder(@NonNull View view) {
            super(view);
            photoIv = view.findViewById(R.id.iv_photo);
            durationTv = view.findViewById(R.id.rv_duration);
        }

        public void bindData(int position, GalleryMedia media) {
            Glide.with(itemView.getContext()).load(media.getPath()).into(photoIv);
            // Both branches set visibility, because a recycled holder may last have shown a video.
            if (media.isVideo()) {
                durationTv.setText(TimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onSelected(position, media);
                }
            });
        }
    }

}
