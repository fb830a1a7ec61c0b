/*
 * Draws the controller's items as a stack of bitmaps that recedes from a large front slot to a
 * smaller, fainter back slot, and lets drags move through the stack. onMeasure picks portrait or
 * landscape from the view's aspect and fixes the front and back rectangles and the exact item
 * size. setController then sizes a view cache from the controller's counts. onDraw asks the cache
 * for each visible position; the cache has the controller bind a view, lays it out at item size
 * and snapshots it into a bitmap, which is scaled and blended into place. Scrolling only changes
 * the Z offset and invalidates, so the next draw uses the new positions.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	/**
	 * Supplies the item count, the visible depth and the views to draw; the visible count sets
	 * both how deep the stack is drawn and how many views the cache keeps.
	 */
	public static abstract class QueCoverController {
		/**
		 * Precondition: must return > 0, preferable > 1
		 */
		abstract public int qcfGetVisibleItemCount();

		/**
		 * reuse is null when the cache creates a new entry, otherwise it is a view this method
		 * returned earlier for another position. selected is true only when position equals the
		 * selected index at bind time.
		 */
		abstract public View qcfGetView(int position, MODE mode, boolean selected, View reuse, ViewGroup parent);

		abstract public int qcfGetItemCount();

		public int qcfGetMaxVisibleNavItemsCount() {
			return qcfGetItemCount();
		}
	}

	class CachedView {
		View view;
		int position;

		CachedView(View view, int position) {
			this.view = view;
			this.position = position;
		}
	}

	/**
	 * Holds at most capacity bound views keyed by item position; on a miss it either adds a view
	 * or rebinds the one whose position is farthest from the selected index.
	 */
	class ViewCache {
		protected LinkedList<CachedView> items = new LinkedList<CachedView>();
		protected int capacity;

		public View getView(int selected, int position) {
			CachedView cv;
			View rv;
			for (CachedView cv_ : items) {
				// A hit is returned as is, without asking the controller again, so a later change
				// of selection or mode does not reach views already cached.
				if (cv_.position == position) { return cv_.view; }
			}
			if (items.size() < capacity) {
				// create a new one
				rv = mCtrl.qcfGetView(position, mMode, selected == position, null, mItemParent);
				// Measured at the exact item size from onMeasure and laid out to the item frame's
				// bounds from onLayout, so the snapshot has the front slot's size and both passes
				// must have run first.
				rv.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				rv.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				// Colour 0 is transparent, so areas the view leaves unpainted stay see-through in
				// the bitmap.
				rv.setDrawingCacheBackgroundColor(0);
				rv.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				rv.buildDrawingCache();
				cv = new CachedView(rv, position);
				items.add(cv);
			} else {
				// recycle the one farthest away
				cv = null;
				// Ties keep the earlier entry because the test is strictly greater: with selected
				// 5 and cached positions 2, 3, 8 the distances are 3, 2, 3 and position 2 is
				// recycled.
				for (CachedView cv_ : items) {
					if (cv == null) {
						cv = cv_;
					} /* if is first? */
					else if (Math.abs(cv_.position - selected) > Math.abs(cv.position - selected)) {
						cv = cv_;
					} /* else if is farther away from selected than current worst */
				}
				rv = cv.view;
				rv = mCtrl.qcfGetView(position, mMode, selected == position, rv, mItemParent);
				cv.view = rv;
				rv.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				rv.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				rv.setDrawingCacheBackgroundColor(0);
				rv.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				rv.buildDrawingCache();
				cv.position = position;
			}
			return rv;
		}

		ViewCache(int capacity) {
			this.capacity = capacity;
		}
	}

	public enum MODE {
		PORTRAIT, LANDSCAPE
	}

	protected static final String TAG = "QueCover";
	protected static final boolean DBG = false;
	protected QueCoverController mCtrl;
	protected MODE mMode;
	protected int mSelected = 0;

	// VISUALS
	// ////////////////////////////////////////////////////////////////////////////////////
	protected static final float Z_OFFS_PER_ITEM = 100f;
	/**
	 * Position in Z at 100 per item: 0 puts item 0 at the front and 250 lies halfway between items
	 * 2 and 3.
	 */
	protected float mZOffs = 0f;
	/**
	 * Never added to this view; it only serves as the parent handed to the controller and as the
	 * bounds each cached view is laid out to.
	 */
	protected FrameLayout mItemParent;
	// PORT
	protected float PADDING_PORT_LEFT;
	/**
	 * Paddings are fractions of the view's width or height, front sizes are fractions of the
	 * padded box, and the back scale is the size factor from front slot to back slot.
	 */
	protected float PADDING_PORT_TOP;
	protected float PADDING_PORT_RIGHT;
	protected float PADDING_PORT_BOTTOM;
	protected float FRONT_SIZE_W_PORT;
	protected float FRONT_SIZE_H_PORT;
	protected float BACK_SCALE_PORT;
	// LAND
	protected float PADDING_LAND_LEFT;
	protected float PADDING_LAND_TOP;
	protected float PADDING_LAND_RIGHT;
	protected float PADDING_LAND_BOTTOM;
	protected float FRONT_SIZE_W_LAND;
	protected float FRONT_SIZE_H_LAND;
	protected float BACK_SCALE_LAND;
	// GLOB
	protected float BACK_ALPHA;

	// LAYOUT
	// //////////////////////////////////////////////////////////////////////////////////
	protected int mWidth, mItemWidth, mHeight, mItemHeight;
	protected RectF mFrontRect = new RectF(), mBackRect = new RectF(), mBox = new RectF();
	protected ViewCache mViewStore;
	protected int mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	protected Rect mDrawSrcRect = new Rect();

	// SCROLLING
	// //////////////////////////////////////////////////////////////////////////////
	protected Scroller mScroll;
	protected GestureDetector mGest;
	protected float SCROLL_SPEED_MULT;
	protected int mMaxScrollPx;
	protected int mScrollPxPerItem;

	/**
	 * How many positions past the rounded Z index are drawn: the visible count while the
	 * fractional part is at most one half, one fewer after that.
	 */
	protected int mFirstDrawnOffsetTrans, mFirstDrawnOffsetStatic;
	protected boolean mMoving = false;

	/**
	 * Returns nPerc percent of of, rounded: getPerc(200, 15) gives 30.
	 */
	static protected int getPerc(int of, float nPerc) {
		return Math.round((of * nPerc) / 100.0f);
	}

	static protected int getPerc(int of, float nPerc, int quality) {
		return Math.round((of * nPerc) / 100.0f);
	}

	public int getSelected() {
		return mSelected;
	}

	public CopyOfQueCoverFlow(Context context) {
		super(context);
		init();
	}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		// PORT
		PADDING_PORT_LEFT = 0.15f;
		PADDING_PORT_TOP = 0.10f;
		PADDING_PORT_RIGHT = 0.15f;
		PADDING_PORT_BOTTOM = 0.20f;
		FRONT_SIZE_W_PORT = 1.0f;
		FRONT_SIZE_H_PORT = 0.75f;
		BACK_SCALE_PORT = 0.60f;
		// LAND
		PADDING_LAND_LEFT = 0.15f;
		PADDING_LAND_TOP = 0.05f;
		PADDING_LAND_RIGHT = 0.10f;
		PADDING_LAND_BOTTOM = 0.05f;
		FRONT_SIZE_W_LAND = 0.60f;
		FRONT_SIZE_H_LAND = 0.60f;
		BACK_SCALE_LAND = 0.60f;
		// GLOB
		BACK_ALPHA = 0.40f;
		// SCROLL
		SCROLL_SPEED_MULT = 0.5f;
		// SCROLLER & GEST
		mGest = new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	/**
	 * returns b at x = 0 and a at x = range, linearly interpolated in between
	 */
	protected float interpolation(float x, float range, float b, float a) {
		// Example: x 150, range 300, b 1.0, a 0.6 gives 150*0.4/300+0.6 = 0.8; x below zero or
		// past range extrapolates beyond b or a.
		return ((range - x) * (b - a)) / range + a;
	}

	private float maxZOffs() {
		// With five items the offset stops at 400, where the last item sits at the front; with no
		// controller it stays 0.
		return (mCtrl == null) ? 0f : Z_OFFS_PER_ITEM * (mCtrl.qcfGetItemCount() - 1);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture at ACTION_DOWN, which GestureDetector needs before it
		// reports later moves to onScroll.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The cache exists only after setController, so nothing is drawn before that.
		if (mViewStore == null) {
			return;
		}

		Paint p = new Paint();
		float ddd = mZOffs / Z_OFFS_PER_ITEM;

		// Rounds halves down: 2.5 gives 2 while 2.6 gives 3, so the front item stays until it is
		// more than halfway gone.
		int rounded = (int) (Math.floor(ddd) + (ddd - Math.floor(ddd) > 0.5 ? 1 : 0));
		// With four visible items, 2.5 draws up to index 6 (2 + 4) and 2.6 also up to 6 (3 + 3),
		// so the back end of the range does not jump when rounded steps up.
		int last_drawn_index = rounded
				+ ((ddd - Math.floor(ddd) <= 0.5) ? mFirstDrawnOffsetTrans : mFirstDrawnOffsetStatic);

		/*
		 * Items from the rounded Z index up to the last visible one are drawn
		 * back to front; scale, position and alpha are interpolated between
		 * the back rect and the front rect by their distance in Z.
		 */

		RectF drawDstRect = new RectF();
		// Z span from front to back in the same 100-per-item units, for example 300 for 4 visible
		// items. With only one item visible it spans a single item.
		float max_z = 100 * Math.max(1, mCtrl.qcfGetVisibleItemCount() - 1);

		// Drawing from the back toward the front lets nearer bitmaps cover farther ones; the start
		// is clipped to the last item.
		for (int pos = Math.min(last_drawn_index, mCtrl.qcfGetItemCount() - 1); pos >= rounded; pos--) {
			View view = mViewStore.getView(mSelected, pos);
			float idx = 100 * pos;

			// At distance 0 alpha is 255 and at max_z it is 255 times BACK_ALPHA. Only the item at
			// the rounded index can have a negative distance, which pushes the value above 255; it
			// then fades by the fraction instead: at 2.3 it gets (0.5 - 0.3)*255/0.5, about 102,
			// and 0 at 2.5.
			int alpha = Math.round(interpolation(idx - mZOffs, max_z, 255f, 255f * BACK_ALPHA));
			if (alpha > 255) {
				alpha = Math.round(interpolation((float) (ddd - Math.floor(ddd)), 0.5f, 255f, 0f));
			}
			p.setAlpha(alpha);
			// Scale runs from 1.0 at the front to the back scale; scaling all four edges and then
			// calling offsetTo keeps only the scaled width and height, placed at the interpolated
			// top-left corner.
			float scl = interpolation(idx - mZOffs, max_z, 1.0f,
					(mMode == MODE.PORTRAIT) ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			float ltx = interpolation(idx - mZOffs, max_z, mFrontRect.left, mBackRect.left);
			float lty = interpolation(idx - mZOffs, max_z, mFrontRect.top, mBackRect.top);

			drawDstRect.set(mFrontRect);
			drawDstRect.left *= scl;
			drawDstRect.top *= scl;
			drawDstRect.right *= scl;
			drawDstRect.bottom *= scl;
			drawDstRect.offsetTo(ltx, lty);

			// Rebuilt when the bitmap is absent or recycled, since drawing a recycled bitmap
			// throws.
			if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled()) {
				view.buildDrawingCache();
			}

			Bitmap cache = view.getDrawingCache();

			mDrawSrcRect.set(0, 0, cache.getWidth(), cache.getHeight());

			canvas.drawBitmap(cache, mDrawSrcRect, drawDstRect, p);

		}

	} /* onDraw() */

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int ml = (mWidth - mItemWidth) / 2;
		int mt = (mHeight - mItemHeight) / 2;

		// Centres the item frame in the view; cached views take these bounds in getView.
		mItemParent.layout(ml, mt, ml + mItemWidth, mt + mItemHeight);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		mMode = (mWidth > mHeight) ? MODE.LANDSCAPE : MODE.PORTRAIT;

		// Create item parent
		mItemParent = new FrameLayout(getContext());

		// Calculate rect
		switch (mMode) {
		// Example: 1000x2000 gives a box from (150, 200) to (850, 1600), items of 700x1050, the
		// front slot at (150, 550) on the box bottom and a 420x630 back slot centred at (290,
		// 200).
		case PORTRAIT: {
			mBox.left = PADDING_PORT_LEFT * mWidth;
			mBox.right = (1f - PADDING_PORT_RIGHT) * mWidth;
			mBox.top = PADDING_PORT_TOP * mHeight;
			mBox.bottom = (1f - PADDING_PORT_BOTTOM) * mHeight;
			mItemWidth = Math.round(FRONT_SIZE_W_PORT * mBox.width());
			mItemHeight = Math.round(FRONT_SIZE_H_PORT * mBox.height());
			mFrontRect.set(0f, 0f, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_PORT;
			mBackRect.top *= BACK_SCALE_PORT;
			mBackRect.right *= BACK_SCALE_PORT;
			mBackRect.bottom *= BACK_SCALE_PORT;
			mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2f, mBox.bottom - mFrontRect.height());
			mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2f, mBox.top);
		}
			break;
		// Example: 2000x1000 gives a box from (300, 50) to (1800, 950), items of 900x540, the
		// front slot at the lower left (300, 410) and a 540x324 back slot at the upper right
		// (1260, 50).
		case LANDSCAPE: {
			mBox.left = PADDING_LAND_LEFT * mWidth;
			mBox.right = (1f - PADDING_LAND_RIGHT) * mWidth;
			mBox.top = PADDING_LAND_TOP * mHeight;
			mBox.bottom = (1f - PADDING_LAND_BOTTOM) * mHeight;
			mItemWidth = Math.round(FRONT_SIZE_W_LAND * mBox.width());
			mItemHeight = Math.round(FRONT_SIZE_H_LAND * mBox.height());
			mFrontRect.set(0f, 0f, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_LAND;
			mBackRect.top *= BACK_SCALE_LAND;
			mBackRect.right *= BACK_SCALE_LAND;
			mBackRect.bottom *= BACK_SCALE_LAND;
			mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
			mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
		}
			break;

		default:
			throw new IllegalStateException();
		}

		// Re-measure itemparent
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);

	} /* onMeasure() */

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll into Z.
		// In portrait mode the vertical distance moves the Z offset,
		// otherwise both distances contribute to it.
		if (mMode == MODE.PORTRAIT) {
			// check 1: if z offset will drop below zero, don't redraw (only
			// when max was reached before)
			float pre = mZOffs;
			// GestureDetector reports distance as previous minus current, so dragging down raises
			// the Z offset. In landscape, dragging left or down raises it at half the rate. The
			// offset is clamped between 0 and the last item.
			mZOffs -= SCROLL_SPEED_MULT * distanceY;
			if (mZOffs > maxZOffs()) {
				mZOffs = maxZOffs();
			}
			if (mZOffs < 0.0f) {
				mZOffs = 0.0f;
			}
			// An unchanged offset, for example when already clamped at an end, returns without
			// invalidating.
			if (pre == mZOffs) {
				return true;
			}
		} else {
			float pre = mZOffs;
			// Adds a quarter of distanceX minus distanceY: a 40 px leftward drag adds 10, a tenth
			// of an item.
			mZOffs += (SCROLL_SPEED_MULT * (distanceX - distanceY)) / 2.0f;
			if (mZOffs > maxZOffs()) {
				mZOffs = maxZOffs();
			}
			if (mZOffs < 0.0f) {
				mZOffs = 0.0f;
			}
			if (pre == mZOffs) {
				return true;
			}
		}
		postInvalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGest.onTouchEvent(event);
	}

	protected void postNextAnimRedraw() {
	}

	protected void recalc() {
		// Calculate several things...
		// how much scrolling corresponds to item
		if (mCtrl == null) { return; }
		mMaxScrollPx = mScrollPxPerItem * mCtrl.qcfGetItemCount();
		// Capacity is twice the visible count but no more than the item count: 4 visible and 20
		// items give 8, while 3 items give 3.
		mViewStore = new ViewCache(Math.min(mCtrl.qcfGetVisibleItemCount() * 2, mCtrl.qcfGetItemCount()));
		mFirstDrawnOffsetTrans = mCtrl.qcfGetVisibleItemCount();
		mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
	}

	public void setController(QueCoverController ctrl) {
		mCtrl = ctrl;
		// recalc replaces the cache, so views bound for an earlier controller are dropped and
		// rebuilt on the next draw.
		recalc();
		invalidate();
	}

	public void setSelected(int itemPos) {
		// Only changes the selected flag passed when a view is bound and which cache entry gets
		// recycled; the Z offset does not move.
		mSelected = itemPos;
		invalidate();
	}

}
