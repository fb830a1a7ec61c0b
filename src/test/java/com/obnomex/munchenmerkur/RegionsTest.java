/*
 * Checks that the region chosen during boarding or in the settings decides which issues home's
 * main covers list shows, with the app run under Robolectric against the content server from
 * AppHost. The first test switches from the first region to the second through the settings'
 * region list and waits for the covers to follow. The second hides the first group on the server
 * and restarts the app's setup, which sends the reader back through boarding. That test changes
 * the server's shared content in place and restores it in a finally block.
 */
package com.obnomex.munchenmerkur;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.obnomex.munchenmerkur.HomeSteps.docIds;
import static com.obnomex.munchenmerkur.HomeSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: the region the reader chooses decides what home shows. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest extends AppHost {

	/**
	 * Document ids the covers list must show, in this order, for the first region; SUED holds them
	 * for the second.
	 */
	private static final List<Long> NORD = Arrays.asList(1101L, 1102L, 1103L, 1104L);
	private static final List<Long> SUED = Arrays.asList(1201L, 1202L, 1203L);

	@Test
	public void chosenRegionDrivesHome() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		RecyclerView covers = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		// Covers load asynchronously, so this polls for up to 5000 ms instead of reading the list
		// at once.
		assertTrue(runUntil(() -> docIds(covers).equals(NORD), 5000));

		menu(activity, R.id.settMainRegionBtn);
		ListView list = activity.findViewById(R.id.regionList);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.regionNameText)).getText().toString());
		assertEquals(Arrays.asList("Tagblatt Nord", "Tagblatt Süd"), names);
		// Position 1 is the second row, "Tagblatt Süd"; the close button then applies the choice.
		list.performItemClick(list.getChildAt(1), 1, 1);
		activity.findViewById(R.id.closeBtn).performClick();

		assertTrue(runUntil(() -> docIds(covers).equals(SUED), 5000));
		// No fullscreen fragment means the region screen has closed and home is showing again.
		assertNull(activity.getCurrentFullscreenFragment());
		assertEquals("SUED", MMApp.get().getSelectedRegionCode());
	}

	@Test
	public void regionGoneFromServerAsksForRegionAgain() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		// The group with id 1 is looked up in the server's content, and its JSON map is changed in
		// place, so the next fetch serves it as hidden.
		Map<String, Object> nord = server.content().mGroups.stream().filter(g -> g.mId == 1).findFirst().get().mJson;
		nord.put("hidden", true);
		try {
			// Passing true reruns the app's setup, which is expected to find the chosen region
			// gone and reopen the login step of boarding.
			App.get().initApp(true);
			assertTrue(runUntil(() -> activity.getCurrentFullscreenFragment() instanceof LoginFragment, 10000));
			assertFalse(MMApp.get().isBoardingDone());
			passBoarding(activity);
			assertEquals("SUED", MMApp.get().getSelectedRegionCode());
			RecyclerView covers = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
			assertTrue(runUntil(() -> docIds(covers).equals(SUED), 5000));
		} finally {
			// Removing the flag puts the shared content back, even after a failed assertion, so
			// later tests see both regions.
			nord.remove("hidden");
		}
	}
}
