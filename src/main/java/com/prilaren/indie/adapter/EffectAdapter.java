/*
 * Drives a RecyclerView that lists effects grouped by tag. When collapsed, the list shows one
 * representative per tag; expanding a tag rebuilds the visible list with a synthetic Return item
 * followed by every effect of that tag, while each other tag keeps one entry. Adapter position 0
 * is always the None row, so a row's position is its visibleEffects index plus one. Selection
 * lives in selectedEffect and previousEffect, which both the adapter methods and the inner holders
 * read and change. Choosing a free or VIP-unlocked effect first asks ResourceCache whether its
 * files are present, starting a download instead of selecting when they are not; download
 * callbacks post a row refresh to the main thread. setEffects must run before rebuildVisibleList,
 * because it creates freeTagMap and supplies allEffects.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.NewResources;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.utils.EncryptShaderUtil;
import com.prilaren.utils.FileUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 特效适配器
 */
public class EffectAdapter extends SelectableAdapter<Effect> {

    /**
     * Receives the position of the Return row after a click switches the expanded group in
     * onItemSelected.
     */
    private GroupChangeListener groupListener; // 监听分组变化

    /**
     * The full list in its given order; offset navigation and group rebuilding walk this list, not
     * the visible one.
     */
    private List<Effect> allEffects; // 全部的特效数据
    /**
     * Rows after the None row: visibleEffects index i is adapter position i + 1.
     */
    private List<Effect> visibleEffects; // 当前列表显示的特效数据

    /**
     * First effect of the expanded tag in allEffects; its color is copied onto the rest of that
     * group.
     */
    private Effect groupFirst; // 分组内第一个特效

    /**
     * Last effect of the expanded tag in allEffects; isGroupLast uses it to give that row a wider
     * right margin.
     */
    private Effect groupLast; // 分组内最后一个特效

    /**
     * Null means every group is collapsed.
     */
    private String expandedTag; // 展开的分组tag

    /**
     * Holds true for each tag that has at least one free effect; entries are never set to false.
     */
    private HashMap<String, Boolean> freeTagMap; // 免费标记的Map

    /**
     * Null means the None row is the selection.
     */
    private Effect selectedEffect; // 被选中特效

    /**
     * This is the previous selection. restorePreviousSelection uses it to undo one step, and its row is
     * refreshed after a change.
     */
    private Effect previousEffect; // 之前选中的特效

    /**
     * Handed out in turn to each new tag in the order tags first appear, wrapping after the
     * eighth.
     */
    private String[] tagColors = {
            "#6e81cd",
            "#46bfa3",
            "#ff7f6e",
            "#f9cd57",
            "#ff7481",
            "#4892c6",
            "#8b5cd1",
            "#e258a3"
    };

