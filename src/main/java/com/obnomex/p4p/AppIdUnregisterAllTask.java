/*
 * Asks the platform's reset-app-id URL to reset the given app id for this device's UDID and
 * reports only a boolean outcome to the listener.
 */
package com.obnomex.p4p;

public class AppIdUnregisterAllTask extends P4PAsyncTask<Void, Void, Boolean> {

	private String mAppIdToUnregister;
	private AppIdUnregisterAllTaskListener mListener;

	@Override
	protected Boolean doInBackground(Void... params) {
		Platform.PlatformResult<Platform.AppIdResetResult> appIdResetResult = Platform.appIdReset(App.get().getState().getMainJSON().getResetAppIdUrl(), mAppIdToUnregister, Settings.get().getUDID());
		// True only when the request got through and the server reported success; every other case
		// gives false.
		if (appIdResetResult.comStatus && appIdResetResult.result.status) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mListener.appIdUnregisterAllCompleted(result);
	}

	public AppIdUnregisterAllTask(String appIdToUnregister, AppIdUnregisterAllTaskListener listener) {
		mListener = listener;
		mAppIdToUnregister = appIdToUnregister;
	}

	public interface AppIdUnregisterAllTaskListener {

		public void appIdUnregisterAllCompleted(boolean success);

	}
}
