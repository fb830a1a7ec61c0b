/*
 * Turns lists of document ids and group ids into the documents to download. Each id is looked up
 * in the app state's current PDF places only when the action runs.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;

public class DefaultAutoDownloadAction extends AutoDownloadService.Action {

	private int[] mPdfIds = null;
	private int[] mPdfGroupIds = null;

	public DefaultAutoDownloadAction(int[] pdfIds, int[] groupIds) {
		super("DefaultAutoDownloadAction", true);
		mPdfIds = pdfIds;
		mPdfGroupIds = groupIds;

	}

	@Override
	public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
		return null;
	}

	@Override
	public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
		return null;
	}

	/**
	 * Ids that no longer resolve are skipped without notice, and a group adds only its latest
	 * document. The result can therefore be shorter than both id arrays together, and it is empty
	 * when both arrays are null.
	 */
	@Override
	public PdfDocument[] runAction(AppState currentState) {
		ArrayList<PdfDocument> docs = new ArrayList<PdfDocument>();
		int i;
		if (mPdfIds != null) {
			for (i = 0; i < mPdfIds.length; i++) {
				PdfDocument doc = currentState.getPdfPlaces().findDocumentById(mPdfIds[i]);
				if (doc != null) {
					docs.add(doc);
				}
			}
		}
		if (mPdfGroupIds != null) {
			for (i = 0; i < mPdfGroupIds.length; i++) {
				PdfGroup grp = currentState.getPdfPlaces().findGroupById(mPdfGroupIds[i]);
				if (grp != null && grp.getLatestDoc() != null) {
					docs.add(grp.getLatestDoc());
				}
			}
		}

		return docs.toArray(new PdfDocument[docs.size()]);
	}

}
