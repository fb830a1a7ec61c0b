/*
 * Runs the topic monitor screen: a horizontal strip of topic chips drawn from a copy of the
 * manager's folders, and a hits list for the current topic-monitor query. onResume shows the last
 * stored result straight away, then reloadContent asks TMGSManager for a fresh query under the
 * current filter. The matching result event refreshes the folder copy and the list, and showState
 * sets every visibility from the folders, mLoading and the response. Tapping a chip flips that
 * folder's active flag and reloads. Deleting goes through a confirmation dialog and a delete query
 * whose result event leads to another reload.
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

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic monitor ("Themenagent"): the saved topics with their new hits, and the hits of the active
 * topics under the filter. Tapping a topic switches it on or off, its delete button removes it
 * after a confirmation, the add button opens the search to add a topic. Results arrive through
 * EV_QUERY_RESULT_SET_UPDATED (registered in onResume).
 */
public class TMGSTopicMonitorFragment extends TMGSFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        EvReceiver, TMGSFilterController.Callback {

    public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";

    /**
     * Last filter chosen in the topic monitor; shared by all instances.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected View mRootView;
    protected View mAddTopicBtn;
    protected View mEmptyText, mNoResultsText, mProgress;
    protected RecyclerView mFoldersRecycler;
    protected FoldersAdapter mFoldersAdapter;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected SwitchCompat mHeadersOnlySwitch;
    protected TMGSFilterController mFilterController;

    /**
     * A new ArrayList replaced on resume and on relevant result events; it holds the folder
     * objects getTopicFolders returned, and the chip adapter reads it by position.
     */
    protected List<TMGSTopicFolder> mFolders = new ArrayList<>();
    /**
     * Result events are matched to this query by reference; each reload replaces it, so events of
     * an older load are ignored.
     */
    protected TMGSQuery mCurrQuery;
    /**
     * Pending delete request from the dialog, cleared when its result event arrives.
     */
    protected TMGSQuery mDeleteQuery;
    /**
     * True from reloadContent until the result event for mCurrQuery; paging does not set it.
     */
    protected boolean mLoading = false;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);

        mAddTopicBtn = mRootView.findViewById(R.id.tmgs_tm_add_topic_btn);
        // Unlike the optional views, this button and both recyclers are used without null checks,
        // so the layout must provide them.
        mAddTopicBtn.setOnClickListener(this);

        mEmptyText = mRootView.findViewById(R.id.tmgs_tm_empty_text);
        mNoResultsText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);
        mProgress = mRootView.findViewById(R.id.tmgs_progress);

        mFoldersRecycler = mRootView.findViewById(R.id.tmgs_tm_folders_recycler);
        mFoldersRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mFoldersAdapter = new FoldersAdapter();
        mFoldersRecycler.setAdapter(mFoldersAdapter);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }

        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        // The first visit of the run starts with a filter built with no Builder options.
        if (mRunPersistedFilter == null)
            mRunPersistedFilter = new TMGSFilter.Builder().build();
        mFilterController.setFilter(mRunPersistedFilter, false);

        // No showState here; onResume reaches it through reloadContent.
        return mRootView;
    }

    /**
     * Shows the last result at once and loads the hits again, so new hits appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);

        mFolders = new ArrayList<>(TMGSManager.get().getTopicFolders());
        mFoldersAdapter.notifyDataSetChanged();

        TMGSQuery last = TMGSManager.get().getLastTopicMonitorQuery();
        // Only a stored query that already has a response is adopted, so its hits show while the
        // reload runs.
        if (last != null && last.getReponse() != null) {
            mCurrQuery = last;
            mAdapter.setDataSource(last);
        }
        reloadContent();
    }

    protected void reloadContent() {
        // Offline, whatever is held is shown and mLoading keeps its value.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            showState();
            return;
        }
        // Replacing mCurrQuery makes events of an earlier load stop matching.
        mCurrQuery = TMGSManager.get().loadTopicMonitor(mFilterController.getCurrentFilter());
        mLoading = true;
        showState();
    }

    protected void showState() {
        if (mRootView == null)
            return;

        TMGSQuery.Response resp = (mCurrQuery != null) ? mCurrQuery.getReponse() : null;
        boolean hasItems = resp != null && resp.getArticleItems().size() > 0;
        // While loading, the empty text is held back because the folder list is re-read with the
        // result.
        boolean noTopics = mFolders.isEmpty() && !mLoading;

        if (mProgress != null)
            mProgress.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        if (mEmptyText != null)
            mEmptyText.setVisibility(noTopics ? View.VISIBLE : View.GONE);
        if (mNoResultsText != null)
            mNoResultsText.setVisibility(!noTopics && !mLoading && !hasItems ? View.VISIBLE : View.GONE);
        mFoldersRecycler.setVisibility(mFolders.isEmpty() ? View.GONE : View.VISIBLE);
        mRecycler.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);
        if (mHeadersOnlySwitch != null)
            mHeadersOnlySwitch.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    /**
     * A phrase longer than the callback's limit is cut and ends with "…".
     */
    protected String getDisplayedPhrase(TMGSTopicFolder folder) {
        String phrase = folder.getCleanPhrase();
        int max = TMGSManager.get().getAppCallback().getMaxTopicDisplayedCharCount();
        // A max of 1 or less turns cutting off; e.g. max 10 and "Bundestagswahl" (14 chars) gives
        // the first 9 chars plus the ellipsis, "Bundestag…", 10 chars in all.
        if (max > 1 && phrase.length() > max)
            phrase = phrase.substring(0, max - 1) + "\u2026";
        return phrase;
    }

    protected void toggleFolder(TMGSTopicFolder folder) {
        // Only the local flag changes here; the chips are redrawn and a new load is requested at
        // once.
        folder.setActive(!folder.isActive());
        mFoldersAdapter.notifyDataSetChanged();
        reloadContent();
    }

    protected void confirmDeleteFolder(final TMGSTopicFolder folder) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.p4p_tmgs_tm_delete_confirm_msg, folder.getCleanPhrase()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline, the dialog closes with nothing deleted.
                        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
                            return;
                        // The outcome is handled in uiEvent when this query's result event
                        // arrives.
                        mDeleteQuery = TMGSManager.get().deleteTopic(folder);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v == mAddTopicBtn)
            TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch)
            mAdapter.setCompactItemsMode(isChecked);
    }

    /**
     * The screen has no text field, so there is no keyboard to hide.
     */
    @Override
    public void hideKeyboard() {
    }

    @Override
    public void onFiltersChanged(TMGSFilter currFilter) {
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null)
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            return;
        }
        // Kept in this screen's own static, separate from the search screen's filter.
        mRunPersistedFilter = currFilter;
        reloadContent();
    }

    @Override
    public void onLoadMoreTriggered(int pageNo) {
        if (mCurrQuery == null)
            return;
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
            return;
        // mLoading is left as it is, so paging shows no progress bar; the result event for
        // mCurrQuery updates the list.
        mCurrQuery.loadNextSubset();
    }

    @Override
    public boolean uiEvent(String eventName, Object obj) {
        if (!canHandleUIEvent())
            return false;

        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) obj;
            if (query == mCurrQuery) {
                mLoading = false;
                // The folders are re-read with every result, so the chips show the counts the
                // manager now holds.
                mFolders = new ArrayList<>(TMGSManager.get().getTopicFolders());
                mFoldersAdapter.notifyDataSetChanged();
                mAdapter.setDataSource(query);
                showState();
            } else if (query == mDeleteQuery) {
                // The manager already holds the remaining folders; the hits follow them.
                mDeleteQuery = null;
                mFolders = new ArrayList<>(TMGSManager.get().getTopicFolders());
                mFoldersAdapter.notifyDataSetChanged();
                reloadContent();
            } else if (query.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_LIST) {
                mFolders = new ArrayList<>(TMGSManager.get().getTopicFolders());
                mFoldersAdapter.notifyDataSetChanged();
                showState();
            }
        }
        return true;
    }

    /**
     * Binds by position from mFolders; every replacement of that list is followed by
     * notifyDataSetChanged.
     */
    protected class FoldersAdapter extends RecyclerView.Adapter<FolderViewHolder> {

        @NonNull
        @Override
        public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.p4p_tmgs_topic_folder_item, parent, false);
            return new FolderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
            holder.setFolder(mFolders.get(position));
        }

        @Override
        public int getItemCount() {
            return mFolders.size();
        }
    }

    /**
     * A topic chip: phrase, new hits badge and delete button; the activated state shows an active
     * topic.
     */
    protected class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Null until the first bind; clicks before that are ignored.
         */
        protected TMGSTopicFolder mFolder;
        protected TextView mPhraseText, mNewHitsText;
        protected View mDeleteBtn;

        public FolderViewHolder(View itemView) {
            super(itemView);
            mPhraseText = itemView.findViewById(R.id.tmgs_tm_folder_phrase);
            mNewHitsText = itemView.findViewById(R.id.tmgs_tm_folder_new_hits);
            mDeleteBtn = itemView.findViewById(R.id.tmgs_tm_folder_delete_btn);
            itemView.setOnClickListener(this);
            // The item and its delete button share one handler that tells them apart by the view
            // clicked.
            mDeleteBtn.setOnClickListener(this);
        }

        public void setFolder(TMGSTopicFolder folder) {
            mFolder = folder;
            mPhraseText.setText(getDisplayedPhrase(folder));
            // The badge only shows for a positive count; zero hides it.
            if (folder.getNewHitsCount() > 0) {
                mNewHitsText.setText(Integer.toString(folder.getNewHitsCount()));
                mNewHitsText.setVisibility(View.VISIBLE);
            } else {
                mNewHitsText.setVisibility(View.GONE);
            }
            // An inactive folder draws the chip in its non-activated state.
            itemView.setActivated(folder.isActive());
        }

        @Override
        public void onClick(View v) {
            if (mFolder == null)
                return;
            if (v == mDeleteBtn)
                confirmDeleteFolder(mFolder);
            else
                toggleFolder(mFolder);
        }
    }
}
