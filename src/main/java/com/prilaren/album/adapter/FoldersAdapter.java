/*
 * Backs the folder list of the album picker, showing a cover, name and image count for each
 * MediaFolder and marking one row as selected. The selected row lives in selectedPosition and
 * changes in one of two ways. Code can call callSelectItem or callSelectFirstItem, which report
 * the choice with notifyCall false. A tap on a row goes through changeSelectPosition and reports
 * with notifyCall true. Each change rebinds only the old and new rows, so the marker moves without
 * refreshing the whole list. setData must come before any select call, because those calls do
 * nothing while the list is null or empty.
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
import com.prilaren.album.bean.MediaFolder;

import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter {

    /**
     * notifyCall tells the listener who made the choice: false for the programmatic select
     * methods, true for a user tap.
     */
    public interface FolderSelectListener {
        void onSelected(int pos, MediaFolder folder, boolean notifyCall);
    }

    private List<MediaFolder> data;
    private boolean showCamera;

    /**
     * Starts at -1, meaning no row is marked yet; it holds an index into data once a select call
     * or a tap has run.
     */
    private int selectedPosition = -1;

    private FolderSelectListener selectListener;

    public FoldersAdapter() {
    }

    public void setData(List<MediaFolder> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setSelectListener(FolderSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Looks for the first folder whose name equals defaultAlbumName and falls back to index 0 when
     * the name is null or absent. For example, with names [All, Camera, Screenshots] and "Camera",
     * newPos is 1; with "Downloads" it is 0.
     */
    public void callSelectItem(String defaultAlbumName) {
        if (data != null && data.size() > 0) {
            int newPos = 0;
            if (defaultAlbumName != null) {
                for (int i = 0; i < data.size(); i++) {
                    MediaFolder folder = data.get(i);
                    if (defaultAlbumName.equals(folder.getName())) {
                        newPos = i;
                        break;
                    }
                }
            }
            int oldPos = selectedPosition;
            selectedPosition = newPos;
            // The listener hears of the choice before the rows are rebound, so it gets the folder
            // even if it also changes the list.
            if (selectListener != null) {
                selectListener.onSelected(selectedPosition, data.get(selectedPosition), false);
            }
            // Both rows must be rebound, or the old row would keep showing the marker.
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
        }
    }

    public void callSelectFirstItem() {
        if (data != null && data.size() > 0) {
            int oldPos = selectedPosition;
            selectedPosition = 0;
            if (selectListener != null) {
                selectListener.onSelected(selectedPosition, data.get(selectedPosition), false);
            }
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Used by row taps only; unlike the public select methods it does not call the listener,
     * because the tap handler does that itself.
     */
    private void changeSelectPosition(int newPos) {
        int oldPos = selectedPosition;
        selectedPosition = newPos;
        notifyItemChanged(oldPos);
        notifyItemChanged(selectedPosition);
    }

    public boolean isFirstItem(MediaFolder folder) {
        // Compares folders by id rather than by reference, so a different MediaFolder object with
        // the same id still counts as the first.
        if (folder != null && data != null && data.size() > 0 && data.get(0).getId() == folder.getId()) {
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.album_item_folder, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        // data is not null here, because getItemCount returns 0 while it is null and no rows are
        // bound.
        MediaFolder folder = data.get(position);
        h.bindData(position, folder);
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView coverIv;
        private TextView nameTv;
        private TextView countTv;
        private View selectView;

        public ItemHolder(@NonNull View view) {
            super(view);
            coverIv = view.findViewById(R.id.iv_cover);
            nameTv = view.findViewById(R.id.tv_name);
            countTv = view.findViewById(R.id.tv_count);
            selectView = view.findViewById(R.id.view_selected);
        }

        public void bindData(int position, MediaFolder folder) {
            Glide.with(itemView.getContext()).load(folder.getFirstImagePath()).into(coverIv);
            // Visibility has to be set in both branches, because a recycled holder may still show
            // the marker from another row.
            selectView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

            nameTv.setText(folder.getName());
            countTv.setText("(" + folder.getImages().size() + ")");

            // The position is captured when the row is bound; it stays right because every
            // selection change rebinds the affected rows.
            itemView.setOnClickListener(v -> {
                changeSelectPosition(position);
                if (selectListener != null) {
                    selectListener.onSelected(position, folder, true);
                }
            });
        }
    }
}
