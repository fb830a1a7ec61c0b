/*
 * Stand-in for the Weekli widget server, whose prospects widget the app's home shows in a web view
 * (WeekliManager, WeekliWebViewFragment). That outside server cannot be had here, so the content
 * stand-in answers its two pages from the content folder's weekli.json ({"regions": {<region code>:
 * [{"id", "title", "text", "pages": [<page title>, ...]}]}}):
 * - /weekli/widget?key=&region=&paddingLeft=&paddingRight= : the region's prospects, each a link
 *   that calls the app's bridge WeekliWebInterface.openDocumentViewer(<prospect page URL>, 1, 0);
 *   no key gives 403, a region the file does not know 404;
 * - /weekli/prospekt/<id> : the prospect's pages and a button that calls
 *   WeekliWebInterface.closeDocumentViewer().
 */
package com.obnomex.standin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

class Weekli {

	private final ContentServer mServer;

	Weekli(ContentServer server) {
		mServer = server;
	}

	Http.Resp handle(String path, Http.Req req) throws IOException {
		File f = mServer.content().file("weekli.json");
		Map<String, Object> regions = Json.map(f == null ? null : Content.readObject(f), "regions");
		if (regions == null)
			return null;
		if (path.equals("widget")) {
			if (req.param("key", "").isEmpty())
				return Http.text(403, "missing key");
			String region = req.param("region", "");
			if (!regions.containsKey(region))
				return Http.notFound("region " + region);
			StringBuilder sb = new StringBuilder("<html><body style=\"margin:0;padding:0 " + req.intParam("paddingRight", 0)
					+ "px 0 " + req.intParam("paddingLeft", 0) + "px\">");
			for (Object o : (List<?>) regions.get(region)) {
				Map<String, Object> p = Content.cast(o);
				String url = req.mBase + "/weekli/prospekt/" + Json.str(p, "id", "");
				sb.append("<p><a href=\"#\" onclick=\"WeekliWebInterface.openDocumentViewer('").append(Sso.esc(url))
						.append("', 1, 0); return false;\">").append(Sso.esc(Json.str(p, "title", ""))).append("</a> ")
						.append(Sso.esc(Json.str(p, "text", ""))).append("</p>");
			}
			return Http.html(sb.append("</body></html>").toString());
		}
		if (!path.startsWith("prospekt/"))
			return null;
		for (Object l : regions.values())
			for (Object o : (List<?>) l) {
				Map<String, Object> p = Content.cast(o);
				if (!path.equals("prospekt/" + Json.str(p, "id", "")))
					continue;
				StringBuilder sb = new StringBuilder("<html><body><button onclick=\"WeekliWebInterface.closeDocumentViewer()\">Schließen</button><h1>")
						.append(Sso.esc(Json.str(p, "title", ""))).append("</h1>");
				for (Object page : Json.list(p, "pages"))
					sb.append("<h2>").append(Sso.esc(String.valueOf(page))).append("</h2>");
				return Http.html(sb.append("</body></html>").toString());
			}
		return null;
	}
}
