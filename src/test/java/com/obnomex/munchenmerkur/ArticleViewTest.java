package com.obnomex.munchenmerkur;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.p4p.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.obnomex.munchenmerkur.ReadIssueTest.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the article view, opened by tapping an article on a page of an issue in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest extends ArticleHost {

	static final String BOOKMARK_KEY = "av_3_1301_1301-1";

	/** Cloud values the server keeps for this device (its App-Id). */
	static Map<String, Map<String, Object>> cloud() {
		synchronized (server.store()) {
			Map<String, Map<String, Object>> values = server.store().mCloudKV.get(Settings.get().getAppId());
			return values == null ? Map.of() : Map.copyOf(values);
		}
	}

	static PdfAVActivity openArticle(PdfActivity reader) throws InterruptedException {
		tap(reader, reader.getPdfMediaForPage(0).get(0));
		PdfAVActivity av = startNext(reader, PdfAVActivity.class, 5000);
		run(1000);
		return av;
	}

	static String html(WebView page) {
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** The article tapped on a page shows its texts and gallery, is bookmarked and handed to the player. */
	@Test
	public void opensArticleTappedOnPage() throws Exception {
		PdfAVActivity av = openArticle(openSupplement(startHome()));
		WebView page = find(av.getWindow().getDecorView(), WebView.class);
		assertTrue(html(page).contains("<h1>Wandern an der Küste</h1>"));
		assertTrue(html(page).contains("<p>Vom Leuchtturm bis zur Steilküste: unsere Redaktion stellt drei Wanderungen vor"));
		assertTrue(html(page).contains("/.zips/1301/img/1301-1.png\">"));

		// the web view's part once the page is loaded: the app hands the article's gallery to the page
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		String script = shadowOf(page).getLastLoadedUrl();
		assertTrue(script, script.contains("/.zips/1301/img/1301-1-2.png', 'Über die Dünen');"));
		assertTrue(script.contains("WebViewApp.setAVDataField('title', 'Wandern an der Küste');"));

		av.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		assertTrue(runUntil(() -> cloud().containsKey(BOOKMARK_KEY), 5000));
		assertTrue(av.findViewById(R.id.pdfOverlayBookmarkBtn).isActivated());

		// the issue's audio articles come from the media service; play hands the article to the player
		View play = av.findViewById(R.id.pdfOverlaySpeechPlayBtn);
		assertTrue(runUntil(play::isEnabled, 5000));
		play.performClick();
		run(500);
		// on mobile data the hint comes first; going on plays the article
		Fragment hint = av.getSupportFragmentManager().findFragmentByTag("playerMobileDataUsageDialog");
		hint.requireView().findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton).performClick();
		assertTrue(runUntil(() -> "1301-1".equals(BaseMediaBrowserService.getPlayer().getCurrentGuid()), 5000));
	}

	/** The font buttons stop at the ends of the size table, each end disabling its button. */
	@Test
	public void fontSizeStopsAtTheTableEnds() throws Exception {
		PdfAVActivity av = openArticle(openSupplement(startHome()));
		WebView page = find(av.getWindow().getDecorView(), WebView.class);
		for (int i = 0; i < 14; i++)
			av.findViewById(R.id.pdfArticleFontMax).performClick();
		run(500);
		assertFalse(av.findViewById(R.id.pdfArticleFontMax).isEnabled());
		assertTrue(html(page).contains("font-size:246%"));
		for (int i = 0; i < 14; i++)
			av.findViewById(R.id.pdfArticleFontMin).performClick();
		run(500);
		assertFalse(av.findViewById(R.id.pdfArticleFontMin).isEnabled());
		assertTrue(av.findViewById(R.id.pdfArticleFontMax).isEnabled());
		assertTrue(html(page).contains("font-size:73%"));
	}
}
