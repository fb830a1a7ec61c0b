package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: the start page's advert, the Weekli prospects widget with its document viewer (the key
 * set as the start does) and the reader's advert pages, as the content stand-in serves them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsJobTest extends AppHost {

	private MainActivity home;

	@BeforeClass
	public static void setWeekliKey() {
		System.setProperty(Consts.WEEKLI_API_KEY_PROPERTY, "standin-key");
	}

	@Before
	public void startApp() throws Exception {
		home = startMain();
		passBoarding(home);
	}

	@Test
	public void homeShowsTheAdvertWhichOpensItsLinkAndTheWeekliWidget() throws Exception {
		ImageView advert = home.findViewById(R.id.homeFragmentAdvert);
		assertTrue(runUntil(() -> advert.isShown() && advert.getDrawable() instanceof BitmapDrawable, 10000));
		assertEquals(600, ((BitmapDrawable) advert.getDrawable()).getBitmap().getWidth());

		advert.performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/wochenmarkt", browser.getDataString());

		// the widget loads the prospects of the selected region (Nord), with the key
		WebView weekli = home.findViewById(R.id.weekli_web_view);
		assertEquals(View.VISIBLE, weekli.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.homeFragmentWeekliTitle).getVisibility());
		Uri url = Uri.parse(shadowOf(weekli).getLastLoadedUrl());
		assertEquals("standin-key", url.getQueryParameter("key"));
		assertEquals("nord", url.getQueryParameter("region"));

		// the widget page's first prospect calls the app's bridge, which opens the document viewer
		String page = new String(new URL(server.baseUrl() + url.getPath() + "?" + url.getQuery()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("openDocumentViewer\\('([^']+)', 1, 0\\)").matcher(page);
		assertTrue(link.find());
		call(weekli, "openDocumentViewer", link.group(1), 1, 0);
		run(500);
		Fragment viewer = home.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
		assertTrue(viewer instanceof WeekliWebViewFragment);
		WebView document = viewer.requireView().findViewById(R.id.in_app_web_view);
		assertEquals(server.baseUrl() + "/weekli/prospekt/gartenmarkt-nord", shadowOf(document).getLastLoadedUrl());

		// the prospect page's close button closes it again
		call(document, "closeDocumentViewer");
		run(500);
		assertNull(home.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container));
	}

	/** What a page's script does: calls a method of the Weekli bridge the app registered on the web view. */
	private static void call(WebView view, String method, Object... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface("WeekliWebInterface");
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
	}

	@Test
	public void readerShowsTheIssuesAdvertPageBeforeItsPage() throws Exception {
		RecyclerView supplements = home.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertTrue(runUntil(() -> supplements.getChildCount() > 0, 10000));
		Intent intent = null;
		for (int i = 0; i < 40 && intent == null; i++) {
			supplements.getChildAt(0).performClick();
			run(500);
			intent = shadowOf(home).getNextStartedActivity();
		}
		PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		assertTrue(runUntil(() -> reader.getViewablePageCount() == 3, 10000));

		// the reader turns to the second page: the advert page comes first, with its web page
		((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(1, false);
		run(1000);
		WebView page = reader.findViewById(R.id.pdfReaderAdPageWebView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/ads/gartenmarkt.html"));
	}
}
