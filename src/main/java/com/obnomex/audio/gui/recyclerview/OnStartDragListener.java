package com.obnomex.audio.gui.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row start its drag itself, for example from a drag handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
