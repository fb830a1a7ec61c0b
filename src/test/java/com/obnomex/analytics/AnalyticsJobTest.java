package com.obnomex.analytics;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.p4p.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 17: the usage tracking of the app (P4PLifeTracker with its config, event queue and session
 * tracking) as the content stand-in receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest extends AppHost {

	/** Events the stand-in had received before this test's app started. */
	private int before;

	@Before
	public void startApp() throws Exception {
		before = server.store().trackingEvents().size();
		passBoarding(startMain());
	}

	/** The tracking events the stand-in received from this test's app, of the given type. */
	private List<Map<String, Object>> received(String type) {
		List<Map<String, Object>> all = server.store().trackingEvents();
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> e : all.subList(before, all.size()))
			if ("analytics/events".equals(e.get("_path")) && type.equals(e.get("type")))
				l.add(e);
		return l;
	}

	@Test
	public void theSessionReachesTheServerWhenTheAppStartsAndAfterItIsLeft() throws Exception {
		assertTrue(runUntil(() -> received("session_start").size() == 1, 10000));
		Map<String, Object> start = received("session_start").get(0);
		assertEquals(Settings.get().getUDID(), start.get("deviceId"));
		assertEquals("com.obnomex.munchenmerkur", start.get("appId"));
		assertEquals("android", start.get("os"));

		// the reader leaves the app: the session ends a little later
		main.pause().stop();
		assertTrue(runUntil(() -> received("session_end").size() == 1, 15000));
		assertTrue(((Number) received("session_end").get(0).get("ts")).longValue() >= ((Number) start.get("ts")).longValue());
	}

	@Test
	public void anEventGoesAtOnceAfterTheRequestIntervalTheNextWaitAndGoInBatchesOfTheConfiguredSize() throws Exception {
		assertTrue(runUntil(() -> received("session_start").size() == 1, 10000));
		run(10500);	// the config's minimum interval between two requests
		for (int i = 0; i < 25; i++)
			P4PLifeTracker.get().trackEvent("test_event", i);
		run(2000);
		assertEquals(1, received("test_event").size());

		// leaving the app sends all that is queued, in requests of at most 10 events (the config's)
		main.pause().stop();
		assertTrue(runUntil(() -> received("session_end").size() == 1, 15000));
		List<Map<String, Object>> events = received("test_event");
		Map<Object, Integer> perRequest = new LinkedHashMap<>();
		for (int i = 0; i < events.size(); i++) {
			assertEquals(List.of((long) i), events.get(i).get("values"));
			perRequest.merge(events.get(i).get("_request"), 1, Integer::sum);
		}
		assertEquals(List.of(1, 10, 10, 4), new ArrayList<>(perRequest.values()));
		assertEquals(events.get(24).get("_request"), received("session_end").get(0).get("_request"));
	}
}
