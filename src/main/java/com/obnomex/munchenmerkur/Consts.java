package com.obnomex.munchenmerkur;

/**
 * Fixed values of this app, handed to the platform library's C in MMApp.setupConfig().
 *
 * The platform server's base URL (STA_BASE_URL, PROD_BASE_URL) is a setting: {@link #BASE_URL}
 * when set, else the system property "p4p.baseUrl", else a loopback address. It is read in
 * create(), so it must be set before the application is created. The Weekli widget's key is a
 * setting too: the system property "weekli.apiKey", else none (then the widget stays hidden).
 */
public class Consts {

	/** Base URL of the platform server; overrides the system property when not null. */
	public static String BASE_URL = null;
	public static final String BASE_URL_PROPERTY = "p4p.baseUrl";
	public static final String DEFAULT_BASE_URL = "http://localhost:8765";
	public static final String WEEKLI_API_KEY_PROPERTY = "weekli.apiKey";

	public static Consts get;

	public static void create() {
		get = new Consts();
	}

	public final String STA_BASE_URL;
	public final String PROD_BASE_URL;

	public final String BUNDLE_ID = BuildConfig.APPLICATION_ID;
	public final String APPLICATION_ID = BuildConfig.APPLICATION_ID;
	public final String APP_VERSION = BuildConfig.VERSION_NAME;
	public final String APP_NAME = "E-Paper";

	/** Salts of the keys of the encrypted storages (settings, purchases, archive). */
	public final String SETTINGS_SK = "mmSettings.";
	public final String ABO_STORE_SK = "mmAbo.";
	public final String ARCHIVE_STORE_SK = "mmArchive.";

	/** HTTP digest login of the platform server. */
	public final String HTTP_USERNAME = "p4papp";
	public final String HTTP_PASSWORD = "";

	/** After this time in the background the app loads its data again. */
	public final int RE_INIT_INTERVAL_SEC = 30 * 60;

	public final String PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final String COUPON_PRODUCT_PREFFIX = "coupon.";
	public final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";
	public final String RESTORED_ABO_TRANSACTION_PREFFIX = "restored.";
	/** Path of the main JSON, relative to the base URL. */
	public final String MAIN_JSON_PATH = "main.json";

	/** No store key or push sender is available here: purchases stay unverified. */
	public final String PLAYK = "";
	public final String GOOGLE_PUSH_SENDER_ID = "";
	public final String WEEKLI_API_KEY = System.getProperty(WEEKLI_API_KEY_PROPERTY, "");

	private Consts() {
		String base = BASE_URL != null ? BASE_URL : System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
		STA_BASE_URL = base;
		PROD_BASE_URL = base;
	}
}