    /**
     * visibleEffects stays null until setEffects, so getItemCount reports 0 until then.
     */
    public EffectAdapter() {
        expandedTag = null;
        selectedEffect = null;
        previousEffect = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 特效数据相关

    public void setEffects(List<Effect> effects) {
        this.allEffects = effects;
        // A new data set always starts collapsed.
        expandedTag = null;
        // The map is recreated here because rebuildVisibleList only adds to it and never removes.
        freeTagMap = new HashMap<>();
        rebuildVisibleList();
        // Both the size and the content of the list may change, so every row is refreshed.
        notifyDataSetChanged();
    }

    public void setGroupListener(GroupChangeListener listener) {
        this.groupListener = listener;
    }

    /**
     * 在每次重置所有特效列表数据后都需要重建显示列表、TagMap、颜色分法
     */
    public void rebuildVisibleList() {
        // Builds the collapsed list: for each tag, only its first effect in allEffects order is
        // kept.
        visibleEffects = new ArrayList<>();
        int tagColorIndex = -1;
        Map<String, Boolean> tagMap = new HashMap<>();
        for (Effect effect : allEffects) {
            // One free effect marks its whole tag as free.
            if (effect.free) {
                freeTagMap.put(effect.tag, true);
            }
            // tagMap tracks the tags already given a representative.
            if (tagMap.get(effect.tag) == null) {
                tagColorIndex++;
                // The new flag is computed only for each tag's representative.
                effect.newPublish = NewResources.isNewEffectGroup(effect.tag);
                visibleEffects.add(effect);
                tagMap.put(effect.tag, true);
            }
            // The color index grows only when a tag first appears. For tags A, A, B the indexes
            // are 0, 0, 1; the ninth distinct tag gets index 8, and 8 % 8 wraps back to the first
            // color.
            effect.colorString = tagColors[tagColorIndex % tagColors.length];
        }
    }

    /**
     * 重置被选中的特效
     */
    public void setSelectedEffect(Effect effect) {
        // A null effect selects the None row without touching previousEffect.
        if (effect == null) {
            this.selectedEffect = null;
            notifyDataSetChanged();
            return;
        }
        // Returns quietly before setEffects has run.
        if (visibleEffects == null) {
            return;
        }
        // Matches by fileName only, and only among visible rows. An effect that sits inside a
        // collapsed group and is not its representative is not found, so the old selection stays
        // while the list still refreshes.
        for (Effect e : visibleEffects) {
            if (e.fileName.equals(effect.fileName)) {
                this.selectedEffect = e;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 展开指定特效所在的分组
     */
    private void expandGroupOf(Effect effect) {
        // collapseGroup resets expandedTag first, so insertGroup rebuilds even when the same tag
        // is asked for again. A null effect rebuilds the collapsed list.
        collapseGroup();
        insertGroup(effect == null ? null : effect.tag);
    }

    /**
     * 展开指定分组
     */
    private int insertGroup(String tag) {
        // Asking for the tag that is already expanded changes nothing and returns -1.
        if (tag != null && tag.equals(expandedTag)) {
            return -1;
        }
        if (visibleEffects == null) {
            return -1;
        }
        // The visible list is rebuilt from allEffects each time rather than edited in place.
        visibleEffects.clear();
        groupFirst = null;
        groupLast = null;
        int startIndex = -1;
        Set<String> usedTagSet = new LinkedHashSet<>();
        for (int i = 0; i < allEffects.size(); i++) {
            Effect effect = allEffects.get(i);
            // Effects without a tag never appear in a rebuilt list.
            if (effect.tag == null) {
                continue;
            }
            if (effect.tag.equals(tag)) {
                // This branch runs only once per rebuild: it inserts a synthetic Return row before
                // the first member. That row copies the cover, tag and color of the first member
                // and uses fileName "_".
                if (groupFirst == null || !groupFirst.tag.equals(tag)) {
                    Effect returnItem = new Effect();
                    returnItem.fileName = "_";
                    returnItem.showImage = effect.showImage;
                    returnItem.tag = effect.tag;
                    returnItem.tagZh = effect.tagZh;
                    returnItem.colorString = effect.colorString;
                    returnItem.returnItem = true;
                    visibleEffects.add(returnItem);
                    groupFirst = effect;
                    // The size after adding Return is the index the first member is about to take.
                    startIndex = visibleEffects.size(); // 开始插入分组的索引(有Return)
                }
                // Members take the first member's color and lose their new badge while the group
                // is shown.
                effect.colorString = groupFirst.colorString;
                effect.newPublish = false;
                visibleEffects.add(effect);
                groupLast = effect; // 持续更新
            } else if (!usedTagSet.contains(effect.tag)){
                visibleEffects.add(effect);
                usedTagSet.add(effect.tag);
            }
        }
        expandedTag = tag;
        // The whole list was rebuilt and its size may have changed, so every row is refreshed.
        notifyDataSetChanged();
        // This is the adapter position of the first member. For example, if the group follows two
        // other tags, Return is at index 2 and startIndex is 3, so the method returns 4. An
        // unknown or null tag returns 0.
        return startIndex + 1; // 返回新增的索引(无Return)
    }

    // 收起当前分组
    private void collapseGroup() {
        // Nothing is expanded, so there is nothing to remove.
        if (expandedTag == null || visibleEffects == null) {
            return;
        }
        List<Effect> removeList = new ArrayList<>();
        int collapseStartIndex = -1; // 收起分组开始的索引
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect effect = visibleEffects.get(i);
            if (effect.tag.equals(expandedTag)) {
                if (collapseStartIndex == -1) {
                    // i + 1 is the adapter position of the Return row, the first row of the group.
                    collapseStartIndex = i + 1;
                }
                // The Return row and every member are removed, including the tag's own
                // representative; expandGroupOf then rebuilds the list, which brings the
                // representative back.
                removeList.add(effect);
            }
        }
        expandedTag = null;
        if (collapseStartIndex != -1) {
            notifyItemRangeRemoved(collapseStartIndex, removeList.size());
            // Rows from the Return position to the old end are marked changed because their
            // positions shift.
            notifyItemRangeChanged(collapseStartIndex, visibleEffects.size() - collapseStartIndex);
            visibleEffects.removeAll(removeList);
        }
    }

    // 获取偏移指定位置所指向的特效
    public Effect getEffectAtOffset(int offset) {
        // Walks allEffects rather than the visible rows, so next and previous pass through every
        // effect across all groups.
        if (allEffects == null || allEffects.size() == 0) {
            return null;
        }
        if (selectedEffect == null) {
            // With nothing selected, a positive offset gives the first effect, and zero or a
            // negative offset gives null, which means None.
            return offset > 0 ? allEffects.get(0) : null;
        }
        for (int i = 0; i < allEffects.size(); i++) {
            // Finds the selection by fileName and tag. An index outside the list gives null; for
            // example, the first effect with offset -1 gives -1, which is null.
            if (isSelected(allEffects.get(i))) {
                int newPosition = i + offset;
                if (newPosition >= 0 && newPosition < allEffects.size()) {
                    return allEffects.get(newPosition);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 根据特效tag获取特效对象
     */
    private Effect findEffectByTag(String tag) {
        // Returns the first effect of the tag in allEffects order, or null for an empty or unknown
        // tag.
        if (TextUtils.isEmpty(tag) || allEffects == null) {
            return null;
        }
        for (int i = 0; i < allEffects.size(); i++) {
            Effect effect = allEffects.get(i);
            if (tag.equals(effect.tag)) {
                return effect;
            }
        }
        return null;
    }

    /**
     * 获取当前选中项(selectedEffect)的实际位置
     * 注意: 返回0表示位置不可知!
     */
    public int getSelectedEffectPosition() {
        return getPositionOf(selectedEffect);
    }

    /**
     * 获取之前选中项(previousEffect)的实际位置
     * 注意: 返回0表示位置不可知!
     */
    private int getPreviousPosition() {
        return getPositionOf(previousEffect);
    }

    /**
     * 获取指定效果项在列表中的位置
     * 注意: 返回0表示位置不可知!
     */
    public int getPositionOf(Effect effect) {
        // Returns the adapter position of the matching visible row. If the effect is not visible,
        // it falls back to the last visible row with the same tag. For example, with the collapsed
        // list [A1, B1] and effect B3, there is no exact match and B1 at index 1 gives 2. A result
        // of 0 is also the None row, so the first row with position 0 cannot be told apart from an
        // unknown one.
        if (effect == null || visibleEffects == null) {
            return 0;
        }
        int position = 0;
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect e = visibleEffects.get(i);
            if (isSameEffect(e, effect)) {
                return i + 1; // 列表位置 = 内容索引 + 1
            } else if (e.tag.equals(effect.tag)) {
                position = i + 1;
            }
        }
        return position;
    }

    /**
     * 获取分组(Return)位置
     */
    public int getGroupPosition() {
        // Returns the position of the Return row of the expanded tag, or 0 when nothing is
        // expanded.
        if (visibleEffects == null) {
            return 0;
        }
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect effect = visibleEffects.get(i);
            if (effect.tag.equals(expandedTag) && effect.returnItem) {
                return i + 1; // 列表位置 = 内容索引 + 1
            }
        }
        return 0;
    }

    /**
     * 判断效果项是否有被选中
     */
    private boolean isSelected(Effect effect) {
        // Compares by fileName and tag rather than by identity, so a different object with the
        // same keys also counts as selected.
        return effect != null && selectedEffect != null
                && selectedEffect.fileName.equals(effect.fileName)
                && selectedEffect.tag.equals(effect.tag);
    }

    /**
     * 判断两个效果项是否是同一项
     */
    private boolean isSameEffect(Effect e1, Effect e2) {
        // Null checks cover only e1's fields; e2's tag is used as an argument of equals.
        return e1 != null
                && e2 != null
                && e1.tag != null
                && e1.fileName != null
                && e1.fileName.equals(e2.fileName)
                && e1.tag.equals(e2.tag);
    }

    /**
     * 撤销上次选择
     */
    public void restorePreviousSelection() {
        // previousEffect may be null, which selects None. Only one step of history is kept.
        selectedEffect = previousEffect;
        notifyDataSetChanged();
    }

    /**
     * 根据tag选择特效, 返回其位置, 未被处理时返回-1
     */
    public int selectByTag(String tag) {
        // e is non-null here, and selectEffect returns true for any non-null effect, so -1 comes
        // only from an unknown tag. The position is read after the selection, which may have
        // expanded the group.
        Effect e = findEffectByTag(tag);
        if (e == null) {
            return -1;
        }
        return selectEffect(e) ? getPositionOf(e) : -1;
    }

    /**
     * 选择下一个 true表示特效被处理了, 空数组和选到尾部项不处理
     */
    public boolean selectNext() {
        if (allEffects == null || allEffects.size() == 0) {
            return false;
        }
        // This guard is needed because getEffectAtOffset(1) on the last effect gives null, and
        // selectEffect(null) would switch the selection to None.
        if (isSameEffect(selectedEffect, allEffects.get(allEffects.size() - 1))) {
            return false;
        }
        return selectEffect(getEffectAtOffset(1));
    }

    /**
     * 选择上一个 true表示特效被处理了, 空数组不处理
     */
    public boolean selectPrevious() {
        if (allEffects == null || allEffects.size() == 0) {
            return false;
        }
        // There is no end guard here: from the first effect the offset gives null, so the
        // selection moves to None. From None, both values are null and selectEffect returns false.
        return selectEffect(getEffectAtOffset(-1));
    }

    /**
     * 选择操作
     */
    private boolean selectEffect(Effect effect) {
        // 点击选中无效果
        if (effect == null && selectedEffect != null) {
            // The old selection is kept, then row 0 and the old row are refreshed and the listener
            // gets position 0 with null.
            previousEffect = selectedEffect;
            selectedEffect = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());
            if (selectListener != null) {
                selectListener.onSelect(0, selectedEffect);
            }
            return true;
        }
        if (effect == null) {
            // Null with nothing selected: there is nothing to do.
            return false;
        }
        // 如果没有在选中的分组内, 则切换展开选中的分组
        if (!isInSelectedGroup(effect)) {
            // Expanding first lets getPositionOf find the effect's own row instead of its tag's
            // representative.
            expandGroupOf(effect);
        }
        int position = getPositionOf(effect);
        // Only free or VIP-unlocked effects are checked for downloads; locked ones go straight to
        // onItemSelected.
        if (effect.free || BillingManager.vipUnlocked) {
            // While a download starts or runs, the selection is left alone. The download callbacks
            // only refresh the row; they never select it.
            if (startDownloadIfNeeded(position, effect)) {
                return true;
            }
        }
        // After the expansion above, the effect is in the expanded group, so onItemSelected skips
        // its group-switch branch.
        onItemSelected(position, effect);
        return true;
    }

    /**
     * A null effect counts as in the group only while everything is collapsed. A non-null effect
     * counts only when expandedTag equals its tag, so nothing counts while collapsed.
     */
    public boolean isInSelectedGroup(Effect effect) {
        if (expandedTag == null && effect == null) {
            return true;
        } else if (expandedTag != null && effect == null) {
            return false;
        } else if (expandedTag != null) {
            return effect != null && expandedTag.equals(effect.tag);
        } else {
            return false;
        }
    }

    public boolean isOutsideSelectedGroup(Effect effect) {
        return !isInSelectedGroup(effect);
    }

    /**
     * True when any effect sharing this tag is free. It reads freeTagMap, so setEffects must have
     * run.
     */
    public boolean isUnlocked(Effect effect) {
        if (effect == null) {
            return false;
        }
        Boolean entry = freeTagMap.get(effect.tag);
        return entry == null ? false : entry;
    }

    /**
     * Compares fileName only, not tag.
     */
    private boolean isGroupLast(Effect effect) {
        return groupLast != null && groupLast.fileName.equals(effect.fileName);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // RecyclerView相关

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view types come from getItemViewType. Any other value returns null.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_effect_none, parent, false);
            return new NoneHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_effect_return, parent, false);
            return new ReturnHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_effect, parent, false);
            return new NormalItemHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both Return and normal holders read index position - 1 because position 0 is the None
        // row.
        if (holder instanceof NoneHolder) {
            ((NoneHolder) holder).bind(position);
        } else if (holder instanceof ReturnHolder) {
            ((ReturnHolder) holder).bind(position, visibleEffects.get(position - 1));
        } else if (holder instanceof NormalItemHolder) {
            ((NormalItemHolder) holder).bindEffect(position, visibleEffects.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for None, but an empty or missing list shows no rows at all, not even None.
        return visibleEffects != null && visibleEffects.size() > 0 ? visibleEffects.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        /*
         * 0-'None' holder
         * 1-'Return' holder
         * 2-'Normal' holder
         */
        if (position == 0) {
            return 0;
        }
        // The returnItem flag, set only by insertGroup, selects the Return layout.
        Effect effect = visibleEffects.get(position - 1);
        return effect.returnItem ? 1 : 2;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 选择集合相关

    // 下载选择的项目, 返回true表示正在下载
    private boolean startDownloadIfNeeded(int position, Effect effect) {
        // Returns true when a download is running or was just started, which tells the caller not
        // to select yet. SUCCESS, any other state or an unlisted type returns false.
        if (effect == null) {
            return false;
        }
        if (effect.type == Effect.TYPE_VIDEO) {
            DownloadState state = ResourceCache.getInstance().checkVideoEffect(effect);
            // FAIL is treated as not downloaded: a download starts, and the row is refreshed to
            // show the progress bar.
            if (state == DownloadState.ING) {
                return true;
            } else if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadVideoEffect(effect, (result, cur, total, state1) ->
                        onEffectDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            }
        } else if (effect.type == Effect.TYPE_IMG && effect.viewEffect != null) {
            DownloadState state = ResourceCache.getInstance().checkViewEffect(effect.viewEffect);
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadViewEffect(effect.viewEffect, (result, cur, total, state1) ->
                        onViewEffectDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_STAR) {
            // Star effects use the star-effect cache check and download, as kira effects do below;
            // only their callbacks differ.
            DownloadState state = ResourceCache.getInstance().checkStarEffect(effect);
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadStarEffect(effect, (result, cur, total, state1) ->
                        onFileDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_STICKER) {
            DownloadState state = ResourceCache.getInstance().checkStickerEffect(effect.stickerEffect);
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadStickerEffect(effect.stickerEffect, (result, cur, total, state1) ->
                        onStickerDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_KIRA) {
            DownloadState state = ResourceCache.getInstance().checkStarEffect(effect);
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadStarEffect(effect, (result, cur, total, state1) ->
                        onTypeSixDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_PRISM) {
            DownloadState state = ResourceCache.getInstance().checkPrismEffect(effect.prismEffect);
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadPrismEffect(effect.prismEffect, (result, cur, total, state1) ->
                        onPrismDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
            // A mashup needs both a sticker and a video. A sticker still downloading returns at
            // once; otherwise both missing parts may start in the same call. For example, sticker
            // FAIL and video SUCCESS start one download and return true.
            boolean isDownloading = false;
            DownloadState state1 = ResourceCache.getInstance().checkStickerEffect(effect.stickerEffect);
            if (state1 == DownloadState.FAIL) {
                isDownloading = true;
                ResourceCache.getInstance().downloadStickerEffect(effect.stickerEffect, (result, cur, total, state) ->
                        onTypeNineStickerDownloaded(position, result, cur, total, state));
                notifyItemChanged(position);
            } else if (state1 == DownloadState.ING) {
                return true;
            }
            DownloadState state2 = ResourceCache.getInstance().checkVideoEffect(effect);
            if (state2 == DownloadState.ING) {
                isDownloading = true;
            } else if (state2 == DownloadState.FAIL) {
                isDownloading = true;
                ResourceCache.getInstance().downloadVideoEffect(effect, (result, cur, total, state) ->
                        onTypeNineDownloaded(position, result, cur, total, state));
                notifyItemChanged(position);
            }
            if (isDownloading) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_PREQUEL) {
            DownloadState state = ResourceCache.getInstance().checkPrequelEffect(effect.prequelEffect);
            // A prequel downloads its prequelEffect part and reports progress through
            // onPrequelDownloaded.
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadPrequelEffect(effect.prequelEffect, (result, cur, total, state1) ->
                        onPrequelDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (effect.type == Effect.TYPE_STELLAR) {
            DownloadState state = ResourceCache.getInstance().checkStellarEffect(effect);
            // Stellar effects have their own check and download, and report through
            // onTypeElevenDownloaded.
            if (state == DownloadState.FAIL) {
                ResourceCache.getInstance().downloadStellarEffect(effect, (result, cur, total, state1) ->
                        onTypeElevenDownloaded(position, result, cur, total, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Progress reports with state ING are ignored; only final states refresh the row.
     */
    private void onEffectDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        // A finished .mp4 is decrypted in place, and if decryption fails the file is deleted.
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(result) && result.endsWith(".mp4")) {
            File videoPath = ResourceCache.getInstance().getVideoFile(result);
            if (!EncryptShaderUtil.instance.decryptFile(videoPath.getPath())) {
                FileUtil2.deleteFile(videoPath);
            }
        }
        // notifyItemChanged must run on the main thread, so the refresh is posted there. The
        // position is the one captured when the download started.
        ThreadUtil.runOnMainThread(() -> refreshEffectItem(position));
    }

    private void refreshEffectItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Same flow as video without decryption: final states only, refreshed on the main thread.
     */
    private void onViewEffectDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshViewEffectItem(position));
    }

    private void refreshViewEffectItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Refreshes the star effect's row once its download reaches a final state.
     */
    private void onFileDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshFileItem(position));
    }

    private void refreshFileItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Refreshes the sticker row once the download reaches a final state.
     */
    private void onStickerDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshStickerItem(position));
    }

    private void refreshStickerItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Kira callback: refreshes the row once the download reaches a final state.
     */
    private void onTypeSixDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshTypeSixItem(position));
    }

    private void refreshTypeSixItem(int position) {
        notifyItemChanged(position);
    }

    private void onPrismDownloaded(int position, String result, long cur, long total, DownloadState state) {
        // Decryption runs before the ING check here. It requires SUCCESS, so progress events are
        // still ignored.
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(result) && result.endsWith(".mp4")) {
            File videoPath = ResourceCache.getInstance().getVideoFile(result);
            if (!EncryptShaderUtil.instance.decryptFile(videoPath.getPath())) {
                FileUtil2.deleteFile(videoPath);
            }
        }
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshPrismItem(position));
    }

    private void refreshPrismItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Sticker half of a mashup: refreshes the row once the sticker finishes; the video half is
     * handled in onTypeNineDownloaded.
     */
    private void onTypeNineStickerDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshTypeNineStickerItem(position));
    }

    private void refreshTypeNineStickerItem(int position) {
        notifyItemChanged(position);
    }

    private void onTypeNineDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        // The video half of a mashup is decrypted the same way as a plain video.
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(result) && result.endsWith(".mp4")) {
            File videoPath = ResourceCache.getInstance().getVideoFile(result);
            if (!EncryptShaderUtil.instance.decryptFile(videoPath.getPath())) {
                FileUtil2.deleteFile(videoPath);
            }
        }
        ThreadUtil.runOnMainThread(() -> refreshTypeNineItem(position));
    }

