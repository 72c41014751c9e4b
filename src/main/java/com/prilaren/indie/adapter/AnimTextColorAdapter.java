/*
 * Shows text colours as swatches in a list and tracks one selected entry through the inherited
 * selectedPosition. setColors supplies the data. Each bind paints the swatch from its hex string,
 * marks the selected row and pads the first row. A tap moves the selection: it calls the inherited
 * selectListener first, then rebinds only the old and new rows. setSelectedItem lets outside code
 * select an entry by id without firing that callback.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.util.ScreenUtil;

import java.util.List;

public class AnimTextColorAdapter extends SelectableAdapter<AnimTextColor> {
    private List<AnimTextColor> colors;

    /**
     * Left margin in dp for position 0 only; changing it does not rebind, so set it before rows
     * are bound.
     */
    private int firstItemMarginDp = 1;

    public void setColors(List<AnimTextColor> colors) {
        this.colors = colors;
        notifyDataSetChanged();
    }

    public AnimTextColor getSelectedItem() {
        if (colors == null) {
            return null;
        } else {
            // Returns null when nothing valid is selected, e.g. selectedPosition -1, or 5 with
            // only four colours.
            return colors.size() > selectedPosition && selectedPosition >= 0 ? colors.get(selectedPosition) : null;
        }
    }

    public void setSelectedItem(AnimTextColor item) {
        if (item == null || colors == null) {
            selectedPosition = -1;
            return;
        }

        int oldSelected = selectedPosition;
        int index = 0;
        // Matches on id, not reference. The loop never stops early, so with duplicate ids the last
        // match wins. With no match, selectedPosition keeps its old value.
        for (AnimTextColor i : colors) {
            if (i.id == item.id) {
                selectedPosition = index;
            }
            index++;
        }

        // Only the previous and new rows are rebound, so their check icons update without
        // redrawing the whole list.
        notifyItemChanged(oldSelected);
        notifyItemChanged(selectedPosition);
    }

    public void setFirstItemMarginDp(int dp) {
        firstItemMarginDp = dp;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_color, parent, false);
        return new AnimTextColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AnimTextColorViewHolder) holder).bind(position, colors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.size();
    }

    class AnimTextColorViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private ImageView selectedIcon;
        private View colorView;
        private View borderView;

        public AnimTextColorViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rl_color_item);
            colorView = itemView.findViewById(R.id.view_show);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            borderView = itemView.findViewById(R.id.view_border);
        }

        public void bind(int index, AnimTextColor color) {
            selectedIcon.setVisibility(index == selectedPosition ? View.VISIBLE : View.GONE);
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // every colorStr must be a valid colour string such as "#FFFFFF".
            colorView.setBackgroundColor(Color.parseColor(color.colorStr));
            // The border shows only for the exact uppercase string "#FFFFFF", so a white swatch
            // stays visible; "#ffffff" would not match.
            borderView.setVisibility(color.colorStr.equals("#FFFFFF") ? View.VISIBLE : View.GONE);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemLayout.getLayoutParams();
            // Other positions are reset to 0 because view holders are recycled, and a holder that
            // once showed row 0 would otherwise keep that margin.
            lp.leftMargin = index == 0 ? ScreenUtil.dp2px(firstItemMarginDp) : 0;
            itemLayout.setLayoutParams(lp);

            bindClick(index, color);
        }

        private void bindClick(int index, AnimTextColor color) {
            itemView.setOnClickListener(v -> onItemClick(index, color, v));
        }

        private void onItemClick(int index, AnimTextColor color, View v) {
            // Tapping the already selected row does nothing, so the listener is never told twice
            // about the same choice.
            if (selectedPosition == index) {
                return;
            }

            if (selectListener != null) {
                selectListener.onSelect(index, color);
            }

            int oldSelected = selectedPosition;
            selectedPosition = index;
            notifyItemChanged(oldSelected);
            notifyItemChanged(selectedPosition);
        }
    }
}
