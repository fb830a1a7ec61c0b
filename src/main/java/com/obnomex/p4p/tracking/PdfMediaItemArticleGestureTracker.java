/*
 * Implements PdfMediaGestureTracker for article JSON items. Each getter walks a chain of sources
 * and keeps the first non-null, non-empty value, and trackGesture sends "<gestureType>_article"
 * events built from them. isLocal and issueType return 0 here.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker{
    public PdfMediaItemArticleGestureTracker(PdfReaderActivity activity) {
        super(activity);
    }

    @Override
    public int getArticleDocId(PdfMedia.PdfMediaItem item) {
        // A positive issue id from the activity wins; only otherwise is the article's own positive
        // document id used, and -1 means neither was found.
        if(mActivity.get()!=null && mActivity.get().getPdfIssueId()>0)return mActivity.get().getPdfIssueId();
        if(item instanceof PdfMedia.PdfArticleJson){
            int docId = ((PdfMedia.PdfArticleJson)item).getDocumentId();
            if(docId>0)return docId;
        }
        return -1;
    }

    @Override
    public String getArticleId(PdfMedia.PdfArticleJson item) {
        String id = item.getArticleStringId();
        // A null or empty string id falls back to the "articleId" content field, which may itself
        // be null.
        if(id==null || id.length()<=0)id=item.getContent("articleId");
        return id;
    }

    @Override
    public String getArticleRessort(PdfMedia.PdfArticleJson item) {
        // Order tried: resortTracking content, getResort, resort, subheadline and ressort content,
        // getRessort, getMainRessort, then category content; null or "" comes back when every
        // source is empty.
        String resort = item.getContent("resortTracking");
        if(resort==null || resort.length()<=0)resort=item.getResort();
        if(resort==null || resort.length()<=0)resort=item.getContent("resort");
        if(resort==null || resort.length()<=0)resort=item.getContent("subheadline");
        if(resort==null || resort.length()<=0)resort=item.getContent("ressort");
        if(resort==null || resort.length()<=0)resort=item.getRessort();
        if(resort==null || resort.length()<=0)resort=item.getMainRessort();
        if(resort==null || resort.length()<=0)resort=item.getContent("category");
        return resort;
    }

    @Override
    public String getArticleTitle(PdfMedia.PdfArticleJson item) {
        // HTML tags are kept here; trackGesture strips them before sending.
        String title = item.getContent("title");
        if(title==null || title.length()<=0)title=item.getTitle();
        if(title==null || title.length()<=0)title=item.getFullTitle();

        return title;
    }

    @Override
    public int isLocal(PdfMedia.PdfArticleJson item) {
        return 0;
    }

    @Override
    public int issueType(PdfMedia.PdfMediaItem item) {
        return 0;
    }

    @Override
    public boolean trackGesture(PdfMedia.PdfMediaItem mItem, String gestureType) {
        // Only article JSON items with a non-null article id give an event; anything else returns
        // false. A "tap" gesture, for example, is sent as "tap_article" with the ressort
        // upper-cased (or "" when null) and a timestamp in seconds.
        if(mItem instanceof PdfMedia.PdfArticleJson){
            PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson)mItem;
            String articleId = getArticleId(item);
            if(articleId==null)return false;
            int docId = getArticleDocId(item);
            String ressort = getArticleRessort(item);
            if(ressort==null)ressort="";
            String title = getArticleTitle(item);
            if(title!=null){
                title = TextUtils.removeHtmlTags(title);
            }
            P4PLifeTracker.get().trackEvent(gestureType+"_article", articleId, docId, ressort.toUpperCase(), title,
                    System.currentTimeMillis()/1000, 0, issueType(item), isLocal(item)
                    );
            return true;
        }

        return false;
    }
}