    private void refreshTypeNineItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Refreshes the prequel row once the download reaches a final state.
     */
    private void onPrequelDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshPrequelItem(position));
    }

    private void refreshPrequelItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Stellar callback: refreshes the row once the download reaches a final state.
     */
    private void onTypeElevenDownloaded(int position, String result, long cur, long total, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> refreshTypeElevenItem(position));
    }

    private void refreshTypeElevenItem(int position) {
        notifyItemChanged(position);
    }

    private void onItemSelected(int position, Effect effect) {
        // Uses identity (==), not isSameEffect. Tapping the current selection changes no state and
        // only reports it to the listener again.
        if (selectedEffect == effect && isInSelectedGroup(effect)) {
            // 重复选择(且在选中组)
            if (selectListener != null) {
                selectListener.onSelect(position, effect);
            }
            return;
        }
        // A tap on another tag's representative only opens that group and reports where its Return
        // row is; the selection does not change.
        if (isOutsideSelectedGroup(effect)) {
            // 切换到其他组
            expandGroupOf(effect);
            if (groupListener != null) {
                groupListener.onGroupChanged(getGroupPosition());
            }
            return;
        }
        // The old selection is kept for restorePreviousSelection, and both rows are refreshed by position.
        previousEffect = selectedEffect;
        selectedEffect = effect;
        // The old row is refreshed after the state change so it redraws as unselected. A null
        // previousEffect gives position 0, which refreshes the None row.
        notifyItemChanged(getPreviousPosition());
        notifyItemChanged(getSelectedEffectPosition());
        if (selectListener != null) {
            selectListener.onSelect(position, effect);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 内部holder视图类

    // 无效果项
    class NoneHolder extends RecyclerView.ViewHolder {
        /**
         * Highlighted while selectedEffect is null.
         */
        private ImageView coverIv;

        public NoneHolder(@NonNull View itemView) {
            super(itemView);

            coverIv = itemView.findViewById(R.id.iv_show);
        }

        /**
         * The click handler is replaced on every bind with the current position.
         */
        public void bind(int position) {
            // 选中状态
            coverIv.setSelected(selectedEffect == null);
            // 响应点击
            itemView.setOnClickListener(view -> onItemClick(position, view));
        }

        private void onItemClick(int position, View view) {
            if (selectedEffect == null) { // 不重复点击
                return;
            }
            // position is always 0 here. The previous row is refreshed through previousEffect.
            previousEffect = selectedEffect;
            selectedEffect = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());
            if (selectListener != null) {
                selectListener.onSelect(position, selectedEffect);
            }
        }
    }

    // 返回键项
    class ReturnHolder extends RecyclerView.ViewHolder {
        /**
         * Cover and tag label of the expanded group's Return row.
         */
        private ImageView coverIv;
        private TextView nameTv;

        public ReturnHolder(@NonNull View itemView) {
            super(itemView);

            coverIv = itemView.findViewById(R.id.iv_show);
            nameTv = itemView.findViewById(R.id.tv_name);
        }

        public void bind(int position, Effect effect) {
            // Uses the cover file on local storage when it exists, otherwise the URL.
            String path = effect.isCoverExistSD() ? effect.getSDCoverPath() : effect.getCoverUrl();
            Glide.with(itemView.getContext())
                    .load(path)
                    .into(coverIv);
            nameTv.setBackgroundColor(Color.BLACK);
            nameTv.setText(effect.getTag());

            // 修改封面的边距
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverIv.getLayoutParams();
            // The 8dp bottom cover margin matches normal rows inside the expanded group.
            layoutParams.bottomMargin = ScreenUtil.dp2px(8.0f);
            coverIv.setLayoutParams(layoutParams);
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Tapping Return collapses the list back to one row per tag; the selection is
            // untouched.
            expandGroupOf(null);
        }
    }

    // 普通项
    class NormalItemHolder extends RecyclerView.ViewHolder {
        /**
         * These fields are filled by ButterKnife.bind in the constructor.
         */
        @BindView(R.id.view_mask)
        View maskView;
        @BindView(R.id.iv_show)
        ImageView showIv;
        @BindView(R.id.iv_new)
        ImageView newIv;
        @BindView(R.id.iv_menu_vip)
        ImageView vipIv;
        @BindView(R.id.tv_name)
        TextView nameTv;
        @BindView(R.id.pb_download)
        ProgressBar downloadPb;
        @BindView(R.id.iv_select)
        ImageView selectedIv;

        public NormalItemHolder(@NonNull View itemView) {
            super(itemView);

            // Fills the @BindView fields from this row's view; a missing id throws at this point.
            ButterKnife.bind(this, itemView);
        }

        public void bindEffect(int position, Effect effect) {
            // 加载封面图
            String path = effect.isCoverExistSD() ? effect.getSDCoverPath() : effect.getCoverUrl();
            Glide.with(itemView)
                    .load(path)
                    .into(showIv);

            // 修改item边距
            final boolean inSelectedGroup = isInSelectedGroup(effect);
            // Group members sit 1.5dp apart on each side, and the last member gets 4.5dp on the
            // right. Collapsed rows use 4.5dp on both sides.
            final float leftDp = inSelectedGroup ? 1.5f : 4.5f;
            final float rightDp = inSelectedGroup && isGroupLast(effect) ? 4.5f : leftDp;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dp2px(leftDp);
            layoutParams.rightMargin = ScreenUtil.dp2px(rightDp);
            itemView.setLayoutParams(layoutParams);

            // 修改封面边距
            ConstraintLayout.LayoutParams coverLayoutParams = (ConstraintLayout.LayoutParams) showIv.getLayoutParams();
            // Group members get an 8dp cover margin, the same as the Return row; collapsed rows
            // get none.
            coverLayoutParams.bottomMargin = ScreenUtil.dp2px(inSelectedGroup ? 8.0f : 0.0f);
            showIv.setLayoutParams(coverLayoutParams);

            if (inSelectedGroup) {
                nameTv.setText(effect.getDisplayName());

                // White is used when the effect has no color.
                final int themeColor = Color.parseColor(effect.colorString != null ? effect.colorString : "#ffffff");
                nameTv.setBackgroundColor(themeColor);

                // The mask and tick show only on the selected row; an adjustable selected effect
                // shows the adjust icon instead of the tick.
                final boolean selected = isSelected(effect);
                final int visibility = selected ? View.VISIBLE : View.GONE;

                maskView.setBackgroundColor(themeColor);
                maskView.setVisibility(visibility);

                selectedIv.setVisibility(visibility);
                selectedIv.setImageResource(selected && effect.isCanAdjust() ? R.drawable.icon_adjust : R.drawable.btn_choice);
            } else {
                // A collapsed row stands for its whole tag, so it shows the tag instead of the
                // effect's name.
                nameTv.setText(effect.getTag());

                final int themeColor = Color.parseColor(effect.colorString != null ? effect.colorString : "#ffffff");
                nameTv.setBackgroundColor(themeColor);

                maskView.setVisibility(View.GONE);
                selectedIv.setVisibility(View.GONE);

                maskView.setVisibility(View.GONE);
                selectedIv.setVisibility(View.GONE);
            }

            // The new badge shows only on collapsed representatives, since insertGroup clears the
            // flag on group members.
            newIv.setVisibility((effect.newPublish && !inSelectedGroup) ? View.VISIBLE : View.GONE);

            // vip图标
            final boolean hideVipIv = effect.free || BillingManager.vipUnlocked
                    || (isOutsideSelectedGroup(effect) && isUnlocked(effect));
            // The VIP badge is hidden for a free effect, for a VIP user, or for a collapsed
            // representative whose tag has any free effect. So a tag with one free and three paid
            // effects shows no badge while collapsed, but its paid members show it when expanded.
            vipIv.setVisibility(hideVipIv ? View.GONE : View.VISIBLE);

            // An unlisted type leaves the state null, which hides the progress bar.
            DownloadState state = null;
            if (effect.type == Effect.TYPE_VIDEO) {
                state = ResourceCache.getInstance().checkVideoEffect(effect);
            } else if (effect.type == Effect.TYPE_IMG) {
                state = ResourceCache.getInstance().checkViewEffect(effect.viewEffect);
            } else if (effect.type == Effect.TYPE_STAR || effect.type == Effect.TYPE_KIRA) {
                state = ResourceCache.getInstance().checkStarEffect(effect);
            } else if (effect.type == Effect.TYPE_STICKER) {
                state = ResourceCache.getInstance().checkStickerEffect(effect.stickerEffect);
            } else if (effect.type == Effect.TYPE_PRISM) {
                state = ResourceCache.getInstance().checkPrismEffect(effect.prismEffect);
            } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
                // For a mashup, the video state is shown first; the sticker state is used only
                // once the video is done.
                state = ResourceCache.getInstance().checkVideoEffect(effect);
                if (state == DownloadState.SUCCESS) {
                    state = ResourceCache.getInstance().checkStickerEffect(effect.stickerEffect);
                }
            } else if (effect.type == Effect.TYPE_PREQUEL) {
                state = ResourceCache.getInstance().checkPrequelEffect(effect.prequelEffect);
            } else if (effect.type == Effect.TYPE_STELLAR) {
                state = ResourceCache.getInstance().checkStellarEffect(effect);
            }
            updateDownloadState(effect, state);
            // The listener is replaced on each bind so it captures this row's effect and position.
            itemView.setOnClickListener(v -> onItemClick(effect, position, v));
        }

        private void onItemClick(Effect effect, int position, View view) {
            // Locked effects never download from a tap; onItemSelected decides whether to open
            // their group or select them.
            if (!effect.free && !BillingManager.vipUnlocked) {
                onItemSelected(position, effect);
                return;
            }
            // A tap on a collapsed representative clears its tag's new mark and opens the group
            // without downloading.
            if (isOutsideSelectedGroup(effect)) {
                // 跳转到非选中组时不下载
                NewResources.removeNewEffectGroup(effect.tag);
                onItemSelected(position, effect);
                return;
            }
            // 如果是在选中组内, 那么下载
            if (startDownloadIfNeeded(position, effect)) {
                return;
            }
            onItemSelected(position, effect);
        }

        /**
         * The progress bar appears for FAIL and ING only inside the expanded group; its selected
         * flag is set only while downloading.
         */
        private void updateDownloadState(Effect effect, DownloadState state) {
            if (state == DownloadState.SUCCESS) {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            } else if (state == DownloadState.FAIL) {
                downloadPb.setVisibility(isOutsideSelectedGroup(effect) ? View.GONE : View.VISIBLE);
                downloadPb.setSelected(false);
            } else if (state == DownloadState.ING) {
                downloadPb.setVisibility(isOutsideSelectedGroup(effect) ? View.GONE : View.VISIBLE);
                downloadPb.setSelected(true);
            } else {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            }
        }
    }

    /**
     * Receives the Return row position after a group switch, or 0 if it is not found.
     */
    public interface GroupChangeListener {
        void onGroupChanged(int position);
    }
}
