package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.obnomex.munchenmerkur.ReadIssueTest.find;
import static com.obnomex.munchenmerkur.AppHost.runUntil;
import static com.obnomex.munchenmerkur.ReadIssueTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's rules and error paths as PdfActivity runs them on a downloaded issue: the text search
 * in the issue's word index, sending a page by mail and printing it, zoom tiles, a page file
 * downloaded by itself, broken files.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest extends AppHost {

	static MainActivity mMain;
	static PdfDocument mDoc;

	/** Starts the app and downloads the issue, as a reader with access to it would. */
	public static File download(int issueId) throws InterruptedException {
		mMain = startMain();
		mDoc = App.get().getState().getPdfPlaces().findDocumentById(issueId);
		App.get().downloadDoc(mDoc);
		assertTrue(runUntil(() -> App.get().getZipDirForDoc(mDoc).getStatus() == 3, 20000));
		return App.get().getZipDirForDoc(mDoc).getDir();
	}

	/** Opens the downloaded issue as the app does and runs until it is loaded. */
	public static PdfActivity open() throws InterruptedException {
		mMain.openPdf(mDoc, -1, false);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		return ReadIssueTest.openReader(intent);
	}

	/** The overlay shown by a tap beside the page. */
	static void showOverlay(PdfActivity reader) throws InterruptedException {
		tap(find(reader.getWindow().getDecorView(), PdfView.class), 1, 1);
		assertTrue(runUntil(reader::isOverlayShown, 2000));
	}

	@After
	public void closeReader() {
		ReadIssueTest.closeOpenReader();
	}

	@Test
	public void searchFindsWordOnItsPageAndOpensIt() throws Exception {
		download(1301);
		PdfActivity reader = open();
		showOverlay(reader);
		reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
		EditText edit = reader.findViewById(R.id.pdfSearchEditText);
		assertTrue(edit.isShown());
		edit.setText("Remoulade");
		TextView hitCount = reader.findViewById(R.id.pdfSearchHitCountText);
		assertTrue(runUntil(() -> hitCount.getText().toString().equals("1 Treffer"), 5000));

		List<PdfTextSearchResult> results = reader.getTextSearch().getResults();
		assertEquals(1, results.size());
		assertEquals(1, results.get(0).getRawPageIdx());
		ListView list = reader.findViewById(R.id.pdfSearchListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		run(500);
		assertEquals(1, reader.getCurrRawPageIdx()[0]);
		assertEquals(results.get(0), reader.getTextSearch().getSelectedResult());
		assertFalse(reader.isOverlayShown());

		// too short a phrase searches nothing
		edit.setText("Re");
		run(1000);
		assertTrue(reader.getTextSearch().getResults().isEmpty());
	}

	@Test
	public void mailsAndPrintsShownPage() throws Exception {
		download(1301);
		PdfActivity reader = open();
		showOverlay(reader);
		reader.findViewById(R.id.pdfOverlayShareBtn).performClick();
		reader.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
		Intent chooser = null;
		for (int i = 0; i < 50 && chooser == null; i++) {
			run(200);
			for (Intent started; (started = shadowOf(reader).getNextStartedActivity()) != null; )
				if (Intent.ACTION_CHOOSER.equals(started.getAction()))
					chooser = started;
		}
		assertNotNull(chooser);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Seite 1 aus der Ausgabe Wochenend-Journal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		List<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, pages.size());
		assertEquals("com.obnomex.munchenmerkur.fileprovider", pages.get(0).getAuthority());
		// the page rendered into an image file
		assertTrue(new File(App.get().getExternalCacheDir(), "seite_0.jpg").length() > 0);

		// print: the rendered page goes to the system's printing (which this host does not have:
		// its print manager only logs the job)
		showOverlay(reader);
		reader.findViewById(R.id.pdfOverlayMoreBtn).performClick();
		reader.findViewById(R.id.pdfOverlayPrintOptionBtn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(runUntil(() -> !ShadowLog.getLogsForTag("PrintManager").isEmpty(), 5000));
		assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000));
	}

	@Test
	public void zoomedPageRendersVisiblePartAtFullSize() throws Exception {
		download(1301);
		PdfActivity reader = open();
		PdfTileManager.Tile fit = ReadIssueTest.shownPageTile(reader);
		PdfView view = find(reader.getWindow().getDecorView(), PdfView.class);
		view.zoomTo(4, 0, 0, true);
		com.obnomex.pdf.engine.PdfRawPage page = reader.getPdfLib().getPage(0);
		int zoomW = page.getZoomRect().width(), zoomH = page.getZoomRect().height();
		assertTrue(zoomW >= 4 * fit.getBitmap().getWidth() - 1);

		// the large tile renders the visible part (and some around it) of the page at 4 times the
		// fit size, not the whole page
		ReadIssueTest.shownPageTile(reader);
		PdfTileManager.Tile large = reader.getTileManager().requestLargePageTile(0, false, true, zoomW, zoomH, null, null);
		assertTrue(runUntil(large::isRendered, 5000));
		assertEquals(0, large.getRenderedRect().left);
		assertEquals(0, large.getRenderedRect().top);
		assertTrue(large.getBitmap().getWidth() < zoomW);
		assertTrue(large.coversRequiredRect(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight())));
		assertEquals(ReadIssueTest.FRAME, large.getBitmap().getPixel(0, 0));
		assertEquals(ReadIssueTest.WHITE, large.getBitmap().getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	@Test
	public void missingPageFileIsDownloadedByItself() throws Exception {
		File dir = download(1301);
		File page2 = new File(dir, "1301.2.pdf");
		assertTrue(page2.delete());
		PdfActivity reader = open();
		// the reader opens with the pages map; the page's own zip comes from the page url
		assertEquals(2, reader.getPdfLib().getPageCount());
		PPDCore lib = (PPDCore) reader.getPdfLib();
		assertTrue(runUntil(() -> lib.isPageReady(1), 10000));
		assertTrue(page2.length() > 0);
		assertFalse(new File(dir.getParentFile(), "1301.ppd.2").exists());
		PdfTileManager.Tile tile = reader.getTileManager().requestFitPageTile(1, false, true, 100, 141, null);
		assertTrue(runUntil(tile::isRendered, 5000));
		assertEquals(ReadIssueTest.FRAME, tile.getBitmap().getPixel(0, 0));
	}

	@Test
	public void brokenFilesFailWithoutTheirContent() throws Exception {
		File dir = download(1301);
		// a page file that is no PDF: that page is not rendered, the others are
		try (FileOutputStream out = new FileOutputStream(new File(dir, "1301.1.pdf"))) {
			out.write("kein PDF".getBytes());
		}
		PdfActivity reader = open();
		assertEquals(2, reader.getPdfLib().getPageCount());
		PdfTileManager tm = reader.getTileManager();
		PdfTileManager.Tile broken = tm.requestFitPageTile(0, false, true, 100, 141, null);
		PdfTileManager.Tile fine = tm.requestFitPageTile(1, false, true, 100, 141, null);
		assertTrue(runUntil(fine::isRendered, 5000));
		assertFalse(broken.isRendered());
		assertNull(broken.getBitmap());
		reader.findViewById(R.id.pdfBackToKioskButton).performClick();

		// an unreadable pages map: the reader closes at once
		try (FileOutputStream out = new FileOutputStream(new File(dir, "PagesMap.json"))) {
			out.write("{\"1\": ".getBytes());
		}
		mMain.openPdf(mDoc, -1, false);
		PdfActivity failed = org.robolectric.Robolectric.buildActivity(PdfActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		assertTrue(runUntil(failed::isFinishing, 5000));
		assertNull(PdfReaderActivity.getLib());
	}
}
