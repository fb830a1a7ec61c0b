package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.AppsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide event bus. Receivers register for an event name; each post is queued to the main
 * looper and handed there to every receiver registered for the name at delivery time, in
 * registration order. A receiver stays registered while its uiEvent returns true and is removed
 * from the event when it returns false. Registering the same receiver twice for a name keeps one
 * entry.
 *
 * postMultiProcess also hands the event (with a String payload) to the other processes of the
 * app through a package-local broadcast.
 */
public class EV {

	private static final String TAG = "EV";

	private static final String MULTI_PROCESS_ACTION_SUFFIX = ".EV_MULTI_PROCESS";
	private static final String EXTRA_NAME = "evName";
	private static final String EXTRA_DATA = "evData";
	private static final String EXTRA_PID = "evPid";

	private static final HashMap<String, List<EvReceiver>> mReceivers = new HashMap<>();
	private static Handler mHandler;
	private static boolean mMultiProcessReceiverRegistered = false;

	private EV() {
	}

	public static void register(String eventName, EvReceiver receiver) {
		if (eventName == null || receiver == null) return;
		synchronized (mReceivers) {
			List<EvReceiver> list = mReceivers.get(eventName);
			if (list == null) {
				list = new ArrayList<>();
				mReceivers.put(eventName, list);
			}
			for (EvReceiver r : list) {
				if (r == receiver) return;
			}
			list.add(receiver);
		}
		registerMultiProcessReceiver();
	}

	private static void remove(String eventName, EvReceiver receiver) {
		synchronized (mReceivers) {
			List<EvReceiver> list = mReceivers.get(eventName);
			if (list == null) return;
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i) == receiver) list.remove(i);
			}
			if (list.isEmpty()) mReceivers.remove(eventName);
		}
	}

	/** Queues the event for delivery on the main thread; callable from any thread. */
	public static void post(String eventName, Object data) {
		postDelayed(eventName, data, 0);
	}

	/** Like {@link #post(String, Object)}, delivered not before delayMillis have passed. */
	public static void postDelayed(final String eventName, final Object data, long delayMillis) {
		if (eventName == null) return;
		handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dispatch(eventName, data);
			}
		}, delayMillis);
	}

	/**
	 * Posts the event in this process and broadcasts it to the app's other processes, where it
	 * is posted to their receivers.
	 */
	public static void postMultiProcess(String eventName, String data) {
		post(eventName, data);

		Context ctx = appContext();
		if (ctx == null) return;
		try {
			Intent i = new Intent(ctx.getPackageName() + MULTI_PROCESS_ACTION_SUFFIX);
			i.setPackage(ctx.getPackageName());
			i.putExtra(EXTRA_NAME, eventName);
			i.putExtra(EXTRA_DATA, data);
			i.putExtra(EXTRA_PID, android.os.Process.myPid());
			AppsUtil.putSenderToken(ctx, i);
			ctx.sendBroadcast(i);
		} catch (Throwable t) {
			Log.e(TAG, "postMultiProcess " + eventName, t);
		}
	}

	/** Delivers the event to the receivers registered at this moment; runs on the main thread. */
	static void dispatch(String eventName, Object data) {
		List<EvReceiver> snapshot;
		synchronized (mReceivers) {
			List<EvReceiver> list = mReceivers.get(eventName);
			if (list == null || list.isEmpty()) return;
			snapshot = new ArrayList<>(list);
		}

		for (EvReceiver r : snapshot) {
			if (!r.uiEvent(eventName, data)) remove(eventName, r);
		}
	}

	private static synchronized Handler handler() {
		if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
		return mHandler;
	}

	private static Context appContext() {
		try {
			App app = App.get();
			return app != null ? app.getApplicationContext() : null;
		} catch (Throwable t) {
			return null;
		}
	}

	private static void registerMultiProcessReceiver() {
		synchronized (EV.class) {
			if (mMultiProcessReceiverRegistered) return;
			Context ctx = appContext();
			if (ctx == null) return;
			try {
				IntentFilter filter = new IntentFilter(ctx.getPackageName() + MULTI_PROCESS_ACTION_SUFFIX);
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// the sending process has already posted it locally
						if (intent.getIntExtra(EXTRA_PID, -1) == android.os.Process.myPid()) return;
						// only broadcasts created by this package are handed on
						if (!AppsUtil.isSentByThisPackage(context, intent)) return;
						post(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_DATA));
					}
				};
				AppsUtil.registerReceiver(ctx, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				mMultiProcessReceiverRegistered = true;
			} catch (Throwable t) {
				Log.e(TAG, "registerMultiProcessReceiver", t);
			}
		}
	}
}
