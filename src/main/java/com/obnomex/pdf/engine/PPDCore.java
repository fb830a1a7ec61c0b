package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

/**
 * Document made of one pdf file per page inside a directory. Page sizes come from PagesMap.json,
 * and each page is rendered by its own PDFCore from getPdfLibForPage.
 */
public class PPDCore implements PdfLib {
    private static final String TAG = PPDCore.class.getSimpleName();
    private static final boolean DBG = false;

    private File mPdfDir;
    private String mFilename;
    private String mSingleFileNameTemplate;
    private PdfRawPage[] mPages;
    private int mNumPages;
    private boolean[] mPagesAvailable;
    private PPDPagesMap mPagesMap;

    private int mMRSPageIdx = 0;
    private int[] mMostRecentSelectedPages = {-1, -1, -1};

    private SparseArray<PDFCore> mPdfs = new SparseArray<PDFCore>();

    private LruCache<Integer, PDFCore> mLoadedPdfs;

    public PPDCore(File pdfDir) {
        mPdfDir = pdfDir;
        this.mFilename = mPdfDir.getAbsolutePath();
        // For example, directory "1234" gives "1234.%d.pdf", and page index 0 becomes
        // "1234.1.pdf".
        mSingleFileNameTemplate = mPdfDir.getName() + ".%d.pdf";
    }

    /**
     * Get a certain page of this document.
     *
     * @param pageNumber
     * @return
     */
    public PdfRawPage getPage(int pageNumber) {
        if (mPages == null) {
            return null;
        }
        return mPages[pageNumber];
    }

    /**
     * Get file dir.
     *
     * @return
     */
    public File getPdfDir() {
        return mPdfDir;
    }

    /**
     * Get file path.
     *
     * @return
     */
    public String getPdfFilePath() {
        return mFilename;
    }

    /**
     * Get all pages of this document
     *
     * @return
     */
    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    /**
     * Get number of pages.
     *
     * @return
     */
    public int getPageCount() {
        return mNumPages;
    }

