/*
 * Unregisters this device's UDID from the given app id, clears the stored id and fetches a new app
 * id result. The listener then learns whether the new result is complete, and an incomplete one
 * starts the old-id flow.
 */
package com.obnomex.p4p;

public class AppIdUnregisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdGetResult> {

	private String mAppIdToUnregister;
	private AppIdUnregisterTaskListener mListener;

	@Override
	protected Platform.AppIdGetResult doInBackground(Void... params) {
		Platform.PlatformResult<Platform.AppIdUnregisterDeviceResult> platformResult = Platform.appIdUnregisterDevice(App.get().getState().getMainJSON().getUnregisterDeviceUrl(), mAppIdToUnregister, Settings.get().getUDID());
		if (platformResult.comStatus && platformResult.result.status) {
			// The stored id is cleared before appIdGet runs, so the follow-up fetch happens after
			// the unregistration has been recorded locally.
			Settings.get().setAppId(null);
			return App.get().appIdGet(false);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Platform.AppIdGetResult appIdGetResult) {
		// Null means the unregister request failed or the server refused it.
		if (appIdGetResult == null) {
			mListener.appIdUnregisterCompleted(false);
		} else {
			if(appIdGetResult.isComplete){
				mListener.appIdUnregisterCompleted(true);
			} else {
				mListener.appIdUnregisterCompleted(false);
				App.get().appIdGetOldIdFromUserOrUnregister(appIdGetResult.appId);
			}
		}
	}

	public AppIdUnregisterTask(String appIdToUnregister, AppIdUnregisterTaskListener listener) {
		mListener = listener;
		mAppIdToUnregister = appIdToUnregister;
	}

	public interface AppIdUnregisterTaskListener {

		public void appIdUnregisterCompleted(boolean success);

	}
}
