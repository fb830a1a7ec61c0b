/*
 * Draws a stack of item views supplied by a QueCoverController as scaled, faded bitmaps, with the
 * selected item in a front rectangle and later items shrinking toward a back rectangle. A single
 * float offset, mZOffs, drives everything: it advances 100 units per item, drags change it
 * directly, and fling, smoothScrollTo and stabilize animate it through a Scroller that onDraw
 * advances frame by frame. Each draw derives the nearest item index from the offset, reports
 * selection changes, and paints up to MAX_VISIBLE_ITEMS_COUNT items from back to front, taking
 * their views from a ViewStore cache. recalc builds the geometry and the cache and needs mMode,
 * which only onMeasure sets, so setController defers it until measuring has happened. Controller
 * callbacks are posted to the UI thread as Runnables.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Customized CoverFlow intended for lists that may contain In-Place scaled/moved items on user interaction 
 * 
 *    Eg of MOLQueCoverFlow:
 *    
 *    <pre class="prettyprint">
 *    &nbsp;    public class ExampleController extends MOLQueCoverFlow.QueCoverController
 *    &nbsp;    {
 *    &nbsp;        &#64;Override
 *    &nbsp;        public View getView(int position, MODE mode, boolean selected, View convertView, ViewGroup parent)
 *    &nbsp;        {
 *    &nbsp;            ...
 *    &nbsp;            convertView.setClickable(true);
 *    &nbsp;            convertView.setOnClickListener(new OnClickListener()
 *    &nbsp;            {
 *    &nbsp;                &#64;Override
 *    &nbsp;                public void onClick(View v)
 *    &nbsp;                {
 *    &nbsp;                    ...
 *    &nbsp;                }
 *    &nbsp;            });
 *    &nbsp;            return convertView;
 *    &nbsp;        }
 *    &nbsp;    }
 *    &nbsp;
 *    &nbsp;    ...
 *    &nbsp;
 *    &nbsp;    MOLQueCoverFlow cover =  (MOLQueCoverFlow) findViewById(R.id.cover);
 *    &nbsp;    ExampleController exampleCtrl = new ExampleController();
 *    &nbsp;    cover.setController(exampleCtrl);
 *    
 *    </pre>
 *    
 */
