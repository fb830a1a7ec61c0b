/*
 * Keeps the open document's properties in fields that readPropertiesFromIntent fills from intent
 * extras and writePropertiesToIntent writes back, so one set of values passes from the opener's
 * intent to the reader and on to the activities it starts. In onCreate, a non-reader activity
 * whose intent lacks the file path first has the running reader's values copied into its own
 * intent; then every activity reads its intent. The getters derive the file, the issue directory,
 * the release date and page-by-page mode from these fields. The progress and preview dialogs are
 * single lazily built instances, and onDestroy dismisses them if they are showing.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;

/**
 * Base of the reader's activities. It holds the properties of the open document, read from the
 * intent the {@link PdfReader.Opener} built (and forwarded by the reader to the activities it
 * starts), the current page indices and small UI helpers (blocking progress, message dialogs,
 * keyboard).
 */
public class PdfReaderBaseActivity extends AppCompatActivity {

	protected String mPdfFilePath;
	protected String mPdfTitle;
	/**
	 * Ids, date and preview page count default to -1, which is also what readPropertiesFromIntent
	 * stores when the extra is absent.
	 */
	protected int mPdfIssueId = -1;
	protected int mPdfGroupId = -1;
	protected long mPdfReleaseDate = -1;
	protected boolean mPdfHasMedia;
	protected boolean mPdfSendPageByEmail;
	protected String mPdfBookmarksPreffix;
	protected boolean mPdfPortrait50Zoom;
	protected boolean mPdfLandscape50Zoom;
	protected boolean mPdfPreviewMode;
	protected int mPdfPreviewMaxPages = -1;
	protected String mPPDZipUrlTemplate;
	protected String mPPDAkamaiZipUrlTemplate;
	protected boolean mSecureDownload;
	protected String mAVCustomTemplatePath;

	/* indices of the shown view page */
	protected int[] mCurrRawPagesIdx;
	/**
	 * Nothing in this class assigns the current-page arrays; the getters return them as they are,
	 * null until set.
	 */
	protected int[] mCurrLogicalPagesIdx;
	protected int[] mCurrLogicalPagesNo;

