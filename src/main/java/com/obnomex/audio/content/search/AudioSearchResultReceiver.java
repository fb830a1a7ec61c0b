/*
 * Receives search-result broadcasts and forwards the guid list to a weakly held callback, routing
 * interim and final results to separate methods. A broadcast whose list equals the previous one is
 * dropped, except for an empty final list. Exceptions thrown by the callback are swallowed.
 */
package com.obnomex.audio.content.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AudioSearchResultReceiver extends BroadcastReceiver {
    public static final String AUDIO_SEARCH_RESULT_RECEIVED=".audio.SEARCH_RESULT_RECEIVED";
    public static final String AUDIO_FINAL_SEARCH_RESULT_RECEIVED=".audio.FINAL_SEARCH_RESULT_RECEIVED";
    public static final String EXTRAS_AUDIO_SEARCH_GUIDS="audio.search.results";
    private ArrayList<String> mLastResults=null;
    /**
     * Null when the receiver was built without a callback.
     */
    protected WeakReference<AudioSearchResultReceived> mCallback;
    public interface AudioSearchResultReceived
    {
        void onSearchResultsReceived(List<String> guids);
        void onFinalSearchResultsReceived(List<String> guids);
    }
    public AudioSearchResultReceiver(AudioSearchResultReceived cb)
    {
        if (cb!=null)
            mCallback=new WeakReference<AudioSearchResultReceived>(cb);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith(AUDIO_SEARCH_RESULT_RECEIVED) || intent.getAction().endsWith(AUDIO_FINAL_SEARCH_RESULT_RECEIVED))
        {
            ArrayList<String> guids=intent.getExtras().getStringArrayList(EXTRAS_AUDIO_SEARCH_GUIDS);
            // No earlier list and no list now: there is nothing to report.
            if (mLastResults==null && guids==null)
                return;
            // An identical interim list is skipped, and so is an identical final list unless it is
            // empty; for example, an empty list followed by an empty final list is still
            // delivered.
            if (mLastResults!=null && guids!=null && mLastResults.equals(guids) && (!intent.getAction().endsWith(AUDIO_FINAL_SEARCH_RESULT_RECEIVED) || guids.size()!=0))
                return;
            try {
                if (mCallback.get() != null) {
                    if (intent.getAction().endsWith(AUDIO_SEARCH_RESULT_RECEIVED))
                        mCallback.get().onSearchResultsReceived(guids);
                    else
                        mCallback.get().onFinalSearchResultsReceived(guids);
                }
            } catch (Throwable t) {
            }
            // Stored even when the callback threw or was already collected, so the next comparison
            // uses this list.
            mLastResults=guids;
        }
    }
}
