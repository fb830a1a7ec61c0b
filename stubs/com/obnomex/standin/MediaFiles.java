/*
 * Part of the stand-in for the platform's content server (see ContentServer): the rich media of
 * an issue as the platform packs it into the issue zip - media.json (per page the article items
 * with their place on the page and their texts, and a photo gallery on the first page) and the
 * article images it names ("img/<article id>.png", rendered from the article's headline; the photos
 * of an article's gallery "img/<article id>-<n>.png", rendered from their captions).
 */
package com.obnomex.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaFiles implements IssueFiles.Media {

	public static final String MEDIA_JSON = "media.json";
	static final int IMAGE_WIDTH = 400;

	static String imageFile(Content.Article a) {
		return "img/" + a.mId + ".png";
	}

	static String galleryFile(Content.Article a, int n) {
		return "img/" + a.mId + "-" + n + ".png";
	}

	@Override
	public Map<String, byte[]> files(Content.Issue issue, int pages, String base) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put(MEDIA_JSON, Json.write(mediaJson(issue, pages)).getBytes(StandardCharsets.UTF_8));
		for (Content.Article a : issue.mArticles)
			if (a.mPage <= pages) {
				files.put(imageFile(a), MediaMaker.pageImage(IMAGE_WIDTH, a.mRessort, a.mSubtitle, List.of(a.mTitle)));
				for (int n = 1; n <= a.mGallery.size(); n++)
					files.put(galleryFile(a, n), MediaMaker.pageImage(IMAGE_WIDTH, a.mRessort, a.mTitle, List.of(a.mGallery.get(n - 1))));
			}
		return files;
	}

	Map<String, Object> mediaJson(Content.Issue issue, int pages) {
		List<Object> pageList = new ArrayList<>();
		for (int n = 1; n <= pages; n++) {
			int[] box = issue.mediaBox(n);
			double w = box[2] - box[0], h = box[3] - box[1];
			issue.page(n); // places the articles on the page
			List<Object> items = new ArrayList<>();
			List<Object> images = new ArrayList<>();
			for (Content.Article a : issue.articlesOnPage(n)) {
				int[] r = a.mBox != null ? a.mBox : new int[] { 0, 0, (int) w, (int) h };
				items.add(Json.obj(
						"type", "article",
						"articleId", a.mId,
						"documentId", issue.mId,
						"title", a.mTitle,
						"ressort", a.mRessort,
						"category", a.mRessort,
						"rect", rect(r[0] / w, r[1] / h, (r[2] - r[0]) / w, (r[3] - r[1]) / h),
						"content", content(issue, a)));
			}
			if (n == 1) {
				for (Content.Article a : issue.mArticles)
					if (a.mPage <= pages)
						images.add(Json.obj("src", imageFile(a), "title", a.mTitle, "desc", a.mSubtitle));
				items.add(Json.obj(
						"type", "gallery",
						"title", "Bilder dieser Ausgabe",
						"rect", rect(0.07, 0.92, 0.86, 0.05),
						"images", images));
			}
			pageList.add(Json.obj("pageNo", n, "title", issue.mPageTitles.get(n - 1), "items", items));
		}
		return Json.obj("documentId", issue.mId, "groupId", issue.mGroup.mId, "pages", pageList, "icons", new LinkedHashMap<>());
	}

	private static Map<String, Object> rect(double x, double y, double w, double h) {
		return Json.obj("x", round(x), "y", round(y), "w", round(w), "h", round(h));
	}

	private static double round(double d) {
		return Math.round(d * 10000) / 10000.0;
	}

	/** The texts the article view fills its template with; "images" is the article's gallery. */
	static Map<String, Object> content(Content.Issue issue, Content.Article a) {
		String text = a.mText;
		int dot = text.indexOf(". ");
		String teaser = dot > 0 ? text.substring(0, dot + 1) : text;
		List<Object> gallery = new ArrayList<>();
		for (int n = 1; n <= a.mGallery.size(); n++)
			gallery.add(Json.obj("src", galleryFile(a, n), "desc", a.mGallery.get(n - 1)));
		Map<String, Object> content = Json.obj(
				"articleId", a.mId,
				"documentId", issue.mId,
				"topline", a.mRessort,
				"title", a.mTitle,
				"subtitle", a.mSubtitle,
				"teaser", teaser,
				"body", "<p>" + esc(text) + "</p>",
				"resort", a.mRessort,
				"ressort", a.mRessort,
				"image", imageFile(a),
				"pageNo", a.mPage);
		if (!gallery.isEmpty())
			content.put("images", gallery);
		return content;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
