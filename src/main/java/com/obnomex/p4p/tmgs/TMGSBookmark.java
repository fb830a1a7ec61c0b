/*
 * Bookmark of a page, cut or article, identified by page, issue, group, creation time, article id
 * and type. Each constructor fills those fields, then derives mId from hashCode(), which needs
 * mType already set; equals() and hashCode() use the same six fields, so bookmarks built from
 * identical values are equal and share an id. The issue, article and source object are carried
 * along but take no part in identity.
 */
package com.obnomex.p4p.tmgs;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HashEq;

public class TMGSBookmark {

    public enum TYPE {
        PAGE,
        CUT,
        ARTICLE
    }

    protected Object mSrcObject;
    protected PdfDocument mIssue;
    protected int mId, mIssueId = -1, mGroupId = -1, mPageNo;
    protected long mCreatedAt;
    protected TYPE mType;
    protected String mImageUri, mImageVersion;
    protected String mArticleId;
    protected TMGSArticle mTmgsArticle;

    /**
     * Article bookmarks store the creation time in seconds: 1,700,000,123 ms becomes 1,700,000 s;
     * the page number stays 0.
     */
    public TMGSBookmark(TMGSArticle article) {
        mTmgsArticle = article;
        mArticleId = article.getArticleId();
        mIssueId = article.getIssueId();
        mGroupId = article.getGroupId();
        mType = TYPE.ARTICLE;
        mCreatedAt = TMGSManager.get().getTimestampMillis() / 1000l;

        // mId is fixed here; setArticle() and setSrcObject() don't change any hashed field, so it
        // stays consistent with hashCode().
        mId = Math.abs(hashCode());
    }

    /**
     * The issue must be non-null: its id, group and cover version are copied, and
     * getExternalImageUrl() needs it; createdAt is stored as given.
     */
    public TMGSBookmark(final TYPE type, final PdfDocument issue, int pageNo, long createdAt, final String uri) {
        mIssue = issue;
        mIssueId = issue.getId();
        mGroupId = issue.getGroupId();
        mPageNo = pageNo;
        mType = type;
        mCreatedAt = createdAt;

        mImageUri = uri;
        mImageVersion = issue.getCoverVersion();

        mId = Math.abs(hashCode());
    }

    /**
     * Id-only form with no issue or article object, so getExternalImageUrl() returns null and
     * getIssueId() returns the stored id.
     */
    public TMGSBookmark(final TYPE type, int issueId, String articleId, int groupId, long createdAt) {
        mIssueId = issueId;
        mArticleId = articleId;
        mGroupId = groupId;
        mType = type;
        mCreatedAt = createdAt;

        mId = Math.abs(hashCode());
    }

    public TMGSArticle getArticle() {
        return mTmgsArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public @Nullable String getExternalImageUrl() {
        if(mIssue == null)
            return null;
        return mIssue.getPageThumbUrl(getPageNo());
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getId() {
        return mId;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getImageVersion() {
        return mImageVersion;
    }

    public PdfDocument getIssue() {
        return mIssue;
    }

    /**
     * Prefers the attached article's id, then the issue's, then the stored one; equals() and
     * hashCode() use only the stored mIssueId.
     */
    public int getIssueId() {
        if(mTmgsArticle != null)
            return mTmgsArticle.getIssueId();
        else if(mIssue != null)
            return mIssue.getId();
        else
            return mIssueId;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public Object getSrcObject() {
        return mSrcObject;
    }

    public TYPE getType() {
        return mType;
    }

    public void setArticle(TMGSArticle article) {
        mTmgsArticle = article;
    }

    public void setSrcObject(Object srcObject) {
        mSrcObject = srcObject;
    }

    @Override
    public int hashCode() {
        // A null article id hashes as 0, and the int fields widen to long before mixing.
        return HashEq.hashLongs(new long[] { mPageNo, mIssueId, mGroupId, mCreatedAt, (mArticleId == null)? 0l : mArticleId.hashCode(), mType.ordinal() });
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        TMGSBookmark that = (TMGSBookmark) o;

        return mPageNo == that.mPageNo
                && mIssueId == that.mIssueId
                && mGroupId == that.mGroupId
                && mCreatedAt == that.mCreatedAt
                && HashEq.equals(mArticleId, that.mArticleId)
                && mType == that.mType;
    }
}
