// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadRequest (library not served by any registry
// here): one download of a URL into a destination file, with its options and listener.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private final Uri mUri;
    private Uri mDestinationUri;
    private DefaultRetryPolicy mRetryPolicy;
    private Priority mPriority = Priority.NORMAL;
    private Object mDownloadContext;
    private boolean mDeleteDestinationFileOnFailure = true;
    private boolean mDownloadResumable = false;
    private DownloadStatusListenerV1 mStatusListener;

    private int mDownloadId = -1;
    private long mSequence;
    volatile int mStatus = DownloadManager.STATUS_PENDING;
    volatile boolean mCancelled = false;
    volatile boolean mPaused = false;

    /**
     * uri is the http(s) address to download.
     */
    public DownloadRequest(Uri uri) {
        if (uri == null)
            throw new NullPointerException();
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https")))
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    /**
     * A file:// uri (or a plain path) of the target file; its folder is created when missing.
     */
    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    /**
     * Queued requests of higher priority start first; equal ones in the order they were added.
     */
    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    /**
     * Any object the caller wants to keep with the request.
     */
    public DownloadRequest setDownloadContext(Object downloadContext) {
        mDownloadContext = downloadContext;
        return this;
    }

    /**
     * On failure the destination file is deleted, except the partial file of a cancelled resumable download.
     */
    public DownloadRequest setDeleteDestinationFileOnFailure(boolean deleteOnFailure) {
        mDeleteDestinationFileOnFailure = deleteOnFailure;
        return this;
    }

    /**
     * A resumable download continues an existing destination file with an HTTP range request.
     */
    public DownloadRequest setDownloadResumable(boolean resumable) {
        mDownloadResumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        mStatusListener = listener;
        return this;
    }

    public int getDownloadId() {
        return mDownloadId;
    }

    void setDownloadId(int downloadId, long sequence) {
        mDownloadId = downloadId;
        mSequence = sequence;
    }

    long getSequence() {
        return mSequence;
    }

    Uri getUri() {
        return mUri;
    }

    Uri getDestinationUri() {
        return mDestinationUri;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    Priority getPriority() {
        return mPriority;
    }

    boolean getDeleteDestinationFileOnFailure() {
        return mDeleteDestinationFileOnFailure;
    }

    boolean isDownloadResumable() {
        return mDownloadResumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return mStatusListener;
    }
}
