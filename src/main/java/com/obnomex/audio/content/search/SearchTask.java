/*
 * Base for asynchronous audio searches. Each progress update adds the published items to mResults,
 * skipping duplicates, and then posts the whole list. A final event is posted only when the search
 * ends with no results. The document id should be set before execute.
 */
package com.obnomex.audio.content.search;

import android.os.AsyncTask;

import com.obnomex.audio.media.PlayableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchTask extends AsyncTask<String,PlayableItem,Boolean> {
    public static final String EV_AUDIO_SEARCH_RESULTS_CHANGED="evAudioSearchResultsChanged";
    public static final String EV_AUDIO_SEARCH_RESULTS_FINAL="evAudioFinalSearchResults";
    protected int mDocumentId=-1;
    protected List<PlayableItem> mResults=new ArrayList<PlayableItem>();
    @Override
    protected synchronized void onPreExecute()
    {
        mResults.clear();
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only an empty result list gets a final post; a search that found items ends with its
        // last progress post.
        if (mResults.size()==0)
            postFinalResults();
    }

    @Override
    protected synchronized void onProgressUpdate(PlayableItem... playableItems) {
        super.onProgressUpdate(playableItems);
        if (playableItems!=null && playableItems.length>0)
        {
            for (PlayableItem item:playableItems)
            {
                if (item!=null && !mResults.contains(item))
                    mResults.add(item);;
            }
        }
        postResults();
    }
    protected abstract void postResults();
    protected abstract void postFinalResults();
    public void setDocumentId(int id)
    {
        if (mDocumentId!=id)
            mDocumentId=id;
    }
}
