/*
 * Tests login through the SSO page, the account state in the settings drawer, logout and account
 * deletion, using AccountHost's helpers. Each test starts the app past boarding. The login page is
 * driven by posting its form to the server and following the redirect address in the answer
 * through the app's web view client. Document 1101 is the probe: the app grants access to it only
 * while an account with a subscription is logged in.
 */
package com.obnomex.munchenmerkur;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: login through the SSO page, the account in the settings, logout, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends AccountHost {

	/** Text of the settings entry (the settings fill the drawer). */
	static String text(MainActivity main, int id) {
		// The cast requires the id to name a text entry inside the drawer's container.
		return ((TextView) main.findViewById(R.id.drawer_menu_container).findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsAccountAndLogoutEndsIt() throws Exception {
		MainActivity main = startHome();
		// This document has no access before login, and access is checked again after login and
		// after logout.
		PdfDocument newest = App.get().getState().getPdfPlaces().findDocumentById(1101);
		assertEquals(main.getString(R.string.extAboLogin), text(main, R.id.settMainLoginStateInfo));
		assertFalse(App.get().abo().hasDocAccess(newest));

		// login waits 1 s for the page and 2 s after following the redirect.
		login(main, "leser@example.org", "Zeitung2024");
		assertTrue(App.get().ssoLoggedIn());
		// No fullscreen fragment left means the login page has closed.
		assertTrue(fullscreen(main) == null); // the login page closed
		// Access is granted asynchronously after login, so the test polls for up to 5 s instead of
		// checking once.
		assertTrue(runUntil(() -> App.get().abo().hasDocAccess(newest), 5000));
		assertTrue(runUntil(() -> text(main, R.id.settMainLoginStateInfo).equals("Angemeldet als\nleser@example.org"), 5000));
		assertEquals(View.VISIBLE, drawerEntry(main, R.id.settMainLoginBtn).getVisibility());
		drawerEntry(main, R.id.settMainActiveAbosBtn).performClick();
		run(500);
		ListView abos = main.findViewById(R.id.settActiveAbosListView);
		assertEquals(1, abos.getAdapter().getCount());
		assertTrue(((TextView) abos.getAdapter().getView(0, null, abos)).getText().toString().startsWith("Tagblatt Nord\ngültig bis "));

		// logout: the account's subscription ends
		main.getSettingsFragment().reset();
		drawerEntry(main, R.id.settMainLoginBtn).performClick();
		run(500);
		// Clicking the dialog's OK button confirms the logout.
		closeDialog(); // its OK button confirms
		assertTrue(runUntil(() -> !App.get().abo().hasDocAccess(newest), 5000));
		assertFalse(App.get().ssoLoggedIn());
		assertEquals(main.getString(R.string.extAboLogin), text(main, R.id.settMainLoginStateInfo));
		drawerEntry(main, R.id.settMainActiveAbosBtn).performClick();
		run(500);
		// The same adapter that listed one subscription earlier now reports none.
		assertEquals(0, abos.getAdapter().getCount());
		// The server's token list empties, which shows that the logout reached the server as well
		// as the app.
		assertTrue(runUntil(() -> server.store().mSsoTokens.isEmpty(), 5000));
	}

	@Test
	public void wrongPasswordKeepsLoginPage() throws Exception {
		MainActivity main = startHome();
		// The answer to a wrong password has no redirect address, so nothing is followed and the
		// login page stays open.
		String page = login(main, "leser@example.org", "falsch");
		assertTrue(page.contains("Benutzername oder Passwort falsch"));
		assertFalse(App.get().ssoLoggedIn());
		assertTrue(fullscreen(main) instanceof LoginFragment);
		assertTrue(server.store().mSsoTokens.isEmpty());

		// the page's link to the terms opens them in the app
		WebView page2 = fullscreen(main).getView().findViewById(R.id.login_webview);
		// A true return means the app handles this address itself instead of letting the web view
		// load it.
		assertTrue(shadowOf(page2).getWebViewClient().shouldOverrideUrlLoading(page2, "obnomex://agb"));
		run(1000);
		assertTrue(shownHtml(fullscreen(main).getView().findViewById(R.id.webView)).contains("Allgemeine Geschäftsbedingungen"));
	}

	@Test
	public void deleteAccountPageLogsOut() throws Exception {
		MainActivity main = startHome();
		login(main, "gast@example.org", "Gast2024");
		assertTrue(App.get().ssoLoggedIn());
		drawerEntry(main, R.id.settDeleteAccountBtn).performClick();
		run(1000);
		WebView page = fullscreen(main).getView().findViewById(R.id.webView);
		// The deletion entry opens the server's deletion page in the app's web view.
		assertEquals(server.baseUrl() + "/sso/konto-loeschen", shadowOf(page).getLastLoadedUrl());
		// The deletion page is driven like the login page: its form is posted and its redirect is
		// followed, which logs the app out.
		loginOnPage(page, "gast@example.org", "Gast2024");
		run(1000);
		assertFalse(App.get().ssoLoggedIn());
		assertEquals(main.getString(R.string.account_deletion_done_email), dialogMessage());
	}
}
