/*
 * Lists aspect ratio choices, each holding a ratio value, a label and a normal and a selected
 * icon. The first entry, "Original", carries the screenRatio given to the constructor. Each fixed
 * ratio is added only if it is not exactly equal to screenRatio, so the list holds between 9 and
 * 10 entries. The inherited selectedPosition marks the highlighted entry. A tap moves the
 * highlight only if the listener approves it, and selectByRatio picks the entry by tolerance.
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

public class RatioAdapter extends SelectableAdapter {

    private int previousPosition = -1;
    private OnRatioClickListener listener;

    /**
     * The capacity of 10 matches the largest number of entries the constructor can add.
     */
    private List<Ratio> ratios = new ArrayList<>(10);

    public RatioAdapter(float screenRatio) {
        Ratio ratio1 = new Ratio(screenRatio, "Original", R.drawable.edit_size_originall_1, R.drawable.edit_size_originall_2);
        ratios.add(ratio1);

        Ratio ratio2 = new Ratio(1f, "Square", R.drawable.edit_size_square_1, R.drawable.edit_size_square_2);
        // Each fixed-ratio check uses exact float comparison, so only a screenRatio computed as
        // the identical float is skipped. For example, 0.75f drops "3:4", but 0.7500001f keeps it.
        if (screenRatio != 1f) {
            ratios.add(ratio2);
        }

        Ratio ratio3 = new Ratio(3f / 4f, "3:4", R.drawable.edit_size_3_4_1, R.drawable.edit_size_3_4_2);
        if (screenRatio != 3f / 4f) {
            ratios.add(ratio3);
        }

        Ratio ratio4 = new Ratio(4f / 3f, "4:3", R.drawable.edit_size_4_3_1, R.drawable.edit_size_4_3_2);
        if (screenRatio != 4f / 3f) {
            ratios.add(ratio4);
        }

        Ratio ratio5 = new Ratio(9f / 16f, "9:16", R.drawable.edit_size_9_16_1, R.drawable.edit_size_9_16_2);
        if (screenRatio != 9f / 16f) {
            ratios.add(ratio5);
        }

        Ratio ratio6 = new Ratio(16f / 9f, "16:9", R.drawable.edit_size_16_9_1, R.drawable.edit_size_16_9_2);
        if (screenRatio != 16f / 9f) {
            ratios.add(ratio6);
        }

        Ratio ratio7 = new Ratio(2f / 3f, "2:3", R.drawable.edit_size_2_3_1, R.drawable.edit_size_2_3_2);
        if (screenRatio != 2f / 3f) {
            ratios.add(ratio7);
        }

        Ratio ratio8 = new Ratio(4f / 5f, "4:5", R.drawable.edit_size_4_5_1, R.drawable.edit_size_4_5_2);
        if (screenRatio != 4f / 5f) {
            ratios.add(ratio8);
        }

        Ratio ratio9 = new Ratio(5f / 4f, "5:4", R.drawable.edit_size_5_4_1, R.drawable.edit_size_5_4_2);
        if (screenRatio != 5f / 4f) {
            ratios.add(ratio9);
        }

        Ratio ratio10 = new Ratio(2f, "2:1", R.drawable.edit_size_2_1_1, R.drawable.edit_size_2_1_2);
        if (screenRatio != 2f) {
            ratios.add(ratio10);
        }

        notifyDataSetChanged();
    }

    public void setListener(OnRatioClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the index; no row is redrawn here, so the caller has to trigger a refresh.
     */
    @Override
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * The first entry within error wins, and "Original" is checked first. For example, with
     * screenRatio 0.5, ratio 0.5625 and error 0.01, "Original" misses by 0.0625 and "9:16"
     * matches. If nothing matches, the selection is left unchanged but the list is still
     * refreshed.
     */
    public void selectByRatio(float ratio, float error) {
        if (ratios == null) {
            return;
        }
        int index = 0;
        for (Ratio ratio1 : ratios) {
            if (Math.abs(ratio1.ratio - ratio) < error) {
                selectedPosition = index;
                break;
            }
            index++;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ratio_edit, parent, false);
        return new RatioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RatioViewHolder ratioHolder = (RatioViewHolder) holder;
        Ratio ratio = ratios.get(position);
        ratioHolder.bind(position, ratio);
    }

    @Override
    public int getItemCount() {
        return ratios != null ? ratios.size() : 0;
    }


    class RatioViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView label;

        public RatioViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_menu_ratio);
            label = itemView.findViewById(R.id.tv_ratio);
        }

        public void bind(int position, Ratio ratio) {
            // The icon and the label state both follow selectedPosition at bind time.
            icon.setImageResource(selectedPosition == position ? ratio.iconSelected : ratio.iconNormal);
            label.setText(ratio.label);
            label.setSelected(selectedPosition == position);
            itemView.setOnClickListener(v -> onItemClick(position, ratio, v));
        }

        private void onItemClick(int position, Ratio ratio, View v) {
            // Tapping the entry that is already selected does nothing.
            if (selectedPosition == position) return;

            // With no listener, or when the listener returns false, the tap is refused and the
            // highlight stays.
            if (listener == null || !listener.onClickRatio(position, ratio)) {
                return;
            }

            previousPosition = selectedPosition;
            selectedPosition = position;
            // Both the old and the new entry are rebound so their icons and labels swap states.
            notifyItemChanged(previousPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    public interface OnRatioClickListener {
        boolean onClickRatio(int position, Ratio ratio);
    }

    /**
     * Inner, non-static class holding one choice. The field default of -1 is always overwritten by
     * the constructor.
     */
    public class Ratio {
        public float ratio = -1;
        public String label;
        /**
         * These are drawable resource ids; bind uses iconSelected for the highlighted entry and
         * iconNormal otherwise.
         */
        public int iconSelected, iconNormal;

        public Ratio(float ratio, String label, int iconSelected, int iconNormal) {
            this.ratio = ratio;
            this.label = label;
            this.iconSelected = iconSelected;
            this.iconNormal = iconNormal;
        }
    }

}
