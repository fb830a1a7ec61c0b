// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadManager (library not served by any registry
// here): the download queue interface with the status and error codes the app reads.
package com.thin.downloadmanager;

public interface DownloadManager {

    int STATUS_PENDING = 1;
    int STATUS_STARTED = 1 << 1;
    int STATUS_CONNECTING = 1 << 2;
    int STATUS_RUNNING = 1 << 3;
    int STATUS_SUCCESSFUL = 1 << 4;
    int STATUS_FAILED = 1 << 5;
    int STATUS_NOT_FOUND = 1 << 6;
    int STATUS_RETRYING = 1 << 7;

    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_DOWNLOAD_CANCELLED = 1008;
    int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    /**
     * Queues the request and returns its download id.
     */
    int add(DownloadRequest request);

    /**
     * Cancels a queued or running download; its listener gets onDownloadFailed with ERROR_DOWNLOAD_CANCELLED.
     * Returns 1 if the id was known, else 0.
     */
    int cancel(int downloadId);

    void cancelAll();

    /**
     * Stops every queued and running download without callbacks; partial files stay for a resumable restart.
     */
    void pauseAll();

    /**
     * STATUS_* of a queued or running download, STATUS_NOT_FOUND once it ended or for an unknown id.
     */
    int query(int downloadId);
}
