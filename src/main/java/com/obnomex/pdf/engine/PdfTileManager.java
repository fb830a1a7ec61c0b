package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Renders and keeps the bitmaps ("tiles") the reader draws: a small thumb per page, a fit tile per
 * page (the whole page at the size it is fitted to on screen), a large tile per page (the visible
 * part of a zoomed page at full resolution) and decoded gallery images. Rendering runs on one
 * background thread; the newest request is rendered first. Listeners hear about finished tiles on
 * that thread.
 * <p>
 * Thumbs are also kept as PNG files in the "cache" directory ("&lt;raw page index&gt;.thumb",
 * the name page-by-page documents deliver their thumbs under), so they are decoded, not rendered,
 * on the next opening.
 */
public class PdfTileManager {

	public static final int TYPE_THUMB = 0;
	public static final int TYPE_FIT_PAGE = 1;
	public static final int TYPE_LARGE = 2;
	public static final int TYPE_GALLERY = 3;

	protected static final String THUMBS_CACHE_DIR = "cache";
	protected static final String THUMB_FILE_FORMAT = "%1$d.thumb";
	protected static final int BYTES_PER_PIXEL = 4;

	protected File mPdfDir;
	protected File mThumbsCacheDir;
	/**
	 * The document the tiles belong to. The manager outlives the reader activity; when another
	 * document is opened its tiles are dropped.
	 */
	protected PdfLib mLib;
	protected final int mMaxAllTilesBytes;
	protected final int mMaxSingleTileBytes;

	protected final SparseArray<Tile> mThumbs = new SparseArray<Tile>();
	protected final SparseArray<Tile> mFitTiles = new SparseArray<Tile>();
	protected final SparseArray<Tile> mLargeTiles = new SparseArray<Tile>();
	protected final HashMap<String, Tile> mGalleryTiles = new HashMap<String, Tile>();
	/**
	 * Non-thumb tiles in order of last use, oldest first; their bitmaps are dropped first when the
	 * memory limit is exceeded.
	 */
	protected final LinkedHashMap<Tile, Boolean> mLru = new LinkedHashMap<Tile, Boolean>(64, 0.75f, true);

	protected final LinkedBlockingDeque<Runnable> mJobs = new LinkedBlockingDeque<Runnable>();
	protected final Thread mWorker;

