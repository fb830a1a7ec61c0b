package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.util.download.zip.ZipDlManager;

/**
 * AsyncTask of the platform. Besides the usual execute(), a task can be run on the app's shared
 * task executor ({@link App#getP4PTaskExecutor()}), so platform work does not queue behind
 * unrelated tasks on the serial default executor, or on the zip download executor, so it never
 * runs at the same time as an issue download.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Runs the task on {@link App#getP4PTaskExecutor()}. Like execute(), it must be called once
	 * per task instance.
	 */
	@SafeVarargs
	public final P4PAsyncTask<Params, Progress, Result> executeOnP4PExecutor(Params... params) {
		executeOnExecutor(App.getP4PTaskExecutor(), params);
		return this;
	}

	/**
	 * Runs the task on the single thread of the zip downloads ({@link ZipDlManager#getTaskExecutor()}).
	 */
	@SafeVarargs
	public final P4PAsyncTask<Params, Progress, Result> executeOnZipDownloadExecutor(Params... params) {
		executeOnExecutor(ZipDlManager.getTaskExecutor(), params);
		return this;
	}
}
