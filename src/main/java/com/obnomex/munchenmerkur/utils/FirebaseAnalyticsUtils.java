package com.obnomex.munchenmerkur.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.munchenmerkur.MMApp;

/**
 * Screen and event tracking through Firebase Analytics, switched off when the user opts out
 * (privacy page switch, stored by {@link MMApp#setGaEnabled}).
 */
public class FirebaseAnalyticsUtils {

	public static final String PARAM_ACTION = "action";
	public static final String PARAM_LABEL = "label";

	/**
	 * Firebase allows at most 40 characters per event name.
	 */
	private static final int MAX_EVENT_NAME_LENGTH = 40;

	private static FirebaseAnalytics mAnalytics;

	/**
	 * Keeps the analytics instance for the static helpers and applies the opt-out state.
	 */
	public static void init(Context context, FirebaseAnalytics analytics) {
		mAnalytics = analytics;
		updateAppOptOutStatus();
	}

	public static boolean trackingEnabled() {
		return MMApp.get().isGaEnabled();
	}

	/**
	 * Stores the user's choice and applies it to Firebase at once.
	 */
	public static void enableTracking(boolean enabled) {
		MMApp.get().setGaEnabled(enabled);
		updateAppOptOutStatus();
	}

	/**
	 * Tells Firebase whether it may collect data, following the stored choice.
	 */
	public static void updateAppOptOutStatus() {
		if (mAnalytics != null)
			mAnalytics.setAnalyticsCollectionEnabled(trackingEnabled());
	}

	/**
	 * Logs a screen view with the screen name and the activity's class.
	 */
	public static void trackScreen(Activity activity, String screenName) {
		if (mAnalytics == null || !trackingEnabled() || screenName == null)
			return;
		Bundle b = new Bundle();
		b.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
		if (activity != null)
			b.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
		mAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
	}

	/**
	 * Logs the category as event name (made a valid Firebase name, e.g. "PDF Download" becomes
	 * "PDF_Download") with the action and the label as parameters; null values are left out.
	 */
	public static void trackEvent(String category, String action, String label) {
		if (mAnalytics == null || !trackingEnabled() || category == null)
			return;
		String name = toEventName(category);
		if (name.isEmpty())
			return;
		Bundle b = new Bundle();
		if (action != null)
			b.putString(PARAM_ACTION, action);
		if (label != null)
			b.putString(PARAM_LABEL, label);
		mAnalytics.logEvent(name, b);
	}

	/**
	 * Letters, digits and underscores only, starting with a letter.
	 */
	static String toEventName(String category) {
		StringBuilder sb = new StringBuilder();
		for (char c : category.trim().toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_')
				sb.append('_');
		}
		while (sb.length() > 0 && !Character.isLetter(sb.charAt(0)))
			sb.deleteCharAt(0);
		if (sb.length() > MAX_EVENT_NAME_LENGTH)
			sb.setLength(MAX_EVENT_NAME_LENGTH);
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_')
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
