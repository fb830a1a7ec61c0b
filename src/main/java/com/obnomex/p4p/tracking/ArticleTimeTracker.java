/*
 * Times how long an article, chosen by index, stays open and reports it as an "open_article" event
 * through P4PLifeTracker. Subclasses map an index to its ids, ressort and title, and startReading
 * and stopReading share the tracked index and start time.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;

public abstract class ArticleTimeTracker {
    protected int mTrackedArticleIdx = -1;
    protected long mTrackedArticleStartReadTime = -1;

    public abstract int getArticleDocId(int articleIdx);

    public abstract String getArticleId(int articleIdx);

    public abstract String getArticleRessort(int articleIdx);

    public abstract String getArticleTitle(int articleIdx);

    public int isLocal(int articleIdx) {
        return 0;
    }

    /**
     * Moving to another index first reports the previous article; calling again with the same
     * index only restarts the clock and sends nothing.
     */
    public void startReading(int idx){
        //Tracking ARTICLE SECTION:
        if(mTrackedArticleIdx!=-1 && mTrackedArticleIdx!=idx && mTrackedArticleStartReadTime!=-1) {
            stopReading();
        }
        mTrackedArticleStartReadTime = System.currentTimeMillis();
        mTrackedArticleIdx=idx;
    }

    public void stopReading(){
        // The start is sent in seconds and the duration as milliseconds text: a start at 5000 ms
        // read until 12500 ms gives 5 and "7500".
        P4PLifeTracker.get().trackEvent("open_article",
                getArticleId(mTrackedArticleIdx),
                getArticleDocId(mTrackedArticleIdx),
                getArticleRessort(mTrackedArticleIdx)!=null ?
                        getArticleRessort(mTrackedArticleIdx).toUpperCase() : "",  //RESSORT
                getArticleTitle(mTrackedArticleIdx),
                mTrackedArticleStartReadTime/1000,
                String.valueOf(System.currentTimeMillis()-mTrackedArticleStartReadTime),
                0,
                isLocal(mTrackedArticleIdx)
        );
    }
}
