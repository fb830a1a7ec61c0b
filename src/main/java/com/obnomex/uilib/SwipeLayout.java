/*
 * Lets the user drag a foreground child sideways to reveal a left or right view behind it. On
 * release it snaps closed, to the revealed width, or fully off-screen. The three children are
 * found by ids from XML attributes after inflation. ViewDragHelper drives the drag, and its
 * callback clamps the motion, toggles which back view is visible and picks where to settle, while
 * computeScroll runs the settle animation. Swiping fully out notifies a single OnSwipeOutListener.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

public class SwipeLayout extends FrameLayout {
    private View mForegroundView, mLeftView, mRightView;
    public ViewDragHelper mDragHelper;
    /**
     * -1 marks an attribute not set in XML; only the two-argument constructor reads attributes, so
     * the other constructors leave all of these at 0.
     */
    private int mForegroundId, mRightViewId, mLeftViewId,
            mRightViewWidth, mLeftViewWidth,
            mRightOut, mLeftOut;
    /**
     * Set by the drag callback once the foreground is more than 50 px from rest, then passed up in
     * onTouchEvent so enclosing containers stop intercepting.
     */
    private boolean mDisallowParentScroll;
    private OnSwipeOutListener mOnSwipeOutListener;

    public static final int ON_SWIPE_RIGHT = 0;
    public static final int ON_SWIPE_LEFT = 1;

    public SwipeLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
        mRightViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
        mLeftViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
        mForegroundId = a.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);
        mRightViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
        mLeftViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);
        mRightOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
        mLeftOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);

        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
        a.recycle();
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so they are looked up here; a view not found stays
        // null, which blocks dragging toward that side in clampViewPositionHorizontal.
        mForegroundView = findViewById(mForegroundId);
        mRightView = findViewById(mRightViewId);
        mLeftView = findViewById(mLeftViewId);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Reads mForegroundView's width, so the foreground id must name a child. The out-threshold
        // defaults to half that width when it is unset, or when it is smaller than the reveal
        // width. Example: foreground 400, leftViewWidth 120, leftOut 80 gives 200; leftOut 150 is
        // kept.
        super.onLayout(changed, l, t, r, b);
        if (mRightOut == -1 && mRightViewWidth == -1)
            mRightOut = mForegroundView.getWidth() / 2;
        else if (mRightOut == -1 || mRightViewWidth == -1) {
            if (mRightOut == -1)
                mRightOut = mForegroundView.getWidth() / 2;
        } else if (mRightOut < mRightViewWidth)
            mRightOut = mForegroundView.getWidth() / 2;

        if (mLeftOut == -1 && mLeftViewWidth == -1)
            mLeftOut = mForegroundView.getWidth() / 2;
        else if (mLeftOut == -1 || mLeftViewWidth == -1) {
            if (mLeftOut == -1)
                mLeftOut = mForegroundView.getWidth() / 2;
        } else if (mLeftOut < mLeftViewWidth)
            mLeftOut = mForegroundView.getWidth() / 2;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Comes after processTouchEvent because the drag callback updates mDisallowParentScroll
        // during it; returning true keeps the rest of the gesture coming here.
        requestDisallowInterceptTouchEvent(mDisallowParentScroll);
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the animation started by settleCapturedViewAt, and each posted
        // frame calls back here until it reports done.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void addOnSwipeOutListener(OnSwipeOutListener onSwipeOutListener) {
        // Replaces any earlier listener; only one is held.
        mOnSwipeOutListener = onSwipeOutListener;
    }

    public interface OnSwipeOutListener {
        void onSwipeOut(int direction);
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == mForegroundView;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Pins the view to 0 when dragging right (dx > 0) with no left view from a left of 0
            // or more, or when there is no right view and the new left is 0 or less; otherwise it
            // follows the finger. Example: no right view, left 0, dx -30 gives a new left of -30,
            // so the result is 0.
            final int actualPosition = child.getLeft() + dx;
            return (dx > 0 && mLeftView == null && left >= 0) || (mRightView == null && left <= 0)
                    ? 0
                    : actualPosition;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Fires when the foreground sits exactly one width off either side, as after settling
            // fully out; a negative offset reports ON_SWIPE_RIGHT and a positive one
            // ON_SWIPE_LEFT.
            if (mOnSwipeOutListener != null &&
                    (left == -changedView.getWidth() || left == changedView.getWidth()))
                mOnSwipeOutListener.onSwipeOut(left == -changedView.getWidth()
                        ? ON_SWIPE_RIGHT
                        : ON_SWIPE_LEFT);
            mDisallowParentScroll = Math.abs(left) > 50;
            // The right view shows when left is 0 or less, and the left view only when left is
            // above 0.
            if (mRightView != null)
                mRightView.setVisibility(left > 0
                        ? INVISIBLE
                        : VISIBLE);
            if (mLeftView != null)
                mLeftView.setVisibility(left > 0
                        ? VISIBLE
                        : INVISIBLE);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // Example with width 400, leftViewWidth 120 and leftOut 200: a release at 250 settles
            // at 400 (out), at 80 it passes 60 and opens to 120, at 50 it closes to 0. Without
            // leftViewWidth, a release past 200 goes out and anything less closes. The right side
            // mirrors this with negative offsets.
            final int currentLeft = releasedChild.getLeft();
            if (mLeftView != null && currentLeft > 0) {
                if (mLeftViewWidth == -1)
                    mDragHelper.settleCapturedViewAt(currentLeft > releasedChild.getWidth() / 2
                            ? releasedChild.getWidth()
                            : 0, 0);
                else if (currentLeft > mLeftOut)
                    mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                else
                    mDragHelper.settleCapturedViewAt(currentLeft > mLeftViewWidth / 2
                            ? mLeftViewWidth
                            : 0, 0);
            } else if (mRightView != null && releasedChild.getLeft() < 0)
                if (mRightViewWidth == -1)
                    mDragHelper.settleCapturedViewAt(currentLeft > -(releasedChild.getWidth() / 2)
                            ? 0
                            : -releasedChild.getWidth(), 0);
                else if (currentLeft < -mRightOut)
                    mDragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
                else
                    mDragHelper.settleCapturedViewAt(currentLeft > -(mRightViewWidth / 2)
                            ? 0
                            : -mRightViewWidth, 0);
            // The invalidate leads to computeScroll, which steps the settle.
            invalidate();
        }
    }
}
