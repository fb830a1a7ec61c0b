/*
 * Part of the stand-in for the platform's content server (see ContentServer): the platform's
 * smaller services - tracking and analytics events (kept in the Store for tests), the in-app news
 * switch ("life"), push registration, the cloud store of bookmarks (key/values and files), in-app
 * messages and their confirmations, the article audio lists and the article-view HTML template.
 */
package com.obnomex.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Services {

	private final ContentServer mServer;

	Services(ContentServer server) {
		mServer = server;
	}

	private Store store() {
		return mServer.store();
	}

	private static Http.Resp ok() {
		return Http.json(List.of(Json.obj("status", "ok")));
	}

	// ---- tracking: POST /tracking/event (one JSON event) ----

	Http.Resp tracking(String path, Http.Req req) {
		if (!path.equals("event") || !req.mMethod.equals("POST"))
			return null;
		Map<String, Object> e;
		try {
			e = Json.parseObject(req.bodyText());
		} catch (RuntimeException ex) {
			return Http.text(400, "event must be a JSON object");
		}
		e.put("_path", "tracking/event");
		store().addTrackingEvent(e);
		return ok();
	}

	// ---- analytics: GET /analytics/config, POST /analytics/events (JSON array or object) ----

	Http.Resp analytics(String path, Http.Req req) {
		switch (path) {
			case "config":
				return Http.json(Json.obj(
						"url", req.mBase + "/analytics/events",
						"maxEventsPerRequest", 10,
						"minRequestIntervalSeconds", 10));
			case "events": {
				Object body;
				try {
					body = Json.parse(req.bodyText());
				} catch (RuntimeException ex) {
					return Http.text(400, "events must be JSON");
				}
				// a batch {"deviceId", "appId", "appVersion", "os", "events": [...]}, a bare array or one event
				List<Object> events = new ArrayList<>();
				Map<String, Object> batch = new LinkedHashMap<>();
				if (body instanceof List) {
					events.addAll((List<?>) body);
				} else if (body instanceof Map && ((Map<?, ?>) body).get("events") instanceof List) {
					batch.putAll(Content.cast(body));
					events.addAll((List<?>) batch.remove("events"));
				} else {
					events.add(body);
				}
				for (Object o : events) {
					if (o instanceof Map) {
						Map<String, Object> e = new LinkedHashMap<>(Content.cast(o));
						for (Map.Entry<String, Object> b : batch.entrySet())
							e.putIfAbsent(b.getKey(), b.getValue());
						e.put("_path", "analytics/events");
						store().addTrackingEvent(e);
					}
				}
				return Http.json(Json.obj("status", "ok", "received", events.size()));
			}
			default:
				return null;
		}
	}

	// ---- life switches: GET/POST /life/switches ----

	Http.Resp life(String path, Http.Req req) {
		if (!path.equals("switches"))
			return null;
		String key = "life:" + req.param("udid", "") + ":" + req.param("appId", "");
		synchronized (store()) {
			Map<String, Object> rec = store().mAppIds.computeIfAbsent(key, k -> Json.obj("inapp", 1L));
			if (req.mMethod.equals("POST")) {
				String v = req.param("inapp");
				if (!"0".equals(v) && !"1".equals(v))
					return Http.json(List.of(Json.obj("status", "error", "error", "inapp must be 0 or 1")));
				rec.put("inapp", Long.parseLong(v));
			}
			return Http.json(List.of(Json.obj("status", "ok", "inapp", rec.get("inapp"))));
		}
	}

	// ---- push registration: POST /push/register ----

	Http.Resp push(String path, Http.Req req) {
		if (!path.equals("register") || !req.mMethod.equals("POST"))
			return null;
		String token = req.param("token");
		if (token == null || token.isEmpty())
			return Http.json(List.of(Json.obj("status", "error", "error", "no token")));
		synchronized (store()) {
			Map<String, Object> rec = Json.obj(
					"token", token,
					"platform", req.param("platform", ""),
					"bundleId", req.param("bundleId", ""),
					"udid", req.param("udid", ""),
					"appId", req.param("appId", ""),
					"channels", channels(req.param("channels", "")));
			store().mAppIds.put("push:" + req.param("udid", token), rec);
		}
		return ok();
	}

	private static List<Object> channels(String s) {
		List<Object> l = new ArrayList<>();
		for (String c : s.split(","))
			if (!c.trim().isEmpty())
				l.add(c.trim());
		return l;
	}

	// ---- cloud store (bookmarks) ----

	/** Cloud data belongs to the logged-in user (ssoId), else to the app instance. */
	private String cloudOwner(Http.Req req) {
		String sso = req.param("ssoId");
		if (sso != null && !sso.isEmpty() && mServer.sso().loggedInUser(sso) != null)
			return "sso:" + sso;
		String app = req.param("appId");
		if (app == null || app.isEmpty())
			app = req.param("APPID", req.param("udid", req.param("UDID", "")));
		return "app:" + app;
	}

	private static final String CLOUD_DATE = "yyyy-MM-dd HH:mm:ss";

	private static String cloudDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat(CLOUD_DATE, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static long cloudDate(String s) {
		if (s == null)
			return System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat(CLOUD_DATE, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	/**
	 * POST /cloud/kv       values=[{"key","val","isDeleted"}...] (changed values; may be empty) ->
	 *                      {"status":"ok","values":[every value of the owner, deleted ones with isDeleted true]}
	 * GET|POST /cloud/files            -> {"status":"ok","files":[{"name","lastModified","metadata","isDeleted"}]}
	 * POST /cloud/files/upload         name, metadata (JSON object), lastModified, data (base64) -> {"status":"ok"}
	 * POST /cloud/files/delete         name -> {"status":"ok"}
	 * GET  /cloud/files/get?name=..    -> the file's bytes (404 when absent or deleted)
	 */
	Http.Resp cloud(String path, Http.Req req) {
		String owner = cloudOwner(req);
		synchronized (store()) {
			switch (path) {
				case "kv":
					return cloudKv(owner, req);
				case "files":
					return Http.json(Json.obj("status", "ok", "files", fileIndex(owner)));
				case "files/upload":
					return cloudUpload(owner, req);
				case "files/delete": {
					Map<String, Object> f = store().mCloudFiles.computeIfAbsent(owner, k -> new LinkedHashMap<>()).get(req.param("name", ""));
					if (f != null) {
						f.put("isDeleted", true);
						f.remove("data");
						f.put("lastModified", cloudDate(System.currentTimeMillis()));
					}
					return Http.json(Json.obj("status", "ok"));
				}
				case "files/get": {
					Map<String, Object> f = store().mCloudFiles.computeIfAbsent(owner, k -> new LinkedHashMap<>()).get(req.param("name", ""));
					if (f == null || Json.bool(f, "isDeleted", false) || f.get("data") == null)
						return Http.notFound("cloud file");
					return Http.bytes("application/octet-stream", Base64.getDecoder().decode((String) f.get("data")));
				}
				default:
					return null;
			}
		}
	}

	private Http.Resp cloudKv(String owner, Http.Req req) {
		Map<String, Map<String, Object>> kv = store().mCloudKV.computeIfAbsent(owner, k -> new LinkedHashMap<>());
		String values = req.param("values");
		if (values == null && req.bodyText().trim().startsWith("["))
			values = req.bodyText();
		try {
			for (Object o : Json.parseArray(values == null ? "[]" : values)) {
				Map<String, Object> v = Content.cast(o);
				String key = Json.str(v, "key", null);
				if (key == null)
					continue;
				boolean deleted = Json.bool(v, "isDeleted", false);
				kv.put(key, Json.obj("key", key, "val", deleted ? "" : Json.str(v, "val", ""), "isDeleted", deleted));
			}
		} catch (RuntimeException e) {
			return Http.json(400, Json.obj("status", "error", "error", "values must be a JSON array"));
		}
		return Http.json(Json.obj("status", "ok", "values", new ArrayList<>(kv.values())));
	}

	private List<Object> fileIndex(String owner) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> f : store().mCloudFiles.computeIfAbsent(owner, k -> new LinkedHashMap<>()).values())
			l.add(Json.obj("name", f.get("name"), "lastModified", f.get("lastModified"), "metadata", f.get("metadata"),
					"isDeleted", f.get("isDeleted")));
		return l;
	}

	private Http.Resp cloudUpload(String owner, Http.Req req) {
		String name = req.param("name");
		if (name == null || name.isEmpty())
			return Http.json(400, Json.obj("status", "error", "error", "name missing"));
		Object meta;
		try {
			meta = Json.parse(req.param("metadata", "{}"));
		} catch (RuntimeException e) {
			meta = new LinkedHashMap<>();
		}
		String data = req.param("data", "");
		try {
			Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			return Http.json(400, Json.obj("status", "error", "error", "data must be base64"));
		}
		store().mCloudFiles.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(name, Json.obj(
				"name", name,
				"lastModified", cloudDate(cloudDate(req.param("lastModified"))),
				"metadata", meta,
				"isDeleted", false,
				"data", data));
		return Http.json(Json.obj("status", "ok"));
	}

	// ---- in-app messages ----

	/**
	 * POST|GET /inappmsg/messages  applicationId, udid -> [{"id","msg","format","type", params...}] the messages
	 *                              the device has not confirmed yet (HTML: msg = URL of its page)
	 * POST|GET /inappmsg/confirmed applicationId, udid -> [ids the device confirmed]
	 * POST /inappmsg/confirm       applicationId, udid, msgId, resend -> [{"status":"ok"}] or [{"status":"error","error":..}]
	 * GET  /inappmsg/content/<id>/index.html  the HTML of an HTML message
	 */
	Http.Resp inappMessages(String path, Http.Req req) {
		String udid = req.param("udid", req.param("UDID", ""));
		synchronized (store()) {
			Set<Long> confirmed = store().mConfirmedMessages.computeIfAbsent(udid, k -> new LinkedHashSet<>());
			switch (path) {
				case "messages": {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> m : mServer.content().mMessages) {
						long id = Json.num(m, "id", -1);
						if (confirmed.contains(id))
							continue;
						String type = Json.str(m, "type", "PLAIN");
						String text = type.equals("HTML")
								? req.mBase + "/inappmsg/content/" + id + "/index.html"
								: ContentServer.expand(Json.str(m, "text", ""), req);
						Map<String, Object> msg = Json.obj("id", id, "msg", text, "format", Json.str(m, "format", "text"), "type", type);
						Map<String, Object> params = Json.map(m, "params");
						if (params != null)
							for (Map.Entry<String, Object> e : params.entrySet())
								msg.putIfAbsent(e.getKey(), e.getValue() instanceof String ? ContentServer.expand((String) e.getValue(), req) : e.getValue());
						l.add(msg);
					}
					return Http.json(l);
				}
				case "confirmed":
					return Http.json(new ArrayList<>(confirmed));
				case "confirm": {
					long id;
					try {
						id = Long.parseLong(req.param("msgId", ""));
					} catch (NumberFormatException e) {
						return Http.json(List.of(Json.obj("status", "error", "error", "UNKNOWN_MESSAGE")));
					}
					boolean known = false;
					for (Map<String, Object> m : mServer.content().mMessages)
						known |= Json.num(m, "id", -1) == id;
					if (!known)
						return Http.json(List.of(Json.obj("status", "error", "error", "UNKNOWN_MESSAGE")));
					if (udid.isEmpty())
						return Http.json(List.of(Json.obj("status", "error", "error", "NO_UDID")));
					confirmed.add(id);
					return ok();
				}
				default:
					if (path.startsWith("content/")) {
						String[] p = path.split("/");
						for (Map<String, Object> m : mServer.content().mMessages)
							if (p.length >= 2 && Long.toString(Json.num(m, "id", -1)).equals(p[1]))
								return Http.html("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"></head><body>"
										+ ContentServer.expand(Json.str(m, "text", ""), req) + "</body></html>");
					}
					return null;
			}
		}
	}

	// ---- audio lists: GET /audio/download/list_v2/<app id>/<document id> ----

	Http.Resp audio(String path, Http.Req req) {
		String[] p = path.split("/");
		if (p.length != 4 || !p[0].equals("download") || !p[1].equals("list_v2"))
			return null;
		Content.Issue issue;
		try {
			issue = mServer.content().issue(Integer.parseInt(p[3]));
		} catch (NumberFormatException e) {
			return null;
		}
		if (issue == null)
			return Http.notFound("document");
		return Http.json(audioItems(issue, req));
	}

	/** One item per article that has audio. */
	List<Object> audioItems(Content.Issue issue, Http.Req req) {
		List<Object> l = new ArrayList<>();
		int n = 0;
		for (Content.Article a : issue.mArticles) {
			n++;
			if (!a.mAudio)
				continue;
			l.add(Json.obj(
					"id", issue.mId * 100 + n,
					"uuid", "audio-" + a.mId,
					"url", audioUrl(req, a),
					"title", a.mTitle,
					"subtitle", a.mSubtitle,
					"teaser", a.mText.length() > 120 ? a.mText.substring(0, 120) + "…" : a.mText,
					"ressort", a.mRessort,
					"artworkUrl", mServer.pageThumbUrl(req, issue, a.mPage),
					"duration", (long) Math.ceil(ContentServer.audioSeconds(a)),
					"articleIds", List.of(a.mId),
					"docId", issue.mId,
					"docName", issue.mGroup.mName,
					"docDate", issue.mDate.atStartOfDay(mServer.content().mZone).toInstant().toEpochMilli()));
		}
		return l;
	}

	String audioUrl(Http.Req req, Content.Article a) {
		return mServer.issueUrl(req, a.mIssue) + "/audio/" + a.mId + ".wav";
	}

	// ---- article-view template: GET /templates/<name>.zip (If-Modified-Since -> 304) ----

	Http.Resp template(String path, Http.Req req) throws IOException {
		if (!path.endsWith(".zip"))
			return null;
		String name = path.substring(0, path.length() - 4);
		if (name.contains("/") || name.contains(".."))
			return null;
		File dir = new File(mServer.content().mDir, "templates/" + name);
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length == 0)
			return null;
		long newest = 0;
		for (File f : files)
			newest = Math.max(newest, f.lastModified() / 1000 * 1000);
		String since = req.mHeaders.getFirst("If-Modified-Since");
		if (since != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
				if (f.parse(since).getTime() >= newest)
					return new Http.Resp(304, null, null).lastModified(newest);
			} catch (ParseException e) {
				// send the zip
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (File f : files) {
				ZipEntry e = new ZipEntry(f.getName());
				e.setTime(f.lastModified());
				z.putNextEntry(e);
				z.write(Files.readAllBytes(f.toPath()));
				z.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Http.bytes("application/zip", out.toByteArray()).lastModified(newest);
	}
}
