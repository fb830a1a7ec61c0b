/*
 * Drives the settings entries of the drawer from a running app and checks what each one leads to.
 * The info pages are read as HTML from their web views, help is loaded by address from the server,
 * contact starts a mail intent, and licences open a dialog. The news push switch is set during
 * boarding and again from the settings, and each change is checked in the server store's entry for
 * this device. The last test stops the server, then removes the network, and checks the error
 * dialog each time.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the settings' info pages, feedback mail, licences and push switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AccountHost {

	/** Opens the settings entry's page and returns the HTML its web view shows. */
	static String page(MainActivity main, int entry) throws InterruptedException {
		// The helper can be called many times in a row because it ends back on home with the page
		// hidden.
		drawerEntry(main, entry).performClick();
		run(1000);
		String html = shownHtml(fullscreen(main).getView().findViewById(R.id.webView));
		// Hides the page again so that the next drawer entry is opened from home.
		main.hideFullscreenFragment();
		run(500);
		return html;
	}

	@Test
	public void pagesMailAndLicences() throws Exception {
		MainActivity main = startHome();
		assertTrue(page(main, R.id.settMainImpressumBtn).contains("<h1>Impressum</h1>"));
		assertTrue(page(main, R.id.settMainDatenschutzBtn).contains("<h1>Datenschutz</h1>"));
		assertTrue(page(main, R.id.settMainAGBBtn).contains("<h1>Allgemeine Geschäftsbedingungen</h1>"));
		drawerEntry(main, R.id.settMainHelpBtn).performClick();
		run(1000);
		WebView help = fullscreen(main).getView().findViewById(R.id.webView);
		// Help is the one page checked by its loaded address rather than by the HTML it shows.
		assertEquals(server.baseUrl() + "/pages/tutorial.html", shadowOf(help).getLastLoadedUrl());
		main.hideFullscreenFragment();

		drawerEntry(main, R.id.settMainKontaktBtn).performClick();
		run(500);
		// Contact hands off to a mail app, so the started intent is checked here instead of a
		// screen.
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] { "leserservice@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject carries the app id and the body the full app version, which lets the reader
		// service tell the sender's app apart.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(Settings.get().getAppId()));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App-Version: " + App.get().getAppVersionFull()));

		drawerEntry(main, R.id.settLicensesBtn).performClick();
		run(500);
		AlertDialog licences = (AlertDialog) shownDialog();
		assertNotNull(licences);
		assertEquals("Lizenzen", String.valueOf(shadowOf(licences).getTitle()));
	}

	@Test
	public void pushNewsSwitchKeptOnServer() throws Exception {
		MainActivity main = startMain();
		boardUntil(main, PushSettingsFragment.class);
		run(1000);
		SwitchCompat boardingNews = fullscreen(main).getView().findViewById(R.id.pushNewsSwitch);
		assertTrue(boardingNews.isChecked()); // the server's state for a new device
		boardingNews.performClick();
		// The store keeps push settings under "life:" plus the device's UDID, a colon and the app
		// id.
		String key = "life:" + Settings.get().getUDID() + ":" + Settings.get().getAppId();
		// The stored value is a Long, so it is compared with Long.valueOf(0): Long.equals returns
		// false for an Integer 0.
		assertTrue(runUntil(() -> Long.valueOf(0).equals(server.store().mAppIds.get(key).get("inapp")), 5000));
		passBoarding(main);

		// the settings' push page shows the server's state and changes it
		drawerEntry(main, R.id.settMainPushBtn).performClick();
		run(2000);
		// The push page opens inside the drawer container, so the switch is looked up there and
		// not in a fullscreen fragment.
		SwitchCompat news = main.findViewById(R.id.drawer_menu_container).findViewById(R.id.pushNewsSwitch);
		// Unchecked because the switch shows the server's state, which boarding set to 0 a few
		// lines earlier.
		assertFalse(news.isChecked());
		news.performClick();
		assertTrue(runUntil(() -> Long.valueOf(1).equals(server.store().mAppIds.get(key).get("inapp")), 5000));
		// A successful change shows no dialog, so the message is expected to be null.
		assertEquals(null, dialogMessage());
	}

	@Test
	public void withoutServerOrNetwork() throws Exception {
		MainActivity main = startHome();
		// With the server stopped the push page cannot load, so the connection-failure message is
		// expected.
		server.stop();
		drawerEntry(main, R.id.settMainPushBtn).performClick();
		assertTrue(runUntil(() -> main.getString(R.string.popPushSettingFailedOnConnection).equals(dialogMessage()), 5000));
		closeDialog();
		// The settings fragment is reset after the failure, before the next entry is opened.
		main.getSettingsFragment().reset();

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so restore stops at the
		// no-internet message.
		shadowOf(cm).setActiveNetworkInfo(null);
		drawerEntry(main, R.id.settMainRestoreBtn).performClick();
		run(500);
		assertEquals(main.getString(R.string.noInternetConnection), dialogMessage());
		closeDialog();
		// the info pages loaded at start are still shown
		assertTrue(page(main, R.id.settMainAGBBtn).contains("<h1>Allgemeine Geschäftsbedingungen</h1>"));
	}
}
