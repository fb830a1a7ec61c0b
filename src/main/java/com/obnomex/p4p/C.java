package com.obnomex.p4p;

import android.os.Build;
import android.util.DisplayMetrics;

import com.obnomex.p4p.model.AboProduct;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Configuration of the running app: the values the app's Consts hands over in setupConfig() plus
 * the process-wide switches (static fields) the app sets there. The instance built by
 * App.setupConfig() is reachable as {@link #get}.
 */
public class C {

	/**
	 * The app's configuration, set by App once setupConfig() has built it.
	 */
	public static C get;

	// ---- process-wide switches, set by the app in setupConfig()

	/** The app works with an App-Id (device group id of the platform). */
	public static boolean USE_APPID = false;
	public static boolean USES_P4P_ADVERTS = false;
	public static boolean USES_P4P_BUNDLE_PRODUCTS = false;
	public static boolean USES_P4P_CATEGORIES = false;
	/** Issues flagged for it are downloaded and read page by page. */
	public static boolean USES_PAGE_BY_PAGE_PDF = false;
	public static boolean USES_CLOUD = false;
	public static boolean USES_CLOUD_BOOKMARKS = false;
	/** The reader resumes at the page last read on this device. */
	public static boolean USES_LOCAL_LAST_READ_PAGE = true;

	/** Layout of the hello message dialog, 0 = no hello message dialog. */
	public static int HELLO_MESSAGE_DIALOG_LAYOUT = 0;
	/** Layout of the in-app message dialog, 0 = no in-app message dialog. */
	public static int INAPP_MESSAGE_DIALOG_LAYOUT = 0;
	/** View the hello message fragment is put into, 0 = shown as floating dialog. */
	public static int HELLO_MESSAGE_CONTAINER_ID = 0;
	/** View the in-app message fragment is put into, 0 = shown as floating dialog. */
	public static int INAPP_MESSAGE_CONTAINER_ID = 0;
	public static int INAPP_MESSAGE_MAX_HISTORY_SIZE = 20;

	/** Release build: no debugging aids. */
	public static boolean IS_LIVE_BUILD = true;

	public enum HOCKEY_APPID {
		LIVE, TEST
	}

	/** Crash/log reporting target; FLog reports only for LIVE. */
	public static HOCKEY_APPID HOCKEY_APPID_SETTING = IS_LIVE_BUILD ? HOCKEY_APPID.LIVE : HOCKEY_APPID.TEST;

	/** Name of the app's default shared preferences file. */
	public static final String DEFAULT_PREFERENCES = "p4pPreferences";

	public static final SimpleDateFormat SDF_dd_dot_MM_dot_yyyy = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

	/** Date part of single purchase SKUs, see AboProduct.SINGLE_PURCHASE_SKU_DATE_FORMAT. */
	public static final String SINGLE_PURCHASE_DATE_FORMAT_PATTERN = "dd-MM-yyyy";

	/** Texts of the product descriptions; set by App from getAboDescriptionTexts(). */
	public static AboProduct.AboDescriptionTexts ABO_PRODUCT_DESC_TEXTS;

	/**
	 * Purchases grant access only after the platform has confirmed them (payments/buy).
	 */
	public static boolean usesPaymentValidation() {
		return USE_APPID;
	}

	// ---- values of the app

	public final String BUNDLE_ID;
	public final String APP_VERSION;
	public final String APP_NAME;
	public final String SETTINGS_SK;
	public final String HTTP_USERNAME;
	public final String HTTP_PASSWORD;
	public final String STA_BASE_URL;
	public final String PROD_BASE_URL;
	public final int RE_INIT_INTERVAL_SEC;
	public final String PRINT_ABO_DE_URL;
	public final String PRINT_ABO_CH_URL;
	public final String ABO_STORE_SK;
	public final String ARCHIVE_STORE_SK;
	public final String PRIMARY_JSON_DATE_FORMAT;
	public final String COUPON_PRODUCT_PREFFIX;
	public final String PRINTABO_PRODUCT_PREFFIX;
	public final String RESTORED_ABO_TRANSACTION_PREFFIX;
	/** Path of the main JSON, relative to the base URL. */
	public final String MAIN_JSON_PATH;

	public String FREE_ISSUE_PRODUCT_PREFFIX = "free-";
	/** A print subscription is checked again after this time ... */
	public long PRINT_ABO_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;
	/** ... and stays valid without a successful check for this time. */
	public long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS = 14L * 24 * 60 * 60 * 1000;

	/** Sender id of the push service, null = no push. */
	public String PUSH_SENDER_ID = null;
	/** Shown as newsstand app. */
	public boolean NEWSSTAND = false;

	private String mCompanyAppId;
	private String mHttpUserAgent;

	public C(String bundleId, String appVersion, String appName, String settingsSK, String httpUsername,
			String httpPassword, String staBaseUrl, String prodBaseUrl, int reInitIntervalSec,
			String printAboDeUrl, String printAboChUrl, String aboStoreSK, String archiveStoreSK,
			String primaryJsonDateFormat, String couponProductPreffix, String printAboProductPreffix,
			String restoredAboTransactionPreffix, String mainJsonPath) {
		BUNDLE_ID = bundleId;
		APP_VERSION = appVersion;
		APP_NAME = appName;
		SETTINGS_SK = settingsSK;
		HTTP_USERNAME = httpUsername;
		HTTP_PASSWORD = httpPassword;
		STA_BASE_URL = staBaseUrl;
		PROD_BASE_URL = prodBaseUrl;
		RE_INIT_INTERVAL_SEC = reInitIntervalSec;
		PRINT_ABO_DE_URL = printAboDeUrl;
		PRINT_ABO_CH_URL = printAboChUrl;
		ABO_STORE_SK = aboStoreSK;
		ARCHIVE_STORE_SK = archiveStoreSK;
		PRIMARY_JSON_DATE_FORMAT = primaryJsonDateFormat;
		COUPON_PRODUCT_PREFFIX = couponProductPreffix;
		PRINTABO_PRODUCT_PREFFIX = printAboProductPreffix;
		RESTORED_ABO_TRANSACTION_PREFFIX = restoredAboTransactionPreffix;
		MAIN_JSON_PATH = (mainJsonPath == null || mainJsonPath.length() == 0) ? "main.json" : mainJsonPath;
	}

	/**
	 * Base URL of the platform server without a trailing '/': the production URL in a live
	 * build, the staging URL otherwise.
	 */
	public String getBaseUrl() {
		String url = IS_LIVE_BUILD ? PROD_BASE_URL : STA_BASE_URL;
		if (url == null || url.length() == 0)
			url = IS_LIVE_BUILD ? STA_BASE_URL : PROD_BASE_URL;
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/**
	 * The platform's id of this app (client id); the bundle id when none is set.
	 */
	public void setCompanyAppId(String companyAppId) {
		mCompanyAppId = companyAppId;
	}

	public String getCompanyAppId() {
		return mCompanyAppId != null ? mCompanyAppId : BUNDLE_ID;
	}

	public String getApplicationId() {
		return getCompanyAppId();
	}

	/** E.g. "14" for Android 14. */
	public String getAndroidOsVersion() {
		return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	}

	/** E.g. "Google Pixel 7". */
	public String getAndroidHardwareName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getOsName() {
		return App.get() != null && App.get().AMAZON_KINDLE() ? "Kindle" : "Android";
	}

	/** "<width>x<height>;<dpi>" of the default display. */
	public String getScreenProps() {
		DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels + ";" + dm.densityDpi;
	}

	/**
	 * "<app name>/<version> (<os> <os version>; <device>; <udid>)"; built once per UDID, see
	 * clearUDID_Dependent().
	 */
	public synchronized String getHttpUserAgent() {
		if (mHttpUserAgent == null) {
			String udid = Settings.get() != null ? Settings.get().getUDID() : "";
			mHttpUserAgent = APP_NAME + "/" + APP_VERSION + " (" + getOsName() + " " + getAndroidOsVersion() + "; "
					+ getAndroidHardwareName() + "; " + udid + ")";
		}
		return mHttpUserAgent;
	}

	/**
	 * Forgets values built from the UDID; called when the settings of another user are loaded.
	 */
	public synchronized void clearUDID_Dependent() {
		mHttpUserAgent = null;
	}

	/**
	 * Key of the encrypted settings storage of the given user/device.
	 */
	public byte[] SS_SETTINGS_SK(String salt) {
		return (SETTINGS_SK + salt).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Key of an archive storage for the given salt.
	 */
	public byte[] ARCHIVE_STORE_SK(String salt) {
		return (ARCHIVE_STORE_SK + salt).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Key of the purchases storage for the given salt.
	 */
	public byte[] ABO_STORE_SK(String salt) {
		return (ABO_STORE_SK + salt).getBytes(StandardCharsets.UTF_8);
	}
}
