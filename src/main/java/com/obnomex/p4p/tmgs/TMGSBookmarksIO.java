/*
 * Holds bookmarks in a map keyed by article id and leaves loading, adding, removing and syncing to
 * subclasses; getBookmarkForArticle returns a bookmark only when both the article id and the issue
 * id match, and null for a null article.
 */
package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

public abstract class TMGSBookmarksIO {


    protected volatile HashMap<String, TMGSBookmark> mBookmarkedArticlesById = new HashMap<>();

    public TMGSBookmarksIO() {
    }

    abstract public List<TMGSBookmark> getBookmarks();

    public abstract TMGSBookmark addBookmark(TMGSArticle article);

    public abstract boolean removeBookmark(TMGSBookmark bookmark);

    public abstract void saveAndSync();

    public TMGSBookmark getBookmarkForArticle(TMGSArticle article) {
        if (article == null) return null;
        TMGSBookmark b = this.mBookmarkedArticlesById.get(article.getArticleId());
        if (b != null && b.getIssueId() == article.getIssueId()) {
            return b;
        }
        return null;
    }

}
