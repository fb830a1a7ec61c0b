/*
 * Base for the list fragments: it holds the delete-mode flag and the set of items marked for
 * deletion, and passes article and bookmark clicks to the app callback through `TMGSManager`.
 * After a reload, `updateMarkedItems` swaps the marked set over to the new item instances by
 * matching unique ids.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;
import java.util.List;

public abstract class TMGSFragment extends P4PFragment {

    /**
     * Membership uses the items' `equals`, so after the list is rebuilt the set must hold the new
     * instances; `updateMarkedItems` does that.
     */
    protected HashSet<TMGSItem> mMarkedForDelete = new HashSet<>();
    protected boolean mDeleteModeActive = false;


    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        return new TMGSItemViewHolder(adapter, itemView, viewType);
    }

    public boolean isDeleteModeActive() {
        return mDeleteModeActive;
    }

    public abstract void onLoadMoreTriggered(int pageNo);

    public boolean itemMarkedForDelete(TMGSItem item) {
        // Marks persist while delete mode is off, but they report false until delete mode is
        // active.
        return mDeleteModeActive && mMarkedForDelete.contains(item);
    }

    public void onArticleClicked(TMGSArticle article) {
        TMGSManager.get().getAppCallback().articleClicked(this, article);
    }

    public void onBindItemViewHolder(TMGSItemViewHolder holder, TMGSItem item) {
        if (holder != null) {
            holder.setup(item);
        }
    }

    public void onBookmarkClicked(TMGSBookmark bookmark) {
        TMGSManager.get().getAppCallback().onBookmarkClicked(this, bookmark);
    }

    public synchronized void setItemMarkedForDelete(TMGSItem item, boolean marked) {
        if (marked)
            mMarkedForDelete.add(item);
        else
            mMarkedForDelete.remove(item);
    }

    /**
     * Re-marks the given items whose unique ids match previously marked ones.
     *
     * @return true if there were marked items, false otherwise
     */
    protected synchronized boolean updateMarkedItems(List<TMGSItem> ids) {
        if (mMarkedForDelete == null || mMarkedForDelete.size() <= 0)
            return false;
        // The old set is copied before clearing because the new marks are rebuilt from it. Items
        // missing from the new list lose their mark.
        HashSet<TMGSItem> oldSet = new HashSet<>(mMarkedForDelete);
        mMarkedForDelete.clear();
        for (TMGSItem item : ids) {
            for (TMGSItem oldItem : oldSet) {
                if (oldItem.getUniqueId() == item.getUniqueId()) {
                    mMarkedForDelete.add(item);
                    break;
                }
            }

        }
        // True whenever marks existed before, even if none of them matched the new list.
        return true;
    }


}
