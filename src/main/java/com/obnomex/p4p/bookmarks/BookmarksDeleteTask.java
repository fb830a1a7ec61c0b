/*
 * Deletes a set of bookmarks on a background thread and then saves the bookmark manager once. A
 * modal dialog or a listener, chosen by the constructor, is shown or told on the main thread
 * before and after the work.
 */
package com.obnomex.p4p.bookmarks;

import android.app.Dialog;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

public class BookmarksDeleteTask extends AsyncTask<Void, Void, Void> {

	public interface BookmarksDeleteTaskListener {

		void deleteTaskFinished(BookmarksDeleteTask task);

		void deleteTaskStarted(BookmarksDeleteTask task);
	}

	private Vector<Bookmark> mTargetBookmarks;
	private Dialog mModalDialog;
	private BookmarksDeleteTaskListener mListener;

	public BookmarksDeleteTask(Collection<Bookmark> targetBookmarks,
			Dialog modalDialog) {
		mListener = null;
		mModalDialog = modalDialog;
		// The targets are copied, so later changes to the caller's collection do not affect the
		// task.
		mTargetBookmarks = new Vector<Bookmark>(targetBookmarks);
	}

	public BookmarksDeleteTask(Collection<Bookmark> targetBookmarks,
			BookmarksDeleteTaskListener listener) {
		mModalDialog = null;
		mListener = listener;
		mTargetBookmarks = new Vector<Bookmark>(targetBookmarks);
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (int i = 0; i < mTargetBookmarks.size(); i++) {
			// A failure on one bookmark is ignored, so the rest are still removed from storage and
			// from the list.
			try {
				Bookmark b = mTargetBookmarks.get(i);
				BookmarksManager.get().removeBookmark(b);
				BookmarksManager.get().removeBookmarkFromList(b);
			} catch (Throwable t) {
				// ignore
			}
		}
		BookmarksManager.get().save();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mModalDialog != null) {
			mModalDialog.dismiss();
		}
		if (mListener != null) {
			mListener.deleteTaskFinished(this);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mModalDialog != null) {
			mModalDialog.show();
		}
		if (mListener != null) {
			mListener.deleteTaskStarted(this);
		}
	}

}
