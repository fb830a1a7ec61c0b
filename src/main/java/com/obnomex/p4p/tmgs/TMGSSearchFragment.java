/*
 * Runs the full-text search screen: onCreateView wires the phrase field, buttons, filter
 * controller and hits list, and almost every action or result ends in showState. showState
 * rebuilds all visibilities from mCurrQuery, mLoading and the typed phrase. Searches and topic
 * additions are TMGSQuery objects returned by TMGSManager. Their EV_QUERY_RESULT_SET_UPDATED
 * events are matched by reference to tell this screen's search, its pending add-topic request and
 * topic-list refreshes apart. onResume either runs the phrase passed as an argument or restores
 * the manager's last search, and the chosen filter is kept in a static field so later instances
 * start from it.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4plib.R;

/**
 * Full-text search across the archive: a phrase field, the filter buttons (dates, groups,
 * options) and the hits list with date headers and paging. Results arrive through
 * EV_QUERY_RESULT_SET_UPDATED (registered in onResume). A valid phrase that is not a topic yet
 * can be saved to the topic monitor.
 * Arguments: CALLED_TO_ADD_TOPIC (the screen was opened to add a topic; after adding it closes and
 * the topic monitor is shown) and PHRASE_TO_FILL_IN (searched right away).
 */
public class TMGSSearchFragment extends TMGSFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        CompoundButton.OnCheckedChangeListener, EvReceiver, TMGSFilterController.Callback {

    public static final String FRAGMENT_TAG = "TMGSSearchFragment";
    public static final String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";
    public static final String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";

    /**
     * Last filter chosen in the search; shared by all instances, so it survives the screen.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected View mRootView;
    protected EditText mPhraseEdit;
    /**
     * Any of these four may be absent from the layout; click wiring skips null ones, and showState
     * checks the add and clear buttons before use.
     */
    protected View mBackBtn, mSearchBtn, mClearBtn, mAddTopicBtn;
    protected TextView mHitsText;
    protected View mInfoText, mNoResultsText, mTopicHint, mProgress;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected SwitchCompat mHeadersOnlySwitch;
    protected TMGSFilterController mFilterController;

