package com.obnomex.pdf;

import android.content.Intent;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdftest.PdfTestActivity;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.StartPdf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's page rules, in the reader of the test program (which, unlike the newspaper app on
 * a phone, does not keep to portrait).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfReaderActivityTest extends AppHost {

	@After
	public void closeProgram() {
		StartPdf.closeProgram();
	}

	@Test
	public void landscapeShowsInnerPagesAsSpreads() throws Exception {
		PdfTestActivity activity = StartPdf.startPdfTest();
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(1101);
		RuntimeEnvironment.setQualifiers("+land");
		PdfReaderActivity reader = StartPdf.openReader(activity, doc);
		assertFalse(reader.isPortrait());

		// three pages: the title page alone, the two inner pages side by side
		assertEquals(2, reader.getViewablePageCount());
		assertArrayEquals(new int[] { 0 }, reader.getViewPage(0).getRawPageIdx());
		assertArrayEquals(new int[] { 1, 2 }, reader.getViewPage(1).getRawPageIdx());
		assertArrayEquals(new int[] { 2, 3 }, reader.getViewPage(1).getLogicalPageNo());

		// a page opens the spread it is in
		reader.selectRawPageIdx(new int[] { 2 }, false);
		assertArrayEquals(new int[] { 1, 2 }, reader.getCurrRawPageIdx());
		assertArrayEquals(new int[] { 2, 3 }, reader.getCurrLogicalPageNo());
	}

	/** A reader started for another issue while the first reader is still open loads its own issue. */
	@Test
	public void readerForAnotherIssueLoadsIt() throws Exception {
		PdfTestActivity activity = StartPdf.startPdfTest();
		PdfReaderActivity first = StartPdf.openReader(activity, App.get().getState().getPdfPlaces().findDocumentById(1101));
		PdfReaderActivity second = StartPdf.openReader(activity, App.get().getState().getPdfPlaces().findDocumentById(1102));
		assertNotEquals(first.getPdfFilePath(), second.getPdfFilePath());
		assertFalse(second.isFinishing());
		assertEquals(second.getPdfFilePath(), second.getPdfLib().getPdfFilePath());
	}

	/** A video or a link file of the issue's media goes to the chosen app as a uri that it may read. */
	@Test
	public void localMediaFilesGoToOtherAppsReadable() throws Exception {
		PdfTestActivity activity = StartPdf.startPdfTest();
		PdfReaderActivity reader = StartPdf.openReader(activity, App.get().getState().getPdfPlaces().findDocumentById(1101));
		File dir = new File(new File(reader.getPdfFilePath()).getParentFile(), "local");
		dir.mkdirs();
		Files.write(new File(dir, "media.json").toPath(), ("{\"pages\":[{\"items\":[{\"type\":\"video\",\"url\":\"clip.mp4\"},"
				+ "{\"type\":\"link\",\"url\":\"info.html\"}]}]}").getBytes(StandardCharsets.UTF_8));
		List<PdfMedia.PdfMediaItem> items = PdfMedia.load(dir).getMediaForPage(0);

		assertTrue(reader.onPdfMediaClick(items.subList(0, 1)));
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content", video.getData().getScheme());
		assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		assertTrue(reader.onPdfMediaClick(items.subList(1, 2)));
		Intent link = shadowOf(reader).getNextStartedActivity();
		assertEquals("content", link.getData().getScheme());
		assertTrue((link.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
