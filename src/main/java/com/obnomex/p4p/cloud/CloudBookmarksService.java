/*
 * Exposes the cloud bookmark operations to bound clients through an AIDL stub, and every call is
 * forwarded to the CloudBookmarksManager singleton. Each method looks the manager up again. When
 * no manager exists, setters do nothing, queries return false or -1, and addCustomBookmark returns
 * null.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

/**
 * Gives processes other than the app's main process access to the cloud bookmarks of the main
 * process (see CloudBookmarksManagerViaService). Runs in the main process.
 */
public class CloudBookmarksService extends Service
{
    /**
     * One stub serves every client; it holds no state of its own and reads the manager through
     * mgr() on each call.
     */
    private final ICloudBookmarksServiceInterface.Stub mBinder = new ICloudBookmarksServiceInterface.Stub()
    {
        // Looked up on every call rather than kept in a field. It can be null, which each method
        // below checks before forwarding.
        private CloudBookmarksManager mgr()
        {
            return CloudBookmarksManager.get();
        }

        /**
         * @param cTime   release date of the issue (ms)
         * @param version group id of the issue
         */
        @Override
        public void setBookmark(int bookId, int rawPageNum, long cTime, int version)
        {
            // The manager takes the version before the date, and the millisecond time is wrapped
            // in a Date here.
            if (mgr() != null)
                mgr().setBookmark(bookId, version, new Date(cTime), rawPageNum);
        }

        @Override
        public void unsetBookmark(int bookId, int rawPageNum)
        {
            if (mgr() != null)
                mgr().unsetBookmark(bookId, rawPageNum);
        }

        @Override
        public boolean hasBookmark(int bookId, int rawPageNum)
        {
            // Without a manager this is false rather than an error.
            return mgr() != null && mgr().hasBookmark(bookId, rawPageNum);
        }

        @Override
        public void setAvBookmark(int bookId, int rawPageNum, String bookmarkType)
        {
            if (mgr() != null)
                mgr().setAvBookmark(bookId, rawPageNum, bookmarkType);
        }

        @Override
        public void unsetAvBookmark(int bookId, int rawPageNum, String bookmarkType)
        {
            if (mgr() != null)
                mgr().unsetAvBookmark(bookId, rawPageNum, bookmarkType);
        }

        @Override
        public boolean hasAvBookmark(int bookId, int rawPageNum, String bookmarkType)
        {
            return mgr() != null && mgr().hasAvBookmark(bookId, rawPageNum, bookmarkType);
        }

        @Override
        public void setLastReadPage(int bookId, int rawPage)
        {
            if (mgr() != null)
                mgr().setLastReadPage(bookId, rawPage);
        }

        @Override
        public int getLastReadRawPageIdx(int bookId)
        {
            // -1 is what callers get when no manager exists.
            return mgr() != null ? mgr().getLastReadRawPageIdx(bookId) : -1;
        }

        /**
         * @param bookmarkType the bookmark as JSON (CloudBookmark.toJSONObject)
         * @return "ok" when the bookmark was added, else null
         */
        @Override
        public String addCustomBookmark(String bookmarkType)
        {
            if (mgr() == null)
                return null;
            // The JSON is parsed by the manager's factory. A null parse result and a false from
            // addBookmark both give null to the caller.
            CloudBookmark cb = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(bookmarkType);
            return cb != null && mgr().addBookmark(cb) ? "ok" : null;
        }

        @Override
        public void synchronize()
        {
            if (mgr() != null)
                mgr().synchronize();
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns the same stub instance.
        return mBinder;
    }
}
