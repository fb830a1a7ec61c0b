package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

/**
 * Java side of the native "pdf" renderer. An instance opens either a whole pdf file or, when built
 * with a PPDCore, one single page file of a PPD document.
 */
public class PDFCore implements PdfLib {

  private static final String TAG = PDFCore.class.getSimpleName();
  public static final boolean DBG = false;

  static {
    // Runs once when the class is first used. If the library is missing, that first use fails with
    // UnsatisfiedLinkError.
    System.loadLibrary("pdf");
  }

  private long i;

  private PPDCore mPPDCore = null;

  private String mFilename;
  private File mPdfFile;

  private File mPdfDir;

  private String pdfName;

  /* index of selected page */
  private int mSelectedPage = -1;

  /* pages array */
  private PdfRawPage[] mPages;

  private int mNumPages;

  /* max native memory available for local cache of native bitmaps */
  private int mMaxNativeMemUsedMB = 16;

  /* pdf id */
  public static int mPdfId = -1;

  /**
   * Ctor for a single page file of a PPD document.
   *
   * @param ppdCore
   * @param file
   * @param mMaxNativeMemUsedMB
   */
  public PDFCore(PPDCore ppdCore, File file, int mMaxNativeMemUsedMB) {
    mPdfFile = file;
    this.mFilename = mPdfFile.getAbsolutePath();
    mPdfDir = mPdfFile.getParentFile();
    // For a single page file the name is the parent directory name plus ".pdf". No pdf id is
    // parsed here.
    pdfName = mPdfDir.getName() + ".pdf";
    this.mMaxNativeMemUsedMB = mMaxNativeMemUsedMB;
    mPPDCore = ppdCore;
  }

  /**
   * Ctor for a pdf file; the pdf id is taken from the name of its parent directory.
   *
   * @param filename
   * @param mMaxNativeMemUsedMB
   */
  public PDFCore(String filename, int mMaxNativeMemUsedMB) {
    this.mFilename = filename;
    mPdfFile = new File(mFilename);
    mPdfDir = mPdfFile.getParentFile();
    pdfName = mPdfDir.getName();
    // The name is cut at the first dot, but only if that dot is not the first character. For
    // example, a directory named "1234.x" gives "1234", then mPdfId 1234 and pdfName "1234.pdf".
    if (pdfName.indexOf('.') > 0) {
      pdfName = pdfName.substring(0, pdfName.indexOf('.'));
    }
    try {
      // mPdfId is static, so every instance shares it and the last numeric directory name wins. A
      // non-numeric name leaves the previous value in place.
      mPdfId = Integer.parseInt(pdfName);
    } catch (Throwable e) {
    }
    pdfName = pdfName + ".pdf";
    this.mMaxNativeMemUsedMB = mMaxNativeMemUsedMB;
  }

  /**
   * Get file dir.
   *
   * @return
   */
  @Override
  public File getPdfDir() {
    return mPdfDir;
  }

  /**
   * Get file path.
   *
   * @return
   */
  @Override
  public String getPdfFilePath() {
    return mFilename;
  }

  /**
   * Get all pages of this document
   *
   * @return
   */
  @Override
  public PdfRawPage[] getAllPages() {
    return mPages;
  }

  /**
   * Get a certain page of this document.
   *
   * @param pageNumber
   * @return
   */
  @Override
  public PdfRawPage getPage(int pageNumber) {
    // mPages is null before a successful load() and after closeFile(false).
    if (mPages == null) {
      return null;
    }
    // pageNumber must be in 0..getPageCount()-1, otherwise ArrayIndexOutOfBoundsException.
    return mPages[pageNumber];
  }

  /**
   * Get number of pages.
   *
   * @return
   */
  @Override
  public int getPageCount() {
    return mNumPages;
  }

  /**
   * Select a page in this document that will be hinted for faster rendering. There can only be one
   * currently selected page.
   *
   * @param position
   */
  @Override
  public synchronized void selectPageHint(int position) {
    if (isPPD()) {
      // The owning PPDCore records the hint in its recent pages list. This file holds only page 0,
      // so the native selection is always 0.
      mPPDCore.selectPageHint(position);
      position = 0;
    }

    /* a page is already selected */
    if (mSelectedPage == position) {
      return;
    }

    selectPage(position);
    mSelectedPage = position;
  }

