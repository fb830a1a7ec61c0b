/*
 * Part of the stand-in for the platform's content server (see ContentServer): the request and
 * response forms the stand-in's handlers work with, on top of com.sun.net.httpserver.
 */
package com.obnomex.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Http {

	private Http() {
	}

	public static final class Req {
		public final String mMethod;
		public final String mPath;
		public final Map<String, String> mQuery;
		public final Map<String, String> mForm;
		public final byte[] mBody;
		public final Headers mHeaders;
		/** base URL of the server as the client reached it, without trailing '/' */
		public final String mBase;

		Req(HttpExchange ex, String base) throws IOException {
			mMethod = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			mPath = ex.getRequestURI().getRawPath();
			mQuery = parseForm(ex.getRequestURI().getRawQuery());
			mHeaders = ex.getRequestHeaders();
			mBody = readAll(ex.getRequestBody());
			String ct = mHeaders.getFirst("Content-Type");
			if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
				mForm = parseForm(new String(mBody, StandardCharsets.UTF_8));
			else
				mForm = new LinkedHashMap<>();
			mBase = base;
		}

		/** A form field, else a query parameter, else null. */
		public String param(String name) {
			String v = mForm.get(name);
			return v != null ? v : mQuery.get(name);
		}

		public String param(String name, String def) {
			String v = param(name);
			return v == null ? def : v;
		}

		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		public String bodyText() {
			return new String(mBody, StandardCharsets.UTF_8);
		}

		/** Decoded path segments, e.g. "/a/b%20c" -> [a, b c]. */
		public String[] segments() {
			String p = mPath.startsWith("/") ? mPath.substring(1) : mPath;
			if (p.isEmpty())
				return new String[0];
			String[] s = p.split("/", -1);
			for (int i = 0; i < s.length; i++)
				s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
			return s;
		}
	}

	public static final class Resp {
		public int mStatus;
		public String mType;
		public byte[] mBody;
		public final Map<String, String> mHeaders = new LinkedHashMap<>();

		public Resp(int status, String type, byte[] body) {
			mStatus = status;
			mType = type;
			mBody = body;
		}

		public Resp header(String name, String value) {
			mHeaders.put(name, value);
			return this;
		}

		public Resp lastModified(long millis) {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return header("Last-Modified", f.format(new Date(millis)));
		}
	}

	public static Resp json(Object o) {
		return json(200, o);
	}

	public static Resp json(int status, Object o) {
		return new Resp(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	public static Resp text(int status, String s) {
		return new Resp(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Resp html(String s) {
		return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Resp bytes(String type, byte[] b) {
		return new Resp(200, type, b);
	}

	public static Resp notFound(String what) {
		return text(404, "not found: " + what);
	}

	public static Resp redirect(String location) {
		return new Resp(302, "text/plain; charset=utf-8", new byte[0]).header("Location", location);
	}

	/** Sends the answer; a "Range: bytes=N-" request gets the rest of the body from N (206). */
	static void send(HttpExchange ex, Req req, Resp r) throws IOException {
		byte[] body = r.mBody == null ? new byte[0] : r.mBody;
		int status = r.mStatus;
		Headers h = ex.getResponseHeaders();
		for (Map.Entry<String, String> e : r.mHeaders.entrySet())
			h.set(e.getKey(), e.getValue());
		if (r.mType != null)
			h.set("Content-Type", r.mType);
		String range = req == null ? null : req.mHeaders.getFirst("Range");
		if (status == 200 && range != null && range.startsWith("bytes=")) {
			String[] fromTo = range.substring(6).split("-", 2);
			try {
				int from = Integer.parseInt(fromTo[0].trim());
				int to = fromTo.length > 1 && !fromTo[1].trim().isEmpty() ? Integer.parseInt(fromTo[1].trim()) : body.length - 1;
				if (from >= body.length) {
					h.set("Content-Range", "bytes */" + body.length);
					status = 416;
					body = new byte[0];
				} else {
					to = Math.min(to, body.length - 1);
					byte[] part = new byte[to - from + 1];
					System.arraycopy(body, from, part, 0, part.length);
					h.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
					status = 206;
					body = part;
				}
			} catch (NumberFormatException e) {
				// not a range we understand: whole body
			}
		}
		h.set("Accept-Ranges", "bytes");
		boolean noBody = status == 204 || status == 304 || (req != null && req.mMethod.equals("HEAD"));
		if (noBody) {
			if (req != null && req.mMethod.equals("HEAD") && status != 204 && status != 304)
				h.set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			k = URLDecoder.decode(k, StandardCharsets.UTF_8);
			if (!m.containsKey(k))
				m.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		return out.toByteArray();
	}
}
