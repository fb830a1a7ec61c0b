package com.obnomex.munchenmerkur;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.Settings;
import com.obnomex.pushlib.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: Firebase hands the app its token, which the app registers at the push server with the
 * reader's channels; a push that arrives while the reader is away shows a notification that opens
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends AppHost {

	/** A data message as Firebase delivers it. */
	static RemoteMessage push(String... keyValues) {
		Bundle data = new Bundle();
		data.putString("from", "4711");
		for (int i = 0; i < keyValues.length; i += 2)
			data.putString(keyValues[i], keyValues[i + 1]);
		return new RemoteMessage(data);
	}

	/** Firebase's part: the app's messaging service gets the token; returns the server's record of it. */
	static Map<String, Object> registerToken(GCMIntentService service, String token) throws InterruptedException {
		service.onNewToken(token);
		String key = "push:" + Settings.get().getUDID();
		for (int i = 0; i < 50 && (server.store().mAppIds.get(key) == null
				|| !token.equals(server.store().mAppIds.get(key).get("token"))); i++)
			run(100);
		return server.store().mAppIds.get(key);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void tokenIsRegisteredAndAPushOpensTheApp() throws Exception {
		passBoarding(startMain());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		Map<String, Object> registration = registerToken(service, "token-4711");
		assertEquals("token-4711", registration.get("token"));
		assertEquals("android", registration.get("platform"));
		// the new-issue and news channels and the region chosen in the boarding
		assertEquals(List.of("1", "800", "801"), registration.get("channels"));

		main.pause().stop();
		service.onMessageReceived(push("message", "Die neue Ausgabe ist da"));
		Notification n = shadowOf(notifications()).getNotification(PushService.NOTIFICATION_ID);
		assertEquals("Die neue Ausgabe ist da", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		main.destroy();
		main = Robolectric.buildActivity(MainActivity.class, opened).setup();
		RecyclerView covers = main.get().findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		for (int i = 0; i < 50 && covers.getChildCount() == 0; i++)
			run(200);
		assertTrue(covers.getChildCount() > 0);
		// the opening was taken as one from the push (reported once, the push marks removed)
		assertFalse(PushService.isPushOriginatedIntent(main.get().getIntent()));
	}

	@Test
	public void aSecondPushOpensTheAppWithItsOwnMessage() throws Exception {
		passBoarding(startMain());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		main.pause().stop();
		service.onMessageReceived(push("message", "Die neue Ausgabe ist da"));
		service.onMessageReceived(push("message", "Sonderausgabe zur Wahl"));
		Notification n = shadowOf(notifications()).getNotification(PushService.NOTIFICATION_ID);
		assertEquals("Sonderausgabe zur Wahl", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Sonderausgabe zur Wahl", opened.getStringExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_MESSAGE));
	}
}
