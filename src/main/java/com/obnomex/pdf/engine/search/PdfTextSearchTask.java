/*
 * Runs a search on its own thread, started by start(), and asks the provider page by page for the
 * hits of each raw page. After each page it adds them to mResults and calls the listener with that
 * page's hits and a copy of all hits so far. After the last page it sets mCompleted and reports
 * completion once. cancel() only sets a flag, which the loop checks before each page and after
 * each scan. After a cancel there are no further callbacks and no completion.
 */
package com.obnomex.pdf.engine.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the pages of a provider one after another on its own thread and reports the hits page by
 * page to the listener.
 */
public class PdfTextSearchTask implements Runnable {

	protected final PdfTextSearchProvider mProvider;
	protected final int mPageCount;
	protected final String mTerm;
	protected final PdfTextSearchListener mListener;
	/**
	 * Guarded by its own monitor, since getResults may be called from other threads while the scan
	 * adds to it.
	 */
	protected final List<PdfTextSearchResult> mResults = new ArrayList<PdfTextSearchResult>();

	/**
	 * Volatile because cancel() and the readers of these flags run on other threads than the scan
	 * loop.
	 */
	protected volatile boolean mCancelled = false;
	protected volatile boolean mCompleted = false;
	protected volatile int mCurrentPageIdx = -1;
	protected Thread mThread;

	public PdfTextSearchTask(PdfTextSearchProvider provider, int pageCount, String term, PdfTextSearchListener listener) {
		mProvider = provider;
		mPageCount = pageCount;
		mTerm = term;
		mListener = listener;
	}

	/**
	 * Returns this, so a provider can create and start a task in one expression.
	 */
	public PdfTextSearchTask start() {
		mThread = new Thread(this, "PdfTextSearch");
		mThread.start();
		return this;
	}

	@Override
	public void run() {
		// Cancel is checked before each page; a page scan already started still runs to its end.
		for (int i = 0; i < mPageCount && !mCancelled; i++) {
			mCurrentPageIdx = i;
			List<PdfTextSearchResult> pageResults = mProvider.scanPage(i, mTerm);
			// A provider that cannot search (null) counts as no hits, and the scan goes on.
			if (pageResults == null) {
				pageResults = new ArrayList<PdfTextSearchResult>();
			}
			// A cancel during the scan drops this page's hits and ends the task without further
			// callbacks.
			if (mCancelled) {
				return;
			}
			List<PdfTextSearchResult> all;
			synchronized (mResults) {
				mResults.addAll(pageResults);
				// The listener gets its own copy, which stays valid while the task keeps adding
				// hits.
				all = new ArrayList<PdfTextSearchResult>(mResults);
			}
			mListener.pdfTextSearchOnNewResults(this, pageResults, all);
		}
		if (!mCancelled) {
			// Set before the callback, so the listener and the list already see isCompleted() as
			// true.
			mCompleted = true;
			mListener.pdfTextSearchOnSearchCompleted(this, getResults());
		}
	}

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public String getTerm() {
		return mTerm;
	}

	/**
	 * Raw index of the page scanned last, -1 before the first.
	 */
	public int getCurrentPageIdx() {
		return mCurrentPageIdx;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public List<PdfTextSearchResult> getResults() {
		synchronized (mResults) {
			return new ArrayList<PdfTextSearchResult>(mResults);
		}
	}
}
