package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

/**
 * Restores the user's purchases and subscriptions on request (e.g. the restore button of the
 * settings). Blocks the UI with the given progress provider while it runs and reports the outcome
 * to the listener on the UI thread.
 * <p>
 * Parameter: Boolean.TRUE forces the restore even if one ran recently; no parameter counts as
 * forced.
 */
public class P4PRestoreTask extends P4PAsyncTask<Boolean, Void, Boolean> {

	public interface P4PRestoreTaskListener {
		void p4pRestoreDone(boolean succ);
	}

	private P4PRestoreTaskListener mListener;
	private ProgressDialogProvider mProgress;

	public P4PRestoreTask(P4PRestoreTaskListener listener, ProgressDialogProvider progress) {
		mListener = listener;
		mProgress = progress;
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null)
			mProgress.showBlockingProgressDialog();
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean force = params == null || params.length == 0 || params[0] == null || params[0];
		try {
			AppState state = App.get().getState();
			if (state == null)
				return false;
			// Asked by the user, so the restore is not silent.
			return App.get().restoreAbos(state, App.get().abo(), App.get().archive(), force, false);
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgress != null)
			mProgress.hideBlockingProgressDialog();
		if (mListener != null)
			mListener.p4pRestoreDone(result != null && result);
	}
}
