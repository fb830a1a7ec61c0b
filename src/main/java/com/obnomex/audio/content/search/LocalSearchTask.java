/*
 * Searches one document's items in the content manager locally. Each non-null term is trimmed and
 * lowercased, and every item whose title, subtitle, ressort or teaser contains it is published as
 * progress. The SearchTask base collects these into the shared result list and posts interim and
 * final events.
 */
package com.obnomex.audio.content.search;

import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class LocalSearchTask extends SearchTask {
    /**
     * A weak reference does not keep the manager alive; if the manager is null or has been
     * collected, doInBackground returns false.
     */
    private WeakReference<P4PAudioContentManager> mManager;
    public LocalSearchTask(P4PAudioContentManager manager)
    {
        if (manager!=null)
            mManager=new WeakReference<P4PAudioContentManager>(manager);
    }
    @Override
    protected Boolean doInBackground(String... params) {
        if (isCancelled())
            return false;
        if (mManager==null || mManager.get()==null)
            return false;
        if (params==null || params.length==0)
            return false;
        int documentId=mDocumentId;
        // A null progress adds no items, but it makes the base post the current, still empty,
        // result list straight away.
        publishProgress((PlayableItem[])null);
        for (String param:params)
        {
            if (param!=null)
            {
                String term=param.trim();
                term=term.toLowerCase(Locale.getDefault());
                List<P4PAudioItem> items=mManager.get().getItems(documentId);
                for (P4PAudioItem item:items)
                {
                    // Cancellation is checked before each field, so a long item list can stop
                    // quickly.
                    if (isCancelled())
                        return false;
                    // Fields are checked in the order title, subtitle, ressort, teaser, and the
                    // first match skips the rest, so one term publishes an item at most once; for
                    // example, the term " Sport " becomes "sport" and matches a ressort "Sport".
                    CharSequence sequence=item.getTitle();
                    if (sequence!=null)
                    {
                        if (sequence.toString().toLowerCase(Locale.getDefault()).contains(term))
                        {
                            publishProgress(item);
                            continue;
                        }
                    }
                    if (isCancelled())
                        return false;
                    sequence=item.getSubtitle();
                    if (sequence!=null)
                    {
                        if (sequence.toString().toLowerCase(Locale.getDefault()).contains(term))
                        {
                            publishProgress(item);
                            continue;
                        }
                    }
                    if (isCancelled())
                        return false;
                    sequence=item.getRessort();
                    if (sequence!=null)
                    {
                        if (sequence.toString().toLowerCase(Locale.getDefault()).contains(term))
                        {
                            publishProgress(item);
                            continue;
                        }
                    }
                    if (isCancelled())
                        return false;
                    sequence=item.getTeaser();
                    if (sequence!=null)
                    {
                        if (sequence.toString().toLowerCase(Locale.getDefault()).contains(term))
                        {
                            publishProgress(item);
                        }
                    }
                }
            }
        }
        // Returns null after a complete search and false on early exits; the base never reads the
        // value.
        return null;
    }

    @Override
    protected void postFinalResults() {
        EV.post(EV_AUDIO_SEARCH_RESULTS_FINAL,mResults);
    }

    @Override
    protected void postResults() {
        EV.post(EV_AUDIO_SEARCH_RESULTS_CHANGED,mResults);
    }
}
