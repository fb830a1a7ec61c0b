/*
 * Runs one text search at a time on a single background thread and reports its progress as named
 * events. startSearch stops the current search, sets a new result list and phrase, then queues a
 * task that posts the started event, calls the subclass's runSearch with the lower-cased phrase,
 * and posts the stopped event. While searching, subclasses call isSearchCancelled to learn whether
 * their phrase is still current, and postResult to append a hit and broadcast the growing list.
 * stopSearch clears the phrase, which is what makes a running search see itself as cancelled.
 */
package com.obnomex.html.search;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base-class for implementing Html (any) search algorithm
 */
public abstract class HtmlSearchProvider {

    public interface HtmlSearchResultItem {
        public long getUniqueId();
        public String getSearchPhrase();
        public String getPageTitle();
        public String getFoundTextPart();
    }

    public static final String EV_HTML_SEARCH_STARTED = "eventHtmlSearchStarted";
    public static final String EV_HTML_SEARCH_STOPPED = "eventHtmlSearchStopped";
    public static final String EV_HTML_SEARCH_RESULTS = "eventHtmlSearchResults";

    protected Executor mSearchTaskExecutor;
    /**
     * The list for the current phrase, replaced on every startSearch and posted as a whole with
     * each new result.
     */
    protected List<HtmlSearchResultItem> mCurrResults;
    protected String mCurrPhrase;

    public HtmlSearchProvider() {
        mSearchTaskExecutor = Executors.newSingleThreadExecutor();
    }

    protected abstract void runSearch(String search_phrase);

    public abstract boolean jumpToResult(HtmlSearchResultItem item);

    protected synchronized boolean isSearchCancelled(String search_phrase) {
        // runSearch receives the lower-cased phrase while mCurrPhrase keeps the caller's spelling,
        // so the comparison ignores case; "Haus" passed in as "haus" still counts as current.
        return search_phrase == null || !search_phrase.equalsIgnoreCase(mCurrPhrase);
    }

    protected synchronized void postResult(HtmlSearchResultItem item) {
        mCurrResults.add(item);
        EV.post(EV_HTML_SEARCH_RESULTS, mCurrResults);
    }

    public synchronized void startSearch(final String phrase) {
        stopSearch();
        final String lowerPhrase = phrase.toLowerCase();
        mCurrResults = new ArrayList<>();
        mCurrPhrase = phrase;

        // The executor has one thread, so a new search starts only after the previous runSearch
        // has returned.
        mSearchTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                EV.post(EV_HTML_SEARCH_STARTED, phrase);
                try {
                    // Exceptions are swallowed here so the stopped event below is posted even when
                    // the search fails.
                    runSearch(lowerPhrase);
                } catch (Throwable e) {
                }
                EV.post(EV_HTML_SEARCH_STOPPED, phrase);
            }
        });
    }

    public synchronized void stopSearch() {
        if(mCurrPhrase != null)
            EV.post(EV_HTML_SEARCH_STOPPED, mCurrPhrase);
        mCurrPhrase = null;
    }
}
