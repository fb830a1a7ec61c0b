package com.obnomex.audio.gui.recyclerview;

/**
 * View holder side of SimpleItemTouchHelperCallback: told when its row is picked up for a drag or
 * swipe and when it is let go again.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
