package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file tree operation that can report progress and be cancelled: moving the content of one
 * directory into another, or deleting a directory tree. runStat() counts the files first,
 * runOp() does the work; both run on the calling (background) thread and post their progress as
 * "eventFileCopyStatuUpdate" events whose payload {@link EventData} decodes.
 * <p>
 * A move copies every file first and deletes the sources only when all copies are done. A
 * cancel during the copy removes the copies again (state REVERT), so the source is untouched:
 * the operation ends CANCELED, or CANCELED_DIRTY when something could not be undone. A delete
 * cancelled after some files are gone ends CANCELED_DIRTY.
 */
public class FileOp {

	private static final String EV_STATUS_UPDATE = "eventFileCopyStatuUpdate";

	/** Minimum time between two progress events of the same state. */
	private static final long EVENT_INTERVAL_MILLIS = 100;

	public enum TYPE {
		MOVE, DELETE
	}

	public enum STATE {
		IDLE, CALCULATING, COPY, DELETE, REVERT, DONE, CANCELED, CANCELED_DIRTY, FAILED
	}

	/**
	 * Decoder of the event payload. Made from the first event of an operation; decode() then reads
	 * each event of the same operation and tells whether the state changed since the previous
	 * one.
	 */
	public static class EventData {
		public final FileOp fileOp;
		public STATE state;
		public boolean stateChanged;
		public long totalSize;
		public int totalFiles;
		public int filesCopied;
		public long sizeProcessed;
		/** The payload last decoded. */
		public Object[] data;

		public EventData(Object[] data) {
			fileOp = (FileOp) data[0];
		}

		/** False when the payload is not an event of this decoder's operation. */
		public boolean decode(Object[] data) {
			if (data == null || data.length < 6 || data[0] != fileOp) return false;
			STATE s = (STATE) data[1];
			stateChanged = (s != state);
			state = s;
			totalSize = (Long) data[2];
			totalFiles = (Integer) data[3];
			filesCopied = (Integer) data[4];
			sizeProcessed = (Long) data[5];
			this.data = data;
			return true;
		}
	}

	private final TYPE mType;
	private final File mSrc;
	private final File mDst;

	private volatile STATE mState = STATE.IDLE;
	private volatile boolean mCancelRequested = false;
	private volatile boolean mRevertOnCancel = true;
	private boolean mCancelTopLevelOnly = false;

	/** Files of the source tree, in walk order; directories are handled separately. */
	private List<File> mFiles;
	private long mTotalSize = 0;
	private int mTotalCount = 0;
	private int mFilesDone = 0;
	private long mSizeDone = 0;

	private STATE mLastPostedState = null;
	private long mLastPostTime = 0;

	/** Moves the content of srcDir into dstDir (created when missing). */
	public static FileOp createMove(File srcDir, File dstDir) {
		return new FileOp(TYPE.MOVE, srcDir, dstDir);
	}

	/** Deletes target with everything below it. */
	public static FileOp createDelete(File target) {
		return new FileOp(TYPE.DELETE, target, null);
	}

	private FileOp(TYPE type, File src, File dst) {
		mType = type;
		mSrc = src;
		mDst = dst;
	}

	public TYPE getType() {
		return mType;
	}

	public STATE getState() {
		return mState;
	}

