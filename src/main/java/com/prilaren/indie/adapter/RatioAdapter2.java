/*
 * Shows the aspect-ratio choices as icons and keeps one selected index. updateRatios builds the
 * list, including 9:16 only when VIP is unlocked, and spreads the icons across the screen width.
 * Selection goes through OnRatioClickListener, which must return true for the new index to be
 * kept. This holds whether the change comes from a tap or from selectRatio.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.ScreenUtil;

public class RatioAdapter2 extends RecyclerView.Adapter {
    /**
     * Negative values are markers, not ratios. The others are width over height, e.g. 0.5625 is
     * 9:16.
     */
    private static final float RATIO_FULL = -1.0f;
    private static final float RATIO_916 = 0.5625f;
    private static final float RATIO_34 = 0.75f;
    private static final float RATIO_43 = 1.3333334f;
    private static final float RATIO_11 = 1.0f;
    private static final float RATIO_169 = 1.7777778f;
    private static final float RATIO_CIRCLE = -2.0f;

    private float[] ratios;
    /**
     * Not remapped when updateRatios changes the list: index 1 is 9:16 with VIP and 3:4 without,
     * so the same index can point at a different ratio.
     */
    private int selectedIndex = -1;
    private OnRatioClickListener clickListener;

    private int itemSpacing;

    public void setOnRatioClickListener(OnRatioClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Does not rebind any rows; only updateRatios and the selection paths notify the list.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void updateRatios(boolean isVipUnlocked) {
        if (isVipUnlocked) {
            ratios = new float[]{
                    RATIO_FULL,
                    RATIO_916,
                    RATIO_34,
                    RATIO_43,
                    RATIO_11,
                    RATIO_169};
        } else {
            ratios = new float[]{
                    RATIO_FULL,
                    RATIO_34,
                    RATIO_43,
                    RATIO_11,
                    RATIO_169};
        }

        int widthTmp = ScreenUtil.getScreenWidth() - ScreenUtil.dp2px(30) * 2;
        int margin = ScreenUtil.dp2px(30);
        // Each item's spacing is the width left after the 30 dp edges and 30 dp per icon, divided
        // by the item count, with a floor of 2 px. E.g. with a 1080 px screen and 30 dp = 90 px,
        // six items give (900 - 540) / 6 = 60 px, and five give 90 px.
        itemSpacing = (int) ((widthTmp - margin * ratios.length) * 1f / ratios.length);
        itemSpacing = Math.max(2, itemSpacing);

        notifyDataSetChanged();
    }

    public float getSelectedRatio() {
        return ratios != null ? ratios[selectedIndex] : RATIO_FULL;
    }

    public int selectRatio(float ratio) {
        if (ratios == null) {
            return -1;
        }

        float realRatio = RATIO_11;
        int index = -1;
        for (int i = 0; i < ratios.length; i++) {
            // Compared with a tolerance of 0.000001, so a ratio computed elsewhere still matches
            // its constant.
            if (Math.abs(ratios[i] - ratio) < 0.000001f) {
                index = i;
                realRatio = ratios[i];
                break;
            }
        }

        if (index == -1) {
            return -1;
        }

        // viewClick is false to tell the listener the change did not come from a tap. The
        // selection changes only if the listener returns true, but the found index is returned
        // either way.
        if (clickListener.onClickRatio(index, realRatio, false)) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        return index;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ratio_main, parent, false);
        return new RatioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((RatioViewHolder) holder).bind(position, ratios[position]);
    }

    @Override
    public int getItemCount() {
        return ratios == null ? 0 : ratios.length;
    }

    class RatioViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public RatioViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_menu_ratio);
        }

        public void bind(int index, float ratio) {
            // Exact equality works here because every value in ratios is one of these constants.
            if (ratio == RATIO_FULL) {
                icon.setImageResource(R.drawable.selector_ratio_full);
            } else if (ratio == RATIO_916) {
                icon.setImageResource(R.drawable.selector_ratio_916);
            } else if (ratio == RATIO_34) {
                icon.setImageResource(R.drawable.selector_ratio_34);
            } else if (ratio == RATIO_43) {
                icon.setImageResource(R.drawable.selector_ratio_43);
            } else if (ratio == RATIO_11) {
                icon.setImageResource(R.drawable.selector_ratio_11);
            } else if (ratio == RATIO_169) {
                icon.setImageResource(R.drawable.selector_ratio_169);
            } else if (ratio == RATIO_CIRCLE) {
                icon.setImageResource(R.drawable.selector_ratio_circle);
            }
            icon.setSelected(selectedIndex == index);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Half the spacing on each side gives neighbouring icons a full itemSpacing gap
            // between them.
            lp.leftMargin = lp.rightMargin = (int) (itemSpacing / 2f);
            itemView.setLayoutParams(lp);

            itemView.setOnClickListener(v -> onItemClick(index, ratio, v));
        }

        private void onItemClick(int index, float ratio, View v) {
            // Tapping the selected item, or tapping while no listener is set, does nothing.
            if (selectedIndex == index || clickListener == null) {
                return;
            }

            if (clickListener.onClickRatio(index, ratio, true)) {
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

    }

    public interface OnRatioClickListener {
        boolean onClickRatio(int index, float ratio, boolean viewClick);
    }
}
