/*
 * Drives the auto-download path end to end under Robolectric. receiveDownloadPush hands a push to
 * GCMIntentService, then builds and starts each AutoDownloadService intent that the push left
 * behind. The tests then poll the looper until the result settles. The Wi-Fi test sets an active
 * Wi-Fi network first and expects the readable supplement 1301 downloaded while the paid 1101
 * stays absent. The other test sets no network and expects the Wi-Fi-only notification with
 * nothing in the archive. zip looks up an issue's ZipDir through the app state, so it needs that
 * state to exist.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.munchenmerkur.GCMIntentService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto download (job 4): a push whose action asks for issues wakes the app, which initialises
 * itself and downloads those of them the reader may read - on Wi-Fi only.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadServiceTest extends AppHost {

	/** Firebase hands the app a push that asks to download the supplement 1301 and the paid issue 1101. */
	private static void receiveDownloadPush() {
		mountStorage();
		Bundle push = new Bundle();
		push.putString("from", "4711");
		// The download request travels as a JSON string under the key acction, listing document
		// ids and an empty place list.
		push.putString("acction", "{\"download\":{\"pdfDocumentIds\":[1301,1101],\"pdfPlaceIds\":[]}}");
		Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(push));
		// the system starts the service the app asked for
		Intent started;
		// Drains every service start the push requested; only AutoDownloadService intents are
		// built and started (startId 1), and others are dropped.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (AutoDownloadService.class.getName().equals(started.getComponent().getClassName()))
				Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);
		}
	}

	private static ZipDir zip(int id) {
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(id);
		return App.get().getZipDirForDoc(doc);
	}

	@Test
	public void pushOnWifiDownloadsTheIssuesTheReaderMayRead() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		receiveDownloadPush();
		// Polls by run(200) up to 50 times; the null check comes first because zip() dereferences
		// getState() before init has finished.
		for (int i = 0; i < 50 && (App.get().getState() == null || zip(1301).getStatus() != ZipDir.READY); i++)
			run(200);
		assertEquals(ZipDir.READY, zip(1301).getStatus());
		assertEquals(ZipDir.NOT_PRESENT, zip(1101).getStatus());
		// Exactly one document reached the archive: 1301, not 1101.
		assertEquals(1, App.get().archive().getDocuments().size());
	}

	@Test
	public void pushOnMobileDataWaitsForWifi() throws Exception {
		receiveDownloadPush();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		String wifiOnly = RuntimeEnvironment.getApplication().getString(R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);
		// text() yields null when no notification is posted, or the string "null" for one without
		// text; neither equals wifiOnly, so polling continues.
		for (int i = 0; i < 50 && !wifiOnly.equals(text(nm)); i++)
			run(200);
		assertEquals(wifiOnly, text(nm));
		assertNotNull(App.get().getState());
		assertTrue(App.get().archive().getDocuments().isEmpty());
		assertFalse(zip(1301).getStatus() == ZipDir.READY);
	}

	private static String text(NotificationManager nm) {
		Notification n = shadowOf(nm).getNotification(AutoDownloadService.NOTIFICATION_ID);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
