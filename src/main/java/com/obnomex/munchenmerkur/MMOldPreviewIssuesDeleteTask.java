/*
 * Scans every zip directory known to the download manager and purges each preview zip whose
 * document is not the first of its kind (HTML or PDF) in its group after sorting by
 * RELEASE_DATE_COMPARATOR. Returns TRUE when the whole scan finishes. Any Throwable stops the scan
 * where it occurs and returns FALSE, and purges already done are kept.
 */
package com.obnomex.munchenmerkur;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * Deletes downloaded preview issues that are not the latest document of their type in their group.
 */
public class MMOldPreviewIssuesDeleteTask extends AsyncTask<Void, Void, Boolean> {

	public static final String TAG = "MMOldPreviewIssuesDeleteTask";

	public static final boolean DBG = false;

	public MMOldPreviewIssuesDeleteTask() {
		super();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// delete preview issues older than the latest one
		try {
			Iterator<ZipDir> iter = ZipDlManager.get().getAllZipDirs().iterator();
			ZipDir zipDir;
			while (iter.hasNext()) {
				zipDir = iter.next();
				if (zipDir.isPreviewZip()) {
					PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(zipDir.getPdfId());
					if (!isLatestDocumentForItsTypeInGroup(doc)) {
						// purge ONLY this preview issue
						ZipDlManager.get().purgeZipDir(zipDir.getName());
					}
				}
			}

		} catch (Throwable th) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	private boolean isLatestDocumentForItsTypeInGroup(PdfDocument doc) {
		List<PdfDocument> docs;

		if (doc.isTypeHtml())
			docs = PdfDocument.htmlDocsOnly(doc.getGroup().getDocuments());
		else
			docs = PdfDocument.pdfDocsOnly(doc.getGroup().getDocuments());

		// Only the HTML-only or PDF-only list for the group is sorted, and index 0 is taken as the
		// latest. The document counts as latest only when its id matches that entry.
		Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
		return docs.get(0).getId() == doc.getId();
	}
}
