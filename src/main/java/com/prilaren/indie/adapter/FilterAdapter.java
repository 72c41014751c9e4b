/*
 * Drives a filter picker that shows either one tile per filter group or, for a single expanded
 * group, a return tile followed by every filter in that group, always after a fixed "none" row at
 * adapter position 0. The full list lives in filters and the displayed one in visibleFilters, so
 * an adapter position is the visible index plus one throughout. Taps and the selectNext,
 * selectPrevious and selectByTag calls mostly end in onItemSelected. Picking a filter from another
 * group first expands that group through switchGroup, and a free or unlocked filter that still
 * needs downloading starts a download instead of being selected. Selection is kept as objects in
 * selected and previousSelected and reported to selectListener, while group expansion is reported
 * to groupChangeListener.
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
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterAdapter extends SelectableAdapter<Filter> {

    /**
     * Every filter in source order; getAdjacentFilter and selectNext step through this list, so
     * navigation crosses group boundaries.
     */
    private List<Filter> filters;
    /**
     * What follows row 0 on screen: one tile per tag, plus the open group's return item and all of
     * its members in place of that group's tile.
     */
    private List<Filter> visibleFilters;

    /**
     * Null means the "none" row is the selection.
     */
    private Filter selected;
    /**
     * First and last member of the open group, read only to widen the outer margins of the group's
     * edge tiles.
     */
    private Filter groupFirst;
    private Filter groupLast;

    /**
     * Lets restorePreviousSelection go back one step, and tells the adapter which old row to
     * redraw.
     */
    private Filter previousSelected;

    /**
     * Group colours, handed out in the order in which each tag first appears and reused after the
     * eighth group.
     */
    private String[] colorPalette = {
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
     * Tag of the expanded group, or null when only group tiles are shown.
     */
    private String groupTag = null;

    private GroupChangeListener groupChangeListener;

    /**
     * Marks each tag that has at least one free filter, so a collapsed group tile can hide its VIP
     * badge; it is filled by rebuildVisibleFilters and reset only by setFilters.
     */
    private HashMap<String, Boolean> freeByTag;

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        this.freeByTag = new HashMap<>();
        rebuildVisibleFilters();
        notifyDataSetChanged();
    }

    public void setGroupChangeListener(GroupChangeListener groupChangeListener) {
        this.groupChangeListener = groupChangeListener;
    }

    /**
     * Builds the collapsed list: the first filter of each tag becomes its group's tile and gets
     * the "new" flag. colorCount counts the distinct tags seen so far, so with tags A, A, B both A
     * filters take palette entry 0 and B takes entry 1, while a ninth group wraps back to entry 0.
     * A filter that appears after another tag's first filter takes that most recent group's
     * colour, not its own.
     */
    public void rebuildVisibleFilters() {
        visibleFilters = new ArrayList<>();
        Map<String, Boolean> tags = new HashMap<>();
        int colorCount = -1;
        for (Filter filter : filters) {
            if (filter.free) {
                freeByTag.put(filter.tag, true);
            }
            if (tags.get(filter.tag) == null) {
                colorCount++;
                filter.newPublish = NewResources.isNewFilterGroup(filter.tag);
                visibleFilters.add(filter);
                tags.put(filter.tag, true);
            }
            filter.colorString = colorPalette[colorCount % colorPalette.length];
        }
    }

    /**
     * Only visible rows are searched, and only by lutImage, so while groups are collapsed just a
     * group's tile can match; if nothing matches the old selection stays. A null argument clears
     * the selection without redrawing.
     */
    public void setSelectedFilter(Filter filter) {
        if (filter == null) {
            this.selected = null;
            return;
        }
        if (visibleFilters == null) {
            return;
        }
        for (Filter f : visibleFilters) {
            if (f.lutImage.equals(filter.lutImage)) {
                this.selected = f;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Steps through the full filters list, not the visible one. With no selection, a forward step
     * lands on the first filter and a backward step gives null. Otherwise it returns the filter
     * distance places from the selected one, or null past either end or when the selection is not
     * in the list.
     */
    public Filter getAdjacentFilter(int distance) {
        if (filters == null || filters.size() == 0) {
            return null;
        }
        if (selected == null) {
            return distance > 0 ? filters.get(0) : null;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (isSelectedFilter(filters.get(i))) {
                int index = i + distance;
                return (index < 0 || index >= filters.size()) ? null : filters.get(index);
            }
        }
        return null;
    }

    // Falls back to the last filter when no tag matches.
    private Filter findFilterByTag(String tag) {
        // An empty tag or a missing list returns null; otherwise the loop variable ends up holding
        // the last filter when nothing matched.
        Filter filter = null;
        if (!TextUtils.isEmpty(tag) && filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                filter = filters.get(i);
                if (tag.equals(filter.tag)) {
                    return filter;
                }
            }
        }
        return filter;
    }

    /**
     * Returns an adapter position, so the first visible row is 1. An exact lutImage and tag match
     * wins; failing that, the last visible row with the same tag is used, which in the collapsed
     * list is the group tile. With no match, or a null filter, the result is 0, the "none" row.
     */
    public int getVisiblePositionOf(Filter filter) {
        int position = 0;
        if (filter == null || visibleFilters == null) {
            return 0;
        }
        for (int i = 0; i < visibleFilters.size(); i++) {
            Filter item = visibleFilters.get(i);
            if (isSameFilter(item, filter)) {
                return i + 1;
            }
            if (item.tag.equals(filter.tag)) {
                position = i + 1;
            }
        }
        return position;
    }

    public int getSelectedFilterIndex() {
        return getVisiblePositionOf(selected);
    }

    private int getPreviousPosition() {
        return getVisiblePositionOf(previousSelected);
    }

    /**
     * Null-safe on both sides; a filter counts as selected only when both its lutImage and its tag
     * equal those of selected.
     */
    private boolean isSelectedFilter(Filter filter) {
        return selected != null
                && filter != null
                && selected.lutImage.equals(filter.lutImage)
                && selected.tag.equals(filter.tag);
    }

    /**
     * Unlike isSelectedFilter, this returns false instead of throwing when the first filter's tag
     * or lutImage is null.
     */
    private boolean isSameFilter(Filter first, Filter second) {
        return first != null && second != null
                && (first.tag != null && first.lutImage != null)
                && first.lutImage.equals(second.lutImage)
                && first.tag.equals(second.tag);
    }

    /**
     * Goes back only one step: previousSelected keeps its value, so calling this again changes
     * nothing.
     */
    public void restorePreviousSelection() {
        selected = previousSelected;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter position of the chosen filter, or -1 when no filter is found or
     * selectFilter declines. Because findFilterByTag falls back to the last filter, an unknown
     * non-empty tag selects that last filter.
     */
    public int selectByTag(String tag) {
        Filter filter = findFilterByTag(tag);
        if (filter == null) {
            return -1;
        }
        return selectFilter(filter) ? getVisiblePositionOf(filter) : -1;
    }

    /**
     * At the last filter it does nothing and returns false. When nothing is selected it selects
     * the first filter.
     */
    public boolean selectNext() {
        if (filters == null || filters.size() == 0) {
            return false;
        }
        // When nothing is selected this comparison is false, so that case falls through to
        // getAdjacentFilter.
        if (isSameFilter(selected, filters.get(filters.size() - 1))) {
            return false;
        } else {
            return selectFilter(getAdjacentFilter(1));
        }
    }

    /**
     * From the first filter the adjacent lookup yields null, which selectFilter turns into a move
     * to the "none" row; with nothing selected it returns false.
     */
    public boolean selectPrevious() {
        if (filters == null || filters.size() == 0) {
            return false;
        }
        return selectFilter(getAdjacentFilter(-1));
    }

    /**
     * A null filter means "clear": this succeeds only when something was selected, then redraws
     * row 0 and the old row and reports position 0 with null data.
     */
    private boolean selectFilter(Filter filter) {
        if (filter == null && selected != null) {
            previousSelected = selected;
            selected = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());
            if (selectListener != null) {
                selectListener.onSelect(0, selected);
            }
            return true;
        }

        if (filter == null) {
            return false;
        }

        // The group must be expanded before the position is read, because a member has a row only
        // while its group is open; this also makes onItemSelected take its plain selection path
        // instead of only expanding.
        if (!isInCurrentGroup(filter)) {
            switchGroup(filter);
        }

        int position = getVisiblePositionOf(filter);
        // Locked filters skip the download check and go straight to onItemSelected.
        if (filter.free || BillingManager.vipUnlocked) {
            // True here means a download is running or was just started, so the selection stays
            // unchanged while the call still reports success.
            if (startDownloadIfNeeded(position, filter)) {
                return true;
            }
        }
        onItemSelected(position, filter);
        return true;
    }

    /**
     * Gives the adapter position of the open group's return tile, or 0 when no group is open.
     */
    public int getReturnItemPosition() {
        if (visibleFilters == null) {
            return 0;
        }
        for (int i = 0; i < visibleFilters.size(); i++) {
            Filter f = visibleFilters.get(i);
            if (f.tag.equals(groupTag) && f.returnItem) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Collapsing clears groupTag, so the expandGroup that follows always rebuilds; passing null
     * rebuilds the plain list of group tiles.
     */
    private void switchGroup(Filter filter) {
        collapseGroup();
        expandGroup(filter == null ? null : filter.tag);
    }

    /**
     * Rebuilds visibleFilters from filters in one pass when the requested tag differs from the
     * open one. All members of the target group are added in source order, with a synthesized
     * return item placed just before the first member, while every other tag contributes only its
     * first filter and filters with a null tag are skipped. The result is the list size right
     * after the return item is added, which is both the first member's visible index and the
     * return item's adapter position; it is -1 when nothing was rebuilt or no member was found.
     */
    private int expandGroup(String groupTag) {
        if (groupTag == null || !groupTag.equals(this.groupTag)) {
            if (visibleFilters != null) {
                visibleFilters.clear();
                groupFirst = null;
                groupLast = null;
            } else {
                return -1;
            }

            Set<String> groupSet = new LinkedHashSet<>();
            int insertPosition = -1;
            for (int i = 0; i < filters.size(); i++) {
                Filter filter = filters.get(i);
                if (filter.tag == null) {
                    continue;
                }

                if (filter.tag.equals(groupTag)) {
                    if (groupFirst == null || !groupFirst.tag.equals(groupTag)) {
                        // Leading item of an expanded group that leads back to the group list.
                        Filter returnItem = new Filter();
                        returnItem.lutImage = "_";
                        // Takes the cover, tag and colour of the first member, so the return tile
                        // shows that member's image.
                        returnItem.showImage = filter.showImage;
                        returnItem.tag = filter.tag;
                        returnItem.tagZh = filter.tagZh;
                        returnItem.colorString = filter.colorString;
                        returnItem.returnItem = true;
                        visibleFilters.add(returnItem);

                        groupFirst = filter;
                        insertPosition = visibleFilters.size();
                    }
                    // While the group is open, every member takes the first member's colour and
                    // loses its "new" mark.
                    filter.colorString = groupFirst.colorString;
                    filter.newPublish = false;
                    visibleFilters.add(filter);
                    groupLast = filter;
                } else if (!groupSet.contains(filter.tag)) {
                    visibleFilters.add(filter);
                    groupSet.add(filter.tag);
                }
            }

            this.groupTag = groupTag;
            // The whole list was rebuilt and its size may have changed, so every row is refreshed.
            notifyDataSetChanged();

            return insertPosition;
        }
        return -1;
    }

    /**
     * Removes the open group's rows, including its return item since that shares the tag, and
     * clears groupTag. The group tile is not put back here, so callers must follow with
     * expandGroup, as switchGroup does. removePosition is the adapter position of the first
     * removed row, for example 3 when the group starts at visible index 2.
     */
    private void collapseGroup() {
        if (groupTag != null && visibleFilters != null) {
            int removePosition = -1;
            List<Filter> removeFilters = new ArrayList<>();
            for (int i = 0; i < visibleFilters.size(); i++) {
                Filter filter = visibleFilters.get(i);
                if (filter.tag.equals(groupTag)) {
                    if (removePosition == -1) {
                        removePosition = i + 1;
                    }
                    removeFilters.add(filter);
                }
            }

            groupTag = null;

            if (removePosition != -1) {
                notifyItemRangeRemoved(removePosition, removeFilters.size());
                notifyItemRangeChanged(removePosition, visibleFilters.size() - removePosition);
                visibleFilters.removeAll(removeFilters);
            }
        }
    }

    /**
     * A null filter counts as inside the current group only while no group is open; with no group
     * open, any real filter counts as outside, so every collapsed tile belongs to an "other"
     * group.
     */
    public boolean isInCurrentGroup(Filter filter) {
        if (groupTag == null && filter == null) {
            return true;
        } else if (groupTag != null && filter == null) {
            return false;
        } else if (groupTag != null && filter != null) {
            return groupTag.equals(filter.tag);
        } else {
            return false;
        }
    }

    public boolean isInOtherGroup(Filter filter) {
        return !isInCurrentGroup(filter);
    }

    private boolean isGroupFirst(Filter filter) {
        return groupFirst != null && groupFirst.lutImage.equals(filter.lutImage);
    }

    private boolean isGroupLast(Filter filter) {
        return groupLast != null && groupLast.lutImage.equals(filter.lutImage);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view types match getItemViewType: 0 for the "none" row, 1 for a return item and 2
        // for a filter; no other type is produced.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_none, parent, false);
            return new NoneHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_return, parent, false);
            return new ReturnHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
            return new NormalItemHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Visible rows are read at position minus one because row 0 is the "none" item.
        if (holder instanceof NoneHolder) {
            ((NoneHolder) holder).bind(position);
        } else if (holder instanceof ReturnHolder) {
            ((ReturnHolder) holder).bind(position, visibleFilters.get(position - 1));
        } else if (holder instanceof NormalItemHolder) {
            ((NormalItemHolder) holder).bind(position, visibleFilters.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // An empty or missing list shows no rows at all, not even the "none" row.
        return visibleFilters != null && visibleFilters.size() > 0 ? visibleFilters.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : visibleFilters.get(position - 1).returnItem ? 1 : 2;
    }

    /**
     * Reports whether the filter's group contains any free filter, not whether this filter itself
     * is free.
     */
    public boolean isFreeFilter(Filter filter) {
        if (filter == null) {
            return false;
        }
        Boolean isFreeGroup = freeByTag.get(filter.tag);
        return isFreeGroup != null && isFreeGroup;
    }

    /**
     * Returns true when the caller must not select yet: an ING state waits, and a FAIL state
     * starts a new download and redraws the row so its progress bar shows. Any other state returns
     * false and selection goes ahead.
     */
    private boolean startDownloadIfNeeded(int position, Filter filter) {
        DownloadState state = ResourceCache.getInstance().checkFilter(filter);
        if (state == DownloadState.ING) {
            return true;
        } else if (state == DownloadState.FAIL) {
            ResourceCache.getInstance().downloadFilter(filter, (key, bytesWritten, totalSize, downloadState) -> onDownloadResult(position, key, bytesWritten, totalSize, downloadState)
            );
            notifyItemChanged(position);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Progress updates in the ING state are ignored; the final result redraws the row on the main
     * thread, where RecyclerView notifications must run.
     */
    private void onDownloadResult(int position, String key, long bytesWritten, long totalSize, DownloadState downloadState) {
        if (downloadState != DownloadState.ING) {
            ThreadUtil.runOnMainThread(() -> refreshItem(position));
        }
    }

    private void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Three outcomes: choosing the current selection again only repeats the callback; a filter
     * outside the open group only expands its group and reports the return tile's position to
     * groupChangeListener, without selecting; otherwise the selection moves and both the new and
     * the old rows are redrawn.
     */
    private void onItemSelected(int position, Filter filter) {
        if (selected == filter && isInCurrentGroup(filter)) {
            if (selectListener != null) {
                selectListener.onSelect(position, filter);
            }
            return;
        }

        if (isInOtherGroup(filter)) {
            switchGroup(filter);
            if (groupChangeListener != null) {
                groupChangeListener.onGroupChanged(getReturnItemPosition());
            }
            return;
        }

        previousSelected = selected;
        selected = filter;
        notifyItemChanged(position);
        // getPreviousPosition looks previousSelected up in the list as it is now, so the old row
        // is found even after a group change.
        notifyItemChanged(getPreviousPosition());

        if (selectListener != null) {
            selectListener.onSelect(position, filter);
        }
    }

    public interface GroupChangeListener {
        void onGroupChanged(int position);
    }

    /**
     * Draws a filter tile in two modes: inside the open group it shows the filter's own name and
     * selection mask, and outside it acts as a group tile showing the tag.
     */
    class NormalItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_show)
        ImageView showIv;
        @BindView(R.id.view_mask)
        View maskView;
        @BindView(R.id.iv_select)
        ImageView selectedIv;
        @BindView(R.id.iv_menu_vip)
        ImageView vipIv;
        @BindView(R.id.tv_name)
        TextView nameTv;
        @BindView(R.id.pb_download)
        ProgressBar downloadPb;
        @BindView(R.id.iv_new)
        ImageView newIv;

        public NormalItemHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(int position, Filter filter) {
            String url = filter.isCoverExistSD()
                    ? filter.getSDCoverPath()
                    : filter.getCoverUrl();
            Glide.with(itemView)
                    .load(url)
                    .into(showIv);

            boolean inGroup = isInCurrentGroup(filter);

            // Outside the open group every tile has 4.5dp on each side. Inside it, members sit 3dp
            // apart (1.5dp plus 1.5dp), and only the first and last members keep 4.5dp on their
            // outer edge, so the group is spaced from its neighbours like any other tile.
            float leftMargin = inGroup ? 1.5f : 4.5f;
            leftMargin = inGroup && isGroupFirst(filter) ? 4.5f : leftMargin;
            float rightMargin = inGroup ? 1.5f : 4.5f;
            rightMargin = inGroup && isGroupLast(filter) ? 4.5f : rightMargin;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dp2px(leftMargin);
            layoutParams.rightMargin = ScreenUtil.dp2px(rightMargin);
            itemView.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams showParams = (ConstraintLayout.LayoutParams) showIv.getLayoutParams();
            showParams.bottomMargin = ScreenUtil.dp2px(inGroup ? 8 : 0);
            showIv.setLayoutParams(showParams);

            if (inGroup) {
                nameTv.setText(filter.getShowName());
                // A filter without a colour falls back to white.
                int color = Color.parseColor(filter.colorString == null
                        ? "#ffffff"
                        : filter.colorString);
                nameTv.setBackgroundColor(color);
                int visibility = isSelectedFilter(filter) ? View.VISIBLE : View.GONE;
                maskView.setVisibility(visibility);
                maskView.setBackgroundColor(color);
                selectedIv.setVisibility(visibility);
            } else {
                nameTv.setText(filter.getTag());
                int color = Color.parseColor(filter.colorString == null
                        ? "#ffffff"
                        : filter.colorString);
                nameTv.setBackgroundColor(color);
                maskView.setVisibility(View.GONE);
                selectedIv.setVisibility(View.GONE);
            }

            // The progress bar is hidden on success. It is shown inside the open group while the
            // download has failed (not selected) or is running (selected), and it is hidden on
            // group tiles in every state.
            DownloadState downloadState = ResourceCache.getInstance().checkFilter(filter);
            if (downloadState == DownloadState.SUCCESS) {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            } else if (downloadState == DownloadState.FAIL) {
                downloadPb.setVisibility(isInOtherGroup(filter) ? View.GONE : View.VISIBLE);
                downloadPb.setSelected(false);
            } else if (downloadState == DownloadState.ING) {
                downloadPb.setVisibility(isInOtherGroup(filter) ? View.GONE : View.VISIBLE);
                downloadPb.setSelected(true);
            } else {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            }

            // The "new" badge appears only on group tiles; expandGroup also clears the flag for
            // members.
            newIv.setVisibility(filter.newPublish && !inGroup ? View.VISIBLE : View.GONE);
            // The VIP badge is hidden for free filters, when VIP is unlocked, or on a group tile
            // whose group holds any free filter.
            vipIv.setVisibility(filter.free || BillingManager.vipUnlocked || (isInOtherGroup(filter) && isFreeFilter(filter)) ? View.GONE : View.VISIBLE);

            bindClick(position, filter);
        }

        private void bindClick(int position, Filter filter) {
            itemView.setOnClickListener(view -> onItemClick(filter, position, view));
        }

        /**
         * A free or unlocked filter on a group tile clears the group's "new" mark and expands it,
         * while inside the group it may first need a download. Locked filters go to onItemSelected
         * with no download check.
         */
        private void onItemClick(Filter filter, int position, View view) {
            if (filter.free || BillingManager.vipUnlocked) {
                if (isInOtherGroup(filter)) {
                    NewResources.removeNewFilterGroup(filter.tag);
                    onItemSelected(position, filter);
                } else if (startDownloadIfNeeded(position, filter)) {
                    return;
                } else {
                    onItemSelected(position, filter);
                }
            } else {
                onItemSelected(position, filter);
            }
        }
    }

    class NoneHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;

        public NoneHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_show);
        }

        public void bind(int position) {
            // The "none" thumbnail shows its selected state whenever no filter is selected.
            thumbView.setSelected(selected == null);
            itemView.setOnClickListener(view -> onNoneClick(position, view));
        }

        /**
         * Does the same as the clearing branch of selectFilter; a tap while nothing is selected is
         * ignored, so the listener fires only on a change.
         */
        private void onNoneClick(int position, View view) {
            if (selected == null) {
                return;
            }

            previousSelected = selected;
            selected = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());

            if (selectListener != null) {
                selectListener.onSelect(position, selected);
            }
        }
    }

    class ReturnHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameView;

        public ReturnHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_show);
            nameView = itemView.findViewById(R.id.tv_name);
        }

        public void bind(int position, Filter filter) {
            // The cover comes from the first group member, copied into the return item by
            // expandGroup.
            String url = filter.isCoverExistSD()
                    ? filter.getSDCoverPath()
                    : filter.getCoverUrl();
            Glide.with(itemView.getContext())
                    .load(url)
                    .into(thumbView);
            nameView.setBackgroundColor(Color.BLACK);
            nameView.setText(filter.getTag());

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) thumbView.getLayoutParams();
            params.bottomMargin = ScreenUtil.dp2px(8);
            thumbView.setLayoutParams(params);

            itemView.setOnClickListener(view -> onReturnClick(view));
        }

        /**
         * Collapses back to group tiles but keeps the current selection and does not notify
         * groupChangeListener.
         */
        private void onReturnClick(View view) {
            switchGroup(null);
        }
    }
}