public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener
{
    protected static final String TAG = "QueCover";
    protected static final boolean DBG = false;

    //attributes for controller
    public enum MODE{PORTRAIT, LANDSCAPE}
    /**
     * Keys that recalc passes to the controller's getFloatAttr and getIntAttr, each with the
     * field's current value as default. Padding values are fractions of the view's width or
     * height, front sizes are fractions of the padded box, back scales multiply the front size,
     * and BACK_ALPHA is a fraction of 255.
     */
    public enum ATTR 
    {
        FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM,
        FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,
        FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, 
        FLOAT_FRONT_SIZE_W_LAND, FLOAT_FRONT_SIZE_H_LAND, 
        FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND, 
        FLOAT_BACK_ALPHA, 
        INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT,  
        FLOAT_SCROLL_SPEED_MULT
    }

    /**
     * Adapter that supplies item count, views and layout attributes. mQueCoverFlow is assigned
     * only by setController, so the helper methods below need the controller to be attached first.
     */
    public abstract static class QueCoverController
    {
        protected MOLQueCoverFlow mQueCoverFlow; 
        public abstract int getItemCount();
        /**
         * view is null when the cache creates a new entry and holds the old view when an entry is
         * recycled or regained; holder is mItemParent. The returned view is measured with AT_MOST
         * item-size specs and laid out to the holder's bounds.
         */
        public abstract View getView(int position, MODE mode, boolean selected, View view, ViewGroup holder);
        
        /**
         * Called on every recalc; returning defaultValue keeps the built-in value.
         */
        public float getFloatAttr(ATTR attr, float defaultValue) { return defaultValue; };
        public int getIntAttr(ATTR attr, int defaultValue) { return defaultValue; };
        
        /**
         * Runs on the UI thread via post; snapped is true when the offset rests exactly on an
         * item.
         */
        public void onSelectionChanged(int position, boolean snapped) {};
        /**
         * delta is the offset change of the drag step that reversed the reported direction, or the
         * first since the last snap.
         */
        public void onMoveStarted(float delta) {};
        /**
         * Called for a tap inside the front rectangle that no clickable child of the selected view
         * consumed.
         */
        protected void onClickSelected() {};
        
        public int getSelected()
        {
            return mQueCoverFlow.getSelected();
        }
        
        public void setSelected(int selected)
        {
            mQueCoverFlow.setSelected(selected);
        }
        
        public boolean smoothScrollTo(int position)
        {
            return mQueCoverFlow.smoothScrollTo(position);
        }
            
        /**
         * Redraws only; cached drawing bitmaps are kept, so changed item content stays stale until
         * invalidateView is used.
         */
        public void invalidate()
        {
            mQueCoverFlow.postInvalidate();
        }
            
        /**
         * Posts a task that drops the drawing cache of that position so onDraw rebuilds it; does
         * nothing if the position is not currently cached.
         */
        public void invalidateView(int position) 
        {
            mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewTask(position));
        }
        
        /**
         * Like invalidateView, but the controller's getView is called again with the cached view
         * before the cache is rebuilt.
         */
        public void invalidateViewWithRegain(int position) 
        {
            mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewTask(position, true));
        }
    }


    /**
     * recalc needs mMode from onMeasure; before the first measure it is skipped and onLayout runs
     * it later because mItemParent is still null. setSelected(0) resets the offset to the first
     * item.
     */
    public void setController(QueCoverController ctrl) 
    {
        mCtrl = ctrl;
        mCtrl.mQueCoverFlow = this;
        if (mMode != null)
            recalc();
        setSelected(0);
    }

    public QueCoverController getController()
    {
        return mCtrl;
    }

    protected int getSelected()
    {
        return mSelected;
    }

    /**
     * Jumps without animation, e.g. 3 sets mZOffs to 300. The value is not range-checked here;
     * onDraw clamps the offset to mMinOffs..mMaxOffs.
     */
    protected void setSelected(int selected)
    {
        mSelected = selected;
        mZOffs = selected * Z_OFFS_PER_ITEM;
        postInvalidate();
    }

    
    /**
     * A snap resets mMoveDelta to 0, so the next drag in either direction reports onMoveStarted
     * again.
     */
    protected synchronized void fireOnSelectionChanded(int position, boolean snapped)
    {
        if (snapped) mMoveDelta = 0f;
        post(new SelectionChangedTask(position, snapped));
    }

    class SelectionChangedTask implements Runnable
    {
        private int mPosition;
        private boolean mSnapped;
            
        public SelectionChangedTask(int e, boolean s)
        {
            mPosition = e;
            mSnapped = s;
        }
            
        @Override
        public void run()
        {
            try
            {
                mCtrl.onSelectionChanged(mPosition, mSnapped);
            }
            catch (Throwable t)
            {
            }
        }
    };


    /**
     * Reports only when the drag direction differs from the last reported one. Example: deltas -3,
     * -5, +2 give reports for -3 and +2; after a snap mMoveDelta is 0 and any nonzero delta is
     * reported.
     */
    protected synchronized void fireMoveStarted(float delta)
    {
        if (mMoveDelta < 0f && delta < 0f) return;
        if (mMoveDelta > 0f && delta > 0f) return;

        mMoveDelta = delta;
        post(new MoveStartedTask(delta));
    }

    class MoveStartedTask implements Runnable
    {
        private float mDelta;
        public MoveStartedTask(float d)
        {
            mDelta = d;
        }

        @Override
        public void run()
        {
            try
            {
                mCtrl.onMoveStarted(mDelta);
            }
            catch (Throwable t)
            {
            }
        }
    };


    /**
     * Executes ViewStore.refreshView on the UI thread for the controller's invalidateView
     * requests.
     */
    class InvalidateViewTask implements Runnable
    {
        private int mPosition;
        private boolean mRegain = false;
            
        public InvalidateViewTask(int position)
        {
            mPosition = position;
        }

        public InvalidateViewTask(int position, boolean regain)
        {
            mPosition = position;
            mRegain = regain;
        }

            
        @Override
        public void run()
        {
            try
            {
                mViewStore.refreshView(mPosition, mRegain);
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Fixed-capacity cache of item views keyed by position, with capacity min(2 *
     * MAX_VISIBLE_ITEMS_COUNT, item count) from recalc. Every stored view is measured with the
     * item specs and laid out to mItemParent's bounds, so its drawing cache bitmap has the item
     * size; both methods are synchronized on the store.
     */
    class ViewStore
    {
        class CachedView
        {
            View mView;
            int mPosition;
                
            CachedView (View view, int pos)
            {
                mView = view;
                mPosition = pos;
            }
        }
            
        /**
         * Holds CachedView entries; a linear scan finds a position, and the list never grows past
         * mCapacity.
         */
        protected LinkedList mCachedViews = new LinkedList();
        protected int mCapacity;
            
        ViewStore(int capacity)
        {
            mCapacity = capacity;
        }
        
        //drops the drawing cache of the view at position, optionally obtaining it again from the controller
        public synchronized void refreshView(int position, boolean forceNewView)
        {
            Iterator it = mCachedViews.iterator();

            clear:
            while (it.hasNext())
            {
                CachedView view = (CachedView) it.next();
                if (view.mPosition == position)
                {
                    view.mView.destroyDrawingCache();
                    if (forceNewView)
                    {
                        view.mView = mCtrl.getView(position, mMode, (mSelected == position), view.mView, mItemParent);
                        view.mView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                        view.mView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
                        view.mView.setDrawingCacheBackgroundColor(0);
                        view.mView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                    }
                    postInvalidate();
                    break clear;
                }
            }
            return;
        }
                    
        /**
         * A hit returns the stored view unchanged. A miss below capacity creates a view with no
         * view to reuse; at capacity the entry farthest from selected is reused, and on equal
         * distance the earlier entry wins because the test is strictly greater. Example: selected
         * 5, entries in order 1, 3, 6, 9: entry 1 has distance 4, entry 9 also 4, so entry 1 is
         * reused.
         */
        public synchronized View obtainView(int selected, int position)
        {
            //cache hit
            Iterator it = mCachedViews.iterator();

            while (it.hasNext())
            {
                CachedView view = (CachedView) it.next();
                if (view.mPosition == position)
                {
                    return view.mView;
                }
            }

            //cache miss
            if (mCachedViews.size() < mCapacity)
            {
                View newView = null;
                    
                //add new item
                newView = mCtrl.getView(position, mMode, (selected == position), null, mItemParent);
                newView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                newView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
                newView.setDrawingCacheBackgroundColor(0);
                newView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                newView.buildDrawingCache();
                CachedView newCachedView = new CachedView(newView, position);
                mCachedViews.add(newCachedView);
                return newView;
            }
            else
            {
                //find recycle cached view that is the farest from selection 
                CachedView recycleView = null;
                               
                it = mCachedViews.iterator();

                while (it.hasNext())
                {
                    CachedView cachedView = (CachedView) it.next();
                    if (recycleView == null)
                    {
                        recycleView = cachedView;
                    }
                    else
                    {
                        if (Math.abs(cachedView.mPosition - selected) > Math.abs(recycleView.mPosition - selected))
                            recycleView = cachedView;
                    }
                }

                // Reached only when the list is empty at capacity, i.e. capacity 0 because the
                // controller reports no items.
                if (recycleView == null)
                    return null;

                recycleView.mView.destroyDrawingCache();
                recycleView.mView = mCtrl.getView(position, mMode, (selected == position), recycleView.mView, mItemParent);
                recycleView.mView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                recycleView.mView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
                recycleView.mView.setDrawingCacheBackgroundColor(0);
                recycleView.mView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                recycleView.mView.buildDrawingCache();
                recycleView.mPosition = position;
                return recycleView.mView;
            }
        }

    }

    /**
     * Last delta reported to onMoveStarted; 0 means nothing reported since the last snap.
     */
    protected float mMoveDelta;
    /**
     * Index of the item nearest the offset, recomputed in every onDraw and used as the target of
     * stabilize.
     */
    protected int mSelected = 0;
    protected int mWidth;
    protected int mHeight;
    protected QueCoverController mCtrl;
    protected ViewStore mViewStore;

    /**
     * Clamp range for mZOffs, set in recalc.
     */
    protected float mMinOffs;
    protected float mMaxOffs;

    protected GestureDetector mGest;
    /**
     * While true, onDraw takes the offset from mScroll; stabilize does nothing and smoothScrollTo
     * refuses. onScroll clears it, so a drag takes over from a running animation.
     */
    protected boolean mIsAutoScroll;
    protected Scroller mScroll;

    protected MODE mMode;
    /**
     * Holder passed to getView and bounds source for every item view, centred in this view. It
     * stays null until the first recalc, which onLayout uses as the sign that geometry still has
     * to be built.
     */
    protected FrameLayout mItemParent = null;
    protected int mItemWidth;
    protected int mItemHeight;
    protected int mItemWidthMeasureSpec;
    protected int mItemHeightMeasureSpec;
    protected RectF mDrawRect = new RectF();
    protected Rect mDrawSrcRect = new Rect();
    protected Paint mPaint = new Paint();
    /**
     * Scroll position in units of Z_OFFS_PER_ITEM per item; 0 puts item 0 exactly in the front
     * rectangle.
     */
    protected float mZOffs = 0f;
    /**
     * Number of items drawn behind the front one: onDraw draws indexes index..index + this value.
     */
    protected int mFirstDrawnOffsetStatic;
    protected int mFirstDrawnOffsetTrans;

    /**
     * Front rectangle holds the selected item at full size; the back rectangle is the scaled item
     * at the far end of the stack; mBox is the view area minus padding.
     */
    protected RectF mFrontRect = new RectF();
    protected RectF mBackRect = new RectF();
    protected RectF mBox = new RectF();
    Paint mEditPaint = new Paint();

    protected Matrix mFrontRectTranslateMatrix = new Matrix();
    protected Matrix mFrontRectReverseTranslateMatrix = new Matrix();

    /**
     * Built-in defaults, replaced by controller attributes in recalc.
     */
    protected float PADDING_PORT_LEFT = 0.0f;
    protected float PADDING_PORT_TOP = 0.0f;
    protected float PADDING_PORT_RIGHT = 0.0f;
    protected float PADDING_PORT_BOTTOM = 0.0f;
    protected float PADDING_LAND_LEFT = 0.0f;
    protected float PADDING_LAND_TOP = 0.0f;
    protected float PADDING_LAND_RIGHT = 0.0f;
    protected float PADDING_LAND_BOTTOM = 0.0f;
    protected float FRONT_SIZE_W_PORT = 1.0f;
    protected float FRONT_SIZE_H_PORT = 0.94f;
    protected float FRONT_SIZE_W_LAND = 0.65f;
    protected float FRONT_SIZE_H_LAND = 1.0f;
    protected float BACK_SCALE_PORT = 0.56f;
    protected float BACK_SCALE_LAND = 0.4f;
    protected float BACK_ALPHA = 0.8f;
    protected float SCROLL_SPEED_MULT = 0.5f;
        
    /**
     * onMeasure sets this to 6 in landscape and 4 in portrait, then recalc lets the controller
     * override it.
     */
    protected int MAX_VISIBLE_ITEMS_COUNT = 4;
    protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

    //number of pixels to move thru the cover one item
    protected static final float Z_OFFS_PER_ITEM = 100f;

    /**
     * Delay in milliseconds between animation frames.
     */
    protected static final int MIN_FRAME_INTERVAL = 20;

    public MOLQueCoverFlow(Context context)
    {
        this(context, null, 0);
    }

    public MOLQueCoverFlow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // In the layout editor no gesture detector is created; onDraw then only outlines the
        // layout rectangles.
        mGest = (!isInEditMode()) ? new GestureDetector(getContext(), this) : null;
        mScroll = new Scroller(getContext());
    }

    /**
     * Hit-tests depth first: nested ViewGroups are searched before the direct children, with x and
     * y moved into the child's coordinates (x 50, child left 30, gives 20). Bounds are compared
     * strictly, so a point on an edge misses. The first visible, clickable, enabled hit gets
     * performClick and ends the search.
     */
    public boolean checkClickableViews(ViewGroup vg, float x, float y) 
    {
        for (int i = 0; i < vg.getChildCount(); i++)
            if (vg.getChildAt(i) instanceof ViewGroup) 
                if (checkClickableViews((ViewGroup) vg.getChildAt(i), x - vg.getChildAt(i).getLeft(), y - vg.getChildAt(i).getTop())) 
                    return true;

        for (int i = 0; i < vg.getChildCount(); i++) 
        {
            View vEvInside = vg.getChildAt(i);
            boolean isHit = ((vEvInside.getVisibility() == View.VISIBLE)
                && (vEvInside.isClickable()) 
                && (vEvInside.isEnabled()) 
                && (vEvInside.getLeft() < x && vEvInside.getRight() > x) 
                && (vEvInside.getTop() < y && vEvInside.getBottom() > y));
            
            if (isHit)
            {
                vEvInside.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Factory hook so a subclass can supply its own ViewStore.
     */
    protected ViewStore createViewStore(int capacity)
    {
        return new ViewStore(capacity);
    }

    /**
     * Example with 5 items: range is -40..430, so 500 becomes 430 and -100 becomes -40.
     */
    protected float ensureOffsBounds(float offs)
    {
        if (offs < mMinOffs)
            return mMinOffs;
        if (offs > mMaxOffs)
            return mMaxOffs;
        return offs;
    }

    /**
     * Rounds perc percent of val, e.g. 12.5 percent of 200 gives 25; the overload below ignores
     * its third argument.
     */
    protected static int getPerc(int val, float perc)
    {
        return Math.round(perc * val / 100f);
    }

    protected static int getPerc(int val, float perc, int ignored)
    {
        return Math.round(perc * val / 100f);
    }

    /**
     * Linear mapping: pos 0 gives from, pos equal to size gives to, and values outside 0..size
     * extrapolate. Example: size 300, from 255, to 204, pos 150 gives 229.5. size must be nonzero;
     * onDraw passes at least 100.
     */
    protected float interpolation(float pos, float size, float from, float to)
    {
        return (from - to) * (size - pos) / size + to;
    }

    /**
     * The mode follows the device orientation setting, not the measured aspect ratio, and it
     * resets MAX_VISIBLE_ITEMS_COUNT before recalc may override it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mMode = MODE.LANDSCAPE;
            MAX_VISIBLE_ITEMS_COUNT = 6;
        }
        else
        {
            mMode = MODE.PORTRAIT;
            MAX_VISIBLE_ITEMS_COUNT = 4;
        }
    }

    /**
     * Needs mMode, because the switch below throws on null. Rebuilds the cache, so all cached
     * views are requested again. Offset limits allow overscroll of 0.3 item past the last and 0.4
     * before the first: 5 items give a range of -40..430.
     */
    protected void recalc()
    {
        if (mCtrl == null)
            return;

        PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
        PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
        PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
        PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
        PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
        PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
        PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
        PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
        FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
        FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
        FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
        FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
        BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
        BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
        BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);
        SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
        MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
        MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);
        
        //setup limits for fling/scroll
        mMaxOffs = Z_OFFS_PER_ITEM * (mCtrl.getItemCount() + 0.3f - 1);
        mMinOffs = Z_OFFS_PER_ITEM * -0.4f;//means that we can overscroll only 0.4 Item from left

        // Twice the drawn count gives spare entries around the visible run; e.g. 4 visible and 10
        // items give capacity 8, while 3 items give 3.
        mViewStore = createViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
        mFirstDrawnOffsetTrans = (MAX_VISIBLE_ITEMS_COUNT);
        mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans - 1);

        mItemParent = new FrameLayout(getContext());
            
        switch (mMode)
        {
            case PORTRAIT:

                // Portrait stacks vertically: the front item is centred at the bottom of the box,
                // the back item centred at the top. Example: 1000x1600 view, no padding, defaults:
                // item 1000x1504, front rect at top 96, back rect 560x842 at left 220, top 0.
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1f - PADDING_PORT_RIGHT);
                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1f - PADDING_PORT_BOTTOM);

                mItemWidth = Math.round((mBox.width()) * FRONT_SIZE_W_PORT);
                mItemHeight = Math.round((mBox.height()) * FRONT_SIZE_H_PORT);
                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);
                // The rectangle starts at the origin, so scaling left and top leaves them 0 and
                // only the size shrinks before offsetTo places it.
                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;

                mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2f, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2f, mBox.top);

                break;
            case LANDSCAPE:
                    
                // Landscape stacks horizontally: the front item sits at the right edge and the
                // back item at the left, both centred vertically.
                mBox.left = mWidth * PADDING_LAND_LEFT;
                mBox.right = mWidth * (1f - PADDING_LAND_RIGHT);
                mBox.top = mHeight * PADDING_LAND_TOP;
                mBox.bottom = mHeight * (1f - PADDING_LAND_BOTTOM);

                mItemWidth = Math.round((mBox.width()) * FRONT_SIZE_W_LAND);
                mItemHeight = Math.round((mBox.height()) * FRONT_SIZE_H_LAND);
                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_LAND;
                mBackRect.top *= BACK_SCALE_LAND;
                mBackRect.right *= BACK_SCALE_LAND;
                mBackRect.bottom *= BACK_SCALE_LAND;

                mFrontRect.offsetTo(mBox.right - mFrontRect.width(), mBox.top + (mBox.height() - mFrontRect.height()) / 2f);
                mBackRect.offsetTo(mBox.left, mBox.top + (mBox.height() - mBackRect.height()) / 2f);
                    
                break;
            default:
                throw new IllegalStateException();
                    
        }
        // AT_MOST lets an item measure smaller, but the layout call in ViewStore then fixes every
        // item to the full item size.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
        mItemParent.layout((mWidth - mItemWidth) / 2, (mHeight - mItemHeight) / 2, (mWidth - mItemWidth) / 2 + mItemWidth, (mHeight - mItemHeight) / 2 + mItemHeight);
            
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Any size change rebuilds geometry and cache; the null check covers the first layout
        // after a controller was set before measuring.
        if (changed || mItemParent == null) recalc();
    }

    /**
     * GestureDetector handles ACTION_UP first and calls onFling there, which sets mIsAutoScroll,
     * so the stabilize that follows leaves a fling alone and only snaps after plain drags.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean t = mGest.onTouchEvent(event);
        if (event.getPointerCount() == 1)//here we start auto-stabilizer
        {
            int action = event.getActionMasked();

            switch (action)
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    stabilize();
                    break;
            }
        }
        return t;
    }

    /**
     * Returning true claims the gesture so the following move and up events reach this view.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    /**
     * Portrait uses vertical velocity, landscape horizontal, scaled by SCROLL_SPEED_MULT. Clamping
     * the integer extremes yields the rounded offset limits, e.g. -40 and 430, as the Scroller's
     * bounds; the Scroller's X coordinate stands for mZOffs.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        int eVx = Math.round(((mMode == MODE.PORTRAIT) ? velocityY : velocityX) * SCROLL_SPEED_MULT);
        int fromMinX = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
        int toMaxX = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

        int startX = Math.round(mZOffs);
        mScroll.fling(startX, // startX
            0, // startY
            eVx, // velocityX
            0, // velocityY
            fromMinX, // minX
            toMaxX, // maxX
            0, 0);// minY, maxY

        mIsAutoScroll = true;
        postInvalidate();

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    /**
     * Finger movement down or right increases the offset toward later items: SCROLL_SPEED_MULT 0.5
     * and distance -40 add 20. When clamping leaves the offset unchanged nothing is reported or
     * redrawn.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        mIsAutoScroll = false;
        float oldX, newX;
        if (mMode == MODE.PORTRAIT)
        {
            oldX = mZOffs;
            newX = mZOffs = ensureOffsBounds(mZOffs - SCROLL_SPEED_MULT * distanceY);
            if (oldX == newX) return true;

        }
        else
        {
            oldX = mZOffs;
            newX = mZOffs = ensureOffsBounds(mZOffs - SCROLL_SPEED_MULT * distanceX);
            if (oldX == newX) return true;
        }

        fireMoveStarted(newX - oldX);
        postInvalidate();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    /**
     * Only taps in the front rectangle count, translated to its origin so they match the selected
     * view's coordinates at full size. Clickable children get the click first; otherwise the
     * controller's onClickSelected is called.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {   
        if (mFrontRect.contains(e.getX(), e.getY()))
        {
            boolean clickRouted = false;
            if ((mCtrl != null) && (mViewStore != null))
            {
                View sview = mViewStore.obtainView(mSelected, mSelected);
                if (sview instanceof ViewGroup)  
                    if (checkClickableViews((ViewGroup) sview, e.getX() - mFrontRect.left, e.getY() - mFrontRect.top)) clickRouted = true;
            }

            if (!clickRouted && mCtrl != null)
                mCtrl.onClickSelected();
            
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Schedules the next animation frame MIN_FRAME_INTERVAL ms later.
     */
    protected void postNextAnimRedraw()
    {
        postInvalidateDelayed(MIN_FRAME_INTERVAL);
    }

    /**
     * Refused while an animation runs or for an index outside 0..count-1; returns true only when
     * an animation starts. Example: offset 120 to position 3 gives dx 180 and 1500 ms.
     */
    protected boolean smoothScrollTo(int position)
    {
        if (!mIsAutoScroll && position < mCtrl.getItemCount() && position >= 0)
        {
            int startX = Math.round(mZOffs);
            int dx = (int) (position * Z_OFFS_PER_ITEM) - startX;

            if (dx == 0)
            {
                mZOffs = mSelected * Z_OFFS_PER_ITEM;
                mIsAutoScroll = false;
                this.postInvalidate();
                return false;
            }

            mScroll.startScroll(startX, 0, dx, 0, getAutoScrollInterval(dx));
            mIsAutoScroll = true;
            this.postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * Animates to mSelected, the nearest item from the last draw: offset 260 selects 3 (fraction
     * 0.6 rounds up), dx 40, 500 ms. When the rounded offset is already there, e.g. 299.7, the
     * offset is set exactly.
     */
    protected void stabilize()
    {
        if (!mIsAutoScroll)
        {
            int offsToItem = (int) (mSelected * Z_OFFS_PER_ITEM);
            int startX = Math.round(mZOffs);
            int dx = offsToItem - startX;

            if (dx == 0)
            {
                mZOffs = mSelected * Z_OFFS_PER_ITEM;
                mIsAutoScroll = false;
                this.postInvalidate();
            }
            else
            {
                mScroll.startScroll(startX, 0, dx, 0, getAutoScrollInterval(dx));
                mIsAutoScroll = true;
                this.postInvalidate();
            }
        }
    }

    /**
     * dx is compared with its sign, so a backward scroll of any length gets 500 ms; forward
     * scrolls longer than one item get 1500 ms.
     */
    protected int getAutoScrollInterval(int dx)
    {
        return (dx <= Z_OFFS_PER_ITEM) ? 500 : 1500;
    }
    
    /**
     * Without a cache, i.e. before recalc ran, only the editor preview is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mViewStore == null)
        {
            if (isInEditMode())
            {
                mEditPaint.setStyle(Paint.Style.STROKE);
                mEditPaint.setStrokeWidth(3f);
                mEditPaint.setColor(0xff00ff00);
                canvas.drawRect(mBox, mEditPaint);
                mEditPaint.setStrokeWidth(2f);
                mEditPaint.setColor(0xff0000ff);
                canvas.drawRect(mBackRect, mEditPaint);
                mEditPaint.setColor(0xffff0000);
                canvas.drawRect(mFrontRect, mEditPaint);
            }
            return;
        }

        // True when the offset lies exactly on an item.
        boolean isParallelMove = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
        if (mIsAutoScroll)
        {
            // computeScrollOffset returns true while the animation still runs, so another frame is
            // queued.
            if (mScroll.computeScrollOffset())
            {
                postNextAnimRedraw();
            }
            mZOffs = mScroll.getCurrX();
            mZOffs = ensureOffsBounds(mZOffs);
            
            if (mScroll.isFinished())
            {
                mIsAutoScroll = false;
                isParallelMove = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
                
                // If the offset is now on an item, the controller
                // is told the selection snapped. Otherwise another animation is started toward the
                // nearest item.
                if (isParallelMove)
                    fireOnSelectionChanded(mSelected, isParallelMove);
                else
                    stabilize();
            }
        }
        // setSelected does not clamp, so the offset is bounded here for every frame.
        mZOffs = ensureOffsBounds(mZOffs);

        float itemPos = mZOffs / Z_OFFS_PER_ITEM;//.ex: 1.25f
        float floorPos = (float) Math.floor(itemPos);

        // Nearest item: 125 gives index 1, 160 gives index 2; at the minimum -40, floor -1 with
        // fraction 0.6 rounds to index 0.
        float offs = itemPos - floorPos;//.ex: 0.25
        //nearest item: rounds up only when past the middle
        int index = (int) (floorPos + ((offs > 0.5f) ? 1 : 0));

        // Offset distance over which an item travels from front to back rectangle: 4 visible items
        // give 300.
        float visibleWidth = Z_OFFS_PER_ITEM * Math.max(1, MAX_VISIBLE_ITEMS_COUNT - 1);
            
        // The snapped flag reflects whether this frame's offset sits on an item.
        if (mSelected != index) fireOnSelectionChanded(index, isParallelMove);
        mSelected = index;
        if (index < 0) mSelected = 0;

        // At most MAX_VISIBLE_ITEMS_COUNT items, capped at the last item; items before index are
        // not drawn.
        int lastIndex = Math.min(mFirstDrawnOffsetStatic + index, mCtrl.getItemCount() - 1);
        int firstVisibleIndex = index;
        
        //draw from back to front so that the front item ends on top
        for (int i = lastIndex; i >= firstVisibleIndex; i--)
        {
            View view = mViewStore.obtainView(mSelected, i);

            if (view == null)
                continue;
                
            // real - mZOffs is the item's distance behind the front: 0 draws it in the front
            // rectangle, visibleWidth in the back rectangle.
            float real = Z_OFFS_PER_ITEM * i;

                
            // Alpha runs from 255 at the front to BACK_ALPHA * 255 at the back: width 300 and 0.8
            // put an item 150 behind at 230. An item moved in front of the offset gets above 255.
            int mixedAlpha = Math.round(interpolation(real - mZOffs, visibleWidth, 255f, BACK_ALPHA * 255f));
            // With a full set drawn, the farthest item fades in from 0 at fraction 0.5 to
            // BACK_ALPHA * 255 at 1; fraction 0.75 gives 102.
            if ((i == lastIndex) && ((lastIndex - firstVisibleIndex) >= MAX_VISIBLE_ITEMS_COUNT - 1) && offs >= 0.5f)
                mixedAlpha = Math.round((offs - 0.5f) * (BACK_ALPHA * 255f) / 0.5f);
            else if ((i == firstVisibleIndex) && mixedAlpha > 255)
                mixedAlpha = Math.round(interpolation(offs, 0.5f, 255f, 0f));
                
            mPaint.setAlpha(mixedAlpha);
                
            // Scale runs from 1 at the front to the back scale of the current mode.
            float mixedScaleT = interpolation(real - mZOffs, visibleWidth, 1f, (mMode == MODE.PORTRAIT) ? BACK_SCALE_PORT : BACK_SCALE_LAND);

            float mixedLeftT = interpolation(real - mZOffs, visibleWidth, mFrontRect.left, mBackRect.left);
            float mixedTopT = interpolation(real - mZOffs, visibleWidth, mFrontRect.top, mBackRect.top);
                
            // Scaling moves the corner too, but offsetTo then places the rectangle at the
            // interpolated corner, so only the size changes: scale 0.78 turns 1000x1504 into
            // 780x1173.
            mDrawRect.set(mFrontRect);
            mDrawRect.left *= mixedScaleT;
            mDrawRect.top *= mixedScaleT;
            mDrawRect.right *= mixedScaleT;
            mDrawRect.bottom *= mixedScaleT;
            mDrawRect.offsetTo(mixedLeftT, mixedTopT);

            // Rebuilds a cache that refreshView destroyed or that was recycled.
            if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled())
                view.buildDrawingCache();

            Bitmap b = view.getDrawingCache();
            // The whole bitmap is scaled into mDrawRect with the paint's alpha.
            mDrawSrcRect.set(0, 0, b.getWidth(), b.getHeight());
            canvas.drawBitmap(view.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
        }
    }
}
