/*
 * Shows a list of categories as text tabs with one highlighted entry, using the position-based
 * selection kept in SelectableAdapter. setCategories and setLightTheme replace state and redraw
 * every row. A tap in a holder, or a call to selectCategory, moves the highlight through
 * updateSelectedPosition and then reports the category to the select listener. Each row's colour,
 * boldness and shadow depend on both the theme flag and whether its position equals the stored
 * selected position.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.Category;

import java.util.List;

public class CategoryAdapter<T> extends SelectableAdapter<Category<T>> {

    /**
     * Null until setCategories is called; getItemCount then reports 0 rows, so onBindViewHolder is
     * never reached.
     */
    private List<Category<T>> categories;

    private boolean lightTheme = true;

    public void setCategories(List<Category<T>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    /**
     * Unlike a tap, this notifies the listener even when the position is already selected; a
     * missing list or an out-of-range position is ignored without a callback.
     */
    public void selectCategory(int position) {
        if (categories == null || position < 0 || position >= categories.size()) {
            return;
        }
        updateSelectedPosition(position);
        if (selectListener != null) {
            selectListener.onSelect(position, categories.get(position));
        }
    }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CategoryHolder) holder).bind(position, categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_name);
        }

        public void bind(int position, Category category) {
            if (lightTheme) {
                titleView.setTextColor(Color.parseColor(isSelectedPosition(position) ? "#ffffff" : "#C7C7C7"));
            } else {
                titleView.setTextColor(Color.parseColor(isSelectedPosition(position) ? "#393939" : "#666666"));
            }
            int style = isSelectedPosition(position) ? Typeface.BOLD : Typeface.NORMAL;
            // A black shadow with a radius of 2 is drawn only in the light theme; a radius of 0
            // turns the shadow off in the dark theme.
            titleView.setShadowLayer(lightTheme ? 2 : 0, 1, 1, Color.parseColor("#000000"));
            titleView.setText(category.getDisplayNameByLanguage());
            titleView.setTypeface(null, style);
            bindClick(position, category);
        }

        private void bindClick(int position, Category category) {
            // The listener closes over the position given to bind, and each rebind replaces it
            // with the current one.
            itemView.setOnClickListener(view -> onCategoryClick(position, category, view));
        }

        private void onCategoryClick(int position, Category category, View view) {
            // Tapping the tab that is already highlighted does nothing, so the listener fires only
            // on an actual change.
            if (isSelectedPosition(position)) {
                return;
            }
            updateSelectedPosition(position);

            if (selectListener != null) {
                selectListener.onSelect(position, category);
            }
        }
    }
}
