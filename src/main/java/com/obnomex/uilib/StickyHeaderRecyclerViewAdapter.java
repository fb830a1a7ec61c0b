/*
 * Pins the header of the section at the top of a RecyclerView over the list, and pushes it up as
 * the next section header scrolls into it. Attaching the adapter adds a HeaderItemDecoration. On
 * each frame it finds the header for the topmost visible row, binds that header into a cached
 * off-screen holder, measures it and paints it in onDrawOver. A touch listener passes down events
 * that land on the painted header to that holder's view. The data observer and detaching both drop
 * the cached holders and the last bound header, so headers are rebound afterwards.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    protected RecyclerView mRecyclerView;
    protected StickyHeaderRecyclerViewAdapter<T>.HeaderItemDecoration mHeaderItemDecoration;
    /**
     * Off-screen header holders keyed by view type, so each header view type gets one holder that
     * is rebound as different positions need it.
     */
    protected SparseArray<T> mStickyHeadersCache;
    /**
     * Holder last bound for painting, with its adapter position in the next field; together they
     * let the decoration skip rebinding while the same header stays on top.
     */
    protected T mLastBoundStickyHeader;
    protected int mLastBoundStickyHeaderItemPosition;
    protected RecyclerView.AdapterDataObserver mDataObserver;

    /**
     * Walks backwards from itemPosition, counting itemPosition itself, to the nearest header and
     * returns -1 if none exists. Example: with headers at 0 and 5, item 7 checks 7 and 6, then
     * stops at 5. The cost grows with the distance to the header.
     */
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition;
        for (headerPosition = itemPosition; headerPosition >= 0 && !this.isStickyHeader(headerPosition); --headerPosition) {
            ;
        }
        return headerPosition;
    }

    public abstract boolean isStickyHeader(int position);

    public StickyHeaderRecyclerViewAdapter() {
        this.mStickyHeadersCache = new SparseArray<T>();
        // Only the whole-set onChanged is overridden, and the range callbacks keep their default
        // empty bodies, so the cache is cleared on notifyDataSetChanged but not on range
        // notifications.
        this.mDataObserver = new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                StickyHeaderRecyclerViewAdapter.this.mStickyHeadersCache.clear();
                StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader = null;
            }
        };
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The decoration's constructor registers its touch listener on the list, so each attach
        // adds one listener; onDetachedFromRecyclerView removes it.
        this.mHeaderItemDecoration = new StickyHeaderRecyclerViewAdapter<T>.HeaderItemDecoration(recyclerView);
        this.mRecyclerView = recyclerView;
        this.mRecyclerView.addItemDecoration(this.mHeaderItemDecoration);
        this.registerAdapterDataObserver(this.mDataObserver);
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(this.mHeaderItemDecoration);
        recyclerView.removeOnItemTouchListener(this.mHeaderItemDecoration.mTouchListener);
        this.mRecyclerView = null;
        // Cached holders were created with the old RecyclerView as parent, so they are dropped
        // along with the decoration.
        this.mStickyHeadersCache.clear();
        this.mLastBoundStickyHeader = null;
        this.unregisterAdapterDataObserver(this.mDataObserver);
    }

    public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
        private int mStickyHeaderHeight;
        /**
         * Bottom edge of the painted header in list coordinates; touches at or above it are routed
         * to the header.
         */
        private int mLastStickyHeaderBottom;
        private RecyclerView.OnItemTouchListener mTouchListener;

        public HeaderItemDecoration(RecyclerView recyclerView) {
            recyclerView.addOnItemTouchListener(this.mTouchListener = new RecyclerView.OnItemTouchListener() {
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                }

                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Only ACTION_DOWN is intercepted. After returning true, the rest of the
                    // gesture goes to this listener's empty onTouchEvent, so the header view
                    // receives only the down event and the list's own handling is bypassed for
                    // that gesture.
                    if (e.getActionMasked() == 0 && e.getY() <= (float) HeaderItemDecoration.this.mLastStickyHeaderBottom
                            && StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader != null) {
                        StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader.itemView.onTouchEvent(e);
                        return true;
                    } else {
                        return false;
                    }
                }

                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
        }

        /**
         * Runs after the children are drawn, so the header paints over the first rows.
         */
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            View topChild = parent.getChildAt(0);
            if (topChild == null) {
                return;
            }

            int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == -1) {
                return;
            }

            View currentHeader = this.getHeaderViewForItem(topChildPosition, parent);
            if (currentHeader != null) {
                // Measures and lays out before getBottom is read, because a holder view created
                // here is never laid out by the list itself.
                this.fixLayoutSize(parent, currentHeader);
                int contactPoint = currentHeader.getBottom();
                View childInContact = this.getChildInContact(parent, contactPoint);
                if (childInContact == null) {
                    return;
                }

                // Looks for a header row whose top lies between 0 and the pinned header's bottom;
                // if one is found, the pinned header is shifted up to sit just above it.
                View nextHeader = this.getStickyHeaderInContact(parent, contactPoint);
                int nextHeaderPosition = parent.getChildAdapterPosition(nextHeader);
                if (nextHeaderPosition >= 0 && StickyHeaderRecyclerViewAdapter.this.isStickyHeader(nextHeaderPosition)) {
                    this.moveHeader(c, currentHeader, nextHeader);
                } else {
                    this.drawHeader(c, currentHeader);
                }
            }

        }

        private void drawHeader(Canvas c, View header) {
            c.save();
            c.translate(0.0F, 0.0F);
            header.draw(c);
            c.restore();
        }

        private void moveHeader(Canvas c, View currentHeader, View nextHeader) {
            c.save();
            int top = nextHeader.getTop();
            // Example: a header 60 px tall with the next header's top at 40 translates by -20, so
            // the pinned bottom meets the next header and the touch area shrinks to 40.
            int translationY = top - currentHeader.getHeight();
            this.mLastStickyHeaderBottom = top;
            c.translate(0.0F, translationY);
            currentHeader.draw(c);
            c.restore();
        }

        private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
            int headerPosition = StickyHeaderRecyclerViewAdapter.this.getHeaderPositionForItem(itemPosition);
            if (headerPosition < 0) {
                return null;
            } else {
                // Reused while the top header position is unchanged; the data observer nulls this
                // field so a data change forces a rebind.
                if (StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader != null && StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeaderItemPosition == headerPosition) {
                    return StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader.itemView;
                }

                // The view type serves as the cache key, so headers that share a type share one
                // holder, which is rebound for each position.
                int layoutResId = StickyHeaderRecyclerViewAdapter.this.getItemViewType(headerPosition);
                T holder = StickyHeaderRecyclerViewAdapter.this.mStickyHeadersCache.get(layoutResId);
                if (holder == null) {
                    // Passes mRecyclerView as the parent, so this works only while the adapter is
                    // attached.
                    holder = StickyHeaderRecyclerViewAdapter.this.onCreateViewHolder(StickyHeaderRecyclerViewAdapter.this.mRecyclerView, layoutResId);
                    StickyHeaderRecyclerViewAdapter.this.mStickyHeadersCache.put(layoutResId, holder);
                }

                StickyHeaderRecyclerViewAdapter.this.onBindViewHolder(holder, headerPosition);
                StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeader = holder;
                StickyHeaderRecyclerViewAdapter.this.mLastBoundStickyHeaderItemPosition = headerPosition;
                return holder.itemView;
            }
        }

        private void fixLayoutSize(ViewGroup parent, View view) {
            // Width is forced to the list's width with EXACTLY, and height is left UNSPECIFIED so
            // the header takes its wanted height; getChildMeasureSpec then subtracts the list
            // padding and applies the header's layout params.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), 1073741824);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), 0);
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
            view.measure(childWidthSpec, childHeightSpec);
            this.mStickyHeaderHeight = view.getMeasuredHeight();
            // Resets the touch bottom to the full height on every frame; moveHeader lowers it
            // while a push is in progress.
            this.mLastStickyHeaderBottom = this.mStickyHeaderHeight;
            // Laid out at the origin, which is why drawHeader paints at the canvas top with no
            // offset.
            view.layout(0, 0, view.getMeasuredWidth(), this.mStickyHeaderHeight);
        }

        /**
         * Returns the first child whose top is at or above contactPoint and whose bottom is below
         * it; onDrawOver only checks that such a child exists.
         */
        private View getChildInContact(RecyclerView parent, int contactPoint) {
            View childInContact = null;

            for(int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                    childInContact = child;
                    break;
                }
            }

            return childInContact;
        }

        /**
         * Among children whose top lies in [0, parentContactPoint] and whose position is a header,
         * keeps the first found and replaces it only with a later one whose bottom is above the
         * current choice's top.
         */
        private View getStickyHeaderInContact(RecyclerView parent, int parentContactPoint) {
            View stickyHeader = null;

            for(int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                int adapterPos = -1;
                if (child.getTop() >= 0 && child.getTop() <= parentContactPoint && (adapterPos = parent.getChildAdapterPosition(child)) >= 0 && StickyHeaderRecyclerViewAdapter.this.isStickyHeader(adapterPos) && (stickyHeader == null || stickyHeader.getTop() > child.getBottom())) {
                    stickyHeader = child;
                }
            }

            return stickyHeader;
        }
    }
}
