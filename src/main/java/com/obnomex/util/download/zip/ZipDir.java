/*
 * Tracks one download folder holding a zip file and an info file, which stores the zip's name,
 * URL, tag, timestamp and size. A ZipDir is either set up fresh from one URL or a URL list, or
 * read back from an existing folder's info file. In the second case, new URL, tag and size values
 * are compared with the stored ones and staged until delete() applies them. download() creates or
 * reuses a ZipDownloadTask bound to the owning manager, and releaseDownloadTask() and delete()
 * hand that task back through finishDownload.
 */
package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Represents a ready or downloading zip file.
 */
public class ZipDir {

	/**
	 * Storage is unavailable.
	 */
	public static final int STORAGE_UNAVAILABLE = -1;

	/**
	 * Not downloaded.
	 */
	public static final int NOT_PRESENT = 0;
	
	/**
	 * Downloading in progress.
	 */
	public static final int DOWNLOADING = 1;
	
	public static final String DOWNLOAD_PROBLEM_DOWNLOAD_FAILURE = "DOWNLOAD FAILED";
	
	public static final String DOWNLOAD_PROBLEM_OPEN_ZIP = "OPEN ZIP FILE";
	
	public static final String DOWNLOAD_PROBLEM_UNZIP = "UNZIP FILE";
	
	/**
	 * Queued for download.
	 */
	public final static int DOWNLOAD_QUEUED = 2;

	/**
	 * Free for asset retrieval.
	 */
	public static final int READY = 3;

	/**
	 * These are fixed names inside the folder; listFiles hides the info file.
	 */
	private static final String ZIP_FILE_NAME = "_pack_";
	private static final String INFO_FILE_NAME = "_zdlinfo_";
	
	public static final String EV_ZIPDIR_PREFIX = "pdfZipEvent-";

	File dir;
	private File mZipFile;
	private File mInfoFile;
	private String mUrl;
	private String[] mUrls;
	private String mTag;
	private long mTimestamp;
	private long mZippedSize;
	private int mStatus;
	
	/**
	 * Values staged by a comparing constructor; only delete() copies them into the live fields,
	 * and only while mModified is set.
	 */
	private long modifiedZippedSize;
	private String modifiedTag;
	private String modifiedUrl;
	private String[] modifiedUrls;
	
	private long mDownloadedBytes;

	private boolean mModified = false;
	
	private boolean mSecureDownload = false;
	
	private String mFinalDownloadUrl = null;
	
	private String mLastDownloadError = null;

	/**
	 * The current download, or null; it is read and replaced inside synchronized methods.
	 */
	ZipDownloadTask downloadTask;

	private ZipDlManager mZipDlManager;
	
	/**
	 * Creates the ZipDir for the given url.
	 * 
	 * @param owner the owning ZipDlManager
	 * @param parent the root download folder, can be <code>null</code>
	 * @param dirName the download folder name
	 * @param url the url to download the zip from
	 * @param tag the tag of the download
	 * @param zippedSize the size of the zip file
	 */
	ZipDir(ZipDlManager owner, File parent, String dirName, String url,
			String tag, long zippedSize) {
		mZipDlManager = owner;
		resetWithUrl(parent, dirName, url, tag, zippedSize);
	}
	
	ZipDir(ZipDlManager owner, File parent, String dirName, String[] urls,
			String tag, long zippedSize) {
		mZipDlManager = owner;
		resetWithUrls(parent, dirName, urls, tag, zippedSize);
	}
	
	public boolean isPreviewZip() {
		return getName().endsWith(".preview.zip");
	}

	/**
	 * Reads the folder name as a number, first as it is and then with the 12-character
	 * .preview.zip suffix cut off. So 1234 and 1234.preview.zip both give 1234, and any other name
	 * gives -1.
	 */
	public int getPdfId() {
		try {
			return Integer.parseInt(getName());
		}
		catch(Throwable t) {
		}
		
		try {
			String name = getName();
			
			name = name.substring(0, name.length() - 12);
			return Integer.parseInt(name);
		}
		catch(Throwable t) {
			
		}
		
		return -1;
	}
	
	public static String getEvQueueZipDirEvent(int pdfId) {
		return EV_ZIPDIR_PREFIX + pdfId;
	}
	
	public String getEvQueueZipDirEvent() {
		return getEvQueueZipDirEvent(getPdfId());
	}

	/**
	 * Reads the ZipDir data from the info file in the given folder.
	 * @param owner the owning ZipDlManager
	 * @param dir the download folder
	 * @throws IOException
	 */
	ZipDir(ZipDlManager owner, File dir) throws IOException {
		mZipDlManager = owner;
		this.dir = dir;
		mInfoFile = new File(this.dir, INFO_FILE_NAME);
		// Throws IOException when the info file is missing or cut short, so callers must handle
		// folders without one.
		readInfoFile();
		
		if (mZipFile.exists()) {
			mStatus = NOT_PRESENT;
		} else {
			mStatus = ZipDir.READY;
		}
	}
	
