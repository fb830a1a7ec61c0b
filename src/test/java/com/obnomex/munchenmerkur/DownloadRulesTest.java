/*
 * Tests download rules around storage and network: what initApp removes at a later start, how a
 * failed download leaves an issue and whether a retry works, a device without external storage,
 * the free-space summary event and a download held while roaming that goes on over Wi-Fi.
 * awaitStatus polls a ZipDir for up to 50 tries of 200 ms, ten seconds in all, and EV listeners
 * collect event data so a test can wait for it.
 */
package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.standin.ContentServer;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules around downloads: the clean-ups at init (issues older than the days set, previews of issues
 * that are no longer the latest), a download that fails, a device without storage, the free space
 * summary.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends AppHost {

	private static PdfDocument doc(int id) {
		return App.get().getState().getPdfPlaces().findDocumentById(id);
	}

	/**
	 * Returns without failing when the time runs out; the status is checked by the asserts that
	 * follow.
	 */
	private static void awaitStatus(ZipDir dir, int status) throws InterruptedException {
		for (int i = 0; i < 50 && dir.getStatus() != status; i++)
			run(200);
	}

	/** Downloads through the app's call, one after the other (a new direct download stops the running one). */
	private static ZipDir download(PdfDocument doc) throws InterruptedException {
		App.get().downloadDoc(doc);
		awaitStatus(App.get().getZipDirForDoc(doc), ZipDir.READY);
		return App.get().getZipDirForDoc(doc);
	}

	@Test
	public void initRemovesIssuesOlderThanTheSetDaysAndPreviewsOfOlderIssues() throws Exception {
		passBoarding(startMain());
		PdfDocument latest = doc(1301), older = doc(1302);
		download(latest);
		// 40L keeps the product a long: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, more than an int
		// holds, and 40 days is past the 30 days set below.
		ZipDir aged = download(older);
		for (File pdf : aged.listFiles(String.valueOf(older.getId()), "pdf"))
			pdf.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		// Both issues get a preview; 1301 keeps its preview and 1302's preview is expected gone
		// after init.
		for (PdfDocument doc : new PdfDocument[] {latest, older}) {
			ZipDir preview = App.get().getPreviewZipDirForDoc(doc);
			preview.download(false).startDownload();
			awaitStatus(preview, ZipDir.READY);
		}
		App.get().setOldIssuesAutoDeleteEnabled(true);
		App.get().setOldIssuesAutoDeleteDays(30);

		App.get().initApp(true); // as at the app's next start
		File olderPreview = App.get().getPreviewZipDirForDoc(older).getDir();
		// Waits until the archive holds one issue and the older preview's directory is gone.
		for (int i = 0; i < 50 && (App.get().archive().getDocuments().size() > 1 || olderPreview.exists()); i++)
			run(200);
		assertEquals(1, App.get().archive().getDocuments().size());
		assertEquals(ZipDir.READY, App.get().getZipDirForDoc(latest).getStatus());
		assertEquals(ZipDir.NOT_PRESENT, App.get().getZipDirForDoc(older).getStatus());
		assertEquals(ZipDir.READY, App.get().getPreviewZipDirForDoc(latest).getStatus());
		assertFalse(olderPreview.exists());
	}

	@Test
	public void failedDownloadLeavesTheIssueUndownloadedAndALaterOneSucceeds() throws Exception {
		passBoarding(startMain());
		PdfDocument doc = doc(1301);
		List<Object> errors = new ArrayList<>();
		// Download errors are collected as event data; the server is stopped but its port kept, so
		// it can come back at the same address.
		EV.register("evZipDirDlError", (name, data) -> errors.add(data));
		int port = server.getPort();
		server.stop();

		App.get().downloadDoc(doc);
		for (int i = 0; i < 50 && errors.isEmpty(); i++)
			run(200);
		// Exactly one error, and the issue is left undownloaded with no page map on disk.
		assertEquals(1, errors.size());
		assertEquals(ZipDir.NOT_PRESENT, App.get().getZipDirForDoc(doc).getStatus());
		assertFalse(new File(App.get().getZipDirForDoc(doc).getDir(), "PagesMap.json").exists());

		// Restarted on the same port, a second download of the same issue reaches READY.
		server = ContentServer.start(new File("stubs/content"), port);
		assertEquals(ZipDir.READY, download(doc).getStatus());
		assertTrue(new File(App.get().getZipDirForDoc(doc).getDir(), "PagesMap.json").exists());
	}

	@Test
	public void withoutStorageTheAppAsksToCloseAndDownloadsNothing() throws Exception {
		// The storage is marked removed before the activity is built, so the app sees it at start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		bindServices();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run(3000);
		String msg = main.get().getString(com.obnomex.p4plib.R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
		AlertDialog shown = null;
		// Scans every shown dialog for one still showing with the storage message; the last match
		// is kept.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = d.findViewById(android.R.id.message);
			if (d.isShowing() && text != null && msg.equals(text.getText().toString()))
				shown = (AlertDialog) d;
		}
		assertNotNull(shown);
		// downloadDoc refuses with false while there is no storage.
		assertFalse(App.get().downloadDoc(doc(1301)));

		// The dialog's positive button finishes the activity.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void storageSummaryShowsTheFreeSpace() throws Exception {
		// Robolectric's registerStats takes the path, total, free and available block counts;
		// 25000 available blocks is what the summary is expected to report.
		ShadowStatFs.registerStats("/", 100000, 50000, 25000);
		MainActivity activity = startMain();
		List<Object> summaries = new ArrayList<>();
		EV.register(LeftStorageCalculationAsyncTask.EV_STORAGE_CALCULATIONS_DONE, (name, data) -> summaries.add(data));
		new LeftStorageCalculationAsyncTask(activity).execute();
		for (int i = 0; i < 20 && summaries.isEmpty(); i++)
			run(100);
		String summary = (String) summaries.get(0);
		// The summary must end with the available size, 25000 × BLOCK_SIZE bytes formatted in MB,
		// then "<br/>"; the summary is the failure message.
		assertTrue(summary, summary.endsWith(TextUtils.formatSizeToMB(25000L * ShadowStatFs.BLOCK_SIZE) + "<br/>"));
	}

	@Test
	public void aDownloadWaitingWhileRoamingGoesOnOnWlan() throws Exception {
		passBoarding(startMain());
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network marked as roaming, announced by broadcast so the app picks it
		// up before the download starts.
		NetworkInfo roaming = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.CONNECTED);
		roaming.setRoaming(true);
		shadowOf(cm).setActiveNetworkInfo(roaming);
		App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run(200);
		PdfDocument doc = doc(1301);
		App.get().downloadDoc(doc);
		run(1000);
		// After a second the download is still DOWNLOADING, not READY.
		assertEquals(ZipDir.DOWNLOADING, App.get().getZipDirForDoc(doc).getStatus());

		// Switching the active network to Wi-Fi and broadcasting the change lets the held download
		// finish.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		assertTrue(NetworkMonitor.get().isNetworkActive()); // the app reads the network (as the search does) before the broadcast comes
		App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitStatus(App.get().getZipDirForDoc(doc), ZipDir.READY);
		assertEquals(ZipDir.READY, App.get().getZipDirForDoc(doc).getStatus());
	}
}
