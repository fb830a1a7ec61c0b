/*
 * Lays its children out side by side, each measured to the pager's full size, and shows one of
 * them by scrolling the view. A horizontal drag beyond the touch slop is intercepted; onTouchEvent
 * then scrolls and, on release, picks a target screen by fling speed or position. snapToScreen
 * records the target in mNextScreen and starts the Scroller. computeScroll runs the animation and,
 * once it ends, makes the target current and calls the listener only if the screen changed.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paging container: each child is one screen as wide as the pager. A drag moves the
 * screens, and on release the pager snaps to the nearest screen, or to the next/previous one on a
 * fling. The listener is told each time a new screen has settled.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/** Fling speed in dp per second that switches the screen regardless of the drag distance. */
	private static final int SNAP_VELOCITY_DIP = 600;

	protected Scroller mScroller;
	protected int mCurrentScreen = 0;
	/** Screen the running scroll goes to, -1 when none. */
	protected int mNextScreen = -1;
	/**
	 * Stays true until the first draw, so that measuring before then always scrolls to the current
	 * screen.
	 */
	protected boolean mFirstLayout = true;
	protected int mLastSeenLayoutWidth = -1;
	protected OnScreenSwitchListener mOnScreenSwitchListener;

	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private int mSnapVelocity;
	private float mLastMotionX;
	private float mDownX, mDownY;
	private boolean mDragging = false;

	public HorizontalPager(Context context) {
		super(context);
		init();
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		mTouchSlop = conf.getScaledTouchSlop();
		mMaximumVelocity = conf.getScaledMaximumFlingVelocity();
		// For example, a density of 2 gives 1200 px/s.
		mSnapVelocity = (int) (SNAP_VELOCITY_DIP * getResources().getDisplayMetrics().density);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mOnScreenSwitchListener = listener;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setCurrentScreen(int currentScreen, boolean animate) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate) {
			snapToScreen(currentScreen, -1);
		} else {
			// Jumps directly; the listener is not called on this path.
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}

		// When the width changes, the scroll offset is recomputed so the current screen stays in
		// view.
		if (mFirstLayout || width != mLastSeenLayoutWidth) {
			// keep the current screen in place when the width changes
			mScroller.forceFinished(true);
			scrollTo(mCurrentScreen * width, 0);
		}
		mLastSeenLayoutWidth = width;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Gone children take no space, so later children move left.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mFirstLayout = false;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves one step and schedules the next, until the scroller reports it has
			// finished.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			final int previousScreen = mCurrentScreen;
			// The target is applied only after the animation ends, so getCurrentScreen keeps the
			// old screen during the scroll.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			mNextScreen = -1;
			if (mOnScreenSwitchListener != null && mCurrentScreen != previousScreen) {
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastMotionX = ev.getX();
				mDownY = ev.getY();
				// a touch during a running scroll takes the screens over at once
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// A drag starts only when the horizontal movement passes the slop and exceeds the
				// vertical one; from then on events go to onTouchEvent.
				if (dx > mTouchSlop && dx > dy) {
					mDragging = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) mScroller.abortAnimation();
				// Cancels the interrupted snap so computeScroll does not apply its target.
				mNextScreen = -1;
				mLastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE: {
				int delta = (int) (mLastMotionX - ev.getX());
				mLastMotionX = ev.getX();
				// Limits the offset to the range of the screens. For example, 3 children 400 wide
				// allow 0..800.
				int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
				int newX = Math.max(0, Math.min(getScrollX() + delta, maxX));
				scrollTo(newX, 0);
				break;
			}
			case MotionEvent.ACTION_UP: {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity means the finger moved right, so the pager goes to the
				// previous screen.
				if (velocityX > mSnapVelocity && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -mSnapVelocity && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDragging = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				snapToDestination();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDragging = false;
				break;
		}
		return true;
	}

	/** Snaps to the screen that covers most of the pager. */
	protected void snapToDestination() {
		final int width = getWidth();
		if (width == 0) return;
		// Rounds to the nearest screen. For example, at width 400, offset 650 gives 850 / 400 = 2,
		// and offset 590 gives 1.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	protected void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, -1);
	}

	/**
	 * Scrolls to the screen; a negative duration takes 500 ms per pager width of travel.
	 */
	protected void snapToScreen(int whichScreen, int duration) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int delta = mNextScreen * getWidth() - getScrollX();
		int time = duration;
		if (duration < 0) {
			// Duration is proportional to distance. For example, at width 400, a delta of 400
			// takes 500 ms and a delta of 200 takes 250 ms.
			time = getWidth() > 0 ? (int) (Math.abs(delta) / (float) getWidth() * 500.0f) : 0;
		}
		mScroller.startScroll(getScrollX(), 0, delta, 0, time);
		invalidate();
	}
}
