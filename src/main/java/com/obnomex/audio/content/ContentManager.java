/*
 * Keeps per-item playback progress keyed by item GUID, and gives a base for search and item
 * bookkeeping that subclasses fill in. Progress lives in a map that is loaded on first use from a
 * JSON array string in a private SharedPreferences file. setPlaybackProgress updates the map,
 * posts a multi-process event and schedules one delayed save. savePlaybackProgress writes the map
 * and clears that schedule. Search runs a subclass-supplied SearchTask on a subclass-supplied
 * Executor and cancels any earlier task first.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.obnomex.audio.content.search.SearchTask;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class ContentManager {

    private final static String DBG_TAG = ContentManager.class.getSimpleName();

    public static final String EV_PLAYBACK_PROGRESS_CHANGED = "ContentPlaybackProgressChanged";

    protected final static String PREFS = "prefs";
    protected final static String PREFS_PLAYBACK_PROGRESS = "prefs_playback_progress";


    protected ContentManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the stored duration for the item's GUID. It returns 0 for a null item and -1 when
     * nothing is stored, and loads the map on first use.
     */
    public long getPlaybackDuration(PlayableItem item) {
        if (item == null)
            return 0;

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        if (mPlaybackProgress != null && mPlaybackProgress.get(item.getGuid()) != null)
            return mPlaybackProgress.get(item.getGuid()).second;

        return -1;
    }


    /**
     * Turns the stored fraction into a position within the given duration, truncated to int: a
     * stored 0.25 with duration 200000 gives 50000. It returns -1 for a null item or when no entry
     * is stored.
     */
    public int getPlaybackProgress(PlayableItem item, long duration) {
        if (item == null)
            return -1;

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        if (mPlaybackProgress != null && mPlaybackProgress.get(item.getGuid()) != null) {
            Double progress = mPlaybackProgress.get(item.getGuid()).first;
            if (progress!=null)
                return (int)(progress * (float) duration);
        }

        return -1;
    }

    /**
     * Writes each entry as an object with id, progress and duration into one JSON array string,
     * and apply commits it asynchronously. Any exception while building is swallowed and nothing
     * is written. Afterwards any pending delayed save is removed and the flag cleared, so a direct
     * call replaces the scheduled one.
     */
    public synchronized void savePlaybackProgress() {
        if (mPlaybackProgress != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {
                JSONArray json = new JSONArray();
                for (String key : mPlaybackProgress.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", key);
                    obj.put("progress", mPlaybackProgress.get(key).first.doubleValue());
                    obj.put("duration", mPlaybackProgress.get(key).second.longValue());
                    json.put(obj);
                }

                prefs.edit().putString(PREFS_PLAYBACK_PROGRESS, json.toString()).apply();

            } catch (Throwable e) {
            }
        }

        if (handler != null)
            handler.removeCallbacks(updateProgressAction);
        mSaveScheduled = false;
    }

    private void loadPlaybackProgress() {
        if (mPlaybackProgress == null) {
            // The map is created before reading, so a missing or unparsable preference still
            // leaves a non-null map and the file is not read again.
            mPlaybackProgress = new HashMap<>();


            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String progressforItems = prefs.getString(PREFS_PLAYBACK_PROGRESS, null);
            if (progressforItems != null && progressforItems.length() > 0) {
                try {
                    JSONArray json = new JSONArray(progressforItems);

                    // Parsing stops at the first malformed entry and keeps the entries already
                    // added; a missing duration becomes 0.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.getJSONObject(i);
                        Double progress = obj.getDouble("progress");
                        Long duration = obj.optLong("duration", 0);
                        mPlaybackProgress.put(obj.getString("id"), new Pair<>(progress, duration));
                    }

                } catch (Throwable e) {

                }
            }
        }
    }

    public synchronized void setPlaybackProgress(PlayableItem item, float progress, long itemDuration) {
        if (item == null)
            return;

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }
        mPlaybackProgress.put(item.getGuid(), new Pair<>(Double.valueOf(progress), itemDuration));
        postEvent(EV_PLAYBACK_PROGRESS_CHANGED, item.getGuid());

        // Only the first change after a save schedules one, 5000 ms later; later changes in that
        // window only update the map and are written by that same save. The Handler is made on the
        // first call with the calling thread's Looper, so that thread must have one.
        if (!mSaveScheduled) {
            // lets save later on.
            if (handler == null)
                handler = new Handler();
            handler.postDelayed(updateProgressAction, 5000);
            mSaveScheduled = true;
        }

    }

    protected void addLocalAccess(Object callbackContext) {

    }

    protected void removeLocalAccess(Object callbackContext) {

    }

    public PlayableItem findItem(String guid) {
        return findItem(guid, null);
    }

    public abstract PlayableItem findItem(String guid, @Nullable Integer playlistIndex);

    public abstract boolean load();

    public abstract boolean save();

    public abstract List<PlayableItem> getDownloadeditems();

    public abstract void markItemAsDownloaded(PlayableItem item, boolean downloaded, boolean persist);

    /**
     * Hands each removed item to removeLocalAccess, which does nothing here, so subclasses can
     * release per-item access; null or empty lists are ignored.
     */
    protected void onItemsRemoved(List<PlayableItem> items) {
        if (items == null || items.size() == 0)
            return;

        for (PlayableItem item : items) {
            removeLocalAccess(item);
        }
    }

    public void postEvent(String type, String subType) {
        EV.postMultiProcess(type, subType);
    }

    public void cancelSearch() {
        if (mSearchTask != null)
            mSearchTask.cancel(true);
    }

    protected Context mContext;
    /**
     * Maps item GUID to a pair of progress fraction and duration; it stays null until first
     * loaded.
     */
    private Map<String, Pair<Double, Long>> mPlaybackProgress;
    private Handler handler = null;
    /**
     * True while a delayed save is posted; it keeps setPlaybackProgress from posting a second one.
     */
    private boolean mSaveScheduled = false;

    /***************************** Search **************************************/

    public boolean search(String query, int playlistIndex) {
        // Only one search runs at a time: a running task is cancelled with interrupt before the
        // new one starts. A subclass that returns an executor must also return a task from
        // createSearchTask, because the task is used without a null check.
        if (!searchSupported())
            return false;

        if (mSearchTask != null)
            mSearchTask.cancel(true);

        mSearchTask = createSearchTask();
        mSearchTask.setDocumentId(playlistIndex);
        mSearchTask.executeOnExecutor(getSearchTaskExecutor(), query);
        return true;
    }

    public boolean searchSupported() {
        // Search is enabled only by a non-null executor; the base returns null, so search returns
        // false unless a subclass overrides this.
        return getSearchTaskExecutor() != null;
    }

    private SearchTask mSearchTask = null;

    /****
     * Overwrite to perform search.
     */
    protected SearchTask createSearchTask() {
        return null;
    }

    public Executor getSearchTaskExecutor() {
        return null;
    }

    /***************************** end of Search **************************************/

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread once the delay posted by setPlaybackProgress has
            // passed.
            savePlaybackProgress();
        }
    };

}
