/*
 * Represents a saved bookmark whose identity is encoded in its file name and whose thumbnail or
 * text is loaded lazily. parseFileName decodes the type, group, issue, release time and page from
 * the name, and the getters expose these fields, including date parts for date ordering. getBitmap
 * and getText start background tasks that fill the cached value and then call the listener back on
 * the main thread. Subclasses supply the file name, saving and an optional text form.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class Bookmark implements DateOrdered {

	protected int mId = 0;

	protected Bitmap mBitmap; // thumbnail
	protected File mFile;
	protected String mTextRepresentation;

	protected BookmarksManager mManager;

	protected boolean mIsScreenCut = false;
	protected char mType = '.';

	protected int mGroupId;
	protected int mIssueId;
	protected Date mReleaseDate;
	protected int mYear;
	protected int mMonth;
	protected int mDayOfWeek;
	protected int mDayOfMonth;
	protected int mPageIdx;

	private PdfDocument mPdfDocument;

	public Bookmark() {
	}

	/**
	 * The first character is the type. The rest splits on underscores into base-36 fields: group,
	 * issue, release time in milliseconds, page index, plus a fifth id for screen cuts. For
	 * example, b1z_a_0_5 gives type b, group 71, issue 10, release at the epoch and page 5, shown
	 * as 6. Any other field count throws IllegalArgumentException, and text that is not base 36
	 * throws NumberFormatException.
	 */
	void parseFileName(File file, BookmarksManager manager) {
		mFile = file;
		mType = file.getName().charAt(0);
		mManager = manager;
		String[] parts = file.getName().substring(1).split("_");
		if (parts.length == getFileNameParts()) {
			mIsScreenCut = false;
		} else if (parts.length == getScreenCutFileNameParts()) {
			mIsScreenCut = true;
			// For a screen cut the fifth field becomes the id; mPageIdx is set again from the
			// fourth field below.
			mId = mPageIdx = Integer.parseInt(parts[4], 36);
		} else {
			throw new IllegalArgumentException();
		}

		mGroupId = Integer.parseInt(parts[0], 36);
		mIssueId = Integer.parseInt(parts[1], 36);
		// Date parts follow the default time zone and locale calendar.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(parts[2], 36));
		mReleaseDate = c.getTime();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);

		mPageIdx = Integer.parseInt(parts[3], 36);
	}

	protected Bookmark(File file, BookmarksManager manager) {
		parseFileName(file, manager);
	}

	public synchronized void freeBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@SuppressWarnings("deprecation")
	public Bitmap getBitmap(BookmarkThumbListener listener) {
		if (!hasBitmapRepresentation()) {
			return null;
		}
		// With a null listener nothing is loaded, and the cached bitmap is returned, which may be
		// null. Otherwise the caller gets null now, and the listener is called once the task has
		// loaded the bitmap.
		if (mBitmap == null && listener != null) {
			new BitmapLoadTask(listener).execute((Void) null);
			return null;
		}
		return mBitmap;
	}

	public File getBookmarkFile() {
		return mFile;
	}

	public abstract String getFileName();

	protected int getFileNameParts() {
		return 4;
	}

	public int getId() {
		return mId;
	}

	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	public int getDayOfWeek() {
		return mDayOfWeek;
	}

	public String getDisplayedPageNo() {
		return String.valueOf(mPageIdx + 1);
	}

	public int getGroupId() {
		return mGroupId;
	}

	public int getIssueId() {
		return mIssueId;
	}

	@Override
	public int getMonth() {
		return mMonth;
	}

	@Override
	public int getOrderIdx() {
		return mPageIdx;
	}

	public int getPageIdx() {
		return mPageIdx;
	}

	public PdfDocument getPdfDocument() {
		// A null lookup is not cached, so later calls retry both the current places and the
		// archive. Any exception is swallowed and yields null.
		if (mPdfDocument == null) {
			try {
				mPdfDocument = App.get().getState().getPdfPlaces()
						.findDocumentById(getIssueId());
				if (mPdfDocument == null) {
					mPdfDocument = App.get().archive().getDocument(getIssueId());
				}
			} catch (Throwable t) {
				// ignore
			}
		}
		return mPdfDocument;
	}

	public Date getReleaseDate() {
		return mReleaseDate;
	}

	protected int getScreenCutFileNameParts() {
		return 5;
	}

	public String getText(BookmarkThumbListener listener) {
		if (!hasTextRepresentation()) {
			return null;
		}
		if (mTextRepresentation == null && listener != null) {
			new TextLoadTask(listener).execute((Void) null);
			return null;
		}
		return mTextRepresentation;
	}

	@Override
	public long getTime() {
		return mReleaseDate.getTime();
	}

	public long getTimestamp() {
		// Gives seconds since the epoch from the file's modification time, or 0 when there is no
		// file.
		return mFile == null ? 0L : mFile.lastModified() / 1000L;
	}

	public char getType() {
		return mType;
	}

	@Override
	public int getYear() {
		return mYear;
	}

	public boolean hasBitmapRepresentation() {
		return true;
	}

	public boolean hasLoadedBitmap() {
		return mBitmap != null && !mBitmap.isRecycled();
	}

	public boolean hasTextRepresentation() {
		return false;
	}

	public boolean isScreenCut() {
		return mIsScreenCut;
	}

	public synchronized Bitmap loadBitmap() {
		// Marks this bookmark as recently used in the manager before reading. An unreadable file
		// or an image that cannot be decoded gives null, and the stream is closed in every case.
		mManager.markRecentlyUsed(this);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			try {
				return BitmapFactory.decodeStream(fis);
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable t) {
				}
			}
		}
		return null;
	}

	public synchronized String loadText() {
		return null;
	}

	public abstract void saveToFile(File file);

	@Override
	public String toString() {
		return super.toString();
	}

	public interface BookmarkThumbListener {
		boolean onBookmarkThumbAvailable(Bookmark bookmark);
	}

	/**
	 * Runs loadBitmap off the main thread and stores the result in mBitmap, then notifies the
	 * listener on the main thread.
	 */
	class BitmapLoadTask extends AsyncTask<Void, Void, Void> {

		private BookmarkThumbListener listener;

		public BitmapLoadTask(BookmarkThumbListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadBitmapInBackground(arg0);
		}

		protected Void loadBitmapInBackground(Void... arg0) {
			mBitmap = loadBitmap();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			notifyBitmapAvailable(arg0);
		}

		protected void notifyBitmapAvailable(Void arg0) {
			listener.onBookmarkThumbAvailable(Bookmark.this);
		}
	}

	class TextLoadTask extends AsyncTask<Void, Void, Void> {

		private BookmarkThumbListener listener;

		public TextLoadTask(BookmarkThumbListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadTextInBackground(arg0);
		}

		protected Void loadTextInBackground(Void... arg0) {
			mTextRepresentation = loadText();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			notifyTextAvailable(arg0);
		}

		protected void notifyTextAvailable(Void arg0) {
			listener.onBookmarkThumbAvailable(Bookmark.this);
		}
	}

}
