package com.obnomex.p4p;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.obnomex.util.AppsUtil;

/**
 * Knows whether the app is in use (some activity of it is started) and whether code runs in the
 * app's main process or in one of its side processes (services declared with their own process).
 */
public class GlobalAppMonitor {

	private static int mStartedComponents = 0;

	/**
	 * Called from onStart of every platform activity.
	 */
	public static synchronized void componentStart(Object component) {
		mStartedComponents++;
	}

	/**
	 * Called from onStop of every platform activity.
	 */
	public static synchronized void componentStop(Object component) {
		if (mStartedComponents > 0)
			mStartedComponents--;
	}

	/**
	 * True while at least one component reported by {@link #componentStart} is started.
	 */
	public static synchronized boolean isAppActive() {
		return mStartedComponents > 0;
	}

	/**
	 * True when this process is the app's main process, i.e. its name is the package name.
	 */
	public static boolean isInAppProcess(Context ctx) {
		String processName = null;
		ActivityManager.RunningAppProcessInfo info = AppsUtil.getRunningProcessInfo(ctx);
		if (info != null)
			processName = info.processName;
		if (processName == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			processName = Application.getProcessName();
		// Without any process name there is only the app's process to assume.
		if (processName == null)
			return true;
		return processName.equals(ctx.getPackageName());
	}
}
