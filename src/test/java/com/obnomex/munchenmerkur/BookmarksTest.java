/*
 * Tests the bookmark list reached from the drawer's downloads entry and its bookmarks tab: an
 * article and a page bookmarked in the reader, deletion in the list and an entry put straight into
 * the server's cloud store. Static helpers open the list, read the titles of its visible rows and
 * find a row by title, and most tests chain bookmarkArticle and merkzettel before asserting.
 * ArticleViewTest.cloud() is polled for the keys the bookmarks are stored under, and each wait is
 * a runUntil with a time limit.
 */
package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.Settings;
import com.obnomex.standin.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: the Merkzettel (bookmarks of the cloud, listed by FavFragment / TMGSBookmarksFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends ArticleHost {

	/** Opens the Merkzettel as a reader does: menu, "Meine Ausgaben", tab "Merkzettel". */
	static RecyclerView merkzettel(MainActivity main) throws InterruptedException {
		// A wait follows each click so the drawer, the downloads screen and the tab have shown
		// before the next view is looked up; the list returned may still be empty, so callers poll
		// titles.
		main.openDrawerMenu();
		run(500);
		main.findViewById(R.id.menu_btn_donwloads).performClick();
		run(1000);
		main.findViewById(R.id.dlTabBookmarks).performClick();
		run(2000);
		return main.findViewById(R.id.tmgsRecyclerView);
	}

	static List<String> titles(RecyclerView list) {
		List<String> titles = new ArrayList<>();
		// Only rows attached as children are read; a row without a title view, or whose title is
		// not shown, is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tmgs_item_title);
			if (t != null && t.isShown())
				titles.add(t.getText().toString());
		}
		return titles;
	}

	static View row(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tmgs_item_title);
			if (t != null && title.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		// Fails with the titles that were found, so a wrong name shows what the list held.
		throw new AssertionError("no row " + title + " in " + titles(list));
	}

	/** Bookmarks the first article of the public supplement in the article view and goes back home. */
	static void bookmarkArticle(MainActivity main) throws InterruptedException {
		// Opens the supplement's reader and its first article; after the bookmark click the
		// article's back button and the reader's back return to home.
		PdfActivity reader = openSupplement(main);
		PdfAVActivity av = ArticleViewTest.openArticle(reader);
		av.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		run(500);
		av.findViewById(R.id.pdfArticleBackButton).performClick();
		reader.onBackPressed();
		run(500);
	}

	@Test
	public void bookmarkedArticleIsListedAndOpensAgain() throws Exception {
		MainActivity main = startHome();
		bookmarkArticle(main);
		RecyclerView list = merkzettel(main);
		// Exactly one row with this title, no more.
		assertTrue(runUntil(() -> titles(list).equals(List.of("Wandern an der Küste")), 5000));

		row(list, "Wandern an der Küste").performClick();
		PdfActivity reader = startNext(main, PdfActivity.class, 5000);
		PdfAVActivity av = startNext(reader, PdfAVActivity.class, 10000);
		// The article reopened from the list is the bookmarked one, id "1301-1".
		assertEquals("1301-1", av.getCurrArticle().getArticleStringId());
	}

	/** The bookmarked article opens in its reader again after the first one was closed. */
	@Test
	public void bookmarkedArticleOpensInEachNewReader() throws Exception {
		MainActivity main = startHome();
		bookmarkArticle(main);
		RecyclerView list = merkzettel(main);
		assertTrue(runUntil(() -> titles(list).size() == 1, 5000));
		// Two rounds: the second proves a click still opens the article after the first reader was
		// closed with back.
		for (int i = 0; i < 2; i++) {
			row(list, "Wandern an der Küste").performClick();
			PdfActivity reader = startNext(main, PdfActivity.class, 5000);
			PdfAVActivity av = startNext(reader, PdfAVActivity.class, 10000);
			assertEquals("1301-1", av.getCurrArticle().getArticleStringId());
			av.findViewById(R.id.pdfArticleBackButton).performClick();
			reader.onBackPressed();
			run(500);
		}
	}

	/** A page bookmarked in the reader's overlay is listed and opens the reader at that page. */
	@Test
	public void bookmarkedPageOpensAtThatPage() throws Exception {
		MainActivity main = startHome();
		PdfActivity reader = openSupplement(main);
		ViewPager pages = reader.findViewById(R.id.pdfViewPager);
		// Swipes on until the raw page index is 1, the second page; stopping at the adapter's
		// count keeps a document that never reaches it from looping forever.
		for (int i = 1; i < pages.getAdapter().getCount() && reader.getCurrRawPageIdx()[0] != 1; i++) {
			pages.setCurrentItem(i); // swiped on to page 2 (an advert page may come first)
			run(1000);
		}
		tap(reader, 1, 0.02f, 0.5f); // in the margin: shows the overlay
		reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		// The key carries document 1301 and page 2: raw index 1 plus one, matching the "Seite 2"
		// title expected below.
		assertTrue(runUntil(() -> ArticleViewTest.cloud().containsKey("bmp_1301_2"), 5000));
		reader.onBackPressed();
		RecyclerView list = merkzettel(main);
		assertTrue(runUntil(() -> titles(list).equals(List.of("Seite 2")), 5000));

		row(list, "Seite 2").performClick();
		PdfActivity reopened = startNext(main, PdfActivity.class, 5000);
		// The null check lets the poll go on while the reopened reader has no page index yet.
		assertTrue(runUntil(() -> reopened.getCurrRawPageIdx() != null && reopened.getCurrRawPageIdx()[0] == 1, 5000));
	}

	/** Bookmarks deleted on the Merkzettel leave the list and the cloud. */
	@Test
	public void deletedBookmarkLeavesListAndCloud() throws Exception {
		MainActivity main = startHome();
		bookmarkArticle(main);
		RecyclerView list = merkzettel(main);
		// Waits for both the cloud key and the row, so the deletion below finds the bookmark in
		// both places.
		assertTrue(runUntil(() -> ArticleViewTest.cloud().containsKey(ArticleViewTest.BOOKMARK_KEY) && titles(list).size() == 1, 5000));

		// Delete mode: the filter's delete button, then the row to mark, then confirm, then the
		// dialog's positive button.
		main.findViewById(R.id.tmgsFilterBtnDelete).performClick();
		row(list, "Wandern an der Küste").performClick();
		main.findViewById(R.id.p4p_tmgs_options_delete_confirm).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(() -> !ArticleViewTest.cloud().containsKey(ArticleViewTest.BOOKMARK_KEY), 5000));
		assertTrue(runUntil(() -> main.findViewById(R.id.p4p_tmgs_no_bookmarks_text).isShown(), 5000));
		// Once the no-bookmarks text shows, the list itself is hidden.
		assertFalse(list.isShown());
	}

	/** A bookmark the cloud got from another device of the same owner shows up on the Merkzettel. */
	@Test
	public void bookmarkFromCloudIsListed() throws Exception {
		MainActivity main = startHome();
		// The entry is written while holding the store's monitor; computeIfAbsent creates the map
		// for the app id when the cloud holds nothing for it yet.
		synchronized (server.store()) {
			server.store().mCloudKV.computeIfAbsent(Settings.get().getAppId(), k -> new LinkedHashMap<>())
					.put("av_1_1101_1101-3", Json.obj("key", "av_1_1101_1101-3", "val", "1700000000"));
		}
		RecyclerView list = merkzettel(main);
		// The row shows the article's title, not the cloud key, and gets a longer wait than the
		// other lists.
		assertTrue(runUntil(() -> titles(list).equals(List.of("Stadtbibliothek verlängert Öffnungszeiten")), 8000));
	}
}
