package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Opens HTML issues in the app's HTML reader activity and keeps the last read page per issue.
 * The reader activity class is registered with {@link #setReaderActivityClass}; without one no
 * HTML issue can be opened.
 */
public class HtmlReader {

	public static final String EXTRA_DIR = "HTML_DIR";
	public static final String EXTRA_DOC_ID = "HTML_DOC_ID";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
	public static final String EXTRA_START_PAGE_IDX = "HTML_START_PAGE_IDX";
	public static final String EXTRA_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PREVIEW_FULL_HTML = "HTML_PREVIEW_FULL_HTML";

	private static final String PREFS = "p4pHtmlReader";
	private static final String PREF_LAST_PAGE = "lastReadPage_";

	private static HtmlReader mSingleton;
	private static Class<? extends Activity> mReaderActivityClass;

	private final SharedPreferences mPrefs;

	public static synchronized HtmlReader get() {
		if (mSingleton == null) {
			mSingleton = new HtmlReader(App.get().getApplicationContext());
		}
		return mSingleton;
	}

	private HtmlReader(Context ctx) {
		mPrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Registers the activity that shows HTML issues (it reads the EXTRA_* values). */
	public static void setReaderActivityClass(Class<? extends Activity> readerActivityClass) {
		mReaderActivityClass = readerActivityClass;
	}

	/** The page last read in the issue, or defValue when none was stored. */
	public int getLastReadPageIdx(int docId, int defValue) {
		return mPrefs.getInt(PREF_LAST_PAGE + docId, defValue);
	}

	/** Stored by the reader activity when the page changes. */
	public void setLastReadPageIdx(int docId, int pageIdx) {
		mPrefs.edit().putInt(PREF_LAST_PAGE + docId, pageIdx).apply();
	}

	/** An opener for the issue unpacked in dir, started from the given activity. */
	public static Opener opener(Activity from, File dir) {
		return new Opener(from, dir);
	}

	public static class Opener {
		private final Activity mFrom;
		private final Intent mIntent;

		Opener(Activity from, File dir) {
			mFrom = from;
			mIntent = mReaderActivityClass != null ? new Intent(from, mReaderActivityClass) : new Intent();
			mIntent.putExtra(EXTRA_DIR, dir.getAbsolutePath());
		}

		public Opener setPdfDocument(PdfDocument doc) {
			mIntent.putExtra(EXTRA_DOC_ID, doc.getId());
			return this;
		}

		public Opener setHtmlBookmarksPreffix(String preffix) {
			mIntent.putExtra(EXTRA_BOOKMARKS_PREFFIX, preffix);
			return this;
		}

		public Opener setHtmlStartPageIdx(int pageIdx) {
			mIntent.putExtra(EXTRA_START_PAGE_IDX, pageIdx);
			return this;
		}

		/** Preview of the first maxPages pages only. */
		public Opener setHtmlPreviewModeMaxPages(int maxPages) {
			mIntent.putExtra(EXTRA_PREVIEW_MAX_PAGES, maxPages);
			mIntent.removeExtra(EXTRA_PREVIEW_FULL_HTML);
			return this;
		}

		/** Preview that shows the whole preview HTML. */
		public Opener setHtmlPreviewModeFullHtml() {
			mIntent.putExtra(EXTRA_PREVIEW_FULL_HTML, true);
			mIntent.removeExtra(EXTRA_PREVIEW_MAX_PAGES);
			return this;
		}

		/** The intent that open() starts; callers may add extras. */
		public Intent getIntent() {
			return mIntent;
		}

		/** Starts the reader; false when no reader activity is registered. */
		public boolean open() {
			if (mIntent.getComponent() == null) return false;
			mFrom.startActivity(mIntent);
			return true;
		}
	}
}
