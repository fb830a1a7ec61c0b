/*
 * Part of the stand-in for the platform's content server (see ContentServer): the platform API
 * the app's Platform class calls - main JSON, the groups with their issues ("places"), App-Ids,
 * purchases, coupons, the trial subscription and print subscription checks, external
 * subscription reports. Every answer is computed from the content folder, the users file and
 * what the Store recorded.
 * Purchases: the stand-in has no store to verify a purchase with, so a store purchase is never
 * confirmed (verified false) - unless its purchase token is in Store.mStoreConfirmedTokens, which
 * only a test fills (standing in for the store's confirmation); only free-issue products, coupons
 * from coupons.json and the subscriptions and print subscriptions listed for a logged-in user in
 * users.json give access. The trial subscription is refused.
 */
package com.obnomex.standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformApi {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final ContentServer mServer;

	PlatformApi(ContentServer server) {
		mServer = server;
	}

	private Content content() {
		return mServer.content();
	}

	private Store store() {
		return mServer.store();
	}

	static String date(LocalDate d) {
		return d.atStartOfDay().format(DATE);
	}

	/** End of a day: the subscription runs through it. */
	static String endDate(LocalDate d) {
		return d.atTime(23, 59, 59).format(DATE);
	}

	/** Handles the platform paths (main.json, places, appid/*, payments/*, coupon/redeem, probeabo, printabo/*, externalabo). */
	Http.Resp handle(String path, Http.Req req) {
		synchronized (store()) {
			switch (path) {
				case "main.json":
					return Http.json(mainJson(req));
				case "places":
					return Http.json(places(req));
				case "appid/get":
					return appIdGet(req);
				case "appid/register":
					return appIdRegister(req);
				case "appid/unregister":
					return appIdUnregister(req);
				case "appid/reset":
					return appIdReset(req);
				case "payments/list":
					return Http.json(Json.obj("status", true, "payments", payments(req)));
				case "payments/buy":
					return paymentsBuy(req);
				case "coupon/redeem":
					return couponRedeem(req);
				case "probeabo":
					return probeAbo(req);
				case "printabo/de":
				case "printabo/ch":
					return printAbo(req);
				case "externalabo":
					return externalAbo(req);
				default:
					return null;
			}
		}
	}

	// ---- main JSON ----

	@SuppressWarnings("unchecked")
	private static Object expandAll(Object o, Http.Req req) {
		if (o instanceof String)
			return ContentServer.expand((String) o, req);
		if (o instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				if (!e.getKey().startsWith("_"))
					m.put(e.getKey(), expandAll(e.getValue(), req));
			return m;
		}
		if (o instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object x : (List<Object>) o)
				l.add(expandAll(x, req));
			return l;
		}
		return o;
	}

	/** app.json with the service addresses of this server added. */
	Map<String, Object> mainJson(Http.Req req) {
		Map<String, Object> app = Content.cast(expandAll(content().mApp, req));
		Map<String, Object> params = Json.map(app, "parameters");
		if (params == null)
			params = new LinkedHashMap<>();
		String b = req.mBase;
		params.put("GSBaseURL", b + "/gs/");
		params.put("p4pAudio", b + "/audio/");
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("appName", app.get("appName"));
		m.put("parameters", params);
		for (String k : new String[] { "feedbackEmails", "helloMessage", "appSettings", "minAndroidAppVersion" })
			if (app.get(k) != null)
				m.put(k, app.get(k));
		m.put("externalAboServerUrl", b + "/externalabo");
		m.put("paymentsBuy", Json.str(app, "paymentsBuy", ""));
		m.put("registerDeviceUrl", b + "/appid/register");
		m.put("unregisterDeviceUrl", b + "/appid/unregister");
		m.put("resetAppIdUrl", b + "/appid/reset");
		m.put("placesUrl", b + "/places");
		return m;
	}

	// ---- groups and issues ----

	List<Object> places(Http.Req req) {
		List<Object> groups = new ArrayList<>();
		boolean template = new java.io.File(content().mDir, "templates/article").isDirectory();
		for (Content.Group g : content().mGroups) {
			Map<String, Object> props = new LinkedHashMap<>(g.properties());
			props.put("pdfscount", g.mIssues.size());
			props.put("downloadablecount", g.mIssues.size());
			List<Object> products = new ArrayList<>();
			for (Map<String, Object> p : g.products()) {
				Map<String, Object> prod = new LinkedHashMap<>(p);
				prod.putIfAbsent("available", 1);
				prod.putIfAbsent("subscriptionPeriod", 0);
				products.add(prod);
			}
			if (g.singlePurchaseProductId() != null)
				products.add(Json.obj("productId", g.singlePurchaseProductId(), "subscriptionPeriod", 1, "available", 1));
			List<Object> docs = new ArrayList<>();
			for (Content.Issue i : g.mIssues)
				docs.add(document(i, req));
			Map<String, Object> gj = Json.obj(
					"id", g.mId,
					"name", g.mName,
					"shortName", g.mShortName,
					"fullName", g.mFullName,
					"eol", Json.bool(g.mJson, "eol", false),
					"hidden", Json.bool(g.mJson, "hidden", false));
			if (template)
				gj.put("avTemplateUrl", req.mBase + "/templates/article.zip");
			gj.put("properties", props);
			gj.put("products", products);
			gj.put("documents", docs);
			groups.add(gj);
		}
		return groups;
	}

	Map<String, Object> document(Content.Issue i, Http.Req req) {
		String url = mServer.issueUrl(req, i);
		IssueFiles files = mServer.issueFiles();
		String day = date(i.mDate);
		Map<String, Object> props = new LinkedHashMap<>();
		Map<String, Object> own = Json.map(i.mJson, "properties");
		if (own != null)
			props.putAll(own);
		props.put("pages", i.pageCount());
		Map<String, Object> d = Json.obj(
				"id", i.mId,
				"name", i.mGroup.mName,
				"filetype", "pdf",
				"releaseDate", day,
				"pdfUpdate", day,
				"mediaUpdate", day,
				"mediaJsonUpdate", day,
				"pdfSize", files.issueZip(i, req.mBase).length,
				"mediaSize", 0,
				"previewSize", i.mGroup.pagesReview() != 0 ? files.previewZip(i, req.mBase).length : 0,
				"zipUrl", req.mBase + "/issues/" + i.mId + ".zip");
		if (i.mGroup.pagesReview() != 0)
			d.put("previewZipUrl", url + "/preview.zip");
		d.put("ppdUrlTemplate", url + "/page/%d.zip");
		d.put("coverUrl", url + "/cover-large.png");
		d.put("thumbUrl", url + "/cover.png");
		d.put("pageThumbUrlTemplate", url + "/page/%d.png");
		d.put("hasMedia", true);
		d.put("pageByPage", true);
		d.put("properties", props);
		if (Json.bool(i.mJson, "freeIssue", false))
			d.put("singlePurchaseProducts", List.of(Json.obj("productId", freeProductId(i), "available", 1)));
		return d;
	}

	static String freeProductId(Content.Issue i) {
		return "free-" + i.mId;
	}

	// ---- App-Ids: udid -> appId ----

	private Map<String, Object> appIdRecord(String appId) {
		return store().mAppIds.computeIfAbsent("appid:" + appId, k -> Json.obj("appId", appId, "devices", new ArrayList<>()));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> devices(Map<String, Object> rec) {
		return (List<Object>) rec.get("devices");
	}

	/** The App-Id the server has for this device, null if none. */
	String appIdOf(String udid) {
		if (udid == null)
			return null;
		for (Map.Entry<String, Map<String, Object>> e : store().mAppIds.entrySet())
			if (e.getKey().startsWith("appid:") && devices(e.getValue()).contains(udid))
				return (String) e.getValue().get("appId");
		return null;
	}

	private void moveDevice(String udid, String appId) {
		for (Map.Entry<String, Map<String, Object>> e : store().mAppIds.entrySet())
			if (e.getKey().startsWith("appid:"))
				devices(e.getValue()).remove(udid);
		devices(appIdRecord(appId)).add(udid);
	}

	private Http.Resp appIdGet(Http.Req req) {
		String udid = req.param("udid");
		if (udid == null || udid.isEmpty())
			return Http.json(Json.obj("status", false, "error", "udid missing"));
		String sent = req.param("appId");
		String known = appIdOf(udid);
		boolean complete;
		String appId;
		if (known == null) {
			appId = sent != null && !sent.isEmpty() ? sent : newAppId();
			moveDevice(udid, appId);
			complete = true;
		} else {
			appId = known;
			complete = sent == null || sent.isEmpty() || sent.equals(known);
		}
		return Http.json(Json.obj("status", true, "appId", appId, "isComplete", complete, "payments", payments(req, udid, appId)));
	}

	/** A new App-Id: 10 characters, unique on this server. */
	private String newAppId() {
		String id;
		do {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
		} while (store().mAppIds.containsKey("appid:" + id));
		return id;
	}

	private Http.Resp appIdRegister(Http.Req req) {
		String udid = req.param("udid");
		String appId = req.param("appId");
		if (udid == null || udid.isEmpty() || appId == null || appId.isEmpty())
			return Http.json(Json.obj("status", false, "error", "udid and appId needed"));
		moveDevice(udid, appId);
		return Http.json(Json.obj("status", true, "appId", appId, "payments", payments(req, udid, appId)));
	}

	private Http.Resp appIdUnregister(Http.Req req) {
		String udid = req.param("udid");
		String appId = req.param("appId");
		boolean removed = false;
		if (udid != null && appId != null && store().mAppIds.containsKey("appid:" + appId))
			removed = devices(appIdRecord(appId)).remove(udid);
		return Http.json(Json.obj("status", removed));
	}

	private Http.Resp appIdReset(Http.Req req) {
		String udid = req.param("udid");
		String appId = req.param("appId");
		if (appId == null || !store().mAppIds.containsKey("appid:" + appId) || !devices(appIdRecord(appId)).contains(udid))
			return Http.json(Json.obj("status", false));
		devices(appIdRecord(appId)).clear();
		return Http.json(Json.obj("status", true));
	}

	// ---- what a device / user may read ----

	/** The logged-in SSO user of the request (ssoId param with an active login), else null. */
	Content.User user(Http.Req req) {
		String sso = req.param("ssoId", req.param("SSOID"));
		return mServer.sso().loggedInUser(sso);
	}

	private List<Object> payments(Http.Req req) {
		String udid = req.param("udid", req.param("UDID"));
		String appId = req.param("appId", req.param("APPID"));
		return payments(req, udid, appId);
	}

	/** Grants of the device and its App-Id, plus the subscriptions listed for the logged-in user. */
	private List<Object> payments(Http.Req req, String udid, String appId) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> g : store().mGrants) {
			Object owner = g.get("owner");
			if ((udid != null && owner.equals("udid:" + udid)) || (appId != null && owner.equals("app:" + appId))) {
				Map<String, Object> p = new LinkedHashMap<>(g);
				p.remove("owner");
				l.add(p);
			}
		}
		Content.User u = user(req);
		if (u != null) {
			for (Map<String, Object> s : u.subscriptions()) {
				LocalDate start = content().mToday.minusDays(Json.num(s, "startDaysAgo", 0));
				LocalDate end = content().mToday.plusDays(Json.num(s, "endInDays", 0));
				l.add(Json.obj(
						"type", "abo",
						"productId", Json.str(s, "productId", ""),
						"groupId", Json.num(s, "groupId", -1),
						"issueId", -1,
						"startDate", date(start),
						"endDate", endDate(end),
						"days", ChronoUnit.DAYS.between(start, end) + 1,
						"transactionId", "sso-" + u.mSsoId + "-" + Json.str(s, "productId", "")));
			}
			for (Object o : Json.list(u.mJson, "printAbos")) {
				Map<String, Object> p = Content.cast(o);
				l.add(Json.obj(
						"type", "printabo",
						"productId", "printabo." + Json.str(p, "aboCode", ""),
						"groupId", Json.num(p, "groupId", -1),
						"issueId", -1,
						"aboCode", Json.str(p, "aboCode", ""),
						"postalCode", Json.str(p, "postalCode", "")));
			}
		}
		return l;
	}

	/**
	 * May the request's device / user load the issue's full zip? Requests without any id (a plain
	 * download link) are answered like a file server would; with UDID/APPID/SSOID (secure download)
	 * the issue must be public, or a grant or subscription must cover it.
	 */
	boolean mayDownload(Http.Req req, Content.Issue issue) {
		boolean anyId = false;
		for (String k : new String[] { "UDID", "APPID", "SSOID", "udid", "appId", "ssoId" }) {
			String v = req.param(k);
			anyId |= v != null && !v.isEmpty();
		}
		if (!anyId || issue.isPublic())
			return true;
		synchronized (store()) {
			for (Object o : payments(req)) {
				Map<String, Object> p = Content.cast(o);
				long issueId = Json.num(p, "issueId", -1);
				if (issueId == issue.mId)
					return true;
				if (issueId == -1 && Json.num(p, "groupId", -2) == issue.mGroup.mId) {
					String start = Json.str(p, "startDate", "");
					String end = Json.str(p, "endDate", "9999");
					String day = date(issue.mDate);
					if (start.compareTo(day) <= 0 && end.compareTo(day) >= 0)
						return true;
				}
			}
		}
		return false;
	}

	private Map<String, Object> grant(Http.Req req, String type, String productId, int groupId, int issueId, LocalDate start, LocalDate end, String transactionId) {
		String appId = req.param("appId");
		String owner = appId != null && !appId.isEmpty() ? "app:" + appId : "udid:" + req.param("udid", "");
		Map<String, Object> g = Json.obj(
				"owner", owner,
				"type", type,
				"productId", productId,
				"groupId", groupId,
				"issueId", issueId,
				"startDate", date(start),
				"endDate", endDate(end),
				"days", ChronoUnit.DAYS.between(start, end) + 1,
				"transactionId", transactionId);
		store().mGrants.add(g);
		return g;
	}

	// ---- purchases ----

	private Http.Resp paymentsBuy(Http.Req req) {
		String productId = req.param("productId", "");
		int issueId = req.intParam("issueId", -1);
		Content.Issue issue = content().issue(issueId);
		if (issue != null && Json.bool(issue.mJson, "freeIssue", false) && productId.equals(freeProductId(issue))) {
			String order = "free-" + store().nextId();
			Map<String, Object> g = grant(req, "single", productId, issue.mGroup.mId, issue.mId, issue.mDate, issue.mDate, order);
			return Http.json(Json.obj("status", true, "verified", true, "orderId", order, "productId", productId,
					"groupId", issue.mGroup.mId, "issueId", issue.mId,
					"startDate", g.get("startDate"), "endDate", g.get("endDate"), "days", 1));
		}
		String token = req.param("gpToken", "");
		if (!token.isEmpty() && store().mStoreConfirmedTokens.contains(token))
			return storePurchase(req, productId, issue);
		// no store to confirm the transaction with: nothing is granted
		return Http.json(Json.obj("status", false, "verified", false, "productId", productId,
				"error", "Der Kauf konnte nicht bestätigt werden."));
	}

	/**
	 * A store purchase whose token the store confirmed: a single issue, or a subscription of the
	 * group's product from today on for its subscription period.
	 */
	private Http.Resp storePurchase(Http.Req req, String productId, Content.Issue issue) {
		String order = req.param("transactionId", "order-" + store().nextId());
		Map<String, Object> g;
		if (issue != null) {
			g = grant(req, "single", productId, issue.mGroup.mId, issue.mId, issue.mDate, issue.mDate, order);
		} else {
			int groupId = req.intParam("groupId", -1);
			long days = 0;
			for (Content.Group group : content().mGroups)
				for (Map<String, Object> p : group.products())
					if (group.mId == groupId && productId.equals(Json.str(p, "productId", null)))
						days = Json.num(p, "subscriptionPeriod", 0);
			if (days <= 0)
				return Http.json(Json.obj("status", false, "verified", false, "productId", productId, "error", "Unbekanntes Produkt"));
			LocalDate start = content().mToday;
			g = grant(req, "abo", productId, groupId, -1, start, start.plusDays(days - 1), order);
		}
		Map<String, Object> r = new LinkedHashMap<>(g);
		r.remove("owner");
		r.put("status", true);
		r.put("verified", true);
		r.put("orderId", order);
		return Http.json(r);
	}

	private Http.Resp couponRedeem(Http.Req req) {
		String code = req.param("code", "").trim();
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : content().mCoupons) {
			if (!Json.str(c, "code", "").equalsIgnoreCase(code) || code.isEmpty())
				continue;
			String key = Json.str(c, "code", "").toUpperCase();
			if (store().mRedeemedCoupons.containsKey(key))
				break;
			store().mRedeemedCoupons.put(key, req.param("appId", req.param("udid", "")));
			String type = Json.str(c, "type", "abo");
			int groupId = (int) Json.num(c, "groupId", -1);
			LocalDate start = content().mToday;
			LocalDate end = start.plusDays(Math.max(1, Json.num(c, "days", 1)) - 1);
			int issueId = -1;
			if (type.equals("single")) {
				Content.Issue issue = content().issue((int) Json.num(c, "issueId", -1));
				if (issue == null)
					break;
				issueId = issue.mId;
				groupId = issue.mGroup.mId;
				start = end = issue.mDate;
			}
			Map<String, Object> g = grant(req, type, "coupon." + code, groupId, issueId, start, end, "coupon-" + key);
			Map<String, Object> r = new LinkedHashMap<>(g);
			r.remove("owner");
			l.add(r);
		}
		return Http.json(l);
	}

	private Http.Resp probeAbo(Http.Req req) {
		// the trial subscription is not available here
		return Http.json(Json.obj("status", false, "productId", req.param("productId", ""),
				"groupId", req.intParam("groupId", -1), "error", "Das Probeabo ist nicht verfügbar."));
	}

	/** A print subscription is valid when a user of the users file holds it (code, postal code, group). */
	private Http.Resp printAbo(Http.Req req) {
		String code = req.param("aboCode", "").trim();
		String zip = req.param("postalCode", "").trim();
		int groupId = req.intParam("groupId", -1);
		boolean valid = false;
		for (Content.User u : content().mUsers) {
			for (Object o : Json.list(u.mJson, "printAbos")) {
				Map<String, Object> p = Content.cast(o);
				valid |= !code.isEmpty() && code.equals(Json.str(p, "aboCode", null))
						&& zip.equals(Json.str(p, "postalCode", null))
						&& Json.num(p, "groupId", -1) == groupId;
			}
		}
		return Http.json(Json.obj("status", valid));
	}

	private Http.Resp externalAbo(Http.Req req) {
		Map<String, String> r = new LinkedHashMap<>(req.mQuery);
		r.putAll(req.mForm);
		store().mExternalAboReports.add(r);
		return Http.json(List.of(Json.obj("status", "ok")));
	}
}
