package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.standin.ContentServer;

import org.junit.After;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests of the purchase, account, settings and message jobs: the drawer's
 * entries, the dialogs shown, and the web view's part in the login page (sending its form and
 * following the page's success address).
 */
abstract class AccountHost extends AppHost {

	/**
	 * Each test gets a content stand-in of its own (the next test's app is created after this):
	 * what a test bought, redeemed or confirmed stays with its server.
	 */
	@After
	public void freshServer() throws Exception {
		server.stop();
		server = ContentServer.start(new File("stubs/content"), 0);
		System.setProperty(Consts.BASE_URL_PROPERTY, server.baseUrl());
	}

	/** Starts the app and passes the boarding, as a reader does on a first start. */
	static MainActivity startHome() throws InterruptedException {
		MainActivity main = startMain();
		passBoarding(main);
		return main;
	}

	/** Goes through the boarding as passBoarding does, up to its page of the given class. */
	static void boardUntil(MainActivity main, Class<?> page) throws InterruptedException {
		int[] next = {R.id.login_btn_next, R.id.tutorial_btn_next, R.id.region_btn_next};
		for (int i = 0; i < 30 && !page.isInstance(fullscreen(main)); i++) {
			clickShown(main, next);
			run(1000);
		}
	}

	/** Opens the drawer (the settings menu) and returns its entry with the given id. */
	static View drawerEntry(MainActivity main, int id) throws InterruptedException {
		main.openDrawerMenu();
		run(500);
		return main.findViewById(R.id.drawer_menu_container).findViewById(id);
	}

	/** Closes the dialog shown with its OK button. */
	static void closeDialog() {
		Dialog d = shownDialog();
		if (d != null)
			d.findViewById(android.R.id.button1).performClick();
	}

	/** HTML the web view was given as data, or null. */
	static String shownHtml(WebView view) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(view).getLastLoadDataWithBaseURL();
		return d == null ? null : d.data;
	}

	static Fragment fullscreen(MainActivity main) {
		return main.getCurrentFullscreenFragment();
	}

	/**
	 * The web view's part on the login page shown by the app: sends the page's form with the
	 * reader's input and follows the address the answer leads to, through the app's web view
	 * client. Returns the answer page.
	 */
	static String loginOnPage(WebView page, String user, String password) throws Exception {
		String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		String answer = post(shadowOf(page).getLastLoadedUrl(), form);
		int i = answer.indexOf("url=obnomex://");
		if (i >= 0) {
			String target = answer.substring(i + 4, answer.indexOf('"', i)).replace("&amp;", "&");
			if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, target))
				page.loadUrl(target);
		}
		return answer;
	}

	/** Logs in through the drawer's login entry and the login page; returns the answer page. */
	static String login(MainActivity main, String user, String password) throws Exception {
		drawerEntry(main, R.id.settMainLoginStateInfo).performClick();
		run(1000);
		WebView page = fullscreen(main).getView().findViewById(R.id.login_webview);
		String answer = loginOnPage(page, user, password);
		run(2000);
		return answer;
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
