package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tmgs.TmgsProcess;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.obnomex.munchenmerkur.ReadIssueTest.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests of the article view, bookmarks and search: the activities the app
 * starts are created as Android would, the reader's window is drawn and tapped like a screen.
 */
abstract class ArticleHost extends AppHost {

	/** The activities started through startNext, newest last. */
	private static final List<ActivityController<?>> smStarted = new ArrayList<>();

	/**
	 * The reader leaves the app: the activities it opened close, newest first. A reader whose
	 * issue was closed (back) is stopped only: destroyed, it ends the process.
	 */
	@After
	public void closeStarted() {
		for (int i = smStarted.size() - 1; i >= 0; i--) {
			ActivityController<?> c = smStarted.get(i);
			try {
				c.pause().stop();
				if (!(c.get() instanceof PdfReaderActivity) || ((PdfReaderActivity) c.get()).getPdfLib() != null)
					c.destroy();
			} catch (RuntimeException alreadyClosed) {
			}
		}
		smStarted.clear();
		// the next test's app starts on a new device: the cloud and search keep nothing of this one
		synchronized (server.store()) {
			server.store().mCloudKV.clear();
			server.store().mCloudFiles.clear();
			server.store().mTopics.clear();
			server.store().mLastSearch.clear();
		}
		TmgsProcess.end();
	}

	/** The app started and the boarding passed. */
	static MainActivity startHome() throws InterruptedException {
		MainActivity main = startMain();
		passBoarding(main);
		return main;
	}

	/** Android's part in startActivity: the activity of the next started intent of that class. */
	static <A extends Activity> A startNext(Activity from, Class<A> cls, long ms) throws InterruptedException {
		Intent[] found = new Intent[1];
		runUntil(() -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		}, ms);
		assertNotNull("started " + cls.getSimpleName(), found[0]);
		ActivityController<A> controller = Robolectric.buildActivity(cls, found[0]).setup();
		smStarted.add(controller);
		return controller.get();
	}

	/** Downloads the public supplement from home (first tap) and opens it in the reader (second tap). */
	static PdfActivity openSupplement(MainActivity main) throws InterruptedException {
		RecyclerView list = main.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertTrue(runUntil(() -> list.getChildCount() > 0, 10000));
		list.getChildAt(0).performClick();
		run(3000);
		list.getChildAt(0).performClick();
		PdfActivity reader = startNext(main, PdfActivity.class, 10000);
		assertTrue(runUntil(() -> reader.getPdfMedia() != null, 10000));
		return reader;
	}

	/** Taps the middle of the media item on the shown page. */
	static void tap(PdfActivity reader, PdfMedia.PdfMediaItem item) throws InterruptedException {
		PdfRawPage page = reader.getPdfLib().getPage(item.getRawPageIdx());
		RectF r = item.getOnPageRect(page.getRawWidth(), page.getRawHeight());
		tap(reader, item.getRawPageIdx(), r.centerX() / page.getRawWidth(), r.centerY() / page.getRawHeight());
	}

	/** Draws the reader's window as the screen would and taps the shown page at a point (fractions of the page). */
	static void tap(PdfActivity reader, int rawPageIdx, float fx, float fy) throws InterruptedException {
		View window = reader.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		PdfView view = find(window, PdfView.class);
		PdfRawPage page = reader.getPdfLib().getPage(rawPageIdx);
		float scale = Math.min(view.getWidth() / (float) page.getRawWidth(), view.getHeight() / (float) page.getRawHeight());
		float w = page.getRawWidth() * scale, h = page.getRawHeight() * scale;
		float x = (view.getWidth() - w) / 2 + fx * w, y = (view.getHeight() - h) / 2 + fy * h;
		ReadIssueTest.tap(view, x, y);
		run(500);
	}
}
