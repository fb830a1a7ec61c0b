package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

/**
 * Reads the pages map of a page-by-page issue directory. Apps set their own subclass with
 * PdfPPDService.setCustomPagesMapFactory for other map formats.
 */
public class PdfPPDPagesMapFactory {

	public PdfPPDPagesMapFactory() {
	}

	/**
	 * The map from the directory's PagesMap.json, null when there is none or it cannot be read.
	 */
	public PPDPagesMap loadPagesMap(File mapDir) {
		try {
			if (!new File(mapDir, "PagesMap.json").isFile()) {
				return null;
			}
			return new PPDPagesMap(mapDir);
		} catch (Throwable t) {
			return null;
		}
	}
}
