/*
 * One list entry for the TMGS views: an article, a bookmark, a date separator or a special layout
 * row. Each kind gets a 64-bit unique id whose top byte is a type prefix, where the code sets one,
 * and whose lower 56 bits are derived from the source data. `setArticle` and `setBookmark` fill in
 * the content and compute that id; for article bookmarks, `setBookmark` runs `setArticle` first
 * and then replaces its id. The getters pick between article, bookmark and image-source data in a
 * fixed order of preference.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {


    enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }

    protected int mIssueId;
    protected long mUniqueId;
    protected String mGsId;
    protected ItemType mType;
    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;
    protected Date mDate;
    protected int mGroupId;
    protected String mTitle;
    protected String mSubtitle;
    protected String mTextIntro;
    private List<String> mImgSources;


    /**
     * The top byte holds the type prefix and the lower 56 bits hold the derived value. Every
     * prefixed id is built as prefix | (value & `ID_NO_PREFFIX_MASK`).
     */
    protected static final long ID_PREFFIX_ONLY_MASK = 0xff00000000000000L;
    protected static final long ID_NO_PREFFIX_MASK = 0x00ffffffffffffffL;

    protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xb700000000000000L;
    protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xa700000000000000L;
    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xc700000000000000L;
    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xc800000000000000L;


    public TMGSItem(String gsId,String title , String subtitle, String textIntro) {
        this.mGsId = gsId;
        mType = ItemType.ARTICLE;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mTextIntro = textIntro;
    }

    protected TMGSItem(long itemId) {
        // The item id is a layout resource id that selects a special row. Load-more rows take the
        // current time in milliseconds as their id, so a new one gets a new id. Any other value
        // leaves both the type and the id unset.
        if (itemId == R.layout.p4p_tmgs_item_load_more) {
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            itemId = System.currentTimeMillis();
        } else if (itemId == R.layout.p4p_tmgs_item_displaying_other_results)
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
        else
            return;

        mUniqueId = itemId;
    }

    protected TMGSItem(Date sectionDate) {
        mType = ItemType.DATE_SEPARATOR;
        mDate = sectionDate;
        // The id is prefix `0xb7` plus the lower 56 bits of the date's epoch milliseconds, so
        // separators for the same instant share an id.
        mUniqueId = DATE_SEP_ITEM_ID_PREFFIX | ((mDate.getTime()) & ID_NO_PREFFIX_MASK);
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public TMGSBookmark getBookmark() {
        return mBookmark;
    }

    public Date getDate() {
        return mDate;
    }

    public String getGsId() {
        return mGsId;
    }

    public int getIssueId() {
        if (mBookmark != null)
            return mBookmark.getIssueId();
        else if (mArticle != null)
            return mArticle.getIssueId();
        else
            return -1;
    }

    public String getTextIntro() {
        return mTextIntro;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }
    public ItemType getType() {
        return mType;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    public boolean isBookmarked() {
        // This check also caches the manager's current bookmark in `mBookmark`. For non-article
        // items the check stops early and leaves the field untouched.
        return mType == ItemType.ARTICLE && (mBookmark = TMGSManager.get().getBookmark(mArticle)) != null;
    }

    public void setArticle(TMGSArticle article) {
        mArticle = article;
        mDate = article.getDate();
        mIssueId = mArticle.getIssueId();
        // The issue id goes in the upper 32 bits and the article-id hash in the lower 32. `&
        // 0xFFFFFFFFL` stops a negative hash from sign-extending over the issue bits, and the mask
        // clears the top byte. Example: issue 7, hash 0x1234 gives 0x0000000700001234, and with
        // the prefix 0xa700000700001234.
        mUniqueId = ID_NO_PREFFIX_MASK & ((((long) mIssueId) << 32) | (mArticle.getArticleId().hashCode() & 0xFFFFFFFFL));
        mUniqueId = ARTICLE_ITEM_ID_PREFFIX | mUniqueId;
    }

    public void setBookmark(TMGSBookmark bookmark) {
        mBookmark = bookmark;
        // A page bookmark without an article takes its date from the issue release date and its
        // title from the page-number string. An article bookmark takes both from the article.
        if (mBookmark.getArticle() == null) {
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        } else
            setArticle(bookmark.getArticle());
        mIssueId = bookmark.getIssueId();
        // creation time, then 26 bits of issue id, then 12 bits of page number
        mUniqueId = (((bookmark.getCreatedAt() << 26) | (mIssueId & 0x3FFFFFF)) << 12) | (bookmark.getPageNo() & 0xFFF);

        // The top byte of the id becomes the bookmark-type prefix. Article bookmarks share the
        // article prefix but keep this bookmark-derived lower part.
        switch (mBookmark.getType()) {
            case PAGE:
                mUniqueId = PAGE_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.PAGE_BOOKMARK;
                break;
            case CUT:
                mUniqueId = PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE:
                mUniqueId = ARTICLE_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    public void setImgSources(List<String> imgSources) {
        this.mImgSources = imgSources;
    }

    @Nullable
    public String getImageUri() {
        // Order of preference: the first image source, then the bookmark's local image if its file
        // exists, then the bookmark's external URL; otherwise null.
        if (mImgSources != null && !mImgSources.isEmpty()) {
            return mImgSources.get(0);
        } else if (mBookmark != null) {
            if (mBookmark.getImageUri() != null) {
                // check if the local cached file still exists
                try {
                    Uri uri = Uri.parse(mBookmark.getImageUri());
                    File f = null;
                    if (uri != null) {
                        // `getPath()` can return null, and then `new File` throws
                        // `NullPointerException`. The catch below turns that into returning the
                        // local URI string.
                        f = new File(uri.getPath());
                    }
                    if (f != null && f.exists()) {
                        return mBookmark.getImageUri();
                    } else {
                        // try external image url
                        if (mBookmark.getExternalImageUrl() != null) {
                            return mBookmark.getExternalImageUrl();
                        }
                    }
                } catch (Exception e) {
                    return mBookmark.getImageUri();
                }
            } else if (mBookmark.getExternalImageUrl() != null) {
                // try external image url
                return mBookmark.getExternalImageUrl();
            }
        }
        return null;
    }

    public String getImageVersionTag() {
        // The article's issue cover version comes first. Bookmark types fall back to the
        // bookmark's image version. An article without an issue ends up with the empty string.
        if (mArticle != null && mArticle.getIssue() != null) {
            return mArticle.getIssue().getCoverVersion();
        } else {
            switch (mType) {
                case ARTICLE:
                    if (mArticle != null && mArticle.getIssue() != null) {
                        return mArticle.getIssue().getCoverVersion();
                    }
                    break;
                case PAGE_BOOKMARK:
                case PAGE_CUT_BOOKMARK:
                case ARTICLE_BOOKMARK:
                    return mBookmark.getImageVersion();
            }
        }
        return "";
    }

    /**
     * Returns the name of the issue of the bookmark or article, or an empty string if there is none.
     *
     * @return issue name
     */
    public String getGroupName() {
        // The bookmark's own issue is preferred over the issue of its article; a plain article
        // uses its article's issue.
        if (mBookmark != null && mBookmark.getIssue() != null) {
            return mBookmark.getIssue().getName();
        } else if (mBookmark != null && mBookmark.getArticle() != null) {
            return mBookmark.getArticle().getIssue().getName();
        } else if (mArticle != null && mArticle.getIssue() != null){
            return mArticle.getIssue().getName();
        }
        return "";
    }

    /**
     * Set/toggle (depending on current state) bookmark state. Must be ARTICLE type
     *
     * @return true if result is bookmark, false is result is NO bookmark
     */
    public boolean toggleBookmark() {
        if (mType != ItemType.ARTICLE)
            return false;
        // Reloads the bookmark from the manager first, so the toggle acts on the current stored
        // state rather than on a stale field.
        mBookmark = TMGSManager.get().getBookmark(mArticle);
        if (mBookmark != null) {
            // If removal fails, `mBookmark` stays set and the method returns true.
            if (TMGSManager.get().removeBookmark(mBookmark)) {
                mBookmark = null;
            }
        } else
            mBookmark = TMGSManager.get().addBookmark(mArticle);
        return mBookmark != null;
    }

    /**
     * Sorts newest first; equal dates compare as 0. Both items need a non-null date.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator<TMGSItem>() {
        @Override
        public int compare(TMGSItem o1, TMGSItem o2) {
            return compareByDate(o1, o2);
        }

        public int compareByDate(TMGSItem o1, TMGSItem o2) {
            if (o1.getDate().after(o2.getDate()))
                return -1;
            else if (o2.getDate().after(o1.getDate()))
                return 1;
            else
                return 0;
        }
    };

}
