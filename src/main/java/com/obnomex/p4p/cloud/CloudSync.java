package com.obnomex.p4p.cloud;

/**
 * Result of one cloud synchronization, posted with "evCloudManagerSync".
 */
public class CloudSync
{
    private final boolean mValuesDownloaded;
    private final boolean mFileIndexDownloaded;

    CloudSync(boolean valuesDownloaded, boolean fileIndexDownloaded)
    {
        mValuesDownloaded = valuesDownloaded;
        mFileIndexDownloaded = fileIndexDownloaded;
    }

    /**
     * True when values came from the server that changed the local ones.
     */
    public boolean valuesDownloaded()
    {
        return mValuesDownloaded;
    }

    /**
     * True when the server's file index changed the local one.
     */
    public boolean fileIndexDownloaded()
    {
        return mFileIndexDownloaded;
    }
}
