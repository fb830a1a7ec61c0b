/*
 * Shows the one or two raw pages of a view page side by side, fitted into the view, and lets the
 * user zoom, pan and fling them. The scroll position is the pan offset over content coordinates,
 * which are the zoomed pages laid side by side and shifted by mOffsetX/mOffsetY. Touches go to the
 * cut-mode handler, a fullscreen or embedded gallery, or the gesture and scale detectors, and
 * those call zoomTo, scrollBy or the scroller. Drawing passes this view to each page's draw call;
 * when a tile finishes, onTileAvailable posts a redraw. Static state is shared by every instance:
 * sCutModeView, and the active fullscreen gallery held by GalleryRect.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.CrosswordUIHelper;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one view page (one raw page or two side by side) fitted into the view, with zoom (pinch,
 * double tap), panning and flinging. Taps open media items, edit crossword cells, or toggle the
 * reader's overlay. It also hosts the cut mode (marking a rect or a free shape of the page to keep
 * as a bookmark or to share) and the galleries of the page.
 * <p>
 * The view's scroll position is the pan offset: content coordinates are the zoomed pages laid side
 * by side, centred while smaller than the view.
 */
public class PdfView extends FrameLayout implements PdfTileListener, EvReceiver {

	/**
	 * Upper bound of mZoom. applyZoom clamps every zoom to 1..MAX_ZOOM, so the view never zooms
	 * out below the fitted size.
	 */
	public static final float MAX_ZOOM = 5f;
	/**
	 * A double tap zooms to this value when the zoom is at most 1.05, and back to 1 otherwise.
	 */
	public static final float DOUBLE_TAP_ZOOM = 2.5f;

	/**
	 * Any value other than CUT_MODE_NONE sends every touch to onCutModeTouch instead of the
	 * gesture detectors.
	 */
	public static final int CUT_MODE_NONE = 0;
	public static final int CUT_MODE_RECT = 1;
	public static final int CUT_MODE_FREE_SHAPE = 2;

	/**
	 * Indexes match CUT_BTN_IDS and mCutBtnRects. Index 0 is the only button shown and hit-tested
	 * before a selection is done.
	 */
	protected static final String[] CUT_BTN_LABELS = {"Abbrechen", "Merken", "Teilen"};
	/**
	 * Passed to onCutModeButton and the activity's override. The order must stay in step with
	 * CUT_BTN_LABELS.
	 */
	protected static final int[] CUT_BTN_IDS = {PdfReaderActivity.CUT_MODE_BTN_CANCEL, PdfReaderActivity.CUT_MODE_BTN_BOOKMARK,
			PdfReaderActivity.CUT_MODE_BTN_SHARE};

	/**
	 * The view that is in cut mode; only one at a time.
	 */
	protected static PdfView sCutModeView = null;

	/**
	 * Galleries embedded in the shown pages, registered while the pages draw.
	 */
	public List mActiveGalleryRects = new ArrayList();

	/**
	 * Set once in the constructor. mPage2 stays null for a single-page view, and many methods use
	 * that to tell the layouts apart.
	 */
	protected PdfViewPage mViewPage;
	protected PdfRawPage mPage1;
	protected PdfRawPage mPage2;

	/**
	 * Always within 1..MAX_ZOOM after applyZoom. While the zoom is unlocked during a pinch, the
	 * pages get setZoom with lock false; a finger up or the end of the scale locks it again.
	 */
	protected float mZoom = 1f;
	protected boolean mZoomLocked = true;
	/**
	 * Centring offsets in content coordinates. They are 0 on an axis where the content is at least
	 * as large as the view.
	 */
	protected float mOffsetX, mOffsetY;

	protected final GestureDetector mGestureDetector;
	protected final ScaleGestureDetector mScaleDetector;
	protected final OverScroller mScroller;
	/**
	 * Set by drag scrolling and cleared on up, cancel or fling. Together with mScaling it makes
	 * drawContent draw in fast mode.
	 */
	protected boolean mScrollInProgress = false;
	/**
	 * True from a fling until computeScroll sees the scroller finished, or a touch down or
	 * deselection stops it.
	 */
	protected boolean mAutoScrollInProgress = false;
	protected boolean mScaling = false;

	/* two finger tap: both fingers down and up again without moving or scaling */
	protected boolean mTwoFingerTapCandidate = false;
	/**
	 * Event time of the second finger going down. The tap counts only if a finger lifts within 300
	 * ms.
	 */
	protected long mTwoFingerDownTime;

	protected final CrosswordUIHelper mCrosswordHelper;
	/**
	 * Slot 0 belongs to mPage1 and slot 1 to mPage2. Each is filled by requestInteractivePages or
	 * later by the page-loaded event.
	 */
	protected final InteractiveObjectsManager.InteractivePage[] mIPages = new InteractiveObjectsManager.InteractivePage[2];
	protected boolean mIPagesRequested = false;
	protected boolean mAttached = false;

	/* cut mode */
	protected int mCutMode = CUT_MODE_NONE;
	/**
	 * In view coordinates, because cut mode draws after translating the canvas by the scroll. In
	 * free-shape mode it is the bounding box of the path.
	 */
	protected final RectF mCutRect = new RectF();
	protected final Path mCutPath = new Path();
	/**
	 * Becomes true on finger up when the selection is larger than 4 x 4 px. It enables drawing and
	 * hit-testing of the bookmark and share buttons.
	 */
	protected boolean mCutSelectionDone = false;
	protected float mCutStartX, mCutStartY;
	/**
	 * Recomputed on each drawCutMode. Hit tests use the positions of the last draw and find
	 * nothing before the first one.
	 */
	protected final RectF[] mCutBtnRects = {new RectF(), new RectF(), new RectF()};

