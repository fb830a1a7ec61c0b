package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Stand-in for a document's bookmarks when local bookmarks are not used (cloud bookmarks keep them
 * instead): nothing is stored and no page counts as bookmarked.
 */
public class DocBookmarksDisabled extends DocBookmarks
{
    public DocBookmarksDisabled()
    {
        super(null, -1, -1, new Date(0));
    }

    @Override
    public Bookmark putBookmark(Bitmap bmp, int pIndex)
    {
        return null;
    }

    @Override
    public void removeBookmark(int pIndex)
    {
    }

    @Override
    public boolean hasBookmark(int pIndex)
    {
        return false;
    }

    @Override
    public void putBookmark(Bookmark b, int id, int pageIdx)
    {
    }

    @Override
    public void removeBookmark(Bookmark b)
    {
    }

    @Override
    public void removeFromManager(Bookmark b)
    {
    }

    @Override
    public void addBookmark(Bookmark b)
    {
    }

    @Override
    public Bookmark putScreenCutBookmark(Bitmap b, int pIndex)
    {
        return null;
    }
}
