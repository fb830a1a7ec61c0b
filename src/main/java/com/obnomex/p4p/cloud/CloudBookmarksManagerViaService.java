package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;

/**
 * The cloud bookmarks manager of processes other than the app's main process: reads and writes go
 * through CloudBookmarksService to the main process. Until the service is connected nothing is
 * bookmarked and nothing counts as bookmarked.
 */
public class CloudBookmarksManagerViaService extends CloudBookmarksManager
{
    private ICloudBookmarksServiceInterface mService;

    /**
     * Connection to bind CloudBookmarksService with.
     */
    public final ServiceConnection b = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = ICloudBookmarksServiceInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }
    };

    protected CloudBookmarksManagerViaService()
    {
    }

    @Override
    public boolean addBookmark(CloudBookmark bm)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return false;
        try
        {
            return s.addCustomBookmark(bm.toJSONObject().toString()) != null;
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "addBookmark", e);
            return false;
        }
    }

    @Override
    public int getLastReadRawPageIdx(int pdfDocId)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return 0;
        try
        {
            return s.getLastReadRawPageIdx(pdfDocId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "getLastReadRawPageIdx", e);
            return 0;
        }
    }

    @Override
    public boolean hasAvBookmark(int pdfDocId, int rawPageNumber, String cutoutId)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return false;
        try
        {
            return s.hasAvBookmark(pdfDocId, rawPageNumber, cutoutId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "hasAvBookmark", e);
            return false;
        }
    }

    @Override
    public boolean hasBookmark(int pdfDocId, int rawPageIdx)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return false;
        try
        {
            return s.hasBookmark(pdfDocId, rawPageIdx);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "hasBookmark", e);
            return false;
        }
    }

    @Override
    public void setAvBookmark(int pdfDocId, int rawPageNumber, String cutoutId)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.setAvBookmark(pdfDocId, rawPageNumber, cutoutId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "setAvBookmark", e);
        }
    }

    /**
     * The release date travels as creation time and the group id as version (see
     * CloudBookmarksService).
     */
    @Override
    public void setBookmark(int pdfDocId, int pdfDocGroupId, Date pdfDocReleaseDate, int rawPageIdx)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.setBookmark(pdfDocId, rawPageIdx, pdfDocReleaseDate != null ? pdfDocReleaseDate.getTime() : 0L, pdfDocGroupId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "setBookmark", e);
        }
    }

    @Override
    public void setLastReadPage(int pdfDocId, int rawPageIdx)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.setLastReadPage(pdfDocId, rawPageIdx);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "setLastReadPage", e);
        }
    }

    @Override
    public void synchronize()
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.synchronize();
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "synchronize", e);
        }
    }

    @Override
    public void unsetAvBookmark(int pdfDocId, int rawPageNumber, String cutoutId)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.unsetAvBookmark(pdfDocId, rawPageNumber, cutoutId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "unsetAvBookmark", e);
        }
    }

    @Override
    public void unsetBookmark(int pdfDocId, int rawPageIdx)
    {
        ICloudBookmarksServiceInterface s = mService;
        if (s == null)
            return;
        try
        {
            s.unsetBookmark(pdfDocId, rawPageIdx);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "unsetBookmark", e);
        }
    }
}
