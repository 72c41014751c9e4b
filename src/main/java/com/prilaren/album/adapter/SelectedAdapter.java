/*
 * Holds the media the user has picked and shows them in a row, each with a delete button and a
 * video duration when relevant. addData and removeData change the list and refresh every row. The
 * full refresh matters because the edge margins depend on which item is first or last. Delete taps
 * go to PhotoClickListener, which decides whether to call removeData. The list is created on first
 * need, so getNotEmptyData never returns null.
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
import com.prilaren.album.util.PxUtil;
import com.prilaren.album.util.TimeUtil;

import java.util.ArrayList;

public class SelectedAdapter extends RecyclerView.Adapter {

    private ArrayList<GalleryMedia> data;

    private PhotoClickListener clickListener;

    public SelectedAdapter() {
    }

    /**
     * A full refresh is needed, not just an insert: the item that was last loses its right margin
     * once a new one follows it.
     */
    public synchronized void addData(GalleryMedia photo) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(photo);
        notifyDataSetChanged();
    }

    /**
     * The position must be within the list; ArrayList.remove throws IndexOutOfBoundsException
     * otherwise. The full refresh then rebinds every row so their captured positions and margins
     * match the shorter list.
     */
    public synchronized void removeData(int position) {
        if (data != null && data.size() > 0) {
            data.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, so changes made through it show only after the next refresh.
     */
    public synchronized ArrayList<GalleryMedia> getNotEmptyData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    public void setClickListener(PhotoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.album_item_select, viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        GalleryMedia photo = data.get(position);
        h.bindData(position, photo);
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Decides which row gets the right end margin; it is false for every position while the list
     * is empty.
     */
    private boolean isLastItem(int pos) {
        if (data != null && data.size() > 0) {
            if (data.size() - 1 == pos) {
                return true;
            }
        }
        return false;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView photoIv;
        private ImageView deleteIv;
        private TextView durationTv;

        public ItemHolder(@NonNull View view) {
            super(view);
            photoIv = view.findViewById(R.id.iv_photo);
            deleteIv = view.findViewById(R.id.iv_delete);
            durationTv = view.findViewById(R.id.rv_duration);
        }

        public void bindData(int position, GalleryMedia media) {
            Glide.with(itemView.getContext()).load(media.getPath()).into(photoIv);
            if (media.isVideo()) {
                durationTv.setText(TimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Only the outer edges get a 2 dp gap, at the left of position 0 and the right of the
            // last item. A single item gets both gaps.
            params.leftMargin = PxUtil.dp2px(itemView.getContext(), position == 0 ? 2.0F : 0.0F);
            params.rightMargin = PxUtil.dp2px(itemView.getContext(), isLastItem(position) ? 2.0F : 0.0F);
            // Margins are reassigned on every bind, because a recycled view may carry the edge
            // margin of another position.
            itemView.setLayoutParams(params);
            deleteIv.setOnClickListener(v -> {
                if (clickListener != null) {
                    // pos is the index at bind time and matches data because every add or remove
                    // rebinds all rows.
                    clickListener.onDelete(position, media);
                }
            });
        }
    }

    public interface PhotoClickListener {
        void onDelete(int pos, GalleryMedia image);
    }
}
