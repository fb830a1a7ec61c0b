package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Told by the tile manager when a requested tile has been rendered. Called on the render thread.
 */
public interface PdfTileListener {

	/**
	 * @param tile the rendered tile
	 * @param fullPage true when the tile holds the whole page (thumb or fit tile)
	 */
	void onTileAvailable(PdfTileManager.Tile tile, boolean fullPage);
}
