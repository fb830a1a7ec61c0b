package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.munchenmerkur.PdfActivity;
import com.obnomex.munchenmerkur.PdfActivityTest;
import com.obnomex.munchenmerkur.ReadIssueTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.obnomex.munchenmerkur.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The tile rules the reader's pages rest on, on an issue opened in PdfActivity (the tile manager
 * renders through the open reader's libpdf document).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTileManagerTest extends AppHost {

	@After
	public void closeReader() {
		ReadIssueTest.closeOpenReader();
	}

	@Test
	public void fitTileKeepsToSingleTileLimitAndFastScrollRendersNothing() throws Exception {
		PdfActivityTest.download(1301);
		PdfTileManager tm = PdfActivityTest.open().getTileManager();
		int max = tm.getMaxSingleTileBytes();

		// asked for far above the limit: rendered smaller, in the page's aspect
		PdfTileManager.Tile tile = tm.requestFitPageTile(1, false, true, 20000, 28303, null);
		assertTrue(runUntil(tile::isRendered, 20000));
		Bitmap bm = tile.getBitmap();
		assertTrue((long) bm.getWidth() * bm.getHeight() * 4 <= max);
		assertTrue((long) (bm.getWidth() + 1) * (bm.getHeight() + 1) * 4 > max * 0.99);
		assertEquals(842.0 / 595, (double) bm.getHeight() / bm.getWidth(), 0.01);

		// while scrolling fast no other size is rendered: the tile comes as it is
		assertSame(tile, tm.requestFitPageTile(1, true, true, 100, 141, null));
		assertFalse(tile.isPending());
		assertSame(bm, tile.getBitmap());
	}

	@Test
	public void thumbsComeFromTheIssueElseAreRenderedOnceAndKept() throws Exception {
		File dir = PdfActivityTest.download(1301);
		// the issue delivers page thumbnails; the second page's is lost
		assertTrue(new File(dir, "Page_2.png").delete());
		PdfActivity reader = PdfActivityTest.open();
		PdfTileManager tm = reader.getTileManager();
		PdfTileManager.Tile delivered = tm.requestThumbTile(0, null);
		PdfTileManager.Tile rendered = tm.requestThumbTile(1, null);
		assertTrue(runUntil(() -> delivered.isRendered() && rendered.isRendered(), 5000));

		// the delivered one as it came (150 pixels wide)
		assertEquals(150, delivered.getBitmap().getWidth());
		// the other rendered by libpdf into the reader's thumb size, and kept for the next opening
		Bitmap bm = rendered.getBitmap();
		assertTrue(bm.getWidth() <= reader.getPdfPageThumbWidth() && bm.getHeight() <= reader.getPdfPageThumbHeight());
		assertTrue(bm.getWidth() == reader.getPdfPageThumbWidth() || bm.getHeight() == reader.getPdfPageThumbHeight());
		assertEquals(ReadIssueTest.FRAME, bm.getPixel(0, 0));
		assertTrue(new File(dir, "cache/1.thumb").length() > 0);
	}
}
