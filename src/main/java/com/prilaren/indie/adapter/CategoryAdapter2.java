/*
 * Shows a row of music category names in which exactly one row is highlighted: the selected title
 * is drawn black with its underline image visible, and every other title is grey with the
 * underline hidden. The highlight follows the inherited selectedPosition, which changes in three
 * ways. selectCategory changes it and informs selectListener, setSelectedSilently changes it
 * without a callback, and a tap on a row does the same as selectCategory. Each path first saves
 * the old index in previousIndex and then notifies both the new row and the old row, so both
 * rebind and the highlight moves. Row 0 uses a holder subclass whose click handling repeats the
 * base holder's steps.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.LibMusicCategory;

import java.util.List;

public class CategoryAdapter2 extends SelectableAdapter<LibMusicCategory> {


    private List<LibMusicCategory> categories;

    private int previousIndex = -1;


    public void setCategories(List<LibMusicCategory> list) {
        this.categories = list;
    }


    public void selectCategory(int index) {
        if (categories == null || index < 0 || categories.size() <= index) {
            return;
        }
        // The old index must be saved before it is overwritten, so the row that loses the
        // highlight can be redrawn grey.
        previousIndex = selectedPosition;
        selectedPosition = index;
        // Both rows are rebound, for example when moving from 1 to 3, row 3 turns black with its
        // line shown and row 1 turns grey.
        notifyItemChanged(selectedPosition);
        notifyItemChanged(previousIndex);
        if (selectListener != null) {
            // The listener receives both the index and the category object taken from the current
            // list.
            selectListener.onSelect(selectedPosition, categories.get(selectedPosition));
        }
    }

    /**
     * Same bounds check and redraw as selectCategory, but selectListener is not called, so the
     * highlight can be moved from outside without triggering selection handling.
     */
    public void setSelectedSilently(int index) {
        if (categories == null || index < 0 || categories.size() <= index) {
            return;
        }
        previousIndex = selectedPosition;
        selectedPosition = index;
        notifyItemChanged(selectedPosition);
        notifyItemChanged(previousIndex);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_libmusic_category, parent, false);
        // getItemViewType returns 0 only for position 0, so only the first row gets the subclass
        // holder.
        if (viewType == 0) {
            return new SelectedCategoryViewHolder(v);
        } else {
            return new CategoryViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both view types because the subclass holder extends
        // CategoryViewHolder.
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        LibMusicCategory category = categories.get(position);
        categoryViewHolder.bind(category, position);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }


    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView line;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_category);
            line = itemView.findViewById(R.id.iv_line);
        }

        public void bind(LibMusicCategory category, int position) {
            title.setText(category.getCategory());
            // selectedPosition is read at bind time, so a row changes colour only after
            // notifyItemChanged rebinds it.
            if (selectedPosition == position) {
                title.setTextColor(Color.parseColor("#ff000000"));
                line.setVisibility(View.VISIBLE);
            } else {
                title.setTextColor(Color.parseColor("#ff999999"));
                line.setVisibility(View.GONE);
            }
            bindItemClick(category, position);
        }

        protected void bindItemClick(LibMusicCategory category, int position) {
            // The lambda captures the position and category of this bind, and each rebind replaces
            // the listener.
            itemView.setOnClickListener(v -> onItemClick(position, category, v));
        }

        private void onItemClick(int position, LibMusicCategory category, View v) {
            // Tapping the row that is already selected does nothing and sends no callback.
            if (selectedPosition == position) {
                return;
            }
            previousIndex = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            notifyItemChanged(previousIndex);
            if (selectListener != null) {
                selectListener.onSelect(position, category);
            }
        }
    }


    private class SelectedCategoryViewHolder extends CategoryViewHolder {


        public SelectedCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindItemClick(LibMusicCategory category, int position) {
            // The click is routed to this subclass's own onItemClick, whose steps are the same as
            // the base class's.
            itemView.setOnClickListener(v -> onItemClick(position, category, v));
        }

        private void onItemClick(int position, LibMusicCategory category, View v) {
            if (selectedPosition == position) {
                return;
            }
            previousIndex = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            notifyItemChanged(previousIndex);
            if (selectListener != null) {
                selectListener.onSelect(position, category);
            }
        }

    }

}
