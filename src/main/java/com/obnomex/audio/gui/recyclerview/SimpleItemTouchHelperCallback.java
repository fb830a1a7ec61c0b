/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter and its row view holders.
 * The helper asks getMovementFlags which gestures a row allows, then hands moves and swipes to the
 * adapter by adapter position. Rows that implement ItemTouchHelperViewHolder are told when they
 * are picked up and when they are let go. Long-press drag is off, so a drag only begins when the
 * caller calls startDrag on the helper that attach returns.
 */
package com.obnomex.audio.gui.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag and horizontal swipe for the rows the adapter allows (canDragOrSwipe). Drags
 * start from OnStartDragListener (a handle), not from a long press.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Creates the ItemTouchHelper for this callback and attaches it to the list.
     */
    public ItemTouchHelper attach(RecyclerView recyclerView) {
        ItemTouchHelper helper = new ItemTouchHelper(this);
        helper.attachToRecyclerView(recyclerView);
        return helper;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // A row the adapter forbids gets flags 0, so the helper neither drags nor swipes it.
        if (!mAdapter.canDragOrSwipe(viewHolder.getAdapterPosition())) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * A row can only be dropped onto another row that may be dragged.
     */
    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                               @NonNull RecyclerView.ViewHolder target) {
        // Without this check, dragging past a fixed row would let the dragged row swap places with
        // it.
        return mAdapter.canDragOrSwipe(target.getAdapterPosition());
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move is done, so it keeps tracking the dragged row
        // at its new position; onItemMove has to move the item in the adapter for the two to
        // agree.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so a swipe to either side removes the row.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state means a gesture ended, so only the start of a drag or swipe calls
        // onItemSelected; the release is reported in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base class resets the row's drag offset before the holder restores its own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
