package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.gui.ProgressDialogProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's "life" service of this device: the in-app news push switch kept on the server
 * and the notice that a push notification was opened.
 * <p>
 * Switch state: {@code GET <base URL>/life/switches?udid=..&appId=..} reads it,
 * {@code POST <base URL>/life/switches} (udid, appId, inapp=0|1) stores it; both answer
 * {@code [{"status":"ok","inapp":0|1}]}.
 */
public class P4PLife {

	public static final String PATH_SWITCHES = "/life/switches";
	public static final String PARAM_INAPP = "inapp";

	/**
	 * Last state the server confirmed, shown when it can't be reached.
	 */
	private static final String PREF_LAST_INAPP_STATE = "p4pLifeLastInappState";

	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_UNKNOWN = -1;

	public interface SwitchesStateListener {
		/**
		 * Called on the UI thread with the loaded or saved state; check {@link SwitchesState#statusOk()}.
		 */
		void p4pLifeSwitchesStateUpdate(SwitchesState state);
	}

	/**
	 * The switches as the server has them. When the server could not be reached,
	 * {@link #statusOk()} is false and the in-app state is the last confirmed one, or -1 if none
	 * was ever confirmed.
	 */
	public class SwitchesState {
		protected int mStateInapp;
		protected boolean mStatusOk;

		protected SwitchesState(int stateInapp, boolean statusOk) {
			mStateInapp = stateInapp;
			mStatusOk = statusOk;
		}

		/**
		 * @return 1 on, 0 off, -1 unknown
		 */
		public int getState_INAPP() {
			return mStateInapp;
		}

		/**
		 * Changes the state locally; {@link #saveState} sends it.
		 */
		public SwitchesState setState_INAPP(boolean on) {
			mStateInapp = on ? STATE_ON : STATE_OFF;
			return this;
		}

		public boolean statusOk() {
			return mStatusOk;
		}

		/**
		 * Stores this state on the server in the background; the listener gets the state the
		 * server confirmed (or, on failure, the last confirmed one with statusOk false).
		 */
		public void saveState(SwitchesStateListener listener, ProgressDialogProvider progress) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_INAPP, Integer.toString(mStateInapp == STATE_ON ? STATE_ON : STATE_OFF));
			request(true, params, listener, progress);
		}
	}

	private static P4PLife mSingleton;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized P4PLife get() {
		if (mSingleton == null)
			mSingleton = new P4PLife();
		return mSingleton;
	}

	protected P4PLife() {
	}

	/**
	 * Loads the switches from the server in the background and hands them to the listener.
	 */
	public void getSwitchesState(SwitchesStateListener listener, ProgressDialogProvider progress) {
		request(false, new HashMap<String, String>(), listener, progress);
	}

	/**
	 * For an activity started from a push notification: reports the opening once ("push_open"
	 * event with the notification's title and text) and removes the push marks from the intent,
	 * so a recreated activity does not report it again.
	 */
	public void processPushOpen(Activity activity, Intent intent) {
		if (!PushService.isPushOriginatedIntent(intent))
			return;
		String title = intent.getStringExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_TITLE);
		String message = intent.getStringExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
		PushService.clearPushOriginatedDateFromIntent(intent);
		if (P4PLifeTracker.get() != null)
			P4PLifeTracker.get().trackEvent("push_open", title == null ? "" : title, message == null ? "" : message);
	}

	protected void request(final boolean save, final Map<String, String> params, final SwitchesStateListener listener,
						   final ProgressDialogProvider progress) {
		if (progress != null)
			progress.showBlockingProgressDialog();
		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final SwitchesState state = exchange(save, params);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progress != null)
							progress.hideBlockingProgressDialog();
						if (listener != null)
							listener.p4pLifeSwitchesStateUpdate(state);
					}
				});
			}
		});
	}

	/**
	 * Runs on a background thread.
	 */
	protected SwitchesState exchange(boolean save, Map<String, String> params) {
		SharedPreferences prefs = App.getPreferences();
		try {
			Settings s = Settings.get();
			String udid = s == null ? null : s.getUDID();
			String appId = s == null ? null : s.getAppId();
			String url = C.get.getBaseUrl() + PATH_SWITCHES;
			P4PHttp.Response resp;
			if (save) {
				Map<String, String> p = new HashMap<String, String>(params);
				if (udid != null)
					p.put("udid", udid);
				if (appId != null)
					p.put("appId", appId);
				resp = App.get().p4pHttp().POST(url).postParams(p).execSync();
			} else {
				Uri.Builder b = Uri.parse(url).buildUpon();
				if (udid != null)
					b.appendQueryParameter("udid", udid);
				if (appId != null)
					b.appendQueryParameter("appId", appId);
				resp = App.get().p4pHttp().GET(b.build()).execSync();
			}
			if (resp != null && resp.success() && resp.code() == 200) {
				JSONObject o = new JSONArray(resp.getContentStr()).getJSONObject(0);
				if ("ok".equalsIgnoreCase(o.optString("status")) && o.has(PARAM_INAPP)) {
					int inapp = o.getInt(PARAM_INAPP) == STATE_ON ? STATE_ON : STATE_OFF;
					prefs.edit().putInt(PREF_LAST_INAPP_STATE, inapp).commit();
					return new SwitchesState(inapp, true);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new SwitchesState(prefs.getInt(PREF_LAST_INAPP_STATE, STATE_UNKNOWN), false);
	}
}
