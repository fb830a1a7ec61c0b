package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import static com.obnomex.munchenmerkur.ReadIssueTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the full-text search, typed in the search screen opened from the home screen's top bar.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ArticleHost {

	/**
	 * The web view's part on the boarding's login page: sends the page's form and hands the address
	 * the answer leads to to the app's web view client.
	 */
	static void loginOnBoarding(MainActivity main, String form) throws Exception {
		WebView page = main.findViewById(R.id.login_webview);
		assertTrue(runUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5000));
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String answer;
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			answer = s.next();
		}
		int i = answer.indexOf("url=obnomex://");
		String target = answer.substring(i + 4, answer.indexOf('"', i)).replace("&amp;", "&");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, target));
		run(2000);
	}

	/**
	 * A subscriber finds an article and opens it: the issue is downloaded and shown at the article;
	 * a later download then opens its issue.
	 */
	@Test
	public void searchListsHitsAndOpensOne() throws Exception {
		MainActivity main = startMain();
		loginOnBoarding(main, "username=leser%40example.org&password=Zeitung2024");
		passBoarding(main);
		SearchFilterTest.openSearch(main);
		assertEquals(List.of("1101-1"), SearchFilterTest.search(main, "Brücke"));
		assertEquals("1 Treffer", ((TextView) main.findViewById(R.id.tmgs_search_hits_text)).getText().toString());

		RecyclerView list = main.findViewById(R.id.tmgsRecyclerView);
		BookmarksTest.row(list, "Neue Brücke für den Nordhafen beschlossen").performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) download).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PdfActivity reader = startNext(main, PdfActivity.class, 15000);
		PdfAVActivity av = startNext(reader, PdfAVActivity.class, 10000);
		assertEquals("1101-1", av.getCurrArticle().getArticleStringId());
		WebView page = find(av.getWindow().getDecorView(), WebView.class);
		assertTrue(ArticleViewTest.html(page).contains("<h1>Neue Brücke für den Nordhafen beschlossen</h1>"));

		// once back on home, a later download opens its issue as usual
		av.findViewById(R.id.pdfArticleBackButton).performClick();
		reader.onBackPressed();
		run(500);
		RecyclerView supplements = main.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertTrue(runUntil(() -> supplements.isShown() && supplements.getChildCount() > 0, 5000));
		supplements.getChildAt(0).performClick();
		startNext(main, PdfActivity.class, 15000);
	}

	/** A too short phrase is not searched; a phrase nothing matches offers to keep it as a topic. */
	@Test
	public void shortPhraseAndNoHits() throws Exception {
		MainActivity main = startHome();
		SearchFilterTest.openSearch(main);
		EditText edit = main.findViewById(R.id.tmgs_search_edit_text);
		edit.setText("ab");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		run(1000);
		assertEquals("Der Suchbegriff muss zwischen 3 und 60 Zeichen lang sein.", ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			assertTrue(server.store().mLastSearch.isEmpty());
		}
		assertEquals(List.of(), SearchFilterTest.search(main, "Hamburg"));
		assertTrue(main.findViewById(R.id.p4p_tmgs_no_results_text).isShown());
		assertTrue(main.findViewById(R.id.tmgs_no_results_tm_hint).isShown());
	}
}
