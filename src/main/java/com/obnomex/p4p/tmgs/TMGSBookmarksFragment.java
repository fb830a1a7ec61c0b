/*
 * Shows the user's bookmarked articles in a filterable list and lets the user select and delete
 * bookmarks in bulk. A filter change from TMGSFilterController calls reloadContent, which starts a
 * bookmarks query; uiEvent receives the result through the EV_QUERY_RESULT_SET_UPDATED event,
 * hands the query to the TMGSAdapter and recomputes the empty or no-results state. The active
 * filter is kept in a static field, so a new fragment instance starts with the last filter used.
 * Delete mode swaps the filter buttons for select-all, confirm and cancel buttons and tracks the
 * marked items until they are deleted or the mode is cancelled.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

public class TMGSBookmarksFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback {

    public static final String FRAGMENT_TAG = "TMGSBookmarksFragment";
    /**
     * Static, so it outlives the fragment: seeded from the default bookmarks filter on first view
     * creation, replaced on each online filter change, and replaced in onResume by the filter of
     * the last query's response.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected View mRootView;
    protected TMGSFilterController mFilterController;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar;
    protected View mTopSeparator;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected View mDeleteActivate;
    protected TextView mDeleteMarkAll;
    protected View mDeleteConfirm;
    protected View mDeleteCancel;
    protected TMGSQuery mCurrQuery;
    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected long mLastReloadRequestTimestampMillis = 0;

    /**
     * Builds the bookmarks query from the controller's current filter, records its timestamp and
     * starts loading it; the result arrives asynchronously in uiEvent, which accepts only queries
     * of type BOOKMARKS_ORGANIZE.
     */
    private void reloadContent() {
        TMGSQuery pQuery = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = pQuery.getTimestampMillis();
        pQuery.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    /**
     * Bounds the filter controller's choices to the app's default bookmarks filter: its start date
     * becomes the earliest searchable date and its PDF groups become the searchable groups.
     */
    class BookmarksFilterDataProvider extends DefaultTMGSFilterControllerDataProvider {
        /**
         * @return minSearchDate
         */
        @Override
        public Date getMinSearchDate() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }
        @Override
        public List getSearchablePdfGroups() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }
    }

    protected TMGSFilterControllerDataProvider createDataProvider() {
        return new BookmarksFilterDataProvider();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter is created before the headers switch below sets its compact mode.
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);
        mAdapter = new TMGSAdapter(this);
        mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // Only the first view creation with a manager present seeds the static filter; later
        // instances reuse the last stored filter. With no manager, setFilter receives null.
        if (mRunPersistedFilter == null && TMGSManager.get() != null) {
            mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();
        }
        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The headers-only switch is optional in the layout; without it the adapter always shows
        // full items.
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        this.mDeleteActivate = this.mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        this.mDeleteActivate.setOnClickListener(this);

        // Delete-mode buttons start INVISIBLE rather than GONE, so they keep their layout space
        // while the filter buttons are shown.
        this.mDeleteMarkAll = this.mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        this.mDeleteMarkAll.setOnClickListener(this);
        this.mDeleteMarkAll.setVisibility(View.INVISIBLE);
        this.mDeleteCancel = this.mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        this.mDeleteCancel.setOnClickListener(this);
        this.mDeleteCancel.setVisibility(View.INVISIBLE);
        this.mDeleteConfirm = this.mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        this.mDeleteConfirm.setOnClickListener(this);
        this.mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
        if (buttonView == this.mHeadersOnlySwitch) {
            this.mAdapter.setCompactItemsMode(newState);
        }
    }

    @Override
    public void onClick(View v) {
        // Entering delete mode hides the four filter buttons, shows the delete-mode buttons and
        // starts with no marks, so confirm stays disabled until an item is marked.
        if (v == this.mDeleteActivate) {
            mDeleteModeActive = true;
            viewINVISIBLE(this.mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            viewVISIBLE(this.mDeleteMarkAll, this.mDeleteConfirm, this.mDeleteCancel);
            this.mDeleteConfirm.setEnabled(false);
            this.mMarkedForDelete.clear();
        } else if (v == this.mDeleteMarkAll) {
            // Toggles between marking and clearing all: with 5 loaded items and 5 or more marked,
            // the marks are cleared; with 3 marked, all 5 items are added.
            if (this.mCurrQuery != null && this.mCurrQuery.getReponse() != null
                    && this.mCurrQuery.getReponse().getArticleItems() != null
                    && this.mCurrQuery.getReponse().getArticleItems().size() <= this.mMarkedForDelete.size()) {
                this.mMarkedForDelete.clear();
            } else {
                this.mMarkedForDelete.addAll(this.mCurrQuery.getReponse().getArticleItems());
            }
        } else if (v == this.mDeleteCancel) {
            // Cancel and confirm return early: deactivateDeleteMode already refreshes the list,
            // and confirm acts only once the dialog's yes button is pressed; choosing no keeps the
            // current marks.
            deactivateDeleteMode();
            return;
        } else if (v == this.mDeleteConfirm) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            b.setNegativeButton(R.string.no, null);
            b.create().show();
            return;
        } else {
            return;
        }
        // Reached only after entering delete mode or toggling select-all, so the list redraws with
        // the new marks and the buttons follow them.
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    /**
     * Confirm is enabled only with at least one mark. The toggle reads select-all while fewer
     * items are marked than are loaded (2 of 5) and unselect-all once all are marked. With no
     * loaded items, confirm is disabled and the label is select-all.
     */
    protected void updateDeleteModeBtns() {
        if (this.mCurrQuery == null || this.mCurrQuery.getReponse() == null
                || this.mCurrQuery.getReponse().getArticleItems() == null) {
            this.mDeleteConfirm.setEnabled(false);
            this.mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            return;
        }
        this.mDeleteConfirm.setEnabled(this.mMarkedForDelete.size() > 0);
        this.mDeleteMarkAll.setText((this.mMarkedForDelete.size() < this.mCurrQuery.getReponse().getArticleItems().size())
            ? R.string.p4p_tmgs_select_all_issues
            : R.string.p4p_tmgs_unselect_all_issues
        );
    }

    protected synchronized void deactivateDeleteMode() {
        this.mDeleteModeActive = false;
        mMarkedForDelete.clear();
        viewINVISIBLE(this.mDeleteMarkAll, this.mDeleteConfirm, this.mDeleteCancel);
        viewVISIBLE(this.mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Without network the controller is rolled back to its previous filter and nothing reloads; if
     * there is no previous filter, the new filter stays in the controller but is neither stored
     * nor loaded. With network the filter is stored statically before the reload, so it carries
     * over to the next fragment instance.
     */
    @Override
    public void onFiltersChanged(TMGSFilter newFilter) {
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()){
            //handle previous filter
            if(mFilterController.getPreviousFilter() != null){
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
                return;
            }
        }else{
            mRunPersistedFilter = newFilter;
            reloadContent();
        }
    }

    /**
     * Paging is ignored when no query is loaded or the network is unavailable; otherwise the
     * current query fetches its next subset.
     */
    @Override
    public void onLoadMoreTriggered(int curPageNumber) {
        if(mCurrQuery == null) return;
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) return;
        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        // The manager's last bookmarks query is reused, so a recreated view shows earlier results
        // without starting a reload.
        mCurrQuery = (TMGSManager.get() != null) ? TMGSManager.get().getLastBookmarksQuery() : null;
        if (mCurrQuery != null && mCurrQuery.getReponse() != null) {
            // Emptiness is judged by the stored bookmarks, not by the query result: no bookmarks
            // at all gives the empty state, while bookmarks with no matches gives the no-results
            // state inside setEmptyState.
            setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);
            TMGSFilter pFilter = mCurrQuery.getReponse().getFilter();
            // The filter saved in the response goes to both the static store and the controller,
            // so the UI shows the filter that the displayed results belong to.
            if (pFilter != null) {
                //update store
                mRunPersistedFilter = pFilter;
                //update UI
                mFilterController.setFilter(mRunPersistedFilter, false);
            }
        } else {
            setEmptyState(true);
        }
        //handle BM
        if(TMGSManager.get() != null){
            // Bookmarks are saved and synced on every resume. The scroll lock is obtained after
            // the setEmptyState call above, so on the first resume that call finds no lock to
            // apply.
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();
            if(TMGSManager.get().getAppCallback().isSmartphone()) {
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) this.mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }
    }

    /**
     * True means no bookmarks exist, so the list and filter options are hidden. False with no
     * query items shows the no-results text and keeps the options visible so the filter can be
     * changed. False with items shows the list. The app bar scroll is locked in the first two
     * cases and unlocked in the third.
     */
    public void setEmptyState(boolean isInEmptyState) {
        if (isInEmptyState) {
            viewGONE(this.mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(this.mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(this.mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(this.mRootView, R.id.tmgs_no_results_tm_hint);
            this.mEmptyInfoText.setVisibility(View.GONE);
            this.mRecycler.setVisibility(View.INVISIBLE);
            // The switch bar and separator may be absent from the layout, so they are
            // null-checked; the headers switch is touched only inside the switch-bar check.
            if (mSmSwitchBar != null) {
                this.mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            if(this.mTopSeparator != null) {
                this.mTopSeparator.setVisibility(View.INVISIBLE);
            }
            if(mAppBarScrollLock != null) {
                mAppBarScrollLock.lockScrolling(true, true);
            }
        } else {
            if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {
                this.mEmptyInfoText.setVisibility(View.GONE);
                if (mSmSwitchBar != null) {
                    this.mSmSwitchBar.setVisibility(View.GONE);
                    this.mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                viewINVISIBLE(this.mRootView, R.id.tmgs_no_results_tm_hint);
                viewVISIBLE(this.mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(this.mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                viewVISIBLE(this.mRootView, R.id.p4p_tmgs_options_container);
                viewINVISIBLE(this.mRootView, R.id.tmgs_no_results_tm_hint);
                if(mAppBarScrollLock != null) {
                    mAppBarScrollLock.lockScrolling(true, true);
                }
            } else {
                viewVISIBLE(this.mRootView, R.id.p4p_tmgs_options_container);
                viewGONE(this.mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(this.mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                this.mEmptyInfoText.setVisibility(View.INVISIBLE);
                this.mRecycler.setVisibility(View.VISIBLE);
                if (mSmSwitchBar != null) {
                    this.mSmSwitchBar.setVisibility(View.VISIBLE);
                    this.mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if(this.mTopSeparator != null) {
                    this.mTopSeparator.setVisibility(View.VISIBLE);
                }
                if(mAppBarScrollLock != null){
                    mAppBarScrollLock.lockScrolling(false, true);
                }
            }
        }
    }

    /**
     * After the inherited handling, the list redraws and the confirm and select-all buttons are
     * recomputed.
     */
    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean isChecked) {
        super.setItemMarkedForDelete(item, isChecked);
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    @Override
    public boolean uiEvent(String eventName, Object obj) {
        // Returns false to decline the event when the fragment cannot handle UI events; once
        // handling is allowed, every event returns true, handled or not.
        if (!canHandleUIEvent()) {
            return false;
        }
        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery pQuery = (TMGSQuery) obj;
            if(pQuery.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
                if(pQuery.isSuccess() && pQuery.getReponse() != null) {
                    this.mCurrQuery = pQuery;
                    this.mAdapter.setDataSource(pQuery);
                    // updateMarkedItems receives the new items; only when it returns true are the
                    // delete buttons recomputed.
                    if(updateMarkedItems(this.mCurrQuery.getReponse().getArticleItems())) {
                        updateDeleteModeBtns();
                    }
                    setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
                }else{
                    //restore previous filter on controller
                    if (this.mCurrQuery != null) {
                        // On failure the controller is rolled back to the current query's filter,
                        // using the query's own filter first and its response's filter as the
                        // fallback; with no current query, nothing is restored.
                        TMGSFilter pFilter = this.mCurrQuery.getFilter();
                        if (pFilter == null && this.mCurrQuery.getReponse() != null) {
                            pFilter = this.mCurrQuery.getReponse().getFilter();
                        }
                        if(pFilter != null) {
                            mFilterController.setFilter(pFilter, false);
                        }
                    }
                }
            }
        }
        return true;
    }
}