  /**
   * Opens the document and creates its pages.
   *
   * @return true if the document has at least one page
   */
  @Override
  public synchronized boolean load() {
    boolean loadOk = true;
    try {
      // The native call returns the page count. Zero or less means the open failed, and any
      // Throwable, including native link errors, also yields false.
      mNumPages = openFile(mFilename, mMaxNativeMemUsedMB);

      if (mNumPages > 0) {
        mPages = new PdfRawPage[mNumPages];
        for (int i = 0; i < mNumPages; i++) {
          // Page sizes come from the native document, so they can only be read after openFile
          // succeeds.
          PdfRawPage page = new PdfRawPage(this, i, getPageWidth(i), getPageHeight(i));
          mPages[i] = page;
        }
      } else {
        loadOk = false;
      }
    } catch (Throwable e) {
      loadOk = false;
    }
    return loadOk;
  }

  /**
   * Close the currently opened document.
   *
   * @param keepRendererThreads if true nothing is closed
   */
  @Override
  public synchronized void closeFile(boolean keepRendererThreads) {

    // With true, the native document and the pages stay open and usable.
    if (keepRendererThreads) {
      return;
    }

    releaseFile();
    mPages = null;
    // After close the count is -1, not 0, so getPageCount() returns -1.
    mNumPages = -1;
    mSelectedPage = -1;
  }

  /**
   * Cancel currently processing jobs.
   */
  @Override
  public void cancel() {
    //Nothing to do here
  }

  /**
   * Render call on the native renderer.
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
  @Override
  public synchronized boolean render(int pageNo, Bitmap bitmap, int viewsWidth, int viewHeight, int tilesWidth,
                                     int tilesHeight, int numTilesPerRow, int rowIndex) {
    // a PPD single page file only holds page 0
    if (isPPD()) {
      pageNo = 0;
    }
    boolean ret = false;

    // renderSelectedPage takes no page number. It draws whatever selectPage last chose, so it is
    // only valid when pageNo equals mSelectedPage.
    if (pageNo == mSelectedPage) {
      /* render currently selected page */
      ret = renderSelectedPage(bitmap, viewsWidth, viewHeight, tilesWidth, tilesHeight, numTilesPerRow, rowIndex);
    } else {
      // The tile arguments map by position onto the native parameters, whatever their names.
      ret = renderPage(pageNo, bitmap, viewsWidth, viewHeight, tilesWidth, tilesHeight, numTilesPerRow, rowIndex);
    }

    return ret;
  }

  /**
   * Text search is not supported.
   *
   * @return always null.
   */
  @Override
  public List<PdfTextSearchResult> scanPage(int pageNo, String term) {
    return null;
  }

  /**
   * Text search is not supported.
   *
   * @return always null.
   */
  @Override
  public PdfTextSearchTask searchText(String term, PdfTextSearchListener listener) {
    return null;
  }

  /**
   * Text search is not supported.
   */
  @Override
  public boolean isSearchAvailable() {
    return false;
  }

  /**
   * is this PDF comprised of multiple pdf document each page in single file
   *
   * @return
   */
  public boolean isPPD() {
    return mPPDCore != null;
  }

  /************************** Native calls bellow

   **************************
   */
  static private boolean mNativePixelCacheInitialized = false;

  /**
   * Called to open or reopen a new pdf document.
   *
   * @param filename
   * @param nativeMemUsedMB
   * @return number of pages
   */
  private native int openFile(String filename, int nativeMemUsedMB);

  /**
   * Close currently opened document.
   */
  private native void releaseFile();

  /**
   * Select a page to be hinted for rendering.
   *
   * @param pageNo
   */
  private native void selectPage(int pageNo);

  /**
   * Render the hinted page by 'selectPage()' method.
   */
  private native boolean renderSelectedPage(Bitmap bitmap, int viewsWidth, int viewHeight, int canvasX, int canvasY, int canvasPatchWidth, int canvasPatchHeight);

  /**
   * Render the specified page.
   */
  private native boolean renderPage(int pageNo, Bitmap bitmap,

                                    int pageWidth, int pageHeight, int xPdfToRenderFrom, int yPdfToRenderFrom,

                                    int patch_width, int patch_heigt);

  private native int getPageWidth(int pageNo);

  private native int getPageHeight(int pageNo);

  private native double getPageAspect(int pageNo);
}
