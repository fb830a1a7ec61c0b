package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App callback whose bookmarks are the cloud bookmarks (CloudBookmarksManager): page bookmarks,
 * cut-outs and article bookmarks are shown in the bookmarks list, and an article hit bookmarked
 * from the search becomes an article ("av_") cloud bookmark.
 */
public abstract class BaseCloudConnectedAppCallback extends BaseP4PAppCallback {

    public BaseCloudConnectedAppCallback() {
        super();
        mBookmarksIO = new CloudBookmarksIO();
    }

    /**
     * TMGS view of the cloud bookmarks; each TMGSBookmark carries its CloudBookmark as source
     * object. The article map is rebuilt on every getBookmarks().
     */
    protected static class CloudBookmarksIO extends TMGSBookmarksIO {

        @Override
        public List<TMGSBookmark> getBookmarks() {
            List<TMGSBookmark> ret = new ArrayList<>();
            HashMap<String, TMGSBookmark> byArticle = new HashMap<>();

            if (CloudBookmarksManager.get() != null) {
                for (CloudBookmark cb : CloudBookmarksManager.get().getAllBookmarks(false)) {
                    TMGSBookmark b = toTMGSBookmark(cb);
                    if (b == null)
                        continue;
                    b.setSrcObject(cb);
                    ret.add(b);
                    if (b.getType() == TMGSBookmark.TYPE.ARTICLE && b.getArticleId() != null)
                        byArticle.put(b.getArticleId(), b);
                }
            }

            mBookmarkedArticlesById = byArticle;
            return ret;
        }

        /**
         * "bookmark" is a page, "cut_out"/"text_cut" a cut-out with its image file, "av_bookmark"
         * and "text_article" an article; other types are not shown. Page numbers are counted
         * from 1.
         */
        protected TMGSBookmark toTMGSBookmark(CloudBookmark cb) {
            PdfDocument pdf = cb.getPdfDocument();
            String type = cb.getType();
            if (pdf == null || type == null)
                return null;

            if (type.equals("bookmark")) {
                return new TMGSBookmark(TMGSBookmark.TYPE.PAGE, pdf, cb.getRawPageIdx() + 1, cb.getTimestamp(), null);
            } else if (type.equals("cut_out") || type.equals("text_cut")) {
                String uri = (cb.getCloudFile() != null && cb.getCloudFile().getFile() != null)
                        ? Uri.fromFile(cb.getCloudFile().getFile()).toString() : null;
                return new TMGSBookmark(TMGSBookmark.TYPE.CUT, pdf, cb.getRawPageIdx() + 1, cb.getTimestamp(), uri);
            } else if (type.equals("av_bookmark") || type.equals("text_article")) {
                return new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, cb.getPdfDocumentId(), cb.getArticleId(), pdf.getGroupId(), cb.getTimestamp());
            }
            return null;
        }

        /**
         * Asks the cloud store whether the article is bookmarked, so bookmarks set in the article
         * view count at once; the map supplies the bookmark object.
         */
        @Override
        public TMGSBookmark getBookmarkForArticle(TMGSArticle article) {
            if (article == null || CloudBookmarksManager.get() == null)
                return null;
            if (!CloudBookmarksManager.get().hasAvBookmark(article.getGroupId(), article.getIssueId(), article.getArticleId()))
                return null;

            TMGSBookmark b = super.getBookmarkForArticle(article);
            if (b == null) {
                getBookmarks();
                b = super.getBookmarkForArticle(article);
            }
            return b;
        }

        /**
         * Same key as the article view uses: group, issue and article id. Returns null when the
         * cloud store is not ready.
         */
        @Override
        public TMGSBookmark addBookmark(TMGSArticle article) {
            if (CloudBookmarksManager.get() == null)
                return null;
            CloudBookmarksManager.get().setAvBookmark(article.getGroupId(), article.getIssueId(), article.getArticleId());
            return getBookmarkForArticle(article);
        }

        @Override
        public boolean removeBookmark(TMGSBookmark bookmark) {
            if (CloudBookmarksManager.get() == null)
                return false;

            if (bookmark.getSrcObject() instanceof CloudBookmark) {
                CloudBookmarksManager.get().removeBookmark((CloudBookmark) bookmark.getSrcObject());
            } else if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
                CloudBookmarksManager.get().unsetAvBookmark(bookmark.getGroupId(), bookmark.getIssueId(), bookmark.getArticleId());
            } else {
                return false;
            }

            if (bookmark.getArticleId() != null)
                mBookmarkedArticlesById.remove(bookmark.getArticleId());
            return true;
        }

        /**
         * Syncs the cloud and loads the bookmarks list with the bookmarks as they are now.
         */
        @Override
        public void saveAndSync() {
            if (CloudBookmarksManager.get() != null)
                CloudBookmarksManager.get().synchronize();
            TMGSManager.get().reloadBookmarks();
        }
    }
}
