/*
 * Part of the stand-in for the platform's content server (see ContentServer): the files the
 * platform delivers for an issue, made on request from the issue in the content folder - the
 * issue zip (page-by-page layout: PagesMap.json, "<id>.<n>.pdf" per page, page thumbnails
 * "Page_<n>.png", the word index, media.json with the article texts and the article images, the
 * reader's advert pages from the issue folder's "ads" folder), the
 * preview zip (the group's preview pages as one "<id>.pdf"), the zip of a single page, the cover and
 * the page images.
 * Zips are made once per issue and kept, so a resumed download (Range) gets the same bytes.
 */
package com.obnomex.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IssueFiles {

	public static final int THUMB_WIDTH = 150;
	public static final int COVER_WIDTH = 300;
	public static final int COVER_LARGE_WIDTH = 600;

	private final Map<String, byte[]> mCache = new HashMap<>();

	/** Makes the media files of an issue (media JSON, images); links in them point at the base URL. */
	private final Media mMedia;

	public interface Media {
		/** File name in the issue directory -> content, for the given pages of the issue. */
		Map<String, byte[]> files(Content.Issue issue, int pages, String base);
	}

	public IssueFiles(Media media) {
		mMedia = media;
	}

	/** Made once; nested makes (a zip needs the page images) are fine. */
	private synchronized byte[] cached(String key, Function<String, byte[]> make) {
		byte[] b = mCache.get(key);
		if (b == null) {
			b = make.apply(key);
			mCache.put(key, b);
		}
		return b;
	}

	/** PagesMap.json: one entry per page, "1".."n". */
	public String pagesMap(Content.Issue issue, int pages) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int n = 1; n <= pages; n++) {
			int[] box = issue.mediaBox(n);
			m.put(Integer.toString(n), Json.obj(
					"PageNumber", n,
					"RealPageNumber", n,
					"DoublePage", false,
					"Box", "{" + box[0] + ", " + box[1] + ", " + box[2] + ", " + box[3] + "}",
					"Title", issue.mPageTitles.get(n - 1)));
		}
		return Json.write(m);
	}

	/** wordindex.json: the words of each page with their boxes, for the reader's text search. */
	public String wordIndex(Content.Issue issue, int pages) {
		List<Object> l = new ArrayList<>();
		for (int n = 1; n <= pages; n++) {
			int[] box = issue.mediaBox(n);
			l.add(Json.obj("page", n, "w", box[2] - box[0], "h", box[3] - box[1], "words", issue.page(n).mWords));
		}
		return Json.write(Json.obj("pages", l));
	}

	public byte[] pagePdf(Content.Issue issue, int n) {
		return issue.page(n).mPdf;
	}

	public byte[] pageImage(Content.Issue issue, int n, int width) {
		return cached("img:" + issue.mId + ":" + n + ":" + width, k -> {
			List<String> headlines = new ArrayList<>();
			for (Content.Article a : issue.articlesOnPage(n))
				headlines.add(a.mTitle);
			String sub = issue.mPageTitles.get(n - 1) + " - Seite " + n;
			return MediaMaker.pageImage(width, issue.mGroup.mName, sub, headlines);
		});
	}

	/** The cover: the first page's image with the release day in the sub line. */
	public byte[] cover(Content.Issue issue, boolean large) {
		int width = large ? COVER_LARGE_WIDTH : COVER_WIDTH;
		return cached("cover:" + issue.mId + ":" + width, k -> {
			List<String> headlines = new ArrayList<>();
			for (Content.Article a : issue.articlesOnPage(1))
				headlines.add(a.mTitle);
			String sub = String.format("%1$td.%1$tm.%1$tY", issue.mDate);
			return MediaMaker.pageImage(width, issue.mGroup.mName, sub, headlines);
		});
	}

	/** Number of pages in the preview: the group's "pagesreview" (all pages when not positive). */
	public static int previewPages(Content.Issue issue) {
		int review = issue.mGroup.pagesReview();
		return review > 0 ? Math.min(review, issue.pageCount()) : issue.pageCount();
	}

	public byte[] issueZip(Content.Issue issue, String base) {
		return cached("zip:" + issue.mId + ":" + base, k -> zip(issue, issue.pageCount(), base));
	}

	/**
	 * The preview: the first pages joined into one "<id>.pdf" (the app keeps the preview in a folder
	 * of its own name, so page files named after the issue dir would not match), with word index
	 * and media of those pages.
	 */
	public byte[] previewZip(Content.Issue issue, String base) {
		return cached("preview:" + issue.mId + ":" + base, k -> {
			int pages = previewPages(issue);
			List<PdfMaker.Page> list = new ArrayList<>();
			for (int n = 1; n <= pages; n++)
				list.add(issue.page(n));
			Zip z = new Zip(issue);
			z.add(issue.mId + ".pdf", PdfMaker.join(list));
			z.add("wordindex.json", wordIndex(issue, pages).getBytes(StandardCharsets.UTF_8));
			if (mMedia != null)
				for (Map.Entry<String, byte[]> e : mMedia.files(issue, pages, base).entrySet())
					z.add(e.getKey(), e.getValue());
			return z.finish();
		});
	}

	/** Zip of one page: its pdf and thumbnail, named as in the issue directory. */
	public byte[] pageZip(Content.Issue issue, int n) {
		return cached("page:" + issue.mId + ":" + n, k -> {
			Zip z = new Zip(issue);
			z.add(issue.mId + "." + n + ".pdf", pagePdf(issue, n));
			z.add("Page_" + n + ".png", pageImage(issue, n, THUMB_WIDTH));
			return z.finish();
		});
	}

	/** The whole issue, page by page. */
	private byte[] zip(Content.Issue issue, int pages, String base) {
		Zip z = new Zip(issue);
		z.add("PagesMap.json", pagesMap(issue, pages).getBytes(StandardCharsets.UTF_8));
		for (int n = 1; n <= pages; n++) {
			z.add(issue.mId + "." + n + ".pdf", pagePdf(issue, n));
			z.add("Page_" + n + ".png", pageImage(issue, n, THUMB_WIDTH));
		}
		z.add("wordindex.json", wordIndex(issue, pages).getBytes(StandardCharsets.UTF_8));
		if (mMedia != null)
			for (Map.Entry<String, byte[]> e : mMedia.files(issue, pages, base).entrySet())
				z.add(e.getKey(), e.getValue());
		// advert pages: ads.json (page number -> file of the page shown before it) and the files
		File[] ads = new File(issue.mDir, "ads").listFiles(File::isFile);
		if (ads != null)
			for (File f : ads)
				z.add("ads/" + f.getName(), read(f));
		return z.finish();
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Zip with fixed entry times (the issue's release day), so the bytes are the same every time. */
	private static final class Zip {
		final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
		final ZipOutputStream mZip = new ZipOutputStream(mBytes);
		final long mTime;

		Zip(Content.Issue issue) {
			mTime = issue.mDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
		}

		void add(String name, byte[] data) {
			try {
				ZipEntry e = new ZipEntry(name);
				e.setTime(mTime);
				mZip.putNextEntry(e);
				mZip.write(data);
				mZip.closeEntry();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		byte[] finish() {
			try {
				mZip.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return mBytes.toByteArray();
		}
	}
}
