package com.obnomex.pdftest;

/**
 * Fixed values of the test reader app, handed to the platform library's C in
 * PdfTestApp.setupConfig().
 *
 * The platform server's base URL (STA_BASE_URL, PROD_BASE_URL) is a setting: {@link #BASE_URL}
 * when set, else the system property "p4p.baseUrl", else a loopback address. It is read in
 * create(), so it must be set before the application is created.
 */
public class Consts {

	/** Base URL of the platform server; overrides the system property when not null. */
	public static String BASE_URL = null;
	public static final String BASE_URL_PROPERTY = "p4p.baseUrl";
	public static final String DEFAULT_BASE_URL = "http://localhost:8765";

	public static Consts get;

	public static void create() {
		get = new Consts();
	}

	public final String STA_BASE_URL;
	public final String PROD_BASE_URL;
	/** Print subscription check services (German and Swiss customers). */
	public final String PRINT_ABO_DE_URL;
	public final String PRINT_ABO_CH_URL;

	public final String BUNDLE_ID = "com.obnomex.pdftest";
	public final String APPLICATION_ID = "P4PDemoAndroid";
	public final String APP_VERSION = "1.0.0";
	public final String APP_NAME = "PDF Test";

	public final String SETTINGS_SK = "pdfTestSettings.";
	public final String ABO_STORE_SK = "pdfTestAbo.";
	public final String ARCHIVE_STORE_SK = "pdfTestArchive.";

	public final String HTTP_USERNAME = "p4papp";
	public final String HTTP_PASSWORD = "";

	public final int RE_INIT_INTERVAL_SEC = 30 * 60;

	public final String PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final String COUPON_PRODUCT_PREFFIX = "coupon.";
	public final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";
	public final String RESTORED_ABO_TRANSACTION_PREFFIX = "restored.";

	public final String GOOGLE_PUSH_SENDER_ID = "";
	public final boolean NEWSSTAND = false;

	private Consts() {
		String base = BASE_URL != null ? BASE_URL : System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
		STA_BASE_URL = base;
		PROD_BASE_URL = base;
		PRINT_ABO_DE_URL = base + "/printabo/de";
		PRINT_ABO_CH_URL = base + "/printabo/ch";
	}
}
