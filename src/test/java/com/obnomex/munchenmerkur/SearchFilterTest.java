package com.obnomex.munchenmerkur;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.obnomex.munchenmerkur.ReadIssueTest.find;
import static android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the filters of the full-text search (dates, groups, options), each popup opened from the
 * search screen's filter bar as the reader does.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest extends ArticleHost {

	/** Opens the search from the home screen's top bar. */
	static Fragment openSearch(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.top_nav_btn_search).performClick();
		run(1000);
		return main.getCurrentFullscreenFragment();
	}

	/** Types the phrase and sends it with the keyboard's search key; returns the hits' article ids. */
	static List<String> search(MainActivity main, String phrase) throws InterruptedException {
		EditText edit = main.findViewById(R.id.tmgs_search_edit_text);
		edit.setText(phrase);
		edit.onEditorAction(IME_ACTION_SEARCH);
		return hits(main);
	}

	/** Waits for the search to end; the sorted article ids of its hits (the second search's too). */
	static List<String> hits(MainActivity main) throws InterruptedException {
		run(500);
		assertTrue(runUntil(() -> !main.findViewById(R.id.tmgs_progress).isShown(), 8000));
		List<String> ids = new ArrayList<>();
		TMGSQuery query = TMGSManager.get().getLastSearchQuery();
		for (TMGSItem item : query.getReponse().getArticleItems())
			ids.add(item.getArticle().getArticleId());
		Collections.sort(ids);
		return ids;
	}

	/** The filter popup the search screen shows (a dialog in its child fragments). */
	static View popup(Fragment search, int filterButton) throws InterruptedException {
		search.getView().findViewById(filterButton).performClick();
		run(500);
		for (Fragment f : search.getChildFragmentManager().getFragments())
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing())
				return ((DialogFragment) f).getDialog().getWindow().getDecorView();
		throw new AssertionError("no popup");
	}

	/** The system's part when the reader taps outside a popup: it is cancelled. */
	static void closePopup(Fragment search) throws InterruptedException {
		for (Fragment f : search.getChildFragmentManager().getFragments())
			if (f instanceof DialogFragment)
				((DialogFragment) f).getDialog().cancel();
		run(500);
	}

	static View option(View popup, String text) {
		ViewGroup options = popup.findViewById(R.id.tmgs_zeitraum_opts_container);
		for (int i = 0; i < options.getChildCount(); i++)
			if (((TextView) options.getChildAt(i)).getText().toString().equals(text))
				return options.getChildAt(i);
		throw new AssertionError("no option " + text);
	}

	static void pick(DatePicker picker, int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void dateOptionLimitsHitsToToday() throws Exception {
		MainActivity main = startHome();
		Fragment search = openSearch(main);
		assertEquals(List.of("1101-1", "1101-4", "1102-1"), search(main, "Nordhafen"));

		option(popup(search, R.id.tmgsFilterBtnDates), "Heute").performClick();
		assertEquals(List.of("1101-1", "1101-4"), hits(main));
		assertTrue(main.findViewById(R.id.tmgsFilterBtnDates).isActivated());
		assertEquals("2 Treffer", ((TextView) main.findViewById(R.id.tmgs_search_hits_text)).getText().toString());
	}

	/** An end picked before the start moves the start onto it: the range is that one day. */
	@Test
	public void endBeforeStartMovesTheStart() throws Exception {
		MainActivity main = startHome();
		Fragment search = openSearch(main);
		search(main, "Nordhafen");

		View dates = popup(search, R.id.tmgsFilterBtnDates);
		dates.findViewById(R.id.tmgs_zeitraum_date_from_btn).performClick();
		pick(find(dates.findViewById(R.id.tmgs_zeitraum_calendar_from_container), DatePicker.class), 0);
		dates.findViewById(R.id.tmgs_zeitraum_date_to_btn).performClick();
		pick(find(dates.findViewById(R.id.tmgs_zeitraum_calendar_to_container), DatePicker.class), 1);
		closePopup(search);
		assertEquals(List.of("1102-1"), hits(main));
	}

	/** The search starts on the reader's region; the groups popup adds and removes groups. */
	@Test
	public void groupsChooseTheSearchedEditions() throws Exception {
		MainActivity main = startHome();
		Fragment search = openSearch(main);
		assertEquals(List.of("1101-2"), search(main, "Sonnig"));

		RecyclerView groups = popup(search, R.id.tmgsFilterBtnIssues).findViewById(R.id.tmgsGroupsFilterRecyclerView);
		assertTrue(groups.getChildAt(0).isActivated());
		groups.getChildAt(1).performClick();
		closePopup(search);
		assertEquals(List.of("1101-2", "1201-2"), hits(main));

		groups = popup(search, R.id.tmgsFilterBtnIssues).findViewById(R.id.tmgsGroupsFilterRecyclerView);
		groups.getChildAt(0).performClick();
		closePopup(search);
		assertEquals(List.of("1201-2"), hits(main));
	}

	/**
	 * "Only downloaded issues" with nothing downloaded finds nothing of its own: the server's hits
	 * without the filter are shown as other results.
	 */
	@Test
	public void onlyDownloadedShowsOtherResults() throws Exception {
		MainActivity main = startHome();
		Fragment search = openSearch(main);
		search(main, "Nordhafen");

		popup(search, R.id.tmgsFilterBtnOptions).findViewById(R.id.tmgs_filter_opt_downloaded_issues).performClick();
		assertEquals(List.of("1101-1", "1101-4", "1102-1"), hits(main));
		assertTrue(main.findViewById(R.id.tmgsFilterBtnOptions).isActivated());
		RecyclerView list = main.findViewById(R.id.tmgsRecyclerView);
		assertEquals(R.layout.p4p_tmgs_item_displaying_other_results, list.getAdapter().getItemViewType(0));
	}
}
