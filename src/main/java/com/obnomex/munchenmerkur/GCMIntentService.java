/*
 * Adapts the push library's service to this app: it supplies the name, icons and start activity,
 * reports an active flag set from outside, and extends push handling for newsticker messages.
 * processPushAction first lets the base class handle a message. Otherwise, if the action data
 * carries a non-empty externalId, it builds its own notification when newsticker pushes are
 * enabled, and tapping it opens the start activity with every message field as an extra. Messages
 * without externalId go to new-issue handling, which this method suppresses in some cases.
 */
package com.obnomex.munchenmerkur;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.Map;

import org.json.JSONObject;

public class GCMIntentService extends PushService {

	/**
	 * Static, so the value set through setAppIsActive is shared by every instance of the service.
	 */
	private static boolean mAppIsActive = false;
	
	public static void setAppIsActive( boolean isActive ) {

		mAppIsActive = isActive;
	}
	
	@Override
	public String getApplicationName(Context context) {		
		return context.getString(R.string.app_name);
	}

	@Override
	public int getApplicationIcon() {
		return R.mipmap.ic_launcher;
	}

	protected int genNewstickerNotificationId() {
		// Dropping the low 10 bits makes the id change about every 1024 ms (2^20 ms becomes 1024);
		// the mask keeps it non-negative.
		return (int) ((System.currentTimeMillis() >> 10) & 0x7fffffffL);

	}

	@Override
	public void notifyApplicationAboutPush(String message, Map<String, String> data) {

	}

	@Override
	public boolean isApplicationActive() {
		return mAppIsActive;
	}

	@Override
	public int getPushNotificationIcon() {
		return R.drawable.icon_notification;
	}

	@Override
	protected String getDefaultPushMsg() {
		return getString(R.string.push_default_msg_new_issue_available);
	}

	@Override
	public boolean shouldReloadContent(boolean reloadWasPending) {
		return reloadWasPending;
	}

	@Override
	public Class<?> getMainActivityClass() {

		return App.get().getStartActivityClass();
	}
	
	@Override
	public boolean processPushAction( Map<String, String> message ) {

		// When the base class has handled the message, nothing below runs.
		if (super.processPushAction(message)) return true;

		JSONObject actionData = PushService.getActionJSONObject( message );
		if( actionData == null )
			return false;

		// The default 1 means sound, vibration and lights; a missing or non-numeric "sound" keeps
		// it, and only 0 gives lights alone.
		int soundTypeInt = 1;
		try{
			soundTypeInt = Integer.parseInt( message.get( "sound" ) );
		}catch(Throwable tSt) {}

		String url = actionData.optString( "externalId", null );

		if( url != null && ! url.isEmpty() ) {
			if(MMApp.get().getPushEnabledForNewsticker()) {
				try {

					String msg = message.get("message");
					String title = getApplicationName(App.get());

					NotificationManager nm = (NotificationManager) App.get().getSystemService(
							Context.NOTIFICATION_SERVICE);


					// For example title "App" and message "Hi" give the ticker "App: Hi"; without
					// a title, only the message is shown.
					String titleWithMsg = title != null ? title + ": " + msg:msg;

					Intent i = getStartupActivityIntent(App.get(), message);

					for (java.util.Map.Entry<String, String> e : message.entrySet())
						i.putExtra(e.getKey(), e.getValue());

					i.putExtra("extraIsPushOriginatedIntent", true);
					i.putExtra("extraNotificationDisplayedTitle", title);
					i.putExtra("extraNotificationDisplayedMessage", msg);

					// UPDATE_CURRENT lets a matching pending intent take the new extras; Android
					// 12 and later demand an explicit mutability flag.
					int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

					PendingIntent pi = PendingIntent.getActivity(App.get(), genNewstickerNotificationId(), i, pendingIntentFlags);

					NotificationCompat.Builder b = new NotificationCompat.Builder(App.get());

					b.setWhen(System.currentTimeMillis());
					b.setAutoCancel(true);

					if (soundTypeInt == 0)
						b.setDefaults(Notification.DEFAULT_LIGHTS);
					else
						b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

					b.setTicker(titleWithMsg);
					b.setContentTitle(title);
					b.setContentText(msg);

					b.setContentIntent(pi);
					b.setSmallIcon(getPushNotificationIcon());

					Notification notification = b.build();
					nm.notify(genNewstickerNotificationId(), notification);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		} else {
			// stop default processing of new-issue push notification if new-issue pushes are not enabled
			return !MMApp.get().getPushEnabledForNewIssue() && (message.containsKey("apps") || !message.containsKey("message"));
		}
		
		// Reached by every message with an externalId, whether or not a notification was shown.
		return true;
	}
}
