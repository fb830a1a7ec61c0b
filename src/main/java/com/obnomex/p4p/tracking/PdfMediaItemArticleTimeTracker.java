/*
 * Applies ArticleTimeTracker to a list of PDF media items, where each tracked index is a position
 * in that list. Only entries that are article JSON items supply data; other entries, or a null
 * list, give "" for text and leave the document id to its fallback. Titles are stripped of HTML
 * tags before being returned.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker{
    /**
     * Positions in this list are the indexes passed to startReading and to the getters.
     */
    protected List<PdfMedia.PdfMediaItem> mArticles;
    /**
     * -1 means no fixed PDF id, so getArticleDocId asks the article instead.
     */
    protected int mPdfId = -1;

    public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> articles, int pdfId) {
        mArticles = articles;
        mPdfId = pdfId;
    }

    @Nullable
    private PdfMedia.PdfArticleJson getTrackedArticle(int idx) {
        if(mArticles!=null){
            PdfMedia.PdfMediaItem mItem = mArticles.get(idx);
            if(mItem instanceof PdfMedia.PdfArticleJson) {
                PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson)mItem;
                return item;
            }
        }
        return null;
    }

    @Override
    public int getArticleDocId(int articleIdx) {
        PdfMedia.PdfArticleJson article = getTrackedArticle(articleIdx);
        // A mPdfId other than -1 wins; otherwise the article's document id is used, then its JSON
        // "document_id", and -1 remains when all are missing or no article is found.
        int idx = mPdfId;
        if(idx==-1 && article!=null){
            idx = article.getDocumentId();
            if(idx==-1){
                idx= article.getItemJsonObject().optInt("document_id",-1);
            }
        }
        return idx;
    }

    @Override
    public String getArticleId(int articleIdx) {
        PdfMedia.PdfArticleJson item = getTrackedArticle(articleIdx);
        if(item!=null){
            return item.getArticleStringId();
        }
        return "";
    }

    @Override
    public String getArticleRessort(int articleIdx) {
        PdfMedia.PdfArticleJson item = getTrackedArticle(articleIdx);
        if(item!=null){
            // Content fields win as soon as they are non-null, so an empty resortTracking string
            // is returned as is, while getter values must also be non-empty.
            if(item.getContent("resortTracking") != null){
                return item.getContent("resortTracking");
            }
            else if(item.getResort() != null && !item.getResort().isEmpty()){
                return item.getResort();
            }
            else if(item.getContent("resort") != null){
                return item.getContent("resort");
            }
            else if(item.getContent("subheadline") != null){
                return item.getContent("subheadline");
            }
            else if(item.getContent("ressort") != null){
                return item.getContent("ressort");
            }
            else if(item.getRessort() != null && !item.getRessort().isEmpty()){
                return item.getRessort();
            }
            else if(item.getMainRessort() != null && !item.getMainRessort().isEmpty()){
                return item.getMainRessort();
            }
            else if(item.getContent("category") != null){
                return item.getContent("category");
            }
        }
        return "";
    }

    @Override
    public String getArticleTitle(int articleIdx) {
        PdfMedia.PdfArticleJson item = getTrackedArticle(articleIdx);
        if(item != null){
            String title = "";
            // An empty "title" content is still taken, stripped and returned as ""; when none of
            // the three sources has a value, "" is returned without stripping.
            if(item.getContent("title") != null){
                title = item.getContent("title");
            }
            else if(item.getTitle() != null && !item.getTitle().isEmpty()){
                title = item.getTitle();
            }
            else if(item.getFullTitle() != null && !item.getFullTitle().isEmpty()){
                title = item.getFullTitle();
            }
            else{
                return "";
            }
            title = TextUtils.removeHtmlTags(title);
            return title;
        }
        return "";
    }
}
