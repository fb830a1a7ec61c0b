package com.obnomex.p4p;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Deletes downloaded issues older than the number of days set by the user, when auto-delete is
 * on. Which issues count as old is decided by {@link #getDocsToRemove}. When something was deleted,
 * "evOldIssuesAutoDeleteTaskDone" is posted with the number of deleted issues.
 */
public class OldIssuesAutoDeleteTask extends P4PAsyncTask<Void, Void, Integer> {

	public static final String EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE = "evOldIssuesAutoDeleteTaskDone";

	@Override
	protected Integer doInBackground(Void... params) {
		if (!App.get().oldIssuesAutoDeleteEnabled())
			return 0;

		List<PdfDocument> docs = getDocsToRemove(App.get().getTime(), App.get().getOldIssuesAutoDeleteDays());
		if (docs == null || docs.isEmpty())
			return 0;

		ArchiveDeleteTask.deleteDocs(docs);
		return docs.size();
	}

	@Override
	protected void onPostExecute(Integer removed) {
		if (removed != null && removed > 0)
			EV.post(EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE, removed);
	}

	/**
	 * Downloaded issues released (multi-day issues: ended) more than the given days before the
	 * reference date. Apps override this for their own rules.
	 */
	protected List<PdfDocument> getDocsToRemove(Date referenceDate, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(referenceDate);
		cal.add(Calendar.DATE, -days);
		Date cutoff = cal.getTime();

		List<PdfDocument> ret = new ArrayList<PdfDocument>();
		for (PdfDocument doc : new ArrayList<PdfDocument>(App.get().archive().getDocuments())) {
			ZipDir dir = App.get().getZipDirForDoc(doc);
			if (dir.getStatus() != ZipDir.READY)
				continue;
			Date date = doc.getEndDate() != null ? doc.getEndDate() : doc.getReleaseDateFull();
			if (date != null && date.before(cutoff))
				ret.add(doc);
		}
		return ret;
	}
}
