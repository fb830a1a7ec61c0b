package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Downloads audio items for offline playback. Finished or removed downloads are reported to the
 * content manager (markItemAsDownloaded), which keeps the list of downloaded items.
 */
public abstract class ContentDownloadManager {

    protected Context mContext;
    protected ContentManager mContentManager;

    protected ContentDownloadManager(Context context, ContentManager contentManager) {
        mContext = context;
        mContentManager = contentManager;
    }

    public abstract void startDownload(PlayableItem item);

    public abstract void cancelDownload(PlayableItem item);

    /**
     * Returns false for a null or empty list.
     */
    public abstract boolean cancelDownloadeds(List<? extends PlayableItem> items);

    /**
     * Cancels every running and queued download.
     */
    public abstract void cancelDownloads();

    /**
     * Deletes the item's downloaded file and marks it as not downloaded.
     */
    public abstract boolean removeDownloadedItem(PlayableItem item);

    public abstract boolean removeDownloadedItems(List<? extends PlayableItem> items);
}
