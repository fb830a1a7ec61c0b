package com.obnomex.p4p;

import android.net.Uri;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the platform server's API. Every call runs synchronously (call it off the main
 * thread) through {@link P4PHttp}'s p4p requests, which add the standard parameters of
 * {@link P4PInstanceParams} (udid, appId, ssoId, clientId, ...). Paths are relative to
 * {@link C#getBaseUrl()}; the requests and answers are listed in the project's API notes.
 *
 * A {@link PlatformResult} has comStatus false when the server could not be reached, did not
 * answer with HTTP 200 or sent an answer that does not parse; result is then null.
 */
public class Platform {

	public static final String PATH_PLACES = "/places";
	public static final String PATH_ADVERTS = "/adverts";
	public static final String PATH_APPID_GET = "/appid/get";
	public static final String PATH_APPID_REGISTER = "/appid/register";
	public static final String PATH_APPID_UNREGISTER = "/appid/unregister";
	public static final String PATH_APPID_RESET = "/appid/reset";
	public static final String PATH_PAYMENTS_LIST = "/payments/list";
	public static final String PATH_PAYMENTS_BUY = "/payments/buy";
	public static final String PATH_COUPON_REDEEM = "/coupon/redeem";
	public static final String PATH_PROBE_ABO = "/probeabo";
	public static final String PATH_PRINT_ABO = "/printabo/de";

	/** Separates group id, subscription code and postal code in a print subscription's product id. */
	private static final String PRINT_ABO_SEPARATOR = ":";

	public static class PlatformResult<T> {
		/** The server answered with HTTP 200 and a parsable answer. */
		public boolean comStatus;
		public T result;
		/** HTTP status, -1 when no answer arrived. */
		public int httpCode = -1;
	}

	public static class AppIdGetResult {
		public boolean status;
		public String appId;
		/**
		 * False when the server knows another App-Id for this device than the one the app sent;
		 * appId then holds the server's one, which the app has to take over or drop.
		 */
		public boolean isComplete;
		public List<PaymentsResult> appIdPayments = new Vector<PaymentsResult>();
	}

	public static class AppIdRegisterDeviceResult {
		public boolean status;
		public String appId;
		/** Purchases of the App-Id the device now belongs to. */
		public List<PaymentsResult> appIdPayments = new Vector<PaymentsResult>();
	}

	public static class AppIdUnregisterDeviceResult {
		public boolean status;
	}

	public static class AppIdResetResult {
		public boolean status;
	}

	/**
	 * One purchase the platform keeps for this device, App-Id or SSO user.
	 */
	public static class PaymentsResult {
		public static final String TYPE_ABO = "abo";
		public static final String TYPE_SINGLE = "single";
		public static final String TYPE_PRINT_ABO = "printabo";

		public String type;
		public String productId;
		public int groupId;
		/** Issue of a single purchase, -1 otherwise. */
		public int issueId = -1;
		public Date startDate;
		/** End of a subscription, null = open-ended. */
		public Date endDate;
		public int days;
		public String transactionId;
		/** Print subscriptions only. */
		public String aboCode, postalCode;
	}

	/**
	 * The platform's answer to a purchase report.
	 */
	public static class PaymentsBuyResult {
		public boolean status;
		/** The store transaction was confirmed; an unconfirmed purchase is dropped again. */
		public boolean isVerified;
		public String orderId;
		public String productId;
		public int groupId;
		public int issueId = -1;
		public Date startDate;
		public Date endDate;
		public int days;

		public boolean verified() {
			return status && isVerified;
		}
	}

	/**
	 * One subscription or single issue a coupon code gives.
	 */
	public static class CouponRedeemResult {
		/** PaymentsResult.TYPE_ABO or PaymentsResult.TYPE_SINGLE. */
		public String type;
		public String couponCode;
		/** C.COUPON_PRODUCT_PREFFIX + couponCode. */
		public String productId;
		public int groupId;
		public int issueId = -1;
		public Date startDate;
		public Date endDate;
		public int days;
	}

	public static class ProbeAboResult {
		/** The trial subscription was granted. */
		public boolean status;
		public String productId;
		public int groupId;
		public Date startDate;
		public Date endDate;
		public int days;
		public String transactionId;
	}

	public static class PrintAboResult {
		public boolean status;
	}

	// ---- app start

	/**
	 * GET &lt;base&gt;/&lt;C.MAIN_JSON_PATH&gt;: the app's main JSON.
	 */
	public static PlatformResult<MainJSON> mainJson() {
		PlatformResult<MainJSON> ret = new PlatformResult<MainJSON>();
		String content = get(ret, Uri.parse(C.get.getBaseUrl() + "/" + C.get.MAIN_JSON_PATH));
		if (content != null) {
			try {
				ret.result = MainJSON.parse(content);
				ret.comStatus = true;
			} catch (Throwable t) {
				ret.comStatus = false;
			}
		}
		return ret;
	}

	/**
	 * GET &lt;base&gt;/places?country=..: the groups with their issues (JSON array of groups).
	 */
	public static PlatformResult<PdfPlaces> pdfPlaces(String countryCode) {
		PlatformResult<PdfPlaces> ret = new PlatformResult<PdfPlaces>();
		Uri uri = Uri.parse(C.get.getBaseUrl() + PATH_PLACES).buildUpon()
				.appendQueryParameter(P4PInstanceParams.PARAM_COUNTRY, countryCode).build();
		String content = get(ret, uri);
		if (content != null) {
			try {
				ret.result = PdfPlaces.fromJSON(content, countryCode);
				ret.comStatus = true;
			} catch (Throwable t) {
				ret.comStatus = false;
			}
		}
		return ret;
	}

	/**
	 * GET &lt;base&gt;/adverts: the adverts of the start page (a JSON array, Advertisements).
	 */
	public static PlatformResult<Advertisements> adverts(String countryCode) {
		PlatformResult<Advertisements> ret = new PlatformResult<Advertisements>();
		Uri uri = Uri.parse(C.get.getBaseUrl() + PATH_ADVERTS).buildUpon()
				.appendQueryParameter(P4PInstanceParams.PARAM_COUNTRY, countryCode).build();
		String content = get(ret, uri);
		if (content != null) {
			try {
				ret.result = Advertisements.fromJSON(content);
				ret.comStatus = true;
			} catch (Throwable t) {
				ret.comStatus = false;
			}
		}
		return ret;
	}

	// ---- App-Id

	/**
	 * GET &lt;base&gt;/appid/get: the App-Id of this device (a new one when the server knows
	 * none) and its purchases. appId is the one the app has stored, null for none.
	 */
	public static PlatformResult<AppIdGetResult> appIdGet(String udid, String appId) {
		PlatformResult<AppIdGetResult> ret = new PlatformResult<AppIdGetResult>();
		Uri.Builder b = Uri.parse(C.get.getBaseUrl() + PATH_APPID_GET).buildUpon()
				.appendQueryParameter(P4PInstanceParams.PARAM_UDID, udid);
		if (appId != null)
			b.appendQueryParameter(P4PInstanceParams.PARAM_APPID, appId);
		JSONObject json = getJSONObject(ret, b.build());
		if (json != null) {
			try {
				AppIdGetResult r = new AppIdGetResult();
				r.status = json.optBoolean("status", false);
				r.appId = optString(json, "appId");
				r.isComplete = json.optBoolean("isComplete", false);
				r.appIdPayments = parsePayments(json.optJSONArray("payments"));
				ret.result = r;
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST url (default &lt;base&gt;/appid/register): moves this device to the App-Id appId.
	 */
	public static PlatformResult<AppIdRegisterDeviceResult> appIdRegisterDevice(String url, String appId, String udid) {
		PlatformResult<AppIdRegisterDeviceResult> ret = new PlatformResult<AppIdRegisterDeviceResult>();
		JSONObject json = postJSONObject(ret, appIdUri(url, PATH_APPID_REGISTER, appId, udid));
		if (json != null) {
			try {
				AppIdRegisterDeviceResult r = new AppIdRegisterDeviceResult();
				r.status = json.optBoolean("status", false);
				r.appId = optString(json, "appId");
				r.appIdPayments = parsePayments(json.optJSONArray("payments"));
				ret.result = r;
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST url (default &lt;base&gt;/appid/unregister): takes this device out of the App-Id.
	 */
	public static PlatformResult<AppIdUnregisterDeviceResult> appIdUnregisterDevice(String url, String appId, String udid) {
		PlatformResult<AppIdUnregisterDeviceResult> ret = new PlatformResult<AppIdUnregisterDeviceResult>();
		JSONObject json = postJSONObject(ret, appIdUri(url, PATH_APPID_UNREGISTER, appId, udid));
		if (json != null) {
			AppIdUnregisterDeviceResult r = new AppIdUnregisterDeviceResult();
			r.status = json.optBoolean("status", false);
			ret.result = r;
		}
		return ret;
	}

	/**
	 * POST url (default &lt;base&gt;/appid/reset): takes all devices out of the App-Id.
	 */
	public static PlatformResult<AppIdResetResult> appIdReset(String url, String appId, String udid) {
		PlatformResult<AppIdResetResult> ret = new PlatformResult<AppIdResetResult>();
		JSONObject json = postJSONObject(ret, appIdUri(url, PATH_APPID_RESET, appId, udid));
		if (json != null) {
			AppIdResetResult r = new AppIdResetResult();
			r.status = json.optBoolean("status", false);
			ret.result = r;
		}
		return ret;
	}

	// ---- purchases

	/**
	 * GET &lt;base&gt;/payments/list: the purchases of this device, its App-Id and the logged-in
	 * SSO user.
	 */
	public static PlatformResult<List<PaymentsResult>> paymentsList() {
		PlatformResult<List<PaymentsResult>> ret = new PlatformResult<List<PaymentsResult>>();
		JSONObject json = getJSONObject(ret, Uri.parse(C.get.getBaseUrl() + PATH_PAYMENTS_LIST));
		if (json != null) {
			try {
				ret.result = parsePayments(json.optJSONArray("payments"));
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST &lt;base&gt;/payments/buy: reports a purchase (store transaction or free issue) to the
	 * platform, which checks and records it.
	 *
	 * @param paymentsMode the main JSON's "paymentsBuy" mode, sent as "mode"
	 */
	public static PlatformResult<PaymentsBuyResult> paymentsBuy(String productId, int count, int groupId, int issueId,
			Date releaseDate, String transactionId, String paymentsMode, String googlePlayToken,
			String originalStoreProductId, String priceAmount, String priceCurrency) {
		PlatformResult<PaymentsBuyResult> ret = new PlatformResult<PaymentsBuyResult>();
		Uri.Builder b = Uri.parse(C.get.getBaseUrl() + PATH_PAYMENTS_BUY).buildUpon()
				.appendQueryParameter("productId", productId)
				.appendQueryParameter("count", Integer.toString(count))
				.appendQueryParameter("groupId", Integer.toString(groupId))
				.appendQueryParameter("issueId", Integer.toString(issueId));
		if (releaseDate != null)
			b.appendQueryParameter("releaseDate", dateFormat().format(releaseDate));
		appendIfSet(b, "transactionId", transactionId);
		appendIfSet(b, "mode", paymentsMode);
		appendIfSet(b, "gpToken", googlePlayToken);
		appendIfSet(b, "originalStoreProductId", originalStoreProductId);
		appendIfSet(b, "priceAmount", priceAmount);
		appendIfSet(b, "priceCurrency", priceCurrency);
		JSONObject json = postJSONObject(ret, b.build());
		if (json != null) {
			try {
				PaymentsBuyResult r = new PaymentsBuyResult();
				r.status = json.optBoolean("status", false);
				r.isVerified = json.optBoolean("verified", false);
				r.orderId = optString(json, "orderId");
				r.productId = json.optString("productId", productId);
				r.groupId = json.optInt("groupId", groupId);
				r.issueId = json.optInt("issueId", issueId);
				r.startDate = parseDate(optString(json, "startDate"));
				r.endDate = parseDate(optString(json, "endDate"));
				r.days = json.optInt("days", 0);
				ret.result = r;
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST &lt;base&gt;/coupon/redeem: redeems a coupon code; the answer lists what it gives (empty
	 * for an unknown or used code).
	 */
	public static PlatformResult<Vector<CouponRedeemResult>> couponRedeem(String couponCode) {
		PlatformResult<Vector<CouponRedeemResult>> ret = new PlatformResult<Vector<CouponRedeemResult>>();
		Uri uri = Uri.parse(C.get.getBaseUrl() + PATH_COUPON_REDEEM).buildUpon()
				.appendQueryParameter("code", couponCode).build();
		String content = post(ret, uri);
		if (content != null) {
			try {
				JSONArray arr = new JSONArray(content);
				Vector<CouponRedeemResult> list = new Vector<CouponRedeemResult>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					CouponRedeemResult r = new CouponRedeemResult();
					r.type = o.optString("type", PaymentsResult.TYPE_ABO);
					r.couponCode = couponCode;
					r.productId = C.get.COUPON_PRODUCT_PREFFIX + couponCode;
					r.groupId = o.optInt("groupId", -1);
					r.issueId = o.optInt("issueId", -1);
					r.startDate = parseDate(optString(o, "startDate"));
					r.endDate = parseDate(optString(o, "endDate"));
					r.days = o.optInt("days", 0);
					list.add(r);
				}
				ret.result = list;
				ret.comStatus = true;
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST &lt;base&gt;/probeabo: asks for the trial subscription of the group; granted at most
	 * once per device.
	 */
	public static PlatformResult probeAboAvailable(int groupId, String productId) {
		PlatformResult<ProbeAboResult> ret = new PlatformResult<ProbeAboResult>();
		Uri uri = Uri.parse(C.get.getBaseUrl() + PATH_PROBE_ABO).buildUpon()
				.appendQueryParameter("groupId", Integer.toString(groupId))
				.appendQueryParameter("productId", productId).build();
		JSONObject json = postJSONObject(ret, uri);
		if (json != null) {
			try {
				ProbeAboResult r = new ProbeAboResult();
				r.status = json.optBoolean("status", false);
				r.productId = json.optString("productId", productId);
				r.groupId = json.optInt("groupId", groupId);
				r.startDate = parseDate(optString(json, "startDate"));
				r.endDate = parseDate(optString(json, "endDate"));
				r.days = json.optInt("days", 0);
				r.transactionId = optString(json, "transactionId");
				ret.result = r;
			} catch (Throwable t) {
				fail(ret);
			}
		}
		return ret;
	}

	/**
	 * POST url (a print subscription service, default &lt;base&gt;/printabo/de): checks a print
	 * subscription by its code and postal code for one of the group's print subscription ids.
	 */
	public static PlatformResult printAbo(String aboCode, String postalCode, String printAboId, PdfGroup group, String url) {
		PlatformResult<PrintAboResult> ret = new PlatformResult<PrintAboResult>();
		if (url == null || url.length() == 0)
			url = C.get.getBaseUrl() + PATH_PRINT_ABO;
		Uri uri = Uri.parse(url).buildUpon()
				.appendQueryParameter("aboCode", aboCode)
				.appendQueryParameter("postalCode", postalCode)
				.appendQueryParameter("printAboId", printAboId)
				.appendQueryParameter("groupId", Integer.toString(group.getGroupId())).build();
		JSONObject json = postJSONObject(ret, uri);
		if (json != null) {
			PrintAboResult r = new PrintAboResult();
			r.status = json.optBoolean("status", false);
			ret.result = r;
		}
		return ret;
	}

	/**
	 * Product id of a print subscription: C.PRINTABO_PRODUCT_PREFFIX + groupId:aboCode:postalCode.
	 */
	public static String genPrintAboProductId(String aboCode, String postalCode, int groupId) {
		return C.get.PRINTABO_PRODUCT_PREFFIX + groupId + PRINT_ABO_SEPARATOR + aboCode + PRINT_ABO_SEPARATOR + postalCode;
	}

	/**
	 * Inverse of genPrintAboProductId: {aboCode, postalCode}, or null when productId is no print
	 * subscription product.
	 */
	public static String[] getPrintAboCodesFromProduct(String productId) {
		if (productId == null || !productId.startsWith(C.get.PRINTABO_PRODUCT_PREFFIX))
			return null;
		String[] parts = productId.substring(C.get.PRINTABO_PRODUCT_PREFFIX.length()).split(PRINT_ABO_SEPARATOR, 3);
		if (parts.length != 3)
			return null;
		return new String[] { parts[1], parts[2] };
	}

	// ---- helpers

	private static Uri appIdUri(String url, String defaultPath, String appId, String udid) {
		if (url == null || url.length() == 0)
			url = C.get.getBaseUrl() + defaultPath;
		Uri.Builder b = Uri.parse(url).buildUpon();
		if (appId != null)
			b.appendQueryParameter(P4PInstanceParams.PARAM_APPID, appId);
		if (udid != null)
			b.appendQueryParameter(P4PInstanceParams.PARAM_UDID, udid);
		return b.build();
	}

	private static void appendIfSet(Uri.Builder b, String name, String value) {
		if (value != null)
			b.appendQueryParameter(name, value);
	}

	/** GET with the standard parameters; the body on HTTP 200, else null. */
	private static String get(PlatformResult<?> ret, Uri uri) {
		return exec(ret, App.get().p4pHttp().p4pGET(uri));
	}

	/** POST with the uri's query and the standard parameters as form fields. */
	private static String post(PlatformResult<?> ret, Uri uri) {
		return exec(ret, App.get().p4pHttp().p4pPOST(uri));
	}

	private static String exec(PlatformResult<?> ret, P4PHttp.RequestBuilder rb) {
		ret.comStatus = false;
		P4PHttp.Response resp = rb.processResponseAsString().execSync();
		if (resp == null)
			return null;
		ret.httpCode = resp.code();
		if (!resp.success() || resp.code() != 200)
			return null;
		return resp.getContentStr();
	}

	private static JSONObject getJSONObject(PlatformResult<?> ret, Uri uri) {
		return toJSONObject(ret, get(ret, uri));
	}

	private static JSONObject postJSONObject(PlatformResult<?> ret, Uri uri) {
		return toJSONObject(ret, post(ret, uri));
	}

	private static JSONObject toJSONObject(PlatformResult<?> ret, String content) {
		if (content == null)
			return null;
		try {
			JSONObject json = new JSONObject(content);
			ret.comStatus = true;
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	private static void fail(PlatformResult<?> ret) {
		ret.comStatus = false;
		ret.result = null;
	}

	private static String optString(JSONObject o, String name) {
		if (!o.has(name) || o.isNull(name))
			return null;
		return o.optString(name, null);
	}

	private static List<PaymentsResult> parsePayments(JSONArray arr) throws JSONException {
		List<PaymentsResult> list = new Vector<PaymentsResult>();
		if (arr == null)
			return list;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			PaymentsResult p = new PaymentsResult();
			p.type = o.optString("type", PaymentsResult.TYPE_ABO);
			p.productId = optString(o, "productId");
			p.groupId = o.optInt("groupId", -1);
			p.issueId = o.optInt("issueId", -1);
			p.startDate = parseDate(optString(o, "startDate"));
			p.endDate = parseDate(optString(o, "endDate"));
			p.days = o.optInt("days", 0);
			p.transactionId = optString(o, "transactionId");
			p.aboCode = optString(o, "aboCode");
			p.postalCode = optString(o, "postalCode");
			list.add(p);
		}
		return list;
	}

	private static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat(C.get.PRIMARY_JSON_DATE_FORMAT);
	}

	/** Dates of the API use C.PRIMARY_JSON_DATE_FORMAT; null or "" gives null. */
	static Date parseDate(String str) {
		if (str == null || str.length() == 0)
			return null;
		try {
			return dateFormat().parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
