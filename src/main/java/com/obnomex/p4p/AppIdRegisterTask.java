/*
 * Registers the given app id for this device's UDID at the platform's register-device URL; on a
 * successful reply it saves the id and restores subscriptions from the returned payments, then
 * hands the result to the listener.
 */
package com.obnomex.p4p;

public class AppIdRegisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdRegisterDeviceResult> {

	private String mAppId;
	private AppIdRegisterTaskListener mListener;

	@Override
	protected Platform.AppIdRegisterDeviceResult doInBackground(Void... params) {
		Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> platformResult = Platform.appIdRegisterDevice(App.get().getState().getMainJSON().getRegisterDeviceUrl(), mAppId, Settings.get().getUDID());
		// A communication failure yields null, but a reply with a false status is still returned,
		// so the listener can tell a refusal from a network error.
		if (platformResult.comStatus) {
			if (platformResult.result.status) {
				Settings.get().setAppId(platformResult.result.appId);
                App.get().restoreAbosFromList(platformResult.result.appIdPayments, App.get().getState(), App.get().abo(), App.get().archive(), false, true);
			}
			return platformResult.result;
		} else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Platform.AppIdRegisterDeviceResult appIdRegisterDeviceResult) {
		// The listener gets null on communication failure and must check for it.
		mListener.appIdRegisterCompleted(appIdRegisterDeviceResult);
	}

	public AppIdRegisterTask(String appId, AppIdRegisterTaskListener listener) {
		mListener = listener;
		mAppId = appId;
	}

	public interface AppIdRegisterTaskListener {

		public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result);

	}
}