    /**
     * The query whose results are shown; result events are compared to it by reference, so once a
     * newer search replaces it, late events of the older one fall through to the other branches.
     */
    protected TMGSQuery mCurrQuery;
    /**
     * Set from addTopic until its result event; while it is non-null canAddTopic returns false, so
     * neither the button nor the hint can start a second request.
     */
    protected TMGSQuery mAddTopicQuery;
    /**
     * True from a request of mCurrQuery until its result event.
     */
    protected boolean mLoading = false;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);

        mPhraseEdit = mRootView.findViewById(R.id.tmgs_search_edit_text);
        mPhraseEdit.setOnEditorActionListener(this);
        // The add-topic and clear buttons follow the typed phrase.
        mPhraseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showState();
            }
        });

        mBackBtn = mRootView.findViewById(R.id.tmgs_search_back_btn);
        mSearchBtn = mRootView.findViewById(R.id.tmgs_search_btn);
        mClearBtn = mRootView.findViewById(R.id.tmgs_search_clear_btn);
        mAddTopicBtn = mRootView.findViewById(R.id.tmgs_search_add_topic_btn);
        // Null entries are skipped, so a layout without one of these buttons still works.
        for (View v : new View[]{mBackBtn, mSearchBtn, mClearBtn, mAddTopicBtn}) {
            if (v != null)
                v.setOnClickListener(this);
        }

        mHitsText = mRootView.findViewById(R.id.tmgs_search_hits_text);
        mInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);
        mTopicHint = mRootView.findViewById(R.id.tmgs_no_results_tm_hint);
        mProgress = mRootView.findViewById(R.id.tmgs_progress);
        if (mTopicHint != null)
            mTopicHint.setOnClickListener(this);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            // The adapter starts in the switch's current state because the listener only reports
            // later changes.
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }

        // Filter edits made through the controller come back through onFiltersChanged.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        // The first search of the run starts on the user's own region.
        if (mRunPersistedFilter == null)
            mRunPersistedFilter = new TMGSFilter.Builder().matchUsersSelectedGroups().build();
        // Each new screen starts from the run's static filter; onResume may then replace it with
        // the filter of a restored query.
        mFilterController.setFilter(mRunPersistedFilter, false);

        // With no query yet this shows the info text and hides progress, hit count and list.
        showState();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);

        Bundle args = getArguments();
        String phrase = (args != null) ? args.getString(ARG_PHRASE_TO_FILL_IN) : null;
        // Only a non-blank argument is searched; a blank one falls through to restoring the last
        // search.
        if (phrase != null && phrase.trim().length() > 0) {
            // Searched once; a later resume shows the results of this search.
            args.remove(ARG_PHRASE_TO_FILL_IN);
            mPhraseEdit.setText(phrase.trim());
            startSearch();
        } else {
            // A search of this screen that is still running keeps its progress; its result event
            // follows.
            TMGSQuery last = TMGSManager.get().getLastSearchQuery();
            // A last query that differs from the held one, including null, is adopted and counted
            // as not loading, so no progress bar shows for it.
            if (last != mCurrQuery) {
                mCurrQuery = last;
                mLoading = false;
            }
            if (mCurrQuery != null) {
                // A phrase the user already typed is not overwritten by the restored query's
                // phrase.
                if (mPhraseEdit.getText().length() == 0)
                    mPhraseEdit.setText(mCurrQuery.getPhrase());
                // The filter buttons are set from the restored query so they match the hits shown.
                if (mCurrQuery.getFilter() != null)
                    mFilterController.setFilter(mCurrQuery.getFilter(), false);
                mAdapter.setDataSource(mCurrQuery);
            }
        }
        showState();
    }

    protected boolean isCalledToAddTopic() {
        return getArguments() != null && getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC, false);
    }

    protected String getPhrase() {
        // Trimmed, so surrounding spaces affect neither validity, the topic lookup nor the search
        // sent.
        return mPhraseEdit.getText().toString().trim();
    }

    /**
     * Searches the phrase under the current filter; an invalid phrase gives a hint with the
     * allowed length, no network gives the app's message.
     */
    protected void startSearch() {
        // The keyboard is hidden even when the search is then refused.
        hideKeyboard();
        String phrase = getPhrase();
        if (!TMGSManager.get().isValidSearchTerm(phrase)) {
            TMGSAppCallback cb = TMGSManager.get().getAppCallback();
            Toast.makeText(getContext(), getString(R.string.p4p_tmgs_search_phrase_length_hint,
                    cb.getMinSearchPhraseLength(), cb.getMaxSearchPhraseLength()), Toast.LENGTH_SHORT).show();
            return;
        }
        // When this reports no network, the current query and loading state stay untouched.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
            return;

        // Replacing mCurrQuery at once means results of an earlier search that arrive later no
        // longer match and are ignored.
        mCurrQuery = TMGSManager.get().search(phrase, mFilterController.getCurrentFilter());
        // Set before showState so the progress shows and the no-results text stays hidden until
        // the result event clears it.
        mLoading = true;
        mAdapter.setDataSource(mCurrQuery);
        showState();
    }

    /**
     * The add-topic button is offered for a valid phrase that is no topic yet.
     */
    protected boolean canAddTopic() {
        String phrase = getPhrase();
        // False as well while an add request is pending or the topic monitor is not active; the
        // folder lookup uses the trimmed phrase.
        return TMGSManager.get().getAppCallback().isThemenMonitorActive()
                && TMGSManager.get().isValidSearchTerm(phrase)
                && TMGSManager.get().getTopicFolderByPhrase(phrase) == null
                && mAddTopicQuery == null;
    }

    /**
     * Shows the info text before the first search, the progress while a search runs, the hits
     * count and list for results, and the no-results text (with the topic hint) for none.
     */
    protected void showState() {
        if (mRootView == null)
            return;

        // The response is null until the query has an answer; hasItems counts the article items
        // that have arrived.
        TMGSQuery.Response resp = (mCurrQuery != null) ? mCurrQuery.getReponse() : null;
        boolean hasItems = resp != null && resp.getArticleItems().size() > 0;
        // After startSearch mLoading is true, so searched is false and the no-results text stays
        // hidden even with zero items until the result arrives.
        boolean searched = mCurrQuery != null && !mLoading;

        if (mProgress != null)
            mProgress.setVisibility(mLoading ? View.VISIBLE : View.GONE);

        if (mInfoText != null)
            mInfoText.setVisibility(mCurrQuery == null ? View.VISIBLE : View.GONE);
        if (mNoResultsText != null)
            mNoResultsText.setVisibility(searched && !hasItems ? View.VISIBLE : View.GONE);
        if (mTopicHint != null)
            mTopicHint.setVisibility(searched && !hasItems && canAddTopic() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the list's space in the layout.
        mRecycler.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);

        if (mHitsText != null) {
            if (hasItems) {
                // A negative total counts as unknown and the loaded item count is used; e.g. total
                // -1 with 20 items loaded reads as 20 hits, and 20 also picks the plural form.
                int total = resp.getTotalResults() >= 0 ? resp.getTotalResults() : resp.getArticleItems().size();
                mHitsText.setText(getResources().getQuantityString(R.plurals.p4p_tmgs_search_hits, total, total));
                mHitsText.setVisibility(View.VISIBLE);
            } else {
                mHitsText.setVisibility(View.GONE);
            }
        }

        if (mAddTopicBtn != null)
            mAddTopicBtn.setVisibility(canAddTopic() && (isCalledToAddTopic() || searched) ? View.VISIBLE : View.GONE);
        if (mClearBtn != null)
            mClearBtn.setVisibility(mPhraseEdit.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    protected void addTopic() {
        hideKeyboard();
        // canAddTopic is checked again here, so button and hint follow one rule, and a tap while a
        // request is pending does nothing.
        if (!canAddTopic())
            return;
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
            return;
        // The query is kept to recognise its result event; while it is set, showState hides the
        // add button and the hint.
        mAddTopicQuery = TMGSManager.get().addTopic(getPhrase());
        showState();
    }

    protected void onTopicAdded(TMGSQuery query) {
        // Cleared first so that after a failure canAddTopic can offer the button again.
        mAddTopicQuery = null;
        if (query.isSuccess()) {
            Toast.makeText(getContext(), R.string.p4p_tmgs_topic_added, Toast.LENGTH_SHORT).show();
            if (isCalledToAddTopic()) {
                TMGSAppCallback cb = TMGSManager.get().getAppCallback();
                // The screen is closed through the back handler before the topic monitor is shown,
                // and showState is skipped because the screen is leaving.
                cb.onSearchFragmentBackPressed(this, (P4PActivity) getActivity());
                cb.showTopicMonitorFragment();
                return;
            }
        }
        showState();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            hideKeyboard();
            TMGSManager.get().getAppCallback().onSearchFragmentBackPressed(this, (P4PActivity) getActivity());
        } else if (v == mSearchBtn) {
            startSearch();
        } else if (v == mClearBtn) {
            mPhraseEdit.setText("");
            showState();
        } else if (v == mAddTopicBtn || v == mTopicHint) {
            addTopic();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Enter key-down counts, so one key press does not search twice; returning true
        // consumes the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            startSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch)
            mAdapter.setCompactItemsMode(isChecked);
    }

    @Override
    public void hideKeyboard() {
        // Does nothing before the phrase field exists or when the fragment has no context.
        if (mPhraseEdit == null || getContext() == null)
            return;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mPhraseEdit.getWindowToken(), 0);
    }

    /**
     * Offline the previous filter comes back. Otherwise the filter is kept for the run and a
     * shown search is run again under it.
     */
    @Override
    public void onFiltersChanged(TMGSFilter currFilter) {
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            // In this offline case mRunPersistedFilter keeps its old value.
            if (mFilterController.getPreviousFilter() != null)
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            return;
        }
        // Stored in the static so later instances of the screen start from it.
        mRunPersistedFilter = currFilter;
        // A shown search is rerun only while the field still holds a valid phrase; otherwise the
        // new filter applies to the next search.
        if (mCurrQuery != null && TMGSManager.get().isValidSearchTerm(getPhrase()))
            startSearch();
    }

    @Override
    public void onLoadMoreTriggered(int pageNo) {
        if (mCurrQuery == null)
            return;
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
            return;
        // The query fetches its next subset itself; the result event for mCurrQuery clears
        // mLoading and refreshes the list.
        mLoading = true;
        mCurrQuery.loadNextSubset();
    }

    @Override
    public boolean uiEvent(String eventName, Object obj) {
        // Returns true for every event once handling is allowed, even for events that match no
        // branch.
        if (!canHandleUIEvent())
            return false;

        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) obj;
            if (query == mCurrQuery) {
                mLoading = false;
                mAdapter.setDataSource(query);
                showState();
            } else if (query == mAddTopicQuery) {
                onTopicAdded(query);
            } else if (query.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_LIST) {
                showState();
            }
        }
        return true;
    }
}
