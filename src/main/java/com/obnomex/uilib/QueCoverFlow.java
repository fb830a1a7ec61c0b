/*
 * Draws item views supplied by a controller as a cover-flow stack: items recede from a front
 * rectangle toward a smaller, fainter back rectangle as one scroll value, mZOffs, grows by 100 per
 * item. setController links the view and controller both ways. recalc then reads the controller's
 * attributes and computes the geometry; it runs from onLayout, or from setController once
 * onMeasure has set the mode. Drags change mZOffs directly, while flings and snaps run a Scroller.
 * onDraw advances the scroller, derives the selected index and draws cached item bitmaps from back
 * to front. It posts move and selection callbacks to the controller on the UI thread.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * Listens to its own GestureDetector; onTouchEvent feeds it every event and snaps to the nearest
 * item when a single finger lifts.
 */
public class QueCoverFlow 								extends View implements GestureDetector.OnGestureListener {

	protected static final String TAG = "QueCover";

	protected static final boolean DBG = false;
	
	/**
	 * Chosen by onMeasure from the view's aspect and passed to the controller's getView, so items
	 * can lay out differently per orientation.
	 */
	public enum MODE {
		
		PORTRAIT,
		LANDSCAPE;
	}
	
	/**
	 * Keys the controller receives in recalc; each one overrides the field of the same name
	 * without its type prefix.
	 */
	public enum ATTR {
		
		FLOAT_PADDING_PORT_LEFT,
		FLOAT_PADDING_PORT_TOP,
		FLOAT_PADDING_PORT_RIGHT,
		FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT,
		FLOAT_PADDING_LAND_TOP,
		FLOAT_PADDING_LAND_RIGHT,
		FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT,
		FLOAT_FRONT_SIZE_H_PORT,
		FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND,
		FLOAT_BACK_SCALE_PORT,
		FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA,
		
		INT_MAX_VISIBLE_ITEMS_COUNT,
		INT_MAX_VISIBLE_NAV_ITEMS_COUNT,

		FLOAT_SCROLL_SPEED_MULT
	}
	
	/**
	 * Distance in mZOffs between neighbouring items; item i is exactly at the front when mZOffs
	 * equals i * 100.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100f;
	
	/**
	 * Delay in milliseconds before the next redraw while the scroller animates.
	 */
	protected static final int MIN_FRAME_INTERVAL = 20;
	
	public QueCoverFlow(Context ctx) {
		
		this(ctx, null, 0);
	}
	
	public QueCoverFlow(Context ctx, AttributeSet attrs) {
		
		this(ctx, attrs, 0);
	}
	
	public QueCoverFlow(Context ctx, AttributeSet attrs, int defStyle) {
		
		super(ctx, attrs, defStyle);
		
		// No gesture detector is made in the layout editor.
		mGest = isInEditMode()?null:new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}
	
	protected int mWidth;
	protected int mHeight;
	protected MODE mMode;
	
	protected GestureDetector mGest;
	protected Scroller mScroll;
	
	/**
	 * Bounds for mZOffs, set by recalc and applied through ensureOffsBounds.
	 */
	protected float	mMinOffs;
	protected float	mMaxOffs;
	protected float	mZOffs;
	/**
	 * Last move delta reported to the controller; only its sign matters, and a stable selection
	 * resets it to zero.
	 */
	protected float	mMoveDelta;
	/**
	 * True while onDraw should take mZOffs from the Scroller rather than from drags.
	 */
	protected boolean	mIsAutoScroll;
	
	protected RectF mFrontRect = new RectF();
	protected RectF mBackRect = new RectF();
	protected RectF mBox = new RectF();
	
	/**
	 * Fractions of the view's width or height trimmed from each side to form mBox; recalc may
	 * replace every default below with a controller value.
	 */
	protected float PADDING_PORT_LEFT 	= 0.15f;
	protected float PADDING_PORT_TOP 		= 0.1f;
	protected float PADDING_PORT_RIGHT 	= 0.15f;
	protected float PADDING_PORT_BOTTOM 	= 0.12f;
	
	protected float PADDING_LAND_LEFT 	= 0.15f;
	protected float PADDING_LAND_TOP 		= 0.05f;
	protected float PADDING_LAND_RIGHT 	= 0.1f;
	protected float PADDING_LAND_BOTTOM 	= 0.05f;
    
