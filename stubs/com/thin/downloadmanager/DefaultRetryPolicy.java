// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DefaultRetryPolicy (library not served by any
// registry here): connect/read timeout of a download and how often a failed connection is tried again.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    /**
     * 5 s timeout, one retry, the timeout doubled for the retry.
     */
    public DefaultRetryPolicy() {
        mCurrentTimeoutMs = DEFAULT_TIMEOUT_MS;
        mMaxNumRetries = DEFAULT_MAX_RETRIES;
        mBackoffMultiplier = DEFAULT_BACKOFF_MULT;
    }

    int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Counts one more try and grows the timeout; false when no try is left.
     */
    boolean retry() {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        return mCurrentRetryCount <= mMaxNumRetries;
    }
}
