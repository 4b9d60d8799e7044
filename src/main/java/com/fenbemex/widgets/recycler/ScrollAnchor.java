package com.fenbemex.widgets.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Helper class which can save and restore an anchor view and its position
 */
final class ScrollAnchor {

    /**
     * NO_POSITION and NO_ID mark an anchor that was never saved, so both lookups return null until
     * saveState runs.
     */
    private int position = RecyclerView.NO_POSITION;
    private long itemId = RecyclerView.NO_ID;

    private static View findViewByPosition(RecyclerView recyclerView, int position) {
        if (position != RecyclerView.NO_POSITION) {
            View view;
            RecyclerView.ViewHolder viewHolder = recyclerView.c(position);
            if (viewHolder != null) {
                view = viewHolder.a;
            } else {
                view = null;
            }
            return view;
        } else
            return null;
    }

    private View findViewById(RecyclerView recyclerView, long itemId) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Ids only identify items when the adapter reports stable ids; otherwise this lookup is
        // skipped and the position fallback is used.
        if ((adapter == null) || !adapter.b || (this.itemId == RecyclerView.NO_ID)) {
            return null;
        }

        View view = null;
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(itemId);
        if (viewHolder != null) {
            view = viewHolder.a;
            // Focus moves to the anchor so keyboard navigation resumes from the same item after
            // the data changes.
            view.requestFocus();
        }
        return view;
    }

    /**
     * @param recyclerView
     * @return the view found by the saved item id, else by the saved position, or null
     */
    final View findSavedView(RecyclerView recyclerView) {
        // Try to find view by unique id
        View view = findViewById(recyclerView, itemId);
        if (view != null)
            return view;

        // Fallback to position - may not always be accurate
        return findViewByPosition(recyclerView, position);
    }

    /**
     * Saves the current scroller state.
     *
     * @param recyclerView The RecyclerView with data to save the scroller state from
     * @param firstPartiallyVisibleView The view to anchor to
     */
    final void saveState(RecyclerView recyclerView, View firstPartiallyVisibleView) {
        // Position and id are both kept because the position can shift when items are inserted or
        // removed, while a stable id follows the item.
        position = RecyclerView.e(firstPartiallyVisibleView);
        itemId = recyclerView.getChildItemId(firstPartiallyVisibleView);
    }
}
