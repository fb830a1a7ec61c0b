/*
 * Abstract base that an app extends to feed the topic-monitor and search library with its data,
 * settings and navigation. Subclasses supply searchable groups, downloaded issues, access rules,
 * place ranges and ids through the abstract methods, while the final getters here build each
 * result once and hold it in a cache field until destroyCache() clears them all. Accessible
 * documents are derived from the searchable groups filtered by isIssueAccessible(PdfDocument),
 * then indexed by id; the search date bounds scan both downloaded issues and group documents. The
 * show methods swap bookmarks, search and topic monitor fragments into a container, reusing tagged
 * instances or creating them through a lazily built fragment factory.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

// Abstract class used for providing app specific data and settings to the library

public abstract class TMGSAppCallback {

    /**
     * Bookmark IO is only handed out here and is assigned by subclasses; the fragment factory is
     * built lazily by getFragmentFactory(), and both survive destroyCache().
     */
    protected TMGSBookmarksIO mBookmarksIO;
    protected TMGSFragmentFactory mFragmentFactory;

    /**
     * Set by appSessionStarted() and cleared by appSessionEnded(); isAppSessionStarted() also
     * reports true while GlobalAppMonitor says the app is active.
     */
    private boolean mAppSessionStarted = false;


    // Cache fields
    protected List<PdfGroup> mSearchablePdfGroupsCache;
    /**
     * Place ranges keyed by the TMGSQuery.TYPE ordinal, filled one type at a time by
     * getPdfPlaceRanges().
     */
    protected SparseArray<JSONArray> mPdfGroupRangesCache;
    protected List<PdfDocument> mAccessibleIssuesCache;
    /**
     * Id index over mAccessibleIssuesCache; destroyCache() clears both together so the index never
     * outlives the list it was built from.
     */
    protected SparseArray<PdfDocument> mAccessibleIssuesByIdCache;
    protected List<PdfDocument> mDownloadedIssuesCache;
    /**
     * Day bounds over all known issue release dates; null means not computed yet.
     */
    protected Date mCurrMaxSearchDateCache, mCurrMinSearchDateCache;

    /**
     * Generated once via genSearchablePdfGroups(); a null result leaves the field null, so
     * generation runs again on the next call.
     */
    public final List<PdfGroup> getSearchablePdfGroups() {
        if(mSearchablePdfGroupsCache == null)
            mSearchablePdfGroupsCache = genSearchablePdfGroups();

        return mSearchablePdfGroupsCache; 
    }

    public boolean isThemenMonitorActive() { return true; }

    /**
     * Uses the id index built from accessible documents, so a first call can trigger generation of
     * the groups, the accessible list and the index in turn; a null index or an unknown id gives
     * false.
     */
    public boolean isIssueAccessible(final int issueId) {
        final SparseArray<PdfDocument> allIssues = getAccessibleDocumentsById();
        return (allIssues == null)? false : (allIssues.get(issueId) != null);
    }
    
    /**
     * genAccessibleDocuments() filters with this method, so its answers shape every
     * accessible-document cache.
     */
    public abstract boolean isIssueAccessible(final PdfDocument issue); 

    // 1. Abstract methods
    protected abstract List<PdfGroup> genSearchablePdfGroups();

    public abstract String getAppId();
    public abstract String getSsoid();

    public abstract void loadImage(final Activity activity, final String url, final String urlFallback, final ImageView imageView);
    public abstract void loadImage(final Fragment fragment, final String url, final String urlFallback, final ImageView imageView);

    public abstract boolean onBookmarkClicked(final P4PFragment fragment, final TMGSBookmark bookmark);
    public abstract boolean articleClicked(final P4PFragment sourceFragment, TMGSArticle article);

    // 2. Show methods
    public void showBookmarksFragment(P4PActivity activity, int container) {
        // A null activity makes this a no-op.
        if(activity == null)
            return;

        Fragment frag = activity.getSupportFragmentManager().findFragmentById(container);
        // Replaces only when the container holds something other than a bookmarks fragment, so
        // repeated calls don't recreate it; the tag lets getBookmarksFragment() find and reuse the
        // instance later.
        if (!(frag instanceof TMGSBookmarksFragment))
            activity.getSupportFragmentManager().beginTransaction().replace(container, getBookmarksFragment(activity), "TMGSBookmarksFragment").commit();
    }

    public void showBookmarksFragment(P4PActivity activity, Fragment parent, int container) {
        if(parent == null)
            return;

        // Nested variant: the transaction runs on the parent's child manager, so the fragment
        // lives inside the parent.
        FragmentManager fm = parent.getChildFragmentManager();
        final Fragment existingFragment = fm.findFragmentById(container);
        if (!(existingFragment instanceof TMGSBookmarksFragment))
            fm.beginTransaction().replace(container, getBookmarksFragment(activity), "TMGSBookmarksFragment").commit();
    }

    public void showSearchFragment() {
        showSearchFragment(App.get().getCurrActivity(), getLayoutFullscreenContainer(), false, null);
    }

    // When user add topic
    public void showSearchFragmentToAddTopic(String phrase) {
        // Clears the stored last query before opening the search screen in add-topic mode.
        TMGSManager.get().resetLastSearchQuery();
        showSearchFragment(App.get().getCurrActivity(), getLayoutFullscreenContainer(), true, phrase);
    }

    public void showSearchFragment(P4PActivity activity, int container, boolean calledOnAddTopic, String phrase) {
        if(activity == null)
            return;

        Fragment frag = activity.getSupportFragmentManager().findFragmentById(container);
        if (!(frag instanceof TMGSSearchFragment)) {
            Fragment searchFrag = getSearchFragment(activity);
            Bundle bundle = new Bundle();
            bundle.putBoolean("CALLED_TO_ADD_TOPIC", calledOnAddTopic);
            if(phrase != null)
                bundle.putString("PHRASE_TO_FILL_IN", phrase);

            searchFrag.setArguments(bundle);
            activity.getSupportFragmentManager().beginTransaction().replace(container,
                    searchFrag, "TMGSSearchFragment").commit();
        }
        else {
            // When a search fragment is already shown, only its add-topic flag is updated; the
            // phrase argument is left as it was and the fragment is not replaced.
            frag.getArguments().putBoolean("CALLED_TO_ADD_TOPIC", calledOnAddTopic);
        }
    }

    public void onSearchFragmentBackPressed(TMGSSearchFragment searchFragment, P4PActivity activity) {
        // commitAllowingStateLoss lets the removal go through even after the activity saved its
        // state, where commit() would throw; the change can be lost if that state is later
        // restored.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(searchFragment).commitAllowingStateLoss();
    }

    public void showTopicMonitorFragment() {
        showTopicMonitorFragment(App.get().getCurrActivity(), getLayoutMainContainer());
    }

    public void showTopicMonitorFragment(P4PActivity activity, int container) {
        showTopicMonitorFragment(activity, container, false);
    }

    // Replaces the container content with the topic monitor fragment, optionally adding it to the back stack
    public void showTopicMonitorFragment(P4PActivity activity, int container, boolean addToBackStack) {
        if(activity == null)
            return;
        Fragment frag = activity.getSupportFragmentManager().findFragmentById(container);
        if (!(frag instanceof TMGSTopicMonitorFragment)) {
            FragmentTransaction fragmentTransaction = null;
            // With the back stack, back navigation restores the container's previous content;
            // without it the replacement is final.
            if (addToBackStack)
                fragmentTransaction = activity.getSupportFragmentManager().beginTransaction().replace(container,
                        getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment").addToBackStack("TMGSTopicMonitorFragment");
            else
                fragmentTransaction = activity.getSupportFragmentManager().beginTransaction().replace(container,
                        getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment");

            fragmentTransaction.commit();
        }
    }

    // 3. Additional fragments and handlers
    public TMGSBookmarksFragment getBookmarksFragment(P4PActivity activity) {
        // Reuses the fragment tagged by the show methods while the activity's manager still holds
        // it, otherwise the factory creates a new one; the search and topic monitor getters follow
        // the same pattern.
        final TMGSBookmarksFragment frag = (TMGSBookmarksFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        return (frag != null)? frag : getFragmentFactory().createBookmarksFragment();
    }

    public TMGSSearchFragment getSearchFragment(P4PActivity activity) {
        final TMGSSearchFragment frag = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        return (frag != null)? frag : getFragmentFactory().createSearchFragment();
    }

    public TMGSTopicMonitorFragment getTopicMonitorFragment(P4PActivity activity) {
        final TMGSTopicMonitorFragment frag = (TMGSTopicMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        return (frag != null)? frag : getFragmentFactory().createTopicMonitorFragment();
    }

    public boolean showExtendedGroupName() {
        try {
            // True only when the parameter is the string "0" in any case; a missing parameter, a
            // non-string value or any failure reading the state yields false.
            String key = (String) App.get().getState().getMainJSON().getParameters().get("GSHideGrNaBIsNa");
            return "0".equalsIgnoreCase(key);
        } catch (Throwable t) {
            return false;
        }
    }

    // 4. Object creators / getters
    public TMGSBookmarksIO getBookmarksIO() {
        return mBookmarksIO;
    }

    public TMGSFilter getDefaultBookmarksFilter() {
        return new TMGSFilter.Builder().build();
    }

    public String getSelectableDateRangeLimitParam() { return null; }

    public String getFilterDateSetParam() { return "0,0d,1d,2d,1w,2w,4w"; }

    public Date getMinSelectableDate() { return null; }

    public abstract String tmgsGetAPIBaseUrl();

    public boolean isUserSelectedGroup(PdfGroup group) {
        return false;
    }

    public abstract boolean noNetworkForTMGSAction();

    public boolean contentTypeFilterEnabled() {
        return false;
    }

    public boolean disableIssuesFilter(Fragment fragment, TMGSFilterController.FILTER_POPUP popup) {
        return false;
    }

    /**
     * Walks every document of every searchable group as returned for a null query type, skipping
     * groups without documents; a document found in two groups is added twice.
     */
    protected List<PdfDocument> genAccessibleDocuments() {
        final ArrayList<PdfDocument> accessibleDocuments = new ArrayList<>();
        final List<PdfGroup> searchablePdfGroups = getSearchablePdfGroups(null);
        for(int i=0; i<searchablePdfGroups.size(); i++) {
            final List<PdfDocument> docs = searchablePdfGroups.get(i).getDocuments();
            if(docs == null)
                continue;
            for(int j=0; j<docs.size(); j++) {
                if(isIssueAccessible(docs.get(j)))
                    accessibleDocuments.add(docs.get(j));
            }
        }
        return accessibleDocuments;
    }

    public final List<PdfDocument> getAccessibleDocuments() {
        if(mAccessibleIssuesCache == null)
            mAccessibleIssuesCache = genAccessibleDocuments();
        return mAccessibleIssuesCache;
    }

    // If you need to reload documents you have to call destroyCache() method to force method to generate the list again
    public final SparseArray<PdfDocument> getAccessibleDocumentsById() {
        if(mAccessibleIssuesByIdCache == null) {
            final SparseArray<PdfDocument> issuesById = new SparseArray<PdfDocument>();
            final List<PdfDocument> accIssues = getAccessibleDocuments();
            // Duplicate ids collapse: a later document with the same id replaces the earlier one
            // in the index.
            for(PdfDocument doc : accIssues)
                issuesById.put(doc.getId(), doc);
            mAccessibleIssuesByIdCache = issuesById;
        }
        return mAccessibleIssuesByIdCache;
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    /**
     * Drops every data cache so each getter regenerates from the subclass on its next call; the
     * fragment factory, bookmarks IO and session flag are kept.
     */
    public void destroyCache() {
        mPdfGroupRangesCache = null;
        mSearchablePdfGroupsCache = null;
        mAccessibleIssuesCache = null;
        mAccessibleIssuesByIdCache = null;
        mDownloadedIssuesCache = null;
        mCurrMaxSearchDateCache = null;
        mCurrMinSearchDateCache = null;
    }

    protected abstract List<PdfDocument> genDownloadedIssues();

    /**
     * Generated once by the subclass; a null result is not kept, so generation repeats.
     */
    public final List<PdfDocument> getDownloadedIssues() {
        if(mDownloadedIssuesCache == null)
            mDownloadedIssuesCache = genDownloadedIssues();
        return mDownloadedIssuesCache;
    }

    /**
     * Latest release date over downloaded issues and all searchable group documents, passed
     * through DateUtils.normalizeToDayStart and cached. after() is strict, so of equal dates the
     * first found stays; a release at 10:00 on day 3 loses to one at 08:00 on day 5.
     */
    public Date genMaxSearchDate() {
        if(mCurrMaxSearchDateCache != null)
            return mCurrMaxSearchDateCache;
        Date currMaxDate = null;

        // 1. Gather downloaded issues max date
        final List<PdfDocument> downloadedIssues = getDownloadedIssues();
        for(PdfDocument doc : downloadedIssues) {
            if(currMaxDate == null || doc.getReleaseDateFull().after(currMaxDate))
                currMaxDate = doc.getReleaseDateFull();
        }
        // 2. Gather groups issues max date
        final List<PdfGroup> searchablePdfGroups = getSearchablePdfGroups(null);
        for(PdfGroup group : searchablePdfGroups) {
            final List<PdfDocument> groupDocuments = group.getDocuments();
            if(groupDocuments == null)
                continue;
            for(PdfDocument doc : groupDocuments) {
                if(currMaxDate == null || doc.getReleaseDateFull().after(currMaxDate))
                    currMaxDate = doc.getReleaseDateFull();
            }
        }
        mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(currMaxDate);
        return mCurrMaxSearchDateCache;
    }

    /**
     * Mirror of genMaxSearchDate() using before(), so it keeps the earliest release date; once
     * set, the cached value is returned without scanning.
     */
    public Date genMinSearchDate() {
        if(mCurrMinSearchDateCache != null)
            return mCurrMinSearchDateCache;
        Date currMinDate = null;

        // 1. Gather downloaded issues min date
        final List<PdfDocument> downloadedIssues = getDownloadedIssues();
        for(PdfDocument doc : downloadedIssues) {
            if(currMinDate == null || doc.getReleaseDateFull().before(currMinDate))
                currMinDate = doc.getReleaseDateFull();
        }
        // 2. Gather groups issues min date
        final List<PdfGroup> searchablePdfGroups = getSearchablePdfGroups(null);
        for(PdfGroup group : searchablePdfGroups) {
            final List<PdfDocument> groupDocuments = group.getDocuments();
            if(groupDocuments == null)
                continue;
            for(PdfDocument doc : groupDocuments) {
                if(currMinDate == null || doc.getReleaseDateFull().before(currMinDate))
                    currMinDate = doc.getReleaseDateFull();
            }
        }
        mCurrMinSearchDateCache = DateUtils.normalizeToDayStart(currMinDate);
        return mCurrMinSearchDateCache;
    }

    // 5. Configuration methods
    public final Date getMaxSearchDate() {
        // Any throwable from generation returns the current app time without caching it, so the
        // next call tries generation again.
        if(mCurrMaxSearchDateCache == null) {
            try {
                mCurrMaxSearchDateCache = genMaxSearchDate();
            } catch (Throwable t) {
                return App.get().getTime();
            }
        }
        return mCurrMaxSearchDateCache;
    }

    public final Date getMinSearchDate() {
        if(mCurrMinSearchDateCache == null) {
            try {
                mCurrMinSearchDateCache = genMinSearchDate();
            } catch (Throwable t) {
                return App.get().getTime();
            }
        }
        return mCurrMinSearchDateCache;
    }

    public int getMaxTopicDisplayedCharCount() {
        return 22;
    }

    public int getMaxSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public int getMinSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    /**
     * Created through createFragmentFactory(), which subclasses can override to supply their own
     * fragment types; the instance is then kept for the object's lifetime.
     */
    public TMGSFragmentFactory getFragmentFactory() {
        if(mFragmentFactory == null)
            mFragmentFactory = createFragmentFactory();
        return mFragmentFactory;
    }

    public TMGSFragmentFactory createFragmentFactory() {
        return new TMGSFragmentFactory();
    }

    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    public boolean isSmartphone() {
        return App.get().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type);

    /**
     * One JSONArray per query type, cached by enum ordinal; a null from genPdfPlaceRanges() reads
     * back as absent, so it is regenerated on every call.
     */
    public final JSONArray getPdfPlaceRanges(final TMGSQuery.TYPE qtype) {
        if(mPdfGroupRangesCache == null)
            mPdfGroupRangesCache = new SparseArray<>();
        if(mPdfGroupRangesCache.get(qtype.ordinal()) == null)
            mPdfGroupRangesCache.put(qtype.ordinal(), genPdfPlaceRanges(qtype));
        return mPdfGroupRangesCache.get(qtype.ordinal());
    }

    /**
     * The default ignores the query type and returns the cached groups; callers in this class pass
     * null.
     */
    public List<PdfGroup> getSearchablePdfGroups(@Nullable TMGSQuery.TYPE qtype) {
        return getSearchablePdfGroups();
    }

    /**
     * With null, TMGSArticle stores no extra content keys, because isValidKey() accepts nothing
     * without this list.
     */
    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    public boolean isAppSessionStarted() {
        return mAppSessionStarted || GlobalAppMonitor.isAppActive();
    }

    /**
     * Topic monitor loading is skipped while the App state is null, but the session is marked
     * started either way.
     */
    public void appSessionStarted() {
        if(App.get().getState() != null) {
            TMGSManager.get().loadTopicMonitorOnStart(false);
        }

        mAppSessionStarted = true;
    }

    public void appSessionEnded() {
        mAppSessionStarted = false;
    }
}
