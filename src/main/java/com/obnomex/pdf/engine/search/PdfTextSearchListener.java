package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Receives the progress of a PdfTextSearchTask. Called on the task's thread.
 */
public interface PdfTextSearchListener {

	/**
	 * Called after each scanned page.
	 *
	 * @param task          the search
	 * @param results       the hits of the page just scanned (may be empty)
	 * @param searchResults all hits found so far
	 */
	void pdfTextSearchOnNewResults(PdfTextSearchTask task, List results, List searchResults);

	/**
	 * Called once when every page is scanned (not after cancel).
	 */
	void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List searchResults);
}