	/**
	 * Changes the asset to the given URL and tag, overwriting
	 * local data.
	 * 
	 * @param owner the owning ZipDlManager
	 * @param dir the download folder
	 * @throws IOException
	 */
	ZipDir(ZipDlManager owner, File dir, String url,
			String tag, long zippedSize) throws IOException {
		this(owner, dir);
		
		// Any difference in URL, tag or size marks the folder modified; the new values are only
		// staged here.
		mModified = !(mUrl.equals(url) && mTag.equals(tag) && mZippedSize == zippedSize);
		
		modifiedZippedSize = zippedSize;
		modifiedTag = tag;
		modifiedUrl = url;
		
		if((mStatus == DOWNLOADING || mStatus == DOWNLOAD_QUEUED) && 
				mModified) {
			delete();
			resetWithUrl(dir.getParentFile(), dir.getName(), url, tag, zippedSize);
		}
	}
	
	ZipDir(ZipDlManager owner, File dir, String[] urls,
			String tag, long zippedSize) throws IOException {
		this(owner, dir);
	
		// With several URLs, the stored URL counts as current if it equals any of them. A
		// different tag or size, or a stored URL not in the list, marks the folder modified;
		// stored url b with urls {a, b} and the same tag and size stays unmodified.
		boolean tagOK = mTag.equals(tag);
		
		mModified = !(tagOK && mZippedSize == zippedSize);
		
		boolean legitUrl = false;
		
		for(int i = 0; i < urls.length; i++) {
			if(mUrl.equals(urls[i])) {
				legitUrl = true;
				break;
			}
		}
		
		mModified = mModified || !legitUrl;
		
		modifiedZippedSize = zippedSize;
		modifiedTag = tag;
		// Staging a null URL means that after delete() no URL is chosen until selectUrl picks one.
		modifiedUrl = null;
		modifiedUrls = urls;
		
		if((mStatus == DOWNLOADING || mStatus == DOWNLOAD_QUEUED) && 
				mModified) {
			delete();
			resetWithUrls(dir.getParentFile(), dir.getName(), urls, tag, zippedSize);
		}
	}
	
	/**
	 * Hands the task back to the manager before clearing the reference, then marks the zip not
	 * present.
	 */
	synchronized void releaseDownloadTask() {
		mZipDlManager.finishDownload(downloadTask);
		downloadTask = null;
		mStatus = NOT_PRESENT;
	}
	
	/**
	 * Field order must match writeInfoFile exactly: zip name, URL, tag, timestamp, size. The
	 * stream is closed even on a read error.
	 */
	void readInfoFile() throws IOException {
		DataInputStream is = new DataInputStream(new FileInputStream(mInfoFile));
		try {
			mZipFile = new File(dir, is.readUTF());
			mUrl = is.readUTF();
			mTag = is.readUTF();
			mTimestamp = is.readLong();
			mZippedSize = is.readLong();
		} finally {
			is.close();
		}
	}
	
	/**
	 * With a null parent, the folder and file references keep their previous values, which are
	 * null on a new instance. The URL list is cleared so only the single URL applies.
	 */
	void resetWithUrl(File parentDir, String dirName, String url, String tag, long zippedSize) {
		mStatus = NOT_PRESENT;
		
		if (parentDir != null) {
			dir = new File(parentDir, dirName);
			mZipFile = new File(dir, ZIP_FILE_NAME);
			mInfoFile = new File(dir, INFO_FILE_NAME);
		}
		
		mUrl = url;
		mUrls = null;
		mTag = tag;
		mZippedSize = zippedSize;
	}
	
	void resetWithUrls(File parentDir, String dirName, String[] urls, String tag, long zippedSize) {
		mStatus = NOT_PRESENT;
		
		if (parentDir != null) {
			dir = new File(parentDir, dirName);
			mZipFile = new File(dir, ZIP_FILE_NAME);
			mInfoFile = new File(dir, INFO_FILE_NAME);
		}
		
		// No URL is chosen yet; selectUrl sets one from the list.
		mUrl = null;
		mUrls = urls;
		mTag = tag;
		mZippedSize = zippedSize;
	}

