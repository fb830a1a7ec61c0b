/*
 * Part of the stand-in for the platform's content server (see ContentServer): the platform's
 * smaller services - tracking and analytics events (kept in the Store for tests), the in-app news
 * switch ("life"), push registration, the cloud store of bookmarks (key/values and files), in-app
 * messages and their confirmations, the article audio lists, the start page's adverts and the
 * article-view HTML template.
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

	// ---- analytics: GET /analytics/config, POST /analytics/events (JSON array or object; each event
	//      is kept with "_request", the number of the request it came in) ----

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
				int request = store().nextId();
				for (Object o : events) {
					if (o instanceof Map) {
						Map<String, Object> e = new LinkedHashMap<>(Content.cast(o));
						for (Map.Entry<String, Object> b : batch.entrySet())
							e.putIfAbsent(b.getKey(), b.getValue());
						e.put("_path", "analytics/events");
						e.put("_request", request);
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

	private static final String CLOUD_DATE = "yyyy-MM-dd HH:mm:ss";

	private String cloudDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat(CLOUD_DATE, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(mServer.content().mZone));
		return f.format(new Date(millis));
	}

	/**
	 * The cloud of one owner (the app's owner id: the signed-in user, else the device):
	 * POST /cloud/values      owner, changes=[{"key","val","deleted"}] -> {"status":"ok","values":[{"key","val"}]}
	 *                         (every value the owner has after the changes; deleted ones are gone)
	 * GET  /cloud/files       owner -> {"status":"ok","files":[{"name","lastModified","metadata"}]}
	 * GET  /cloud/file        owner, name -> the file's bytes (404 when absent)
	 * POST /cloud/file/put    owner, name, metadata (JSON object), data (base64) -> {"status":"ok"}
	 * POST /cloud/file/delete owner, name -> {"status":"ok"}
	 */
	Http.Resp cloud(String path, Http.Req req) {
		String owner = req.param("owner");
		if (owner == null || owner.isEmpty())
			return Http.json(400, Json.obj("status", "error", "error", "owner missing"));
		synchronized (store()) {
			Map<String, Map<String, Object>> values = store().mCloudKV.computeIfAbsent(owner, k -> new LinkedHashMap<>());
			Map<String, Map<String, Object>> files = store().mCloudFiles.computeIfAbsent(owner, k -> new LinkedHashMap<>());
			switch (path) {
				case "values":
					return cloudValues(values, req);
				case "files": {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> f : files.values())
						l.add(Json.obj("name", f.get("name"), "lastModified", f.get("lastModified"), "metadata", f.get("metadata")));
					return Http.json(Json.obj("status", "ok", "files", l));
				}
				case "file": {
					Map<String, Object> f = files.get(req.param("name", ""));
					if (f == null)
						return Http.notFound("cloud file");
					return Http.bytes("application/octet-stream", Base64.getDecoder().decode((String) f.get("data")));
				}
				case "file/put":
					return cloudPut(files, req);
				case "file/delete":
					files.remove(req.param("name", ""));
					return Http.json(Json.obj("status", "ok"));
				default:
					return null;
			}
		}
	}

	private Http.Resp cloudValues(Map<String, Map<String, Object>> values, Http.Req req) {
		try {
			for (Object o : Json.parseArray(req.param("changes", "[]"))) {
				Map<String, Object> v = Content.cast(o);
				String key = Json.str(v, "key", null);
				if (key == null)
					continue;
				if (Json.bool(v, "deleted", false))
					values.remove(key);
				else
					values.put(key, Json.obj("key", key, "val", Json.str(v, "val", "")));
			}
		} catch (RuntimeException e) {
			return Http.json(400, Json.obj("status", "error", "error", "changes must be a JSON array"));
		}
		return Http.json(Json.obj("status", "ok", "values", new ArrayList<>(values.values())));
	}

	private Http.Resp cloudPut(Map<String, Map<String, Object>> files, Http.Req req) {
		String name = req.param("name");
		if (name == null || name.isEmpty())
			return Http.json(400, Json.obj("status", "error", "error", "name missing"));
		Object meta;
		try {
			meta = Json.parse(req.param("metadata", "{}"));
		} catch (RuntimeException e) {
			return Http.json(400, Json.obj("status", "error", "error", "metadata must be a JSON object"));
		}
		String data = req.param("data", "");
		try {
			Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			return Http.json(400, Json.obj("status", "error", "error", "data must be base64"));
		}
		files.put(name, Json.obj(
				"name", name,
				"lastModified", cloudDate(System.currentTimeMillis()),
				"metadata", meta,
				"data", data));
		return Http.json(Json.obj("status", "ok"));
	}

	// ---- in-app messages ----

	/**
	 * POST /inappmsg/list         applicationId, udid -> [{"id","msg","format","type","resend", params...}] the
	 *                              messages the device has not confirmed (HTML and COUPON: msg = URL of the page)
	 * POST /inappmsg/confirm       applicationId, udid, msgId, resend ("1": list it again) -> [{"status":"ok"}]
	 *                              or [{"status":"error","error":..}]
	 * GET  /inappmsg/content/<id>/index.html  the HTML of an HTML message (COUPON: the template)
	 */
	Http.Resp inappMessages(String path, Http.Req req) {
		String udid = req.param("udid", req.param("UDID", ""));
		synchronized (store()) {
			Set<Long> confirmed = store().mConfirmedMessages.computeIfAbsent(udid, k -> new LinkedHashSet<>());
			Set<Long> resent = store().mResendMessages.computeIfAbsent(udid, k -> new LinkedHashSet<>());
			switch (path) {
				case "list": {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> m : mServer.content().mMessages) {
						long id = Json.num(m, "id", -1);
						if (confirmed.contains(id))
							continue;
						String type = Json.str(m, "type", "PLAIN");
						String text = type.equals("PLAIN")
								? ContentServer.expand(Json.str(m, "text", ""), req)
								: req.mBase + "/inappmsg/content/" + id + "/index.html";
						Map<String, Object> msg = Json.obj("id", id, "msg", text,
								"format", Json.str(m, "format", type.equals("PLAIN") ? "PLAIN" : "HTML"), "type", type,
								"resend", resent.contains(id), "resendAfterHours", -1);
						Map<String, Object> params = Json.map(m, "params");
						if (params != null)
							for (Map.Entry<String, Object> e : params.entrySet())
								msg.putIfAbsent(e.getKey(), e.getValue() instanceof String ? ContentServer.expand((String) e.getValue(), req) : e.getValue());
						l.add(msg);
					}
					return Http.json(l);
				}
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
					if ("1".equals(req.param("resend"))) {
						confirmed.remove(id);
						resent.add(id);
					} else {
						confirmed.add(id);
						resent.remove(id);
					}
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

	// ---- adverts of the start page: GET /adverts (JSON array), GET /adverts/<n>.png (the n-th advert's image) ----

	/**
	 * From the content folder's adverts.json ({"adverts": [{"positionId", "title", "text", "linkUrl",
	 * "modified"}]}): the list as the app reads it, each with the URL of an image made from its title
	 * and text.
	 */
	Http.Resp adverts(String path, Http.Req req) throws IOException {
		File f = mServer.content().file("adverts.json");
		List<Object> adverts = f == null ? List.of() : Json.list(Content.readObject(f), "adverts");
		if (path.isEmpty()) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < adverts.size(); i++) {
				Map<String, Object> a = Content.cast(adverts.get(i));
				l.add(Json.obj("positionId", Json.num(a, "positionId", 0),
						"image", req.mBase + "/adverts/" + i + ".png",
						"linkUrl", ContentServer.expand(Json.str(a, "linkUrl", null), req),
						"modified", Json.str(a, "modified", "")));
			}
			return Http.json(l);
		}
		if (!path.endsWith(".png"))
			return null;
		int i;
		try {
			i = Integer.parseInt(path.substring(0, path.length() - 4));
		} catch (NumberFormatException e) {
			return null;
		}
		if (i < 0 || i >= adverts.size())
			return null;
		Map<String, Object> a = Content.cast(adverts.get(i));
		return Http.bytes("image/png", MediaMaker.pageImage(600, Json.str(a, "title", ""), Json.str(a, "text", ""), List.of()));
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
