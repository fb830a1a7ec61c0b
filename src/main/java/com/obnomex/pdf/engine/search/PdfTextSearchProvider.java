package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Something the text search can scan: the document itself or a word index.
 */
public interface PdfTextSearchProvider {

	/**
	 * Finds the term on one raw page.
	 *
	 * @return the hits, null when the provider cannot search
	 */
	List<PdfTextSearchResult> scanPage(int pageNo, String term);

	/**
	 * Starts a search over all pages; results go to the listener.
	 *
	 * @return the running task, null when the provider cannot search
	 */
	PdfTextSearchTask searchText(String term, PdfTextSearchListener listener);

	boolean isSearchAvailable();
}
