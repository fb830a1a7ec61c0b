/*
 * Builds search, topic-monitor, hit-count and bookmark queries as POST requests, runs them on the
 * manager's executor, and parses their JSON replies into Response objects that drive a result list
 * with date headers and a load-more row. A Builder fills the query's fields and then derives the
 * POST parameter map from them. Before a request is sent, the page number is written into that
 * map, and the query must still be the latest of its type. Replies reach the query either through
 * processJson, which merges each new page into the existing results, or through a P4PDataSource
 * cache/server load that is finished off by the evP4PDataSourceLoaded event. After each successful
 * load the page index moves forward, and listeners get an EV_QUERY_RESULT_SET_UPDATED event.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4plib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver {

    private static final boolean DBG = false;

    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_RANGE = "range";
    public static final String PARAM_SSO_ID = "ssoId";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_BOOKMARKS = "bookmarks";
    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PERSIST_FILTERS = "persistFilters";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";

    public static final String K_DATE_START = "dateStart";
    public static final String K_DATE_END = "dateEnd";
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_GROUPS_IDS = "pdfPlacesIds";
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";

    private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Holds one query per TYPE, keyed by the enum ordinal. A query queued on the executor only
     * sends its request if it is still the entry for its type, so starting a newer query of the
     * same type makes older queued ones do nothing. Every access locks on the array itself.
     */
    private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<>();

    /**
     * Static wrapper that lets the anonymous Runnables reach the private createResponse of the
     * query they capture.
     */
    static Response createResponseFor(TMGSQuery query){
        return query.createResponse();
    }

    static boolean isLatestQuery(TMGSQuery query){
        return isLatestQueryForItsType(query);
    }

    /**
     * Wraps a query that is created, and registered for events, as soon as the Builder is. The
     * setters write straight into that query. build() turns the fields into POST parameters once,
     * so setters called after build() do not change the map, and every call returns the same query
     * instance.
     */
    public static class Builder {

        protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

        TMGSQuery query = new TMGSQuery();

        /**
         * Replaces the query's response with a new one holding numItems generated items, with
         * titles, subtitles, intro text and dates, then builds the display list. Because the
         * Calendar advances only by whole days, items that share a day also share one Date and so
         * get a single date header.
         */
        public Builder addDummyItems(int numItems){

            Calendar c = Calendar.getInstance();
            query.mResp = query.new Response();

            if(query.mResp.mResultItems.size() > 0){ //add dummy items AFTER existing items
                c.setTime(query.mResp.mResultItems.get(query.mResp.mResultItems.size() - 1).getDate());
            }

            for(int i = 0; i < numItems; i++){

                String title = "Dummy item title " + i;
                String subtitle = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";

                // Every third item (i = 0, 3, 6, ...) uses the long subtitle as its title.
                if(i % 3 == 0){
                    title = subtitle;
                }

                TMGSArticle article = new TMGSArticle(c.getTime());

                TMGSItem item = new TMGSItem("dummyGsId-" + i,
                        title, subtitle,
                        "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing " +
                                "elit, sed do eiusmod tempor incididunt ut labore et dolore magna" +
                                " aliqua. Ut enim ad minim veniam, quis nostrud exercitation " +
                                "ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis " +
                                "aute irure dolor in reprehenderit in voluptate velit esse cillum " +
                                "dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat" +
                                " non proident, sunt in culpa qui officia deserunt mollit anim id" +
                                " est laborum.");

                item.setArticle(article);

                query.mResp.mResultItems.add(item);

                // The day advances after items whose index is divisible by 4 or 7. Starting at day
                // D: item 0 is on D; items 1 to 4 are on D+1; items 5 to 7 are on D+2; items 8 and
                // up begin at D+3.
                if(i % 4 == 0 || i % 7 == 0){
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            query.mResp.generateDisplayedItems();

            return this;
        }

        /**
         * Reads the manager's accessible and downloaded issue IDs, the page size and the place
         * ranges at the moment of the call. For TOPIC_MONITOR_DELETE, setTopicFolder must have
         * been called first, because the folder ID is read from it.
         */
        public TMGSQuery build() {

            query.mReqPostParams = new HashMap<>();

            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);

            if(query.mSsoId != null) {
                query.mReqPostParams.put(PARAM_SSO_ID, query.mSsoId);
            }

            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);
            query.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS,  TMGSManager.get().getAccessibleIssuesIdsString());
            query.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get().getDownloadedIssuesIdsString());

            query.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));
            query.mReqPostParams.put(PARAM_RANGE, TMGSManager.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());

            // Filter values are only sent when a filter was set. Dates use the Builder's
            // yyyy-MM-dd format, so 5 March 2021 becomes "2021-03-05".
            if(query.mFilter != null){
                query.mReqPostParams.put(K_ONLY_ACCESSIBLE, Boolean.toString(query.mFilter.getFlagOnlyAccessibleIssues()));
                query.mReqPostParams.put(K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.getFlagOnlyDownloadedIssues()));

                String contentType = query.mFilter.getSelectedContentTypeString();

                if(contentType != null){
                    query.mReqPostParams.put(K_CONTENT_TYPE, contentType);
                }

                query.mReqPostParams.put(K_GROUPS_IDS, query.mFilter.getSelectedPdfGroupsIdsString());
                query.mReqPostParams.put(K_DATE_START, mSdf.format(query.mFilter.getStartDate()));
                query.mReqPostParams.put(K_DATE_END, mSdf.format(query.mFilter.getEndDate()));
            }

            switch(query.mType){

                // Sends every bookmark as a JSON array of {id, documentId, articleId, createdAt},
                // with an empty string for a null article ID. If a JSON error occurs, it is
                // swallowed and whatever was built up to that point is still sent.
                case BOOKMARKS_ORGANIZE:

                    JSONArray bookmarksJsonArraySerialized = new JSONArray();

                    try {
                        if(query.mBookmarks != null) {
                            for (TMGSBookmark bookmark : query.mBookmarks.values()) {
                                JSONObject bookmarkJson = new JSONObject();
                                bookmarkJson.put("id", bookmark.getId());
                                bookmarkJson.put("documentId", bookmark.getIssueId());
                                bookmarkJson.put("articleId", (bookmark.getArticleId() == null) ? "" : bookmark.getArticleId());
                                bookmarkJson.put("createdAt", bookmark.getCreatedAt());

                                bookmarksJsonArraySerialized.put(bookmarkJson);
                            }
                        }
                    } catch(Throwable t){}

                    query.mReqPostParams.put(PARAM_BOOKMARKS, bookmarksJsonArraySerialized.toString());
                    break;

                case TOPIC_MONITOR_MERGE:
                    break;

                case TOPIC_MONITOR_GET:

                    // This is null only when setTopicFolders was never called or got null. An
                    // all-active folder list yields an empty string, and that is still sent.
                    if(query.mDeactivatedThemeFolderIds != null) {
                        query.mReqPostParams.put(PARAM_DEACTIVATE_FOLDERS, query.mDeactivatedThemeFolderIds);
                    }
                    query.mReqPostParams.put(PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
                    break;

                case TOPIC_MONITOR_DELETE:

                    query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.getGsFolderId());
                    break;

                // There is no break here, so SEARCH falls through to TOPIC_MONITOR_ADD and also
                // sends the search phrase.
                case SEARCH:

                    query.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
                    query.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(query.mPersist));

                case TOPIC_MONITOR_ADD:

                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;

                case TOPIC_MONITOR_LIST:
                    break;

                default:
                    break;
            }

            return query;
        }

        public Builder setAppId(String appId){
            query.mAppId = appId;
            return this;
        }

        /**
         * Keys bookmarks by their ID as a decimal string, which is the form parse() uses to look
         * them up through article.getBookmarkId(). A repeated ID replaces the earlier bookmark.
         * Calling this more than once adds to the same map.
         */
        public Builder setBookmarks(List<TMGSBookmark> bookmarks){
            if(query.mBookmarks == null) {
                query.mBookmarks = new HashMap<>();
            }

            for(TMGSBookmark b : bookmarks) {
                query.mBookmarks.put(Integer.toString(b.getId()), b);
            }

            return this;
        }

        public Builder setFilter(TMGSFilter filter){
            query.mFilter = filter;
            return this;
        }

        public Builder setPersist(boolean persist){
            query.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persistFilters){
            query.mPersistFilters = persistFilters;
            return this;
        }

        public Builder setSearchPhrase(String phrase){
            query.mPhrase = phrase;
            return this;
        }

        public Builder setSecondSearch(boolean secondSearch){
            query.mCanPerformSecondSearch = secondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId){
            query.mSsoId = ssoId;
            return this;
        }

        public Builder setTopicFolder(TMGSTopicFolder folder){
            query.mTopicFolder = folder;
            return this;
        }

        /**
         * Collects the IDs of inactive folders into a comma list. For folders with IDs 4 (active),
         * 7 (inactive) and 9 (inactive), the result is "7,9".
         */
        public Builder setTopicFolders(List<TMGSTopicFolder> folders){

            query.mThemeFolders = folders;

            if(folders == null){
                query.mDeactivatedThemeFolderIds = null;
            }
            else {
                StringBuilder sb = new StringBuilder();
                for(TMGSTopicFolder folder : folders){
                    if(!folder.isActive()){
                        sb.append(folder.getGsFolderId()).append(',');
                    }
                }

                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1); //remove trailing comma
                }

                query.mDeactivatedThemeFolderIds = sb.toString();
            }

            return this;
        }

        public Builder setType(TYPE type){
            query.mType = type;
            return this;
        }
    }

    /**
     * The ordinal of each constant is the key in mLatestQueryByType, and createResponse maps each
     * constant to a response subclass.
     */
    public enum TYPE {
        SEARCH,
        TOPIC_MONITOR_GET,
        TOPIC_MONITOR_ADD,
        TOPIC_MONITOR_DELETE,
        TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT,
        TOPIC_MONITOR_MERGE,
        BOOKMARKS_ORGANIZE
    }

    protected TMGSFilter mFilter;
    protected String mSsoId;
    protected String mAppId;
    protected String mPhrase;
    protected TYPE mType;
    protected boolean mPersist;
    protected boolean mPersistFilters;
    /**
     * The page size read at construction. parse() compares the number of docs in a page against it
     * to decide whether more results can be loaded.
     */
    protected int mMaxItemsPerPage;
    /**
     * The 1-based page number sent as pageNum. It increases only after a successful load.
     */
    protected int mNextResultsPageIdx;
    protected long mTimestampMillis;
    protected boolean mCanPerformSecondSearch;
    /**
     * Filled by Builder.build(). pageNum is added just before each request, and loadNextSubsetSync
     * overwrites the page size and accessible issue IDs in it.
     */
    protected Map<String, String> mReqPostParams;
    protected List<TMGSTopicFolder> mThemeFolders;
    protected TMGSTopicFolder mTopicFolder;
    private boolean mSuccess;

    protected HashMap<String, TMGSBookmark> mBookmarks;
    protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    protected String mDeactivatedThemeFolderIds = null; //folder IDs separated by comma

    /**
     * Holds the current result set. It is replaced by processJson, loadFromCache and
     * loadFromServerAndCache, often from executor threads, which is why it is volatile.
     */
    protected volatile Response mResp;
    /**
     * Non-null only from rb.build() inside a load until finalizeQueryRequest clears it. execute
     * and loadNextSubset use this to refuse to start while a request is in flight.
     */
    protected volatile P4PHttp.Request mHttpReq;

    /**
     * Each instance subscribes to both EV events, and uiEvent handles them. The page size and
     * timestamp come from the manager singleton, which must already be set up.
     */
    protected TMGSQuery() {

        mSuccess = false;
        EV.register("P4PHttp_asyncReqDone", this);
        EV.register("evP4PDataSourceLoaded", this);

        mTimestampMillis = TMGSManager.get().getTimestampMillis();
        mCanPerformSecondSearch = false;
        mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();
        mNextResultsPageIdx = 1;
        mType = TYPE.SEARCH;
    }

    /**
     * TOPIC_MONITOR_ADD, DELETE and LIST expect a bare folder array. NEW_HITS_COUNT expects only a
     * count. SEARCH, GET, MERGE and BOOKMARKS_ORGANIZE use the full Response parser.
     */
    private Response createResponse() {

        switch (mType) {

            case TOPIC_MONITOR_ADD:

            case TOPIC_MONITOR_DELETE:

            case TOPIC_MONITOR_LIST:

                return new TopicFoldersResponse();

            case TOPIC_MONITOR_NEW_HITS_COUNT:

                return new HitsCountResponse();

            default:

                return new Response();
        }
    }

    private static TMGSQuery getLatestQueryByType(TYPE type){
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(type.ordinal());
        }
    }

    private static boolean isLatestQueryForItsType(TMGSQuery query){
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(query.getType().ordinal()) == query;
        }
    }

    private static void setLatestQueryByType(TMGSQuery query){
        synchronized (mLatestQueryByType) {
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /**
     * Marks this query as the latest of its type right away, but builds and sends the request
     * later on the executor. If another query of the same type calls execute before the Runnable
     * runs, this one sends nothing.
     */
    public void execute(){

        if(mHttpReq != null){
            return; //can't execute. already executed.
        }

        setLatestQueryByType(this);


        final Runnable doExecute = new Runnable() {
            @Override
            public void run() {

                String url = TMGSManager.get().getApiUrl(mType);


                // A null URL for this type, or a newer query of the same type, makes the Runnable
                // exit without a request or an event.
                if(url != null && isLatestQuery(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder rb = App.get()
                            .p4pHttp()
                            .POST(url);

                    // Written at run time, not in build(), because mNextResultsPageIdx changes
                    // after each successful page. The first call sends pageNum "1" and the next
                    // one "2".
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                    // Registers this query as the stream processor, so the reply body is parsed in
                    // processJson, and each page is merged into mResp there.
                    rb.postParams(mReqPostParams)
                            .processResponseWith(TMGSQuery.this);

                    mHttpReq = rb.build();
                    // This blocks the executor thread, so by the next line processJson has already
                    // run for this reply.
                    mHttpReq.execSync();

                    // finalizeQueryRequest already posts EV_QUERY_RESULT_SET_UPDATED, so listeners
                    // get that event twice for each execute.
                    finalizeQueryRequest();

                    EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
                }
            }
        };

        TMGSManager.get().getExecutor().execute(doExecute);
    }

    /**
     * Counts the page as loaded only if the last HTTP response succeeded. mHttpReq is cleared
     * either way, so a failed page can be requested again with the same pageNum.
     */
    protected void finalizeQueryRequest(){
        if(mHttpReq.getLastResponse().success()){
            mSuccess = true;
            mNextResultsPageIdx++;
        }

        mHttpReq = null;
        EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    /**
     * Handles results delivered through a P4PDataSource. It acts only if the source's object is
     * the current mResp, so a load into a response that has since been replaced posts nothing and
     * changes no state.
     */
    protected void finalizeQueryRequest(P4PDataSource<Response> ds){
        if(ds.getData() == mResp) {
            // Both a cache hit and a server load advance the page, so a later loadNextSubset asks
            // for the page after the one loaded.
            if (ds.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || ds.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
                mSuccess = true;
                mNextResultsPageIdx++;
            }
            EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
        }
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public String getPhrase(){
        return mPhrase;
    }

    public Response getReponse(){
        return mResp;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isPersistFilters() {
        return mPersistFilters;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Reads a stored reply for this request from the cache under cacheKey into a new Response. The
     * result arrives later through the evP4PDataSourceLoaded event and finalizeQueryRequest(ds).
     * It needs mReqPostParams, so build() must have run.
     */
    public void loadFromCache(String cacheKey){

        String requestUrl = TMGSManager.get().getApiUrl(mType);

        if(requestUrl == null){
            return;
        }

        //only fetch from cache if a request is not pending
        if(mHttpReq == null && (mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING)) {

            // A new response is created on each call, so a cache load still running for the old
            // one is ignored when it finishes.
            mResp = createResponse();

            P4PHttp.RequestBuilder rb = App.get()
                    .p4pHttp()
                    .POST(requestUrl)
                    .postParams(mReqPostParams);

            P4PDataSource<Response> ds = new P4PDataSource<>(cacheKey, rb, App.get().getTime());
            ds.loadFromCache(mResp, TMGSManager.get().getExecutor());
        }
    }

    /**
     * Loads the current page from the server into a new Response on the executor, through the same
     * P4PDataSource keyed by cacheKey. Unlike processJson, this replaces mResp instead of merging,
     * so earlier pages are dropped.
     */
    public void loadFromServerAndCache(String cacheKey){

        if(mHttpReq == null && (mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING)) {

            setLatestQueryByType(this);

            final Runnable loadFromServerAndCache = new Runnable() {
                @Override
                public void run() {

                    String requestUrl = TMGSManager.get().getApiUrl(mType);

                    if (requestUrl != null && isLatestQuery(TMGSQuery.this)){

                        P4PHttp.RequestBuilder rb;
                        P4PDataSource<Response> ds;

                        mResp = createResponseFor(TMGSQuery.this);
                        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                        rb = App.get().p4pHttp()
                                .POST(requestUrl).postParams(mReqPostParams);

                        ds = new P4PDataSource<>(cacheKey, rb, App.get().getTime());
                        // The data source fills mResp in place. finalizeQueryRequest(ds) then
                        // checks that identity to decide whether to advance the page.
                        ds.loadFromServer(mResp, false);

                        finalizeQueryRequest(ds);
                    }
                }
            };

            TMGSManager.get().getExecutor().execute(loadFromServerAndCache);
        }
    }

    /**
     * Fetches the next page with the same flow as execute. processJson appends the result to the
     * existing items, and listeners are notified once, by finalizeQueryRequest.
     */
    public void loadNextSubset() {

        if (mHttpReq != null) {
            return; //can't execute. already executed.
        }

        setLatestQueryByType(this);

        final Runnable loadNextSubset = new Runnable() {

            @Override
            public void run() {

                String url = TMGSManager.get().getApiUrl(mType);

                if (url != null && isLatestQuery(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder rb = App.get()
                            .p4pHttp()
                            .POST(url);

                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                    rb.postParams(mReqPostParams)
                            .processResponseWith(TMGSQuery.this);

                    mHttpReq = rb.build();
                    mHttpReq.execSync();

                    finalizeQueryRequest();
                }
            }
        };

        TMGSManager.get().getExecutor().execute(loadNextSubset);
    }

    /**
     * Runs on the calling thread and blocks until the reply is parsed. The page size and
     * accessible-issue IDs it writes stay in mReqPostParams for every later request of this query.
     * For example, numItemsPerPage 5 and issueId 42 send "5" and "42".
     */
    public void loadNextSubsetSync(int numItemsPerPage, int issueId){

        String url = TMGSManager.get().getApiUrl(mType);

        // This registers the query just before checking it, so the check can only fail if another
        // thread registers a query of the same type in between.
        setLatestQueryByType(this);

        if (url != null && isLatestQueryForItsType(this)) {

            P4PHttp.RequestBuilder rb = App.get()
                    .p4pHttp()
                    .POST(url);

            mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
            mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(numItemsPerPage));

            mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(issueId));

            rb.postParams(mReqPostParams)
                    .processResponseWith(TMGSQuery.this);

            mHttpReq = rb.build();
            mHttpReq.execSync();

            finalizeQueryRequest();
        }
    }

    /**
     * Parses one reply into a new response of the type's subclass. The first page becomes mResp;
     * later pages are merged after the existing items. Any parse error is swallowed, so a bad page
     * leaves mResp as it was.
     */
    @Override
    public void processJson(JsonReader json) {

        Response resp = createResponse();

        try {
            resp.parse(json);

            if(mResp == null){
                mResp = resp;
            }
            else{
                mResp = resp.merge(mResp);
            }

        } catch (Throwable t) {
        }
    }

    /**
     * An event whose data is the in-flight request finalizes the HTTP path. An
     * evP4PDataSourceLoaded event finalizes the data-source path, and its data is cast without a
     * check. Returning true is the same for every event.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if(data == mHttpReq){
            finalizeQueryRequest();
        } else if(event.equals("evP4PDataSourceLoaded")){
            finalizeQueryRequest((P4PDataSource<Response>)data);
        }
        return true;
    }

    /**
     * An inner class, so parsing reads the outer query's type, bookmarks, page size and date
     * format. parse fills the server's docs, the highlight items and the folders, then joins docs
     * to highlight items by ID in server order. The result is mResultItems plus the display list.
     */
    public class Response extends P4PDataSource.DataSourceObject {

        /**
         * Collects the string entries of an image-source array; nextString also returns numbers as
         * strings. It returns null rather than an empty list when nothing was collected, so the
         * caller leaves the item's image sources unset.
         */
        private List<String> parseImgSourcesArray(JsonReader json) throws IOException {

            List<String> sources = null;

            json.beginArray();

            while (json.peek() != JsonToken.END_ARRAY) {

                try {
                    String source = json.nextString();

                    if(sources == null){
                        sources = new ArrayList<>();
                    }

                    sources.add(source);

                } catch (Throwable t) {
                    //not a string entry, skip it
                    json.skipValue();
                }
            }

            json.endArray();

            return sources;
        }

        public static final String K_FILTERS = "filters";
        public static final String K_HIGHLIGHTING = "highlighting";
        public static final String K_RESPONSE = "response";
        public static final String K_DOCS = "docs";
        public static final String K_RESPONSE_HEADER = "responseHeader";
        public static final String K_TM_FOLDERS = "folders";

        public static final String K_GSID = "id";
        public static final String K_TITLE = "title";
        public static final String K_SUBTITLE = "subtitle";
        public static final String K_BODY = "body";
        public static final String K_IMAGE_SRC = "image_src";
        public static final String K_TITLE_HIGHLIGHT = "title_highlight";
        public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
        public static final String K_BODY_HIGHLIGHT = "body_highlight";
        public static final String K_TOTAL_NUM_FOUND = "numFound";
        public static final String K_START = "start";
        public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";

        private static final String EMPTY_STRING = "";

        /**
         * The list handed to the UI: mResultItems with date header items inserted, plus an
         * optional second-search notice at the top and a load-more row at the bottom.
         */
        protected List<TMGSItem> mDisplayedItems;
        protected List<TMGSItem> mResultItems;

        /**
         * Highlight items keyed by ID. parse() attaches each doc to one of these, and a doc
         * without a match is dropped.
         */
        protected Map<String, TMGSItem> mHighlightItemsById;

        protected List<TMGSTopicFolder> mTopicFolders;
        protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase;

        //map of topic folder GS ID's to their respective folder objects.
        protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId;

        /**
         * Docs in server order. After parse() it holds only docs that were matched, so the order
         * of mResultItems follows the server's order.
         */
        protected List<TMGSArticle> mArticlesSortedFromServer;

        protected TMGSFilter mFilter;

        protected int mStartIdx, mTotalResults;
        protected boolean mDisplayingSecondSearchResults, mCanLoadMoreResults;

        public Response() {

            mDisplayedItems = new ArrayList<>();
            mResultItems = new ArrayList<>();
            mHighlightItemsById = new HashMap<>();
            mTopicFolders = new ArrayList<>();
            mTopicFoldersByPhrase = new HashMap<>();
            mTopicFoldersByGsId = new HashMap<>();
            mArticlesSortedFromServer = new ArrayList<>();

            mStartIdx = 0;
            // -1 means no numFound was read. Merged responses also keep -1, since merge does not
            // copy this value.
            mTotalResults = -1;

            mDisplayingSecondSearchResults = false;
            mCanLoadMoreResults = false;
        }

        public boolean canLoadMoreResults(){
            return mCanLoadMoreResults;
        }

        /**
         * A new date header is added whenever an item's Date differs from the one before it. Dates
         * are compared to the millisecond, so two items on the same day at different times get
         * separate headers. Unsorted input can repeat a header; for example, dates A, A, B, A give
         * headers A, B, A.
         */
        protected void generateDisplayedItems(){

            mDisplayedItems.clear();

            if(mDisplayingSecondSearchResults){
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }

            // Starting at the epoch means the first item always gets a header, unless its date is
            // exactly the epoch.
            Date compareDate = new Date(0);

            for (int i = 0; i < mResultItems.size(); i++) {

                TMGSItem item = mResultItems.get(i);

                if (!compareDate.equals(item.getDate())) {
                    mDisplayedItems.add(new TMGSItem(item.getDate()));
                    compareDate = item.getDate();
                }

                mDisplayedItems.add(item);
            }

            if(mCanLoadMoreResults){
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
            }
        }

        public List<TMGSItem> getArticleItems() {
            return mResultItems;
        }

        public List<TMGSItem> getDisplayedItems() {
            return mDisplayedItems;
        }

        public TMGSFilter getFilter() {
            return mFilter;
        }

        public int getStartIdx() {
            return mStartIdx;
        }

        public List<TMGSTopicFolder> getTopicFolders(){
            return mTopicFolders;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByGsId(){
            return mTopicFoldersByGsId;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase(){
            return mTopicFoldersByPhrase;
        }

        public int getTotalResults() {
            return mTotalResults;
        }

        public boolean isDisplayingSecondSearchResults(){
            return mDisplayingSecondSearchResults;
        }

        /**
         * Entry point for the data-source cache and server loads. It decodes the stream as UTF-8
         * and parses it the same way processJson does.
         */
        @Override
        public void loadStateFromOriginalStream(long lastModifiedTs, InputStream input) throws IOException, ParseException {

            InputStreamReader inputReader = new InputStreamReader(input, "utf-8");
            JsonReader jsonReader = new JsonReader(inputReader);

            parse(jsonReader);

            jsonReader.close();
        }

        /**
         * Called on the newest page with the previous response as the argument, so older items
         * come first. Only items, the newest topic folders and the load-more flag are carried
         * over; filter, totals and start index keep their constructor defaults. The flag needs
         * both sizes to reach the page size: with a page size of 20, a previous size of 40 and a
         * new page of 20 give true, and a new page of 15 gives false.
         */
        protected Response merge(Response curReponse){

            Response combined = new Response();

            combined.mResultItems.addAll(curReponse.mResultItems);
            combined.mResultItems.addAll(mResultItems);
            combined.mTopicFolders = mTopicFolders;
            combined.mCanLoadMoreResults = mResultItems.size() >= mMaxItemsPerPage && curReponse.mResultItems.size() >= mMaxItemsPerPage;

            combined.generateDisplayedItems();

            return combined;
        }

        /**
         * Reads one top-level object and dispatches on keys, ignoring case; unknown keys are
         * skipped. Only after the whole object is read are docs joined with highlights, because
         * the server may send the two sections in either order.
         */
        public void parse(JsonReader json) throws IOException, ParseException {

            // A reply that is not a JSON object is rejected here. In processJson this exception is
            // swallowed, so mResp stays unchanged.
            if(json.peek() != JsonToken.BEGIN_OBJECT){
                throw new IllegalArgumentException();
            }

            json.beginObject();

            while(json.hasNext()){

                String name = json.nextName();

                if(name.equalsIgnoreCase(K_TM_FOLDERS)){
                    parseFolders(json);
                }
                else if(name.equalsIgnoreCase(K_RESPONSE)){
                    parseResponse(json);
                }
                else if(name.equalsIgnoreCase(K_RESPONSE_HEADER)){
                    parseResponseHeader(json);
                }
                else if(name.equalsIgnoreCase(K_FILTERS)){
                    parseFilters(json);
                }
                else if(name.equalsIgnoreCase(K_HIGHLIGHTING)){
                    parseHighlighting(json);
                }
                else if(name.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS)){
                    mDisplayingSecondSearchResults = json.nextBoolean();
                }
                else {
                    json.skipValue();
                }
            }

            json.endObject();

            TMGSItem item;
            TMGSBookmark b;

            // Bookmark replies keep a doc only if it has both a highlight item and a bookmark for
            // its bookmark ID. The doc's article is attached to the bookmark only when that
            // bookmark is of ARTICLE type.
            if(getType() == TYPE.BOOKMARKS_ORGANIZE){

                int numDocs = mArticlesSortedFromServer.size();

                for(final Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator(); it.hasNext();){

                    TMGSArticle article = it.next();

                    if( (item = mHighlightItemsById.get(article.getGsId())) != null &&
                        (b = mBookmarks.get(article.getBookmarkId())) != null) {

                        if(b.getType() == TMGSBookmark.TYPE.ARTICLE){
                            b.setArticle(article);
                        }

                        item.setBookmark(b);

                        mResultItems.add(item);
                    }
                    else{
                        it.remove();
                    }
                }

                // This counts the docs the server sent, before unmatched ones were removed.
                mCanLoadMoreResults = (numDocs == mMaxItemsPerPage) ? true : false;
            }
            else {

                int numDocs = mArticlesSortedFromServer.size();

                for(final Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator(); it.hasNext();){

                    TMGSArticle article = it.next();

                    if ((item = mHighlightItemsById.get(article.getGsId())) == null) {
                        it.remove(); //no matching highlighting item
                    } else {
                        item.setArticle(article);
                        mResultItems.add(item);
                    }
                }

                // This uses the count before unmatched docs were removed, so with a page size of
                // 20, a reply of 20 docs with 3 unmatched shows 17 items and still offers
                // load-more.
                mCanLoadMoreResults = (numDocs == mMaxItemsPerPage) ? true : false;
            }


            generateDisplayedItems();
        }

        /**
         * Returns the first entry of a highlight array as a string, or "" if the array is empty or
         * its first entry cannot be read as a string. A failed read leaves that token in place,
         * and the skip loop below consumes it.
         */
        protected String parseContentArray(JsonReader json) throws IOException {

            String content = EMPTY_STRING;
            json.beginArray();

            //only the first entry is read
            if (json.peek() != JsonToken.END_ARRAY) {

                try {
                    content = json.nextString();
                } catch (Throwable t) {
                    //no content
                }
            }

            while (json.hasNext()) {
                json.skipValue();
            }

            json.endArray();

            return content;
        }

        /**
         * Each doc is read by the TMGSArticle constructor, with the result date pattern and the
         * device's default locale. A malformed doc makes the exception propagate out of parse().
         */
        protected void parseDocsArray(JsonReader json) throws IOException {

            json.beginArray();

            SimpleDateFormat sdf = new SimpleDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());

            TMGSArticle article;

            while (json.hasNext()) {
                article = new TMGSArticle(json, sdf);
                mArticlesSortedFromServer.add(article);
            }

            json.endArray();
        }

        /**
         * Rebuilds the filter the server reports. Bookmark queries start from the app's default
         * bookmark filter, and others start from an empty builder. The dates use the outer query's
         * yyyy-MM-dd format, so a malformed date throws ParseException out of parse().
         */
        protected void parseFilters(JsonReader json) throws IOException, ParseException {

            json.beginObject();

            TMGSFilter.Builder filterBuilder;

            if(getType() == TYPE.BOOKMARKS_ORGANIZE){
                filterBuilder = new TMGSFilter.Builder(TMGSManager.get().getAppCallback().getDefaultBookmarksFilter());
            }
            else{
                filterBuilder = new TMGSFilter.Builder();
            }

            String name;

            while (json.hasNext()) {

                name = json.nextName();

                if (name.equals(K_ONLY_ACCESSIBLE)) {

                    filterBuilder.setOnlyAccessible(json.nextBoolean());
                } else if (name.equals(K_ONLY_DOWNLOADED)) {
                    filterBuilder.setOnlyDownloaded(json.nextBoolean());
                }
                else if (name.equals(K_CONTENT_TYPE)) {

                    filterBuilder.setSelectedContentTypeOption(json.nextString());
                } else if (name.equals(K_DATE_START)) {

                    String startDateString = json.nextString();
                    Date startDate = mSdf.parse(startDateString);

                    filterBuilder.setStartDate(startDate);
                } else if (name.equals(K_DATE_END)) {

                    String endDateString = json.nextString();
                    Date endDate = mSdf.parse(endDateString);

                    filterBuilder.setEndDate(endDate);
                } else if (name.equals(K_GROUPS_IDS)) {

                    try {
                        // A comma list of group IDs; empty pieces are ignored, so "3,,5" selects 3
                        // and 5. A non-numeric piece ends the loop through the catch, so "3,x,5"
                        // selects only 3.
                        String idsString = json.nextString();
                        String[] ids = idsString.split(",");

                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i].length() > 0) {
                                filterBuilder.setPdfGroupSelected(Integer.parseInt(ids[i]), true);
                            }
                        }
                    } catch (Throwable e) {
                        //  Do nothing
                    }
                } else {
                    json.skipValue();
                }
            }

            json.endObject();

            mFilter = filterBuilder.build();
        }

        /**
         * Reads an array of folders into a list and two lookup maps. A folder whose phrase or ID
         * repeats replaces the earlier one in the maps, but the list keeps both.
         */
        protected void parseFolders(JsonReader reader) throws IOException {

            reader.beginArray();

            TMGSTopicFolder curFolder;

            while (reader.hasNext()) {

                try {
                    curFolder = new TMGSTopicFolder(reader);
                    mTopicFolders.add(curFolder);
                    // The phrase key is lowercased, so callers must lowercase a phrase before
                    // looking it up.
                    mTopicFoldersByPhrase.put(curFolder.getCleanPhrase().toLowerCase(), curFolder);
                    mTopicFoldersByGsId.put(curFolder.getGsFolderId(), curFolder);

                } catch (Throwable t) {
                    // A folder that throws while being read is skipped, and reading goes on with
                    // the remaining entries.
                    reader.skipValue();
                }
            }

            reader.endArray();
        }

        /**
         * The object maps each ID to its highlight fields. Each entry becomes a TMGSItem whose
         * title, subtitle and body default to "" when their arrays are missing.
         */
        protected void parseHighlighting(JsonReader json) throws IOException {
            json.beginObject();

            TMGSItem item;
            String name, id, title, subtitle, body;
            List<String> imgSources;

            while (json.hasNext()) {

                id = json.nextName();
                // Reset for each entry so that fields do not carry over from the previous ID.
                title = subtitle = body = EMPTY_STRING;
                imgSources = null;

                json.beginObject();

                while (json.hasNext()) {

                    name = json.nextName();

                    if (name.equals(K_TITLE_HIGHLIGHT)) {
                        title = parseContentArray(json);
                    } else if (name.equals(K_SUBTITLE_HIGHLIGHT)) {
                        subtitle = parseContentArray(json);
                    } else if (name.equals(K_BODY_HIGHLIGHT)) {
                        body = parseContentArray(json);
                    } else if (name.equals(K_IMAGE_SRC)) {
                        imgSources = parseImgSourcesArray(json);
                    } else {
                        json.skipValue();
                    }
                }

                json.endObject();

                item = new TMGSItem(id, title, subtitle, body);

                if(imgSources != null){
                    item.setImgSources(imgSources);
                }

                mHighlightItemsById.put(item.getGsId(), item);
            }

            json.endObject();
        }

        /**
         * Reads docs, numFound and start from the response section and skips anything else.
         */
        protected void parseResponse(JsonReader json) throws IOException {

            json.beginObject();

            String name;

            while (json.hasNext()) {

                name = json.nextName();

                if (name.equals(K_DOCS)) {
                    parseDocsArray(json);
                } else if (name.equals(K_TOTAL_NUM_FOUND)) {
                    mTotalResults = json.nextInt();
                } else if (name.equals(K_START)) {
                    mStartIdx = json.nextInt();
                } else {
                    json.skipValue();
                }
            }

            json.endObject();
        }

        protected void parseResponseHeader(JsonReader json) throws IOException {
            json.skipValue();
        }
    }

    /**
     * The reply is a bare folder array, so only the folder list and maps are filled. No docs are
     * joined and no display items are generated.
     */
    class TopicFoldersResponse extends Response {

        @Override
        public void parse(JsonReader json) throws IOException {
           parseFolders(json);
        }
    }

    /**
     * The reply is an object of which only numFound is kept, in mTotalResults. Items, folders and
     * display items stay empty.
     */
    class HitsCountResponse extends Response {

        @Override
        public void parse(JsonReader json) throws IOException {

            json.beginObject();

            String name;

            while (json.hasNext()) {

                name = json.nextName();

                if (name.equals(K_TOTAL_NUM_FOUND)) {
                    mTotalResults = json.nextInt();
                } else {
                    json.skipValue();
                }
            }

            json.endObject();
        }
    }
}
