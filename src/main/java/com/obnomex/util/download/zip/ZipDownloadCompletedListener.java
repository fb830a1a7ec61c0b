package com.obnomex.util.download.zip;

/**
 * Told on the UI thread when a ZipDownload finished successfully.
 */
public interface ZipDownloadCompletedListener {

	void onZipDownloadCompleted(ZipDownload download);
}
