/*
 * A base adapter holding one selected row position, with -1 meaning none, and a listener that
 * subclasses call with the chosen item. CategoryAdapter drives its highlight through these
 * position methods, while FilterAdapter keeps its own selection and uses only selectListener from
 * here.
 */
package com.prilaren.indie.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableAdapter<T> extends RecyclerView.Adapter {

    protected int selectedPosition = -1;

    protected OnSelectListener<T> selectListener;

    /**
     * Redraws every row and does not call the listener.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isSelectedPosition(int position) {
        return selectedPosition == position;
    }

    /**
     * Redraws the old row first so its highlight clears, then the new one; with no earlier
     * selection, the first notify receives -1.
     */
    public void updateSelectedPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    public void setOnSelectListener(OnSelectListener<T> selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnSelectListener<T> {
        void onSelect(int position, T data);
    }
}
