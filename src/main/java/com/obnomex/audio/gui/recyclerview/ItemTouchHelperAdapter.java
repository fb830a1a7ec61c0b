package com.obnomex.audio.gui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter side of drag-to-reorder and swipe-to-remove, called by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    /**
     * The row at fromPosition was dragged over the row at toPosition.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * The row at position was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * Only rows for which this is true can be dragged or swiped.
     */
    boolean canDragOrSwipe(int position);

    Context getContext();

    /**
     * The list showing the adapter's rows.
     */
    RecyclerView getRecyclerView();
}
