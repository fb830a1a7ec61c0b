package com.obnomex.munchenmerkur;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static com.obnomex.munchenmerkur.HomeSteps.docIds;
import static com.obnomex.munchenmerkur.HomeSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: the archive of the reader's issues (downloads screen, tab "Meine Ausgaben") narrowed to a
 * date range with the dates filter. Each test ends on the whole range again: the app keeps the
 * filters in statics, which outlive a test here.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRangeTest extends AppHost {

	@Test
	public void dateRangeNarrowsSubscribersArchive() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		MMApp.get().sso().login("leser@example.org", "Zeitung2024");
		assertTrue(runUntil(() -> MMApp.get().abo().getAllAbos().size() == 1, 10000));
		run(3000);

		menu(activity, R.id.menu_btn_donwloads);
		RecyclerView grid = activity.findViewById(R.id.dlGrid);
		assertTrue(runUntil(() -> ids(grid).equals(set(1101, 1102, 1103, 1104)), 5000));
		pickDates(activity, "Letzte Woche");
		assertTrue(runUntil(() -> ids(grid).equals(set(1101, 1102, 1103)), 5000));
		assertTrue(activity.findViewById(R.id.tmgsFilterBtnDates).isActivated());
		pickDates(activity, "Gesamter Zeitraum");
		assertTrue(runUntil(() -> ids(grid).size() == 4, 5000));
	}

	@Test
	public void customRangeWithoutIssuesShowsHint() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		menu(activity, R.id.menu_btn_donwloads);
		RecyclerView grid = activity.findViewById(R.id.dlGrid);
		pickDates(activity, "Gesamter Zeitraum");
		// a guest has only the free issue of two days ago
		assertTrue(runUntil(() -> ids(grid).equals(set(1103)), 5000));

		// from 20 to 10 days ago, where no issue was published
		activity.findViewById(R.id.tmgsFilterBtnDates).performClick();
		run(500);
		DialogFragment popup = popup(activity);
		pickDay(popup, R.id.tmgs_zeitraum_date_from_btn, R.id.tmgs_zeitraum_calendar_from_container, -20);
		pickDay(popup, R.id.tmgs_zeitraum_date_to_btn, R.id.tmgs_zeitraum_calendar_to_container, -10);
		popup.dismiss();
		assertTrue(runUntil(() -> ids(grid).isEmpty(), 5000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dlDescriptionContainer).getVisibility());

		pickDates(activity, "Gesamter Zeitraum");
		assertTrue(runUntil(() -> ids(grid).equals(set(1103)), 5000));
	}

	/** Opens a date picker of the popup with its button and turns it to the day so many days from today. */
	private static void pickDay(DialogFragment popup, int buttonId, int pickerContainerId, int days) throws InterruptedException {
		popup.getView().findViewById(buttonId).performClick();
		run(300);
		DatePicker picker = (DatePicker) ((ViewGroup) popup.getView().findViewById(pickerContainerId)).getChildAt(0);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		run(300);
	}

	private static DialogFragment popup(MainActivity activity) {
		return (DialogFragment) activity.getCurrentFragment().getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
	}

	/**
	 * Taps the dates filter button and, in its popup, the option with the given label; when that
	 * option is chosen already, closes the popup (a tap beside it).
	 */
	private static void pickDates(MainActivity activity, String label) throws InterruptedException {
		activity.findViewById(R.id.tmgsFilterBtnDates).performClick();
		run(500);
		DialogFragment popup = popup(activity);
		ViewGroup options = popup.getView().findViewById(R.id.tmgs_zeitraum_opts_container);
		for (int i = 0; i < options.getChildCount(); i++) {
			View option = options.getChildAt(i);
			if (((TextView) option).getText().toString().equals(label)) {
				if (option.isActivated())
					popup.dismiss();
				else
					option.performClick();
			}
		}
		run(500);
	}

	private static Set<Long> ids(RecyclerView grid) {
		return new HashSet<>(docIds(grid));
	}

	private static Set<Long> set(long... ids) {
		Set<Long> s = new HashSet<>();
		for (long id : ids)
			s.add(id);
		return s;
	}
}
