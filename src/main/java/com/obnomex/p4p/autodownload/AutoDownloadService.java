package com.obnomex.p4p.autodownload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;
import com.obnomex.util.download.zip.ZipDir;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Map;

/**
 * Downloads issues on a push's request ("auto download"). A push whose action object
 * (PushService.getActionJSONObject) has a "download" part is turned into an {@link Action} by the
 * {@link ActionFactory} and run by this service: it waits until the app has its state, checks the
 * network (automatic actions need Wi-Fi unless mobile data is allowed), lets the action pick the
 * issues and downloads those the user has access to. Progress is shown as a notification.
 */
public class AutoDownloadService extends Service {

	public static final String TAG = "AutoDownloadService";

	/**
	 * Preference (App.getPreferences()): automatic downloads may use mobile data. Off by default.
	 */
	public static final String PREF_MOBILE_NETWORK_ALLOWED = "prefAutoDownloadMobileNetworkAllowed";

	public static final String ACTION_KEY_DOWNLOAD = "download";

	public static final int NOTIFICATION_ID = 4711;

	public static final String NOTIFICATION_CHANNEL_ID = "autoDownload";
	public static final String NOTIFICATION_CHANNEL_NAME = "Automatische Downloads";

	/**
	 * Creates the action for a push and the notifications shown around it.
	 */
	public interface ActionFactory {
		/**
		 * @return the action, or null when the push's action object can't be used
		 */
		Action autoDownloadCreateAction(Map<String, String> intentExtras, JSONObject actionObject);

		NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification();

		int autoDownloadNotificationImportance();

		NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
	}

	/**
	 * One auto download. Runs on the UI thread once the app state is there.
	 */
	public static abstract class Action {
		protected final String mName;
		protected final boolean mAuto;

		/**
		 * @param auto true for downloads nobody asked for right now (they obey the Wi-Fi rule)
		 */
		public Action(String name, boolean auto) {
			mName = name;
			mAuto = auto;
		}

		public String getName() {
			return mName;
		}

		public boolean isAuto() {
			return mAuto;
		}

		/**
		 * Called before {@link #runAction}, e.g. to pick the target issue and load its covers.
		 */
		public void preRunAction(AppState state) {
			FLog.log(TAG, mName + ".preRunAction");
		}

		/**
		 * @return notification shown while the action runs, or null for none
		 */
		public abstract NotificationCompat.Builder prepareAutoDownloadProgressNotification();

		/**
		 * @return notification shown when the action is done, or null to just remove the progress
		 */
		public abstract NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success);

		/**
		 * @return the issues to download; those the user has no access to are skipped
		 */
		public abstract PdfDocument[] runAction(AppState currentState);
	}

	private static ActionFactory mFactory = new DefaultAutoDownloadActionFactory();

	private static final LinkedList<Action> mPending = new LinkedList<Action>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private int mLastStartId;
	private boolean mWaitingForState = false;

	/**
	 * Takes a push's data. A push with a download action is queued and the service started.
	 *
	 * @return true when the push was an auto download (it then shows no normal notification)
	 */
	public static boolean processPush(Map<String, String> data) {
		JSONObject actionObject = PushService.getActionJSONObject(data);
		if (actionObject == null || !actionObject.has(ACTION_KEY_DOWNLOAD))
			return false;
		Action action = mFactory.autoDownloadCreateAction(data, actionObject);
		if (action == null)
			return false;
		synchronized (mPending) {
			mPending.add(action);
		}
		Context ctx = App.get().getApplicationContext();
		try {
			ctx.startService(new Intent(ctx, AutoDownloadService.class));
		} catch (Throwable t) {
			// background start not allowed: run the queue without the service
			FLog.log(TAG, "service start refused, running directly", t);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					runPendingActions();
				}
			});
		}
		return true;
	}

	public static boolean isMobileNetworkAllowed() {
		return App.getPreferences().getBoolean(PREF_MOBILE_NETWORK_ALLOWED, false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLastStartId = startId;
		showNotification(mFactory.autoDownloadPrepareAutoDownloadInitNotification());
		startWhenStateReady();
		return START_NOT_STICKY;
	}

	/**
	 * Without an app state (the push started the process) the app is initialized first.
	 */
	private void startWhenStateReady() {
		if (App.get().getState() != null) {
			runPendingAndStop();
			return;
		}
		if (mWaitingForState)
			return;
		mWaitingForState = true;
		EV.register("evAppInitDone", new EvReceiver() {
			@Override
			public boolean uiEvent(String eventName, Object data) {
				mWaitingForState = false;
				runPendingAndStop();
				return false;
			}
		});
		App.get().initApp(false);
	}

	private void runPendingAndStop() {
		runPendingActions();
		stopSelf(mLastStartId);
	}

	/**
	 * Runs all queued actions on the UI thread.
	 */
	static void runPendingActions() {
		while (true) {
			Action action;
			synchronized (mPending) {
				action = mPending.poll();
			}
			if (action == null)
				return;
			runAction(action);
		}
	}

	private static void runAction(Action action) {
		AppState state = App.get().getState();
		if (state == null || state.getStatusCode() < 0) {
			FLog.log(TAG, action.getName() + ": app not initialized");
			showNotification(action.prepareAutoDownloadFinishedNotification(false));
			return;
		}
		if (!properNetwork(action)) {
			showNotification(mFactory.autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification());
			return;
		}

		showNotification(action.prepareAutoDownloadProgressNotification());
		boolean success = true;
		try {
			action.preRunAction(state);
			PdfDocument[] docs = action.runAction(state);
			if (docs != null) {
				for (PdfDocument doc : docs) {
					if (doc == null)
						continue;
					if (!App.get().abo().hasDocAccess(doc)) {
						FLog.log(TAG, action.getName() + ": no access to " + doc.getId());
						continue;
					}
					if (App.get().getZipDirForDoc(doc).getStatus() == ZipDir.NOT_PRESENT)
						App.get().downloadDoc(doc);
				}
			}
		} catch (Throwable t) {
			FLog.log(TAG, action.getName() + " failed", t);
			success = false;
		}
		NotificationCompat.Builder finished = action.prepareAutoDownloadFinishedNotification(success);
		if (finished != null)
			showNotification(finished);
		else
			notificationManager().cancel(NOTIFICATION_ID);
	}

	private static boolean properNetwork(Action action) {
		if (!Settings.hasNetwork())
			return false;
		if (!action.isAuto() || isMobileNetworkAllowed())
			return true;
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void showNotification(NotificationCompat.Builder builder) {
		if (builder == null)
			return;
		NotificationManager nm = notificationManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, mFactory.autoDownloadNotificationImportance());
			nm.createNotificationChannel(channel);
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