	public long getTotalSrcSize() {
		return mTotalSize;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public boolean isCanceled() {
		return mCancelRequested;
	}

	/** Delete only: a cancel takes effect between the top-level entries, never inside one. */
	public void setCancelTopLevelOnly(boolean topLevelOnly) {
		mCancelTopLevelOnly = topLevelOnly;
	}

	/**
	 * Asks the running operation to stop. With revert, what a move copied so far is removed again.
	 */
	public void cancel(boolean revert) {
		mRevertOnCancel = revert;
		mCancelRequested = true;
	}

	/**
	 * Counts the files and bytes of the source tree. Returns false when cancelled (state CANCELED,
	 * nothing changed).
	 */
	public boolean runStat() {
		setState(STATE.CALCULATING);
		mFiles = new ArrayList<>();
		mTotalSize = 0;
		mTotalCount = 0;
		if (!collect(mSrc)) {
			setState(STATE.CANCELED);
			return false;
		}
		post(true);
		return true;
	}

	private boolean collect(File f) {
		if (mCancelRequested) return false;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					if (!collect(c)) return false;
				}
			}
		} else if (f.isFile()) {
			mFiles.add(f);
			mTotalSize += f.length();
			mTotalCount++;
			post(false);
		}
		return true;
	}

	/** Runs the move or delete; true when it completed (state DONE). */
	public boolean runOp() {
		if (mFiles == null && !runStat()) return false;
		mFilesDone = 0;
		mSizeDone = 0;
		return mType == TYPE.MOVE ? runMove() : runDelete();
	}

	private boolean runMove() {
		setState(STATE.COPY);
		List<File> copies = new ArrayList<>();
		byte[] buffer = new byte[64 * 1024];
		boolean failed = false;
		try {
			String srcRoot = mSrc.getAbsolutePath();
			for (File f : mFiles) {
				if (mCancelRequested) break;
				File target = new File(mDst, f.getAbsolutePath().substring(srcRoot.length()));
				copies.add(target);
				copyFile(f, target, buffer);
				mFilesDone++;
				mSizeDone += f.length();
				post(false);
			}
		} catch (IOException e) {
			failed = true;
		}

		if (mCancelRequested || failed) {
			boolean clean = true;
			if (mRevertOnCancel || failed) {
				setState(STATE.REVERT);
				for (int i = copies.size() - 1; i >= 0; i--) {
					File c = copies.get(i);
					if (c.exists() && !c.delete()) clean = false;
					mFilesDone = Math.max(0, mFilesDone - 1);
					post(false);
				}
			} else {
				clean = copies.isEmpty();
			}
			setState(failed ? STATE.FAILED : (clean ? STATE.CANCELED : STATE.CANCELED_DIRTY));
			return false;
		}

		// all copied: the sources go; this phase is not cancelled any more
		setState(STATE.DELETE);
		mFilesDone = 0;
		mSizeDone = 0;
		for (File f : mFiles) {
			long len = f.length();
			f.delete();
			mFilesDone++;
			mSizeDone += len;
			post(false);
		}
		deleteDirs(mSrc);
		setState(STATE.DONE);
		return true;
	}

	private boolean runDelete() {
		setState(STATE.DELETE);
		File[] top = mSrc.isDirectory() ? mSrc.listFiles() : new File[] { mSrc };
		if (top != null) {
			for (File entry : top) {
				if (mCancelRequested) break;
				deleteTree(entry);
			}
		}
		if (mCancelRequested) {
			setState(mFilesDone == 0 ? STATE.CANCELED : STATE.CANCELED_DIRTY);
			return false;
		}
		mSrc.delete();
		setState(STATE.DONE);
		return true;
	}

	private void deleteTree(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					if (mCancelRequested && !mCancelTopLevelOnly) return;
					deleteTree(c);
				}
			}
			if (!(mCancelRequested && !mCancelTopLevelOnly)) f.delete();
		} else {
			long len = f.length();
			if (f.delete()) {
				mFilesDone++;
				mSizeDone += len;
				post(false);
			}
		}
	}

	private static void deleteDirs(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory()) deleteDirs(c);
			}
		}
		dir.delete();
	}

	private static void copyFile(File src, File dst, byte[] buffer) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		dst.setLastModified(src.lastModified());
	}

	private void setState(STATE state) {
		mState = state;
		post(true);
	}

	/** Posts the progress; forced on state changes, else at most every EVENT_INTERVAL_MILLIS. */
	private void post(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && mState == mLastPostedState && now - mLastPostTime < EVENT_INTERVAL_MILLIS) return;
		mLastPostedState = mState;
		mLastPostTime = now;
		EV.post(EV_STATUS_UPDATE, new Object[] { this, mState, mTotalSize, mTotalCount, mFilesDone, mSizeDone });
	}
}
