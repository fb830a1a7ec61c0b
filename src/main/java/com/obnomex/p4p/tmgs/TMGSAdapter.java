/*
 * RecyclerView adapter with sticky headers that lists the displayed items of a TMGSQuery response.
 * Each view type is a layout resource id, which onCreateViewHolder inflates directly. The host
 * fragment creates and binds the holders. Date separators act as sticky headers. Binding a
 * load-more item asks the fragment for the next page once per unique item id. Compact mode
 * switches items to compact layouts and drops the image layout.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.StickyHeaderRecyclerViewAdapter;

import java.util.List;

public class TMGSAdapter extends StickyHeaderRecyclerViewAdapter<TMGSItemViewHolder> {

    protected List<TMGSItem>    mItems;
    protected TMGSFragment      mHostFragment;
    protected int               mItemLayoutId;
    protected int               mItemCompactLayoutId;
    protected boolean           mCompactView;
    /**
     * Unique id of the last load-more item that triggered paging. Rebinding the same placeholder,
     * for example after scrolling, does not request the page again. It starts at 0.
     */
    protected long              mLastTriggeredLoadMoreItemId;

    public TMGSAdapter(TMGSFragment hostFragment){
        this(R.layout.p4p_tmgs_item, R.layout.p4p_tmgs_item_compact, hostFragment);
    }

    public TMGSAdapter(int itemLayoutId, int itemCompactLayoutId, TMGSFragment hostFragment){
        mHostFragment = hostFragment;
        mItemLayoutId = itemLayoutId;
        mItemCompactLayoutId = itemCompactLayoutId;

        // Stable ids come from each item's getUniqueId in getItemId.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder holder, int position) {
        TMGSItem item = mItems.get(position);
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE){
            // Only a load-more item with a new unique id triggers loading. Position is passed so
            // the fragment knows where the placeholder sits.
            if (item.getUniqueId() != mLastTriggeredLoadMoreItemId){
                mLastTriggeredLoadMoreItemId = item.getUniqueId();
                mHostFragment.onLoadMoreTriggered(position);
            }
        }

        // With no host fragment, the holder binds the item itself.
        if (mHostFragment != null)
            mHostFragment.onBindItemViewHolder(holder, item);
        else
            holder.setup(item);
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it can be inflated as is.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        return mHostFragment.createItemViewHolder(this, v, viewType);
    }

    public TMGSFragment getHostFragment() {
        return mHostFragment;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions past the list end get id 0 instead of throwing.
        if (position >= mItems.size())
            return 0l;

        return mItems.get(position).getUniqueId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mItems.size())
            return 0;

        TMGSItem item = mItems.get(position);
        // The image layout is used only for articles with an image URI outside compact mode. For
        // example, an ARTICLE with an image in compact mode gets mItemCompactLayoutId.
        switch (item.getType()){
            case ARTICLE: {
                if (item.getImageUri() != null && !mCompactView)
                    return R.layout.p4p_tmgs_img_item;
                else
                    return mCompactView ? mItemCompactLayoutId : mItemLayoutId;
            }
            case ARTICLE_BOOKMARK: {
                if (item.getImageUri() != null && !mCompactView)
                    return R.layout.p4p_tmgs_img_item;
                else
                    return mCompactView ? R.layout.p4p_tmgs_item_bm_av_compact : R.layout.p4p_tmgs_item_bm_av;
            }
            case PAGE_BOOKMARK: {
                return mCompactView ? R.layout.p4p_tmgs_item_bm_page_compact : R.layout.p4p_tmgs_item_bm_page;
            }
            case PAGE_CUT_BOOKMARK: {
                return mCompactView ? R.layout.p4p_tmgs_item_bm_cut_compact : R.layout.p4p_tmgs_item_bm_cut;
            }
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            default:
                return 0;
        }
    }

    @Override
    public boolean isStickyHeader(int position) {
        // Only date separators stay pinned as sticky headers.
        return mItems.get(position).getType() == TMGSItem.ItemType.DATE_SEPARATOR;
    }

    public void setCompactItemsMode(boolean compact){
        mCompactView = compact;
        // A full refresh is needed because the view type of every visible row may change.
        notifyDataSetChanged();

    }

    public void setDataSource(TMGSQuery query) {
        // A query without a response leaves a null list, which makes getItemCount return 0.
        mItems = (query.getReponse() != null) ? query.getReponse().getDisplayedItems() : null;
        notifyDataSetChanged();
    }
}
