package com.obnomex.pdf.engine.search;

import android.util.SparseArray;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the word index the server ships with an issue: the file "wordindex.json" in the issue
 * directory. Its form:
 * <pre>
 * {"pages": [ {"page": 1, "w": 595, "h": 842, "words": [ ["Wort", left, top, right, bottom], ... ]}, ... ]}
 * </pre>
 * "page" is the 1-based raw page number, w/h the page size the word rects refer to. The page text
 * is the page's words joined by single spaces.
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider {

	public static final String WORD_INDEX_FILE_NAME = "wordindex.json";

	/**
	 * Characters of page text shown on each side of a hit in the results list.
	 */
	protected static final int RESULT_TEXT_CONTEXT = 40;

	protected final File mIndexFile;
	protected final PdfLib mLib;
	protected SparseArray<IndexPage> mPages;

	protected static class IndexPage {
		String text;
		String lowerText;
		List<PdfTextRect> words = new ArrayList<PdfTextRect>();
	}

	public PdfServerWordIndexSearchProvider(File pdfDir, PdfLib lib) {
		mIndexFile = new File(pdfDir, WORD_INDEX_FILE_NAME);
		mLib = lib;
	}

	@Override
	public boolean isSearchAvailable() {
		return mIndexFile.isFile() && mIndexFile.length() > 0 && loadIndex() != null;
	}

	/**
	 * Parsed once; null when the file is missing or broken.
	 */
	protected synchronized SparseArray<IndexPage> loadIndex() {
		if (mPages != null) {
			return mPages;
		}
		try {
			JSONObject root = new JSONObject(TextUtils.loadTextFile(mIndexFile));
			JSONArray pages = root.getJSONArray("pages");
			SparseArray<IndexPage> parsed = new SparseArray<IndexPage>();
			for (int i = 0; i < pages.length(); i++) {
				JSONObject p = pages.getJSONObject(i);
				int rawIdx = p.getInt("page") - 1;
				float w = (float) p.getDouble("w");
				float h = (float) p.getDouble("h");
				JSONArray words = p.getJSONArray("words");
				IndexPage page = new IndexPage();
				StringBuilder sb = new StringBuilder();
				for (int k = 0; k < words.length(); k++) {
					JSONArray word = words.getJSONArray(k);
					String text = word.getString(0);
					if (text.length() == 0) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append(' ');
					}
					page.words.add(new PdfTextRect(text, sb.length(), w, h, (float) word.getDouble(1), (float) word.getDouble(2),
							(float) word.getDouble(3), (float) word.getDouble(4)));
					sb.append(text);
				}
				page.text = sb.toString();
				page.lowerText = page.text.toLowerCase(Locale.GERMAN);
				parsed.put(rawIdx, page);
			}
			mPages = parsed;
		} catch (Throwable t) {
			mPages = null;
		}
		return mPages;
	}

	@Override
	public List<PdfTextSearchResult> scanPage(int pageNo, String term) {
		SparseArray<IndexPage> index = loadIndex();
		if (index == null || term == null) {
			return null;
		}
		List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
		IndexPage page = index.get(pageNo);
		String needle = term.trim().toLowerCase(Locale.GERMAN);
		PdfRawPage rawPage = mLib.getPage(pageNo);
		if (page == null || needle.length() == 0 || rawPage == null) {
			return results;
		}
		int from = 0;
		int at;
		while ((at = page.lowerText.indexOf(needle, from)) >= 0) {
			int end = at + needle.length();
			List<PdfTextRect> rects = new ArrayList<PdfTextRect>();
			for (PdfTextRect r : page.words) {
				if (r.offsetInPageText < end && r.endOffsetInPageText() > at) {
					rects.add(r);
				}
			}
			results.add(new PdfTextSearchResult(rawPage, rects, at, end, resultText(page.text, at, end)));
			from = end;
		}
		return results;
	}

	/**
	 * The hit with some words around it, cut at word boundaries, e.g. "… die Stadt plant einen …".
	 */
	protected String resultText(String text, int start, int end) {
		int s = Math.max(0, start - RESULT_TEXT_CONTEXT);
		int e = Math.min(text.length(), end + RESULT_TEXT_CONTEXT);
		if (s > 0) {
			int sp = text.indexOf(' ', s);
			s = (sp >= 0 && sp < start) ? sp + 1 : s;
		}
		if (e < text.length()) {
			int sp = text.lastIndexOf(' ', e);
			e = (sp >= end) ? sp : e;
		}
		return (s > 0 ? "\u2026 " : "") + text.substring(s, e) + (e < text.length() ? " \u2026" : "");
	}

	@Override
	public PdfTextSearchTask searchText(String term, PdfTextSearchListener listener) {
		if (loadIndex() == null) {
			return null;
		}
		return new PdfTextSearchTask(this, mLib.getPageCount(), term, listener).start();
	}
}
