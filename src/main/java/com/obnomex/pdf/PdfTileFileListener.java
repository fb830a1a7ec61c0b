package com.obnomex.pdf;

import java.io.File;

/**
 * Told by the tile manager when a page rendered into an image file is written. Called on the
 * render thread.
 */
public interface PdfTileFileListener {

	/**
	 * @param file the written file, null when rendering or writing failed
	 * @param pageIndex raw index of the rendered page
	 * @param tilesCount number of tiles written into the file (0 on failure)
	 */
	void onPdfTileFileReady(File file, int pageIndex, int tilesCount);
}
