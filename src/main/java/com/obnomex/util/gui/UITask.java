package com.obnomex.util.gui;

import android.app.Activity;

/**
 * A task posted to the UI thread on behalf of an activity. It is skipped when that activity is
 * already finishing by the time it runs.
 */
public abstract class UITask implements Runnable {

	private Activity mActivity;

	/** The work, run on the UI thread. */
	protected abstract void doTask();

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	protected Activity getActivity() {
		return mActivity;
	}

	@Override
	public final void run() {
		if (mActivity != null && mActivity.isFinishing()) return;
		doTask();
	}
}