	public PdfTileManager(File pdfDir, int maxAllTilesSizeBytes, int maxSingleTileSizeBytes) {
		mPdfDir = pdfDir;
		mThumbsCacheDir = new File(pdfDir, THUMBS_CACHE_DIR);
		mMaxAllTilesBytes = maxAllTilesSizeBytes;
		mMaxSingleTileBytes = maxSingleTileSizeBytes;
		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				for (;;) {
					try {
						mJobs.takeFirst().run();
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						// a failing job must not stop the renderer
					}
				}
			}
		}, "PdfTileRenderer");
		mWorker.setDaemon(true);
		mWorker.start();
	}

	public File getPdfDir() {
		return mPdfDir;
	}

	/**
	 * Drops all tiles when the reader's document changed since the last request.
	 */
	protected synchronized void checkDocument() {
		PdfLib lib = PdfReaderActivity.getLib();
		if (lib == null || lib == mLib) {
			return;
		}
		if (mLib != null) {
			clear();
		}
		mLib = lib;
		if (lib.getPdfDir() != null) {
			mPdfDir = lib.getPdfDir();
			mThumbsCacheDir = new File(mPdfDir, THUMBS_CACHE_DIR);
		}
	}

	public int getMaxSingleTileBytes() {
		return mMaxSingleTileBytes;
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Thumb of a page, sized to the reader's thumb dimensions. Returns the tile at once (its bitmap
	 * is null until rendered); the listener hears when it is rendered.
	 */
	public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener) {
		checkDocument();
		Tile tile;
		synchronized (this) {
			tile = mThumbs.get(rawPageIdx);
			if (tile == null) {
				tile = new Tile(TYPE_THUMB, rawPageIdx);
				mThumbs.put(rawPageIdx, tile);
			}
		}
		addListener(tile, listener);
		if (tile.needsRender()) {
			int[] size = thumbSize(rawPageIdx);
			if (size != null) {
				tile.setTarget(size[0], size[1], new Rect(0, 0, size[0], size[1]));
				queue(tile, true);
			}
		}
		return tile;
	}

	/**
	 * Renders every page's thumb in the background, after the requests already waiting.
	 */
	public void requestPreRenderAllThumbs() {
		checkDocument();
		PdfLib lib = PdfReaderActivity.getLib();
		if (lib == null) {
			return;
		}
		for (int i = 0; i < lib.getPageCount(); i++) {
			Tile tile;
			synchronized (this) {
				tile = mThumbs.get(i);
				if (tile == null) {
					tile = new Tile(TYPE_THUMB, i);
					mThumbs.put(i, tile);
				}
			}
			if (tile.needsRender()) {
				int[] size = thumbSize(i);
				if (size != null) {
					tile.setTarget(size[0], size[1], new Rect(0, 0, size[0], size[1]));
					queue(tile, false);
				}
			}
		}
	}

	/**
	 * The whole page at width x height. While fast scrolling nothing new is rendered. A tile
	 * rendered at another size is returned as it is while the new size renders.
	 */
	public Tile requestFitPageTile(int rawPageIdx, boolean fastScroll, boolean isFeatureTextResource, int width, int height,
								   PdfTileListener listener) {
		checkDocument();
		Tile tile;
		synchronized (this) {
			tile = mFitTiles.get(rawPageIdx);
			if (tile == null) {
				tile = new Tile(TYPE_FIT_PAGE, rawPageIdx);
				mFitTiles.put(rawPageIdx, tile);
			}
			mLru.put(tile, Boolean.TRUE);
		}
		addListener(tile, listener);
		if (width > 0 && height > 0 && !fastScroll) {
			// a fit tile larger than the single tile limit is rendered smaller
			double bytes = (double) width * height * BYTES_PER_PIXEL;
			if (bytes > mMaxSingleTileBytes) {
				double s = Math.sqrt(mMaxSingleTileBytes / bytes);
				width = Math.max(1, (int) (width * s));
				height = Math.max(1, (int) (height * s));
			}
			if (!tile.isRenderedAt(width, height) && !tile.isPending() && tile.mayRetry()) {
				tile.setTarget(width, height, new Rect(0, 0, width, height));
				queue(tile, true);
			}
		}
		return tile;
	}

	/**
	 * The tile for the zoomed page of zoomWidth x zoomHeight. It renders only what
	 * {@link Tile#setupRenderRectForRequired(Rect)} and {@link #requestReRender(Tile)} ask for. When
	 * the zoom changes the tile forgets its old content.
	 */
	public Tile requestLargePageTile(int rawPageIdx, boolean fastScroll, boolean isFeatureTextResource, int zoomWidth,
									 int zoomHeight, Rect visibleRect, PdfTileListener listener) {
		checkDocument();
		Tile tile;
		synchronized (this) {
			tile = mLargeTiles.get(rawPageIdx);
			if (tile == null) {
				tile = new Tile(TYPE_LARGE, rawPageIdx);
				mLargeTiles.put(rawPageIdx, tile);
			}
			mLru.put(tile, Boolean.TRUE);
		}
		tile.setPageSize(zoomWidth, zoomHeight);
		addListener(tile, listener);
		return tile;
	}

	/**
	 * Renders the tile again for the rect set up with setupRenderRectForRequired.
	 */
	public void requestReRender(Tile tile) {
		if (!tile.isPending() && tile.mayRetry()) {
			queue(tile, true);
		}
	}

	/**
	 * A gallery image decoded to fit width x height. Returns null until it is decoded.
	 */
	public Tile requestGalleryFileTile(File file, int rawPageIdx, int width, int height, PdfTileListener listener) {
		checkDocument();
		if (file == null) {
			return null;
		}
		Tile tile;
		boolean isNew = false;
		synchronized (this) {
			tile = mGalleryTiles.get(file.getAbsolutePath());
			if (tile == null) {
				tile = new Tile(TYPE_GALLERY, rawPageIdx);
				tile.mFile = file;
				mGalleryTiles.put(file.getAbsolutePath(), tile);
				isNew = true;
			}
			mLru.put(tile, Boolean.TRUE);
		}
		if (tile.getBitmap() != null) {
			return tile;
		}
		addListener(tile, listener);
		if ((isNew || !tile.isPending()) && tile.mayRetry()) {
			tile.setTarget(width, height, new Rect(0, 0, width, height));
			queue(tile, true);
		}
		return null;
	}

	/**
	 * Renders a page fitted into width x height into an image file. For a page wider than high the
	 * width limits, else the height.
	 */
	public void requestRenderToFile(final int rawPageIdx, final int width, final int height, final File file,
									final Bitmap.CompressFormat format, final int quality, final PdfTileFileListener listener) {
		mJobs.addFirst(new Runnable() {
			@Override
			public void run() {
				File result = null;
				try {
					PdfLib lib = PdfReaderActivity.getLib();
					PdfRawPage page = lib.getPage(rawPageIdx);
					int[] size = fitInto(page.getRawWidth(), page.getRawHeight(), width, height);
					Bitmap bm = renderPage(page, size[0], size[1], new Rect(0, 0, size[0], size[1]));
					if (bm != null) {
						if (file.getParentFile() != null) {
							file.getParentFile().mkdirs();
						}
						OutputStream os = new FileOutputStream(file);
						try {
							if (bm.compress(format, quality, os)) {
								result = file;
							}
						} finally {
							os.close();
						}
					}
				} catch (Throwable t) {
					result = null;
				}
				if (listener != null) {
					listener.onPdfTileFileReady(result, rawPageIdx, result != null ? 1 : 0);
				}
			}
		});
	}

	/**
	 * Drops every queued job and the tiles' bitmaps, e.g. when the document changes.
	 */
	public synchronized void clear() {
		mJobs.clear();
		mThumbs.clear();
		mFitTiles.clear();
		mLargeTiles.clear();
		mGalleryTiles.clear();
		mLru.clear();
	}

	// ------------------------------------------------------------------ rendering

	protected void addListener(Tile tile, PdfTileListener listener) {
		if (listener == null) {
			return;
		}
		// A caller that got a usable bitmap handles it right away; only views want to hear about
		// every later render too.
		if (tile.getBitmap() == null || listener instanceof PdfView) {
			tile.addListener(listener);
		}
	}

	protected void queue(final Tile tile, boolean first) {
		synchronized (tile) {
			if (tile.mPending) {
				return;
			}
			tile.mPending = true;
		}
		Runnable job = new Runnable() {
			@Override
			public void run() {
				renderTile(tile);
			}
		};
		if (first) {
			mJobs.addFirst(job);
		} else {
			mJobs.addLast(job);
		}
	}

	/**
	 * Thumb size from the reader's dimensions: the page fitted into the (double) thumb width and the
	 * thumb height.
	 */
	protected int[] thumbSize(int rawPageIdx) {
		PdfLib lib = PdfReaderActivity.getLib();
		if (lib == null || rawPageIdx < 0 || rawPageIdx >= lib.getPageCount()) {
			return null;
		}
		PdfRawPage page = lib.getPage(rawPageIdx);
		if (page == null) {
			return null;
		}
		PdfReaderActivity act = PdfReaderActivity.get();
		int tw = act != null ? act.getPdfPageThumbWidth() : 0;
		int dtw = act != null ? act.getPdfDoublePageThumbWidth() : 0;
		int th = act != null ? act.getPdfPageThumbHeight() : 0;
		if (tw <= 0 || th <= 0) {
			tw = 150;
			th = 200;
			dtw = 300;
		}
		return fitInto(page.getRawWidth(), page.getRawHeight(), page.isSinglePage() ? tw : Math.max(dtw, tw), th);
	}

	/**
	 * Largest size of the raw aspect inside maxW x maxH, at least 1 x 1. E.g. 595x842 in 150x200
	 * gives 141x200.
	 */
	protected static int[] fitInto(int rawW, int rawH, int maxW, int maxH) {
		if (rawW <= 0 || rawH <= 0) {
			return new int[]{Math.max(1, maxW), Math.max(1, maxH)};
		}
		int w = maxW;
		int h = (int) ((long) rawH * maxW / rawW);
		if (h > maxH) {
			h = maxH;
			w = (int) ((long) rawW * maxH / rawH);
		}
		return new int[]{Math.max(1, w), Math.max(1, h)};
	}

	/**
	 * Renders the part rect of the page scaled to pageW x pageH; null when the page cannot be
	 * rendered (e.g. its page-by-page file is not downloaded yet).
	 */
	protected Bitmap renderPage(PdfRawPage page, int pageW, int pageH, Rect rect) {
		if (page == null || rect.width() <= 0 || rect.height() <= 0) {
			return null;
		}
		PdfLib lib = page.getPdfLib();
		if (lib == null) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		if (!lib.render(page.getIdx(), bm, pageW, pageH, rect.left, rect.top, rect.width(), rect.height())) {
			return null;
		}
		return bm;
	}

	protected void renderTile(Tile tile) {
		int pageW, pageH;
		Rect rect;
		synchronized (tile) {
			pageW = tile.mTargetPageW;
			pageH = tile.mTargetPageH;
			rect = new Rect(tile.mTargetRect);
		}
		Bitmap bm = null;
		try {
			if (tile.mType == TYPE_GALLERY) {
				bm = decodeFitting(tile.mFile, pageW, pageH);
				if (bm != null) {
					pageW = bm.getWidth();
					pageH = bm.getHeight();
					rect.set(0, 0, pageW, pageH);
				}
			} else {
				PdfLib lib = PdfReaderActivity.getLib();
				PdfRawPage page = lib != null && tile.mRawPageIdx < lib.getPageCount() ? lib.getPage(tile.mRawPageIdx) : null;
				if (tile.mType == TYPE_THUMB) {
					bm = loadCachedThumb(tile.mRawPageIdx);
					if (bm != null) {
						pageW = bm.getWidth();
						pageH = bm.getHeight();
						rect.set(0, 0, pageW, pageH);
					} else {
						bm = renderPage(page, pageW, pageH, rect);
						if (bm != null) {
							saveCachedThumb(tile.mRawPageIdx, bm);
						}
					}
				} else {
					bm = renderPage(page, pageW, pageH, rect);
				}
			}
		} catch (Throwable t) {
			bm = null;
		}

		boolean again;
		synchronized (tile) {
			tile.mPending = false;
			if (bm != null) {
				tile.mBitmap = bm;
				tile.mRenderedPageW = pageW;
				tile.mRenderedPageH = pageH;
				tile.mRenderedRect.set(rect);
				tile.mInBitmapRect.set(0, 0, bm.getWidth(), bm.getHeight());
				tile.mRendered = true;
				tile.mFailed = false;
			} else {
				tile.mFailed = true;
			}
			// the target moved while rendering (zoom or scroll): render the new one
			again = bm != null && tile.mType == TYPE_LARGE
					&& (tile.mTargetPageW != pageW || tile.mTargetPageH != pageH || !tile.mTargetRect.equals(rect));
		}
		if (bm != null) {
			trimMemory(tile);
			tile.notifyListeners();
		}
		if (again) {
			queue(tile, true);
		}
	}

	protected File thumbCacheFile(int rawPageIdx) {
		return new File(mThumbsCacheDir, String.format(THUMB_FILE_FORMAT, rawPageIdx));
	}

	protected Bitmap loadCachedThumb(int rawPageIdx) {
		File f = thumbCacheFile(rawPageIdx);
		PdfLib lib = PdfReaderActivity.getLib();
		if (!f.isFile() && lib instanceof PPDCore) {
			// a page-by-page issue delivers its thumbs as "Page_<page number>.png"; the page check
			// moves them into the cache, which may not have happened yet
			f = new File(mPdfDir, "Page_" + ((PPDCore) lib).getPPDPageNo(rawPageIdx) + ".png");
		}
		if (!f.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	protected void saveCachedThumb(int rawPageIdx, Bitmap bm) {
		try {
			mThumbsCacheDir.mkdirs();
			OutputStream os = new FileOutputStream(thumbCacheFile(rawPageIdx));
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			} finally {
				os.close();
			}
		} catch (Throwable t) {
			// the thumb is rendered again next time
		}
	}

	/**
	 * Decodes an image subsampled so it is not much larger than maxW x maxH.
	 */
	protected static Bitmap decodeFitting(File f, int maxW, int maxH) {
		if (f == null || !f.isFile()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int sample = 1;
		if (maxW > 0 && maxH > 0) {
			while (o.outWidth / (sample * 2) >= maxW && o.outHeight / (sample * 2) >= maxH) {
				sample *= 2;
			}
		}
		BitmapFactory.Options d = new BitmapFactory.Options();
		d.inSampleSize = sample;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), d);
	}

	/**
	 * Drops the bitmaps of the least recently used tiles until all tiles fit the memory limit.
	 * Thumbs and the tile just rendered are kept.
	 */
	protected synchronized void trimMemory(Tile keep) {
		long used = 0;
		for (int i = 0; i < mThumbs.size(); i++) {
			used += mThumbs.valueAt(i).getByteCount();
		}
		for (Tile t : mLru.keySet()) {
			used += t.getByteCount();
		}
		if (used <= mMaxAllTilesBytes) {
			return;
		}
		Iterator<Tile> it = new ArrayList<Tile>(mLru.keySet()).iterator();
		while (it.hasNext() && used > mMaxAllTilesBytes) {
			Tile t = it.next();
			if (t == keep || t.isPending()) {
				continue;
			}
			used -= t.getByteCount();
			t.drop();
		}
	}

	// ------------------------------------------------------------------ tile

	/**
	 * One rendered bitmap and the part of the page (at the page size it was rendered for) it shows.
	 */
	public class Tile {
		protected final int mType;
		protected final int mRawPageIdx;
		protected File mFile;

		/* what the next render produces */
		protected int mTargetPageW, mTargetPageH;
		protected final Rect mTargetRect = new Rect();

		/* what the bitmap holds */
		protected volatile Bitmap mBitmap;
		protected int mRenderedPageW, mRenderedPageH;
		protected final Rect mRenderedRect = new Rect();
		protected final Rect mInBitmapRect = new Rect();

		protected volatile boolean mRendered = false;
		protected volatile boolean mPending = false;
		protected volatile boolean mFailed = false;

		protected final List<PdfTileListener> mListeners = new ArrayList<PdfTileListener>();

		protected Tile(int type, int rawPageIdx) {
			mType = type;
			mRawPageIdx = rawPageIdx;
		}

		public int getType() {
			return mType;
		}

		public int getRawPageIdx() {
			return mRawPageIdx;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		/**
		 * The part of the page (in the coordinates of the page size the tile was rendered for) the
		 * bitmap shows. Empty before the first render.
		 */
		public Rect getRenderedRect() {
			return mRenderedRect;
		}

		/**
		 * The bitmap's own rect, the source rect for drawing it.
		 */
		public Rect getInBitmapRect() {
			return mInBitmapRect;
		}

		public boolean isRendered() {
			return mRendered;
		}

		public boolean isPending() {
			return mPending;
		}

		/**
		 * True for thumbs and fit tiles, which always hold the whole page.
		 */
		public boolean isFullPage() {
			return mType == TYPE_THUMB || mType == TYPE_FIT_PAGE;
		}

		/**
		 * The bitmap is complete for r: rendered, no newer render pending, and r lies in it.
		 */
		public synchronized boolean coversRequiredRect(Rect r) {
			return mRendered && !mPending && mBitmap != null && mRenderedRect.contains(r);
		}

		/**
		 * Sets the part to render next: the required rect with as much around it as the single tile
		 * limit allows (up to twice its size in each direction), inside the page.
		 */
		public synchronized void setupRenderRectForRequired(Rect required) {
			int pageW = mTargetPageW, pageH = mTargetPageH;
			if (pageW <= 0 || pageH <= 0) {
				return;
			}
			Rect req = new Rect(required);
			if (!req.intersect(0, 0, pageW, pageH)) {
				return;
			}
			int w = Math.min(pageW, req.width() * 2);
			int h = Math.min(pageH, req.height() * 2);
			double bytes = (double) w * h * BYTES_PER_PIXEL;
			if (bytes > mMaxSingleTileBytes) {
				double s = Math.sqrt(mMaxSingleTileBytes / bytes);
				w = Math.max(1, (int) (w * s));
				h = Math.max(1, (int) (h * s));
			}
			int left = req.centerX() - w / 2;
			int top = req.centerY() - h / 2;
			left = Math.max(0, Math.min(left, pageW - w));
			top = Math.max(0, Math.min(top, pageH - h));
			mTargetRect.set(left, top, left + w, top + h);
		}

		public void draw(Canvas canvas, Rect dst, Paint paint) {
			Bitmap bm = mBitmap;
			if (bm == null || bm.isRecycled()) {
				return;
			}
			canvas.drawBitmap(bm, mInBitmapRect, dst, paint);
		}

		protected synchronized void setTarget(int pageW, int pageH, Rect rect) {
			mTargetPageW = pageW;
			mTargetPageH = pageH;
			mTargetRect.set(rect);
		}

		/**
		 * A new zoomed page size: the old content no longer fits and is dropped.
		 */
		protected synchronized void setPageSize(int pageW, int pageH) {
			if (mTargetPageW == pageW && mTargetPageH == pageH) {
				return;
			}
			mTargetPageW = pageW;
			mTargetPageH = pageH;
			mTargetRect.setEmpty();
			mBitmap = null;
			mRendered = false;
			mFailed = false;
			mRenderedRect.setEmpty();
			mInBitmapRect.setEmpty();
		}

		protected synchronized boolean isRenderedAt(int pageW, int pageH) {
			return mRendered && mRenderedPageW == pageW && mRenderedPageH == pageH;
		}

		protected synchronized boolean needsRender() {
			return !mRendered && !mPending && mayRetry();
		}

		/**
		 * A failed render is tried again only for a page-by-page page that became ready since.
		 */
		protected boolean mayRetry() {
			if (!mFailed) {
				return true;
			}
			if (mType == TYPE_GALLERY) {
				return false;
			}
			PdfLib lib = PdfReaderActivity.getLib();
			return lib instanceof PPDCore && ((PPDCore) lib).isPageReady(mRawPageIdx);
		}

		protected long getByteCount() {
			Bitmap bm = mBitmap;
			return bm == null ? 0 : (long) bm.getWidth() * bm.getHeight() * BYTES_PER_PIXEL;
		}

		protected synchronized void drop() {
			mBitmap = null;
			mRendered = false;
			mRenderedRect.setEmpty();
			mInBitmapRect.setEmpty();
			mRenderedPageW = mRenderedPageH = 0;
		}

		protected void addListener(PdfTileListener l) {
			synchronized (mListeners) {
				if (!mListeners.contains(l)) {
					mListeners.add(l);
				}
			}
		}

		/**
		 * Each listener hears once per request.
		 */
		protected void notifyListeners() {
			List<PdfTileListener> copy;
			synchronized (mListeners) {
				copy = new ArrayList<PdfTileListener>(mListeners);
				mListeners.clear();
			}
			for (PdfTileListener l : copy) {
				try {
					l.onTileAvailable(this, isFullPage());
				} catch (Throwable t) {
					// one listener must not keep the others from hearing
				}
			}
		}

		@Override
		public String toString() {
			return "Tile [type=" + mType + ", page=" + mRawPageIdx + ", rendered=" + mRenderedRect + " of " + mRenderedPageW + "x"
					+ mRenderedPageH + "]";
		}
	}
}
