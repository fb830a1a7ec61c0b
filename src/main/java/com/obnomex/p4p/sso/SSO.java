package com.obnomex.p4p.sso;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.P4PInstanceParams;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.P4PAppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in of the user at the platform's SSO service. A login yields the user's SSO id and a
 * token, kept in {@link Settings} (P4P_SSO_ID, USER_SSO_TOKEN); the user counts as logged in while
 * both are set. Every change of the login state is posted as "evSsoStateChanged" with this
 * instance.
 * <p>
 * The service's address: main JSON app settings, group "SSO": "baseUrl" (default: the platform
 * base URL + "/sso"), "loginPage" (default "login"), "login" (default "api/login"), "logout"
 * (default "api/logout"); the paths are relative to baseUrl.
 * <p>
 * Login page flow: the page is shown in a WebView ({@link #getLoginUrl()}), gets the device's
 * parameters through its JavaScript function setParams ({@link #callJavascriptSetParams}) and on
 * success goes to {@code obnomex://sso-login?ssoId=..&token=..}, which
 * {@link #processLoginSuccessUrl} takes over.
 */
public class SSO {

	public static final String EV_SSO_STATE_CHANGED = "evSsoStateChanged";

	public static final String SETTINGS_GROUP = "SSO";
	public static final String SETTING_BASE_URL = "baseUrl";
	public static final String SETTING_LOGIN_PAGE = "loginPage";
	public static final String SETTING_LOGIN = "login";
	public static final String SETTING_LOGOUT = "logout";

	public static final String DEFAULT_BASE_PATH = "/sso";
	public static final String DEFAULT_LOGIN_PAGE = "login";
	public static final String DEFAULT_LOGIN = "api/login";
	public static final String DEFAULT_LOGOUT = "api/logout";

	public static final String LOGIN_SUCCESS_URL_PREFIX = "obnomex://sso-login";
	public static final String PARAM_SSO_ID = "ssoId";
	public static final String PARAM_TOKEN = "token";

	/**
	 * E-mail of the logged-in user, written by UpdateSSOUserInfo; dropped on logout.
	 */
	public static final String PREF_SSO_USER_EMAIL = "prefSsoUserEmail";

	public SSO() {
	}

	public boolean isLoggedIn() {
		Settings s = Settings.get();
		if (s == null)
			return false;
		String id = s.getP4PSsoId();
		String token = s.getUserSsoToken();
		return id != null && !id.isEmpty() && token != null && !token.isEmpty();
	}

	/**
	 * Address of the login page for the WebView.
	 */
	public String getLoginUrl() {
		return url(SETTING_LOGIN_PAGE, DEFAULT_LOGIN_PAGE);
	}

	/**
	 * Hands the device's parameters to the loaded page by calling its
	 * {@code setParams(udid, appVersion, clientId, osVersion, deviceType, osLanguage, country,
	 * recoveryCode, appId)}. Values are URL-encoded, so quotes cannot end the script's strings.
	 * Pages without the function ignore the call.
	 */
	public void callJavascriptSetParams(WebView view) {
		try {
			P4PInstanceParams p = App.get().p4pInstanceParams();
			String udid = enc(p.getUDID());
			String appVersion = enc(p.getAppVersion());
			String clientId = enc(C.get.getApplicationId());
			String osVersion = enc(p.getOsVersion());
			String deviceType = enc(p.getDeviceType());
			String osLanguage = enc(p.getDeviceLanguageCode());
			String country = enc(p.getDeviceCountryCode());
			String recoveryCode = enc(App.getPreferences().getString(PREF_SSO_USER_EMAIL, ""));
			String appId = enc(p.getAPPID());
			view.loadUrl("javascript:setParams('" + udid + "','" + appVersion + "','" + clientId + "','" + osVersion + "','"
					+ deviceType + "','" + osLanguage + "','" + country + "','" + recoveryCode + "','" + appId + "')");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Takes over the page's success address: stores the SSO id and token it carries and posts the
	 * new state.
	 *
	 * @return true for the success address (the WebView must not load it), false for any other url
	 */
	public boolean processLoginSuccessUrl(String url) {
		if (url == null || !url.startsWith(LOGIN_SUCCESS_URL_PREFIX))
			return false;
		Uri uri = Uri.parse(url);
		String ssoId = uri.getQueryParameter(PARAM_SSO_ID);
		String token = uri.getQueryParameter(PARAM_TOKEN);
		if (ssoId != null && !ssoId.isEmpty() && token != null && !token.isEmpty()) {
			storeLogin(ssoId, token);
			EV.post(EV_SSO_STATE_CHANGED, this);
		}
		return true;
	}

	/**
	 * Logs in with user name and password, without the login page (used for the credentials the
	 * previous app left). Runs in the background; the outcome is posted as "evSsoStateChanged"
	 * either way.
	 *
	 * @return true if the request was started, false without user name, password or network
	 */
	public boolean login(final String username, final String password) {
		if (username == null || username.isEmpty() || password == null || password.isEmpty())
			return false;
		if (!Settings.hasNetwork())
			return false;
		final String url = url(SETTING_LOGIN, DEFAULT_LOGIN);
		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", username);
					params.put("password", password);
					P4PHttp.Response resp = App.get().p4pHttp().p4pPOST(url).postParams(params).execSync();
					if (resp != null && resp.success() && resp.code() == 200) {
						JSONObject res = new JSONArray(resp.getContentStr()).getJSONObject(0);
						String ssoId = res.optString(PARAM_SSO_ID, "");
						String token = res.optString(PARAM_TOKEN, "");
						if ("ok".equalsIgnoreCase(res.optString("status")) && !ssoId.isEmpty() && !token.isEmpty())
							storeLogin(ssoId, token);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				EV.post(EV_SSO_STATE_CHANGED, SSO.this);
			}
		});
		return true;
	}

	/**
	 * Forgets the login at once and posts the new state; the server is told in the background
	 * (its answer does not matter).
	 */
	public void logout() {
		Settings s = Settings.get();
		final String ssoId = s == null ? null : s.getP4PSsoId();
		final String token = s == null ? null : s.getUserSsoToken();
		if (s != null) {
			s.setUserSsoToken(null);
			s.setP4PSsoId(null);
		}
		App.editPreferences().remove(PREF_SSO_USER_EMAIL).commit();
		EV.post(EV_SSO_STATE_CHANGED, this);

		if (ssoId == null || token == null)
			return;
		final String url = url(SETTING_LOGOUT, DEFAULT_LOGOUT);
		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put(PARAM_SSO_ID, ssoId);
					params.put(PARAM_TOKEN, token);
					App.get().p4pHttp().p4pPOST(url).postParams(params).execSync();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * The token goes first: the id's change is announced by Settings, and listeners must then find
	 * the token already there.
	 */
	protected void storeLogin(String ssoId, String token) {
		Settings.get().setUserSsoToken(token);
		Settings.get().setP4PSsoId(ssoId);
	}

	protected String url(String key, String defPath) {
		String base = null;
		String path = defPath;
		P4PAppSettings settings = appSettings();
		if (settings != null) {
			base = settings.findSetting(SETTINGS_GROUP, SETTING_BASE_URL, null);
			path = settings.findSetting(SETTINGS_GROUP, key, defPath);
		}
		if (base == null)
			base = C.get.getBaseUrl() + DEFAULT_BASE_PATH;
		return Uri.parse(base).buildUpon().appendEncodedPath(path).build().toString();
	}

	private static P4PAppSettings appSettings() {
		try {
			return App.get().getState().getMainJSON().getAppSettings();
		} catch (Throwable t) {
			return null;
		}
	}

	private static String enc(String s) throws Exception {
		// "%" is escaped once more, as a javascript: address is percent-decoded before it runs
		return s == null ? "" : URLEncoder.encode(s, "utf-8").replace("%", "%25");
	}
}
