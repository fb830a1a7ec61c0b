/*
 * Shows adapter items side by side in a horizontal strip that scrolls by its own offset mScrollX,
 * not by View scrolling. Each scroll, fling step, data change or scrollToItem call only updates
 * state and requests a layout. onLayout then does the work: it measures item 0 for the common item
 * width, applies a pending jump or the fling position, clamps the offset, and removes children
 * that left the visible range. It adds and places the newly visible ones. Removed views go into a
 * pool and are passed back to the adapter as convert views.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;

/**
 * Horizontally scrolling list of adapter views (e.g. a strip of page thumbnails). All items are
 * laid out with the width of the first item; only the visible ones exist as child views, views
 * leaving the screen are handed to the adapter again as convert views. Taps are reported
 * through the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private final OverScroller mScroller;
	private final GestureDetector mGestureDetector;

	/** Visible children by adapter position. */
	private final SparseArray<View> mActiveViews = new SparseArray<>();
	/**
	 * Views waiting to be handed to getView as convert views; obtainView takes one from the front
	 * each time.
	 */
	private final ArrayDeque<View> mRecycledViews = new ArrayDeque<>();

	private int mScrollX = 0;
	/**
	 * Width used for every item, measured from item 0; -1 means it must be measured again at the
	 * next layout.
	 */
	private int mItemWidth = -1;
	/**
	 * Position to center at the next layout, -1 when none; deferred because centering needs the
	 * item width and the view width.
	 */
	private int mPendingScrollItem = -1;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The items may have changed size or count, so all children go to the pool and the
			// width is measured anew.
			recycleAllViews();
			mItemWidth = -1;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a scrolling parent from taking over the gesture once this strip has
				// started scrolling.
				getParent().requestDisallowInterceptTouchEvent(true);
				mScrollX = clampScroll(mScrollX + (int) distanceX);
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling only starts the scroller; onLayout reads its position and keeps
				// requesting layouts until it finishes.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Hit test on x only, over the children currently shown.
				for (int i = 0; i < mActiveViews.size(); i++) {
					View child = mActiveViews.valueAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mActiveViews.keyAt(i);
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mDataObserver);
		recycleAllViews();
		// Views from the previous adapter are not offered to the new one as convert views.
		mRecycledViews.clear();
		mItemWidth = -1;
		mScrollX = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToItem(position);
	}

	/** Scrolls so that the item is centered (as far as the ends of the list allow). */
	public void scrollToItem(int position) {
		mScroller.forceFinished(true);
		mPendingScrollItem = position;
		requestLayout();
	}

	private int maxScroll() {
		if (mAdapter == null || mItemWidth <= 0) return 0;
		return Math.max(0, mAdapter.getCount() * mItemWidth - getWidth());
	}

	private int clampScroll(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the strip takes the height of item 0 (plus padding), capped by
		// an AT_MOST limit. The measured view goes into the pool so the next obtainView reuses it.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View v = obtainView(0);
			measureChild(v);
			int h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			mRecycledViews.offer(v);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = mAdapter != null ? mAdapter.getCount() : 0;
		if (count == 0) {
			recycleAllViews();
			return;
		}

		if (mItemWidth <= 0) {
			View v = obtainView(0);
			measureChild(v);
			mItemWidth = Math.max(1, v.getMeasuredWidth());
			mRecycledViews.offer(v);
		}

		if (mPendingScrollItem >= 0) {
			int item = Math.min(mPendingScrollItem, count - 1);
			// Centers the item. For example, with item width 100 and view width 500, item 10 gives
			// 1000 - 200 = 800, which is clamped next.
			mScrollX = item * mItemWidth - (getWidth() - mItemWidth) / 2;
			mPendingScrollItem = -1;
		}
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}
		mScrollX = clampScroll(mScrollX);

		// Visible range by integer division. For example, offset 250, item width 100 and width 500
		// give first 2 and last (250 + 499) / 100 = 7, capped at count - 1.
		int first = mScrollX / mItemWidth;
		int last = Math.min(count - 1, (mScrollX + Math.max(getWidth(), 1) - 1) / mItemWidth);

		// drop the views that left the visible range
		for (int i = mActiveViews.size() - 1; i >= 0; i--) {
			int position = mActiveViews.keyAt(i);
			if (position < first || position > last) {
				View v = mActiveViews.valueAt(i);
				mActiveViews.removeAt(i);
				removeViewInLayout(v);
				mRecycledViews.offer(v);
			}
		}

		// add the views that came into it, then place all
		for (int position = first; position <= last; position++) {
			View v = mActiveViews.get(position);
			if (v == null) {
				v = obtainView(position);
				addViewInLayout(v, -1, v.getLayoutParams(), true);
				measureChild(v);
				mActiveViews.put(position, v);
			}
			// An item's place follows from its position alone, since all items share mItemWidth.
			int childLeft = getPaddingLeft() + position * mItemWidth - mScrollX;
			int childTop = getPaddingTop();
			v.layout(childLeft, childTop, childLeft + mItemWidth, childTop + v.getMeasuredHeight());
		}

		if (!mScroller.isFinished()) {
			// Posted rather than requested directly, so each fling step runs in a fresh layout
			// pass.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private View obtainView(int position) {
		View v = mAdapter.getView(position, mRecycledViews.poll(), this);
		if (v.getLayoutParams() == null) {
			// Views without layout params default to wrap width and full height, which
			// measureChild relies on.
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return v;
	}

	private void measureChild(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// Height is exact for MATCH_PARENT when the inner height is known, or for a fixed height.
		// Otherwise it is at most the inner height, or unspecified while that height is still
		// unknown. Width is exact only when fixed.
		int heightSpec = (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && height > 0)
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: (lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(Math.max(height, 0), height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED));
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(widthSpec, heightSpec);
	}

	private void recycleAllViews() {
		for (int i = 0; i < mActiveViews.size(); i++) {
			mRecycledViews.offer(mActiveViews.valueAt(i));
		}
		mActiveViews.clear();
		removeAllViewsInLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the children do; the result is true if either side
		// handled it.
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) | handled;
	}
}
