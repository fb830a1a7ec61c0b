package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hub of the full-text search and the topic monitor. Holds the app callback, the executor all
 * queries run on, the last search/bookmarks/topic monitor queries and the topic monitor state
 * (folders and new hits count). get() stays null until init(TMGSAppCallback) was called.
 */
public class TMGSManager implements EvReceiver {

    private static TMGSManager mSingleton;

    protected TMGSAppCallback mAppCallback;

    /**
     * One worker thread, so queries run in the order they were issued (e.g. a topic merge before
     * the topic list that follows it).
     */
    protected final Executor mExecutor = Executors.newSingleThreadExecutor();

    protected TMGSQuery mLastSearchQuery;
    protected TMGSQuery mLastBookmarksQuery;
    protected TMGSQuery mLastTopicMonitorQuery;
    protected TMGSQuery mLastHitsRefreshSource;

    protected List<TMGSTopicFolder> mTopicFolders = new ArrayList<>();
    protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase = new HashMap<>();
    protected int mTmNewHitsCount = 0;

    protected TMGSManager() {
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("evBookmarksUpdated", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evZipDirReady", this);
        EV.register("evZipDirRemoved", this);
    }

    public static TMGSManager get() {
        return mSingleton;
    }

    /**
     * Called each time the archive model is loaded: the callback's caches are dropped so they are
     * built again from the new documents. The topic monitor is loaded once a session runs.
     */
    public static void init(TMGSAppCallback appCallback) {
        if (mSingleton == null)
            mSingleton = new TMGSManager();

        mSingleton.mAppCallback = appCallback;
        appCallback.destroyCache();

        if (appCallback.isAppSessionStarted())
            mSingleton.loadTopicMonitorOnStart(false);
    }

    public TMGSAppCallback getAppCallback() {
        return mAppCallback;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public long getTimestampMillis() {
        return App.get().getTime().getTime();
    }

    /**
     * Full URL of the API call for the query type, below the callback's base URL; null when no
     * base URL is configured, so no request is made.
     */
    public String getApiUrl(TMGSQuery.TYPE type) {
        String base = mAppCallback.tmgsGetAPIBaseUrl();
        if (base == null || base.length() == 0)
            return null;
        if (!base.endsWith("/"))
            base += "/";

        switch (type) {
            case SEARCH:
                return base + "search";
            case TOPIC_MONITOR_GET:
                return base + "topics/hits";
            case TOPIC_MONITOR_ADD:
                return base + "topics/add";
            case TOPIC_MONITOR_DELETE:
                return base + "topics/delete";
            case TOPIC_MONITOR_LIST:
                return base + "topics/list";
            case TOPIC_MONITOR_NEW_HITS_COUNT:
                return base + "topics/newhits";
            case TOPIC_MONITOR_MERGE:
                return base + "topics/merge";
            case BOOKMARKS_ORGANIZE:
                return base + "bookmarks";
            default:
                return null;
        }
    }

    public String getAccessibleIssuesIdsString() {
        return joinIds(mAppCallback.getAccessibleDocuments());
    }

    public String getDownloadedIssuesIdsString() {
        return joinIds(mAppCallback.getDownloadedIssues());
    }

    protected static String joinIds(List<PdfDocument> docs) {
        StringBuilder sb = new StringBuilder();
        if (docs != null) {
            for (PdfDocument doc : docs) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(doc.getId());
            }
        }
        return sb.toString();
    }

    /**
     * The phrase without wildcards and quotes must have between the callback's minimum and
     * maximum length.
     */
    public boolean isValidSearchTerm(String term) {
        if (term == null)
            return false;
        String clean = TMGSTopicFolder.cleanPhrase(term);
        return clean.length() >= mAppCallback.getMinSearchPhraseLength()
                && clean.length() <= mAppCallback.getMaxSearchPhraseLength();
    }

    /**
     * Builder with the app and user ids and the query type set.
     */
    protected TMGSQuery.Builder newQueryBuilder(TMGSQuery.TYPE type) {
        return new TMGSQuery.Builder()
                .setType(type)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
    }

    // region == search ==============================================================================================

    /**
     * Starts a search; its result arrives with EV_QUERY_RESULT_SET_UPDATED. The query stays the
     * last search until resetLastSearchQuery() or the next search.
     */
    public TMGSQuery search(String phrase, TMGSFilter filter) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.SEARCH)
                .setSearchPhrase(phrase)
                .setFilter(filter)
                .setPersist(true)
                .setSecondSearch(true)
                .build();
        mLastSearchQuery = query;
        query.execute();
        return query;
    }

    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }
    // endregion

    // region == bookmarks ===========================================================================================

    /**
     * Query for the stored bookmarks under the filter; the caller loads it.
     */
    public TMGSQuery getBookmarks(TMGSFilter filter) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                .setBookmarks(mAppCallback.getBookmarksIO().getBookmarks())
                .setFilter(filter)
                .build();
        mLastBookmarksQuery = query;
        return query;
    }

    public TMGSQuery getLastBookmarksQuery() {
        return mLastBookmarksQuery;
    }

    public TMGSBookmark getBookmark(TMGSArticle article) {
        return mAppCallback.getBookmarksIO().getBookmarkForArticle(article);
    }

    public TMGSBookmark addBookmark(TMGSArticle article) {
        return mAppCallback.getBookmarksIO().addBookmark(article);
    }

    public boolean removeBookmark(TMGSBookmark bookmark) {
        return mAppCallback.getBookmarksIO().removeBookmark(bookmark);
    }

    /**
     * Removes the bookmarks of the items and syncs (which reloads the bookmarks list).
     */
    public void removeBookmarksForItems(Collection<TMGSItem> items) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        for (TMGSItem item : new ArrayList<>(items)) {
            if (item.getBookmark() != null)
                io.removeBookmark(item.getBookmark());
        }
        io.saveAndSync();
    }

    /**
     * Loads the bookmarks list anew under the filter of the last bookmarks query (else the app's
     * default bookmarks filter); the result arrives with EV_QUERY_RESULT_SET_UPDATED.
     */
    public void reloadBookmarks() {
        TMGSFilter filter = mLastBookmarksQuery != null ? mLastBookmarksQuery.getFilter() : mAppCallback.getDefaultBookmarksFilter();
        getBookmarks(filter).loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }
    // endregion

    // region == topic monitor =======================================================================================

    /**
     * Loads the topic list and the new hits count. With reset, the state of the previous user is
     * dropped first (used after a login state change).
     */
    public void loadTopicMonitorOnStart(boolean reset) {
        if (mAppCallback == null || !mAppCallback.isThemenMonitorActive())
            return;

        if (reset) {
            mTopicFolders = new ArrayList<>();
            mTopicFoldersByPhrase = new HashMap<>();
            mTmNewHitsCount = 0;
            mLastTopicMonitorQuery = null;
        }

        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_LIST).build().execute();
        refreshTmNewHitsCount();
    }

    protected void refreshTmNewHitsCount() {
        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_NEW_HITS_COUNT).build().execute();
    }

    /**
     * Moves the topics kept under the app id to the logged-in user.
     */
    public void executeTopicMonitorMerge() {
        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_MERGE).build().execute();
    }

    /**
     * Hits of the active topics under the filter; the deactivated folders are sent along.
     */
    public TMGSQuery loadTopicMonitor(TMGSFilter filter) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                .setTopicFolders(new ArrayList<>(mTopicFolders))
                .setFilter(filter)
                .setPersistFilters(true)
                .build();
        mLastTopicMonitorQuery = query;
        query.execute();
        return query;
    }

    public TMGSQuery getLastTopicMonitorQuery() {
        return mLastTopicMonitorQuery;
    }

    public TMGSQuery addTopic(String phrase) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
                .setSearchPhrase(phrase)
                .build();
        query.execute();
        return query;
    }

    public TMGSQuery deleteTopic(TMGSTopicFolder folder) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .build();
        query.execute();
        return query;
    }

    public List<TMGSTopicFolder> getTopicFolders() {
        return mTopicFolders;
    }

    public TMGSTopicFolder getTopicFolderByPhrase(String phrase) {
        if (phrase == null)
            return null;
        return mTopicFoldersByPhrase.get(TMGSTopicFolder.cleanPhrase(phrase).toLowerCase());
    }

    public int getTmNewHitsCount() {
        return mTmNewHitsCount;
    }

    /**
     * The phrase map is built from the list, because a response merged from several pages carries
     * only the list.
     */
    protected void setTopicFolders(TMGSQuery.Response resp) {
        List<TMGSTopicFolder> folders = new ArrayList<>(resp.getTopicFolders());
        Map<String, TMGSTopicFolder> byPhrase = new HashMap<>();
        for (TMGSTopicFolder folder : folders)
            byPhrase.put(folder.getCleanPhrase().toLowerCase(), folder);
        mTopicFolders = folders;
        mTopicFoldersByPhrase = byPhrase;
    }
    // endregion

    /**
     * Keeps the topic monitor state in step with the results of the topic queries, the bookmarks
     * list with the bookmarks and the callback's issue lists with the access rights and downloads.
     */
    @Override
    public boolean uiEvent(String eventName, Object data) {
        if ("evBookmarksUpdated".equals(eventName)) {
            reloadBookmarks();
            return true;
        }
        // bought and downloaded issues are sent with every query: they are gathered anew
        if ("evDocAccessUpdated".equals(eventName) || "evZipDirReady".equals(eventName) || "evZipDirRemoved".equals(eventName)) {
            mAppCallback.destroyCache();
            return true;
        }
        if (!"EV_QUERY_RESULT_SET_UPDATED".equals(eventName) || !(data instanceof TMGSQuery))
            return true;

        TMGSQuery query = (TMGSQuery) data;
        TMGSQuery.Response resp = query.getReponse();
        if (!query.isSuccess() || resp == null)
            return true;

        switch (query.getType()) {
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
                setTopicFolders(resp);
                break;
            case TOPIC_MONITOR_GET:
                setTopicFolders(resp);
                // The server counts the shown hits as seen; the result is posted twice per
                // request, the count is refreshed once.
                if (mLastHitsRefreshSource != query) {
                    mLastHitsRefreshSource = query;
                    refreshTmNewHitsCount();
                }
                break;
            case TOPIC_MONITOR_NEW_HITS_COUNT:
                if (resp.getTotalResults() >= 0)
                    mTmNewHitsCount = resp.getTotalResults();
                break;
            default:
                break;
        }
        return true;
    }
}
