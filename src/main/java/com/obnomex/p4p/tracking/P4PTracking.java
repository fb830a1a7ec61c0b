package com.obnomex.p4p.tracking;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.util.FLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports usage events to the platform server: purchases, logins and logouts of external
 * subscriptions and opened issues. Each event is one JSON object posted to
 * {@code <base URL>/tracking/event} in the background, one after the other; a failed post is
 * logged and dropped.
 */
public class P4PTracking {

	public static final String TAG = "P4PTracking";
	public static final String PATH_EVENT = "/tracking/event";

	public static final String EVENT_PURCHASE = "purchase";
	public static final String EVENT_EXTERNAL_ABO_LOGIN = "external_abo_login";
	public static final String EVENT_EXTERNAL_ABO_LOGOUT = "external_abo_logout";
	public static final String EVENT_ISSUE_OPENED = "issue_opened";

	/**
	 * The store's purchase data sent with a purchase event.
	 */
	public static class PurchaseJson {
		protected final String mOrderId;

		public PurchaseJson(String orderId) {
			mOrderId = orderId;
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("orderId", mOrderId == null ? JSONObject.NULL : mOrderId);
			return o;
		}
	}

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public P4PTracking() {
	}

	/**
	 * @param price shown price of the product, null when there is none (free issues)
	 */
	public void trackPurchase(String productId, String price, int issueId, int groupId, Date startDate, Date endDate, PurchaseJson purchase) {
		try {
			JSONObject e = newEvent(EVENT_PURCHASE);
			e.put("productId", productId);
			putOpt(e, "price", price);
			e.put("issueId", issueId);
			e.put("groupId", groupId);
			putOpt(e, "startDate", formatDate(startDate));
			putOpt(e, "endDate", formatDate(endDate));
			if (purchase != null)
				e.put("purchase", purchase.toJSON());
			send(e);
		} catch (JSONException ex) {
			FLog.log(TAG, "trackPurchase", ex);
		}
	}

	/**
	 * @param manual true when the user logged in just now, false when a stored login was
	 *               confirmed
	 * @param docs   ids of the groups the subscription gives access to
	 */
	public void trackExternalAboLogin(boolean manual, JSONArray docs, Date expire, String username) {
		try {
			JSONObject e = newEvent(EVENT_EXTERNAL_ABO_LOGIN);
			e.put("manual", manual);
			e.put("groups", docs == null ? new JSONArray() : docs);
			putOpt(e, "expire", formatDate(expire));
			putOpt(e, "username", username);
			send(e);
		} catch (JSONException ex) {
			FLog.log(TAG, "trackExternalAboLogin", ex);
		}
	}

	/**
	 * @param manual true when the user logged out, false when the login ended by itself
	 */
	public void trackExternalAboLogout(boolean manual) {
		try {
			JSONObject e = newEvent(EVENT_EXTERNAL_ABO_LOGOUT);
			e.put("manual", manual);
			send(e);
		} catch (JSONException ex) {
			FLog.log(TAG, "trackExternalAboLogout", ex);
		}
	}

	/**
	 * @param page 1-based page the reader opened on
	 * @param type reader type, e.g. "pdf"
	 */
	public void trackIssueOpened(int issueId, int groupId, int page, String type) {
		try {
			JSONObject e = newEvent(EVENT_ISSUE_OPENED);
			e.put("issueId", issueId);
			e.put("groupId", groupId);
			e.put("page", page);
			putOpt(e, "type", type);
			send(e);
		} catch (JSONException ex) {
			FLog.log(TAG, "trackIssueOpened", ex);
		}
	}

	/**
	 * Common fields: event name, time (unix seconds), device and user ids.
	 */
	protected JSONObject newEvent(String name) throws JSONException {
		JSONObject e = new JSONObject();
		e.put("event", name);
		e.put("ts", System.currentTimeMillis() / 1000L);
		e.put("bundleId", C.get.BUNDLE_ID);
		Settings s = Settings.get();
		if (s != null) {
			putOpt(e, "udid", s.getUDID());
			putOpt(e, "appId", s.getAppId());
			putOpt(e, "ssoId", s.getP4PSsoId());
		}
		return e;
	}

	protected void send(final JSONObject event) {
		final String url = C.get.getBaseUrl() + PATH_EVENT;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					P4PHttp.Response r = App.get().p4pHttp().POST(url).postDataJSON(event).execSync();
					if (r == null || !r.success() || r.code() != 200)
						FLog.log(TAG, "event not sent: " + event.optString("event") + " code=" + (r == null ? -1 : r.code()));
				} catch (Throwable t) {
					FLog.log(TAG, "send", t);
				}
			}
		});
	}

	private static void putOpt(JSONObject o, String key, Object value) throws JSONException {
		if (value != null)
			o.put(key, value);
	}

	private static String formatDate(Date d) {
		if (d == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
