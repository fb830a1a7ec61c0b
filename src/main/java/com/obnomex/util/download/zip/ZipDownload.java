package com.obnomex.util.download.zip;

/**
 * A download (and unpacking) of a ZipDir's zip. Progress runs from 0 to getProgressMax().
 */
public interface ZipDownload {

	/** Queues or starts the download; false when it cannot start (no network, no storage, cancelled). */
	boolean startDownload();

	/** Stops the download and resets the dir to not downloaded. */
	void stop();

	/** Cancels the download and purges what was downloaded so far. */
	void cancel();

	int getProgress();

	int getProgressMax();

	ZipDir getZipDir();

	/** The one main listener; replaces the previous one. */
	void setListener(ZipDownloadListener listener);

	void addListener(ZipDownloadListener listener);

	void removeListener(ZipDownloadListener listener);

	void addDownloadCompletedListener(ZipDownloadCompletedListener listener);

	void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);
}
