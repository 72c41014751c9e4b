/*
 * Lists text fonts as cover images and checks VIP status and download state before a tap can
 * select one. bind shows the VIP badge for non-free fonts while BillingManager.vipUnlocked is
 * false, loads the cover through Glide and shows the font's DownloadState in the progress bar. A
 * tap on a locked font goes to VipItemListener. A tap on a font in FAIL state starts a download
 * whose callbacks rebind that row on the main thread. Only an unlocked font that is neither
 * downloading nor failed, and not already selected, reaches the inherited selectListener and moves
 * selectedPosition.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.util.ThreadUtil;

import java.util.List;

public class AnimTextFontAdapter extends SelectableAdapter<AnimTextFont> {
    private List<AnimTextFont> fonts;
    /**
     * Receives taps on locked fonts; while null, such taps are ignored.
     */
    private VipItemListener vipListener;

    public void setFonts(List<AnimTextFont> fonts) {
        this.fonts = fonts;
        notifyDataSetChanged();
    }

    public AnimTextFont getSelectedItem() {
        if (fonts == null) {
            return null;
        } else {
            // Null for -1 or for any position past the end of the list.
            return fonts.size() > selectedPosition && selectedPosition >= 0 ? fonts.get(selectedPosition) : null;
        }
    }

    public void setVipListener(VipItemListener listener) {
        this.vipListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_font, parent, false);
        return new AnimTextFontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AnimTextFontViewHolder) holder).bind(position, fonts.get(position));
    }

    @Override
    public int getItemCount() {
        return fonts == null ? 0 : fonts.size();
    }

    class AnimTextFontViewHolder extends RecyclerView.ViewHolder {
        private ImageView showImage;
        private ProgressBar downloadProgress;
        private ImageView vipIcon;
        private ImageView selectedIcon;
        private View maskView;
        private View maskBackground;

        public AnimTextFontViewHolder(@NonNull View itemView) {
            super(itemView);
            showImage = itemView.findViewById(R.id.iv_show);
            downloadProgress = itemView.findViewById(R.id.pb_download);
            vipIcon = itemView.findViewById(R.id.iv_menu_vip);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            maskView = itemView.findViewById(R.id.view_mask);
            maskBackground = itemView.findViewById(R.id.view_mask_bg);
        }

        public void bind(int index, AnimTextFont font) {
            vipIcon.setVisibility(!font.free && !BillingManager.vipUnlocked ? View.VISIBLE : View.GONE);
            // The check icon and both mask layers share one visibility, so the selected tile is
            // drawn as a unit.
            int visible = index == selectedPosition ? View.VISIBLE : View.GONE;
            selectedIcon.setVisibility(visible);
            maskView.setVisibility(visible);
            maskBackground.setVisibility(visible);

            // ResourceCache resolves the cover URL from the font's showImage key before Glide
            // loads it into the tile.
            String coverPath = ResourceCache.getInstance().getTextCoverUrl(font.showImage);
            Glide.with(itemView.getContext()).load(coverPath).into(showImage);

            DownloadState state = ResourceCache.getInstance().checkTextFont(font.fontName);
            // SUCCESS hides the bar. ING shows it with selected set to true. Any other state shows
            // it with selected set to false.
            if (state == DownloadState.SUCCESS) {
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setSelected(false);
            } else if (state == DownloadState.ING) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setSelected(true);
            } else {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setSelected(false);
            }

            bindClick(index, font);
        }

        private void bindClick(int index, AnimTextFont font) {
            itemView.setOnClickListener(v -> onItemClick(font, index, v));
        }

        private void onItemClick(AnimTextFont font, int index, View v) {
            // The VIP check comes first, so a locked font is never downloaded or selected while
            // vipUnlocked is false.
            if (!font.free && !BillingManager.vipUnlocked) {
                if (vipListener != null) {
                    vipListener.onClickVipItem();
                }
                return;
            }
            DownloadState state = ResourceCache.getInstance().checkTextFont(font.fontName);
            // A download already in progress swallows the tap. FAIL starts a new download and
            // returns without selecting, so selection needs another tap after the download
            // finishes.
            if (state == DownloadState.ING) {
                return;
            } else if (state == DownloadState.FAIL) {
                // 下载
                ResourceCache.getInstance().downloadTextFont(font, (id, current, total, newState) -> onDownloadUpdate(index, id, current, total, newState));
                // 下载了显示进度，先刷新一次条目
                notifyItemChanged(index);
                return;
            }
            // Reached for SUCCESS or for any state other than ING and FAIL.
            if (selectedPosition == index) {
                return;
            }

            // 回调
            if (selectListener != null) {
                // The listener runs before selectedPosition changes, so it can still read the
                // previous choice through getSelectedItem.
                selectListener.onSelect(index, font);
            }

            // 选中状态改变
            int oldSelected = selectedPosition;
            selectedPosition = index;
            notifyItemChanged(oldSelected);
            notifyItemChanged(selectedPosition);
        }

        /**
         * Progress ticks (ING) are dropped, so the row is rebound once, when any other state
         * arrives. That rebind uses the index captured at click time.
         */
        private void onDownloadUpdate(int index, String id, long current, long total, DownloadState state) {
            // 刷新自己这条数据
            if (state == DownloadState.ING) {
                return;
            }
            // The download callback may arrive off the main thread, and RecyclerView notifications
            // must run on it, hence the post.
            ThreadUtil.runOnMainThread(() -> refreshItem(index));
        }

        private void refreshItem(int index) {
            notifyItemChanged(index);
        }
    }
}
