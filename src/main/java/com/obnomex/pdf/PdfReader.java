package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry point of the PDF reader library: the app registers its reader activities once with an
 * {@link Initializer}, and opens documents with an {@link Opener}, which carries the document's
 * properties to the reader activity as intent extras.
 */
public class PdfReader {

	/**
	 * Upper limit in MB of one zoomed-in page tile.
	 */
	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 32;
	/**
	 * Native memory in MB a single opened pdf file may use.
	 */
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 16;

	// intent extras read by PdfReaderBaseActivity
	public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
	public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
	public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
	public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
	public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
	public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
	public static final String EXTRA_PDF_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "PDF_PORTRAIT_50_ZOOM";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "PDF_LANDSCAPE_50_ZOOM";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_PDF_PREVIEW_MODE = "PDF_PREVIEW_MODE";
	public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
	public static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
	public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";
	public static final String EXTRA_AV_CUSTOM_TEMPLATE_PATH = "pdfAVCustomTemplatePath";

	/**
	 * Directory (under the app's files) holding the article view html templates, and the asset
	 * folder the default template is copied from.
	 */
	public static final String AV_TEMPLATE_DIR_NAME = "pdfAvTemplate";

	protected static final String PREFS_NAME = "pdfReader";
	protected static final String PREF_LAST_READ_PAGE = "lastReadPageIdx_";

	private static PdfReader mInstance;

	protected Context mContext;
	protected Class<? extends PdfReaderActivity> mReaderActivityClass;
	public Class<? extends Activity> mArticleViewActivityClass;
	protected Class<? extends Activity> mPdfIndexActivityClass;
	protected Class<? extends Activity> mHtml5ActivityClass;

