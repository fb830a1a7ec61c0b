/*
 * Lays out children of differing widths side by side, with each page aligned so its child's right
 * edge meets the pager's right edge while earlier children stay visible to the left. Child 0
 * starts at pager width minus its own width, and the snap position for screen i is the sum of the
 * widths of children 1 through i. Measuring fixes the first scroll position and, on a width
 * change, schedules a zero-length scroll to the new snap point. Snaps run through the shared
 * scroller, and computeScroll commits mNextScreen to mCurrentScreen and notifies the listener once
 * a scroll ends.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {

    public HBSpecHorizontalPager(Context context) {
        super(context);
    }

    public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void computeScroll() {
        // While the scroller is running, each frame moves to its current position and asks for
        // another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != -1) {
            // A pending target is clamped again here because children may have been removed since
            // it was set. Resetting it to -1 below marks that no switch is pending, so the
            // listener fires once per scroll.
            mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
            if (mOnScreenSwitchListener != null) {
                try {
                    mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
                } catch (Throwable ignore) {
                    //-- listener failures are ignored
                }
            }
            mNextScreen = -1;
        }
    }

    /**
     * Starts from the zero-screen offset and adds the widths of children 1 through index. An index
     * past the last child stops at the last existing child.
     */
    protected int getScreenX(int index) {
        int computed = getZeroScreenX();
        for (int i=1; i<=index; i++) {
            if (i>=getChildCount()) break;
            computed+=getChildAt(i).getMeasuredWidth();
        }
        return computed;
    }

    /**
     * Example: with child widths 400, 300 and 200, screen 0 snaps to 0, screen 1 to 300 and screen
     * 2 to 500. Each stop brings that child's right edge to the pager's right edge.
     */
    protected int getSnapScreenX(int index) {
        int snap = 0;
        for (int i=1; i<=index; i++) {
            if (i>=getChildCount()) break;
            snap+=getChildAt(i).getMeasuredWidth();
        }
        return snap;
    }

    /**
     * Example: a 480-wide pager and a 400-wide first child give 80, so child 0 fills x 80 to 480
     * when the scroll is 0.
     */
    protected int getZeroScreenX() {
        if (getChildCount()<1) return 0;
        int dif = getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
        return dif;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isInEditMode()) return;
        // GONE children take no space here, but the snap sums above still count their measured
        // widths.
        int childLeft = getZeroScreenX();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            return;
        }
        // Make sure we're told an explicit width.
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Both dimensions must be EXACTLY, because snap positions and the zero-screen offset
        // derive from the pager's own size.
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // Make sure we're told an explicit height.
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // The children are measured with at most the pager's width and its exact height
        setMeasuredDimension(width,height);
        // Children may be narrower than the pager but never wider, and each gets the pager's exact
        // height spec.
        final int count = getChildCount();
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthSpec, heightMeasureSpec);
        }
        if (mFirstLayout) {
            // On the first layout, the view jumps straight to the current screen. The zero-length
            // startScroll puts the scroller at the same x, so a later computeScroll does not pull
            // the view back.
            int x = getSnapScreenX(mCurrentScreen);
            scrollTo(x,0);
            mScroller.startScroll(x, 0, 0, 0);
        } else
        if (width != mLastSeenLayoutWidth) { // Width has changed
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int displayWidth = display.getWidth();
            // After a width change the same screen is kept, and a scroll with zero duration moves
            // to its recomputed snap x. When that scroll ends, computeScroll commits the screen
            // and notifies the listener.
            mNextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
            int newX = getSnapScreenX(mNextScreen);
            int delta = newX - getScrollX();
            mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
        }
        mLastSeenLayoutWidth = width;
    }

    @Override
    public void setCurrentScreen(int currentScreen, boolean animate) {
        // The animated branch passes the unclamped index on, and snapToScreen clamps it itself.
        mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        if (animate) {
            snapToScreen(currentScreen,500);
        } else {
            int snap = getSnapScreenX(mCurrentScreen);
            scrollTo(snap, 0);
        }
        invalidate();
    }

    @Override
    protected void snapToDestination() {
        final int screenWidth = getWidth();
        final int scrollX = getScrollX();

        int whichScreen = mCurrentScreen;
        // dx is how far the view has panned from the current screen's snap point; negative means
        // toward earlier screens.
        int dx = scrollX - getSnapScreenX(mCurrentScreen);

        // |dx| = how far have we panned in reference to the "current" screen
        // If we have passed a quarter of a screen in either direction then we want to
        // change the current screen.

        if (dx < 0 && mCurrentScreen != 0 && (screenWidth / 4) < -dx) {
            // Example: for a 400-wide pager the threshold is 100, so dx = -150 moves back one
            // screen while dx = 80 snaps back to the current one. The threshold uses the pager's
            // width, not the child's.
            whichScreen--;
        } else if (dx > 0 && mCurrentScreen + 1 != getChildCount() && (screenWidth / 4) < dx) {
            whichScreen++;
        }
        snapToScreen(whichScreen);
    }

    @Override
    protected void snapToScreen(int whichScreen, int duration) {
        // The target is only recorded here; computeScroll makes it current once the scroller
        // finishes.
        mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        int snapX = getSnapScreenX(mNextScreen);

        final int delta = snapX - getScrollX();
        int speed = duration;
        if (duration<0) {
            // A negative duration makes the time proportional to distance. A full pager width
            // takes 500 ms, so a 200 px move in a 400-wide pager takes 250 ms.
            speed = (int)((float)Math.abs(delta)/(float)getWidth() * 500.0f);
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, speed);
        invalidate();
    }
}
