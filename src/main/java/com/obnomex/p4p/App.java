package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.WebTextCache;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Base of the apps' Application class: configuration (setupConfig), the app state of the last
 * init, the models (purchases, archive), the HTTP layer, downloads and purchases.
 *
 * Init (initApp): loads the main JSON and the places (groups with their issues) from the
 * platform server, checks for a forced update, gets the App-Id, restores the purchases, caches
 * main JSON and places and hands the new AppState to the current activity
 * (onApplicationInitDone) and to "evAppInitDone" listeners. Without network the cached data is
 * used (INIT_OK_CACHED), without cache the init fails (INIT_ERROR_NO_NETWORK).
 */
public abstract class App extends Application implements ZipDownloadCompletedListener,
		AppIdUnregisterTask.AppIdUnregisterTaskListener {

	public static final String TAG = "App";

	/** Posted on the main thread with the AppState when an init finished with a usable state. */
	public static final String EV_APP_INIT_DONE = "evAppInitDone";
	/** Posted when purchases or other access rights changed. */
	public static final String EV_DOC_ACCESS_UPDATED = "evDocAccessUpdated";
	/** Posted with the new SSO id (null after logout). */
	public static final String EV_SSO_ID_CHANGED = "evSsoIdChanged";
	/** Posted with the new App-Id. */
	public static final String EV_APP_ID_CHANGED = "evAppIdChanged";

	/** Settings/storage user when no store account is known. */
	public static final String DEFAULT_USER_ID = "NULL_ACCOUNT_UID";

	public static final String PREF_AUTO_DELETE_OLD_PDFS = "autoDeleteOldPdfs";
	public static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldPdfsDays";
	public static final String PREF_APP_STARTED_BEFORE = "appStartedBefore";
	public static final String PREF_UI_NIGHT_MODE = "uiNightMode";
	public static final String PREF_PUSH_TOKEN = "pushToken";

	/** Config of the analytics event queue (P4PLifeTracker), relative to the base URL. */
	public static final String PATH_ANALYTICS_CONFIG = "/analytics/config";

	/** In-app message service: list of a device's messages and confirmation of a seen one. */
	public static final String PATH_INAPP_MSG_LIST = "/inappmsg/list";
	public static final String PATH_INAPP_MSG_CONFIRM = "/inappmsg/confirm";

	/** Parameter of the main JSON with the store page shown by the forced update dialog. */
	public static final String PARAM_UPDATE_URL = "updateUrl";

	public static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = true;
	public static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 30;
	public static final int MIN_AUTO_DELETE_OLD_PDFS_DAYS = 1;
	public static final int MAX_AUTO_DELETE_OLD_PDFS_DAYS = 365;

	/**
	 * Told when an init of the app finished (on the UI thread).
	 */
	public interface AppInitListener {
		void onApplicationInitDone(AppState state);
	}

	/**
	 * Texts of the app's info pages: the main JSON parameter with the given name holds the page's
	 * URL, the page is loaded through WebTextCache.
	 */
	public class TextAssetManager {
		/**
		 * @return the page's HTML if it is cached; else null, and the page is loaded in the
		 *         background for the next call. Null also when the main JSON has no such page.
		 */
		public String getText(String key) {
			AppState state = getState();
			if (state == null || state.getMainJSON() == null)
				return null;
			String url = state.getMainJSON().getParameter(key);
			if (url == null || url.length() == 0)
				return null;
			return WebTextCache.get().get(url, null);
		}

		/**
		 * Loads the info pages that are not cached yet in the background, so that they can be
		 * shown when first asked for.
		 */
		void preload() {
			for (String key : INFO_PAGE_KEYS)
				getText(key);
		}
	}

	/**
	 * Main JSON parameters with the URLs of the info pages preload() loads; imprint, privacy and
	 * tutorial are cached by MainActivity after its init.
	 */
	public static final String[] INFO_PAGE_KEYS = { "faq", "termsOfUse" };

	private static App smInstance;
	private static final Handler smMainHandler = new Handler(Looper.getMainLooper());

	private volatile AppState mState;
	private InitTask mInitTask;
	/** Fired state waiting for an activity to be shown to. */
	private AppState mPendingInitState;
	private final WeakHashMap<P4PActivity, AppState> mStateDeliveredTo = new WeakHashMap<P4PActivity, AppState>();

	private P4PActivity mCurrActivity;
	private Class<?> mStartActivityClass;
	private boolean mMainActivityInitDone = false;

	private P4PHttp mP4PHttp;
	private P4PInstanceParams mInstanceParams;
	private AboModel mAbo;
	private ArchiveModel mArchive;
	private String mSSUserId;
	private SSO mSSO;
	private P4PTracking mTracking;
	private TextAssetManager mTextAssetManager;
	private boolean mFirstStart;
	private AppState mLastRestoredState;

	public App() {
		super();
	}

	/**
	 * An App working on an existing application's context; its onCreate() has to be called by
	 * the one who builds it.
	 */
	public App(Application application) {
		super();
		attachBaseContext(application);
	}

	public static App get() {
		return smInstance;
	}

	// ---- start

	@Override
	public void onCreate() {
		super.onCreate();
		smInstance = this;

		C.get = setupConfig();
		C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();
		// after setupConfig, which may change the thumbs' default limits
		ThumbsManager.init(getApplicationContext(), getExternalCacheDir());

		mP4PHttp = new P4PHttp();
		mInstanceParams = new P4PInstanceParams(this);
		mTextAssetManager = new TextAssetManager();

		SharedPreferences prefs = getPreferences();
		mFirstStart = !prefs.getBoolean(PREF_APP_STARTED_BEFORE, false);
		if (mFirstStart)
			editPreferences().putBoolean(PREF_APP_STARTED_BEFORE, true).commit();
		if (prefs.contains(PREF_UI_NIGHT_MODE))
			applyNightMode(prefs.getBoolean(PREF_UI_NIGHT_MODE, false));

		// Downloads go to the primary storage when it is there (a push may start the app without
		// any activity); else they stay inactive until an activity's storage check finds it.
		ZipDlManager.initWithPrimaryStorage(getApplicationContext(), P4PStorageManager.get().getPrimaryStorage(false));

		if (isMainProcess())
			loadSS(storeUserId());

		String deviceId = Settings.get() != null ? Settings.get().getUDID() : Settings.getDeviceIdentifier();
		P4PLifeTracker.init(new P4PLifeTracker.InitParams(this, C.get.getBaseUrl() + PATH_ANALYTICS_CONFIG, deviceId)
				.setCustomUserAgent(C.get.getHttpUserAgent()));
	}

	/** The store account's id, which the settings storage is kept under. */
	private static String storeUserId() {
		return PayLib.get() == null ? DEFAULT_USER_ID : PayLib.get().getCurrentUserId();
	}

	/**
	 * Builds the app's configuration; the app creates its Consts here and sets the static
	 * switches of C.
	 */
	protected abstract C setupConfig();

	/**
	 * Called after the settings of a user were loaded.
	 */
	protected void afterInitSettings() {
	}

	/**
	 * Name of the app's main process; the app's state is loaded only there (or in the process
	 * named after the package).
	 */
	protected String getAppMainProcessName() {
		return getPackageName();
	}

	protected boolean isMainProcess() {
		String name = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			name = Application.getProcessName();
		if (name == null) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
			if (procs != null) {
				for (ActivityManager.RunningAppProcessInfo p : procs) {
					if (p.pid == android.os.Process.myPid())
						name = p.processName;
				}
			}
		}
		return name == null || name.equals(getPackageName()) || name.equals(getAppMainProcessName());
	}

	/**
	 * Loads the settings, purchases and archive of the given store user (settings storage),
	 * unless they are loaded already.
	 */
	public synchronized void loadSS(String userId) {
		boolean newSettings = Settings.initForUser(getApplicationContext(), userId);
		if (!newSettings && mAbo != null && userId.equals(mSSUserId))
			return;
		mSSUserId = userId;
		Settings.get().load();
		afterInitSettings();
		P4PCache.get().load();

		String deviceId = Settings.getDeviceIdentifier();
		File abo = new File(getFilesDir(), Settings.genDeviceSpecificFileName(userId, "abomodel"));
		mAbo = new AboModel(abo.getAbsolutePath(), C.get.ABO_STORE_SK(userId + deviceId));
		mAbo.loadData();
		onAboModelLoaded(mAbo);

		File archive = new File(getFilesDir(), Settings.genDeviceSpecificFileName(userId, "archivemodel"));
		mArchive = new ArchiveModel(archive.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(userId + deviceId));
		mArchive.loadData();
		onArchivModelLoaded(mArchive);
	}

	protected void onAboModelLoaded(AboModel abo) {
	}

	protected void onArchivModelLoaded(ArchiveModel model) {
	}

	/**
	 * Called once, from the first onCreate of the app's main activity.
	 */
	protected void initOnMainActivityCreate() {
		if (PayLib.get() == null)
			PayLib.initNoPayments(getApplicationContext());
	}

	public void mainActivityOnCreate(P4PActivity activity) {
		if (mStartActivityClass == null)
			mStartActivityClass = activity.getClass();
		if (!mMainActivityInitDone) {
			mMainActivityInitDone = true;
			initOnMainActivityCreate();
		}
	}

	public void setStartActivityClass(Class<?> startActivityClass) {
		mStartActivityClass = startActivityClass;
	}

	public Class<?> getStartActivityClass() {
		return mStartActivityClass;
	}

	/**
	 * Makes the given zone the process' default, so dates are shown and compared in the zone of
	 * the publisher.
	 */
	protected void overrideTimeZoneWith(String timeZoneId) {
		TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
	}

	public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {
		return new AboProduct.AboDescriptionTexts(getText(R.string.product_singlepurchase),
				getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
				getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
				getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
	}

	// ---- models, services

	public AppState getState() {
		return mState;
	}

	/**
	 * Makes state the current one; the previous state is invalidated.
	 */
	public synchronized void updateState(AppState state) {
		AppState old = mState;
		mState = state;
		if (old != null && old != state)
			old.invalidate();
	}

	public AboModel abo() {
		return mAbo;
	}

	public ArchiveModel archive() {
		return mArchive;
	}

	public P4PHttp p4pHttp() {
		return mP4PHttp;
	}

	public P4PInstanceParams p4pInstanceParams() {
		return mInstanceParams;
	}

	public synchronized SSO sso() {
		if (mSSO == null)
			mSSO = new SSO();
		return mSSO;
	}

	public boolean ssoLoggedIn() {
		return sso().isLoggedIn();
	}

	public synchronized P4PTracking p4pTracking() {
		if (mTracking == null)
			mTracking = new P4PTracking();
		return mTracking;
	}

	public TextAssetManager getTextAssetManager() {
		return mTextAssetManager;
	}

	public static SharedPreferences getPreferences() {
		return get().getSharedPreferences(C.DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	/**
	 * Executor of the platform's background tasks.
	 */
	public static Executor getP4PTaskExecutor() {
		return AsyncTask.THREAD_POOL_EXECUTOR;
	}

	public void postOnUIThread(Runnable r) {
		smMainHandler.post(r);
	}

	// ---- activities

	public P4PActivity getCurrActivity() {
		return mCurrActivity;
	}

	/**
	 * Called by the activities when they come to the front (or leave it, with the one below or
	 * null). A state fired while no activity was shown is handed on now.
	 */
	public void setCurrentActivity(P4PActivity activity) {
		P4PActivity old = mCurrActivity;
		mCurrActivity = activity;
		if (old == null && activity != null)
			onAppActivated();
		else if (old != null && activity == null)
			onAppDeactivated();
		if (activity != null && mPendingInitState != null && mPendingInitState == mState)
			postOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mCurrActivity != null && mPendingInitState != null && mPendingInitState == mState)
						deliverInitState(mCurrActivity, mState);
				}
			});
		// an activity coming to the front starts the init, or gets the fresh state (initApp)
		if (activity != null)
			initApp(false);
	}

	/** The app came to the front. */
	protected void onAppActivated() {
	}

	/** No activity of the app is shown any more. */
	protected void onAppDeactivated() {
	}

	public boolean isAppFirstStart() {
		return mFirstStart;
	}

	public void setUiNightMode(boolean enable) {
		editPreferences().putBoolean(PREF_UI_NIGHT_MODE, enable).commit();
		applyNightMode(enable);
	}

	private void applyNightMode(boolean enable) {
		AppCompatDelegate.setDefaultNightMode(enable ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	// ---- device, version, time

	public boolean AMAZON_KINDLE() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public boolean BLACKBERRY() {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** "3.0.11 (10381)": version name and version code. */
	public String getAppVersionFull() {
		String code;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
		} catch (Throwable t) {
			code = "?";
		}
		return C.get.APP_VERSION + " (" + code + ")";
	}

	public String getDefaultFeedbackEmail() {
		return getString(R.string.defaultFeedbackEmail);
	}

	public long getTimestampMillis() {
		return System.currentTimeMillis();
	}

	public Date getTime() {
		return new Date(getTimestampMillis());
	}

	/** Seconds since 1970. */
	public long getUnixTimestamp() {
		return getTimestampMillis() / 1000L;
	}

	/** Directory of the app's own data files (messages, interactive objects, ...). */
	public File getBaseStorageDir() {
		File dir = getExternalFilesDir(null);
		return dir != null ? dir : getFilesDir();
	}

	/**
	 * Downloads carry the device's ids (UDID, APPID, SSOID) and go over https only when the
	 * platform server is reached over https.
	 */
	public boolean isSecureDownload() {
		return C.get.getBaseUrl().startsWith("https:");
	}

	public void onPushTokenReceived(String token) {
		editPreferences().putString(PREF_PUSH_TOKEN, token).commit();
	}

	// ---- init

	/**
	 * Starts an init of the app unless the current state is still fresh (not older than
	 * C.RE_INIT_INTERVAL_SEC and successful) and force is false. An activity that has not seen
	 * the fresh state yet gets it.
	 *
	 * @return true when an init was started or is running
	 */
	public synchronized boolean initApp(boolean force) {
		if (mInitTask != null)
			return true;
		AppState state = mState;
		if (!force && state != null && state.isValid() && state.getStatusCode() > 0
				&& state.timeSinceInit() >= 0 && state.timeSinceInit() < C.get.RE_INIT_INTERVAL_SEC * 1000L) {
			P4PActivity activity = mCurrActivity;
			if (activity != null && mStateDeliveredTo.get(activity) != state && mPendingInitState == null
					&& (state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED)) {
				mStateDeliveredTo.put(activity, state);
				activity.postApplicationInitDone(state);
			}
			return false;
		}
		mInitTask = new InitTask();
		mInitTask.executeOnP4PExecutor();
		return true;
	}

	private class InitTask extends P4PAsyncTask<Void, Void, AppState> {
		@Override
		protected AppState doInBackground(Void... voids) {
			try {
				return runInit();
			} catch (Throwable t) {
				t.printStackTrace();
				return new AppState(AppState.INIT_ERROR);
			}
		}

		@Override
		protected void onPostExecute(AppState state) {
			synchronized (App.this) {
				mInitTask = null;
			}
			updateState(state);
			fireAppInit();
		}
	}

	/**
	 * The init itself (background thread).
	 */
	protected AppState runInit() {
		Settings.get().setLastAppInitTaskDate();
		String country = Settings.get().getCountryCode();

		if (!Settings.hasNetwork())
			return cachedStateOr(AppState.INIT_ERROR_NO_NETWORK);

		Platform.PlatformResult<MainJSON> mainJson = Platform.mainJson();
		if (!mainJson.comStatus)
			return cachedStateOr(mainJson.httpCode < 0 ? AppState.INIT_ERROR_NO_NETWORK : AppState.INIT_ERROR);

		AppState state = new AppState(AppState.INIT_OK);
		state.setMainJSON(mainJson.result);

		if (new ForcedUpdateCheck(mainJson.result).forceUpdate(C.get.APP_VERSION)) {
			state.setStatusCode(AppState.FORCED_UPDATE);
			return state;
		}

		Platform.PlatformResult<PdfPlaces> places = Platform.pdfPlaces(country);
		if (!places.comStatus)
			return cachedStateOr(places.httpCode < 0 ? AppState.INIT_ERROR_NO_NETWORK : AppState.INIT_ERROR);
		state.setPdfPlaces(places.result);

		P4PCache cache = cache(country);
		cache.put(mainJson.result);
		cache.put(places.result);
		if (C.USES_P4P_ADVERTS) {
			Platform.PlatformResult<Advertisements> adverts = Platform.adverts(country);
			if (adverts.comStatus) {
				state.setAdverts(adverts.result);
				cache.put(adverts.result);
			}
		}
		cache.putPdfPlacesUpdate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getTime()));
		cache.save();

		// the state is current from here on: purchases are restored against its places
		if (C.USE_APPID) {
			Platform.AppIdGetResult appId = appIdGet(false);
			state.appIdGetResult = appId;
			if (appId != null && !appId.isComplete) {
				state.setStatusCode(AppState.INIT_OK_OLD_APPID_REQUESTED);
			} else if (appId != null) {
				restoreAbosFromList(appId.appIdPayments, state, abo(), archive(), false, true);
			}
		} else {
			restoreAbos(state, abo(), archive(), true, true);
		}
		if (state.getStatusCode() == AppState.INIT_OK)
			abo().checkPrintAbos(state);

		state = setupRegionals(state);
		state = processPdfPlaces(state);
		return state;
	}

	private P4PCache cache(String country) {
		P4PCache cache = P4PCache.get();
		if (!cache.isLoaded(country)) {
			cache = P4PCache.get();
			cache.load();
		}
		return cache;
	}

	/**
	 * A state made from the cached main JSON and places (INIT_OK_CACHED), or a state with the
	 * given error code when nothing is cached.
	 */
	protected AppState cachedStateOr(int errorCode) {
		P4PCache cache = cache(Settings.get().getCountryCode());
		MainJSON mainJson = cache.getMainJson();
		PdfPlaces places = cache.getPdfPlaces();
		if (mainJson == null || places == null)
			return new AppState(errorCode);
		AppState state = new AppState(AppState.INIT_OK_CACHED, true);
		state.setMainJSON(mainJson);
		state.setPdfPlaces(places);
		state = setupRegionals(state);
		state = processPdfPlaces(state);
		return state;
	}

	/**
	 * Lets the app pick its regional groups from the new state's places.
	 */
	public AppState setupRegionals(AppState state) {
		return state;
	}

	/**
	 * Lets the app work on the new state's places (start page documents, clean-ups).
	 */
	public AppState processPdfPlaces(AppState state) {
		return state;
	}

	/**
	 * Hands the current state to the current activity according to its status; without an
	 * activity it waits for the next one. Successful states are also posted as "evAppInitDone".
	 */
	public void fireAppInit() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			postOnUIThread(new Runnable() {
				@Override
				public void run() {
					fireAppInit();
				}
			});
			return;
		}
		final AppState state = mState;
		if (state == null)
			return;
		int status = state.getStatusCode();
		if (status == AppState.INIT_OK || status == AppState.INIT_OK_CACHED) {
			initCloud();
			EV.post(EV_APP_INIT_DONE, state);
			mTextAssetManager.preload();
			startInappMessages(state);
		}
		P4PActivity activity = mCurrActivity;
		if (activity == null) {
			mPendingInitState = state;
			return;
		}
		deliverInitState(activity, state);
	}

	/**
	 * After an init with fresh data (not a restored state) the in-app message service is set up
	 * anew and loads the messages; new ones are shown by the current activity
	 * (layoutShowNewInappMessages).
	 */
	private void startInappMessages(AppState state) {
		if (!state.shouldShowNewInAppMessages())
			return;
		InappMsgService.init(C.get.getBaseUrl() + PATH_INAPP_MSG_LIST, C.get.getBaseUrl() + PATH_INAPP_MSG_CONFIRM, 0);
		InappMsgService.get().loadPendingMessagesAtStartup();
	}

	/**
	 * Lets the activity handle the state according to its status (main thread).
	 */
	private void deliverInitState(P4PActivity activity, AppState state) {
		mPendingInitState = null;
		switch (state.getStatusCode()) {
			case AppState.INIT_OK:
				mStateDeliveredTo.put(activity, state);
				activity.postApplicationInitDone(state);
				break;
			case AppState.INIT_OK_CACHED:
				mStateDeliveredTo.put(activity, state);
				activity.handleINIT_OK_CACHED();
				activity.postApplicationInitDone(state);
				break;
			case AppState.INIT_OK_OLD_APPID_REQUESTED:
				appIdGetOldIdFromUserOrUnregister(state.appIdGetResult == null ? null : state.appIdGetResult.appId);
				break;
			case AppState.FORCED_UPDATE:
				activity.launchForcedUpdateDialog(getString(R.string.forcedUpdateTitle),
						getString(R.string.forcedUpdateMessage), getUpdateUrl(state));
				break;
			case AppState.INIT_ERROR_NO_NETWORK:
				activity.handleINIT_ERROR_NO_NETWORK();
				break;
			case AppState.INIT_ERROR_AMAZON_ENV_MISSING:
				activity.handleINIT_ERROR_AMAZON_ENV_MISSING();
				break;
			default:
				activity.handleINIT_ERROR();
				break;
		}
	}

	/** The store page of the app: main JSON parameter "updateUrl", else the market link. */
	private String getUpdateUrl(AppState state) {
		String url = state.getMainJSON() == null ? null : state.getMainJSON().getParameter(PARAM_UPDATE_URL);
		if (url == null || url.length() == 0)
			url = "market://details?id=" + getPackageName();
		return url;
	}

	// ---- App-Id

	/**
	 * Asks the platform for this device's App-Id (network, call off the main thread). A complete
	 * answer's App-Id is stored; with restorePayments its purchases are restored too.
	 *
	 * @return the answer, null when the platform could not be asked
	 */
	public Platform.AppIdGetResult appIdGet(boolean restorePayments) {
		Platform.PlatformResult<Platform.AppIdGetResult> res = Platform.appIdGet(Settings.get().getUDID(), Settings.get().getAppId());
		if (!res.comStatus || res.result == null || !res.result.status)
			return null;
		if (res.result.isComplete) {
			Settings.get().setAppId(res.result.appId);
			if (restorePayments && getState() != null)
				restoreAbosFromList(res.result.appIdPayments, getState(), abo(), archive(), false, true);
		}
		return res.result;
	}

	/**
	 * The platform knows another App-Id (appId) for this device than the stored one. Base
	 * behaviour: the device leaves the stored App-Id, then the init goes on
	 * (appIdUnregisterCompleted).
	 */
	public synchronized void appIdGetOldIdFromUserOrUnregister(String appId) {
		if (getCurrActivity() != null)
			getCurrActivity().showBlockingProgressDialog();
		new AppIdUnregisterTask(Settings.get().getAppId(), this).execute((Void) null);
	}

	@Override
	public void appIdUnregisterCompleted(boolean success) {
		if (getCurrActivity() != null)
			getCurrActivity().hideBlockingProgressDialog();
		if (getState() != null && getState().getStatusCode() == AppState.INIT_OK_OLD_APPID_REQUESTED) {
			getState().setStatusCode(AppState.INIT_OK);
			fireAppInit();
		}
	}

	public void fireOnAppIdChanged(String newAppId, String oldAppId) {
		C.get.clearUDID_Dependent();
		EV.post(EV_APP_ID_CHANGED, newAppId);
	}

	/**
	 * The user logged in or out: the purchases are restored for the new SSO id in the background
	 * ("evSsoStateChanged" is posted by SSO itself).
	 */
	public void fireOnSsoIdChanged(String ssoId) {
		EV.post(EV_SSO_ID_CHANGED, ssoId);
		initCloud();
		final AppState state = getState();
		if (state == null || abo() == null)
			return;
		getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				restoreAbos(state, abo(), archive(), true, true);
			}
		});
	}

	/**
	 * Opens the cloud (bookmarks, last read pages) of the signed-in user, else of the device's
	 * App-Id; it loads what the device keeps and synchronizes with the server.
	 */
	protected void initCloud() {
		if (!C.USES_CLOUD)
			return;
		String owner = Settings.get().getP4PSsoId();
		if (owner == null || owner.length() == 0)
			owner = Settings.get().getAppId();
		if (owner != null && owner.length() > 0)
			CloudManager.init(this, owner);
	}

	// ---- access rights

	public void fireDocAccessUpdated() {
		EV.post(EV_DOC_ACCESS_UPDATED, null);
	}

	/**
	 * Products that give access to doc, as reported with tracking events.
	 */
	public String[] getProductsForTracking(PdfDocument doc) {
		return abo().getDocAccessProducts(doc);
	}

	/**
	 * The trial offer is hidden while the user has a valid subscription.
	 */
	public boolean shouldHideProbeAbo() {
		return abo() != null && !abo().getAllValidAbos(getTime()).isEmpty();
	}

	/**
	 * Restores the purchases the platform keeps for this device, App-Id and SSO user (network,
	 * call off the main thread). Without forceRestore a state is restored only once.
	 */
	public synchronized boolean restoreAbos(AppState state, AboModel abo, ArchiveModel archive, boolean forceRestore, boolean silentRestore) {
		if (state == null || abo == null)
			return false;
		if (!forceRestore && state == mLastRestoredState)
			return true;
		Platform.PlatformResult<List<Platform.PaymentsResult>> res = Platform.paymentsList();
		if (!res.comStatus) {
			if (!silentRestore)
				toast(R.string.abo_restore_failed);
			return false;
		}
		return restoreAbosFromList(res.result, state, abo, archive, !silentRestore, forceRestore);
	}

	/**
	 * Replaces the confirmed purchases by the given list from the platform (unconfirmed local
	 * ones stay), saves them and posts "evDocAccessUpdated". Entries of groups the state does not
	 * know are skipped. With resetPlaces the archive's merged lists are rebuilt.
	 */
	public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> stored, AppState state, AboModel aboModel,
			ArchiveModel archModel, boolean notifyUser, boolean resetPlaces) {
		if (state == null || state.getPdfPlaces() == null || aboModel == null)
			return false;
		PdfPlaces places = state.getPdfPlaces();
		aboModel.clearAbos();
		aboModel.clearSingleDocs();
		for (Platform.PaymentsResult p : stored) {
			PdfGroup group = places.findGroupById(p.groupId);
			if (group == null)
				group = places.findEolGroupById(p.groupId);
			if (group == null || p.productId == null)
				continue;
			String transactionId = p.transactionId != null ? p.transactionId : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p.productId;
			if (Platform.PaymentsResult.TYPE_SINGLE.equals(p.type)) {
				PdfDocument doc = places.findDocumentById(p.issueId);
				if (doc != null)
					aboModel.restoreSinglePurchase(doc, p.productId, transactionId, null, null);
				else if (p.issueId >= 0 && p.startDate != null)
					aboModel.restoreSinglePurchase(group, p.issueId, p.startDate, p.productId, transactionId, null, null);
			} else if (Platform.PaymentsResult.TYPE_PRINT_ABO.equals(p.type)) {
				if (p.aboCode != null && p.postalCode != null && group.getLatestDoc() != null
						&& aboModel.getPrintAboByProduct(Platform.genPrintAboProductId(p.aboCode, p.postalCode, group.getParentGroupIdOrSelfId())) == null)
					aboModel.restorePrintAbo(group, p.aboCode, p.postalCode, getTime());
			} else if (p.startDate != null) {
				aboModel.restoreAbo(group, p.productId, p.days, p.startDate,
						p.endDate != null ? p.endDate : AboModel.AUTO_ABO_END_DATE, transactionId, null, null);
			}
		}
		aboModel.save();
		if (resetPlaces && archModel != null)
			archModel.destroyAllCache();
		mLastRestoredState = state;
		fireDocAccessUpdated();
		if (notifyUser)
			toast(R.string.abo_restore_comlpeted);
		return true;
	}

	/**
	 * Takes over what a redeemed coupon gives (product id C.COUPON_PRODUCT_PREFFIX + code).
	 */
	public synchronized void processCouponResult(Vector<Platform.CouponRedeemResult> results) {
		AppState state = getState();
		if (state == null || state.getPdfPlaces() == null)
			return;
		PdfPlaces places = state.getPdfPlaces();
		for (Platform.CouponRedeemResult r : results) {
			PdfGroup group = places.findGroupById(r.groupId);
			if (Platform.PaymentsResult.TYPE_SINGLE.equals(r.type)) {
				PdfDocument doc = places.findDocumentById(r.issueId);
				if (doc != null)
					abo().restoreSinglePurchase(doc, r.productId, r.productId, null, null);
			} else if (group != null) {
				Date start = r.startDate != null ? r.startDate : getTime();
				Date end = r.endDate != null ? r.endDate : new Date(start.getTime() + r.days * 24L * 60 * 60 * 1000);
				abo().restoreAbo(group, r.productId, r.days, start, end, r.productId, null, null);
			}
		}
		abo().save();
		fireDocAccessUpdated();
	}

	/**
	 * Takes over the trial subscription the platform granted.
	 *
	 * @param doc an issue of the trial's group (its latest), may be null
	 */
	public void finalizeProbeAboSuccess(PdfDocument doc, Platform.ProbeAboResult probeAbo, boolean notifyUser) {
		if (probeAbo == null || !probeAbo.status)
			return;
		PdfGroup group = doc != null ? doc.getGroup() : null;
		if (group == null && getState() != null && getState().getPdfPlaces() != null)
			group = getState().getPdfPlaces().findGroupById(probeAbo.groupId);
		if (group == null)
			return;
		Date start = probeAbo.startDate != null ? probeAbo.startDate : getTime();
		Date end = probeAbo.endDate != null ? probeAbo.endDate : new Date(start.getTime() + probeAbo.days * 24L * 60 * 60 * 1000);
		String transactionId = probeAbo.transactionId != null ? probeAbo.transactionId : probeAbo.productId;
		abo().restoreAbo(group, probeAbo.productId, probeAbo.days, start, end, transactionId, null, null);
		abo().save();
		fireDocAccessUpdated();
		if (notifyUser)
			toast(R.string.probeAboActivated);
	}

	// ---- purchases

	/**
	 * Starts the store purchase of skuItem; the tag is kept as pending purchase until the store
	 * answers. Without a store the listener gets a failure at once.
	 */
	public void purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener listener, AboProduct product,
			SkuItem skuItem, PurchaseTag tag) {
		PayLib lib = PayLib.get();
		if (lib == null || skuItem == null) {
			if (listener != null)
				listener.payLibPurchaseResult(product.getProductId(), skuItem, false, tag);
			return;
		}
		abo().addPending(tag);
		lib.purchaseItem(activity, listener, skuItem, tag);
	}

	/**
	 * Records a purchase the store reported as successful and reports it to the platform (in the
	 * background when called on the main thread).
	 *
	 * @return false when product or issue are unknown, the purchase could not be stored or (when
	 *         reported synchronously) the platform did not confirm it
	 */
	public boolean finalizePurchaseSuccess(PurchaseTag tag, String transactionId, boolean notifyUser) {
		AboProduct product = tag.getAboProduct();
		PdfDocument doc = tag.getDoc();
		if (product == null || doc == null)
			return false;
		final AboModel.Item item;
		Date start, end;
		if (product.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {
			item = abo().addSinglePurchase(doc, product, transactionId, tag.getGooglePlayToken(), product.getProductId(), null, null);
			start = doc.getReleaseDateFull();
			end = null;
		} else {
			AboModel.BuyDates dates = AboModel.calcDateAndDays(product, getTime(), doc);
			item = abo().addAbo(doc.getGroup(), product, dates.START_DATE, dates.END_DATE, transactionId,
					tag.getGooglePlayToken(), product.getProductId(), null, null);
			start = dates.START_DATE;
			end = dates.END_DATE;
		}
		if (item == null)
			return false;
		abo().removePending(tag);
		p4pTracking().trackPurchase(product.getProductId(), product.getPrice(), doc.getId(), doc.getGroupId(), start, end,
				new P4PTracking.PurchaseJson(transactionId));

		boolean ret = true;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			getP4PTaskExecutor().execute(new Runnable() {
				@Override
				public void run() {
					runP2PSync(item);
					abo().save();
					fireDocAccessUpdated();
				}
			});
		} else {
			ret = runP2PSync(item);
			abo().save();
		}
		fireDocAccessUpdated();
		if (notifyUser)
			toast(R.string.purchaseCompleted);
		return ret;
	}

	/**
	 * Reports a purchase that the platform has not confirmed yet (network, call off the main
	 * thread). An unverified purchase is dropped again by the item.
	 *
	 * @return true when the platform confirmed it
	 */
	public boolean runP2PSync(AboModel.Item item) {
		if (item instanceof AboModel.PrintAboItem) {
			item.confirmSync();
			return true;
		}
		int issueId = item instanceof AboModel.DocItem ? ((AboModel.DocItem) item).getIssueId() : -1;
		String mode = getState() != null && getState().getMainJSON() != null ? getState().getMainJSON().getPaymentsBuy() : "";
		Platform.PlatformResult<Platform.PaymentsBuyResult> res = Platform.paymentsBuy(item.getProductId(), 1, item.getGroupId(),
				issueId, item.getStartDate(), item.getTransactionId(), mode, item.getGooglePlayToken(),
				item.getOriginalStoreProduct(), item.getPriceAmount(), item.getPriceCurrency());
		if (!res.comStatus || res.result == null)
			return false;
		if (item instanceof AboModel.DocItem)
			((AboModel.DocItem) item).confirmSync(res.result);
		else if (item instanceof AboModel.AboItem)
			((AboModel.AboItem) item).confirmSync(res.result);
		return res.result.verified();
	}

	/**
	 * Takes over the purchases the store still knows, then removes downloaded issues the user has
	 * no access to any more (background thread).
	 */
	public void restoreManagedItemsFromStoreAndPurgeInaccesibleContent() {
		PayLib lib = PayLib.get();
		if (lib == null || !lib.restoreManagedItems(new PayLib.PayLibRestoreListener() {
			@Override
			public void payLibItemRestored(String originItemId, String convertedSku, Object tag, String price,
					String priceCurrencyCode, String transactionId) {
				restoreStoreItem(convertedSku, transactionId);
			}

			@Override
			public void payLibSubscriptionPeriodRestored(String originItemId, String convertedSku, Object tag, String price,
					Date purchaseDate, Date expiryDate, String priceCurrencyCode, String transactionId) {
				restoreStoreSubscription(originItemId, convertedSku, purchaseDate, expiryDate, transactionId);
			}

			@Override
			public void payLibRestoreFinished(boolean status, int restoredItemsCount) {
				abo().save();
				purgeInaccessibleContent();
				fireDocAccessUpdated();
			}

			@Override
			public void onRestoreError() {
			}
		}, null)) {
			purgeInaccessibleContent();
		}
	}

	private void restoreStoreItem(String sku, String transactionId) {
		AppState state = getState();
		if (state == null || state.getPdfPlaces() == null || sku == null)
			return;
		AboProduct product = state.getPdfPlaces().findAboProduct(sku);
		if (product == null)
			return;
		if (product.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {
			PdfDocument doc = product.getDocument();
			if (doc != null)
				abo().restoreSinglePurchase(doc, product, transactionId, null, sku);
		} else if (product.getGroup() != null && product.getGroup().getLatestDoc() != null) {
			AboModel.BuyDates dates = AboModel.calcDateAndDays(product, getTime(), product.getGroup().getLatestDoc());
			abo().restoreAbo(product.getGroup(), product, dates.START_DATE, dates.END_DATE, transactionId, null, sku);
		}
	}

	/**
	 * One period of a store subscription: from purchaseDate to expiryDate (without one, to the
	 * end of the product's current period).
	 */
	private void restoreStoreSubscription(String sku, String otherSku, Date purchaseDate, Date expiryDate, String transactionId) {
		AppState state = getState();
		if (state == null || state.getPdfPlaces() == null || purchaseDate == null)
			return;
		AboProduct product = sku == null ? null : state.getPdfPlaces().findAboProduct(sku);
		if (product == null && otherSku != null)
			product = state.getPdfPlaces().findAboProduct(otherSku);
		if (product == null || product.getGroup() == null)
			return;
		Date end = expiryDate != null ? expiryDate : AboModel.calcEndDate(product, purchaseDate, getTime());
		if (end == null)
			end = AboModel.AUTO_ABO_END_DATE;
		abo().restoreAbo(product.getGroup(), product, purchaseDate, end, transactionId, null, product.getProductId());
	}

	/**
	 * Removes downloaded issues the user may no longer read.
	 */
	protected void purgeInaccessibleContent() {
		List<PdfDocument> purge = new ArrayList<PdfDocument>();
		for (PdfDocument doc : new ArrayList<PdfDocument>(archive().getDocuments())) {
			if (doc.getGroup() != null && !abo().hasDocAccess(doc))
				purge.add(doc);
		}
		if (purge.isEmpty())
			return;
		archive().removeDocuments(purge);
		for (PdfDocument doc : purge) {
			ZipDir dir = getZipDirForDoc(doc);
			if (dir != null)
				dir.delete();
		}
	}

	// ---- downloads

	/**
	 * Folder (zip download) of the whole issue, named after its id.
	 */
	public ZipDir getZipDirForDoc(PdfDocument doc) {
		ZipDir dir;
		if (doc.isOnAkamai() && doc.getAkamaiZipUrl() != null)
			dir = ZipDlManager.get().getZipDir(Integer.toString(doc.getId()),
					new String[] { doc.getZipUrl(), doc.getAkamaiZipUrl() }, doc.getCoverVersion(), doc.getPdfSize());
		else
			dir = ZipDlManager.get().getZipDir(Integer.toString(doc.getId()), doc.getZipUrl(), doc.getCoverVersion(), doc.getPdfSize());
		if (dir != null)
			dir.setSecureDownload(isSecureDownload());
		return dir;
	}

	/**
	 * Folder (zip download) of the issue's preview pages, "&lt;id&gt;.preview.zip".
	 */
	public ZipDir getPreviewZipDirForDoc(PdfDocument doc) {
		ZipDir dir = ZipDlManager.get().getZipDir(doc.getId() + ".preview.zip", doc.getPreviewZipUrl(), doc.getCoverVersion(),
				doc.getPreviewSize());
		if (dir != null)
			dir.setSecureDownload(isSecureDownload());
		return dir;
	}

	/**
	 * Puts the issue into the archive and starts (or queues) its download.
	 *
	 * @return false when the download could not be started
	 */
	public boolean downloadDoc(PdfDocument doc) {
		ZipDir dir = getZipDirForDoc(doc);
		if (dir == null)
			return false;
		archive().addDocument(doc, true);
		archive().save();
		ZipDownload dl = dir.download(false);
		dl.addDownloadCompletedListener(this);
		return dl.startDownload();
	}

	@Override
	public void onZipDownloadCompleted(ZipDownload zipDownload) {
	}

	// ---- settings of the app

	public boolean oldIssuesAutoDeleteEnabled() {
		return getPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
	}

	public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
		editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS, enabled).commit();
	}

	public int getOldIssuesAutoDeleteDays() {
		return getPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
	}

	/**
	 * @return the stored value, kept within 1..365 days
	 */
	public int setOldIssuesAutoDeleteDays(int days) {
		days = Math.max(MIN_AUTO_DELETE_OLD_PDFS_DAYS, Math.min(MAX_AUTO_DELETE_OLD_PDFS_DAYS, days));
		editPreferences().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, days).commit();
		return days;
	}

	private void toast(final int resId) {
		postOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(App.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
