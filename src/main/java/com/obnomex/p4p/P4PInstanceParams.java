package com.obnomex.p4p;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Map;

/**
 * The parameters that identify this app instance to the platform server (device, app id, SSO id,
 * app and OS version, language, country) and the standard query/form parameters built from them,
 * which every p4p request carries.
 */
public class P4PInstanceParams {

	public static final String PARAM_UDID = "udid";
	public static final String PARAM_APPID = "appId";
	public static final String PARAM_SSOID = "ssoId";
	public static final String PARAM_CLIENT_ID = "clientId";
	public static final String PARAM_APP_VERSION = "appVersion";
	public static final String PARAM_OS = "os";
	public static final String PARAM_OS_VERSION = "osVersion";
	public static final String PARAM_DEVICE_TYPE = "deviceType";
	public static final String PARAM_LANG = "lang";
	public static final String PARAM_COUNTRY = "country";

	public static final String DEVICE_TYPE_PHONE = "smartphone";
	public static final String DEVICE_TYPE_TABLET = "tablet";

	private final Context mContext;

	P4PInstanceParams(Context context) {
		mContext = context;
	}

	public String getUserAgent() {
		return C.get.getHttpUserAgent();
	}

	/** Device id of the platform (from Settings). */
	public String getUDID() {
		return Settings.get() != null ? Settings.get().getUDID() : "";
	}

	/** App-Id of the platform, null when the device has none yet. */
	public String getAPPID() {
		return Settings.get() != null ? Settings.get().getAppId() : null;
	}

	/** SSO id of the logged-in user, null when logged out. */
	public String getSSOID() {
		return Settings.get() != null ? Settings.get().getP4PSsoId() : null;
	}

	/** "Android", "Kindle" or "BB". */
	public String getOsType() {
		if (App.get().AMAZON_KINDLE())
			return "Kindle";
		if (App.get().BLACKBERRY())
			return "BB";
		return "Android";
	}

	public String getOsVersion() {
		return C.get.getAndroidOsVersion();
	}

	public String getAppVersion() {
		return C.get.APP_VERSION;
	}

	/** "tablet" from a smallest screen width of 600dp on, "smartphone" below. */
	public String getDeviceType() {
		Configuration conf = mContext.getResources().getConfiguration();
		return conf.smallestScreenWidthDp >= 600 ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
	}

	/** Language of the device, e.g. "de". */
	public String getDeviceLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/** Country the app works for (Settings), e.g. "de". */
	public String getDeviceCountryCode() {
		if (Settings.get() != null)
			return Settings.get().getCountryCode();
		return Settings.DEFAULT_COUNTRY_CODE;
	}

	/** Name of the mobile network operator, "" without one. */
	public String getDeviceCarrierInfo() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String name = tm == null ? null : tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Adds the standard parameters to the uri's query. Parameters the uri already has are kept
	 * as they are.
	 */
	public Uri setupP4PHttpStdParams(Uri uri) {
		Uri.Builder b = uri.buildUpon();
		for (Map.Entry<String, String> en : stdParams().entrySet()) {
			if (uri.getQueryParameter(en.getKey()) == null)
				b.appendQueryParameter(en.getKey(), en.getValue());
		}
		return b.build();
	}

	/**
	 * Adds the standard parameters to the given form parameters (the same map is returned);
	 * entries the map already has are kept.
	 */
	public Map<String, String> setupP4PHttpStdParams(Map<String, String> params) {
		for (Map.Entry<String, String> en : stdParams().entrySet()) {
			if (!params.containsKey(en.getKey()))
				params.put(en.getKey(), en.getValue());
		}
		return params;
	}

	private Map<String, String> stdParams() {
		Map<String, String> p = new java.util.LinkedHashMap<String, String>();
		p.put(PARAM_UDID, getUDID());
		String appId = getAPPID();
		if (appId != null)
			p.put(PARAM_APPID, appId);
		String ssoId = getSSOID();
		if (ssoId != null && ssoId.length() > 0)
			p.put(PARAM_SSOID, ssoId);
		p.put(PARAM_CLIENT_ID, C.get.getCompanyAppId());
		p.put(PARAM_APP_VERSION, getAppVersion());
		p.put(PARAM_OS, getOsType());
		p.put(PARAM_OS_VERSION, getOsVersion());
		p.put(PARAM_DEVICE_TYPE, getDeviceType());
		p.put(PARAM_LANG, getDeviceLanguageCode());
		p.put(PARAM_COUNTRY, getDeviceCountryCode());
		return p;
	}
}
