/*
 * Builds download actions from a JSON action object and supplies the notifications shown while an
 * auto-download starts. autoDownloadCreateAction reads integer arrays of document ids and place
 * ids, stores them on the factory and passes those same arrays to a new DefaultAutoDownloadAction.
 * The other builder methods make notification builders with the app name as title and the system
 * download icon.
 */
package com.obnomex.p4p.autodownload;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.util.FLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAutoDownloadActionFactory implements
		AutoDownloadService.ActionFactory {

	private int[] mPdfIds = null;
	private int[] mPdfGroupIds = null;

	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_DOWNLOAD_PDF_IDS = "pdfDocumentIds";
	public static final String ACTION_DOWNLOAD_GROUP_IDS = "pdfPlaceIds";

	public DefaultAutoDownloadActionFactory() {
	}

	@Override
	public AutoDownloadService.Action autoDownloadCreateAction(
			Map<String, String> intentExtras, JSONObject actionObject) {
		// With org.json, a missing download object, a missing id array or an element that is not
		// an integer throws. That is caught below and logged, and the method returns null instead
		// of an action.
		try {
			JSONObject download = actionObject
					.getJSONObject(ACTION_DOWNLOAD);
			if (download != null) {
				JSONArray pdfIds = download.getJSONArray(ACTION_DOWNLOAD_PDF_IDS);
				if (pdfIds != null) {
					mPdfIds = new int[pdfIds.length()];
					for (int i = 0; i < pdfIds.length(); i++) {
						mPdfIds[i] = pdfIds.getInt(i);
					}
				}

				JSONArray placeIds = download.getJSONArray(ACTION_DOWNLOAD_GROUP_IDS);
				if (placeIds != null) {
					mPdfGroupIds = new int[placeIds.length()];
					for (int i = 0; i < placeIds.length(); i++) {
						mPdfGroupIds[i] = placeIds.getInt(i);
					}
				}
			}
			// The action keeps these array references, not copies.
			DefaultAutoDownloadAction action = new DefaultAutoDownloadAction(mPdfIds, mPdfGroupIds);
			FLog.log("AutoDownloadService", "DefaultAutoDownloadActionFactory.autoDownloadCreateAction OK");
			return action;
		} catch (Throwable t) {
			FLog.log("AutoDownloadService",
					"DefaultAutoDownloadActionFactory.autoDownloadCreateAction EX", t);
		}
		return null;
	}

	public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get());
		builder.setContentTitle(App.get().getString(R.string.app_name));
		builder.setSmallIcon(android.R.drawable.stat_sys_download);

		String notificationText = App.get().getString(
				R.string.autoDownloadNotifyInitializing);
		builder.setTicker(notificationText);
		builder.setContentText(notificationText);

		return builder;
	}

	/**
	 * Returns a constant, so callers get high importance every time.
	 */
	public int autoDownloadNotificationImportance() {
		return NotificationManager.IMPORTANCE_HIGH;
	}

	public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.get());
		builder.setContentTitle(App.get().getString(R.string.app_name));
		builder.setSmallIcon(android.R.drawable.stat_sys_download);

		String notificationText = "";
		// When mobile data is allowed the plain no-network text is used; otherwise the Wi-Fi-only
		// variant is used.
		if (AutoDownloadService.isMobileNetworkAllowed()) {
			notificationText = App.get().getString(
					R.string.autoDownloadNotifyInitFailedNoProperNetwork);
		} else {
			notificationText = App
					.get()
					.getString(
							R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);
		}
		builder.setTicker(notificationText);
		builder.setContentText(notificationText);

		return builder;
	}
}