	protected final Paint mBgPaint = new Paint();
	protected final Paint mPagePaint = new Paint();
	protected final Paint mCutDimPaint = new Paint();
	protected final Paint mCutLinePaint = new Paint();
	protected final Paint mCutBtnPaint = new Paint();
	protected final Paint mCutBtnTextPaint = new Paint();
	/**
	 * One instance reused by getCanvasRect, so each call overwrites what earlier callers got.
	 */
	protected final Rect mCanvasRect = new Rect();

	public PdfView(Context context, PdfViewPage viewPage) {
		super(context);
		mViewPage = viewPage;
		if (viewPage != null) {
			mPage1 = viewPage.getPage1();
			mPage2 = viewPage.getPage2();
		}
		// FrameLayout skips onDraw by default, and all page drawing happens in onDraw.
		setWillNotDraw(false);
		setClipChildren(true);

		mBgPaint.setColor(0xFF808080);
		mPagePaint.setColor(Color.WHITE);
		mCutDimPaint.setColor(0x66000000);
		mCutLinePaint.setColor(0xFF0099CC);
		mCutLinePaint.setStyle(Paint.Style.STROKE);
		// The stroke is 3 dp, for example 9 px at a density of 3.
		mCutLinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mCutLinePaint.setAntiAlias(true);
		mCutBtnPaint.setColor(0xE0303030);
		mCutBtnPaint.setAntiAlias(true);
		mCutBtnTextPaint.setColor(Color.WHITE);
		mCutBtnTextPaint.setAntiAlias(true);
		mCutBtnTextPaint.setTextAlign(Paint.Align.CENTER);
		mCutBtnTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);

		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mCrosswordHelper = new CrosswordUIHelper(this);
	}

	/**
	 * Clears the state all PdfViews share, e.g. when the reader loads a document.
	 */
	public static void resetStatics() {
		// A view in cut mode left in the static slot would otherwise be finished by the next
		// startCutMode of another view.
		sCutModeView = null;
		// The fullscreen gallery is global. Its cache is destroyed before the reference is cleared
		// so that its images are released.
		GalleryRect g = GalleryRect.getCurrActiveFullscreenGallery();
		if (g != null) {
			g.destroyCache();
			GalleryRect.setActiveFullscreenGallery(null);
		}
	}

	// ------------------------------------------------------------------ accessors

	public PdfViewPage getViewPage() {
		return mViewPage;
	}

	/**
	 * Null when no reader activity exists; callers must check.
	 */
	public PdfTileManager getTilaManager() {
		PdfReaderActivity act = PdfReaderActivity.get();
		return act != null ? act.getTileManager() : null;
	}

	public boolean isViewScrollInProgress() {
		// Drag or pinch. drawContent adds the fling state to decide on fast drawing.
		return mScrollInProgress || mScaling;
	}

	public boolean isAutoScrollInProgress() {
		return mAutoScrollInProgress;
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
		PdfReaderActivity act = PdfReaderActivity.get();
		return act != null ? act.getPdfMediaForPage(rawPageIdx) : null;
	}

	/**
	 * Registered galleries are matched to a page by the raw page index of their media item, both
	 * in drawContent and in the touch handlers.
	 */
	public void addActiveGalleryRect(GalleryRect rect) {
		mActiveGalleryRects.add(rect);
	}

	public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF rect, float zoom) {
		PdfReaderActivity act = PdfReaderActivity.get();
		if (act != null) {
			act.drawRichMediaRectDecoration(canvas, item, rect, zoom);
		}
	}

	/**
	 * The view's own rect, (0, 0, width, height).
	 */
	public Rect getCanvasRect() {
		mCanvasRect.set(0, 0, getWidth(), getHeight());
		return mCanvasRect;
	}

	public float getZoom() {
		return mZoom;
	}

	// ------------------------------------------------------------------ layout and zoom

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Fitting comes first because applyZoom derives the centring offsets from the fitted and
		// zoomed sizes. The scroll is then clamped to the new content size.
		super.onSizeChanged(w, h, oldw, oldh);
		fitPages();
		applyZoom(mZoom, mZoomLocked);
		clampScroll();
	}

	protected boolean isPortrait() {
		// Every orientation other than landscape, including an undefined one, counts as portrait.
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Fits the page(s) into the view. Two pages share one height and fit together. With the 50% zoom
	 * options a spread in portrait fills the height (half of it is visible) and a single page in
	 * landscape fills the width.
	 */
	protected void fitPages() {
		// Nothing is fitted until the view has a size and mPage1 has raw dimensions. onDraw fits
		// again later while the fit width is 0.
		int vw = getWidth(), vh = getHeight();
		if (mPage1 == null || vw <= 0 || vh <= 0 || mPage1.getRawWidth() <= 0 || mPage1.getRawHeight() <= 0) {
			return;
		}
		PdfReaderActivity act = PdfReaderActivity.get();
		// Both pages are fitted to the view height. If their widths together exceed the view, both
		// are refitted to a proportionally smaller height: view 1200 x 1000 with widths summing to
		// 1500 gives 1000 * 1200 / 1500 = 800. The early return skips the single-page options.
		if (mPage2 != null && mPage2.getRawHeight() > 0) {
			int w = mPage1.fitToHeight(vh) + mPage2.fitToHeight(vh);
			if (w > vw) {
				int h = (int) ((long) vh * vw / w);
				mPage1.fitToHeight(h);
				mPage2.fitToHeight(h);
			}
			return;
		}
		// The portrait 50% option applies only to a double page shown alone, and the landscape
		// option only to a single page. Both leave the page larger than the view on one axis.
		if (act != null && act.getPdfPortrait50Zoom() && isPortrait() && mPage1.isDoublePage()) {
			mPage1.fitToHeight(vh);
		} else if (act != null && act.getPdfLandscape50Zoom() && !isPortrait() && mPage1.isSinglePage()) {
			mPage1.fitToWidth(vw);
		} else if (mPage1.fitToWidth(vw) > vh) {
			mPage1.fitToHeight(vh);
		}
	}

	protected float contentWidth() {
		// Content width is the sum of the zoomed page widths, while contentHeight takes the taller
		// page, matching the side-by-side layout.
		float w = mPage1 != null ? mPage1.getZoomRectF().width() : 0;
		if (mPage2 != null) {
			w += mPage2.getZoomRectF().width();
		}
		return w;
	}

	protected float contentHeight() {
		float h = mPage1 != null ? mPage1.getZoomRectF().height() : 0;
		if (mPage2 != null) {
			h = Math.max(h, mPage2.getZoomRectF().height());
		}
		return h;
	}

	protected void applyZoom(float zoom, boolean lock) {
		// After the pages are zoomed the offsets centre the content: a 1080 px wide view with 900
		// px of content gives mOffsetX 90, and with 2000 px it gives 0.
		mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		mZoomLocked = lock;
		// Pages not fitted yet (fit width 0) are not zoomed.
		if (mPage1 != null && mPage1.getFitWidth() > 0) {
			mPage1.setZoom(mZoom, lock);
		}
		if (mPage2 != null && mPage2.getFitWidth() > 0) {
			mPage2.setZoom(mZoom, lock);
		}
		mOffsetX = Math.max(0, (getWidth() - contentWidth()) / 2);
		mOffsetY = Math.max(0, (getHeight() - contentHeight()) / 2);
	}

	/**
	 * Zooms keeping the content point under (focusX, focusY) (view coordinates) in place.
	 */
	public void zoomTo(float zoom, float focusX, float focusY, boolean lock) {
		// The focus point is turned into content coordinates without the old offset, scaled by the
		// clamped zoom ratio, and placed back under the focus with the new offset. From zoom 1 to
		// 2 with scroll 0, offset 0 and focus x 500: cx = 500, and the new scroll x is 1000 - 500
		// = 500.
		float oldZoom = mZoom;
		float cx = getScrollX() + focusX - mOffsetX;
		float cy = getScrollY() + focusY - mOffsetY;
		applyZoom(zoom, lock);
		float f = mZoom / oldZoom;
		scrollTo(Math.round(cx * f + mOffsetX - focusX), Math.round(cy * f + mOffsetY - focusY));
		clampScroll();
		invalidate();
	}

	public void resetZoom() {
		applyZoom(1f, true);
		scrollTo(0, 0);
		clampScroll();
		invalidate();
	}

	/**
	 * Content width minus view width, rounded and never below 0.
	 */
	protected int maxScrollX() {
		return Math.max(0, Math.round(contentWidth() - getWidth()));
	}

	protected int maxScrollY() {
		return Math.max(0, Math.round(contentHeight() - getHeight()));
	}

	protected void clampScroll() {
		// Scrolls only when a bound was crossed, which avoids a scroll change on every call.
		int x = Math.max(0, Math.min(getScrollX(), maxScrollX()));
		int y = Math.max(0, Math.min(getScrollY(), maxScrollY()));
		if (x != getScrollX() || y != getScrollY()) {
			scrollTo(x, y);
		}
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// In cut mode, or while any fullscreen gallery is open (not only this view's), horizontal
		// scrolling is reported as possible in both directions whatever the pan position.
		if (mCutMode != CUT_MODE_NONE || GalleryRect.getCurrActiveFullscreenGallery() != null) {
			return true;
		}
		return direction < 0 ? getScrollX() > 0 : getScrollX() < maxScrollX();
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScrollY();
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, the scroll follows it each frame and is clamped. The frame
		// after it finishes clears the fling flag and redraws once more, so the pages draw with
		// fast off.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			clampScroll();
			postInvalidateOnAnimation();
		} else if (mAutoScrollInProgress) {
			mAutoScrollInProgress = false;
			// now the large tiles may render
			postInvalidate();
		}
	}

	/**
	 * Left edge of a page in content coordinates.
	 */
	protected float pageLeft(PdfRawPage page) {
		// mPage2 starts right after mPage1's zoomed width. Any other page starts at the centring
		// offset.
		if (page == mPage2 && mPage1 != null) {
			return mOffsetX + mPage1.getZoomRectF().width();
		}
		return mOffsetX;
	}

	protected float pageTop() {
		return mOffsetY;
	}

	/**
	 * The raw page under a view coordinate, null if none.
	 */
	protected PdfRawPage pageAt(float viewX, float viewY) {
		// View coordinates plus scroll give content coordinates. Edges are inclusive, so on the
		// shared border mPage1 wins because it is checked first.
		float cx = viewX + getScrollX(), cy = viewY + getScrollY();
		for (PdfRawPage p : new PdfRawPage[]{mPage1, mPage2}) {
			if (p == null) {
				continue;
			}
			float l = pageLeft(p), t = pageTop();
			if (cx >= l && cx <= l + p.getZoomRectF().width() && cy >= t && cy <= t + p.getZoomRectF().height()) {
				return p;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPage1 == null) {
			return;
		}
		// Pages whose fit width is still 0 are fitted and zoomed here before drawing.
		if (mPage1.getFitWidth() <= 0) {
			fitPages();
			applyZoom(mZoom, mZoomLocked);
		}
		requestInteractivePages();
		boolean again = drawContent(canvas);

		canvas.save();
		// Translating by the scroll puts the cut overlay and the fullscreen gallery in view
		// coordinates, fixed on screen while the content pans.
		canvas.translate(getScrollX(), getScrollY());
		if (mCutMode != CUT_MODE_NONE) {
			drawCutMode(canvas);
		}
		GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
		// Only the view showing the gallery's page draws it, although the gallery is global.
		if (fs != null && isOwnItem(fs.getMediaItem())) {
			again |= fs.draw(canvas, this);
		}
		canvas.restore();

		// An animating gallery asks for the next frame. Otherwise, while a shown page's file is
		// missing, the view polls once a second.
		if (again) {
			postInvalidateOnAnimation();
		} else if (isWaitingForPageFile()) {
			// a page-by-page file still downloads: look again in a second
			postInvalidateDelayed(1000);
		}
	}

	/**
	 * True while a shown page of a page-by-page document has no file yet.
	 */
	protected boolean isWaitingForPageFile() {
		PdfLib lib = PdfReaderActivity.getLib();
		if (!(lib instanceof PPDCore)) {
			return false;
		}
		PPDCore ppd = (PPDCore) lib;
		// True for a page-by-page document if either shown page is not ready.
		return (mPage1 != null && !ppd.isPageReady(mPage1.getIdx())) || (mPage2 != null && !ppd.isPageReady(mPage2.getIdx()));
	}

	protected boolean isOwnItem(PdfMedia.PdfMediaItem item) {
		if (item == null) {
			return false;
		}
		int idx = item.getRawPageIdx();
		// Matches by raw page index against both shown pages.
		return (mPage1 != null && mPage1.getIdx() == idx) || (mPage2 != null && mPage2.getIdx() == idx);
	}

	/**
	 * Draws the pages in content coordinates (the canvas is translated by the scroll position).
	 *
	 * @return true while something (a gallery) still animates
	 */
	protected boolean drawContent(Canvas canvas) {
		boolean again = false;
		// The background fills the visible area: the canvas is in content coordinates, so the
		// scroll position is its top-left corner.
		canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), mBgPaint);
		// Fast mode during drag, pinch or fling is passed to page.draw. Interactive objects get
		// its inverse.
		boolean fast = isViewScrollInProgress() || isAutoScrollInProgress();
		boolean twoPages = mPage2 != null;
		PdfRawPage[] pages = {mPage1, mPage2};
		for (int i = 0; i < 2; i++) {
			PdfRawPage page = pages[i];
			if (page == null || page.getFitWidth() <= 0) {
				continue;
			}
			canvas.save();
			// Each page draws in its own coordinates, with 0,0 at its top-left corner at the
			// current zoom.
			canvas.translate(pageLeft(page), pageTop());
			canvas.drawRect(page.getZoomRectF(), mPagePaint);
			page.draw(canvas, this, true, fast, twoPages);

			InteractiveObjectsManager.InteractivePage iPage = mIPages[i];
			if (iPage != null) {
				// The scale follows the zoomed page size on every frame, because the zoom changes
				// between frames.
				iPage.setupScale(page.getZoomRect().width(), page.getZoomRect().height());
				for (InteractiveObject o : iPage.objects) {
					// The crossword is told whether it sits on the second page of a spread.
					if (o instanceof Crossword) {
						((Crossword) o).setIsOnPage2(i == 1);
					}
				}
				iPage.draw(canvas, this, !fast, mZoom > 1, false);
			}

			// A gallery draws only on its own page and only once its media item has an on-page
			// rect. Each gallery's exceptions are caught so one cannot stop the frame.
			for (int k = 0; k < mActiveGalleryRects.size(); k++) {
				GalleryRect g = (GalleryRect) mActiveGalleryRects.get(k);
				if (g.getMediaItem() != null && g.getMediaItem().getRawPageIdx() == page.getIdx()
						&& g.getMediaItem().getLastOnPageRect() != null) {
					try {
						again |= g.draw(canvas, this);
					} catch (Throwable t) {
						// a gallery without its images draws nothing
					}
				}
			}
			canvas.restore();
		}
		return again;
	}

	protected void drawCutMode(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// A rect selection is shown by dimming the four bands around it and outlining it. A free
		// shape is only outlined, and with no selection the whole view is dimmed.
		if (mCutMode == CUT_MODE_RECT && !mCutRect.isEmpty()) {
			// dim everything but the selection
			canvas.drawRect(0, 0, w, mCutRect.top, mCutDimPaint);
			canvas.drawRect(0, mCutRect.bottom, w, h, mCutDimPaint);
			canvas.drawRect(0, mCutRect.top, mCutRect.left, mCutRect.bottom, mCutDimPaint);
			canvas.drawRect(mCutRect.right, mCutRect.top, w, mCutRect.bottom, mCutDimPaint);
			canvas.drawRect(mCutRect, mCutLinePaint);
		} else if (mCutMode == CUT_MODE_FREE_SHAPE && !mCutPath.isEmpty()) {
			canvas.drawPath(mCutPath, mCutLinePaint);
		} else {
			canvas.drawRect(0, 0, w, h, mCutDimPaint);
		}
		// the buttons along the bottom edge
		float dp = getResources().getDisplayMetrics().density;
		// At density 3 on a 1080 px wide view, bw = min(360 - 24, 420) = 336 and gap = 24, so the
		// row is 1056 px wide, starts at x 12 and sits 48 px above the bottom edge.
		float bw = Math.min(w / 3f - 8 * dp, 140 * dp), bh = 44 * dp, gap = 8 * dp;
		float total = 3 * bw + 2 * gap;
		float left = (w - total) / 2, top = h - bh - 16 * dp;
		for (int i = 0; i < 3; i++) {
			mCutBtnRects[i].set(left, top, left + bw, top + bh);
			// Every rect is positioned, but only cancel is drawn until the selection is done.
			if (mCutSelectionDone || i == 0) {
				canvas.drawRoundRect(mCutBtnRects[i], 6 * dp, 6 * dp, mCutBtnPaint);
				// Adding a third of the text size to the centre moves the baseline so the text
				// looks vertically centred.
				canvas.drawText(CUT_BTN_LABELS[i], mCutBtnRects[i].centerX(),
						mCutBtnRects[i].centerY() + mCutBtnTextPaint.getTextSize() / 3, mCutBtnTextPaint);
			}
			left += bw + gap;
		}
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean fullPage) {
		// Called on the render thread, so the redraw is posted instead of calling invalidate.
		postInvalidate();
	}

	// ------------------------------------------------------------------ interactive objects

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		// The registration is not removed on detach. uiEvent returns false for a detached view
		// instead.
		EV.register(InteractiveObjectsManager.EV_INTERACTIVE_PAGE_LOADED, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		mAttached = false;
		// The static slot is released directly, without finishCutMode, so the activity gets no
		// cut-mode-finished callback here.
		if (sCutModeView == this) {
			sCutModeView = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Asks once for the interactive objects of the pages; pages still loading arrive as event.
	 */
	protected void requestInteractivePages() {
		if (mIPagesRequested) {
			return;
		}
		// The flag is set before the calls, so a failure is not retried. Pages still loading stay
		// null until the page-loaded event fills them.
		mIPagesRequested = true;
		try {
			if (mPage1 != null) {
				mIPages[0] = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());
			}
			if (mPage2 != null) {
				mIPages[1] = InteractiveObjectsManager.get().getInteractivePage(mPage2.getIdx());
			}
		} catch (Throwable t) {
			// no interactive objects without an open reader
		}
	}

	@Override
	public boolean uiEvent(String eventName, Object data) {
		if (!mAttached) {
			// unregisters this view
			return false;
		}
		// The loaded page goes to whichever slot shows its raw page index. Other pages are
		// ignored, but the method still returns true.
		if (InteractiveObjectsManager.EV_INTERACTIVE_PAGE_LOADED.equals(eventName)
				&& data instanceof InteractiveObjectsManager.InteractivePage) {
			InteractiveObjectsManager.InteractivePage p = (InteractiveObjectsManager.InteractivePage) data;
			if (mPage1 != null && p.rawPageIdx == mPage1.getIdx()) {
				mIPages[0] = p;
				invalidate();
			} else if (mPage2 != null && p.rawPageIdx == mPage2.getIdx()) {
				mIPages[1] = p;
				invalidate();
			}
		}
		return true;
	}

	/**
	 * Starts editing the crossword cell under the tap, if any.
	 */
	protected boolean handleCrosswordTap(PdfRawPage page, float px, float py) {
		// px and py are in zoomed page coordinates. Only an editable cell starts editing: the
		// helper gets the view page, the page's position in content coordinates and the crossword,
		// and then opens the keyboard.
		int i = page == mPage2 ? 1 : 0;
		InteractiveObjectsManager.InteractivePage iPage = mIPages[i];
		if (iPage == null) {
			return false;
		}
		for (InteractiveObject o : iPage.objectsAtScaledCoords(px, py, false)) {
			if (!(o instanceof Crossword)) {
				continue;
			}
			Crossword cw = (Crossword) o;
			Crossword.Cell cell = cw.cellAtScaledCoords(px, py);
			if (cell != null && cell.getType() == Crossword.CELL_TYPE.EDITABLE) {
				mCrosswordHelper.setupPage(mViewPage.getRawPageIdx());
				mCrosswordHelper.setupCurrentScroll(pageLeft(page), pageTop());
				mCrosswordHelper.setCurrentCrossword(cw);
				mCrosswordHelper.activateKeyboardForCell(cell, true, null);
				invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Long press: detects the interactive objects (crosswords) of the page from its fit tile when
	 * they are not known yet.
	 */
	protected void detectInteractiveObjects(PdfRawPage page) {
		try {
			if (InteractiveObjectsManager.get().getInteractivePage(page.getIdx()) != null) {
				return;
			}
			PdfTileManager tm = getTilaManager();
			// The fit tile is requested with this view as listener. Detection runs only if its
			// bitmap is already there; a later tile notice only redraws, so another long press is
			// needed then.
			PdfTileManager.Tile t = tm != null ? tm.requestFitPageTile(page.getIdx(), false, true, page.getFitWidth(), page.getFitHeight(), this) : null;
			if (t != null && t.getBitmap() != null) {
				InteractiveObjectsManager.get().processPageImage(t.getBitmap(), page.getIdx());
			}
		} catch (Throwable t) {
			// nothing to detect without an open reader
		}
	}

	// ------------------------------------------------------------------ selection

	public void onSelected() {
		PdfLib lib = PdfReaderActivity.getLib();
		if (lib != null && mPage1 != null) {
			// The hint is mPage1's raw index even for a spread.
			lib.selectPageHint(mPage1.getIdx());
		}
		invalidate();
	}

	public void onDeselected() {
		// Cut mode is finished (which notifies the activity), the keyboard is closed, any fling is
		// stopped, and the zoom returns to the fitted size for the next selection.
		if (mCutMode != CUT_MODE_NONE) {
			finishCutMode();
		}
		mCrosswordHelper.deactivateKeyboardForCell();
		mScroller.forceFinished(true);
		mAutoScrollInProgress = false;
		resetZoom();
	}

	/**
	 * Back closes the fullscreen gallery or the cut mode first.
	 */
	public boolean onBackPressed() {
		GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
		// The fullscreen gallery of this view's page closes first, then cut mode. Otherwise back
		// is not consumed.
		if (fs != null && isOwnItem(fs.getMediaItem())) {
			closeFullscreenGallery();
			return true;
		}
		if (mCutMode != CUT_MODE_NONE) {
			finishCutMode();
			return true;
		}
		return false;
	}

	protected void closeFullscreenGallery() {
		// Clears the global gallery whichever view owns it.
		GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
		if (fs != null) {
			fs.destroyCache();
		}
		GalleryRect.setActiveFullscreenGallery(null);
		invalidate();
	}

	// ------------------------------------------------------------------ cut mode

	public void initCutRectMode() {
		startCutMode(CUT_MODE_RECT);
	}

	public void initCutFreeShapeMode() {
		startCutMode(CUT_MODE_FREE_SHAPE);
	}

	public boolean isCutModeActive() {
		return mCutMode != CUT_MODE_NONE;
	}

	protected void startCutMode(int mode) {
		// Another view's cut mode is finished first, which notifies the activity, before this view
		// takes the single static slot.
		if (sCutModeView != null && sCutModeView != this) {
			sCutModeView.finishCutMode();
		}
		sCutModeView = this;
		mCutMode = mode;
		mCutRect.setEmpty();
		mCutPath.reset();
		mCutSelectionDone = false;
		invalidate();
	}

	protected void finishCutMode() {
		mCutMode = CUT_MODE_NONE;
		mCutSelectionDone = false;
		mCutRect.setEmpty();
		mCutPath.reset();
		if (sCutModeView == this) {
			sCutModeView = null;
		}
		invalidate();
		// The activity is told after the state is cleared and a redraw is requested.
		PdfReaderActivity act = PdfReaderActivity.get();
		if (act != null) {
			act.onPdfViewCutModeFinished();
		}
	}

	protected boolean onCutModeTouch(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < 3; i++) {
					// A down on a visible button is consumed without touching the selection, so
					// the selection survives until the button acts on finger up.
					if ((mCutSelectionDone || i == 0) && mCutBtnRects[i].contains(x, y)) {
						return true;
					}
				}
				// Any other down starts a new selection and disables the bookmark and share
				// buttons again.
				mCutSelectionDone = false;
				mCutStartX = x;
				mCutStartY = y;
				mCutRect.set(x, y, x, y);
				mCutPath.reset();
				mCutPath.moveTo(x, y);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mCutMode == CUT_MODE_RECT) {
					// The rect spans from the start point to the finger, normalised so left is
					// less than right and top less than bottom.
					mCutRect.set(Math.min(mCutStartX, x), Math.min(mCutStartY, y), Math.max(mCutStartX, x), Math.max(mCutStartY, y));
				} else {
					mCutPath.lineTo(x, y);
					mCutRect.union(x, y);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < 3; i++) {
					if ((mCutSelectionDone || i == 0) && mCutBtnRects[i].contains(x, y)) {
						onCutModeButton(CUT_BTN_IDS[i]);
						return true;
					}
				}
				// Closing the path makes clipPath in captureCut cut along the drawn outline.
				if (mCutMode == CUT_MODE_FREE_SHAPE) {
					mCutPath.close();
				}
				// Both sides must exceed 4 px. A plain tap leaves a 0 x 0 rect, and the selection
				// stays not done.
				mCutSelectionDone = mCutRect.width() > 4 && mCutRect.height() > 4;
				invalidate();
				return true;
			default:
				return true;
		}
	}

	protected void onCutModeButton(int btnId) {
		PdfReaderActivity act = PdfReaderActivity.get();
		// When the activity takes over the button, cut mode just ends.
		if (act != null && act.pdfViewCutModeBtnOverride(btnId)) {
			finishCutMode();
			return;
		}
		if (btnId == PdfReaderActivity.CUT_MODE_BTN_BOOKMARK || btnId == PdfReaderActivity.CUT_MODE_BTN_SHARE) {
			// The page under the centre of the selection gets the bookmark, or mPage1 if none. The
			// capture happens before finishCutMode clears the rect and path.
			PdfRawPage page = pageAt(mCutRect.centerX(), mCutRect.centerY());
			Bitmap cut = captureCut();
			if (cut != null && act != null) {
				if (btnId == PdfReaderActivity.CUT_MODE_BTN_BOOKMARK) {
					act.setBookmark(page != null ? page : mPage1, cut);
				} else {
					shareCut(cut);
				}
			}
		}
		finishCutMode();
	}

	/**
	 * The marked part of the shown pages as a bitmap; outside a free shape it is transparent.
	 */
	protected Bitmap captureCut() {
		Rect r = new Rect();
		// The rect is rounded out to whole pixels and clipped to the view. A selection outside the
		// view gives null.
		mCutRect.roundOut(r);
		if (!r.intersect(0, 0, getWidth(), getHeight()) || r.width() <= 0 || r.height() <= 0) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		// The first translation puts the cut's top-left corner at the bitmap origin. The
		// free-shape clip is applied in view coordinates, before the scroll translation turns them
		// into content coordinates for drawContent. With a cut at (100, 200) and scroll x 50,
		// content x 150 lands at bitmap x 0.
		c.translate(-r.left, -r.top);
		if (mCutMode == CUT_MODE_FREE_SHAPE) {
			c.clipPath(mCutPath);
		}
		c.translate(-getScrollX(), -getScrollY());
		drawContent(c);
		return bm;
	}

	protected void shareCut(Bitmap cut) {
		try {
			Context ctx = getContext();
			// The external cache is used if present, else the internal one. The fixed file name
			// means each share overwrites the previous cut.
			File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
			File f = new File(dir, "Ausschnitt.png");
			OutputStream os = new FileOutputStream(f);
			try {
				cut.compress(Bitmap.CompressFormat.PNG, 100, os);
			} finally {
				os.close();
			}
			// Below Android N a file URI is shared. From N on, a content URI comes from the
			// FileProvider with the package name plus ".fileprovider" as authority, and the read
			// grant flag lets the chosen app open it.
			Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(f)
					: FileProvider.getUriForFile(ctx.getApplicationContext(), ctx.getPackageName() + ".fileprovider", f);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ctx.startActivity(Intent.createChooser(intent, "Ausschnitt teilen"));
			f.deleteOnExit();
		} catch (Throwable t) {
			// the cut could not be written or shared
			Toast.makeText(getContext(), "Teilen nicht möglich", Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// the crossword field is placed and focused by code; touches belong to the page
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPage1 == null) {
			return false;
		}
		if (mCutMode != CUT_MODE_NONE) {
			// In cut mode the parent is kept from intercepting, so drags draw the selection.
			getParent().requestDisallowInterceptTouchEvent(true);
			return onCutModeTouch(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
			// A two-finger tap starts only when exactly the second finger comes down.
			if (ev.getPointerCount() == 2) {
				mTwoFingerTapCandidate = true;
				mTwoFingerDownTime = ev.getEventTime();
			}
		}
		// Both detectors see every event, the scale detector first, so mScaling is already up to
		// date for the checks below.
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);

		if (action == MotionEvent.ACTION_POINTER_UP && mTwoFingerTapCandidate) {
			mTwoFingerTapCandidate = false;
			// A two-finger tap needs a finger to lift within 300 ms with no pinch in progress.
			// Moving while scaling also cancels it.
			if (ev.getEventTime() - mTwoFingerDownTime < 300 && !mScaling) {
				onTwoFingerTap();
			}
		}
		if (action == MotionEvent.ACTION_MOVE && mScaling) {
			mTwoFingerTapCandidate = false;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mScrollInProgress = false;
			mTwoFingerTapCandidate = false;
			for (Object g : mActiveGalleryRects) {
				((GalleryRect) g).onAllTouchReleased();
			}
			GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
			if (fs != null) {
				fs.onAllTouchReleased();
			}
			// A pinch leaves the zoom unlocked; lifting the last finger reapplies it locked.
			if (!mZoomLocked) {
				applyZoom(mZoom, true);
			}
			invalidate();
		}
		return true;
	}

	protected void onTwoFingerTap() {
		PdfReaderActivity act = PdfReaderActivity.get();
		// The activity may take the two-finger tap; otherwise it resets the zoom.
		if (act != null && act.pdfView2FingerTapOverride(this)) {
			return;
		}
		resetZoom();
	}

	/**
	 * Offset from view to page coordinates of a page.
	 */
	protected float offX(PdfRawPage page) {
		// Adding this to a view x gives page x. With scroll x 300 and mPage2's left at 540, view x
		// 400 is page x 160.
		return getScrollX() - pageLeft(page);
	}

	protected float offY() {
		return getScrollY() - pageTop();
	}

	protected GalleryRect embeddedGalleryAt(PdfRawPage page, float px, float py) {
		if (page == null) {
			return null;
		}
		for (Object o : mActiveGalleryRects) {
			GalleryRect g = (GalleryRect) o;
			// The first registered gallery on the page containing the point wins.
			if (g.getMediaItem() != null && g.getMediaItem().getRawPageIdx() == page.getIdx() && g.contains(px, py)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * The media items of the page under a point in page coordinates.
	 */
	protected List<PdfMedia.PdfMediaItem> mediaAt(PdfRawPage page, float px, float py) {
		List<PdfMedia.PdfMediaItem> hits = new ArrayList<PdfMedia.PdfMediaItem>();
		List<PdfMedia.PdfMediaItem> items = getMediaForPage(page.getIdx());
		if (items == null) {
			return hits;
		}
		for (PdfMedia.PdfMediaItem item : items) {
			// Item rects are taken at the zoomed page size, matching the zoomed page coordinates
			// of px and py. The items keep their list order, and callers use the first hit.
			RectF r = item.getOnPageRect(page.getZoomRectF().width(), page.getZoomRectF().height());
			if (r != null && r.contains(px, py)) {
				hits.add(item);
			}
		}
		return hits;
	}

	protected void handleSingleTap(MotionEvent e) {
		PdfReaderActivity act = PdfReaderActivity.get();
		GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
		// The order matters: an open fullscreen gallery of this view closes, then crosswords,
		// embedded galleries and media are tried. Only when none takes the tap does it toggle the
		// overlay.
		if (fs != null && isOwnItem(fs.getMediaItem())) {
			closeFullscreenGallery();
			return;
		}
		PdfRawPage page = pageAt(e.getX(), e.getY());
		if (page != null) {
			float px = e.getX() + offX(page), py = e.getY() + offY();
			if (handleCrosswordTap(page, px, py)) {
				return;
			}
			mCrosswordHelper.deactivateKeyboardForCell();

			GalleryRect embedded = embeddedGalleryAt(page, px, py);
			List<PdfMedia.PdfMediaItem> hits = mediaAt(page, px, py);
			// An embedded gallery opens fullscreen at its current image, ahead of any media hit at
			// the same point.
			if (embedded != null) {
				GalleryRect.setActiveFullscreenGallery(new GalleryRect(true, embedded.getMediaItem(), embedded.getCurrIdx()));
				invalidate();
				return;
			}
			if (!hits.isEmpty()) {
				PdfMedia.PdfMediaItem item = hits.get(0);
				// Photos and galleries open fullscreen and report "open"; other media go to the
				// activity's click handler. If the activity does not consume the click, the tap
				// falls through to the overlay toggle.
				if (item instanceof PdfMedia.PdfPhoto || item instanceof PdfMedia.PdfGallery) {
					GalleryRect.setActiveFullscreenGallery(new GalleryRect(true, item));
					if (act != null) {
						act.onPdfMediaGestureEvent(hits, "open");
					}
					invalidate();
					return;
				}
				if (act != null && act.onPdfMediaClick(hits)) {
					return;
				}
			}
		}
		if (act != null) {
			if (act.isOverlayShown()) {
				act.hideOverlayFromClick();
			} else {
				act.showOverlayFromClick();
			}
		}
	}

	protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch down stops a running fling and clears its flag.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				mAutoScrollInProgress = false;
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The confirmed variant fires only when no double tap follows, so a double tap never
			// also toggles the overlay.
			handleSingleTap(e);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
			// An open fullscreen gallery of this view may consume the double tap first.
			if (fs != null && isOwnItem(fs.getMediaItem()) && fs.onDoubleTap(0, 0, e)) {
				return true;
			}
			PdfRawPage page = pageAt(e.getX(), e.getY());
			if (mZoom > 1.05f) {
				zoomTo(1f, e.getX(), e.getY(), true);
			} else {
				zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY(), true);
				PdfReaderActivity act = PdfReaderActivity.get();
				if (act != null && page != null) {
					// The hit test runs after zoomTo. Because zoomTo keeps the content point under
					// the finger, offX and mediaAt use the new scroll and zoomed size
					// consistently.
					List<PdfMedia.PdfMediaItem> hits = mediaAt(page, e.getX() + offX(page), e.getY() + offY());
					if (!hits.isEmpty()) {
						act.onPdfMediaGestureEvent(hits, "zoom");
					}
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Without a start event the drag cannot be routed, so it is not handled.
			if (e1 == null) {
				return false;
			}
			GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
			if (fs != null && isOwnItem(fs.getMediaItem())) {
				fs.onScroll(0, 0, e1, e2, distanceX, distanceY);
				invalidate();
				return true;
			}
			PdfRawPage page = pageAt(e1.getX(), e1.getY());
			// A drag starting on an embedded gallery scrolls the gallery, with the page offsets,
			// instead of the page.
			if (page != null && embeddedGalleryAt(page, e1.getX() + offX(page), e1.getY() + offY()) != null) {
				embeddedGalleryAt(page, e1.getX() + offX(page), e1.getY() + offY()).onScroll(offX(page), offY(), e1, e2, distanceX, distanceY);
				invalidate();
				return true;
			}
			mScrollInProgress = true;
			// The distances are previous minus current position, so scrollBy moves the content
			// with the finger.
			scrollBy(Math.round(distanceX), Math.round(distanceY));
			clampScroll();
				invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) {
				return false;
			}
			GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
			if (fs != null && isOwnItem(fs.getMediaItem())) {
				fs.onFling(0, 0, e1, e2, velocityX, velocityY);
				invalidate();
				return true;
			}
			PdfRawPage page = pageAt(e1.getX(), e1.getY());
			if (page != null) {
				GalleryRect g = embeddedGalleryAt(page, e1.getX() + offX(page), e1.getY() + offY());
				if (g != null) {
					g.onFling(offX(page), offY(), e1, e2, velocityX, velocityY);
					invalidate();
					return true;
				}
			}
			mScrollInProgress = false;
			mAutoScrollInProgress = true;
			// The velocity is negated because the scroll moves opposite to the finger. The fling
			// is bounded to 0..max scroll on both axes.
			mScroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, maxScrollX(), 0, maxScrollY());
			postInvalidateOnAnimation();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			PdfReaderActivity act = PdfReaderActivity.get();
			// The activity may take the long press; otherwise it triggers interactive object
			// detection on the page under the finger.
			if (act != null && act.pdfViewLongPressOverride(PdfView.this)) {
				return;
			}
			PdfRawPage page = pageAt(e.getX(), e.getY());
			if (page != null) {
				detectInteractiveObjects(page);
			}
		}
	}

	protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mScaling = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each scale step zooms around the pinch focus with the zoom unlocked. onScaleEnd
			// locks it again at the reached value.
			zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaling = false;
			applyZoom(mZoom, true);
			invalidate();
		}
	}
}