	/**
	 * Front item size as a fraction of mBox; the back scale multiplies that size, and BACK_ALPHA
	 * multiplies 255 for the farthest item.
	 */
	protected float FRONT_SIZE_W_PORT 	= 1f;
	protected float FRONT_SIZE_H_PORT 	= 0.8f;
	protected float FRONT_SIZE_W_LAND 	= 0.85f;
	protected float FRONT_SIZE_H_LAND 	= 0.9f;
	
	protected float BACK_SCALE_PORT 		= 0.6f;
	protected float BACK_SCALE_LAND 		= 0.4f;
	protected float BACK_ALPHA 			= 0.9f;
	
	protected float SCROLL_SPEED_MULT 	= 0.5f;
	
	protected int MAX_VISIBLE_ITEMS_COUNT = 4;
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

	protected int		mSelected = 0;
	/**
	 * recalc sets this to MAX_VISIBLE_ITEMS_COUNT - 1, so onDraw draws the front item plus up to
	 * three behind it by default.
	 */
	protected int 	mFirstDrawnOffsetStatic;
	protected int 	mFirstDrawnOffsetTrans;
	protected ViewStore mViewStore;
	
	protected FrameLayout mItemParent = null;
	protected int mItemWidthMeasureSpec;
	protected int mItemHeightMeasureSpec;
	protected int mItemWidth;
	protected int mItemHeight;
	protected RectF mDrawRect = new RectF();
	protected Rect mDrawSrcRect = new Rect();
	protected Paint mPaint = new Paint();
	
	/**
	 * A negative distance (a backward scroll) is always at most 100, so it always gets 500 ms;
	 * forward scrolls longer than one item get 1500 ms.
	 */
	protected int getAutoScrollInterval(int dist) {

		return dist <= Z_OFFS_PER_ITEM ? 500 : 1500;
	}
	
	/**
	 * Needs a controller and a mode from onMeasure; attributes are read first because the offsets,
	 * cache size and rectangles below all depend on them.
	 */
	protected void recalc() {

		if(mCtrl == null) return;
		
		final QueCoverController ctrl = mCtrl;
		
		PADDING_PORT_LEFT 	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
		PADDING_PORT_TOP 	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
		PADDING_PORT_RIGHT 	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
		PADDING_PORT_BOTTOM	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
		
		PADDING_LAND_LEFT 	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
		PADDING_LAND_TOP 	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
		PADDING_LAND_RIGHT	= ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
		PADDING_LAND_BOTTOM = ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
		
		FRONT_SIZE_W_PORT 	= ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
		FRONT_SIZE_H_PORT 	= ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
		FRONT_SIZE_W_LAND 	= ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
		FRONT_SIZE_H_LAND 	= ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
		
		BACK_SCALE_PORT		= ctrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
		BACK_SCALE_LAND		= ctrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
		BACK_ALPHA			= ctrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);

		SCROLL_SPEED_MULT	= ctrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
		
