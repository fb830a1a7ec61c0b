package com.obnomex.munchenmerkur.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.munchenmerkur.MMApp;
import com.obnomex.munchenmerkur.R;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pushlib.DirectPushManager;

/**
 * Push helpers of the app: keeps the push channels in line with the user's choices and reminds
 * the user when the system blocks the app's notifications.
 */
public enum PushUtils {

	INSTANCE;

	/**
	 * The reminder is shown at most once per process.
	 */
	private boolean mNotificationsReminderShown = false;

	/**
	 * Makes the region channels follow the new-issue channel: the selected region's channel gets
	 * the new-issue subscription, all other regions' channels are unsubscribed. The app's push
	 * switches take the channels' states, and the push server is told.
	 */
	public void synchronizePushChannels() {
		MMApp app = MMApp.get();
		DirectPushManager mgr = DirectPushManager.get();

		boolean newIssue = mgr.getChannel(app.getChannelNewIssue()).isSubscribed();
		boolean news = mgr.getChannel(app.getChannelNews()).isSubscribed();

		PdfGroup selected = app.getSelectedRegionPdfGroup();
		if (app.getState() != null) {
			for (PdfGroup g : app.getRegionGroups()) {
				boolean isSelected = selected != null && g.getGroupId() == selected.getGroupId();
				mgr.getChannel(String.valueOf(g.getGroupId())).setSubscribed(isSelected && newIssue);
			}
		}
		if (selected != null)
			mgr.getChannel(String.valueOf(selected.getGroupId())).setSubscribed(newIssue);

		app.setPushEnabledForNewIssue(newIssue);
		app.setPushEnabledForNewsticker(news);

		mgr.requestSync();
	}

	/**
	 * When the system blocks the app's notifications, asks the user (once per process) to allow
	 * them and offers the system's notification settings of the app.
	 */
	public void checkNotificationsEnabled(final Activity activity) {
		if (activity == null || activity.isFinishing() || mNotificationsReminderShown)
			return;
		if (NotificationManagerCompat.from(activity).areNotificationsEnabled())
			return;
		mNotificationsReminderShown = true;

		new AlertDialog.Builder(activity)
				.setMessage(R.string.pushNotificationsDisabledMsg)
				.setPositiveButton(R.string.pushNotificationsOpenSettings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
							i.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
						} else {
							i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
						}
						try {
							activity.startActivity(i);
						} catch (Throwable t) {
							// no settings screen to show
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