    /**
     * Reads the pages map and creates the pages.
     *
     * @return true if the document has at least one page
     */
    public boolean load() {
        boolean load = true;
        try {
            mPagesMap = new PPDPagesMap(mPdfDir);
            mNumPages = mPagesMap.getPageCount();
            if (mNumPages > 0) {
                mPages = new PdfRawPage[mNumPages];

                for (int i = 0; i < mNumPages; i++) {
                    PPDPagesMap.PPDPage ppdPage = mPagesMap.getPageAt(i);
                    PdfRawPage page = new PdfRawPage(this, i, ppdPage.getBox().width(), ppdPage.getBox().height());
                    mPages[i] = page;
                }

                // Keeps at most 4 single page files open. Only real evictions close the native
                // file; remove() and replacing put() report evicted false and close nothing.
                mLoadedPdfs = new LruCache<Integer, PDFCore>(4) {
                    @Override
                    protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
                        this.closeEvictedFile(evicted, key, oldValue, newValue);
                    }

                    protected void closeEvictedFile(boolean evicted, Integer key, PDFCore oldValue,
                                                    PDFCore newValue) {
                        if (evicted) {
                            oldValue.closeFile(false);
                        }
                    }


                };

            } else {
                load = false;
            }
        } catch (Throwable e) {
            load = false;
        }
        return load;
    }

    /**
     * Forget the pages of this document.
     *
     * @param keepRendererThreads if true nothing is closed
     */
    public void closeFile(boolean keepRendererThreads) {
        if (keepRendererThreads) {
            return;
        }
        mPages = null;
        mFilename = null;
        mNumPages = -1;
        if (mLoadedPdfs != null) {
            // evictAll() reports each entry as evicted, so every cached PDFCore is closed.
            mLoadedPdfs.evictAll();
        }
    }

    /**
     * Cancel currently processing jobs.
     */
    @Override
    public void cancel() {
        //Nothing to do here
    }

    /**
     * Rendering is done by the PDFCore of each single page file.
     *
     * @param pageNo
     * @param bitmap
     * @param viewsWidth
     * @param viewHeight
     * @param tilesWidth
     * @param tilesHeight
     * @param numTilesPerRow
     * @param rowIndex
     * @return
     */
    public boolean render(int pageNo, Bitmap bitmap, int viewsWidth, int viewHeight, int tilesWidth,
                          int tilesHeight, int numTilesPerRow, int rowIndex) {
        // Rendering must go through the PDFCore returned by getPdfLibForPage.
        throw new IllegalStateException("should not ever get in here..");
    }

    /**
     * Text search is not supported.
     *
     * @return always null.
     */
    public List<PdfTextSearchResult> scanPage(int pageNo, String term) {
        return null;
    }

    public PdfTextSearchTask searchText(String term, PdfTextSearchListener listener) {
        return null;
    }

    /**
     * Text search is not supported.
     */
    public boolean isSearchAvailable() {
        return false;
    }

    public void selectPageHint(int position) {
        boolean hasPage = false;
        // Ring of the 3 most recent hinted pages. A duplicate is ignored, and a new page
        // overwrites the oldest slot. Hints 5,6,7,8 leave {8,6,7} with the next slot at 1.
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            if (mMostRecentSelectedPages[i] == position) {
                hasPage = true;
            }
        }

        if (!hasPage) {
            mMostRecentSelectedPages[mMRSPageIdx] = position;
            mMRSPageIdx++;
            mMRSPageIdx %= mMostRecentSelectedPages.length;
        }
    }

    public synchronized PdfLib getPdfLibForPage(int pageIdx) {

        /* touch the last selected pages so the cache keeps them */
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            // get() marks these entries as most recently used, so eviction picks other pages.
            // Empty -1 slots simply miss.
            mLoadedPdfs.get(mMostRecentSelectedPages[i]);
        }

        /* find PPD file for this page */
        PDFCore pdf = mLoadedPdfs.get(pageIdx);
        if (pdf != null) {
            return pdf;
        }

        // mPdfs keeps every PDFCore ever created, even evicted ones, and load() reopens it.
        // mLoadedPdfs tracks which are currently open.
        pdf = mPdfs.get(pageIdx);
        if (pdf == null) {
            try {
                File file = getSingleFile(pageIdx);
                if (file == null) {
                    return null;
                }
                // page 1 == position 0
                pdf = new PDFCore(this, file, 16);
                mPdfs.put(pageIdx, pdf);
            } catch (Throwable e) {
                pdf = null;
            }
        }

        if (pdf == null) {
            return null;
        }

        // The entry is cached before load(). On failure it is closed here explicitly, because
        // remove() does not trigger closing.
        mLoadedPdfs.put(pageIdx, pdf);
        if (pdf.load()) {
            return pdf;
        } else {
            pdf.closeFile(false);
            mLoadedPdfs.remove(pageIdx);
        }
        return null; //not found or not valid
    }

    /**
     * thread safe single file obtain call
     * <pre>
     *     returns null if the page is not available or its file does not exist
     * </pre>
     *
     * @param pageIdx
     * @return
     */
    public File getSingleFile(final int pageIdx) {

        synchronized (PPDCore.this) {
            if (mPagesAvailable != null) {
                // Once the availability map exists, an unavailable page returns null without
                // touching the disk. pageIdx must lie inside the map.
                if (mPagesAvailable[pageIdx] == false) {
                    return null;
                }
            }
            //Compose the file name
            File file = new File(mPdfDir, String.format(mSingleFileNameTemplate, pageIdx + 1));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * For PPD see if page is ready for rendering
     *
     * @param position
     * @return
     */
    public boolean isPageReady(final int position) {
        // Before the first availability update, no page counts as ready.
        if (mPagesAvailable == null) {
            return false;
        }
        if ((position < 0) || (position >= mPagesAvailable.length)) {
            return false;
        }
        return mPagesAvailable[position];
    }

    /**
     * Thread safe update of the pages available map
     *
     * @param ready
     */
    public synchronized void updateSingleFilesAvailabilityMap(final boolean[] ready) {
        // The array is sized only on the first call, so later arrays must not be longer than the
        // first.
        if (mPagesAvailable == null) {
            mPagesAvailable = new boolean[ready.length];
        }
        System.arraycopy(ready, 0, mPagesAvailable, 0, ready.length);
    }

    /**
     * Page number from the pages map for the page at the given index.
     *
     * @param idx
     * @return the page number or -1
     */
    public int getPPDPageNo(int idx) {
        // Requires load() to have created mPagesMap.
        if ((idx < 0) || (idx >= mPagesMap.getPageCount())) {
            return -1;
        }
        PPDPagesMap.PPDPage ppdPage = mPagesMap.getPageAt(idx);
        if (ppdPage == null) {
            return -1;
        }
        return ppdPage.getPageNo();
    }
}
