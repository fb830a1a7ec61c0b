/*
 * Runs two Robolectric scenarios against the test server's in-app messages. A plain message is
 * shown in a full-screen web-view dialog at start, and its id is confirmed to the server under
 * this device's id. Closing it leads into the boarding, whose page shows the main JSON's hello
 * text. A second init does not show the message again, but the settings entry reopens it. A coupon
 * message redeems its code at the server, grants access to issue 1102, and has its placeholder
 * filled with that issue's title and date.
 */
package com.obnomex.munchenmerkur;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the server's in-app messages (shown once at start, confirmed, kept in the settings) and
 * the main JSON's hello message (first page of the boarding).
 */
@RunWith(RobolectricTestRunner.class)
public class InappMessagesJobTest extends AccountHost {

	static final String MESSAGE = "Neu: Lesen Sie die Artikel jetzt auch in der Textansicht.";

	@Test
	public void newMessageShownOnceAndKept() throws Exception {
		// the publisher has a message for the app's users
		server.content().mMessages.add(Map.of("id", 1L, "type", "PLAIN", "format", "PLAIN", "text", MESSAGE));
		MainActivity main = startMain();
		// Showing the message is asynchronous after start, so this polls for up to 10 seconds.
		assertTrue(runUntil(() -> fullscreen(main) instanceof InAppWebViewDialogFragment, 10000));
		assertTrue(shownHtml(fullscreen(main).getView().findViewById(R.id.webView)).contains(MESSAGE));
		String udid = Settings.get().getUDID();
		// The confirmation reaches the server from another thread, so it is polled rather than
		// checked once.
		assertTrue(runUntil(() -> confirmed(udid).contains(1L), 5000));

		// closing it goes back to the boarding, whose first page is the hello message
		fullscreen(main).getView().findViewById(R.id.closeBtn).performClick();
		run(1000);
		main.findViewById(R.id.login_btn_next).performClick();
		run(1000);
		assertEquals("Willkommen beim Tagblatt E-Paper!", shownHtml(main.findViewById(R.id.tutorialWebView)));
		passBoarding(main);

		// the next init shows it no more; the settings' message entry shows it again
		App.get().initApp(true);
		// The 4 seconds give the re-init time to fetch messages; without this wait, the check
		// below could pass before a second dialog would have appeared.
		run(4000);
		assertFalse(fullscreen(main) instanceof InAppWebViewDialogFragment);
		drawerEntry(main, R.id.settMainInappMsgBtn).performClick();
		run(1000);
		WebView page = fullscreen(main).getView().findViewById(R.id.webView);
		assertTrue(shownHtml(page).contains(MESSAGE));
	}

	@Test
	public void couponMessageRedeemsItsCode() throws Exception {
		// The text holds the placeholder {{COUPON_SINGLE_ISSUE}}, which the check below expects to
		// be replaced by the redeemed issue's title and its date in dd.MM.yyyy form.
		server.content().mMessages.add(Map.of("id", 2L, "type", "COUPON", "text", "<p>Geschenkt: {{COUPON_SINGLE_ISSUE}}</p>",
				"params", Map.of("couponCode", "NORDAUSGABE")));
		MainActivity main = startMain();
		PdfDocument gift = App.get().getState().getPdfPlaces().findDocumentById(1102);
		assertTrue(runUntil(() -> fullscreen(main) instanceof InAppWebViewDialogFragment, 10000));
		assertTrue(App.get().abo().hasDocAccess(gift));
		String url = shadowOf((WebView) fullscreen(main).getView().findViewById(R.id.webView)).getLastLoadedUrl();
		// The web view loads a file URL, so the filled page is read back from disk through the
		// URL's path.
		String page = new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<p>Geschenkt: Tagblatt Nord vom "
				+ new SimpleDateFormat("dd.MM.yyyy").format(gift.getReleaseDateFull()) + "</p>"));
		assertTrue(server.store().mRedeemedCoupons.containsKey("NORDAUSGABE"));
	}

	/**
	 * Synchronizes on the store because the server writes it on its own thread. The copy is a
	 * snapshot for the caller, and a device with no confirmations yet gives an empty set.
	 */
	private static Set<Long> confirmed(String udid) {
		synchronized (server.store()) {
			return Set.copyOf(server.store().mConfirmedMessages.getOrDefault(udid, Set.of()));
		}
	}
}
