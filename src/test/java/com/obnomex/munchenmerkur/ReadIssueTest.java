package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: from home, the reader downloads the weekend supplement and opens it in PdfActivity, which
 * shows its pages as libpdf reads and renders them from the downloaded files, the page thumbnails and
 * the sections list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIssueTest extends AppHost {

	public static final int FRAME = 0xFF404040;
	public static final int WHITE = 0xFFFFFFFF;

	@Test
	public void readsSupplementFromHome() throws Exception {
		MainActivity main = startMain();
		passBoarding(main);
		RecyclerView supplements = main.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertTrue(runUntil(() -> supplements.getChildCount() > 0, 10000));
		// the first click downloads the supplement, a click on the downloaded one opens it
		Intent intent = null;
		for (int i = 0; i < 40 && intent == null; i++) {
			supplements.getChildAt(0).performClick();
			run(500);
			intent = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull(intent);
		PdfActivity reader = openReader(intent);

		// page count and sizes from the downloaded page files, through libpdf
		PdfLib lib = reader.getPdfLib();
		assertEquals(2, lib.getPageCount());
		PPDCore pages = (PPDCore) lib;
		assertTrue(runUntil(() -> pages.isPageReady(0) && pages.isPageReady(1), 5000));
		PdfRawPage page = pages.getPdfLibForPage(1).getPage(0);
		assertEquals(595, page.getRawWidth());
		assertEquals(842, page.getRawHeight());

		// the first page is shown, rendered by libpdf: white with its frame
		PdfTileManager.Tile tile = shownPageTile(reader);
		assertEquals(FRAME, tile.getBitmap().getPixel(0, 0));
		assertEquals(WHITE, tile.getBitmap().getPixel(tile.getBitmap().getWidth() / 2, tile.getBitmap().getHeight() / 2));

		// a tap shows the overlay; its page thumbnails
		tap(find(reader.getWindow().getDecorView(), PdfView.class), 1, 1);
		run(1000);
		assertTrue(reader.isOverlayShown());
		reader.findViewById(R.id.pdfThumbsToggleBtn).performClick();
		GridView thumbs = reader.findViewById(R.id.pdfOverlayThumbsGridView);
		assertTrue(runUntil(() -> thumbs.getChildCount() == 2 && thumbBitmap(thumbs, 1) != null, 5000));
		assertEquals("Titelseite", ((TextView) thumbs.getChildAt(0).findViewById(R.id.pdfOThumbPageNoTextView)).getText().toString());
		assertEquals("Seite 2", ((TextView) thumbs.getChildAt(1).findViewById(R.id.pdfOThumbPageNoTextView)).getText().toString());
		assertNotNull(thumbBitmap(thumbs, 0));
		// a thumbnail opens its page
		thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
		run(500);
		assertEquals(1, reader.getCurrRawPageIdx()[0]);

		// the sections list: the page's ressorts; a section opens its first page
		reader.findViewById(R.id.pdfRessortToggleBtn).performClick();
		ListView sections = reader.findViewById(R.id.pdfResortList);
		assertTrue(runUntil(() -> sections.getChildCount() == 2, 5000));
		assertEquals("Genuss", ((TextView) sections.getChildAt(1).findViewById(R.id.pdfResortNameText)).getText().toString());
		TextView reise = sections.getChildAt(0).findViewById(R.id.pdfResortNameText);
		assertEquals("Reise", reise.getText().toString());
		reise.performClick();
		run(500);
		assertEquals(0, reader.getCurrRawPageIdx()[0]);

		// back to the kiosk
		reader.findViewById(R.id.pdfBackToKioskButton).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
	}

	/** The reader must not stay open for the next test (its statics outlive the activity). */
	@After
	public void closeReader() {
		closeOpenReader();
	}

	public static void closeOpenReader() {
		// never destroyed here: a reader that exited ends the process in onDestroy
		if (PdfReaderActivity.getLib() != null && PdfReaderActivity.get() != null)
			PdfReaderActivity.get().exit();
	}

	/** Builds the reader activity the app started and runs until its document is loaded. */
	public static PdfActivity openReader(Intent intent) throws InterruptedException {
		PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		assertTrue(runUntil(() -> reader.getPdfLib() != null, 10000));
		return reader;
	}

	/**
	 * Draws the shown page (Robolectric draws no frames by itself), which requests its tiles, and
	 * waits until its fit tile is rendered.
	 */
	public static PdfTileManager.Tile shownPageTile(PdfReaderActivity reader) throws InterruptedException {
		PdfView view = find(reader.getWindow().getDecorView(), PdfView.class);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		PdfRawPage page = reader.getPdfLib().getPage(reader.getCurrRawPageIdx()[0]);
		PdfTileManager.Tile tile = reader.getTileManager().requestFitPageTile(page.getIdx(), false, true,
				page.getFitWidth(), page.getFitHeight(), null);
		assertTrue(runUntil(tile::isRendered, 5000));
		assertEquals(page.getFitWidth(), tile.getBitmap().getWidth());
		return tile;
	}

	static Bitmap thumbBitmap(GridView grid, int i) {
		ImageView image = grid.getChildAt(i).findViewById(R.id.pdfOThumbSinglePageImage);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The first shown view of the given type under root. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown())
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}
}
