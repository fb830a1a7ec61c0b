// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadStatusListenerV1 (library not served by any
// registry here): the callbacks of one download, delivered on the main thread.
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    /**
     * errorCode is one of DownloadManager.ERROR_*; a cancelled download reports ERROR_DOWNLOAD_CANCELLED (1008).
     */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    /**
     * totalBytes is -1 when the server sends no length; progress is in percent (0 when the length is unknown).
     */
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
