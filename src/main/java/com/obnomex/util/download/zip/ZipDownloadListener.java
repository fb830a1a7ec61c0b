package com.obnomex.util.download.zip;

/**
 * Progress and error callbacks of a ZipDownload, on the UI thread.
 */
public interface ZipDownloadListener {

	void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max);

	/** error is the (negative) result code of the download task. */
	void onZipDownloadError(ZipDownload download, int error);
}
