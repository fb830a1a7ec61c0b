package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: the start page's advert and the reader's advert pages, as the content stand-in serves
 * them; the Weekli prospects widget, which has no API key here, stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsJobTest extends AppHost {

	private MainActivity home;

	@Before
	public void startApp() throws Exception {
		home = startMain();
		passBoarding(home);
	}

	@Test
	public void homeShowsTheAdvertWhichOpensItsLinkAndNoWeekliWidget() throws Exception {
		ImageView advert = home.findViewById(R.id.homeFragmentAdvert);
		assertTrue(runUntil(() -> advert.isShown() && advert.getDrawable() instanceof BitmapDrawable, 10000));
		assertEquals(600, ((BitmapDrawable) advert.getDrawable()).getBitmap().getWidth());

		advert.performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/wochenmarkt", browser.getDataString());

		WebView weekli = home.findViewById(R.id.weekli_web_view);
		assertEquals(View.GONE, weekli.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.homeFragmentWeekliTitle).getVisibility());
		assertNull(shadowOf(weekli).getLastLoadedUrl());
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
