package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.util.FLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Registers this device directly at the platform's push server: its Firebase token together with
 * the push channels (e.g. "new issue", "news", a region's group id) the user subscribed to.
 * Subscriptions are kept on the device and sent with {@link #requestSync()}:
 * {@code POST <base URL>/push/register} with token, udid, appId, bundleId, platform=android and
 * channels (comma-separated subscribed channel ids); answer {@code [{"status":"ok"}]}.
 */
public class DirectPushManager extends PushManager {

	public static final String TAG = "DirectPushManager";
	public static final String PATH_REGISTER = "/push/register";

	private static final String PREFS_NAME = "directPush";
	private static final String PREF_TOKEN = "token";
	private static final String PREF_CHANNEL_PREFFIX = "channel.";

	/**
	 * Subscription of channels the user never switched, set by the app at start.
	 */
	private static final Map<String, Boolean> mDefaultSubscribeStatus = new HashMap<String, Boolean>();

	private static DirectPushManager mSingleton;

	/**
	 * One push channel. Its subscription is stored at once; the server learns it with the next
	 * {@link DirectPushManager#requestSync()}.
	 */
	public class Channel {
		protected final String mId;

		protected Channel(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public boolean isSubscribed() {
			return isChannelSubscribed(mId);
		}

		public void setSubscribed(boolean subscribed) {
			mPrefs.edit().putBoolean(PREF_CHANNEL_PREFFIX + mId, subscribed).commit();
		}
	}

	protected final SharedPreferences mPrefs;
	protected final HashMap<String, Channel> mChannels = new HashMap<String, Channel>();
	private final Object mSyncLock = new Object();

	protected DirectPushManager(Context context) {
		super();
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized DirectPushManager get() {
		if (mSingleton == null)
			mSingleton = new DirectPushManager(App.get().getApplicationContext());
		return mSingleton;
	}

	/**
	 * Called once the app is initialized: asks Firebase for the token (which then registers this
	 * device) and sends the current subscriptions.
	 */
	public static void init(AppState state) {
		DirectPushManager mgr = get();
		PushService.startService(App.get());
		mgr.requestSync();
	}

	/**
	 * Subscription a channel has until the user switches it.
	 */
	public static void setDafaultSubscribeStatus(String channelId, boolean subscribed) {
		synchronized (mDefaultSubscribeStatus) {
			mDefaultSubscribeStatus.put(channelId, subscribed);
		}
	}

	public synchronized Channel getChannel(String id) {
		Channel c = mChannels.get(id);
		if (c == null) {
			c = new Channel(id);
			mChannels.put(id, c);
		}
		return c;
	}

	@Override
	public void registerForPushes(String token) {
		if (token == null || token.isEmpty())
			return;
		mPrefs.edit().putString(PREF_TOKEN, token).commit();
		requestSync();
	}

	/**
	 * Sends token and subscriptions to the push server in the background. Without a token
	 * (Firebase has not delivered one yet) nothing is sent; the token's arrival syncs.
	 */
	public void requestSync() {
		final String token = mPrefs.getString(PREF_TOKEN, null);
		if (token == null)
			return;
		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mSyncLock) {
					sync(token);
				}
			}
		});
	}

	protected boolean isChannelSubscribed(String id) {
		boolean def;
		synchronized (mDefaultSubscribeStatus) {
			Boolean d = mDefaultSubscribeStatus.get(id);
			def = d != null && d;
		}
		return mPrefs.getBoolean(PREF_CHANNEL_PREFFIX + id, def);
	}

	/**
	 * Subscribed channels: those with a stored or default subscription.
	 */
	protected TreeSet<String> subscribedChannels() {
		TreeSet<String> ids = new TreeSet<String>();
		for (String key : mPrefs.getAll().keySet()) {
			if (key.startsWith(PREF_CHANNEL_PREFFIX))
				ids.add(key.substring(PREF_CHANNEL_PREFFIX.length()));
		}
		synchronized (mDefaultSubscribeStatus) {
			ids.addAll(mDefaultSubscribeStatus.keySet());
		}
		TreeSet<String> ret = new TreeSet<String>();
		for (String id : ids) {
			if (isChannelSubscribed(id))
				ret.add(id);
		}
		return ret;
	}

	/**
	 * Runs on a background thread.
	 *
	 * @return true if the server accepted the registration
	 */
	protected boolean sync(String token) {
		try {
			StringBuilder channels = new StringBuilder();
			for (String id : subscribedChannels()) {
				if (channels.length() > 0)
					channels.append(',');
				channels.append(id);
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("platform", "android");
			params.put("bundleId", C.get.BUNDLE_ID);
			params.put("channels", channels.toString());
			Settings s = Settings.get();
			if (s != null) {
				params.put("udid", s.getUDID());
				if (s.getAppId() != null)
					params.put("appId", s.getAppId());
			}
			P4PHttp.Response resp = App.get().p4pHttp().POST(C.get.getBaseUrl() + PATH_REGISTER).postParams(params).execSync();
			if (resp != null && resp.success() && resp.code() == 200) {
				JSONObject o = new JSONArray(resp.getContentStr()).getJSONObject(0);
				if ("ok".equalsIgnoreCase(o.optString("status")))
					return true;
			}
			FLog.log(TAG, "push registration refused, code=" + (resp == null ? -1 : resp.code()));
		} catch (Throwable t) {
			FLog.log(TAG, "push registration failed", t);
		}
		return false;
	}
}
