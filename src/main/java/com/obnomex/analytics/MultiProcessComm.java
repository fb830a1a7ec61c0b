package com.obnomex.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obnomex.util.AppsUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands actions (name + text) from any process of the app to the callbacks registered in the
 * app's main process. In the main process an action goes to the callbacks directly; other
 * processes send it as a package-local broadcast that the main process receives.
 */
public class MultiProcessComm {

	public interface Callback {
		/** Returns true when the action was handled; later callbacks then don't get it. */
		boolean processAction(String action, String data);
	}

	private static final String ACTION_SUFFIX = ".P4P_MULTI_PROCESS_ACTION";
	private static final String EXTRA_ACTION = "mpcAction";
	private static final String EXTRA_DATA = "mpcData";

	private final Context mContext;
	private final boolean mIsMainProcess;
	private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();

	public MultiProcessComm(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mIsMainProcess = isMainProcess(mContext);

		if (mIsMainProcess) {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					// only broadcasts created by this package are handed on
					if (!AppsUtil.isSentByThisPackage(ctx, intent)) return;
					dispatch(intent.getStringExtra(EXTRA_ACTION), intent.getStringExtra(EXTRA_DATA));
				}
			};
			IntentFilter filter = new IntentFilter(mContext.getPackageName() + ACTION_SUFFIX);
			AppsUtil.registerReceiver(mContext, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
	}

	boolean isMainProcess() {
		return mIsMainProcess;
	}

	public void addCallback(Callback callback) {
		mCallbacks.add(callback);
	}

	public void sendAction(String action, String data) {
		if (mIsMainProcess) {
			dispatch(action, data);
		} else {
			Intent i = new Intent(mContext.getPackageName() + ACTION_SUFFIX);
			i.setPackage(mContext.getPackageName());
			i.putExtra(EXTRA_ACTION, action);
			i.putExtra(EXTRA_DATA, data);
			AppsUtil.putSenderToken(mContext, i);
			mContext.sendBroadcast(i);
		}
	}

	private void dispatch(String action, String data) {
		if (action == null) return;
		for (Callback cb : mCallbacks) {
			if (cb.processAction(action, data)) return;
		}
	}

	private static boolean isMainProcess(Context ctx) {
		String processName = null;
		if (Build.VERSION.SDK_INT >= 28) {
			processName = Application.getProcessName();
		} else {
			android.app.ActivityManager.RunningAppProcessInfo info = AppsUtil.getRunningProcessInfo(ctx);
			if (info != null) processName = info.processName;
		}
		// an unknown name counts as the main process
		return processName == null || processName.equals(ctx.getPackageName());
	}
}
