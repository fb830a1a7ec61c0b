package com.obnomex.pdftest;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: the reader test program opens an archive issue in the reader with free access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestActivityTest extends AppHost {

	@Test
	public void opensUnboughtIssueWithFreeAccess() throws Exception {
		PdfTestActivity activity = StartPdf.startPdfTest();
		// a main issue nobody bought: the newspaper app sends the reader to the buy screen
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(1101);
		assertFalse(App.get().abo().hasPurchasedDoc(doc));
		assertTrue(App.get().abo().hasDocAccess(doc));
		assertArrayEquals(new String[] { "free-P4PDemoAndroid" }, App.get().abo().getDocAccessProducts(doc));

		PdfReaderActivity reader = StartPdf.openReader(activity, doc);
		assertEquals(PdfReaderActivity.class, reader.getClass());
		assertEquals(1101, reader.getPdfIssueId());
		assertEquals(3, reader.getPdfLib().getPageCount());
		assertEquals(3, reader.getViewablePageCount());
	}

	@After
	public void closeProgram() {
		StartPdf.closeProgram();
	}
}
