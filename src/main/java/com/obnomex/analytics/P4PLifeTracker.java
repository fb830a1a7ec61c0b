package com.obnomex.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Usage tracking of the platform ("P4P life"): events are queued in a file and sent in batches
 * to the URL of the tracking config; sessions (app in the foreground) are tracked as
 * session_start / session_end events.
 * <p>
 * Config: {@code GET <config URL>} answers {@code {"url": "<events URL>", "maxEventsPerRequest": 10,
 * "minRequestIntervalSeconds": 10}}. Events: {@code POST <events URL>} with the JSON body
 * {@code {"deviceId", "appId", "appVersion", "os": "android", "events": [{"type", "ts" (unix s),
 * "values": [...]}, ...]}}; HTTP 2xx means the batch was taken.
 * <p>
 * Only the app's main process keeps the queue; other processes forward their events to it.
 */
public class P4PLifeTracker implements MultiProcessComm.Callback {

	private static final String TAG = "P4PLifeTracker";
	private static final String ACTION_TRACK_EVENT = "trackEvent";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public static final int MAX_EVENT_QUEUE_SIZE = 1000;
	/** A config younger than this is not downloaded again. */
	public static final long UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 24L * 3600L;
	/** A config older than this is not used any more. */
	public static final long VALID_MAX_CONFIG_AGE_SECONDS = 30L * 24L * 3600L;

	public static class InitParams {
		Application mApp;
		String mConfigUrl;
		String mDeviceId;
		String mCustomUserAgent;
		File mCfgFile;
		File mQueueFile;

		/**
		 * @param configUrl URL of the tracking config
		 * @param deviceId  id of this device/installation sent with every batch
		 */
		public InitParams(Application app, String configUrl, String deviceId) {
			mApp = app;
			mConfigUrl = configUrl;
			mDeviceId = deviceId;
			mCfgFile = new File(app.getFilesDir(), "p4plife_tracker.cfg");
			mQueueFile = new File(app.getFilesDir(), "p4plife_tracker.queue");
		}

		public InitParams setCustomUserAgent(String userAgent) {
			mCustomUserAgent = userAgent;
			return this;
		}
	}

	private static P4PLifeTracker mSingleton;

	InitParams mInitParams;
	/** Single thread: queue, config and sending run one after another. */
	ScheduledExecutorService mExecutor;
	MultiProcessComm mMultiProcessComm;
	AnalyticsConfig mConfig;
	EventQueue mQueue;
	SessionTracker mSessionTracker;

	private OkHttpClient mHttpClient;
	private long mLastSendTs = 0;

	/** The tracker, null until {@link #init} was called. */
	public static P4PLifeTracker get() {
		return mSingleton;
	}

	/** Starts the tracking once per process. */
	public static synchronized void init(InitParams params) {
		if (mSingleton == null) {
			mSingleton = new P4PLifeTracker(params);
		}
	}

	private P4PLifeTracker(InitParams params) {
		mInitParams = params;
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		mMultiProcessComm = new MultiProcessComm(params.mApp);
		if (mMultiProcessComm.isMainProcess()) {
			mConfig = new AnalyticsConfig(this);
			mQueue = new EventQueue(this);
			mMultiProcessComm.addCallback(this);
		}
		mSessionTracker = new SessionTracker(this);
	}

	/**
	 * Queues an event of the given type with its values (strings, numbers, booleans) in order,
	 * and sends the queue when the config's request interval allows.
	 */
	public void trackEvent(String type, Object... values) {
		if (TrackingManager.get().trackingIsOFF()) return;
		try {
			JSONObject event = new JSONObject();
			event.put("type", type);
			event.put("ts", getTimestamp());
			JSONArray arr = new JSONArray();
			if (values != null) {
				for (Object v : values) arr.put(v == null ? JSONObject.NULL : v);
			}
			event.put("values", arr);

			if (mQueue != null) {
				mQueue.addEvent(event);
				flushEvents(false);
			} else {
				mMultiProcessComm.sendAction(ACTION_TRACK_EVENT, event.toString());
			}
		} catch (Throwable t) {
			log("trackEvent(" + type + ")", t);
		}
	}

	/** Events forwarded from the other processes. */
	@Override
	public boolean processAction(String action, String data) {
		if (!ACTION_TRACK_EVENT.equals(action) || mQueue == null) return false;
		try {
			mQueue.addEvent(new JSONObject(data));
			flushEvents(false);
		} catch (Throwable t) {
			log("processAction", t);
		}
		return true;
	}

	/**
	 * Sends queued events in batches. Without force at most one batch, and only when the config's
	 * minimum interval since the last request has passed; with force all batches.
	 */
	void flushEvents(final boolean force) {
		if (mQueue == null) return;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (TrackingManager.get().trackingIsOFF() || !mConfig.isReady()) return;
					if (!force && getTimestamp() - mLastSendTs < mConfig.getMinRequestIntervalSeconds()) return;
					while (true) {
						JSONArray batch = mQueue.takeBatch(mConfig.getMaxEventsPerRequest());
						if (batch.length() == 0) {
							mQueue.finishBatch(false);
							return;
						}
						boolean ok = send(batch);
						mLastSendTs = getTimestamp();
						mQueue.finishBatch(ok);
						if (!ok || !force) return;
					}
				} catch (Throwable t) {
					log("flushEvents", t);
				}
			}
		});
	}

	private boolean send(JSONArray batch) throws Exception {
		JSONObject body = new JSONObject();
		body.put("deviceId", mInitParams.mDeviceId);
		body.put("appId", mInitParams.mApp.getPackageName());
		body.put("appVersion", appVersion());
		body.put("os", "android");
		body.put("events", batch);

		Request.Builder rb = new Request.Builder().url(mConfig.getUrl())
				.post(RequestBody.create(body.toString(), JSON));
		if (mInitParams.mCustomUserAgent != null) rb.header("User-Agent", mInitParams.mCustomUserAgent);
		Response resp = getHttpClient().newCall(rb.build()).execute();
		try {
			return resp.isSuccessful();
		} finally {
			resp.close();
		}
	}

	private String appVersion() {
		try {
			PackageInfo pi = mInitParams.mApp.getPackageManager().getPackageInfo(mInitParams.mApp.getPackageName(), 0);
			return pi.versionName;
		} catch (Throwable t) {
			return "";
		}
	}

	/** Now in unix seconds. */
	long getTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

	synchronized OkHttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
		}
		return mHttpClient;
	}

	InputStream openInputStream(File f) throws IOException {
		return new FileInputStream(f);
	}

	OutputStream openOutputStream(File f) throws IOException {
		return new FileOutputStream(f);
	}

	void log(String msg) {
		Log.d(TAG, msg);
	}

	void log(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}
}
