/*
 * Part of the stand-in for the platform's content server (see ContentServer): the full-text
 * search service of the platform ("GS": search, topic monitor, bookmark list). Hits come from the
 * article texts of the content folder; topics and their seen hits are kept in the Store.
 * Paths below the search base URL: search, topics/hits, topics/add, topics/delete, topics/list,
 * topics/newhits, topics/merge, bookmarks (all POST with form fields).
 */
package com.obnomex.standin;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Search {

	private final ContentServer mServer;

	Search(ContentServer server) {
		mServer = server;
	}

	private Content content() {
		return mServer.content();
	}

	private Store store() {
		return mServer.store();
	}

	Http.Resp handle(String path, Http.Req req) {
		synchronized (store()) {
			switch (path) {
				case "search":
					return search(req);
				case "topics/hits":
					return topicHits(req);
				case "topics/add":
					return topicAdd(req);
				case "topics/delete":
					return topicDelete(req);
				case "topics/list":
					return Http.json(folders(topics(owner(req)), req));
				case "topics/newhits":
					return topicNewHits(req);
				case "topics/merge":
					return topicMerge(req);
				case "bookmarks":
					return bookmarks(req);
				default:
					return Http.notFound(path);
			}
		}
	}

	// ---- the filter every query carries ----

	static final class Filter {
		Map<Integer, Integer> mRange = new LinkedHashMap<>();
		Set<Integer> mGroups = new HashSet<>();
		Set<Integer> mBought = new HashSet<>();
		Set<Integer> mDownloaded = new HashSet<>();
		boolean mOnlyBought, mOnlyDownloaded;
		String mDocType;
		LocalDate mStart, mEnd;
		LocalDate mToday;

		/** In range: the group is listed and the issue young enough. */
		boolean inRange(Content.Issue i) {
			Integer days = mRange.get(i.mGroup.mId);
			if (days == null)
				return false;
			return days <= 0 || !i.mDate.isBefore(mToday.minusDays(days));
		}

		boolean passes(Content.Issue i) {
			if (!inRange(i))
				return false;
			if (mDocType != null && !mDocType.isEmpty() && !mDocType.equalsIgnoreCase("pdf"))
				return false;
			if (!mGroups.isEmpty() && !mGroups.contains(i.mGroup.mId))
				return false;
			if (mOnlyBought && !mBought.contains(i.mId))
				return false;
			if (mOnlyDownloaded && !mDownloaded.contains(i.mId))
				return false;
			if (mStart != null && i.mDate.isBefore(mStart))
				return false;
			if (mEnd != null && i.mDate.isAfter(mEnd))
				return false;
			return true;
		}
	}

	private Filter filter(Http.Req req) {
		Filter f = new Filter();
		f.mToday = content().mToday;
		try {
			for (Object o : Json.parseArray(req.param("range", "[]"))) {
				for (Map.Entry<String, Object> e : Content.cast(o).entrySet())
					f.mRange.put(Integer.parseInt(e.getKey().trim()), (int) Json.num(Content.cast(o), e.getKey(), 0));
			}
		} catch (RuntimeException e) {
			// no usable range: nothing is searched
		}
		f.mGroups = ids(req.param("pdfPlacesIds"));
		f.mBought = ids(req.param("boughtDocumentsIds"));
		f.mDownloaded = ids(req.param("downloadedDocumentsIds"));
		f.mOnlyBought = "true".equalsIgnoreCase(req.param("onlyBought"));
		f.mOnlyDownloaded = "true".equalsIgnoreCase(req.param("onlyDownloaded"));
		f.mDocType = req.param("docType");
		f.mStart = day(req.param("dateStart"));
		f.mEnd = day(req.param("dateEnd"));
		return f;
	}

	/** The same filter without date, group, bought and downloaded limits (still in range). */
	private static Filter widened(Filter f) {
		Filter w = new Filter();
		w.mToday = f.mToday;
		w.mRange = f.mRange;
		w.mDocType = f.mDocType;
		return w;
	}

	static Set<Integer> ids(String s) {
		Set<Integer> ids = new LinkedHashSet<>();
		if (s == null)
			return ids;
		for (String p : s.split(",")) {
			try {
				if (!p.trim().isEmpty())
					ids.add(Integer.parseInt(p.trim()));
			} catch (NumberFormatException e) {
				// skip
			}
		}
		return ids;
	}

	private static LocalDate day(String s) {
		if (s == null || s.isEmpty())
			return null;
		try {
			return LocalDate.parse(s.trim());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	// ---- phrase matching ----

	/** Terms of a phrase: quoted sequences stay together, word* is a prefix. */
	static List<String> terms(String phrase) {
		List<String> terms = new ArrayList<>();
		if (phrase == null)
			return terms;
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(phrase);
		while (m.find()) {
			String t = m.group(1) != null ? m.group(1) : m.group(2);
			t = t.trim().toLowerCase(Locale.GERMAN);
			if (!t.isEmpty() && !t.equals("*"))
				terms.add(t);
		}
		return terms;
	}

	/** Regex that finds one term in text: whole words, "*" at the end = prefix. */
	static Pattern termPattern(String term) {
		boolean prefix = term.endsWith("*");
		String t = prefix ? term.substring(0, term.length() - 1) : term;
		StringBuilder re = new StringBuilder("(?<![\\p{L}\\p{N}])");
		String[] words = t.split("\\s+");
		for (int i = 0; i < words.length; i++) {
			if (i > 0)
				re.append("\\s+");
			re.append(Pattern.quote(words[i].replace("*", "")));
		}
		re.append(prefix ? "[\\p{L}\\p{N}]*" : "(?![\\p{L}\\p{N}])");
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	static boolean matches(Content.Article a, List<Pattern> patterns) {
		if (patterns.isEmpty())
			return false;
		String all = a.mTitle + "\n" + a.mSubtitle + "\n" + a.mText;
		for (Pattern p : patterns)
			if (!p.matcher(all).find())
				return false;
		return true;
	}

	private List<Content.Article> hits(String phrase, Filter f) {
		List<Pattern> patterns = new ArrayList<>();
		for (String t : terms(phrase))
			patterns.add(termPattern(t));
		List<Content.Article> hits = new ArrayList<>();
		for (Content.Issue i : content().allIssues()) {
			if (!f.passes(i))
				continue;
			for (Content.Article a : i.mArticles)
				if (matches(a, patterns))
					hits.add(a);
		}
		return hits;
	}

	// ---- answers ----

	private static String em(String text, List<Pattern> patterns) {
		String out = text;
		for (Pattern p : patterns)
			out = p.matcher(out).replaceAll("<em>$0</em>");
		return out;
	}

	private static String snippet(String text, List<Pattern> patterns) {
		int at = -1;
		for (Pattern p : patterns) {
			Matcher m = p.matcher(text);
			if (m.find() && (at < 0 || m.start() < at))
				at = m.start();
		}
		int from = Math.max(0, at - 80);
		// start and end at word boundaries
		while (from > 0 && !Character.isWhitespace(text.charAt(from - 1)))
			from++;
		int to = Math.min(text.length(), Math.max(at, 0) + 160);
		while (to < text.length() && !Character.isWhitespace(text.charAt(to)))
			to++;
		String s = (from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : "");
		return em(s, patterns);
	}

	/** docs + highlighting of one page of hits. */
	private Map<String, Object> result(Http.Req req, List<Content.Article> hits, List<String> bookmarkIds, String phrase) {
		int perPage = Math.max(1, req.intParam("numItemsPerPage", 20));
		int page = Math.max(1, req.intParam("pageNum", 1));
		int start = (page - 1) * perPage;
		List<Pattern> patterns = new ArrayList<>();
		for (String t : terms(phrase))
			patterns.add(termPattern(t));

		List<Object> docs = new ArrayList<>();
		Map<String, Object> highlighting = new LinkedHashMap<>();
		for (int k = start; k < Math.min(hits.size(), start + perPage); k++) {
			Content.Article a = hits.get(k);
			String bm = bookmarkIds == null ? null : bookmarkIds.get(k);
			String hitId = bm != null ? "bm-" + bm : "art-" + a.mId;
			Map<String, Object> doc = Json.obj(
					"id", hitId,
					"document_id", a.mIssue.mId,
					"pdf_place_id", a.mIssue.mGroup.mId,
					"release_date", a.mIssue.mDate + "T00:00:00Z",
					"article_id", a.mId);
			if (bm != null)
				doc.put("bookmarkId", bm);
			docs.add(doc);
			highlighting.put(hitId, Json.obj(
					"title_highlight", List.of(em(a.mTitle, patterns)),
					"subtitle_highlight", List.of(em(a.mSubtitle, patterns)),
					"body_highlight", List.of(snippet(a.mText, patterns)),
					"image_src", List.of(mServer.pageThumbUrl(req, a.mIssue, a.mPage))));
		}
		return Json.obj(
				"responseHeader", Json.obj("status", 0, "params", Json.obj("q", phrase == null ? "" : phrase)),
				"response", Json.obj("numFound", hits.size(), "start", start, "docs", docs),
				"highlighting", highlighting);
	}

	private Http.Resp search(Http.Req req) {
		String phrase = req.param("phrase", "");
		Filter f = filter(req);
		List<Content.Article> hits = hits(phrase, f);
		boolean second = false;
		if (hits.isEmpty() && "true".equalsIgnoreCase(req.param("secondSearch"))) {
			hits = hits(phrase, widened(f));
			second = !hits.isEmpty();
		}
		if ("true".equalsIgnoreCase(req.param("persist")))
			store().mLastSearch.put(owner(req), phrase);
		Map<String, Object> r = result(req, hits, null, phrase);
		r.put("secondSearch", second);
		return Http.json(r);
	}

	// ---- topic monitor ----

	private static String owner(Http.Req req) {
		String sso = req.param("ssoId");
		if (sso != null && !sso.isEmpty())
			return "sso:" + sso;
		return "app:" + req.param("appId", "");
	}

	private List<Store.Topic> topics(String owner) {
		return store().mTopics.computeIfAbsent(owner, k -> new ArrayList<>());
	}

	/** Range filter of the request only (topics count hits in the searched groups). */
	private Filter rangeOnly(Http.Req req) {
		return widened(filter(req));
	}

	private int newHits(Store.Topic t, Filter f) {
		int n = 0;
		for (Content.Article a : hits(t.mPhrase, f))
			if (!t.mSeen.contains(a.mId))
				n++;
		return n;
	}

	private List<Object> folders(List<Store.Topic> topics, Http.Req req) {
		Filter f = rangeOnly(req);
		List<Object> l = new ArrayList<>();
		for (Store.Topic t : topics)
			l.add(Json.obj("id", t.mId, "phrase", t.mPhrase, "newHits", t.mActive ? newHits(t, f) : 0, "active", t.mActive));
		return l;
	}

	private static String clean(String phrase) {
		return phrase.replace("*", "").replace("\"", "").trim().toLowerCase(Locale.GERMAN);
	}

	private Http.Resp topicAdd(Http.Req req) {
		String phrase = req.param("phrase", "").trim();
		List<Store.Topic> topics = topics(owner(req));
		boolean known = false;
		for (Store.Topic t : topics)
			known |= clean(t.mPhrase).equals(clean(phrase));
		if (!phrase.isEmpty() && !clean(phrase).isEmpty() && !known) {
			Store.Topic t = new Store.Topic();
			t.mId = "tm-" + store().nextId();
			t.mPhrase = phrase;
			topics.add(t);
		}
		return Http.json(folders(topics, req));
	}

	private Http.Resp topicDelete(Http.Req req) {
		String id = req.param("folderId", "");
		List<Store.Topic> topics = topics(owner(req));
		topics.removeIf(t -> t.mId.equals(id));
		return Http.json(folders(topics, req));
	}

	private Http.Resp topicNewHits(Http.Req req) {
		Filter f = rangeOnly(req);
		int sum = 0;
		for (Store.Topic t : topics(owner(req)))
			if (t.mActive)
				sum += newHits(t, f);
		return Http.json(Json.obj("numFound", sum));
	}

	private Http.Resp topicMerge(Http.Req req) {
		String sso = req.param("ssoId");
		if (sso == null || sso.isEmpty())
			return Http.json(new LinkedHashMap<>());
		List<Store.Topic> from = store().mTopics.remove("app:" + req.param("appId", ""));
		if (from != null) {
			List<Store.Topic> to = topics("sso:" + sso);
			for (Store.Topic t : from) {
				boolean known = false;
				for (Store.Topic k : to)
					known |= clean(k.mPhrase).equals(clean(t.mPhrase));
				if (!known)
					to.add(t);
			}
		}
		return Http.json(new LinkedHashMap<>());
	}

	private static final String[] FILTER_FIELDS = { "onlyBought", "onlyDownloaded", "docType", "dateStart", "dateEnd", "pdfPlacesIds" };

	private Http.Resp topicHits(Http.Req req) {
		String owner = owner(req);
		List<Store.Topic> topics = topics(owner);
		String deactivate = req.param("deactivateFolders");
		if (deactivate != null) {
			Set<String> off = new HashSet<>(List.of(deactivate.split(",")));
			for (Store.Topic t : topics)
				t.mActive = !off.contains(t.mId);
		}
		if ("true".equalsIgnoreCase(req.param("persistFilters"))) {
			Map<String, String> kept = new LinkedHashMap<>();
			for (String k : FILTER_FIELDS)
				if (req.param(k) != null)
					kept.put(k, req.param(k));
			store().mTopicFilters.put(owner, kept);
		}
		List<Object> folders = folders(topics, req);

		Filter f = filter(req);
		List<Content.Article> hits = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		StringBuilder phrases = new StringBuilder();
		for (Store.Topic t : topics) {
			if (!t.mActive)
				continue;
			phrases.append(t.mPhrase).append(' ');
			for (Content.Article a : hits(t.mPhrase, f))
				if (seen.add(a.mId))
					hits.add(a);
		}
		// newest issue first, like a single search
		List<Content.Article> ordered = new ArrayList<>();
		for (Content.Issue i : content().allIssues())
			for (Content.Article a : i.mArticles)
				if (hits.contains(a))
					ordered.add(a);
		Map<String, Object> r = result(req, ordered, null, "");
		r.put("folders", folders);
		Map<String, String> kept = store().mTopicFilters.get(owner);
		if (kept != null) {
			Map<String, Object> filters = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : kept.entrySet()) {
				boolean flag = e.getKey().startsWith("only");
				filters.put(e.getKey(), flag ? (Object) Boolean.parseBoolean(e.getValue()) : e.getValue());
			}
			r.put("filters", filters);
		}
		// the hits are shown now: nothing of them is new any more
		Filter all = rangeOnly(req);
		for (Store.Topic t : topics)
			for (Content.Article a : hits(t.mPhrase, all))
				t.mSeen.add(a.mId);
		return Http.json(r);
	}

	// ---- bookmark list ----

	private Http.Resp bookmarks(Http.Req req) {
		Filter f = filter(req);
		List<Object[]> rows = new ArrayList<>();
		try {
			for (Object o : Json.parseArray(req.param("bookmarks", "[]"))) {
				Map<String, Object> b = Content.cast(o);
				Content.Issue issue = content().issue((int) Json.num(b, "documentId", -1));
				if (issue == null || !f.passes(issue))
					continue;
				String artId = Json.str(b, "articleId", "");
				Content.Article a = artId.isEmpty() ? null : issue.article(artId);
				if (!artId.isEmpty() && a == null)
					continue;
				if (a == null) {
					// page bookmark: a doc for the issue, titled with the issue's first page
					a = new Content.Article();
					a.mId = "";
					a.mIssue = issue;
					a.mPage = 1;
					a.mTitle = issue.mGroup.mName;
					a.mSubtitle = issue.mPageTitles.isEmpty() ? "" : issue.mPageTitles.get(0);
					a.mText = "";
				}
				rows.add(new Object[] { a, Json.str(b, "id", "") });
			}
		} catch (RuntimeException e) {
			return Http.text(400, "bad bookmarks");
		}
		rows.sort((x, y) -> {
			Content.Issue a = ((Content.Article) x[0]).mIssue, b = ((Content.Article) y[0]).mIssue;
			int c = b.mDate.compareTo(a.mDate);
			return c != 0 ? c : Integer.compare(b.mId, a.mId);
		});
		List<Content.Article> arts = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (Object[] r : rows) {
			arts.add((Content.Article) r[0]);
			ids.add((String) r[1]);
		}
		return Http.json(result(req, arts, ids, ""));
	}
}
