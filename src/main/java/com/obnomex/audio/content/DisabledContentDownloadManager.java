package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Used by services that do not support downloads: no item is ever fetched, so there is nothing
 * to cancel or remove, and every request is refused.
 */
public class DisabledContentDownloadManager extends ContentDownloadManager {

    public DisabledContentDownloadManager(Context context, ContentManager contentManager) {
        super(context, contentManager);
    }

    /**
     * Downloads are disabled: the item stays a streamed item.
     */
    @Override
    public void startDownload(PlayableItem item) {
    }

    /**
     * Nothing runs, so nothing is cancelled.
     */
    @Override
    public void cancelDownload(PlayableItem item) {
    }

    @Override
    public boolean cancelDownloadeds(List<? extends PlayableItem> items) {
        return false;
    }

    @Override
    public void cancelDownloads() {
    }

    @Override
    public boolean removeDownloadedItem(PlayableItem item) {
        return false;
    }

    @Override
    public boolean removeDownloadedItems(List<? extends PlayableItem> items) {
        return false;
    }
}