		MAX_VISIBLE_ITEMS_COUNT		= ctrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
		MAX_VISIBLE_NAV_ITEMS_COUNT	= ctrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);
		
		// With 10 items this gives 930, letting the stack pass the last item (900) by 30; the
		// minimum of -40 allows a small overshoot before the first item.
		mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
		mMinOffs = -40f;
		
		// Capacity is twice the visible count, but never more than there are items: 8 by default,
		// or 3 for a three-item list.
		mViewStore = createViewStore(Math.min(2*MAX_VISIBLE_ITEMS_COUNT, mCtrl.getItemCount()));

		// Chained assignment: the Trans offset gets the visible count and the Static offset one
		// less.
		mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT) - 1;
		
		// Detached parent handed to getView; its bounds become every item's layout bounds.
		mItemParent = new FrameLayout(getContext());
		
		switch(mMode) {
		
			case PORTRAIT:
				
				// Portrait example, 1000x2000 with defaults: box 150..850 by 200..1760, item
				// 700x1248, back rect about 420x749.
				mBox.left	= mWidth * PADDING_PORT_LEFT;
				mBox.right	= mWidth * (1f - PADDING_PORT_RIGHT);
				mBox.top 	= mHeight * PADDING_PORT_TOP;
				mBox.bottom	= mHeight * (1f - PADDING_PORT_BOTTOM);
			
				mItemWidth 	= Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight 	= Math.round(mBox.height() * FRONT_SIZE_H_PORT);
				
				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				// The rect starts at the origin, so scaling its four edges scales only its size.
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;
				
				// Portrait keeps both rects horizontally centred: front at the box bottom (top 512
				// in the example), back at the box top.
				mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
				break;
			case LANDSCAPE:
				
				mBox.left	= mWidth * PADDING_LAND_LEFT;
				mBox.right	= mWidth * (1f - PADDING_LAND_RIGHT);
				mBox.top 	= mHeight * PADDING_LAND_TOP;
				mBox.bottom	= mHeight * (1f - PADDING_LAND_BOTTOM);
			
				mItemWidth 	= Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight 	= Math.round(mBox.height() * FRONT_SIZE_H_LAND);
				
				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				mBackRect.left *= BACK_SCALE_LAND;
				mBackRect.top *= BACK_SCALE_LAND;
				mBackRect.right *= BACK_SCALE_LAND;
				mBackRect.bottom *= BACK_SCALE_LAND;
				
				// Landscape puts the front rect at the box's bottom-left and the back rect at its
				// top-right.
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
				break;
			default:

				throw new IllegalStateException();
		}
		
		// AT_MOST caps each item view at the front size; ViewStore reuses these specs for every
		// item it measures.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		
		// Centres the parent in this view.
		int l = (mWidth - mItemWidth) / 2, t = (mHeight - mItemHeight) / 2;
		mItemParent.layout(l, t, l + mItemWidth, t + mItemHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		// Recomputes on a size change, or while mItemParent is still null because no earlier
		// recalc got past the controller check.
		if(changed || mItemParent == null)
			recalc();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// A square view counts as portrait.
		mMode = mWidth > mHeight ? MODE.LANDSCAPE : MODE.PORTRAIT;
	}
	
	protected ViewStore createViewStore(final int capacity) {

		return new ViewStore(capacity);
	}
	
	/**
	 * Fixed-capacity cache of item views keyed by position, each with its drawing cache built;
	 * onDraw paints those bitmaps rather than the views.
	 */
	class ViewStore {
		
		protected int capacity;
		protected LinkedList<CachedView> views 	= new LinkedList<CachedView>();
		
		ViewStore(int capacity) {
			
			this.capacity = capacity;
		}
		
		/**
		 * A cached view is returned as is, even if the selection has since moved. Below capacity a
		 * new view is requested with a null convertView; otherwise the slot farthest from the
		 * selection is rebound.
		 */
		public synchronized View obtainView(int selected, int position) {
			
			View res = null;
			
			for(CachedView view : views)
				if(view.position == position) {
					
					res = view.view;
					break;
				}
			
			if(res != null) {
				
				return res;
			}
			
			if(views.size() < capacity) {
				
				View newView = mCtrl.getView(position, mMode, selected == position, null, mItemParent);
				newView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				newView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				newView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				newView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				newView.buildDrawingCache();
				
				CachedView newCached = new CachedView(newView, position);
				
				views.add(newCached);
				
				return newView;
			}
			
			// reuse the cached view farthest from the selection
			CachedView veteran = null;
			
			// Strict comparison keeps the earlier entry on ties: with selection 5, positions 1 and
			// 9 are both 4 away and 1 is reused.
			for(CachedView view : views)
				if(veteran == null || Math.abs(view.position - selected) > Math.abs(veteran.position - selected))
					veteran = view;
			
			// Reached only with an empty list, that is a zero capacity; onDraw skips a null view.
			if(veteran == null)
				return null;
			
			veteran.view.destroyDrawingCache();
			
			View newView = mCtrl.getView(position, mMode, selected == position, veteran.view, mItemParent);
			veteran.view = newView;
			newView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
			newView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
			newView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			newView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			newView.buildDrawingCache();
			
			veteran.position = position;
			
			return newView;
		}
		
		/**
		 * Dropping the bitmap makes onDraw rebuild it on the next frame. With forceRenewal the
		 * controller rebinds the view first, using the current selection. A position not in the
		 * cache is ignored.
		 */
		public synchronized void refreshView(int position, boolean forceRenewal) {
			
			for(CachedView view : views)
				if(view.position == position) {
					
					view.view.destroyDrawingCache();
					if(forceRenewal) {
						view.view = mCtrl.getView(position, mMode, mSelected == position, view.view, mItemParent);
						view.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						view.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
						view.view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
						view.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					}
					postInvalidate();
					return;
				}
		}
	}
	
	protected QueCoverController mCtrl = null;
	
	public QueCoverController getController() {
		
		return mCtrl;
	}
	
	public void setController(final QueCoverController ctrl) {
		
		mCtrl = ctrl;
		mCtrl.mQueCoverFlow = this;
		// Before the first measure there is no mode, so onLayout performs recalc instead.
		if(mMode != null)
			recalc();
		setSelected(0);
	}
	
	/**
	 * Jumps without animation by placing mZOffs exactly on the item.
	 */
	protected void setSelected(int index) {
		
		mSelected = index;
		
		mZOffs = index * Z_OFFS_PER_ITEM;

		postInvalidate();
	}
	
	protected int getSelected() {
		
		return mSelected;
	}
	
	protected void postNextAnimRedraw() {
		
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}
	
	/**
	 * Linear blend: dist 0 gives start and dist maxDist gives end. Example: dist 150, maxDist 300,
	 * 255 to 229.5 gives 242.25. A negative dist overshoots start, which onDraw checks for alpha.
	 */
	protected float interpolation(float dist, float maxDist, float start, float end) {
		
		return (start - end) * (maxDist - dist) / maxDist + end;
	}
	
	/**
	 * Posted from fireMoveStarted; anything the controller throws is swallowed.
	 */
	class MoveStartedTask implements Runnable {

		private float delta;
		
		public MoveStartedTask(float delta) {
			this.delta = delta;
		}
		
		@Override
		public void run() {
			
			try {
				
				mCtrl.onMoveStarted(delta);
			} catch(Throwable t) {
			}
		}
	}
	
	class SelectionChangedTask implements Runnable {

		private int selection;
		private boolean stable;
		
		public SelectionChangedTask(int selection, boolean stable) {
			
			this.selection = selection;
			this.stable = stable;
		}

		@Override
		public void run() {
			
			try {

				mCtrl.onSelectionChanged(selection, stable);
			} catch(Throwable t) {
			}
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
	 * Posted by the controller's invalidate methods so refreshView runs on the UI thread; regain
	 * selects forceRenewal.
	 */
	class InvalidateTask implements Runnable {

		private int position;
		private boolean regain 	= false;

		public InvalidateTask(int position) {
			this.position = position;
		}
		
		public InvalidateTask(int position, boolean regain) {
			this.position = position;
			this.regain = regain;
		}

		@Override
		public void run() {
			
			try {
				
				mViewStore.refreshView(position, regain);
			} catch(Throwable t) {
			}
		}
	}
	
	protected float ensureOffsBounds(float offs) {
		
		if(offs < mMinOffs)
			return mMinOffs;
		else if(offs > mMaxOffs)
			return mMaxOffs;
		return offs;
	}
	
	/**
	 * Reports only a change of direction. Deltas +3, +5, -2 report +3 and -2; after a stable
	 * selection resets mMoveDelta, the next move is reported again.
	 */
	protected synchronized void fireMoveStarted(float delta) {
		
		if(mMoveDelta < 0 && delta < 0)
			return;
		if(mMoveDelta > 0 && delta > 0)
			return;
		
		mMoveDelta = delta;
		
		post(new MoveStartedTask(delta));
	}
	
	protected synchronized void fireOnSelectionChanded(int selection, boolean stable) {
		
		if(stable)
			mMoveDelta = 0;
		post(new SelectionChangedTask(selection, stable));
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		// Nothing is cached until recalc has run; the layout editor gets outlines of the box, back
		// and front rects instead.
		if(mViewStore == null) {
			
			if(isInEditMode()) {
				
				final Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(Color.GREEN);
				canvas.drawRect(mBox, paint);
				
				paint.setStrokeWidth(2);
				
				paint.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, paint);
				paint.setColor(Color.RED);
				canvas.drawRect(mFrontRect, paint);
			}
			return;
		}
		
		// Checked before the scroller updates mZOffs, so it describes the previous frame's
		// position; it is checked again once the scroller finishes.
		boolean accurateZ = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
		
		if(mIsAutoScroll) {
			
			// computeScrollOffset updates getCurrX and returns true while the animation runs, so
			// another frame is scheduled.
			if(mScroll.computeScrollOffset()) {
				
				postNextAnimRedraw();
			}
			mZOffs = (float)mScroll.getCurrX();
			
			mZOffs = ensureOffsBounds(mZOffs);
			
			// Once the scroller stops, a position exactly on an item is reported as stable;
			// otherwise stabilize starts a snap, which it can do because the flag was just
			// cleared.
			if(mScroll.isFinished()) {
				
				mIsAutoScroll = false;
				accurateZ = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
				
				if(accurateZ)
					fireOnSelectionChanded(mSelected, accurateZ);
				else
					stabilize();
			}
		}

		mZOffs = ensureOffsBounds(mZOffs);

		// Example: mZOffs 260 gives zPos 2.6, fraction 0.6 and num 3. Math.max keeps maxZOffs at
		// least 100 when one or no item is visible.
		float zPos = mZOffs / Z_OFFS_PER_ITEM;
		float zFloor = (float) Math.floor(zPos);
		float fraction = zPos - zFloor;
		int num = (int) (zFloor + (fraction > 0.5 ? 1 : 0));
		final float maxZOffs = Math.max(1, MAX_VISIBLE_ITEMS_COUNT - 1) * Z_OFFS_PER_ITEM;
		
		// Fires each time the rounded index changes, marked stable only if the offset sat on an
		// item.
		if(mSelected != num)
			fireOnSelectionChanded(num, accurateZ);
		
		mSelected = num;
		if(mSelected < 0)
			mSelected = 0;
		
		final int front = num;
		final int back = Math.min(mFirstDrawnOffsetStatic + num, mCtrl.getItemCount() - 1);
		
		// Drawn from back to front so nearer items paint over farther ones.
		for(int idx = back; idx >= front; --idx) {
			
			final View view = mViewStore.obtainView(mSelected, idx);
			
			if(view == null) continue;

			float offs = (float) idx * Z_OFFS_PER_ITEM;
			// The item at mZOffs gets full alpha, and one maxZOffs behind gets 255 * BACK_ALPHA.
			int 	alpha = Math.round(interpolation(offs - mZOffs, maxZOffs, 255f, 255f * BACK_ALPHA));
			
			// When the window is full and fraction is at least 0.5, the farthest item fades in
			// from 0: fraction 0.75 gives round(0.25 * 229.5 / 0.5) = 115.
			if(idx == back && back - front >= MAX_VISIBLE_ITEMS_COUNT - 1 && fraction >= 0.5f) {
				
				alpha = Math.round((fraction - 0.5f) * (BACK_ALPHA * 255f) / 0.5f);
			} else if(idx == front && alpha > 255) {
				
				alpha = Math.round(interpolation(fraction, 0.5f, 255f, 0f));
			}
			
			mPaint.setAlpha(alpha);

			// Size and position follow the same distance as alpha; mDrawRect is the front rect
			// scaled about the origin, then moved to (sx, sy).
			float relScale = interpolation(offs - mZOffs, maxZOffs, 1f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			float sx = interpolation(offs - mZOffs, maxZOffs, mFrontRect.left, mBackRect.left);
			float sy = interpolation(offs - mZOffs, maxZOffs, mFrontRect.top, mBackRect.top);
			
			mDrawRect.set(mFrontRect);
			mDrawRect.left *= relScale;
			mDrawRect.top *= relScale;
			mDrawRect.right *= relScale;
			mDrawRect.bottom *= relScale;
			
			mDrawRect.offsetTo(sx, sy);
			
			// Rebuilds a bitmap dropped by refreshView or recycled.
			if(view.getDrawingCache() == null || view.getDrawingCache().isRecycled()) {
				view.buildDrawingCache();
			}
			
			Bitmap bm = view.getDrawingCache();
			
			mDrawSrcRect.set(0, 0, bm.getWidth(), bm.getHeight());
			canvas.drawBitmap(view.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}
	}

	/**
	 * Refuses while a scroll runs or for an index outside the list. Returns true only when an
	 * animation starts; for example, from 200 to index 5 it moves 300 over 1500 ms.
	 */
	protected boolean smoothScrollTo(int index) {
		
		if(mIsAutoScroll || index >= mCtrl.getItemCount() || index < 0)
			return false;
		
		int start 	= Math.round(mZOffs);
		int end 		= (int) (index * Z_OFFS_PER_ITEM);
		
		int dist = end - start;
		
		if(dist == 0) {
			
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		}
		
		mScroll.startScroll(start, 0, dist, 0, getAutoScrollInterval(dist));
		
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}
	
	/**
	 * Snaps to the item onDraw last selected; it does nothing while the scroller runs, and onDraw
	 * calls it again if that scroll ends between items.
	 */
	protected void stabilize() {
		
		if(mIsAutoScroll) return;
		
		int start 		= Math.round(mZOffs);
		int end 		= (int) (mSelected * Z_OFFS_PER_ITEM);
		
		int dist = end - start;
		
		if(dist == 0) {
			
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return;
		}
		
		mScroll.startScroll(start, 0, dist, 0, getAutoScrollInterval(dist));
		
		mIsAutoScroll = true;
		postInvalidate();
	}
	
	/**
	 * Adapter subclassed by users: getItemCount and getView are required, and the attribute
	 * getters return the defaults unless overridden. Forwarding methods work only after
	 * setController has set mQueCoverFlow.
	 */
	public static abstract class QueCoverController {
		
		protected QueCoverFlow mQueCoverFlow;
		
		protected void onClickSelected() {}
		
		public void setSelected(int index) {
			
			mQueCoverFlow.setSelected(index);
		}
		
		public int getSelected() {
			
			return mQueCoverFlow.getSelected();
		}
		
		public boolean smoothScrollTo(int index) {
			
			return mQueCoverFlow.smoothScrollTo(index);
		}
		
		public void onMoveStarted(float delta) {
		}
		
		public void onSelectionChanged(int selection, boolean stable) {
		}
		
		public abstract int 	getItemCount();
		
		/**
		 * convertView is null for a new slot or the view being recycled; the cache measures, lays
		 * out and snapshots whatever is returned.
		 */
		public abstract View getView(int position, final MODE mode, boolean selected, View convertView, ViewGroup parent);
		
		public float getFloatAttr(final ATTR attr, float defValue) {
			
			return defValue;
		}
		
		public int getIntAttr(final ATTR attr, final int defValue) {
			
			return defValue;
		}
		
		public void invalidate() {

			mQueCoverFlow.postInvalidate();
		}
		
		public void invalidateView(int position) {

			mQueCoverFlow.post(mQueCoverFlow.new InvalidateTask(position));
		}
		
		public void invalidateViewWithRegain(int position) {

			mQueCoverFlow.post(mQueCoverFlow.new InvalidateTask(position, true));
		}
	}
	
	/**
	 * Percent of a dimension: getPerc(800, 12.5f) gives 100.
	 */
	protected static int getPerc(final int dim, final float perc) {
		
		return Math.round(dim * perc / 100f);
	}
	
	protected static int getPerc(final int dim, final float perc, final int reserved) {
		
		return Math.round(dim * perc / 100f);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Portrait uses vertical speed; landscape averages vertical speed and negated horizontal
		// speed, matching the signs onScroll uses.
		int velocity = Math.round(mMode == MODE.PORTRAIT ? SCROLL_SPEED_MULT * velocityY : SCROLL_SPEED_MULT * (velocityY - velocityX) / 2f);

		// Clamping the extreme ints yields the offset bounds, for example -40 and 930 with 10
		// items.
		int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
		int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

		int zOffs = Math.round(mZOffs);

		mScroll.fling(zOffs, 0, velocity, 0, minOffs, maxOffs, 0, 0);
		
		mIsAutoScroll = true;
		postInvalidate();
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// Dragging hands mZOffs back from the scroller to the finger.
		mIsAutoScroll = false;

		float old = mZOffs;
		if(mMode == MODE.PORTRAIT) {
			
			// Example: portrait, distanceY -20 with the default 0.5 multiplier raises mZOffs by
			// 10; a move clamped to no change reports nothing.
			mZOffs = ensureOffsBounds(mZOffs -= SCROLL_SPEED_MULT * distanceY);
			if(old == mZOffs) return true;
		} else {
			
			mZOffs = ensureOffsBounds(mZOffs += SCROLL_SPEED_MULT * (distanceX - distanceY) / 2f);
			if(old == mZOffs) return true;
		}
		
		fireMoveStarted(mZOffs - old);
		postInvalidate();
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {

		// Only a tap on the front rect counts as a click.
		if(mFrontRect.contains(ev.getX(), ev.getY())) {
			
			if(mCtrl != null)
				mCtrl.onClickSelected();
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// The detector runs first, so on the up event after a fling onFling has already set
		// mIsAutoScroll and the stabilize call below returns at once.
		final boolean handled = mGest.onTouchEvent(e);
		
		if(e.getPointerCount() == 1) {
		
			switch(e.getActionMasked()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: {

					stabilize();
					break;
				}
			}
		}
		
		return handled;
	}
}
