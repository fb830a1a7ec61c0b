/*
 * Checks when a received push becomes a notification. While MainActivity is in front, nothing is
 * shown. After the reader turns off the new-issue switch in the push settings, the server's
 * registration keeps only channel "800". After the next init, a push shaped as a new-issue alert
 * shows nothing, while a news push with an externalId still shows exactly one notification.
 */
package com.obnomex.munchenmerkur;

import android.app.Notification;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.obnomex.munchenmerkur.PushJobTest.notifications;
import static com.obnomex.munchenmerkur.PushJobTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When a push shows a notification: not while the reader is in the app; not for new issues once the
 * reader switched those pushes off in the settings (the server then has the channels without them),
 * while news pushes still come.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends AppHost {

	@Test
	public void noNotificationWhileTheAppIsInFront() throws Exception {
		startMain();
		// The activity is still resumed here, which is the case where no notification may appear.
		Robolectric.buildService(GCMIntentService.class).create().get()
				.onMessageReceived(push("message", "Die neue Ausgabe ist da"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void newIssuePushesSwitchedOffInTheSettings() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// This creates the server's record under "push:" plus the device id, which the channel
		// check below reads.
		PushJobTest.registerToken(service, "token-0815");

		activity.findViewById(R.id.nav_burger_menu).performClick();
		run(500);
		activity.findViewById(R.id.settMainPushBtn).performClick();
		run(1000);
		SwitchCompat newIssues = activity.findViewById(R.id.pushNewIssueSwitch);
		// After the boarding, new-issue pushes start switched on.
		assertTrue(newIssues.isChecked());
		newIssues.performClick();
		View settings = newIssues;
		// The back button is not inside the switch's own view but in an ancestor, so this climbs
		// parents until the first ancestor whose subtree holds it.
		while (settings.findViewById(R.id.backBtn) == null)
			settings = (View) settings.getParent();
		settings.findViewById(R.id.backBtn).performClick();
		String key = "push:" + Settings.get().getUDID();
		// Going back sends the new channels asynchronously, so this polls up to 50 times at 100 ms
		// each for the list to shrink to ["800"].
		for (int i = 0; i < 50 && !List.of("800").equals(server.store().mAppIds.get(key).get("channels")); i++)
			run(100);
		assertEquals(List.of("800"), server.store().mAppIds.get(key).get("channels"));

		App.get().initApp(true); // the next start takes the switch over
		for (int i = 0; i < 50 && MMApp.get().getPushEnabledForNewIssue(); i++)
			run(100);
		assertFalse(MMApp.get().getPushEnabledForNewIssue());
		// Pausing and stopping puts the app in the background, where pushes may notify.
		main.pause().stop();
		// This is a new-issue push, with an empty "acction" object and an "apps" alert; with the
		// switch off, it must show nothing.
		service.onMessageReceived(push("acction", "{}", "apps", "{\"alert\":\"Neue Ausgabe\"}"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		service.onMessageReceived(push("acction", "{\"externalId\":\"ticker-17\"}", "message", "Eilmeldung aus der Region"));
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Eilmeldung aus der Region", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
