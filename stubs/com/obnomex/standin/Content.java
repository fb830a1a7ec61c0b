/*
 * Part of the stand-in for the platform's content server (see ContentServer): the content folder
 * read into memory. Layout of the folder:
 *   app.json                     app-wide settings (main JSON parameters, app settings, hello message)
 *   users.json                   SSO users with password and their subscriptions
 *   messages.json                in-app messages
 *   coupons.json                 (optional) coupon codes and what they give
 *   adverts.json                 (optional) adverts of the start page
 *   pages/*.html                 web pages (imprint, privacy, tutorial, ...)
 *   groups/<groupId>/group.json  a group (newspaper edition / supplement) with properties and products
 *   groups/<groupId>/<issueId>/issue.json   an issue: release day (daysAgo), pages, articles (the page
 *                                PDFs, images and audio are made from it; an article's "gallery"
 *                                lists the captions of its photos)
 *   groups/<groupId>/<issueId>/ads/   (optional) the reader's advert pages: ads.json (page number ->
 *                                file shown before that page) and the files
 * Release dates are computed relative to the day the server reads the folder.
 */
package com.obnomex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Content {

	public final File mDir;
	public final ZoneId mZone;
	public final LocalDate mToday;
	public final Map<String, Object> mApp;
	public final List<Group> mGroups = new ArrayList<>();
	public final Map<Integer, Issue> mIssuesById = new LinkedHashMap<>();
	public final List<User> mUsers = new ArrayList<>();
	public final List<Map<String, Object>> mMessages = new ArrayList<>();
	public final List<Map<String, Object>> mCoupons = new ArrayList<>();

	public static class Group {
		public int mId;
		public String mName, mShortName, mFullName;
		public Map<String, Object> mJson;
		/** newest first */
		public final List<Issue> mIssues = new ArrayList<>();

		public List<Map<String, Object>> products() {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Object o : Json.list(mJson, "products"))
				l.add(cast(o));
			return l;
		}

		public String singlePurchaseProductId() {
			return Json.str(mJson, "singlePurchaseProductId", null);
		}

		public Map<String, Object> properties() {
			Map<String, Object> p = Json.map(mJson, "properties");
			return p == null ? new LinkedHashMap<>() : p;
		}

		public int pagesReview() {
			return (int) Json.num(properties(), "pagesreview", 0);
		}

		public int probeAboDays() {
			return (int) Json.num(properties(), "probeaboDays", 0);
		}
	}

	public static class Article {
		public String mId;
		public int mPage;
		public String mRessort, mTitle, mSubtitle, mText;
		public boolean mAudio;
		/** captions of the article's photo gallery ("gallery"), none when it has only its image */
		public final List<String> mGallery = new ArrayList<>();
		public Issue mIssue;
		/** [left, top, right, bottom] on the page, set when the page is made */
		public int[] mBox;
	}

	public static class Issue {
		public int mId;
		public Group mGroup;
		public LocalDate mDate;
		public Map<String, Object> mJson;
		public final List<String> mPageTitles = new ArrayList<>();
		public final List<Article> mArticles = new ArrayList<>();
		/** made on first use */
		private List<PdfMaker.Page> mPages;
		File mDir;

		public int pageCount() {
			return mPageTitles.size();
		}

		public List<Article> articlesOnPage(int page) {
			List<Article> l = new ArrayList<>();
			for (Article a : mArticles)
				if (a.mPage == page)
					l.add(a);
			return l;
		}

		public Article article(String id) {
			for (Article a : mArticles)
				if (a.mId.equals(id))
					return a;
			return null;
		}

		public boolean isPublic() {
			return "true".equals(Json.str(Json.map(mJson, "properties"), "public", null));
		}

		/** Page n (1-based) as PDF with its words, made from the issue's description. */
		public synchronized PdfMaker.Page page(int n) {
			if (mPages == null) {
				mPages = new ArrayList<>();
				for (int p = 1; p <= pageCount(); p++) {
					List<PdfMaker.Block> blocks = new ArrayList<>();
					List<Article> arts = articlesOnPage(p);
					for (Article a : arts)
						blocks.add(new PdfMaker.Block(a.mTitle, a.mSubtitle + ". " + a.mText));
					PdfMaker.Page made = PdfMaker.makePage(mGroup.mName + " - " + mPageTitles.get(p - 1) + " - Seite " + p, blocks);
					for (int i = 0; i < arts.size(); i++)
						arts.get(i).mBox = made.mBlockBoxes.get(i);
					mPages.add(made);
				}
			}
			return mPages.get(n - 1);
		}

		/** The page box "{0, 0, w, h}" from the page's /MediaBox. */
		public int[] mediaBox(int n) {
			String s = new String(page(n).mPdf, StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(s);
			if (!m.find())
				return new int[] { 0, 0, PdfMaker.PAGE_WIDTH, PdfMaker.PAGE_HEIGHT };
			int[] r = new int[4];
			for (int i = 0; i < 4; i++)
				r[i] = (int) Math.round(Double.parseDouble(m.group(i + 1)));
			return r;
		}
	}

	public static class User {
		public String mUsername, mPassword, mSsoId, mEmail, mName;
		public Map<String, Object> mJson;

		public List<Map<String, Object>> subscriptions() {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Object o : Json.list(mJson, "subscriptions"))
				l.add(cast(o));
			return l;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cast(Object o) {
		return (Map<String, Object>) o;
	}

	public Content(File dir) throws IOException {
		mDir = dir;
		mApp = readObject(new File(dir, "app.json"));
		mZone = ZoneId.of(Json.str(mApp, "timeZone", "Europe/Berlin"));
		mToday = ZonedDateTime.now(mZone).toLocalDate();

		File[] groupDirs = new File(dir, "groups").listFiles(File::isDirectory);
		if (groupDirs != null) {
			for (File gd : groupDirs) {
				File gj = new File(gd, "group.json");
				if (!gj.isFile())
					continue;
				Group g = new Group();
				g.mJson = readObject(gj);
				g.mId = (int) Json.num(g.mJson, "id", Long.parseLong(gd.getName()));
				g.mName = Json.str(g.mJson, "name", gd.getName());
				g.mShortName = Json.str(g.mJson, "shortName", null);
				g.mFullName = Json.str(g.mJson, "fullName", g.mName);
				File[] issueDirs = gd.listFiles(File::isDirectory);
				if (issueDirs != null) {
					for (File id : issueDirs) {
						File ij = new File(id, "issue.json");
						if (ij.isFile())
							g.mIssues.add(readIssue(g, id, readObject(ij)));
					}
				}
				g.mIssues.sort(Comparator.comparing((Issue i) -> i.mDate).reversed().thenComparing(i -> -i.mId));
				for (Issue i : g.mIssues)
					mIssuesById.put(i.mId, i);
				mGroups.add(g);
			}
		}
		mGroups.sort(Comparator.comparingInt(g -> g.mId));

		File users = new File(dir, "users.json");
		if (users.isFile()) {
			for (Object o : Json.list(readObject(users), "users")) {
				Map<String, Object> u = cast(o);
				User user = new User();
				user.mJson = u;
				user.mUsername = Json.str(u, "username", "");
				user.mPassword = Json.str(u, "password", "");
				user.mSsoId = Json.str(u, "ssoId", user.mUsername);
				user.mEmail = Json.str(u, "email", user.mUsername);
				user.mName = Json.str(u, "name", user.mUsername);
				mUsers.add(user);
			}
		}
		File messages = new File(dir, "messages.json");
		if (messages.isFile())
			for (Object o : Json.list(readObject(messages), "messages"))
				mMessages.add(cast(o));
		File coupons = new File(dir, "coupons.json");
		if (coupons.isFile())
			for (Object o : Json.list(readObject(coupons), "coupons"))
				mCoupons.add(cast(o));
	}

	private Issue readIssue(Group g, File dir, Map<String, Object> j) {
		Issue i = new Issue();
		i.mJson = j;
		i.mDir = dir;
		i.mGroup = g;
		i.mId = (int) Json.num(j, "id", Long.parseLong(dir.getName()));
		i.mDate = mToday.minusDays(Json.num(j, "daysAgo", 0));
		for (Object p : Json.list(j, "pages"))
			i.mPageTitles.add(Json.str(cast(p), "title", ""));
		for (Object o : Json.list(j, "articles")) {
			Map<String, Object> a = cast(o);
			Article art = new Article();
			art.mIssue = i;
			art.mId = Json.str(a, "id", i.mId + "-" + (i.mArticles.size() + 1));
			art.mPage = (int) Json.num(a, "page", 1);
			art.mRessort = Json.str(a, "ressort", "");
			art.mTitle = Json.str(a, "title", "");
			art.mSubtitle = Json.str(a, "subtitle", "");
			art.mText = Json.str(a, "text", "");
			art.mAudio = Json.bool(a, "audio", false);
			for (Object c : Json.list(a, "gallery"))
				art.mGallery.add(String.valueOf(c));
			i.mArticles.add(art);
		}
		return i;
	}

	static Map<String, Object> readObject(File f) throws IOException {
		return Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	public Group group(int id) {
		for (Group g : mGroups)
			if (g.mId == id)
				return g;
		return null;
	}

	public Issue issue(int id) {
		return mIssuesById.get(id);
	}

	/** All issues, newest first. */
	public List<Issue> allIssues() {
		List<Issue> l = new ArrayList<>(mIssuesById.values());
		l.sort(Comparator.comparing((Issue i) -> i.mDate).reversed().thenComparing(i -> -i.mId));
		return Collections.unmodifiableList(l);
	}

	public User userByName(String username) {
		for (User u : mUsers)
			if (u.mUsername.equalsIgnoreCase(username))
				return u;
		return null;
	}

	public User userBySsoId(String ssoId) {
		for (User u : mUsers)
			if (u.mSsoId.equals(ssoId))
				return u;
		return null;
	}

	/** The issue or group file of the content folder, for pages/ and the like; null outside it. */
	public File file(String relPath) throws IOException {
		File f = new File(mDir, relPath).getCanonicalFile();
		if (!f.getPath().startsWith(mDir.getCanonicalPath() + File.separator) || !f.isFile())
			return null;
		return f;
	}
}
