/*
 * Holds one page's raw size, its size after fitting to a view dimension and its current zoom
 * rectangle, and paints the page onto a canvas from tiles given by the view's tile manager. It
 * then overlays the page's media items and the selected text search hit. A caller fits the page
 * with fitToWidth or fitToHeight before calling setZoom, because setZoom scales the fit
 * rectangles. draw reads mFitRect, mZoomRect and mZoomRectF and prefers a large tile covering the
 * visible clip, then the fit-page tile, then the thumbnail.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfTileManager.Tile;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import java.util.List;

public class PdfRawPage {
    private static final String TAG = "PdfRawPage";

    protected PPDCore mPPDCore;
    protected PdfLib mPdfLib = null;
    /**
     * Page bounds at fit size with origin 0,0, rebuilt by resetFitRects after every fit call.
     */
    protected Rect mFitRect = new Rect();
    protected RectF mFitRectF = new RectF();
    /**
     * Integer fit size, truncated by integer division in the fit methods; the float twins below
     * keep the fraction.
     */
    protected int mFitWidth;
    protected int mFitHeight;
    protected float mFitWidthF;
    protected float mFitHeightF;

    protected float mZoom = 1;
    protected boolean mIsZoomLocked = false;
    /**
     * Equals mFitRect at zoom 1, otherwise mFitRect scaled by the zoom with each edge floored.
     */
    protected Rect mZoomRect = new Rect(); //current zoom position on the page
    protected RectF mZoomRectF = new RectF(); //current zoom position on the page

    /**
     * Raw page size as passed to the constructor; its aspect ratio drives fitting and
     * isSinglePage.
     */
    protected int mRawWidth;
    protected int mRawHeight;
    protected int mIdx;
    protected int[] mLogicalPageIdx;
    protected int[] mLogicalPageNo;

    protected Paint mTilePaintSmooth = new Paint();
    protected Paint mTilePaintDefault = new Paint();

    protected Paint mMediaPaint = new Paint();

    /**
     * Reused on every draw to avoid allocation; after the intersect in draw it holds only the
     * visible part of the zoomed page.
     */
    protected Rect mCurrClipBounds = new Rect(); //clipBounds of current drawing call

    /**
     * Static, so one paint is shared by all pages for black-box media.
     */
    protected static Paint mBlackBoxPaint;

    static {
        mBlackBoxPaint = new Paint();
        mBlackBoxPaint.setColor(Color.GRAY);
        mBlackBoxPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Exactly one of mPdfLib and mPPDCore is set by each constructor; getPdfLib falls back to the
     * core when mPdfLib is null.
     */
    public PdfRawPage(PdfLib lib, int idx, int width, int height) {
        mPdfLib = lib;
        init(idx, width, height);
    }

    public PdfRawPage(PPDCore p4pCore, int idx, int width, int height) {
        mPPDCore = p4pCore;
        init(idx, width, height);
    }

    /**
     * Anti-aliasing is off in both tile paints; only the smooth paint filters bitmaps when tiles
     * are scaled.
     */
    private void init(int idx, int width, int height) {
        mIdx = idx;
        mRawWidth = width;
        mRawHeight = height;

        mTilePaintDefault.setAntiAlias(false);

        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    private void resetFitRects() {
        mFitRectF.left = 0;
        mFitRectF.top = 0;
        mFitRectF.right = mFitWidthF;
        mFitRectF.bottom = mFitHeightF;

        mFitRect.left = 0;
        mFitRect.top = 0;
        mFitRect.right = mFitWidth;
        mFitRect.bottom = mFitHeight;
    }

    public void assingLogicalPageIdx(int[] idxs) {
        mLogicalPageIdx = idxs;
    }

    public void assingLogicalPageNumber(int[] idxs) {
        mLogicalPageNo = idxs;
    }

    public void draw(Canvas canvas, PdfView view, boolean isFeatureTextResource, boolean fastScroll, boolean twoPageView) {
        try {
            PdfTileManager tm = view.getTilaManager();
            Tile t_thumb = tm.requestThumbTile(mIdx, view);

            Tile t_fit_page_tile =
                    tm.requestFitPageTile(mIdx, fastScroll, isFeatureTextResource, mFitRect.width(), mFitRect.height(), view);

            // Clip bounds are read before the tile choice so the large-tile requests below can
            // target only the visible region.
            canvas.getClipBounds(mCurrClipBounds);

            // In two-page view tiles are drawn without bitmap filtering.
            Paint p = twoPageView ? mTilePaintDefault : mTilePaintSmooth;

            // intersect narrows mCurrClipBounds in place to the overlap; with no overlap the page
            // is off screen, so tiles, media and the search highlight are all skipped.
            if (!mCurrClipBounds.intersect(mZoomRect)) {
                return;
            }


            // A large tile at zoomed size is used only when the text resource feature is on, the
            // page is zoomed in and the zoom is locked.
            if (isFeatureTextResource && mZoom > 1 && mIsZoomLocked) {
                Tile large_tile = tm.requestLargePageTile(mIdx, fastScroll, isFeatureTextResource, mZoomRect.width(), mZoomRect.height(), mCurrClipBounds, view);

                if (large_tile != null && large_tile.getRenderedRect().contains(mCurrClipBounds)) {
                    // When the large tile does not cover the whole required area, the fit or thumb
                    // tile is stretched underneath first so gaps show page content; the large tile
                    // is drawn after so it lies on top.
                    if (large_tile.coversRequiredRect(mCurrClipBounds) == false) {
                        if (t_fit_page_tile != null && t_fit_page_tile.getBitmap() != null) {
                            t_fit_page_tile.draw(canvas, mZoomRect, p);
                        } else if (t_thumb != null && t_thumb.getBitmap() != null) {
                            t_thumb.draw(canvas, mZoomRect, p);
                        }
                    }

                    large_tile.draw(canvas, large_tile.getRenderedRect(), p);

                } else {
                    // A re-render of the large tile for the current clip is queued only while
                    // neither manual nor auto scroll is running; meanwhile the fit or thumb tile
                    // stands in.
                    if (large_tile != null && view.isViewScrollInProgress() == false && view.isAutoScrollInProgress() == false) {
                        large_tile.setupRenderRectForRequired(mCurrClipBounds);
                        tm.requestReRender(large_tile);
                    }

                    if (t_fit_page_tile != null && t_fit_page_tile.getBitmap() != null) {
                        t_fit_page_tile.draw(canvas, mZoomRect, p);
                    } else if (t_thumb != null && t_thumb.getBitmap() != null) {
                        t_thumb.draw(canvas, mZoomRect, p);
                    }
                }
            } else if (mZoom > 1) {
                if (isFeatureTextResource == true && t_fit_page_tile != null && t_fit_page_tile.getBitmap() != null) {
                    t_fit_page_tile.draw(canvas, mZoomRect, p);
                } else if (t_thumb != null && t_thumb.getBitmap() != null) {
                    t_thumb.draw(canvas, mZoomRect, p);
                }
            } else if (mZoom == 1) {
                if (t_fit_page_tile != null && t_fit_page_tile.getBitmap() != null) {
                    // The fit tile was rendered at a different size than the current fit rect, as
                    // after a refit, so a large tile at the current fit size is tried instead.
                    if (t_fit_page_tile.getRenderedRect().width() != mFitRect.width() || t_fit_page_tile.getRenderedRect().height() != mFitRect.height()) {
                        Tile large_tile = tm.requestLargePageTile(mIdx, fastScroll, isFeatureTextResource, mFitRect.width(), mFitRect.height(), mCurrClipBounds, view);

                        if (large_tile != null && large_tile.isRendered() && large_tile.getRenderedRect().contains(mCurrClipBounds)) {
                            large_tile.draw(canvas, large_tile.getRenderedRect(), p);
                        } else {
                            if (large_tile != null && large_tile.getBitmap() != null && view.isViewScrollInProgress() == false && view.isAutoScrollInProgress() == false) {
                                large_tile.setupRenderRectForRequired(mCurrClipBounds);
                                tm.requestReRender(large_tile);
                            }

                            t_fit_page_tile.draw(canvas, mFitRect, p);
                        }
                    } else {
                        t_fit_page_tile.draw(canvas, mFitRect, p);
                    }

                } else {
                    if (t_thumb != null && t_thumb.getBitmap() != null) {
                        t_thumb.draw(canvas, mFitRect, p);
                    }
                }
            }

            List<PdfMedia.PdfMediaItem> items = view.getMediaForPage(mIdx);

            if (items != null) {
                mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMediaPaint.setAntiAlias(true);
                mMediaPaint.setStrokeWidth(0);
                mMediaPaint.setColor(Color.GREEN);
                mMediaPaint.setAlpha(150);

                // Media rects come from the item at zoomed page size, then are shifted by the
                // zoomed page's origin into canvas coordinates.
                for (PdfMedia.PdfMediaItem item : items) {
                    RectF or = item.getOnPageRect(mZoomRectF.width(), mZoomRectF.height());
                    or.offset(mZoomRectF.left, mZoomRectF.top);
                    item.getOnScreenRect(or, mCurrClipBounds);

                    PdfMediaIcon ic = PdfMediaManager.get().getPdfMediaIconByType(item.getType(), true);

                    // Black boxes win over icons; an icon that draws itself stops further drawing;
                    // articles get nothing; anything else gets the default bitmap at the rect's
                    // top-left.
                    if (item instanceof PdfMedia.PdfBlackBox) {
                        canvas.drawRect(or, mBlackBoxPaint);
                    } else if (ic != null && ic.draw(canvas, or, mZoom)) {
                        // the media icon has drawn itself
                    } else if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
                        // articles get no default icon
                    } else {
                        Bitmap df = PdfMediaManager.get().getDefaultRmIcon(R.drawable.pdf_media_img_default);
                        if (df != null) {
                            canvas.drawBitmap(df, or.left, or.top, null);
                        }
                    }
                    // Embedded galleries register one GalleryRect per item, found by identity, so
                    // repeated draws do not add duplicates.
                    if (item instanceof PdfMedia.PdfGalleryEmbedded) {
                        boolean l = true;
                        for (int i = 0; i < view.mActiveGalleryRects.size(); i++) {
                            if (((GalleryRect) view.mActiveGalleryRects.get(i)).getMediaItem() == item) {
                                l = false;
                                break;
                            }
                        }
                        if (l == true) {
                            view.addActiveGalleryRect(new GalleryRect(false, item));
                        }
                    }
                    view.drawRichMediaRectDecoration(canvas, item, or, mZoom);
                }
            }
            //draw current result on top of all other ctentennts
            PdfTextSearchController pdfTextSearch = PdfReaderActivity.get().getTextSearch();
            // Drawn last so the selected hit lies above tiles and media; only the page instance
            // the result points to by identity draws it.
            if (pdfTextSearch != null && pdfTextSearch.getSelectedResult() != null) {
                if (pdfTextSearch.getSelectedResult().getRawPage() == this) {
                    PdfTextSearchResult selectedResult = pdfTextSearch.getSelectedResult();
                    selectedResult.draw(canvas, mZoomRectF.width(), mZoomRectF.height(), mZoomRectF.left, mZoomRectF.top);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the fitted width; e.g. raw 595x842 fitted to height 1000 gives int width 595000/842
     * = 706 and float width about 706.65.
     */
    public int fitToHeight(int height) {
        mFitHeight = height;
        mFitWidth = mRawWidth * mFitHeight / mRawHeight;

        mFitHeightF = height;
        mFitWidthF = mRawWidth * mFitHeightF / mRawHeight;

        resetFitRects();


        return mFitWidth;
    }

    /**
     * Returns the fitted height; e.g. raw 842x595 fitted to width 1000 gives int height 706 and
     * float height about 706.65.
     */
    public int fitToWidth(int width) {
        mFitWidth = width;
        mFitHeight = mRawHeight * mFitWidth / mRawWidth;

        mFitWidthF = width;
        mFitHeightF = mRawHeight * mFitWidthF / mRawWidth;

        resetFitRects();

        return mFitHeight;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    public float getFitHeightF() {
        return mFitHeightF;
    }

    public Rect getFitRect() {
        return mFitRect;
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public float getFitWidthF() {
        return mFitWidthF;
    }

    public int getIdx() {
        return mIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    public int[] getLogicalPageNumber() {
        return mLogicalPageNo;
    }

    /**
     * Uses the library given to the constructor, otherwise asks the core for the library of this
     * page index.
     */
    public PdfLib getPdfLib() {
        if (mPdfLib == null) {
            return mPPDCore.getPdfLibForPage(mIdx);
        } else {
            return mPdfLib;
        }
    }

    public int getRawHeight() {
        return mRawHeight;
    }

    public int getRawWidth() {
        return mRawWidth;
    }

    public Rect getZoomRect() {
        return mZoomRect;
    }

    public RectF getZoomRectF() {
        return mZoomRectF;
    }

    public boolean isDoublePage() {
        return isSinglePage() == false;
    }

    /**
     * Only a page taller than wide counts as single; square or landscape pages count as double.
     */
    public boolean isSinglePage() {
        return mRawHeight > mRawWidth;
    }

    /**
     * Sets only the flag; zoom and rects keep their values.
     */
    public void lockZoom() {
        mIsZoomLocked = true;
    }

    public void resetZoom() {
        setZoom(1, true);
    }

    /**
     * Zoom at or below 1 is stored as 1 and the zoom rects copy the fit rects; above 1 each fit
     * edge is scaled.
     */
    public void setZoom(float zoom, boolean lockZoom) {
        mIsZoomLocked = lockZoom;
        mZoom = zoom;
        if (zoom <= 1) {
            mZoom = 1;
            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
        } else {

            // Fit rects start at 0,0, so left and top stay 0; e.g. fit 706.65x1000 at zoom 1.5
            // gives right 1059.975 floored to 1059 and bottom 1500.
            mZoomRectF.left = mFitRectF.left * zoom;
            mZoomRectF.top = mFitRectF.top * zoom;

            mZoomRectF.right = mFitRectF.right * zoom;
            mZoomRectF.bottom = mFitRectF.bottom * zoom;

            mZoomRect.left = (int) Math.floor(mZoomRectF.left);
            mZoomRect.top = (int) Math.floor(mZoomRectF.top);
            mZoomRect.right = (int) Math.floor(mZoomRectF.right);
            mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);

        }
    }


}
