/*
 * Makes smoothScrollToPosition scroll until the target row is at the start of the list, even when
 * the row is already visible. Each call builds an inner LinearSmoothScroller that asks this layout
 * manager for the scroll direction and snaps to the start edge on both axes.
 */
package com.obnomex.audio.gui.recyclerview;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smoothScrollToPosition brings the target row to the top (start) of
 * the list, instead of scrolling only until it becomes visible.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Each call gets a fresh scroller because a SmoothScroller runs only one scroll.
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The layout manager's vector takes orientation and reverseLayout into account, so the
            // scroll runs the right way.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START lines the target's start edge up with the list's start edge instead of
            // stopping once it is visible.
            return SNAP_TO_START;
        }

        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }
    }
}
