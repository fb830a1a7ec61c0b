/*
 * Loads a document directory's "PagesMap.json" into one record per page, each holding its page
 * number, the logical page numbers it shows, its box rectangle, and the paths where its pdf and
 * thumbnail files are expected. The constructor makes a "cache/" subdirectory, then reads the
 * top-level keys "1", "2", … in order into mPages by raw index. Later, updateDownloadState checks
 * the files on disk. Each check writes into the shared mPagesAvailable array at the page's raw
 * index. The inner PPDPage reads the outer directory fields, so those must be set before any page
 * is built.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PPDPagesMap {
    /**
     * Filled with issue id and page number; for directory "42" and page 3 this gives "42.3.pdf".
     */
    protected static final String PDF_FILENAME_FORMAT = "%1$s.%2$s.pdf";
    protected static final String THUMB_CACHE_FILENAME_FORMAT = "%1$s.thumb";
    protected static final String THUMB_FILENAME_FORMAT = "Page_%1$s.png";

    protected File mPdfDir;
    protected File mThumbsCacheDir;
    protected PPDPage[] mPages;
    protected boolean[] mPagesAvailable;
    protected int mPageCount = 0;
    /**
     * Raw index of the most recent page whose check succeeded; it is only ever moved forward on
     * success.
     */
    protected int mLastVerifiedPage;

    /**
     * Sets no fields, so mPages, mPagesAvailable and the directories stay null until a subclass
     * assigns them.
     */
    protected PPDPagesMap() {
    }

    public PPDPagesMap(final File pdfDir) throws JSONException {

        mPdfDir = pdfDir;
        mThumbsCacheDir = new File(mPdfDir, "cache/");
        if (mThumbsCacheDir.exists() == false) {
            // The mkdir result is not checked; if it fails, the later thumbnail move into this
            // directory fails and that page stays not ready.
            mThumbsCacheDir.mkdir();
        }

        String issueId = mPdfDir.getName();
        File map = new File(mPdfDir, "PagesMap.json");
        String content = TextUtils.loadTextFile(map);
        JSONObject root = new JSONObject(content);
        // The page count is the number of top-level keys. For keys "1","2","3" the count is 3 and
        // raw index 0 reads key "1"; a missing key makes getJSONObject throw and aborts
        // construction.
        mPageCount = root.length();
        mPagesAvailable = new boolean[mPageCount];
        mPages = new PPDPage[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            JSONObject pageJson = root.getJSONObject(Integer.toString(i + 1));
            mPages[i] = new PPDPage(i, issueId, pageJson);
        }
    }

    /**
     * Matches on the JSON PageNumber rather than the array position, returns the first match, and
     * returns null when none match.
     */
    public PPDPage getPage(final int number) {
        for (int i = 0; i < mPages.length; i++) {
            PPDPage page = mPages[i];
            if (page.mPageNo == number) {
                return page;
            }
        }
        return null;
    }

    /**
     * No bounds check, so an index outside 0..count-1 throws ArrayIndexOutOfBoundsException.
     */
    public PPDPage getPageAt(int idx) {
        return mPages[idx];
    }

    public int getPageCount() {
        return mPageCount;
    }

    public class PPDPage {
        protected File mPdfFile;
        protected File mThumbFile;

        protected String mIssueId;
        protected int mRawPageIdx;
        protected int mPageNo;

        protected int[] mLogicalPageNumber;
        protected boolean mIsDoublePage;
        protected Rect mBox;
        protected boolean mPdfDataReady = false;

        protected PPDPage(int rawPageIdx, int pageNo) {
            mRawPageIdx = rawPageIdx;
            mPageNo = pageNo;
        }

        public PPDPage(int rawPageIdx, String issueId, JSONObject pageJson) throws JSONException {
            mIssueId = issueId;
            mRawPageIdx = rawPageIdx;
            mPageNo = pageJson.getInt("PageNumber");

            // For issue "42" and page 3, the pdf is "42/42.3.pdf" and the thumbnail is
            // "42/Page_3.png".
            mPdfFile = new File(mPdfDir, String.format(PDF_FILENAME_FORMAT, mIssueId, mPageNo));
            mThumbFile = new File(mPdfDir, String.format(THUMB_FILENAME_FORMAT, mPageNo));

            int[] pageNumbers = null;

            int gotPageNumber = pageJson.getInt("RealPageNumber");
            mIsDoublePage = pageJson.getBoolean("DoublePage");
            // A double page covers RealPageNumber and the one after it; RealPageNumber 10 gives
            // {10, 11}.
            if (mIsDoublePage) {
                pageNumbers = new int[2];
                pageNumbers[0] = gotPageNumber;
                pageNumbers[1] = gotPageNumber + 1;
            } else {
                pageNumbers = new int[1];
                pageNumbers[0] = gotPageNumber;
            }
            mLogicalPageNumber = pageNumbers;

            // Spaces and braces are removed before splitting, so "{0, 0, 595, 842}" becomes
            // Rect(0,0,595,842), read as left, top, right, bottom. Fewer than four parts, or a
            // part that is not a number, throws an unchecked exception out of the constructor.
            String box = pageJson.getString("Box");
            box = box.replace(" ", "");
            box = box.replace("{", "");
            box = box.replace("}", "");
            String[] parts = box.split(",");
            mBox = new Rect(
                    Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        }

        public Rect getBox() {
            return mBox;
        }

        /**
         * @return the mPdfFile
         */
        public File getPdfFile() {
            return mPdfFile;
        }

        /**
         * @return the mThumbFile
         */
        public File getThumbFile() {
            return mThumbFile;
        }

        /**
         * @return the mIssueId
         */
        public String getIssueId() {
            return mIssueId;
        }

        /**
         * Same as getOrder().
         *
         * @return
         */
        public int getPageNo() {
            return mPageNo;
        }

        public int getOrder() {
            return mPageNo;
        }


        public boolean isPdfDataReady() {
            return mPdfDataReady;
        }

        public int[] getLogicalPageNumber() {
            return mLogicalPageNumber;
        }

        public boolean ismIsDoublePage() {
            return mIsDoublePage;
        }

        /**
         * A page is ready when its pdf exists and its thumbnail, if any, was moved into the cache
         * as "<pageNo-1>.thumb" (page 3 → "2.thumb"). Once moved, a second call finds no thumbnail
         * and still reports ready. A missing pdf leaves the earlier flag unchanged rather than
         * clearing it.
         */
        public boolean verifyAndPreparePage() {
            if (mPdfFile.exists()) {
                if (mThumbFile.exists()) {
                    File cacheFile = new File(mThumbsCacheDir, String.format(THUMB_CACHE_FILENAME_FORMAT, mPageNo - 1));
                    boolean result = mThumbFile.renameTo(cacheFile);
                    mPdfDataReady = result;
                } else {
                    mPdfDataReady = true;
                }
            }
            mPagesAvailable[mRawPageIdx] = mPdfDataReady;

            if (mPdfDataReady == true) {
                mLastVerifiedPage = mRawPageIdx;
            }

            return mPdfDataReady;
        }
    }

    public boolean[] getPagesAvailable() {
        return mPagesAvailable;
    }

    /**
     * A negative argument checks every page. Otherwise it looks the page up by page number, not
     * raw index. Any exception is swallowed, so a failure partway through the loop leaves the
     * later pages unchecked.
     */
    public void updateDownloadState(final int pageNo) {
        try {
            if (pageNo < 0) {
                for (int i = 0; i < mPages.length; i++) {
                    mPages[i].verifyAndPreparePage();
                }
            } else {
                PPDPage page = getPage(pageNo);
                if (page != null) {
                    page.verifyAndPreparePage();
                }
            }
        } catch (Throwable t) {
            // do nothing
        }
    }
}
