/*
 * Measures how many whole seconds one playable item is actually listened to and reports start and
 * stop through two abstract hooks. startPlayback switches the tracked item, first closing out the
 * previous one with onStopListening. pausePlayback and resumePlayback add elapsed time to a
 * running total without ending the item, and stopPlayback reports that total and clears all state.
 * All of these share mPlayedItem, the start time of the current stretch and the seconds total, and
 * they match items by case-insensitive GUID. The protected getters turn an item into plain values
 * for subclasses to report.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;

public abstract class AudioTimeTracker {

    public static final int START_REASON_USER_ACTION = 0;
    public static final int START_REASON_NEXT_ITEM = 1;

    public static final int END_REASON_NEXT_ITEM = 0;
    public static final int END_REASON_CLOSE_PLAYER = 1;
    public static final int END_REASON_CLOSE_APP = 2;

    protected PlayableItem mPlayedItem = null;
    protected BaseMediaBrowserService mMediaBrowserService;

    /**
     * Wall-clock milliseconds when the current listening stretch began; -1 means no stretch is
     * being timed, either because playback is paused or because no item is tracked.
     */
    protected long mTrackedItemStartReadTime = -1;
    /**
     * Listened seconds for the current item, summed stretch by stretch; each stretch is cut to
     * whole seconds first, so three stretches of 1.9 s add 3, not 5.
     */
    protected long mTotalTrackedItemStartReadTime = 0;

    public AudioTimeTracker(BaseMediaBrowserService mediaBrowserService) {
        this.mMediaBrowserService = mediaBrowserService;
    }

    public void addToPlaylist(PlayableItem item) {

    }

    public void endPlaylist() {
    }

    public void pausePlayback(PlayableItem item) {
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())) {
            //stop tracking, but dont remove from playlist
            if (mTrackedItemStartReadTime != -1) {
                // Example: a stretch started at 10 000 ms and paused at 13 500 ms adds 3 seconds
                // to the total.
                mTotalTrackedItemStartReadTime += (System.currentTimeMillis() - mTrackedItemStartReadTime) / 1000;
                mTrackedItemStartReadTime = -1;
            }
        }
    }

    public void resumePlayback(PlayableItem item) {
        // Timing restarts only while paused; a second resume during a running stretch keeps the
        // earlier start, so no time is lost.
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid()) && mTrackedItemStartReadTime == -1) {
            mTrackedItemStartReadTime = System.currentTimeMillis();
        }
    }

    public void startPlayback(PlayableItem item, long duration, int reason) {
        // A null item or a different GUID ends the previous item with END_REASON_NEXT_ITEM,
        // whatever reason was passed in.
        if (mPlayedItem != null && (item == null || !mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid()))) {
            if (mTrackedItemStartReadTime != -1)
                mTotalTrackedItemStartReadTime += (System.currentTimeMillis() - mTrackedItemStartReadTime) / 1000;
            onStopListening(mPlayedItem, mTotalTrackedItemStartReadTime, END_REASON_NEXT_ITEM);
            mTrackedItemStartReadTime = -1;
            mTotalTrackedItemStartReadTime = 0;
        }

        // Starting the same GUID again changes nothing, so its total is not reset; a null item
        // clears mPlayedItem and leaves timing at -1.
        if (mPlayedItem == null || item == null || !mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())) {
            //start tracking
            mPlayedItem = item;
            if (mPlayedItem != null) {
                mTrackedItemStartReadTime = System.currentTimeMillis();
                mTotalTrackedItemStartReadTime = 0;

                // duration arrives in milliseconds and is handed on as seconds, e.g. 90 500 ms
                // becomes an offset of 90.
                onStartListening(mPlayedItem, duration / 1000, reason);
            }
        }
    }

    public void stopPlayback(PlayableItem item, long duration, int reason) {
        //stop tracking and remove from playlist
        if (mTrackedItemStartReadTime > 0)
            mTotalTrackedItemStartReadTime += (System.currentTimeMillis() - mTrackedItemStartReadTime) / 1000;

        // Falls back to the tracked item when none is passed; the hook runs even when nothing is
        // tracked, and then receives null.
        onStopListening(item == null ? mPlayedItem : item, mTotalTrackedItemStartReadTime, reason);

        mPlayedItem = null;
        mTrackedItemStartReadTime = -1;
        mTotalTrackedItemStartReadTime = 0;
    }

    protected long getStartPlayTime() {
        // While not timing this yields 0, because -1 / 1000 truncates to 0 in integer division.
        return mTrackedItemStartReadTime / 1000;
    }
    protected long getEndPlayTime() {
        return System.currentTimeMillis() / 1000;
    }
    protected long getDuration(PlayableItem item) {
        if (item == null)
            return -1;

        // A positive length on the item is returned unscaled, while the content manager's duration
        // below is divided by 1000.
        if (item.getLength() > 0)
            return item.getLength();

        long duration = -1;
        if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null) {
            duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
            if (duration > 0) {
                return duration / 1000;
            }
        }
        return -1;
    }
    protected long getPosition(PlayableItem item) {
        if (item == null)
            return 0;

        long duration;
        if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null) {
            duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
            // Progress from the content manager is turned from milliseconds into seconds; unknown
            // or non-positive progress gives 0.
            long position = mMediaBrowserService.getContentManager().getPlaybackProgress(item, duration);
            if (position > 0) {
                return position / 1000;
            }
        }
        return 0;
    }
    protected abstract int getParentType(PlayableItem item);
    protected abstract int getParentId(PlayableItem item);
    protected int isDownloaded(PlayableItem item) {
        if (item != null) {
            return item.isDownloaded() ? 1 : 0;
        } else {
            return 0;
        }
    }
    protected String getItemId(PlayableItem item) {
        if (item != null) {
            return item.getGuid();
        }
        return null;
    }
    protected String getTitle(PlayableItem item) {
        if (item != null) {
            // A null title or ressort becomes an empty string, so reports never carry null text.
            return item.getTitle() != null ? item.getTitle().toString() : "";
        }
        return "";
    }
    protected String getRessort(PlayableItem item) {
        if (item != null) {
            return item.getRessort() != null ? item.getRessort().toString() : "";
        }
        return "";
    }
    protected abstract void onStartListening(final PlayableItem item, long offset, final int userAction);
    protected abstract void onStopListening(final PlayableItem item, long totalTrackedTime, final int userAction);



}
