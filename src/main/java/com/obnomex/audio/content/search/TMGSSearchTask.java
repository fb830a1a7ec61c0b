/*
 * Runs each search term as a prefix query through TMGS, limited to accessible items and, when the
 * current document can be found, to that document's pdf group. Each returned article is mapped to
 * a playable item in the content manager by its article id, or by its gs id as a fallback. Each
 * term's matches are published as one progress batch, which the SearchTask base merges into the
 * shared results.
 */
package com.obnomex.audio.content.search;

import android.util.Log;

import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TMGSSearchTask extends SearchTask {
    private WeakReference<P4PAudioContentManager> mManager;
    public TMGSSearchTask(P4PAudioContentManager manager)
    {
        if (manager!=null)
            mManager=new WeakReference<P4PAudioContentManager>(manager);
    }
    /**
     * Looks the id up in app state first and then in the archive; any exception, such as a missing
     * state, gives null, which leaves the filter without a group restriction.
     */
    private PdfDocument getIssue(int id)
    {
        try
        {
            PdfDocument doc=App.get().getState().getPdfPlaces().findDocumentById(id);
            if (doc!=null)
                return doc;
            doc=App.get().archive().getDocument(id);
            if (doc!=null)
                return doc;
        }
        catch (Throwable t){}
        return null;
    }
    @Override
    protected Boolean doInBackground(String... params) {
        if (isCancelled())
            return false;
        if (mManager==null || mManager.get()==null)
            return false;
        if (params==null || params.length==0)
            return false;
        TMGSFilter.Builder builder = new TMGSFilter.Builder();
        builder.setOnlyAccessible(true);//filter for accessible items
        PdfDocument doc = getIssue(mDocumentId);
        if (doc != null) {
            builder.setPdfGroupSelected(doc.getGroupId(), true);
        }
        TMGSFilter filter = builder.build();
        //Post the current result list right away, then the results of each search term as they arrive
        publishProgress((PlayableItem[])null);
        for (String param:params) {
            List<PlayableItem> items = new ArrayList<PlayableItem>();
            if (param != null) {
                try {
                    String term = param;
                    // Appending "*" turns the term into a prefix search, so "wet" becomes "wet*";
                    // terms the manager rejects are skipped and publish nothing.
                    term += "*";
                    if (!TMGSManager.get().isValidSearchTerm(term))
                        continue;
                    TMGSQuery.Builder query = new TMGSQuery.Builder();
                    // The query is not persisted, uses no second search, and carries the app and
                    // SSO ids from the app callback.
                    query.setAppId(TMGSManager.get().getAppCallback().getAppId()).setSsoId(TMGSManager.get().getAppCallback().getSsoid()).setSearchPhrase(term).setPersist(false).setPersistFilters(false).setSecondSearch(false).setFilter(filter);
                    TMGSQuery result = query.build();
                    // Loads the result subset synchronously on this background thread, scoped to
                    // the current document id.
                    result.loadNextSubsetSync(1000, mDocumentId);
                    if (result.getReponse() != null) {
                        for (TMGSItem item : result.getReponse().getDisplayedItems()) {
                            if (item.getArticle()!=null)
                            {
                                String guid = item.getArticle().getArticleId();
                                if (guid != null && guid.length() > 0) {
                                    // Articles with no matching item in the content manager are
                                    // dropped.
                                    PlayableItem _item = mManager.get().findItem(guid);
                                    if (_item != null) {
                                        items.add(_item);
                                        continue;
                                    }
                                }
                                //Fall back to the gs id
                                guid = item.getArticle().getGsId();
                                if (guid != null && guid.length() > 0) {
                                    PlayableItem _item = mManager.get().findItem(guid);
                                    if (_item != null)
                                        items.add(_item);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                }
                // Published even when empty or when the query threw, so the base posts the current
                // list again after every term.
                publishProgress(items.toArray(new PlayableItem[items.size()]));
            }
        }
        // The null result is never read by the base.
        return null;
    }


    @Override
    protected void postFinalResults() {
        Log.d("morgan","postFinalResutl");
        EV.post(EV_AUDIO_SEARCH_RESULTS_FINAL, mResults);
    }

    @Override
    protected void postResults() {
        Log.d("morgan","postResults");
        EV.post(EV_AUDIO_SEARCH_RESULTS_CHANGED, mResults);
    }
}
