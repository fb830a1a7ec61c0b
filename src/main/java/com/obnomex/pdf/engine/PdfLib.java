package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;

/**
 * A loaded document the reader works on: one whole pdf file (PDFCore) or a directory with one pdf
 * file per page (PPDCore).
 */
public interface PdfLib extends PdfTextSearchProvider {

	File getPdfDir();

	String getPdfFilePath();

	PdfRawPage[] getAllPages();

	PdfRawPage getPage(int pageNumber);

	int getPageCount();

	void selectPageHint(int position);

	/**
	 * Opens the document and creates its pages.
	 *
	 * @return true if the document has at least one page
	 */
	boolean load();

	void closeFile(boolean keepRendererThreads);

	void cancel();

	/**
	 * Renders a part of a page. The page is scaled to pageWidth x pageHeight and the part starting at
	 * (x, y) of patchWidth x patchHeight goes to the top left of the bitmap.
	 */
	boolean render(int pageNo, Bitmap bitmap, int pageWidth, int pageHeight, int x, int y, int patchWidth,
				   int patchHeight);
}
