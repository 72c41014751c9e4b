/*
 * Feeds a RecyclerView with a short list of image-and-tip pairs that appears to repeat without
 * end. The count reports 1000 rows whenever any item exists, and each position is mapped back into
 * the list by remainder. Items are appended with addItem. setLayout stores the sizing values that
 * every bound holder reads to set its own height and bottom margin, then rebinds all rows.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;

import java.util.ArrayList;
import java.util.List;

public class VipImageAdapter extends RecyclerView.Adapter {
    private List<ImageItem> items;
    /**
     * These are the default sizes used until setLayout is called. itemHeight goes straight into
     * layout params, so it is in pixels.
     */
    private int itemHeight = 100;
    private float heightRatio = 0.8f;
    private float bottomRatio = 0.2f;

    public class ImageItem {
        public int imageRes;
        public String tip;
    }

    public VipImageAdapter() {
        items = new ArrayList<>(6);
    }

    public void addItem(int imageRes, String tip) {
        ImageItem item = new ImageItem();
        item.imageRes = imageRes;
        item.tip = tip;
        items.add(item);
    }

    public void setLayout(int itemHeight, float heightRatio, float bottomRatio) {
        this.itemHeight = itemHeight;
        this.heightRatio = heightRatio;
        this.bottomRatio = bottomRatio;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_vip_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageViewHolder)holder).bind(position, items.get(position % items.size()));
    }

    @Override
    public int getItemCount() {
        // A fixed 1000 rows, rather than the real size, makes the list repeat. With three items,
        // position 7 shows item 7 % 3 = 1.
        return items != null && items.size() > 0 ? 1000 : 0;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView tipView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_show);
            tipView = (TextView) itemView.findViewById(R.id.tv_tip);
        }

        public void bind(int position, ImageItem item) {
            image.setImageResource(item.imageRes);
            tipView.setText(item.tip);

            // With itemHeight 100, heightRatio 0.8 and bottomRatio 0.2, the row is 80 tall and
            // gets a bottom margin of (100 - 80) * 0.2 = 4. The int casts truncate toward zero.
            int realHeight = (int)(itemHeight * heightRatio);
            int bottomMargin = (int)((itemHeight - realHeight) * bottomRatio);

            // The holder edits the params its parent already gave it. setLayoutParams is needed so
            // the view requests a new layout with the changed height and margin.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = realHeight;
            params.bottomMargin = bottomMargin;
            itemView.setLayoutParams(params);
        }
    }
}
