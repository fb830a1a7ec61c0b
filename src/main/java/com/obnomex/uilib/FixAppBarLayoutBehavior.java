/*
 * After the standard app bar handling of each nested pre-scroll and nested scroll, a fling-driven
 * scroll is stopped once it pushes against a limit the bar has already reached. Both callbacks go
 * through one shared check, and the superclass always runs first, so the offset it reads already
 * reflects this step. Touch scrolls are never affected.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

// Stops non-touch (fling) nested scrolling once the app bar is fully expanded or fully collapsed
class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
    }

    /**
     * CoordinatorLayout uses this constructor when the behavior is named in layout XML.
     */
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Pre-scroll passes the full requested dy, because the check happens before the scrolling
        // child has used any of it.
        stopNestedScrollIfNeeded(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Only the distance the scrolling child could not use is checked; leftover movement at a
        // content edge is what would keep pushing the bar.
        stopNestedScrollIfNeeded(dyUnconsumed, child, target, type);
    }

    private void stopNestedScrollIfNeeded(int dy, AppBarLayout child, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {

            // The offset is 0 when the bar is fully expanded and equals the negative total scroll
            // range when it is fully collapsed. For example, with a 200 px range a collapsed bar
            // sits at -200.
            int currentOffset = getTopAndBottomOffset();
            // dy < 0 means the fling is moving toward expanding the bar, and dy > 0 toward
            // collapsing it. The fling stops only when it pushes further in the direction the bar
            // has already reached its limit.
            if ((dy < 0 && currentOffset == 0) || (dy > 0 && currentOffset == -child.getTotalScrollRange()))
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }
}
