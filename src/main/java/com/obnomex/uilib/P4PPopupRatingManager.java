package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.util.AppsUtil;

/**
 * Asks once for a store rating after the app was in the foreground for a set time in total.
 * Active only after {@link #init(long)}; apps with their own rating prompt leave it off.
 */
public class P4PPopupRatingManager {

	private static final String PREFS = "p4pPopupRating";
	private static final String PREF_FOREGROUND_MILLIS = "foregroundMillis";
	private static final String PREF_DONE = "done";

	private static P4PPopupRatingManager mSingleton;

	private final long mShowThresholdMillis;
	private long mResumeTs = 0;
	private boolean mDialogShown = false;
	private AlertDialog mDialog;

	/** Switches the prompt on: it shows after showThresholdMillis of foreground time. */
	public static synchronized void init(long showThresholdMillis) {
		mSingleton = new P4PPopupRatingManager(showThresholdMillis);
	}

	/** The manager, null when the prompt is not switched on. */
	public static P4PPopupRatingManager get() {
		return mSingleton;
	}

	private P4PPopupRatingManager(long showThresholdMillis) {
		mShowThresholdMillis = showThresholdMillis;
	}

	public void onApplicationPause(Activity activity) {
		if (mDialog != null && mDialog.getOwnerActivity() == activity
				&& (activity.isFinishing() || activity.isChangingConfigurations())) {
			mDialog.dismiss();
			mDialog = null;
			mDialogShown = false;
		}
		if (mResumeTs == 0) return;
		SharedPreferences sp = prefs(activity);
		long total = sp.getLong(PREF_FOREGROUND_MILLIS, 0) + (System.currentTimeMillis() - mResumeTs);
		sp.edit().putLong(PREF_FOREGROUND_MILLIS, total).apply();
		mResumeTs = 0;
	}

	public void onApplicationResume(final Activity activity) {
		mResumeTs = System.currentTimeMillis();
		final SharedPreferences sp = prefs(activity);
		if (mDialogShown || sp.getBoolean(PREF_DONE, false)) return;
		if (sp.getLong(PREF_FOREGROUND_MILLIS, 0) < mShowThresholdMillis) return;

		mDialogShown = true;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogShown = false;
				mDialog = null;
				if (which == DialogInterface.BUTTON_NEUTRAL) {
					// later: count the time again from now
					sp.edit().putLong(PREF_FOREGROUND_MILLIS, 0).apply();
					mResumeTs = System.currentTimeMillis();
					return;
				}
				sp.edit().putBoolean(PREF_DONE, true).apply();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(AppsUtil.getGooglePlayStoreLink(activity.getPackageName()))));
					} catch (Throwable t) {
						// no app can show the store page
					}
				}
			}
		};
		mDialog = new AlertDialog.Builder(activity)
				.setTitle("Gefällt Ihnen die App?")
				.setMessage("Wir freuen uns über Ihre Bewertung im Store.")
				.setPositiveButton("Jetzt bewerten", listener)
				.setNeutralButton("Später", listener)
				.setNegativeButton("Nein, danke", listener)
				.setCancelable(false)
				.show();
		mDialog.setOwnerActivity(activity);
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
