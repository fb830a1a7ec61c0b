package com.obnomex.p4p.cloud;

import android.content.Context;

/**
 * Creates the CloudManager; apps may hand a subclass to CloudManager.setFactory.
 */
public class CloudManagerFactory
{
    public CloudManager createCloudManager(Context ctx, String ownerId)
    {
        return new CloudManager(ctx, ownerId);
    }
}
