package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes downloaded issues: their archive entries, local access, files and bookmarks. An
 * optional dialog is shown while it runs. "evArchivDeleteTaskDone" is posted when it is done.
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void> {

	public static final String EV_ARCHIVE_DELETE_TASK_DONE = "evArchivDeleteTaskDone";

	/**
	 * A copy of the documents given, so later changes of the caller's collection don't matter.
	 */
	protected List<PdfDocument> mTargetDocs;
	protected Dialog mProgressDialog;

	public ArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog) {
		mTargetDocs = new ArrayList<PdfDocument>(docs);
		mProgressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		deleteDocs(mTargetDocs);
		return null;
	}

	/**
	 * Removes the documents from the archive and the local access and deletes their files and
	 * bookmarks (call off the main thread).
	 */
	static void deleteDocs(List<PdfDocument> docs) {
		App.get().archive().removeDocuments(docs);
		App.get().abo().revokeLocalDocAccess(docs);
		for (PdfDocument doc : docs) {
			// One failing document does not stop the others.
			try {
				App.get().getZipDirForDoc(doc).delete();
				if (BookmarksManager.get() != null)
					BookmarksManager.get().removeBookmarksForDoc(doc.getId());
				if (C.USES_CLOUD_BOOKMARKS && CloudBookmarksManager.get() != null)
					CloudBookmarksManager.get().removeAllForPdf(doc.getId());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (Throwable t) {
				// the dialog's window is already gone
			}
		}
		EV.post(EV_ARCHIVE_DELETE_TASK_DONE, this);
	}
}
