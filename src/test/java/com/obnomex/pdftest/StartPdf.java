package com.obnomex.pdftest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the second program, the reader test program, as Android would, under Robolectric: the
 * content stand-in on a loopback port, the app's server setting pointed at it, PdfTestApp and
 * PdfTestActivity; the main looper runs until the app's init is done, then the newest issue of the
 * archive is opened through the activity's own openReader (after its download, which the reader
 * needs) and the reader's window showing the page is written to target/start-pdftest.png. Not a
 * test: run with {@code mvn test -Dtest=StartPdf -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPdf extends AppHost {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		PdfTestActivity activity = startPdfTest();
		PdfDocument doc = App.get().getState().getStartPageLatestDoc();
		PdfReaderActivity reader = openReader(activity, doc);
		run(3000);
		View window = reader.getWindow().getDecorView();
		writePng(window);
		run(2000);
		writePng(window);
	}

	/** The PdfTestActivity startPdfTest() started. */
	public static ActivityController<PdfTestActivity> started;

	/** Starts PdfTestActivity as the launcher would and runs until the app's init is done. */
	public static PdfTestActivity startPdfTest() throws InterruptedException {
		mountStorage();
		started = Robolectric.buildActivity(PdfTestActivity.class).setup();
		PdfTestActivity activity = started.get();
		for (int i = 0; i < 100 && (App.get().getState() == null || App.get().getState().getStartPageLatestDoc() == null); i++)
			run(200);
		return activity;
	}

	/**
	 * Downloads the issue (the reader opens downloaded issues only) and opens it with the
	 * activity's own openReader; builds the reader activity it starts and runs until it has loaded.
	 */
	public static PdfReaderActivity openReader(PdfTestActivity activity, PdfDocument doc) throws InterruptedException {
		App.get().downloadDoc(doc);
		for (int i = 0; i < 100 && App.get().getZipDirForDoc(doc).getStatus() != 3; i++)
			run(200);
		activity.openReader(doc, -1, false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
		for (int i = 0; i < 100 && reader.getPdfLib() == null; i++)
			run(200);
		return reader;
	}

	/** The reader and the program are left (after a test), so the next test's app starts afresh. */
	public static void closeProgram() {
		// the reader is not destroyed: a reader that exited ends the process in onDestroy
		if (PdfReaderActivity.getLib() != null && PdfReaderActivity.get() != null)
			PdfReaderActivity.get().exit();
		if (started != null)
			started.pause().stop().destroy();
		started = null;
	}

	/** Lays the window out at a phone's size and draws it into target/start-pdftest.png. */
	static void writePng(View window) throws Exception {
		window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/start-pdftest.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
