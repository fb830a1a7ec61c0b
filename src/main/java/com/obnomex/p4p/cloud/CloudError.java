package com.obnomex.p4p.cloud;

import android.util.Log;

/**
 * Reports failures of the cloud storage. A failed file download leaves the file not downloaded,
 * so the next synchronization starts it again.
 */
public class CloudError
{
    public static final String TAG = "CloudError";

    private CloudError()
    {
    }

    public static void downloadFileError(CloudManager cm, CloudFile file, Throwable ex)
    {
        Log.w(TAG, "download of cloud file " + file.getName() + " failed", ex);
        file.setDownloaded(false);
    }
}
