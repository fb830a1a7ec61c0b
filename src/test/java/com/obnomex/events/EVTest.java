package com.obnomex.events;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event bus's delivery rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EVTest {

	@Test
	public void postsReachReceiversOnMainThreadInOrderUntilTheyLetGo() throws Exception {
		List<String> got = new ArrayList<>();
		EvReceiver first = (name, data) -> {
			got.add("first:" + data + (Looper.myLooper() == Looper.getMainLooper() ? "" : ":off-main"));
			return !"stop".equals(data);
		};
		EvReceiver second = (name, data) -> got.add("second:" + data);
		EV.register("ev.test", first);
		EV.register("ev.test", second);
		EV.register("ev.test", first); // a second registration keeps one entry

		Thread poster = new Thread(() -> EV.post("ev.test", "a"));
		poster.start();
		poster.join();
		assertTrue(got.isEmpty()); // queued for the main thread, not run on the posting one
		shadowOf(Looper.getMainLooper()).idle();

		EV.post("ev.test", "stop"); // first answers false: removed after this one
		EV.post("ev.test", "b");
		EV.post("ev.other", "x");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("first:a", "second:a", "first:stop", "second:stop", "second:b"), got);
	}
}
