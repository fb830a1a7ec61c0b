package com.obnomex.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

/**
 * The user's choice about the platform's usage tracking (P4PLifeTracker): on by default, off
 * once the user opted out. While off, no events are collected or sent and no config is loaded.
 */
public class TrackingManager {

	private static final String PREFS = "p4pTracking";
	private static final String PREF_TRACKING_OFF = "trackingOff";

	private static TrackingManager mSingleton;

	private final SharedPreferences mPrefs;

	public static synchronized TrackingManager get() {
		if (mSingleton == null) {
			mSingleton = new TrackingManager(App.get().getApplicationContext());
		}
		return mSingleton;
	}

	private TrackingManager(Context ctx) {
		mPrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean trackingIsOFF() {
		return mPrefs.getBoolean(PREF_TRACKING_OFF, false);
	}

	public void setTrackingOFF(boolean off) {
		mPrefs.edit().putBoolean(PREF_TRACKING_OFF, off).apply();
	}
}