	/**
	 * Creates the folder with mkdir, which adds only the last path level, and an empty zip
	 * placeholder while the zip is not present, then writes the info fields. writeUTF throws
	 * NullPointerException on a null URL or tag, and every failure is rethrown unchecked through
	 * sneakyThrow.
	 */
	void writeInfoFile() {
		try {
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (mStatus == NOT_PRESENT && !mZipFile.exists()) {
				mZipFile.createNewFile();
			}
			if (!mInfoFile.exists()) {
				mInfoFile.createNewFile();
			}
			DataOutputStream os = new DataOutputStream(new FileOutputStream(
					mInfoFile));
			try {
				os.writeUTF(mZipFile.getName());
				os.writeUTF(mUrl);
				os.writeUTF(mTag);
				os.writeLong(mTimestamp);
				os.writeLong(mZippedSize);
			} finally {
				os.close();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Returns null, as File.listFiles does, when the folder does not exist.
	 */
	public File[] listFiles() {
		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return !filename.equals(INFO_FILE_NAME);
			}

		});
	}
	
	/**
	 * Lists the files of the folder, except the info file, optionally
	 * restricted by file name prefix and suffix (<code>null</code> to ignore).
	 */
	public File[] listFiles(final String prefix, final String suffix) {
		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if(filename.equals(INFO_FILE_NAME))
					return false;
				if(prefix != null && !filename.startsWith(prefix))
					return false;
				return suffix == null || filename.endsWith(suffix);
			}

		});
	}
	
	/**
	 * Cancels any running task and returns it to the manager before removing the folder, then
	 * applies staged values and posts evZipDirRemoved with this ZipDir. Returns what deleteDir
	 * reports, or true when no folder was ever set.
	 */
	public synchronized boolean delete() {
		if(dir == null)
			return true;
		
		if(downloadTask != null) {
			downloadTask.cancel();
			mZipDlManager.finishDownload(downloadTask);
		}
		downloadTask = null;
		boolean success = ZipDlManager.deleteDir(dir);
		
		if(mModified) {
			mZippedSize = modifiedZippedSize;
			mTag = modifiedTag;
			mUrl = modifiedUrl;
			mUrls = modifiedUrls;
			mModified = false;
		}
		
		EV.post("evZipDirRemoved", this);
		return success;
	}
	
	public boolean isModified() {
		return mModified;
	}

	/**
	 * Reuses the current task if there is one. A task cancelled with purge is replaced only after
	 * the folder is wiped; if wiping fails, the old task is returned.
	 */
	public synchronized ZipDownload download(boolean background) {
		if (downloadTask == null) {
			downloadTask = new ZipDownloadTask(mZipDlManager, this, background);
		}
		if(downloadTask.isCancelledWithPurge() && dir != null) {			
			if(ZipDlManager.deleteDir(dir)) {
				mStatus = NOT_PRESENT;
				downloadTask = null;
				downloadTask = new ZipDownloadTask(mZipDlManager, this, background);
			}
		}		
		return downloadTask;
	}

	public synchronized ZipDownload getDownloadTask() {
		return downloadTask;
	}

	public File getDir() {
		return dir;
	}
	
	/**
	 * Scales the task's progress to max, multiplying first to keep integer precision: 50 of 200
	 * with max 100 gives 25.
	 */
	public synchronized int getDownloadProgress(int max) {
		if(mStatus == NOT_PRESENT)
			return 0;
		else if(mStatus == READY)
			return max;
		
		if(downloadTask != null) {
			return downloadTask.getProgress() * max / downloadTask.getProgressMax(); 
		}
		
		return 0;
	}
	
	public String getName() {
		return dir.getName();
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public String getTag() {
		return mTag;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String[] getMultipleUrls() {
		return mUrls;
	}
	
	/**
	 * Does nothing without a URL list or when i is past its end.
	 */
	public void selectUrl(int i) {
		if(mUrls == null)
			return;
		
		if(i >= mUrls.length)
			return;
		
		mUrl = mUrls[i];
	}
	
	public File getZipFile() {
		return mZipFile;
	}

	public File getPdfCacheDir() {
		return new File(getDir(), "cache");
	}
	
	public long getZipSize() {
		return mZippedSize;
	}
	
	public boolean isSecureDownload() {
		return mSecureDownload;
	}
	
	public void setSecureDownload(boolean b) {
		mSecureDownload = b;
	}
	
	public String getFinalDownloadUrl() {
		return mFinalDownloadUrl;
	}
	
	public void setFinalDownloadUrl(String url) {
		mFinalDownloadUrl = url;
	}
	
	public String getLastDownloadError() {
		return mLastDownloadError;
	}
	
	public void setLastDownloadError(String err) {
		mLastDownloadError = err;
	}
	
	// Rethrows the given throwable unchanged, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The unchecked cast to E is erased, so the throwable leaves unchanged; the return type
		// only lets callers write throw sneakyThrow(e).
		throw (E) thrown;
	}
}