	protected PdfReader(Context context, Class<? extends PdfReaderActivity> readerActivityClass) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mReaderActivityClass = readerActivityClass;
	}

	public static PdfReader get() {
		return mInstance;
	}

	public Class<? extends PdfReaderActivity> getReaderActivityClass() {
		return mReaderActivityClass;
	}

	public Class<? extends Activity> getPdfIndexActivityClass() {
		return mPdfIndexActivityClass;
	}

	public Class<? extends Activity> getArticleViewActivityClass() {
		return mArticleViewActivityClass;
	}

	public Class<? extends Activity> getHtml5ActivityClass() {
		return mHtml5ActivityClass;
	}

	protected SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Logical page index the issue was last read at, or def when none is stored.
	 */
	public int getLastReadPageIdx(int issueId, int def) {
		return getPreferences().getInt(PREF_LAST_READ_PAGE + issueId, def);
	}

	public void setLastReadPageIdx(int issueId, int logicalPageIdx) {
		getPreferences().edit().putInt(PREF_LAST_READ_PAGE + issueId, logicalPageIdx).apply();
	}

	/**
	 * Directory of the default article view template.
	 */
	public static File getArticleViewHtmlTemplateDir() {
		return new File(mInstance.mContext.getFilesDir(), AV_TEMPLATE_DIR_NAME);
	}

	/**
	 * Directory of the article view template of a (parent) group.
	 */
	public static File getArticleViewHtmlTemplateDir(int groupId) {
		return new File(getArticleViewHtmlTemplateDir(), Integer.toString(groupId));
	}

	/**
	 * Copies the asset folder {@link #AV_TEMPLATE_DIR_NAME} into the template directory. Files
	 * already present are kept. Nested folders are copied too.
	 */
	protected void installDefaultArticleViewTemplate() {
		AssetManager am = mContext.getAssets();
		copyAssetDir(am, AV_TEMPLATE_DIR_NAME, getArticleViewHtmlTemplateDir());
	}

	private static void copyAssetDir(AssetManager am, String assetPath, File target) {
		try {
			String[] names = am.list(assetPath);
			if (names == null || names.length == 0) {
				return;
			}
			target.mkdirs();
			for (String name : names) {
				String child = assetPath + "/" + name;
				String[] sub = am.list(child);
				File out = new File(target, name);
				if (sub != null && sub.length > 0) {
					copyAssetDir(am, child, out);
				} else if (!out.exists()) {
					try (InputStream in = am.open(child); OutputStream os = new FileOutputStream(out)) {
						byte[] buf = new byte[16384];
						int n;
						while ((n = in.read(buf)) > 0) {
							os.write(buf, 0, n);
						}
					} catch (Throwable t) {
						// the partly written file goes; the remaining assets are still copied
						out.delete();
					}
				}
			}
		} catch (Throwable t) {
			// no template assets: the article view falls back to the group templates
		}
	}

	/**
	 * Starts preparing the opening of a pdf file or of a page-by-page directory.
	 */
	public static Opener opener(Context ctx, File pdfFileOrDir) {
		return new Opener(ctx, pdfFileOrDir);
	}

	/**
	 * Registers the activity classes of the reader. Call {@link #init()} last.
	 */
	public static class Initializer {
		protected PdfReader mReader;

		public Initializer(Context context, Class<? extends PdfReaderActivity> readerActivityClass) {
			mReader = new PdfReader(context, readerActivityClass);
		}

		public Initializer setHtml5ActivityClass(Class<? extends Activity> cls) {
			mReader.mHtml5ActivityClass = cls;
			return this;
		}

		public Initializer setPdfArticleViewActivityClass(Class<? extends Activity> cls) {
			mReader.mArticleViewActivityClass = cls;
			return this;
		}

		public Initializer setPdfIndexActivityClass(Class<? extends Activity> cls) {
			mReader.mPdfIndexActivityClass = cls;
			return this;
		}

		public PdfReader init() {
			mInstance = mReader;
			mReader.installDefaultArticleViewTemplate();
			return mReader;
		}
	}

	/**
	 * Collects the properties of the document to open in an intent for the registered reader
	 * activity.
	 */
	public static class Opener {
		protected Context mContext;
		protected Intent mIntent;

		protected Opener(Context ctx, File pdfFileOrDir) {
			mContext = ctx;
			mIntent = new Intent(ctx, get().mReaderActivityClass);
			mIntent.putExtra(EXTRA_PDF_FILE_PATH, pdfFileOrDir.getAbsolutePath());
		}

		public Intent getIntent() {
			return mIntent;
		}

		public Opener setPdfDocument(PdfDocument doc) {
			mIntent.putExtra(EXTRA_PDF_ISSUE_ID, doc.getId());
			mIntent.putExtra(EXTRA_PDF_GROUP_ID, doc.getGroupId());
			mIntent.putExtra(EXTRA_PDF_RELEASE_DATE, doc.getReleaseDateFull().getTime());
			return this;
		}

		public Opener setPdfTitle(String title) {
			mIntent.putExtra(EXTRA_PDF_TITLE, title);
			return this;
		}

		public Opener setPdfPortrait50Zoom(boolean b) {
			mIntent.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, b);
			return this;
		}

		public Opener setPdfLandscape50Zoom(boolean b) {
			mIntent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, b);
			return this;
		}

		public Opener setPdfHasMedia(boolean b) {
			mIntent.putExtra(EXTRA_PDF_HAS_MEDIA, b);
			return this;
		}

		public Opener setPdfSendPageByEmail(boolean b) {
			mIntent.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, b);
			return this;
		}

		public Opener setPdfBookmarksPreffix(String preffix) {
			mIntent.putExtra(EXTRA_PDF_BOOKMARKS_PREFFIX, preffix);
			return this;
		}

		public Opener setPdfStartLogicalPageIdx(int idx) {
			mIntent.putExtra(EXTRA_PDF_START_LOGICAL_PAGE_IDX, idx);
			return this;
		}

		public Opener setPdfStartRawPageIdx(int idx) {
			mIntent.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, idx);
			return this;
		}

		/**
		 * Preview of the first maxPages pages.
		 */
		public Opener setPdfPreviewModeMaxPages(int maxPages) {
			mIntent.putExtra(EXTRA_PDF_PREVIEW_MODE, true);
			mIntent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, maxPages);
			return this;
		}

		/**
		 * Preview showing the whole preview pdf.
		 */
		public Opener setPdfPreviewModeFullPdf() {
			mIntent.putExtra(EXTRA_PDF_PREVIEW_MODE, true);
			mIntent.removeExtra(EXTRA_PDF_PREVIEW_MAX_PAGES);
			return this;
		}

		/**
		 * Starts the reader; false if it could not be started.
		 */
		public boolean open() {
			try {
				if (!(mContext instanceof Activity)) {
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				mContext.startActivity(mIntent);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}

		/**
		 * Starts the reader so that its result reaches the given activity.
		 */
		public boolean openForResult(Activity activity, int requestCode) {
			try {
				activity.startActivityForResult(mIntent, requestCode);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
	}
}
