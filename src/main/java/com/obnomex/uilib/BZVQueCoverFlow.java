/*
 * Draws a scrollable stack of item views as cached bitmaps: the nearest item fills a front
 * rectangle, and later items shrink and fade toward a smaller back rectangle. A single float
 * offset, mZOffs, holds the scroll position at 100 units per item. Touch scrolling changes it
 * directly, while flings, snapping and smoothScrollTo hand it to a Scroller that onDraw advances
 * frame by frame. A QueCoverController supplies the item count, item views and layout attributes;
 * it gets tap callbacks directly and move and selection callbacks posted to the view's queue.
 * setController must come first; the next layout runs recalc, which sets bounds and creates the
 * ViewStore, and onDraw draws nothing before that.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * The view is its own gesture listener, so onTouchEvent's call into mGest drives onScroll, onFling
 * and onSingleTapUp.
 */
public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    protected static final String TAG = "BZVQueCover";
    protected static final boolean DBG = false;
    protected int mSelected = 0;

    /**
     * Keys for the values a controller can override through getFloatAttr and getIntAttr; recalc
     * reads each one. PADDING values are fractions of the view's width or height, FRONT_SIZE
     * values are fractions of the padded box, BACK_SCALE is the back item's size relative to the
     * front one, and BACK_ALPHA is the alpha factor at the back.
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
     * onMeasure picks LANDSCAPE when the view is wider than tall and PORTRAIT otherwise, so a
     * square view counts as portrait.
     */
    public enum MODE {
        PORTRAIT,
        LANDSCAPE,
        INVALID
    }

    /**
     * Adapter between the flow and its items. mQueCoverFlow is assigned by setController, so the
     * delegating methods below only work after the controller has been attached.
     */
    public static abstract class QueCoverController {

        protected BZVQueCoverFlow mQueCoverFlow;

        /**
         * Runs through a posted SelectionNotifier when onDraw sees the nearest item change, and
         * with isStopped true when an auto-scroll ends exactly on an item.
         */
        public void onSelectionChanged(int position, boolean isStopped) {
        }

        /**
         * Gets the offset change that began a move; fireMoveStarted passes it on only when its
         * sign differs from the last reported move, so a steady drag reports once.
         */
        public void onMoveStarted(float delta) {
        }

        /**
         * Called directly, not posted, from onSingleTapUp when a tap lands inside the front
         * rectangle.
         */
        protected void onClickSelected() {

        }

        /**
         * recalc passes each field's current value as the default, so returning defaultVal keeps
         * the built-in value.
         */
        public float getFloatAttr(ATTR whichAttr, float defaultVal) {
            return defaultVal;
        }

        public int getIntAttr(ATTR whichAttr, int defaultVal) {
            return defaultVal;
        }

        /**
         * Read by recalc for the offset bounds and store capacity, by onDraw to cap the drawn
         * range, and by smoothScrollTo to reject targets.
         */
        public abstract int getItemCount();

        /**
         * recycledView is null while the ViewStore is below capacity; otherwise it is a view the
         * store already holds, whose drawing cache has been destroyed. parent is an off-screen
         * FrameLayout used only for sizing. The result is measured at once, so it must be
         * non-null, and it replaces the stored view.
         */
        public abstract View getView(int position, MODE _orentation, boolean isSelected, View recycledView, ViewGroup parent);

        public void setSelected(int position) {
            mQueCoverFlow.setSelected(position);
        }

        public int getSelected() {
            return mQueCoverFlow.getSelected();
        }

        /**
         * Returns false while an auto-scroll is running, when the position is out of range, or
         * when the offset is already there.
         */
        public boolean smoothScrollTo(int position) {
            return mQueCoverFlow.smoothScrollTo(position);
        }

        /**
         * The work is posted, so the cached bitmap for the position is dropped on the UI thread
         * and rebuilt the next time onDraw draws it; positions not currently cached are ignored.
         */
        public void invalidateView(int position) {
            mQueCoverFlow.post(mQueCoverFlow.new ViewRefresher(position));
        }

        /**
         * Like invalidateView, but getView is also called again for the position, with the current
         * view as recycledView.
         */
        public void invalidateViewWithRegain(int position) {
            mQueCoverFlow.post(mQueCoverFlow.new ViewRefresher(position, true));
        }

        public void invalidate() {
            mQueCoverFlow.postInvalidate();
        }
    }

    /**
     * Delay in milliseconds between animation frames while the Scroller runs.
     */
    protected static final int MIN_FRAME_INTERVAL = 20;
    /**
     * Offset units per item: item i rests at offset i * 100, and onDraw derives the nearest item
     * from mZOffs / 100.
     */
    protected static final float Z_OFFS_PER_ITEM = 100.0f;


    protected ViewStore mViewStore;
    protected QueCoverController mCtrl;
    protected int mWidth;
    protected int mHeight;
    protected MODE mMode;
    protected int mFirstDrawnOffsetTrans;
    /**
     * Number of items drawn behind the nearest one.
     */
    protected int mFirstDrawnOffsetStatic;
    protected int mItemWidthMeasureSpec;
    protected int mItemHeightMeasureSpec;
    protected int mItemWidth;
    protected int mItemHeight;
    /**
     * Off-screen parent used only to size item views; null means recalc must run on the next
     * layout, which setController forces.
     */
    protected FrameLayout mItemParent = null;
    protected RectF mDrawRect = new RectF();
    protected Rect mDrawSrcRect = new Rect();
    protected Paint mPaint = new Paint();
    protected float mZOffs = 0;
    /**
     * Offset bounds set by recalc; onDraw, onScroll and onFling all clamp to them.
     */
    protected float mMinOffs;
    protected float mMaxOffs;
    /**
     * Signed change last reported through fireMoveStarted; 0 means no move has been reported since
     * the last stop.
     */
    protected float mMoveDelta = 0;
    /**
     * True while mScroll owns the offset; onDraw then copies the scroller's position into mZOffs
     * each frame.
     */
    protected boolean mIsAutoScroll;

    /**
     * Layout rectangles from recalc: mBox is the padded area, mFrontRect is where the nearest item
     * is drawn, and mBackRect is the smaller slot an item reaches at the fade distance.
     */
    protected RectF mFrontRect = new RectF();
    protected RectF mBackRect = new RectF();
    protected RectF mBox = new RectF();

    /**
     * Defaults used until recalc lets the controller override them.
     */
    protected float PADDING_PORT_LEFT = 0.0f;
    protected float PADDING_PORT_TOP = 0.0f;
    protected float PADDING_PORT_RIGHT = 0.005f;
    protected float PADDING_PORT_BOTTOM = 0.0f;
    protected float PADDING_LAND_LEFT = 0.0f;
    protected float PADDING_LAND_TOP = 0.0f;
    protected float PADDING_LAND_RIGHT = 0.005f;
    protected float PADDING_LAND_BOTTOM = 0.0f;
    protected float FRONT_SIZE_W_PORT = 1.0f;
    protected float FRONT_SIZE_H_PORT = 1.0f;
    protected float FRONT_SIZE_W_LAND = 1.0f;
    protected float FRONT_SIZE_H_LAND = 1.0f;
    protected float BACK_SCALE_PORT = 0.7f;
    protected float BACK_SCALE_LAND = 0.7f;
    protected float BACK_ALPHA = 0.9f;
    protected float SCROLL_SPEED_MULT = 0.5f;
    /**
     * The default of 1 draws only the nearest item and makes the fade distance one item.
     */
    protected int MAX_VISIBLE_ITEMS_COUNT = 1;
    protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;
    /**
     * The scroller works in whole offset units along x only; y always stays 0.
     */
    protected Scroller mScroll;
    protected GestureDetector mGest;

    /**
     * Clamps an offset into the bounds; onFling passes integer extremes through it to read the
     * bounds themselves.
     */
    protected float ensureOffsBounds(float offs) {
        if (offs < mMinOffs)
            return mMinOffs;
        if (offs > mMaxOffs)
            return mMaxOffs;
        return offs;
    }

    /**
     * Synchronized with fireOnSelectionChanded because both write mMoveDelta. After a -5 report,
     * further negative moves are dropped until a positive move or a stop resets mMoveDelta. The
     * report is posted, so the controller runs later on the UI thread.
     */
    protected synchronized void fireMoveStarted(float delta) {
        // Normalise parallel movement calls
        if (mMoveDelta < 0 && delta < 0)
            return;
        if (mMoveDelta > 0 && delta > 0)
            return;
        mMoveDelta = delta;
        post(new MoveNotifier(delta));
    }

    /**
     * A stop clears mMoveDelta, so the next move in either direction is reported again.
     */
    protected synchronized void fireOnSelectionChanded(int position, boolean isStopped) {
        if (isStopped)
            mMoveDelta = 0;
        post(new SelectionNotifier(position, isStopped));
    }

    /**
     * Duration in milliseconds for snaps and smooth scrolls: a change of up to one item (100)
     * takes 500, a larger one 1500. The sign is kept, so any negative change gets 500.
     */
    protected int getAutoScrollInterval(int map) {
        if (map <= Z_OFFS_PER_ITEM) {
            return 500;
        }
        return 1500;
    }

    /**
     * Returns percent of val, rounded: getPerc(200, 15) gives 30.
     */
    protected static int getPerc(int val, float percent) {
        return Math.round(percent * val / 100f);
    }

    // The third argument is not used
    protected static int getPerc(int val, float percent, int extra) {
        return Math.round(percent * val / 100f);
    }

    public BZVQueCoverFlow(Context context) {
        this(context, null);
    }

    public BZVQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BZVQueCoverFlow(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        mScroll = new Scroller(getContext());
        mGest = new GestureDetector(getContext(), this);
    }

    public QueCoverController getController() {
        return mCtrl;

    }

    /**
     * Index last derived by onDraw from the offset, or set directly by setSelected.
     */
    protected int getSelected() {
        return mSelected;
    }

    /**
     * Linear map where x = 0 gives y1 and x = x0 gives y0; outside that range it extrapolates.
     * With x0 = 100, y1 = 255 and y0 = 229.5, x = 50 gives 242.25 and x = -20 gives 260.1.
     */
    protected float interpolation(float x, float x0, float y1, float y0) {
        return (y1 - y0) * (x0 - x) / x0 + y0;
    }

    // =========== GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mViewStore exists only after recalc has run with a controller; in the layout editor the
        // three layout rectangles are outlined instead.
        if (mViewStore == null) {
            if (isInEditMode()) {
                Paint p = new Paint();
                p.setStyle(Style.STROKE);

                p.setStrokeWidth(3);
                p.setColor(Color.GREEN);
                canvas.drawRect(mBox, p);

                p.setStrokeWidth(2);
                p.setColor(Color.BLUE);
                canvas.drawRect(mBackRect, p);

                p.setColor(Color.RED);
                canvas.drawRect(mFrontRect, p);
            }
            return;
        }

        // This is taken before the scroller updates mZOffs below, so it reflects the offset of the
        // previous frame, and is taken again once the scroller finishes. Math.abs is needed
        // because % keeps the sign of a negative offset.
        boolean isStopped = (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f);

        // recalculate z offset
        if (mIsAutoScroll) {
            // computeScrollOffset advances the scroller; while it still runs, the next frame is
            // queued 20 ms later, which keeps the animation going without a separate timer.
            if (mScroll.computeScrollOffset()) {
                postNextAnimRedraw();
            }
            mZOffs = mScroll.getCurrX();
            mZOffs = ensureOffsBounds(mZOffs);
            // When the scroller ends exactly on an item the stop is reported; otherwise stabilize
            // starts a new snap toward the mSelected of the previous frame.
            if (mScroll.isFinished()) {
                mIsAutoScroll = false;
                isStopped = (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f);
                if (isStopped) {
                    fireOnSelectionChanded(mSelected, isStopped);
                } else {
                    stabilize();
                }
                if (DBG)
                    Log.d(TAG, String.format("Finished auto scroll. mZOffs = %f", mZOffs));
            }
        }
        mZOffs = ensureOffsBounds(mZOffs);
        // get current selected index
        float fPos = mZOffs / Z_OFFS_PER_ITEM;
        // Example: mZOffs = 260 gives fPos 2.6, fFrac 0.6 and basePos 3; mZOffs = 240 gives
        // basePos 2. The lower bound -40 gives floor -1 with fFrac 0.6, so basePos is 0.
        float fBasePos = (float) Math.floor(fPos);
        float fFrac = fPos - fBasePos;
        boolean isRoundFrac = fFrac > 0.5;
        int basePos = (int) (fBasePos + (isRoundFrac ? 1 : 0));
        // Offset distance over which an item goes from front size, position and full alpha to the
        // back values.
        float fFadeRange = MAX_VISIBLE_ITEMS_COUNT * Z_OFFS_PER_ITEM;

        if (DBG)
            Log.d(TAG,
                    String.format("onDraw() mZOffs = %f, fPos = %f, fBasePos = %f, basePos = %d", mZOffs,
                            fPos, fBasePos,
                            basePos));

        // The change is reported with the stop flag taken before this frame's scroller update.
        if (mSelected != basePos) {
            if (DBG)
                Log.d(TAG, String.format("mSelected = %d, basePos = %d", mSelected, basePos));
            fireOnSelectionChanded(basePos, isStopped);
        }
        mSelected = basePos;
        if (mSelected < 0) {
            mSelected = 0;
        }

        // Drawing runs from the farthest item toward basePos so the nearest item is painted last,
        // on top. With no items firstDrawn is -1 and the loop does not run, since basePos is not
        // negative here.
        int firstDrawn = Math.min(mFirstDrawnOffsetStatic + basePos, mCtrl.getItemCount() - 1);
        for (int i = firstDrawn; i >= basePos; --i) {

            if (DBG)
                Log.d(TAG, String.format("onDraw(): i = %d, basePos = %d", i, basePos));

            // mSelected, already updated to basePos, decides which cached view is recycled when
            // this position is not cached.
            View v = mViewStore.obtainView(mSelected, i);

            // A null view comes only from a store with capacity 0; that position is skipped.
            if (v == null) {
                if (DBG)
                    Log.d(TAG, String.format("onDraw(): v == null. Position = %d", i));
                continue;
            }

            // zCenter - mZOffs is how far behind the current offset this item lies: 0 in the front
            // slot, fFadeRange at the back slot.
            float zCenter = i * Z_OFFS_PER_ITEM;

            // interpolation based on current value from start
            int alpha = Math.round(interpolation(zCenter - mZOffs, fFadeRange, 255, 255 * BACK_ALPHA));
            // interpolation based on current draw offset
            if (i == firstDrawn && (firstDrawn - basePos) >= MAX_VISIBLE_ITEMS_COUNT && fFrac >= 0.5f) {
                float tempF = (fFrac - 0.5f);
                alpha = Math.round(tempF * (255 * BACK_ALPHA) / 0.5f);
            } else if (i == basePos && alpha > 255) {
                float tempF = interpolation(fFrac, 0.5f, 255, 0);
                alpha = Math.round(tempF);
            }
            mPaint.setAlpha(alpha);
            // Scale, left and top all use the same distance, so size and corner move together from
            // the front rectangle to the back one.
            float tdScale = interpolation(zCenter - mZOffs, fFadeRange,
                    1f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
            float tdLeft = interpolation(zCenter - mZOffs, fFadeRange,
                    mFrontRect.left, mBackRect.left);
            float tdTop = interpolation(zCenter - mZOffs, fFadeRange,
                    mFrontRect.top, mBackRect.top);
            // Only the size of the scaled front rectangle matters, because offsetTo then moves its
            // corner. With a 400 x 300 front and tdScale 0.85 the bitmap is drawn at 340 x 255.
            mDrawRect.set(mFrontRect);
            mDrawRect.left *= tdScale;
            mDrawRect.top *= tdScale;
            mDrawRect.right *= tdScale;
            mDrawRect.bottom *= tdScale;
            mDrawRect.offsetTo(tdLeft, tdTop);
            // The cache may have been destroyed by refreshView or recycled, so it is rebuilt
            // before drawing.
            if (v.getDrawingCache() == null || v.getDrawingCache().isRecycled()) {
                v.buildDrawingCache();
            }

            // The whole cached bitmap is stretched into mDrawRect, with mPaint carrying this
            // item's alpha.
            Bitmap vBmp = v.getDrawingCache();
            mDrawSrcRect.set(0, 0,
                    vBmp.getWidth(), vBmp.getHeight());
            canvas.drawBitmap(v.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (DBG)
            Log.d(TAG, String.format("onFling: vX = %f, vY = %f", velocityX, velocityY));

        // A leftward or downward fling raises the offset, matching onScroll. With vX = -2000, vY =
        // 0 and a multiplier of 0.5, the initial velocity is 500 units per second.
        int offs = Math.round(SCROLL_SPEED_MULT
                * (velocityY - velocityX) / 2f);

        // The integer extremes clamp to the current bounds, rounded because Scroller works with
        // ints.
        int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
        int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
        int startZOffs = Math.round(mZOffs);
        // mIsAutoScroll is set here, before onTouchEvent calls stabilize for the same ACTION_UP,
        // so that call returns without replacing the fling.
        mScroll.fling(startZOffs, 0, offs, 0, minOffs, maxOffs, 0, 0);
        mIsAutoScroll = true;
        if (DBG)
            Log.d(TAG, String.format("fling(): startZOffs = %d, offs = %d, minOffs = %d, maxOffs = %d",
                    startZOffs, offs, minOffs, maxOffs));
        postInvalidate();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (DBG)
            Log.d(TAG, String.format("onLayout: l = %d, t = %d, r = %d, b = %d", left, top, right,
                    bottom));

        // setController clears mItemParent, so a new controller gets a recalc even when the size
        // did not change.
        if (changed || mItemParent == null) {
            recalc();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // recalc lays out against these sizes and mMode, so a measure pass must precede it.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        if (DBG)
            Log.d(TAG, String.format("onMeasure(): mWidth = %d, mHeight = %d", mWidth, mHeight));
        mMode = (mWidth > mHeight) ? MODE.LANDSCAPE : MODE.PORTRAIT;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Dragging takes over from any running fling or snap; onDraw stops reading the scroller
        // once this is false.
        mIsAutoScroll = false;

        // A drag to the left (positive distanceX) or downward (negative distanceY) raises the
        // offset: distanceX 30 with a multiplier of 0.5 gives 7.5 units.
        float delta = SCROLL_SPEED_MULT * (distanceX - distanceY) / 2f;
        float prevZOffs = mZOffs;
        mZOffs += delta;
        mZOffs = ensureOffsBounds(mZOffs);
        // A move fully absorbed by the bounds reports nothing and does not redraw.
        if (prevZOffs != mZOffs) {
            fireMoveStarted(mZOffs - prevZOffs);
            postInvalidate();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (DBG)
            Log.d(TAG, "onSingleTapUp: " + mFrontRect.contains(e.getX(), e.getY()) + " : "
                    + mFrontRect.toString());
        // Only taps inside the front rectangle are consumed.
        if (mFrontRect.contains(e.getX(), e.getY())) {
            if (mCtrl != null) {
                mCtrl.onClickSelected();
            }
            return true;
        }
        return false;
    }

    // ========== GestureDetector.OnGestureListener

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector runs first, so a fling on ACTION_UP starts its auto-scroll before stabilize
        // below checks mIsAutoScroll.
        boolean ret = mGest.onTouchEvent(e);
        if (DBG)
            Log.d(TAG, "onTouchEvent, touches=" + e.getPointerCount());

        // When the last finger lifts or the gesture is cancelled, the offset snaps to the nearest
        // item unless a fling took over.
        if (e.getPointerCount() == 1) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    stabilize();
                    break;
            }
        }
        return ret;
    }

    /**
     * Schedules the next onDraw 20 ms later while the scroller is animating.
     */
    protected void postNextAnimRedraw() {
        postInvalidateDelayed(MIN_FRAME_INTERVAL);
    }

    /**
     * Runs from onLayout and needs mMode and the measured size from onMeasure; without a
     * controller only the rectangles are recomputed.
     */
    protected void recalc() {
        if (mCtrl != null) {
            // Each attribute falls back to its current value, so values stay as they are unless
            // the controller overrides them.
            PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
            PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
            PADDING_PORT_RIGHT = mCtrl
                    .getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
            PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM,
                    PADDING_PORT_BOTTOM);

            PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
            PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
            PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT,
                    PADDING_LAND_RIGHT);
            PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM,
                    PADDING_LAND_BOTTOM);

            FRONT_SIZE_W_PORT = mCtrl
                    .getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
            FRONT_SIZE_H_PORT = mCtrl
                    .getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);

            FRONT_SIZE_W_LAND = mCtrl
                    .getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
            FRONT_SIZE_H_LAND = mCtrl
                    .getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);

            BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
            BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);

            BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);

            SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);

            MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT,
                    MAX_VISIBLE_ITEMS_COUNT);
            MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(
                    ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);

            // Example with 5 items: max (5 + 0.3 - 1) * 100 = 430 and min -40, allowing 0.3 item
            // of overscroll past the last item and 0.4 before the first.
            mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
            mMinOffs = -1 * Z_OFFS_PER_ITEM * 0.4f;
            // A new store drops every cached view. Capacity is twice the visible count but no more
            // than the item count: 3 visible and 5 items give 5.
            mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));

            // One fewer than the visible count, so the nearest item plus these fill
            // MAX_VISIBLE_ITEMS_COUNT.
            mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT) - 1;
        }

        // Its bounds set below become the layout bounds of every item view, and being non-null
        // stops onLayout recomputing while the size is unchanged.
        mItemParent = new FrameLayout(getContext());

        switch (mMode) {
            case PORTRAIT:
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);

                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

                mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
                mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

                // The front slot sits at the box's bottom-left corner; the back slot sits at its
                // right edge, lowered by 30% of the height difference. A 1000 x 800 box at the
                // origin, with full-size items and back scale 0.7, gives front (0, 0, 1000, 800)
                // and back (300, 72, 1000, 632).
                mFrontRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top
                        + ((mFrontRect.height() - mBackRect.height()) * 0.3f));

                break;

            case LANDSCAPE:
                mBox.left = mWidth * PADDING_LAND_LEFT;
                mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);

                mBox.top = mHeight * PADDING_LAND_TOP;
                mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

                mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
                mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

                mFrontRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_LAND;
                mBackRect.top *= BACK_SCALE_LAND;
                mBackRect.right *= BACK_SCALE_LAND;
                mBackRect.bottom *= BACK_SCALE_LAND;
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top
                        + ((mFrontRect.height() - mBackRect.height()) * 0.3f));
                break;

            // INVALID uses the portrait values but centres both slots horizontally, with the back
            // slot at the top of the box.
            case INVALID:
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);

                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

                mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
                mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

                mFrontRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.set(0.0f, 0.0f, mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;
                mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2,
                        mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
                break;

            default:
                throw new IllegalStateException();
        }

        // AT_MOST lets item views measure smaller than the front size; their bitmaps are stretched
        // into the draw rectangle anyway.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
        // mItemParent is centred in the view; item views are later laid out to its exact bounds,
        // which fixes their cached bitmap size at the item size.
        mItemParent.layout((mWidth - mItemWidth) / 2, (mHeight - mItemHeight) / 2,
                (mWidth - mItemWidth) / 2 + mItemWidth, (mHeight - mItemHeight) / 2 + mItemHeight);

        if (DBG)
            Log.d(TAG, String.format(
                    "recalc(): mWidth = %d, mHeight = %d, mItemWidth=%d, mItemHeight=%d", mWidth,
                    mHeight, mItemWidth, mItemHeight));
    }

    /**
     * Clears mItemParent so the next layout runs recalc with the new attributes and item count,
     * and resets the offset to item 0. Until that layout, drawing uses whichever ViewStore already
     * exists.
     */
    public void setController(QueCoverController ctrl) {
        this.mCtrl = ctrl;
        ctrl.mQueCoverFlow = this;
        mItemParent = null;
        requestLayout();
        setSelected(0);
    }

    /**
     * Jumps with no animation and no range check; onDraw clamps the offset and derives mSelected
     * from it again.
     */
    protected void setSelected(int position) {
        mSelected = position;
        mZOffs = mSelected * Z_OFFS_PER_ITEM;
        postInvalidate();
    }

    /**
     * Example: from offset 120 to item 3 the delta is 180, so the scroll lasts 1500 ms. The delta
     * also goes to fireMoveStarted so the controller learns the direction.
     */
    protected boolean smoothScrollTo(int position) {
        if (!mIsAutoScroll && position < mCtrl.getItemCount() && position >= 0) {
            int startZOffs = Math.round(mZOffs);
            int endZOffs = (int) (position * Z_OFFS_PER_ITEM);
            int delta = endZOffs - startZOffs;
            if (DBG)
                Log.d(TAG, String.format(
                        "autoScrollTo: start = %d, end = %d, delta = %d, targetIndex = %d",
                        startZOffs, endZOffs, delta, position));
            // Nothing to animate, so the offset is set exactly onto the selected item and false is
            // returned.
            if (delta == 0) {
                mZOffs = mSelected * Z_OFFS_PER_ITEM;
                mIsAutoScroll = false;
                postInvalidate();
                return false;
            }
            mScroll.startScroll(startZOffs, 0, delta, 0, getAutoScrollInterval(delta));

            mIsAutoScroll = true;
            fireMoveStarted(delta);
            postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * Snaps to the item onDraw last chose: offset 262 belongs to item 3 and scrolls +38, offset
     * 238 to item 2 and scrolls -38, each over 500 ms. A running auto-scroll is left alone; onDraw
     * calls this again if it ends between items.
     */
    protected void stabilize() {
        if (mIsAutoScroll)
            return;
        int endZOffs = (int) (mSelected * Z_OFFS_PER_ITEM);
        int startZOffs = Math.round(mZOffs);
        int delta = endZOffs - startZOffs;

        if (DBG)
            Log.d(TAG, String.format("stabilize: start = %d, end = %d, delta = %d", startZOffs,
                    endZOffs, delta));
        if (delta == 0) {
            mZOffs = mSelected * Z_OFFS_PER_ITEM;
            mIsAutoScroll = false;
        } else {
            mScroll.startScroll(startZOffs, 0, delta, 0, getAutoScrollInterval(delta));
            mIsAutoScroll = true;
        }
        if (DBG)
            Log.d(TAG, String.format("stabilize: mZOffs = %f", mZOffs));
        postInvalidate();
    }

    /**
     * Posted by the controller's invalidate helpers, so the store is changed on the UI thread; any
     * throwable from refreshView or getView is swallowed and only logged when DBG is set.
     */
    class ViewRefresher implements Runnable {

        private int position;

        public ViewRefresher(int p) {
            regain = false;
            position = p;
        }

        private boolean regain;

        public ViewRefresher(int p, boolean regainViewToRefresh) {
            position = p;
            regain = regainViewToRefresh;
        }

        @Override
        public void run() {
            try {
                if (DBG)
                    Log.d(
                            TAG,
                            String.format("ViewRefresher: start, position= %d, regain= %s",
                                    position, String.valueOf(regain)));
                mViewStore.refreshView(position, regain);
                if (DBG)
                    Log.d(TAG, String.format("ViewRefresher: finished, position= %d", position));
            } catch (Throwable thr) {
                if (DBG)
                    Log.w(TAG, thr.toString());
            }

        }

    }

    /**
     * Delivers onMoveStarted later on the UI thread; throwables from the controller are swallowed.
     */
    class MoveNotifier implements Runnable {

        public MoveNotifier(float delta) {
            this.delta = delta;

        }

        private float delta;

        @Override
        public void run() {
            try {
                if (DBG)
                    Log.d(TAG,
                            String.format("MoveNotifier: started > delta= %f", delta));
                mCtrl.onMoveStarted(delta);
                if (DBG)
                    Log.d(TAG, String.format("MoveNotifier: finished > delta= %f", delta));
            } catch (Throwable thr) {
                if (DBG)
                    Log.w(TAG, thr.toString());
            }
        }
    }

    /**
     * Delivers onSelectionChanged later on the UI thread, with controller throwables swallowed as
     * in MoveNotifier.
     */
    class SelectionNotifier implements Runnable {

        public SelectionNotifier(int position, boolean stopped) {
            this.position = position;
            this.stopped = stopped;

        }

        private boolean stopped;
        private int position;

        @Override
        public void run() {
            try {
                if (DBG)
                    Log.d(TAG,
                            String.format("SelectionNotifier: started. > Sel= %d, stopped= %s",
                                    position, String.valueOf(stopped)));
                mCtrl.onSelectionChanged(position, stopped);
                if (DBG)
                    Log
                            .d(
                                    TAG,
                                    String
                                            .format(
                                                    "SelectionNotifier: finished. > Sel= %d, stopped= %s",
                                                    position, String.valueOf(stopped)));

            } catch (Throwable thr) {
                if (DBG)
                    Log.w(TAG, thr.toString());
            }
        }
    }

    /**
     * One cached item view and the position it shows; both change when the entry is recycled.
     */
    class ViewEntry {
        View view;
        int position;

        ViewEntry(View v, int pos) {
            this.view = v;
            this.position = pos;
        }

    }

    /**
     * Bounded cache of item views keyed by position and searched linearly; both methods are
     * synchronized on the store.
     */
    class ViewStore {

        protected LinkedList<ViewEntry> views = new LinkedList<BZVQueCoverFlow.ViewEntry>();
        protected int capacity;

        /**
         * Returns the cached view for the position, else creates one while below capacity, else
         * rebinds the entry farthest from selected. The returned view's drawing cache may be
         * missing, which onDraw handles.
         */
        public synchronized View obtainView(int selected, int position) {

            if (DBG)
                Log.d(TAG, String.format(
                        "obtainView: membersCount = %d, selected = %d, requested = %d",
                        views.size(), selected, position));

            // search for already existing instance
            for (ViewEntry viewEntry : views) {
                if (viewEntry.position == position)
                    return viewEntry.view;
            }

            // if not found, create a new view or recycle the farthest one
            if (views.size() < capacity) {
                // The view is measured and laid out to mItemParent's bounds so its cache has the
                // item size, with a transparent background so the alpha blend shows through.
                View v = mCtrl.getView(position, mMode, selected == position, null, mItemParent);
                v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                v.layout(mItemParent.getLeft(), mItemParent.getTop(),
                        mItemParent.getRight(), mItemParent.getBottom());
                v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                v.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                v.buildDrawingCache();

                ViewEntry newViewEntry = new ViewEntry(v, position);
                if (DBG)
                    Log.d(TAG, String.format(
                            "obtainView: capacity = %d, views.size() = %d, position = %d",
                            capacity, views.size(), position));
                views.add(newViewEntry);

                return v;
            } else {
                ViewEntry farest = null;
                for (ViewEntry viewEntry : views) {
                    // Strict > keeps the earliest of equally far entries: with selected 4 and
                    // entries for 2, 3, 5 and 6 in that order, 2 is recycled.
                    if (farest == null ||
                            Math.abs(viewEntry.position - selected) > Math.abs(farest.position
                                    - selected)) {
                        farest = viewEntry;
                    }
                }
                // Only an empty store already at capacity, that is capacity 0, gets here.
                if (farest == null) {
                    return null;
                }
                // The old bitmap is released before the controller rebinds the view.
                farest.view.destroyDrawingCache();
                View v = mCtrl.getView(position, mMode, selected == position, farest.view,
                        mItemParent);
                farest.view = v;
                v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                v.layout(mItemParent.getLeft(), mItemParent.getTop(),
                        mItemParent.getRight(), mItemParent.getBottom());

                v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                v.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                v.buildDrawingCache();

                // The entry now belongs to the new position, so later lookups find it there.
                farest.position = position;
                return v;
            }
        }

        /**
         * Acts on the first cached entry for the position only; uncached positions are left for
         * obtainView. The destroyed cache is rebuilt by onDraw after the posted redraw.
         */
        public synchronized void refreshView(int position, boolean regain) {

            for (ViewEntry viewEntry : views) {
                if (viewEntry.position == position) {
                    viewEntry.view.destroyDrawingCache();
                    if (regain) {
                        // With regain the controller rebinds the entry's view, using mSelected to
                        // flag the selected item.
                        viewEntry.view = mCtrl.getView(position, mMode, mSelected == position,
                                viewEntry.view, mItemParent);
                        viewEntry.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                        viewEntry.view.layout(mItemParent.getLeft(), mItemParent.getTop(),
                                mItemParent.getRight(), mItemParent.getBottom());
                    }
                    postInvalidate();
                    if (DBG)
                        Log.d(TAG, String.format("viewsStore.refreshView(%d), with regain = %s",
                                position, String.valueOf(regain)));
                    return;
                }
            }

            if (DBG)
                Log.d(TAG, String.format("viewsStore.refreshView(%d), failed", position));
        }

        ViewStore(int c) {
            capacity = c;
        }
    }
}
