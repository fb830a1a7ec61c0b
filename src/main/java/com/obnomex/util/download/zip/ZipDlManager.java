/*
 * Keeps one process-wide manager that maps names to ZipDir folders under a ".zips" directory and
 * runs their downloads one at a time from a FIFO queue. init or initWithPrimaryStorage replaces
 * the singleton, and notInitialized lazily builds the queue by rescanning the folder, re-queuing
 * unfinished entries oldest first and starting the head. getZipDir hands out a running or queued
 * entry, reopens an existing folder, or creates a new one; enqueue and finishDownload advance the
 * queue, while mCurrDownload marks the running entry. Updates to the queue and the current marker
 * happen under the manager's monitor.
 */
package com.obnomex.util.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.P4PStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipDlManager {

	public static final int HTTP_TIMEOUT_MS = 15000;
	public static final int HTTP_READ_BUFFER_SIZE = 131072;
	public static final int MAX_DOWNLOAD_PROGRESS = 1000;

	public static final long HTTP_DL_PROGRESS_UPDATE_INTERVAL = 333; // milis
	public static final long HTTP_DL_PROMILS_TO_UPDATE_PROGRES = 5;

	public static final long HTTP_READ_LOOP_SLEEP_MS = 5;

	public static final int ZIP_SIZE_UNKNOWN = 0;
	public static final int MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS = 3;
	public static final int MIN_RETRY_DOWNLOADED_SIZE_BYTES = HTTP_READ_BUFFER_SIZE;
	/**
	 * 15000 * 8 = 120000 ms, two minutes.
	 */
	public static final int MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS = HTTP_TIMEOUT_MS*8;

	public static final String ROOT_DIR = ".zips";

	public static final String DBG_TAG = "DlManager";
	public static boolean DBG = false;

	private Context mContext;
	private static ZipDlManager smInstance = null;

	/**
	 * A single worker thread, so tasks submitted through getTaskExecutor run one at a time in
	 * submit order.
	 */
	static ExecutorService taskExecutor = Executors.newSingleThreadExecutor();

	private File mBaseDir;
	private ZipDir mCurrDownload = null;
	/**
	 * Null until notInitialized builds it, and set back to null there if rescanning the base
	 * folder throws.
	 */
	private LinkedList<ZipDir> mDownloadQueue;
	private ConnectivityManager mConnectivityManager;

	static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals("mounted");
	}

	/**
	 * Removes the finished entry, clears the current marker if it matches, then walks the queue
	 * head until one startDownload returns true, discarding each entry that refuses, such as an
	 * EmptyZipDir task. It ends with the queue either empty or its head started.
	 */
	synchronized void finishDownload(ZipDownload dl) {
		mDownloadQueue.remove(dl.getZipDir());
		if (mCurrDownload == dl.getZipDir()) mCurrDownload = null;
		boolean dlStarted = false;
		while (mDownloadQueue.size() > 0 && !dlStarted) {
			dlStarted = mDownloadQueue.getFirst().download(true).startDownload();
			if (!dlStarted) mDownloadQueue.pollFirst();
		}
	}

	boolean isNetworkAvailable() {
		NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

	/**
	 * Returns the entry's queue position, 0 meaning head: appended to a queue of 2 it gets 2,
	 * while an entry already queued keeps its index and is not added twice.
	 */
	synchronized int enqueue(ZipDir zipDir) {
		if (mDownloadQueue.size() > 0) {
			// drop a stale head entry unless it is still in status 1 or 3
			if (mDownloadQueue.getFirst().getStatus() != ZipDir.DOWNLOADING && mDownloadQueue.getFirst().getStatus() != ZipDir.READY) {
				mDownloadQueue.removeFirst();
				// The next entry is started right away so that dropping the head does not stall
				// the queue.
				if (!mDownloadQueue.isEmpty()) mDownloadQueue.getFirst().download(true).startDownload();
			}
		}

		int idx = mDownloadQueue.size();
		if (idx > 0 && mDownloadQueue.contains(zipDir)) {
			idx = mDownloadQueue.indexOf(zipDir);
		} else {
			mDownloadQueue.add(zipDir);
		}
		
		return idx;
	}

	/**
	 * A running or queued entry with this name wins, so callers share one object. Otherwise an
	 * existing folder is reopened, or a fresh ZipDir is built when there is none or the old one
	 * was deleted. Returns null if setup or construction fails.
	 */
	public ZipDir getZipDir(String name, String url, String contentHash, long size) {
		if (notInitialized()) {
			return null;
		}

		ZipDir active = activeZipDir(name);
		if (active != null) {
			return active;
		}

		File existingDir = new File(mBaseDir, name);
		if (existingDir.exists()) {
			try {
				return new ZipDir(this, existingDir, url, contentHash, size);
			} catch (IllegalStateException e) { return null; } catch (Exception e) {
				deleteDir(existingDir); // presuming corrupt dir... cleanup and re-initatialize
			}
		}

		try {
			return new ZipDir(this, mBaseDir, name, url, contentHash, size);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same lookup as the single-url variant, passing the url array to ZipDir.
	 */
	public ZipDir getZipDir(String name, String[] urls, String contentHash, long size) {
		if (notInitialized()) {
			return null;
		}

		ZipDir active = activeZipDir(name);
		if (active != null) {
			return active;
		}

		File existingDir = new File(mBaseDir, name);
		if (existingDir.exists()) {
			try {
				return new ZipDir(this, existingDir, urls, contentHash, size);
			} catch (IllegalStateException e) { return null; } catch (Exception e) {
				deleteDir(existingDir); // presuming corrupt dir... cleanup and re-initatialize
			}
		}

		try {
			return new ZipDir(this, mBaseDir, name, urls, contentHash, size);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Children go first because File.delete removes only empty directories. Child results are
	 * ignored; the return reflects only the final delete of dir, and is false for a missing path,
	 * a non-directory or any thrown error.
	 */
	public static boolean deleteDir(File dir) {
		try {
	        if (dir.exists() && dir.isDirectory()) {
	            File[] children = dir.listFiles();
	            if (children != null) {
		            for (int i = 0; i < children.length; i++) {
		            	File child = children[i];
		            	
		                if (child.isDirectory()) {
		                    deleteDir(child);
		                } else {
		                    child.delete();
		                }
		            }
	            }
	            return dir.delete();
	        }
        } catch (Throwable t) {
        	// eat it
        }
        
		return false;
    }

	public static ZipDlManager get() {
		return smInstance;
	}

	public static Executor getTaskExecutor() {
		return taskExecutor;
	}

	public static void init(Context context, File baseDir) {

		if (context == null) throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		
		if (baseDir == null) throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");

		if (DBG) Log.i(DBG_TAG, "init(...)");
		
		if (smInstance != null) {
			if (DBG) Log.i(DBG_TAG, "clear old instance");
			// shutDown in this class does nothing, so this matters only for an instance that
			// overrides it.
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}
		
		ZipDlManager instance = new ZipDlManager();

		instance.mContext = context;
		instance.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		instance.mBaseDir = new File(baseDir, ROOT_DIR);
		
		// A failed first scan is not fatal, since getZipDir and purgeZipDir call notInitialized
		// again and retry.
		if (instance.notInitialized()) if (DBG) Log.e(DBG_TAG, "Failed to initialize at start, will try later");
		
		smInstance = instance;
	}
	
	public static void initWithPrimaryStorage(Context context, P4PStorageManager.Storage primary) {
		
		if (primary == null || !primary.isAccessible()) {
			
			if (DBG) Log.i(DBG_TAG, "initWithPrimaryStorage( no accessible primary storage )");
			
			if (smInstance != null) {
				if (DBG) Log.i(DBG_TAG, "clear old instance");
				smInstance.shutDown();
				smInstance = null;
				System.gc();
			}
			
			// Without usable storage a manager of this subtype is installed with no base folder,
			// so get() still returns an instance.
			ZipDlManager instance = new InactiveZipDlManager();

			instance.mContext = context;
			instance.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			smInstance = instance;
		} else {
			init(context, primary.getRootDir());
		}
	}
	
	public static boolean isIdle() {
		ZipDlManager zipDlManager = smInstance;
		if (zipDlManager != null) {
			
			// The read takes the instance's monitor, the same one the synchronized writers of
			// mCurrDownload hold.
			synchronized (zipDlManager) {
				return zipDlManager.mCurrDownload == null;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns true only when setup failed. A rebuild happens whenever the queue is missing or the
	 * base folder vanished; it replaces the queue, so previously queued entries are dropped and
	 * only unfinished folders on disk come back.
	 */
	private synchronized boolean notInitialized() {

		if (mDownloadQueue == null || !mBaseDir.exists()) {

			mDownloadQueue = new LinkedList<ZipDir>();

			if (!mBaseDir.exists()) mBaseDir.mkdirs();

			try {
				File[] zipDirs = mBaseDir.listFiles();
				// listFiles gives null if the folder could not be created; the resulting exception
				// is caught below and reported as not initialized.
				for (int i = 0; i < zipDirs.length; i++) {
					File zipDir = zipDirs[i];
					if (zipDir.isDirectory()) {
						try {
							ZipDir inProgressZipDir = new ZipDir(this, zipDir);
							// re-queue directories whose download was left unfinished (status 2)
							if(inProgressZipDir.getStatus() == ZipDir.DOWNLOAD_QUEUED) {
								mDownloadQueue.add(inProgressZipDir);
							}
						} catch (Exception e) {
							deleteDir(zipDir); // presuming corrupt dir... cleanup and re-initatialize
						}
					}
				}

				Collections.sort(mDownloadQueue, new Comparator<ZipDir>() {

					public int compare(ZipDir lhs, ZipDir rhs) {
						// Ascending order: timestamp 100 sorts before 200, so the oldest
						// unfinished download resumes first.
						if (lhs.getTimestamp() - rhs.getTimestamp() < 0) return -1;
						else if (lhs.getTimestamp() - rhs.getTimestamp() > 0) return 1;
						else return 0;
					}

				});

				if (mDownloadQueue.size() > 0) {
					mDownloadQueue.getFirst().download(true).startDownload();
				}
			} catch (Exception e) {
				mDownloadQueue = null;
				return true;
			}
		}

		return false;
	}

	public static boolean purge(File base) {
		if (!isExternalStorageMounted()) {
			return false;
		}

		  File d = new File(base, ROOT_DIR);
		  return deleteDir(d);
	}
	
	/** The current download or the queued ZipDir with this name, else null. */
	private synchronized ZipDir activeZipDir(String name) {
		if (mCurrDownload != null && mCurrDownload.getName().equals(name)) {
			return mCurrDownload;
		}
		return queueGet(name);
	}

	/**
	 * Linear scan by name over the shared queue; its only caller, activeZipDir, holds the monitor.
	 */
	private ZipDir queueGet(String name) {
		for(ZipDir z : mDownloadQueue) if(z.getName().equals(name)) return z;
		return null;
	}
	
	/**
	 * Rescans the base folder instead of the queue, so it builds new ZipDir objects rather than
	 * returning queued ones, and deletes any subfolder that fails to open. Any other error returns
	 * whatever was collected so far.
	 */
	public List<ZipDir> getAllZipDirs() {
		List<ZipDir> zipDirs = new ArrayList<ZipDir>();
		
		try {
			File[] zipDirFiles = mBaseDir.listFiles();
		for (int i = 0; i < zipDirFiles.length; i++) {
			File zipDirFile = zipDirFiles[i];
			if (zipDirFile.isDirectory()) {
				try {
					ZipDir zipDir = new ZipDir(this, zipDirFile);
					
					zipDirs.add(zipDir);
				} catch (Exception e) {
					deleteDir(zipDirFile); // presuming corrupt dir... cleanup and re-initatialize
				}
			}
			}
		} catch(Throwable t) { }

		return zipDirs;
	}
	
	public File getBaseDir() { return mBaseDir; }
	
	public void purgeZipDir(final String name) {
		if (notInitialized()) {
			return;
		}
		
		ZipDir zipDir;
		// Lookup and clearing of the current marker happen under the lock; the delete runs after
		// it is released.
		synchronized (this) {
			zipDir = activeZipDir(name);
			if (zipDir == mCurrDownload) {
				mCurrDownload = null;
			}
		}
		if (zipDir != null) {
			zipDir.delete();
		} else {
			File existingZipDir = new File(mBaseDir, name);
			if (existingZipDir.exists()) {
				deleteDir(existingZipDir); // else presuming already deleted
			}
		}
	}

	public synchronized void setCurrDownload(ZipDir curr) {
		// download(false) fetches the previous entry's task so it can be stopped before the marker
		// moves.
		if (mCurrDownload != null) mCurrDownload.download(false).stop();
		mCurrDownload = curr;
	}

	public void shutDown() {
		
	}
	
	/**
	 * Stops the current task, then drains the queue stopping each queued task; an error on one
	 * entry is swallowed so the rest still get stopped. mCurrDownload itself is left set.
	 */
	public synchronized void stopAllTasks(){
		/* stop all downloads and clean the queue */
		
		if(mCurrDownload != null) {
			try{
				mCurrDownload.getDownloadTask().stop();
			}catch(Throwable t) { }
		}
		
		while(!mDownloadQueue.isEmpty()){
			try {
				ZipDir zipDir = mDownloadQueue.pollFirst();
				if(zipDir.getDownloadTask() != null){
					zipDir.getDownloadTask().stop();
				}
			} catch (Throwable t) {
				// keep draining the queue
			}
		}
		
	}

}