	protected ProgressDialog mBlockingProgress;
	protected Dialog mPreviewModeDialog;
	/**
	 * True only between onResume and onPause; read through isResumedAux.
	 */
	private boolean mIsResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activities the reader starts (article view, index...) get the reader's properties when
		// their intent has none.
		PdfReaderActivity reader = PdfReaderActivity.get();
		// The reader itself is excluded, and so is any intent that already has a file path, such
		// as one built by the Opener; only such an intent lacking the path gets the reader's
		// values.
		if (!(this instanceof PdfReaderActivity) && reader != null && reader != this && getIntent() != null
				&& !getIntent().hasExtra(PdfReader.EXTRA_PDF_FILE_PATH)) {
			// Written into this activity's own intent before it is read, so
			// readPropertiesFromIntent then sees the reader's values.
			reader.writePropertiesToIntent(getIntent());
		}
		if (getIntent() != null) {
			readPropertiesFromIntent();
		}
	}

	/**
	 * Reads the document properties from the intent. Subclasses add their own extras.
	 */
	protected void readPropertiesFromIntent() {
		Intent i = getIntent();
		mPdfFilePath = i.getStringExtra(PdfReader.EXTRA_PDF_FILE_PATH);
		mPdfTitle = i.getStringExtra(PdfReader.EXTRA_PDF_TITLE);
		mPdfIssueId = i.getIntExtra(PdfReader.EXTRA_PDF_ISSUE_ID, -1);
		mPdfGroupId = i.getIntExtra(PdfReader.EXTRA_PDF_GROUP_ID, -1);
		mPdfReleaseDate = i.getLongExtra(PdfReader.EXTRA_PDF_RELEASE_DATE, -1);
		mPdfHasMedia = i.getBooleanExtra(PdfReader.EXTRA_PDF_HAS_MEDIA, false);
		mPdfSendPageByEmail = i.getBooleanExtra(PdfReader.EXTRA_PDF_SEND_PAGE_BY_EMAIL, false);
		mPdfBookmarksPreffix = i.getStringExtra(PdfReader.EXTRA_PDF_BOOKMARKS_PREFFIX);
		mPdfPortrait50Zoom = i.getBooleanExtra(PdfReader.EXTRA_PDF_PORTRAIT_50_ZOOM, false);
		mPdfLandscape50Zoom = i.getBooleanExtra(PdfReader.EXTRA_PDF_LANDSCAPE_50_ZOOM, false);
		mPdfPreviewMode = i.getBooleanExtra(PdfReader.EXTRA_PDF_PREVIEW_MODE, false);
		mPdfPreviewMaxPages = i.getIntExtra(PdfReader.EXTRA_PDF_PREVIEW_MAX_PAGES, -1);
		mPPDZipUrlTemplate = i.getStringExtra(PdfReader.EXTRA_PPD_URL_TEMPLATE);
		mPPDAkamaiZipUrlTemplate = i.getStringExtra(PdfReader.EXTRA_PPD_AKAMAI_URL_TEMPLATE);
		mSecureDownload = i.getBooleanExtra(PdfReader.EXTRA_PPD_SECURE_DOWNLOAD, false);
		mAVCustomTemplatePath = i.getStringExtra(PdfReader.EXTRA_AV_CUSTOM_TEMPLATE_PATH);
	}

	/**
	 * Writes the document properties into an intent, e.g. of an activity started from the reader.
	 */
	protected void writePropertiesToIntent(Intent intent) {
		// Every key is written, nulls and -1 included, so hasExtra of the file path is true
		// afterwards even when its value is null; an activity started with this intent therefore
		// does not copy from the reader again.
		intent.putExtra(PdfReader.EXTRA_PDF_FILE_PATH, mPdfFilePath);
		intent.putExtra(PdfReader.EXTRA_PDF_TITLE, mPdfTitle);
		intent.putExtra(PdfReader.EXTRA_PDF_ISSUE_ID, mPdfIssueId);
		intent.putExtra(PdfReader.EXTRA_PDF_GROUP_ID, mPdfGroupId);
		intent.putExtra(PdfReader.EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate);
		intent.putExtra(PdfReader.EXTRA_PDF_HAS_MEDIA, mPdfHasMedia);
		intent.putExtra(PdfReader.EXTRA_PDF_SEND_PAGE_BY_EMAIL, mPdfSendPageByEmail);
		intent.putExtra(PdfReader.EXTRA_PDF_BOOKMARKS_PREFFIX, mPdfBookmarksPreffix);
		intent.putExtra(PdfReader.EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50Zoom);
		intent.putExtra(PdfReader.EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50Zoom);
		intent.putExtra(PdfReader.EXTRA_PDF_PREVIEW_MODE, mPdfPreviewMode);
		intent.putExtra(PdfReader.EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfPreviewMaxPages);
		intent.putExtra(PdfReader.EXTRA_PPD_URL_TEMPLATE, mPPDZipUrlTemplate);
		intent.putExtra(PdfReader.EXTRA_PPD_AKAMAI_URL_TEMPLATE, mPPDAkamaiZipUrlTemplate);
		intent.putExtra(PdfReader.EXTRA_PPD_SECURE_DOWNLOAD, mSecureDownload);
		intent.putExtra(PdfReader.EXTRA_AV_CUSTOM_TEMPLATE_PATH, mAVCustomTemplatePath);
	}

	// ---------------- document properties

	public String getPdfFilePath() {
		return mPdfFilePath;
	}

	/**
	 * The pdf file, or the directory of a page-by-page document.
	 */
	public File getPdfFile() {
		return mPdfFilePath == null ? null : new File(mPdfFilePath);
	}

	/**
	 * The issue directory: the directory itself for page-by-page documents, else the pdf file's
	 * parent.
	 */
	public File getPdfDir() {
		File f = getPdfFile();
		if (f == null) {
			return null;
		}
		// /x/issue/doc.pdf gives /x/issue, and the directory /x/issue gives itself; a path that
		// does not exist is not a directory, so it also yields its parent.
		return f.isDirectory() ? f : f.getParentFile();
	}

	public String getPdfTitle() {
		return mPdfTitle;
	}

	public int getPdfIssueId() {
		return mPdfIssueId;
	}

	public int getPdfGroupId() {
		return mPdfGroupId;
	}

	public Date getPdfReleaseDate() {
		// The -1 default, or any negative value, means no date.
		return mPdfReleaseDate < 0 ? null : new Date(mPdfReleaseDate);
	}

	public boolean getPdfHasMedia() {
		return mPdfHasMedia;
	}

	public boolean getPdfSendPageByEmail() {
		return mPdfSendPageByEmail;
	}

	public String getPdfBookmarksPreffix() {
		return mPdfBookmarksPreffix;
	}

	public boolean getPdfPortrait50Zoom() {
		return mPdfPortrait50Zoom;
	}

	public boolean getPdfLandscape50Zoom() {
		return mPdfLandscape50Zoom;
	}

	public boolean isPdfPreviewMode() {
		return mPdfPreviewMode;
	}

	/**
	 * Pages of the preview, -1 when the whole preview pdf is shown.
	 */
	public int getPdfPreviewModeMaxPages() {
		return mPdfPreviewMaxPages;
	}

	public String getPPDZipUrlTemplate() {
		return mPPDZipUrlTemplate;
	}

	public String getPPDAkamaiZipUrlTemplate() {
		return mPPDAkamaiZipUrlTemplate;
	}

	public boolean isSecureDownload() {
		return mSecureDownload;
	}

	/**
	 * Page-by-page mode: a directory with a page url template.
	 */
	public boolean isPPDMode() {
		File f = getPdfFile();
		// A pdf file with a url template is not page-by-page; the template and an existing
		// directory are both needed.
		return mPPDZipUrlTemplate != null && f != null && f.isDirectory();
	}

	/**
	 * Both search switches are true unconditionally in this class.
	 */
	public boolean isServerTextSearchEnabled() {
		return true;
	}

	public boolean isLocalTextSearchEnabled() {
		return true;
	}

	public String getAVCustomTemplatePath() {
		return mAVCustomTemplatePath;
	}

	// ---------------- current pages

	public int[] getCurrRawPageIdx() {
		return mCurrRawPagesIdx;
	}

	public int[] getCurrLogicalPageIdx() {
		return mCurrLogicalPagesIdx;
	}

	public int[] getCurrLogicalPageNo() {
		return mCurrLogicalPagesNo;
	}

	// ---------------- UI helpers

	/**
	 * Shown when the last page of a preview is reached.
	 */
	public Dialog getPreviewModeDialog() {
		// Built once and reused, so the message reflects mPdfPreviewMaxPages as it was at the
		// first call.
		if (mPreviewModeDialog == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Leseprobe");
			// 5 gives the text naming 5 pages; 0 or the -1 default gives the end-of-preview text.
			b.setMessage(mPdfPreviewMaxPages > 0
					? "Sie haben die " + mPdfPreviewMaxPages + " Seiten der Leseprobe gelesen. Die vollständige Ausgabe erhalten Sie im Kiosk."
					: "Das Ende der Leseprobe ist erreicht. Die vollständige Ausgabe erhalten Sie im Kiosk.");
			b.setPositiveButton("Zum Kiosk", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			});
			b.setNegativeButton("Weiterlesen", null);
			mPreviewModeDialog = b.create();
		}
		return mPreviewModeDialog;
	}

	public void exit() {
		finish();
	}

	public void showBlockingProgress(int msgResId) {
		showBlockingProgress(msgResId, null);
	}

	/**
	 * A modal progress; with a cancel listener it can be cancelled with back.
	 */
	public void showBlockingProgress(final int msgResId, final DialogInterface.OnCancelListener cancelListener) {
		// runOnUiThread runs at once on the main thread and posts otherwise, so this can be called
		// from any thread; a finishing activity shows nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (mBlockingProgress == null) {
					mBlockingProgress = new ProgressDialog(PdfReaderBaseActivity.this);
					mBlockingProgress.setIndeterminate(true);
				}
				mBlockingProgress.setMessage(getText(msgResId));
				// Without a listener, back does not dismiss the progress; only
				// hideBlockingProgress does.
				mBlockingProgress.setCancelable(cancelListener != null);
				mBlockingProgress.setOnCancelListener(cancelListener);
				mBlockingProgress.show();
			}
		});
	}

	public void hideBlockingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
					mBlockingProgress.dismiss();
				}
			}
		});
	}

	public AlertDialog showMsgOkDialog(int titleResId, int messageResId, int okButtonResId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// A zero title or message id skips that part, and a zero button id falls back to
		// android.R.string.ok.
		if (titleResId != 0) {
			ab.setTitle(titleResId);
		}
		if (messageResId != 0) {
			ab.setMessage(messageResId);
		}
		if (okButtonResId != 0) {
			ab.setPositiveButton(okButtonResId, listener);
		} else {
			ab.setPositiveButton(android.R.string.ok, listener);
		}
		AlertDialog dialog = ab.create();
		// The dialog is returned even when the activity is finishing and it was not shown.
		if (!isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	protected boolean isResumedAux() {
		return mIsResumed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
	}

	@Override
	protected void onPause() {
		mIsResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed before the activity goes, as both are bound to it.
		if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
			mBlockingProgress.dismiss();
		}
		if (mPreviewModeDialog != null && mPreviewModeDialog.isShowing()) {
			mPreviewModeDialog.dismiss();
		}
		super.onDestroy();
	}
}
