/*
 * Feeds a RecyclerView with a "none" row at position 0, followed by one row per animated-text
 * bean, so adapter position p maps to bean p−1. Each bean row shows a live animated preview. The
 * preview is created once and cached by position, moved between recycled holders, and restarted
 * when its row reattaches. Clicks update the inherited selectedPosition and refresh the old and
 * new rows, while locked beans are sent to the VIP listener instead. setData stops all cached
 * previews before replacing the list.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.media.animtext.AnimTextViewLoader;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.util.ScreenUtil;

import java.util.List;

public class AnimTextAdapter extends SelectableAdapter<AnimTextBean> {

    private List<AnimTextBean> beans;
    /**
     * Side of the square preview cell in pixels, converted from 60dp for the device density.
     */
    private int itemSize = ScreenUtil.dp2px(60.0F);
    // Cached previews by adapter position; slot 0 belongs to the "none" item
    private AnimateTextView[] textViews;

    public void setData(List<AnimTextBean> beans) {
        this.beans = beans;
        // Must run before the array is replaced, because releaseAll walks the old array to stop
        // its running previews.
        releaseAll();
        // One extra slot so the array can be indexed directly by adapter position, e.g. 5 beans
        // give 6 slots with indices 0 to 5.
        textViews = new AnimateTextView[beans.size() + 1];
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_view, parent,
                    false);
            return new AnimTextViewHolder(view);
        }

        View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_none, parent,
                false);
        return new NoneItemHolder(v2);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position is shifted by one because row 0 is the none item, e.g. position 3 binds
        // beans.get(2).
        if (holder instanceof AnimTextViewHolder) {
            ((AnimTextViewHolder) holder).bind(position, beans.get(position - 1));
        } else if (holder instanceof NoneItemHolder) {
            ((NoneItemHolder) holder).bindItem(position);
        }
    }

    @Override
    public int getItemCount() {
        // With no data even the none row is hidden, so the list shows nothing until setData is
        // called.
        return beans != null ? beans.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the none row and type 1 marks bean rows, matching the check in
        // onCreateViewHolder.
        return position == 0 ? 0 : 1;
    }

    class AnimTextViewHolder extends RecyclerView.ViewHolder {
        private ImageView vipIcon;
        private ImageView selectedIcon;
        private View maskView;
        private View maskBgView;
        private FrameLayout container;
        public AnimateTextView textView;

        public AnimTextViewHolder(@NonNull View itemView) {
            super(itemView);
            vipIcon = itemView.findViewById(R.id.iv_menu_vip);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            maskView = itemView.findViewById(R.id.view_mask);
            maskBgView = itemView.findViewById(R.id.view_mask_bg);
            container = itemView.findViewById(R.id.fl_show);
        }

        public void bind(int position, AnimTextBean bean) {
            // The lock badge shows only when the bean is not free and VIP is not unlocked.
            vipIcon.setVisibility(bean.free || BillingManager.vipUnlocked ? View.GONE : View.VISIBLE);
            // INVISIBLE keeps the selection marks' layout space, unlike the GONE used by the none
            // row.
            int vis = position == selectedPosition ? View.VISIBLE : View.INVISIBLE;
            selectedIcon.setVisibility(vis);
            maskView.setVisibility(vis);
            maskBgView.setVisibility(vis);

            // A recycled holder may still hold another position's preview, so the container is
            // emptied first.
            container.removeAllViews();
            container.setBackgroundColor(Color.BLACK);
            // Reusing the cached view keeps one preview per position alive across scrolling
            // instead of rebuilding it.
            textView = textViews[position];
            if (textView == null) {
                textView = AnimTextViewLoader.create(itemView.getContext(), bean);
                textViews[position] = textView;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemSize, itemSize);
                lp.gravity = Gravity.CENTER;
                container.addView(textView, lp);
                textView.setText(bean.displayName);
                textView.setTextColor(bean.id == 44 ? Color.BLACK : Color.WHITE);
                // Scales the preview by the ratio of cell size to the view's own width so it fits
                // the square cell.
                float scale = itemSize / textView.getViewWidth();
                textView.setScaleX(scale);
                textView.setScaleY(scale);
                textView.startAnimation();
            } else {
                // A View can have only one parent, and the cached preview may still sit in another
                // holder's container, so it is detached before being added here.
                if (textView.getParent() != null) {
                    ((ViewGroup) textView.getParent()).removeView(textView);
                }
                container.addView(textView);
                if (!textView.isRunning()) {
                    textView.startAnimation();
                }
            }

            bindClick(position, bean);
        }

        /**
         * Called when the row reattaches to the window, restarting a preview that is no longer
         * running.
         */
        public void resume() {
            if (textView != null && !textView.isRunning()) {
                textView.startAnimation();
            }
        }

        private void bindClick(int position, AnimTextBean bean) {
            // The listener captures the position and bean at bind time; rebinding replaces it.
            itemView.setOnClickListener(v -> onItemClick(bean, position, v));
        }

        private void onItemClick(AnimTextBean bean, int position, View v) {
            // A locked bean never becomes selected; the click only reaches the VIP listener.
            if (!bean.free && !BillingManager.vipUnlocked) {
                if (vipListener != null)
                    vipListener.onClickVipItem();
                return;
            }
            // Clicking the row that is already selected does nothing. Otherwise the listener is
            // told before the selection moves, and both rows are refreshed so the marks move.
            if(selectedPosition != position) {
                if(selectListener!=null) {
                    selectListener.onSelect(position, bean);
                }
                int old = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
            }
        }
    }

    class NoneItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.view_mask)
        ImageView maskView;
        @BindView(R.id.view_mask_bg)
        View maskBgView;

        public NoneItemHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the @BindView fields through the generated NoneItemHolder_ViewBinding.
            ButterKnife.bind(this, itemView);
        }

        public void bindItem(int position) {
            int vis = selectedPosition == 0 ? View.VISIBLE : View.GONE;
            maskView.setVisibility(vis);
            maskBgView.setVisibility(vis);
            itemView.setOnClickListener(v -> onItemClick(position, v));
        }

        private void onItemClick(int position, View v) {
            // Already selected means no change; otherwise the listener receives a null bean to
            // signal no animation.
            if (selectedPosition == 0) return;

            if (selectListener != null) {
                selectListener.onSelect(position, null);
            }
            int old = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
        }
    }

    private VipItemListener vipListener;

    public void setVipListener(VipItemListener vipListener) {
        this.vipListener = vipListener;
    }


    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only bean rows carry a preview that needs restarting.
        if (holder instanceof AnimTextViewHolder) {
            ((AnimTextViewHolder) holder).resume();
        }
    }

    /**
     * Stops every cached preview but leaves the entries in the array; setData then discards the
     * array.
     */
    public void releaseAll() {
        if (textViews == null) return;
        for (AnimateTextView textView : textViews) {
            if (textView != null) {
                textView.stopAnimation();
                textView.onStopped();
            }
        }
    }
}
