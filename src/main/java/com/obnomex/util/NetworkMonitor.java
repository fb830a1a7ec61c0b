package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

/**
 * Follows the device's connectivity. Each change of the network kind is posted as
 * "evNetworkMonitorStatusUpdate" with the new {@link NETWORK} as payload.
 */
public class NetworkMonitor {

	private static final String EV_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

	public enum NETWORK {
		/** no connected network */
		NONE,
		WIFI,
		MOBILE,
		/** mobile network while roaming */
		MOBILE_ROAMING,
		/** ethernet, VPN and other connected networks */
		OTHER
	}

	private static NetworkMonitor mSingleton;

	private final Context mContext;
	private volatile NETWORK mCurrent;

	/** The monitor of the app, created and started on first use. */
	public static synchronized NetworkMonitor get() {
		if (mSingleton == null) {
			mSingleton = new NetworkMonitor(App.get().getApplicationContext());
		}
		return mSingleton;
	}

	private NetworkMonitor(Context ctx) {
		mContext = ctx;
		mCurrent = readNetwork();

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				update();
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AppsUtil.registerReceiver(mContext, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Re-reads the connectivity and posts the status event when the network kind changed. */
	synchronized void update() {
		NETWORK now = readNetwork();
		if (now != mCurrent) {
			mCurrent = now;
			EV.post(EV_STATUS_UPDATE, now);
		}
	}

	/** True while any network is connected. */
	public boolean isNetworkActive() {
		update();
		return mCurrent != NETWORK.NONE;
	}

	/** True while a network fit for large downloads is connected: any but none or roaming. */
	public boolean isNetworkProperForDownload() {
		update();
		return mCurrent != NETWORK.NONE && mCurrent != NETWORK.MOBILE_ROAMING;
	}

	private NETWORK readNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		if (ni == null || !ni.isConnected()) return NETWORK.NONE;
		switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NETWORK.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return ni.isRoaming() ? NETWORK.MOBILE_ROAMING : NETWORK.MOBILE;
			default:
				return NETWORK.OTHER;
		}
	}
}
