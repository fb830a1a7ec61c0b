/*
 * Shows a PDF as a swipeable pager of page fragments. It loads the document library in a
 * background task, then builds the list of view pages for the current orientation: one raw page
 * per view page in portrait, and neighbouring single pages paired into spreads in landscape. The
 * library, media, tile manager, search controller and bookmarks live in static fields, so a
 * recreated activity reuses them when the file path matches. The adapter's setPrimaryItem updates
 * the current page indexes and triggers the overlay, last-read, PPD download, media and soft-input
 * hooks. Bookmarks go either to the cloud manager or to local document bookmarks, whose thumbnails
 * are rendered to files through the tile manager.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.bookmarks.DocBookmarksDisabled;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Main reader activity, activity specifics are controllable via the various override functions.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver {

	public static final String TAG 							= "PdfReaderActivity";

	public static final int CUT_MODE_BTN_CANCEL 			= 0;
	public static final int CUT_MODE_BTN_BOOKMARK 			= 1;
	public static final int CUT_MODE_BTN_SHARE 				= 2;

	/**
	 * Last created instance, returned by get(). Set in onCreate; onDestroy clears it only when no
	 * load task is pending.
	 */
	private static PdfReaderActivity mInstance;

	protected ViewPager mPager;
	protected PdfPagerAdapter mAdapter;

	private boolean mIsPortrait 							= true;
	private boolean mIsLoaded 								= false;
	/**
	 * State handed to onRestoreInstanceState before loading finished. fireOnPdfLoadingFinished
	 * replays it once and then sets it back to null.
	 */
	private Bundle mStateToRestoreOnLoadingFinished 		= null;

	/**
	 * View pages backing the pager, one per pager position. Rebuilt on every load finish and
	 * changed in place by insertPage and removePage.
	 */
	protected List<PdfViewPage> mPages;
	/**
	 * Static, so an activity recreated for the same file skips loading. onCreate closes it when
	 * the path differs, and exit nulls it.
	 */
	protected static PdfLib mPdfLib;
	protected static PdfMedia mPdfMedia;
	/**
	 * Created the first time loading finishes and kept for later activities, so its memory limits
	 * are the ones computed at that moment.
	 */
	protected static PdfTileManager mTileManager;
	protected static PdfTextSearchController mTextSearchController;
	protected static DocBookmarks mDocBookmarks;

	protected TextImageRenderer mPhotoDescriptionImageRenderer;
	protected Bitmap mMediaCloseBtnBitmap;
	protected Bitmap[] mMediaIndicatorDots;

	/**
	 * Thumbnail and bookmark sizes come from dimension resources in onCreate and are widened there
	 * to the minimum single-page width.
	 */
	protected int mPdfSinglePageThumbMinPixelWidth;
	protected int mPdfPageThumbWidth;
	protected int mPdfPageDoubleThumbWidth;
	protected int mPdfPageThumbHeight;

	protected int mPdfPageBookmarkWidth;
	protected int mPdfPageDoubleBookmarkWidth;
	protected int mPdfPageBookmarkbHeight;

	protected PPDProgressController mPPDProgressController;
	protected PdfOverlayController mOverlayController;
	protected PdfMediaGestureTracker mPdfMediaGestureTracker;

	/**
	 * Read from resources. When false, showOverlay and hideOverlay do nothing and back skips the
	 * overlay.
	 */
	protected boolean mOverlayToggleEnabled = true;
	/**
	 * Makes trackOpeningIssue report at most one opening per activity instance, and only after a
	 * successful report.
	 */
	protected boolean mOpeningIssueTracked = false;
	protected SetBookmarkTask mCurrSetBookmarkTask = null;
	/**
	 * Non-null while the load AsyncTask runs. onDestroy checks it before clearing the instance and
	 * saving interactive objects.
	 */
	protected PdfLoadTask mPdfLoadingTask = null;
	private boolean mIsRetinaScreen = false;
	private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	/**
	 * Filled by the insets listener that updateSoftInputMode installs for crossword pages; stays
	 * null until that listener runs.
	 */
	protected WindowInsetsCompat mCurrentWindowInsets;

	protected boolean determineIsPortrait() {
	 return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public PdfOverlayController getOverlayController(){
			return mOverlayController;
	}

	/**
	 * Upper limit of the memory used by all tiles: half of the max heap,
	 * but at least 24 MB and at least 32 bytes per screen pixel.
	 */
	protected int getMaxAllTilesSizeBytes(){
		// maxMemory returns a long, so it is clamped before halving to keep the int cast in range.
		// Example: a 512 MiB heap gives 268435456. A 1080x1920 screen gives 2073600*32 = 66355200.
		// The result is max(24000000, max(66355200, 268435456)) = 268435456.
		long lim = Runtime.getRuntime().maxMemory();
		if(lim > Integer.MAX_VALUE){
			lim = Integer.MAX_VALUE;
		}
		int maxAllTilesSize =  (int) (lim >> 1);
		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Side effect read by useRetinaRMicons. The flag is only ever set to true here, never
		// cleared.
		if (metrics.density > 1.6f){
			mIsRetinaScreen = true;
		}
		return Math.max( 24000000, Math.max(metrics.widthPixels *  metrics.heightPixels * 32, maxAllTilesSize));
	}

	public boolean useRetinaRMicons(){
	 // Also checks the current density, so the answer is right even before getMaxAllTilesSizeBytes
	 // has run.
	 return mIsRetinaScreen || getResources().getDisplayMetrics().density > 1.6f;
	}

	protected int getMaxSingleTileSizeBytes(){
		// A third of the all-tiles budget, capped by PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB
		// shifted into bytes and by 1 << 26 = 67108864. Example: a budget of 268435456 gives
		// 89478485, which is then cut to at most 67108864.
		int max = getMaxAllTilesSizeBytes() / 3;
		//64MB Byte Buffer size limit
		return Math.min(max, Math.min(PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20, 1 << 26));
	}

	public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int pageIdx){
		// Null when the document has no media or the load has not set it yet.
		if (mPdfMedia == null)
			return null;
		return mPdfMedia.getMediaForPage(pageIdx);
	}

	/**
	 * Walks the raw pages with mapIndex carrying the next logical index. With the 50-zoom option
	 * every raw page stays single. Otherwise page 0 and the last raw page never start a pair, and
	 * an inner single page is joined with the next page when that one is single; k++ then skips
	 * the partner. Example with six single pages: [0], [1,2], [3,4], [5]. With five: [0], [1,2],
	 * [3,4], so the last page can still be the second half of a pair.
	 */
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib){
		int mapIndex = 0, k; 
		List<PdfViewPage> newPages = new ArrayList<PdfViewPage>();
		for (k = 0; k < lib.getPageCount(); k++){
			PdfRawPage rawPage = lib.getPage(k);
			PdfViewPage vpage;
			if (getPdfLandscape50Zoom() == true)
				vpage = new PdfViewPage(rawPage, mapIndex);
			else if (!rawPage.isDoublePage() && k != 0 && k != lib.getPageCount()-1){
				if (k >= lib.getPageCount() -1)
					continue;
				PdfRawPage rawPage2 = lib.getPage(k+1);
				// A following page that is not single leaves the current page alone in its own
				// view page.
				if (rawPage2.isSinglePage()){
					vpage = new PdfViewPage(rawPage, rawPage2, mapIndex);
					newPages.add(vpage);
					mapIndex = vpage.getNextLogicalPageIdx();
					k++;
					continue;
				}
				vpage = new PdfViewPage(rawPage, mapIndex);
			}
			else
				vpage = new PdfViewPage(rawPage, mapIndex);
			newPages.add(vpage);
			mapIndex = vpage.getNextLogicalPageIdx();
		}
		return newPages;
	}

	/**
	 * Portrait keeps one view page per raw page, in raw order, each starting at the logical index
	 * where the previous one ended.
	 */
	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib){
		int mapIndex = 0, k;
		List<PdfViewPage> newPages = new ArrayList<PdfViewPage>();
		for (k = 0; k < lib.getPageCount(); k++){ 
			PdfViewPage p = new PdfViewPage(lib.getPage(k), mapIndex);
			newPages.add(p);
			mapIndex = p.getNextLogicalPageIdx();
		}
		return newPages;
	}

	//cut * draw image funcs//
	public int getPdfPageThumbWidth(){
		return mPdfPageThumbWidth; 
	}

	public int getPdfDoublePageThumbWidth(){
		return mPdfPageDoubleThumbWidth;
	}

	public int getPdfPageThumbHeight(){
		return mPdfPageThumbHeight;
	}

	public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem item) {
		if (mPhotoDescriptionImageRenderer == null)
			mPhotoDescriptionImageRenderer = TextImageRenderer.withLayout(R.layout.pdf_photo_description).create();
		return mPhotoDescriptionImageRenderer;
	}

	public Bitmap[] getMediaIndicatorDotsBitmaps(PdfMedia.PdfMediaItem item){
		if (mMediaIndicatorDots == null){
			mMediaIndicatorDots = new Bitmap[2];
			mMediaIndicatorDots[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
			mMediaIndicatorDots[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
		}
		return mMediaIndicatorDots;
	}

	public Bitmap getMediaCloseBtnBitmap(PdfMedia.PdfMediaItem item){
		if (mMediaCloseBtnBitmap == null){
			mMediaCloseBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);
		}
		return mMediaCloseBtnBitmap;
	}

	public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF r, float alpha){
		
	}
	
	///Lib access helper methods//
	public PdfViewPage getCurrentViewPage(){
		// currentPosition is -1 until the adapter sees its first primary item, so this returns
		// null before that.
		if (mAdapter != null && mAdapter.currentPosition >= 0 && mAdapter.currentPosition < mPages.size()){
			return mPages.get(mAdapter.currentPosition);
		}
		return null;
	}
	public WindowInsetsCompat getCurrentWindowInsets(){
		return mCurrentWindowInsets;
	}

	public int getViewablePageCount(){
		return mPages.size();
	}

	public PdfViewPage getViewPage(int pos){
		// Returns null while pages are not built or when pos is past the end.
		return (mPages!= null && pos < mPages.size()) ? mPages.get(pos) : null;
	}

	public PdfRawPage[] getAllPdfRawPages(){
		return mPdfLib.getAllPages();
	}

	public boolean isPortrait() {
		return mIsPortrait;
	}
	
	/**
	 * Finds the first non-custom view page that contains the requested logical index and moves the
	 * pager there. It sets the current index fields first, so they are right before setPrimaryItem
	 * runs. A one-element request matches the index alone or as either half of a spread. A
	 * two-element request searches by idx[1] only. Example with pages [0], [1,2], [3,4]: {2}
	 * selects position 1, and {3,4} looks for 4 and selects position 2.
	 */
	public boolean selectLogicalPageIdx(int[] idx, boolean smooth){
		if (mPages == null)
			return false;
		if (idx.length == 1){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage())
					continue;
				int[] logicalPages = pg.getLogicalPageIdx();
				if (logicalPages.length == 1 && logicalPages[0] == idx[0]){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
				else if (logicalPages.length == 2 && (logicalPages[0] == idx[0] || logicalPages[1] == idx[0])){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
			return false;
		}
		if (idx.length == 2){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage())
					continue;
				int[] logicalPages = pg.getLogicalPageIdx();
				if (logicalPages.length == 1 && logicalPages[0] == idx[1]){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
				else if (logicalPages.length == 2 && (logicalPages[0] == idx[1] || logicalPages[1] == idx[1])){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
			return false;
		}
		// Reached only for lengths other than 1 and 2. It matches custom pages only, and only by
		// exact array equality with their logical index array.
		if (idx[0] == -1000){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage() && Arrays.equals(idx, pg.getLogicalPageIdx())){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same search as selectLogicalPageIdx, but compared against each view page's raw index array
	 * instead of its logical one.
	 */
	public boolean selectRawPageIdx(int[] idx, boolean smooth){
		if (mPages == null)
			return false;
		if (idx.length == 1){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage())
					continue;
				int[] thePage = pg.getRawPageIdx();
				if (thePage.length == 1 && thePage[0] == idx[0]){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
				else if (thePage.length == 2 && (thePage[0] == idx[0] || thePage[1] == idx[0])){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
			return false;
		}
		if (idx.length == 2){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage())
					continue;
				int[] thePage = pg.getRawPageIdx();
				if (thePage.length == 1 && thePage[0] == idx[1]){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
				else if (thePage.length == 2 && (thePage[0] == idx[1] || thePage[1] == idx[1])){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
			return false;
		}
		if (idx[0] == -1000){
			for (int k = 0; k < mPages.size(); k++){
				PdfViewPage pg = mPages.get(k);
				if (pg.isCustomPage() && Arrays.equals(idx, pg.getRawPageIdx())){
					mCurrRawPagesIdx = pg.getRawPageIdx();
					mCurrLogicalPagesIdx = pg.getLogicalPageIdx();
					mCurrLogicalPagesNo = pg.getLogicalPageNo();
					mPager.setCurrentItem(k, smooth);
					return true;
				}
			}
		}
		return false;
	}

	//called when the pdf is loaded, either directly on create or after the loading task
	protected void fireOnPdfLoadingFinished(boolean success, Bundle savedInstanceState){
		// On failure the activity finishes without building pages or an adapter.
		if (!success){
			finish();
			return;
		}
		
		// mIsPortrait was fixed in onCreate, so the page layout follows the orientation at
		// creation time.
		mPages = this.mIsPortrait ?
				pdfProcessPagesForPortrait(mPdfLib) : pdfProcessPagesForLandscape(mPdfLib);
		if (mTileManager == null){
			mTileManager = new PdfTileManager(getPdfDir(), getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());
		}
		// Called before the new adapter creates any page views.
		PdfView.resetStatics();
		// The adapter restores its position only from a saved state passed here. After an
		// asynchronous load this is null.
		mAdapter = new PdfPagerAdapter(savedInstanceState);
		mPager.setAdapter(mAdapter);
		mOverlayController = initOverlay();

		mTileManager.requestPreRenderAllThumbs();

		//here we determine which page to open initially
		if (getIntent() != null){
			// Start page priority: the logical-index extra, then the raw-index extra, then raw
			// page 0. trackOpeningIssue then reads the current raw index this selection just set.
			if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")){
				selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
			}
			else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")){
				selectRawPageIdx(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
			}
			else
				selectRawPageIdx(new int[]{0}, false);
			trackOpeningIssue();
		}

		// From here on onRestoreInstanceState applies state directly. A state stashed earlier is
		// replayed now, after the intent's start page.
		mIsLoaded = true;
		if (mStateToRestoreOnLoadingFinished != null){
			onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
			mStateToRestoreOnLoadingFinished = null;
		}

		if  (mOverlayController != null )
			mOverlayController.refreshState();
		// A second refresh one second later. Any throwable is swallowed, including the one raised
		// when initOverlay returned null.
		mPager.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try{
					mOverlayController.refreshState();
				}catch(Throwable t){}
			}
		}, 1000);		
		// The subclass hook runs last, after the start page and restored state are applied.
		onPdfLoadingFinished(success);
	}


	protected void pdfLoadingStart(){
	
	}

	/**
	 * Runs on the load task's background thread. A directory combined with a PPD zip template
	 * opens a PPDCore and starts the page verify-and-download service. Otherwise a PDFCore opens
	 * the file with the per-document native memory limit. Returns null when load() fails.
	 */
	protected PdfLib pdfLoadLibInstanceForFile(File f){
		if (f.isDirectory() && getPPDZipUrlTemplate() != null) {
			PdfLib tmp = new PPDCore(f);
			if (tmp.load() == false)
				return null;
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this,getPdfFile(),getPPDAkamaiZipUrlTemplate(),getPPDZipUrlTemplate(),isSecureDownload(),true);
			return tmp;
		}
		PdfLib tmp = new PDFCore(f.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
		if (tmp.load() == false)
			return null;
		return tmp;
	}

	/**
	 * Returns false, which makes onCreate finish, when the path does not exist or anything throws.
	 * exists() also holds for a directory, as used in the PPD case.
	 */
	protected boolean firePdfLoadingStart(){
		try{
			File f = new File(getPdfFilePath());
			if (!f.exists())
				return false;

			mPdfLoadingTask = new PdfLoadTask();
			mPdfLoadingTask.execute(f);
			pdfLoadingStart();
			return true;
		}
		catch(Throwable t){
			//
		}
		return false;
	}

	public PdfLib getPdfLib(){
		return mPdfLib;
	}
	
	public PdfMedia getPdfMedia(){
		return mPdfMedia;
	}
	
	public PdfTileManager getTileManager(){
		return mTileManager;
	}

	public PdfTextSearchController getTextSearch(){
		return mTextSearchController;
	}

	//Activity lifecycle + UI mgmt//
	/* Pls see further below PRE and POST create methods to override activity */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// onCreate is final; subclasses hook in through onPdfReaderActivityPreCreate and
		// onPdfReaderActivityPostCreate. mPdfLib is static and survives recreation. A lib opened
		// for a different file path is closed here, and its shared statics are cleared.
		super.onCreate(savedInstanceState);
		mInstance = this;
		// A lib with a null path is treated as a different file and closed as well.
		if (mPdfLib != null && ((mPdfLib.getPdfFilePath() == null) || !mPdfLib.getPdfFilePath().equals(getPdfFilePath()))){
			try{
				mPdfLib.closeFile(true);
			}
			catch(Throwable t){
				t.printStackTrace();
			}
			mDocBookmarks = null;
			mPdfLib = null;
			mPdfMedia = null;
		}
			
		// Resets the flags so a restore arriving before the new load finishes is stashed instead
		// of applied.
		mIsLoaded = false;
		mStateToRestoreOnLoadingFinished = null;

		//establish operating vars
		onPdfReaderActivityPreCreate(savedInstanceState);
		mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		mPdfPageBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		mPdfPageDoubleBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		mPdfPageBookmarkbHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);

		mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		// Widens thumbnails to the minimum width while keeping their aspect. Example: a 100x140
		// thumb with minimum 150 becomes 150 wide and 140*150/100 = 210 high, and the double width
		// becomes 300. The division truncates.
		if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth){
			mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
			mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleThumbWidth = mPdfSinglePageThumbMinPixelWidth << 1;
		}
		// Same widening for bookmark thumbnails, using the same minimum width.
		if (mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth){
			mPdfPageBookmarkbHeight = mPdfPageBookmarkbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageBookmarkWidth;
			mPdfPageBookmarkWidth= mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleBookmarkWidth = mPdfSinglePageThumbMinPixelWidth << 1;
		}
		mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
		
		//init UI
		mPager = setupLayoutOnCreate();
		// A layout without a pager ends the activity before anything else is set up.
		if (mPager == null){
			finish();
			return;
		}
		// The pager's own state is not saved. Position comes back through STATE_VIEW_PAGE_IDX and
		// the logical page extra instead.
		mPager.setSaveEnabled(false);
		this.mIsPortrait = determineIsPortrait();
		mPPDProgressController = initPPDProgressController();
		// The download progress bars stay hidden outside PPD mode.
		if (!isPPDMode())
			mPPDProgressController.hideProgress();

		// The two flags use distinct bits, so adding them equals OR-ing them, as
		// updateSoftInputMode does.
		if (getWindow() != null)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		//other hooks
		onPdfReaderActivityPostCreate(savedInstanceState);
		
		// A lib already open for this path skips the task and finishes loading synchronously with
		// the saved state. Otherwise the async task starts, and the activity ends if it cannot.
		if (mPdfLib == null && !firePdfLoadingStart()){
			finish(); 
			return;
		}
		if (mPdfLib != null)
			fireOnPdfLoadingFinished(true, savedInstanceState);
	}

	protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState){

	}

	protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState){

	}

	/**
	 * doInBackground writes the static media, bookmarks and search controller directly, while
	 * mPdfLib is assigned only in onPostExecute on the UI thread. Any throwable yields FALSE.
	 */
	public class PdfLoadTask extends AsyncTask<File, Void, Boolean>{
		PdfLib loadedLib = null;

		@Override
		protected Boolean doInBackground(File... params) {
			try{
				File f = params[0];
				loadedLib = pdfLoadLibInstanceForFile(f);
				if (loadedLib == null)
					return Boolean.FALSE;
				if (getPdfHasMedia()){
					// The media manager is initialised with the parent of the document directory,
					// then asked for this document's media.
					PdfMediaManager.init(loadedLib.getPdfDir().getParentFile());
					mPdfMedia = PdfMediaManager.getMedia(loadedLib.getPdfDir());
				}
				if (!C.USES_CLOUD_BOOKMARKS){
					// Local bookmarks load only while none are held. Without a prefix a disabled
					// placeholder is used. With cloud bookmarks the field is left untouched.
					if (mDocBookmarks == null && getPdfBookmarksPreffix() != null){
						initBookmarksManager();
						mDocBookmarks = BookmarksManager.get().loadDocData(getPdfBookmarksPreffix());
					}
					else if (mDocBookmarks == null)
						mDocBookmarks = new DocBookmarksDisabled();  //util class if not used
				}
				mTextSearchController = initTextSearch(loadedLib);
				return Boolean.TRUE;
			}
			catch(Throwable t){
				//
			}
			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Failure clears the statics so the next onCreate loads from scratch.
			if (result)
				mPdfLib = loadedLib;
			else{
				mDocBookmarks = null;
				mPdfLib = null;
				mPdfMedia = null;
			}
			// A null state means the adapter starts at position -1. An earlier state arrives
			// through mStateToRestoreOnLoadingFinished instead.
			fireOnPdfLoadingFinished(result, null);
			mPdfLoadingTask = null;
		}
	}

	protected void initBookmarksManager(){
		BookmarksManager.init(getBaseContext());
	}

	/**
	 * Tries the server index provider first when enabled, then local search when enabled and
	 * supported by the lib. If server search is enabled but neither source is available, the
	 * previous controller value is kept and returned.
	 */
	protected PdfTextSearchController initTextSearch(PdfLib lib){
		if (isServerTextSearchEnabled()){
			final PdfServerWordIndexSearchProvider provider = new PdfServerWordIndexSearchProvider(getPdfDir(),lib);
			if (provider.isSearchAvailable())
				mTextSearchController = new PdfTextSearchController(provider);
			else if (isLocalTextSearchEnabled() && lib.isSearchAvailable())
				mTextSearchController = new PdfTextSearchController(lib);
		}
		else if (isLocalTextSearchEnabled() && lib.isSearchAvailable())
			mTextSearchController = new PdfTextSearchController(lib);
		else
			mTextSearchController = null;
		return mTextSearchController;
	}
	
	protected PPDProgressController initPPDProgressController(){
		return new PPDProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
	}
	
	protected PdfOverlayController initOverlay(){
		return new PdfOverlayController();
	}
	public static PdfReaderActivity get(){
		return mInstance;
	}

	public static final String STATE_VIEW_PAGE_IDX = "viewPageIdx";

	public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";
	public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Can arrive while the load task is still running. In that case the state is kept and
		// replayed from fireOnPdfLoadingFinished.
		if (!mIsLoaded){
			mStateToRestoreOnLoadingFinished = savedInstanceState;
			return;
		}
		else{
			int[] logiPages = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
			if (logiPages != null)
				selectLogicalPageIdx(logiPages, false);
			// The overlay is shown after the page is selected, because showOverlay needs a current
			// raw index.
			if (savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false)){
				showOverlay();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribes to bookmark updates, which uiEvent handles while the activity is resumed.
		EV.register("evBookmarksUpdated", this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the logical page, the overlay flag and the adapter position.
		// onRestoreInstanceState and the adapter constructor read them back.
		outState.putIntArray(PdfReaderActivity.EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
		outState.putBoolean(PdfReaderActivity.EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
		
		if (mAdapter != null)
			outState.putInt(STATE_VIEW_PAGE_IDX, mAdapter.currentPosition);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The overlay gets the first chance to consume a result; unhandled results go to the base
		// class.
		if (mOverlayController != null && mOverlayController.handleOnActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Order of handling: the overlay's back, then the current fragment's back, then exit. An
		// overlay that is shown but has no controller falls through to the fragment.
		if (mOverlayToggleEnabled && isOverlayShown() ){
			if (mOverlayController != null){
				if (mOverlayController != null){
					mOverlayController.onBack();
				}
				return;
			}
		}
		if (mAdapter != null && mAdapter.currentFragment != null){
			if (mAdapter.currentFragment.onBackPressed()){
				return;
			}
		}
		
		exit();
	}

	public void layoutOverlayBack(View caller){
		if (mOverlayController!= null)
			mOverlayController.onBack();
	}
	
	public void layoutCloseReader(View v){
		exit();
	}
	
	public void layoutShowOverlay(View v) { 
		showOverlay();
	}
	
	public void layoutHideOverlay(View v) { 
		hideOverlay();
	}
	
	public void showOverlayFromClick(){
		showOverlay();
	}
	
	public void showOverlay(){
		// Needs a current raw index, set by page selection. The PPD progress bar moves into the
		// overlay when it opens.
		if  (mOverlayController != null && getCurrRawPageIdx() != null && mOverlayToggleEnabled){
			mOverlayController.show(getCurrRawPageIdx());
			if (mPPDProgressController != null)
				mPPDProgressController.onOverlayVisibilityChange(true);
		}
	}

	public void hideOverlayFromClick(){
		hideOverlay();
	}

	public void hideOverlay(){
		// The PPD progress bar moves back to the reader layout when the overlay hides.
		if  (mOverlayController != null && mOverlayToggleEnabled){
			mOverlayController.hide();
			if (mPPDProgressController != null)
				mPPDProgressController.onOverlayVisibilityChange(false);
		}
	}
	
	public boolean isOverlayShown(){
		if (mOverlayController == null)
			return false;
		return mOverlayController.isShown();
	}

	/**
	 * currentPosition stays -1 until the first setPrimaryItem unless a saved state provides it.
	 * currentFragment is the fragment last made primary.
	 */
	protected class PdfPagerAdapter extends FragmentStatePagerAdapter {
		int currentPosition = -1;
		PageFragment currentFragment;

		public PdfPagerAdapter(Bundle savedInstanceState) {
			super(getSupportFragmentManager());
			if (savedInstanceState != null){
				if (savedInstanceState.containsKey(STATE_VIEW_PAGE_IDX))
					currentPosition = savedInstanceState.getInt(STATE_VIEW_PAGE_IDX);

			}
		}
		
		@Override
		public int getCount() {
			return getViewablePageCount();
		}

		@Override
		public Fragment getItem(int pos) {
			// Custom view pages get their fragment from getCustomFragment, which returns null in
			// this class.
			PdfViewPage viewPage = mPages.get(pos);			
			if (viewPage.isCustomPage())
				return getCustomFragment(pos, viewPage);

			else
				return getFragment(pos);
		}				
		
		@Override
		public int getItemPosition(Object object) {
			// PageFragments report their position in the current mPages, so notifyDataSetChanged
			// keeps, moves or drops them. Any other object is always dropped.
			if (object instanceof PageFragment){
			    return ((PageFragment)object).getPostion(mPages);
			}else{
				return POSITION_NONE;
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			boolean posChanged = currentPosition != position;
			currentPosition = position;
			PageFragment prev = currentFragment;
			currentFragment = (PageFragment) object;
			if (object instanceof PdfViewPageFragment){
				PdfViewPageFragment pvpf = (PdfViewPageFragment) object;
				if (pvpf.getPage() != null){
					mCurrRawPagesIdx = pvpf.getPage().getRawPageIdx();
					mCurrLogicalPagesIdx = pvpf.getPage().getLogicalPageIdx();
					mCurrLogicalPagesNo = pvpf.getPage().getLogicalPageNo();
				}
				if (posChanged)
					fireOnPdfPageSelected(pvpf, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
			}
			else{
				PageFragment f = (PageFragment) object;
				if (f.getViewPage() != null){
					mCurrRawPagesIdx = f.getViewPage().getRawPageIdx();
					mCurrLogicalPagesIdx = f.getViewPage().getLogicalPageIdx();
					mCurrLogicalPagesNo = f.getViewPage().getLogicalPageNo();
				}
				if (posChanged)
					fireOnCustomPageSelected(f, position);
			}	
			if(posChanged){				
				if (prev != null){
					prev.onDeselected(currentFragment);					
				}
				if (currentFragment != null){
					currentFragment.onSelected(prev);
				}
				// With 10 view pages this fires at position 9.
				if (position >= getCount()-1){
					fireOnLastPageSelected(currentFragment);
				}
			}	
		}
	}

	private void fireOnCustomPageSelected(PageFragment f, int position){
		onCustomPageSelected(f, position);
	}

	protected void onCustomPageSelected(PageFragment f, int position){

	}

	/**
	 * A subclass can consume the last-page event. Otherwise preview mode shows its dialog on the
	 * UI thread.
	 */
	private void fireOnLastPageSelected(PageFragment f){
		if (onLastPageSelected(f))
			return;
		if (isPdfPreviewMode()){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getPreviewModeDialog().show();
				}
			});
		}
	}

	protected boolean onLastPageSelected(PageFragment f){
		return false;
	}

	private void fireOnPdfPageSelected(PdfViewPageFragment v, int position, int[] rawPageIdx,int[] pageIdx,int[] pageNo){
		// Any exception skips the remaining steps silently, so an early failure also skips
		// last-read saving, PPD requests and soft-input changes.
		try{
			v.postInvalidate(500);  //notify the PdfView to sync up
			onPdfPageSelected(v, position, rawPageIdx, pageIdx, pageNo);

			if  (mOverlayController != null)
				mOverlayController.onPdfPageChanged(rawPageIdx);

			onPdfPageCheckAutoLaunchMedia(v,position,rawPageIdx,pageIdx,pageNo);
			
			// Last-read is stored only for a non-negative issue id. The cloud gets the first raw
			// index; the local store gets the first logical index.
			if (getPdfIssueId()>= 0){
				if (C.USES_CLOUD_BOOKMARKS)
					CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), rawPageIdx[0]);
				if (C.USES_LOCAL_LAST_READ_PAGE)
					PdfReader.get().setLastReadPageIdx(getPdfIssueId(), pageIdx[0]);
			}

			//if supports PPD try verify nearby pages if all available
			if (mPdfLib != null && mPdfLib instanceof PPDCore && getCurrRawPageIdx() != null){
				PPDCore lib = (PPDCore) mPdfLib;
				int[] reqPages = new int[getCurrRawPageIdx().length * 2];
				boolean isRequestNeeded = false;
				int maxPage = -1;
				for (int k=0;k<getCurrRawPageIdx().length;k++){
					reqPages[k] = lib.getPPDPageNo(getCurrRawPageIdx()[k]);
					if (lib.isPageReady(reqPages[k]))
						reqPages[k] = -1;

					if (reqPages[k] > -1)
						isRequestNeeded = true;

					if (getCurrRawPageIdx()[k] > maxPage)
						maxPage = getCurrRawPageIdx()[k];
				}
				if (maxPage > -1){
					for (int k=getCurrRawPageIdx().length;k<getCurrRawPageIdx().length*2;k++){
						reqPages[k] = lib.getPPDPageNo(++maxPage);
						if (lib.isPageReady(reqPages[k]))
							reqPages[k] = -1;

						if (reqPages[k] > -1)
							isRequestNeeded = true;
					}
				}
				// The service is called only when at least one slot is still above -1.
				if (isRequestNeeded){
				PdfPPDService.requestDownloadCurrentPages(this,getPdfFile(),getPPDAkamaiZipUrlTemplate(),getPPDZipUrlTemplate(),isSecureDownload(),reqPages);
				}
			}
			// The keyboard mode follows whether either half of the shown page holds a crossword.
			if (hasCrosswords(v.getPage())){
				updateSoftInputMode(true);
			}
			else{
				updateSoftInputMode(false);
			}
		}
		catch(Exception e){
			//
		}
	}

	/**
	 * Opens the first HTML5 item found on any shown raw page and returns the result of that
	 * launch. Only one item is launched, even if several exist.
	 */
	protected boolean onPdfPageCheckAutoLaunchMedia(PdfViewPageFragment v, int position, int[] rawPageIdx, int[] pageIdx,int[] pageNo){
		//check if media item should be launched instantly
		for (int p=0;p<rawPageIdx.length;p++){
			List<PdfMedia.PdfMediaItem> items = v.getMediaForPage(rawPageIdx[p]);
			if (items != null){
				for (int h=0;h<items.size();h++){
					PdfMedia.PdfMediaItem item = items.get(h);
					if (item instanceof PdfMedia.PdfHtml5){
						return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) item, getPdfMedia());
					}
				}
			}
		}
		return false;
	}

	//template method
	protected void onPdfPageSelected(PdfViewPageFragment v, int position, int[] rawPageIdx,int[] pageIdx,int[] pageNo){
	}

	protected PdfViewPageFragment getFragment(int position) {
		return PdfViewPageFragment.createForPosition(position);
	}
		
	//template method
	protected PageFragment getCustomFragment(int position, PdfViewPage p){
		return null;
	}

	public static PdfLib getLib(){
		return mPdfLib;
	}

	@Override
	public void exit(){
		try {
			if (mPdfLib != null)
				mPdfLib.closeFile(true);
			
			mDocBookmarks = null;
			if (C.USES_CLOUD_BOOKMARKS) {
				CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), this.getCurrRawPageIdx()[0]);
				CloudBookmarksManager.get().shutdown();
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		mPdfLib = null;
		mPdfMedia = null;
		PdfReaderActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when no load task is pending. If the document was closed, as after exit,
		// interactive objects are saved and the process exits when saving returns false. Otherwise
		// the edited cell is cleared.
		if (mPdfLoadingTask == null){
			mInstance = null;
			try {
				if (mPdfLib == null){
					if(!InteractiveObjectsManager.get().saveOnExit()){
						System.exit(0);
					}
				}
				else
					InteractiveObjectsManager.get().markEditedCell(null,null);
			}
			catch(Throwable t){

			}
		}

		try{
			// The fullscreen gallery cache is released on every destroy, whether or not a load is
			// pending; errors are ignored.
			GalleryRect g = GalleryRect.getCurrActiveFullscreenGallery();
			if (g != null)
				g.destroyCache();
		}
		catch(Throwable t){
		//
		}
	}


	/**
	 * Remembers the current logical page so notifyPagesDataChanged can return to it. Callers must
	 * call that method after changing pages.
	 */
	public void removePage(PdfViewPage page){
		savedLogicalPageIdx = getCurrLogicalPageIdx();
		mPages.remove(page);
	}
	public void removePage(int idx){
		savedLogicalPageIdx = getCurrLogicalPageIdx();
		// Index 0 and indexes past the end are ignored.
		if (idx > 0 && idx < mPages.size()){
			mPages.remove(idx);
		}
	}
	
	/**
	 * startUpdate pairs with the finishUpdate in notifyPagesDataChanged. It is called even when
	 * the position is past the end and false is returned. A position equal to the size appends.
	 */
	public boolean insertPage(int position, PdfViewPage page){
		savedLogicalPageIdx = getCurrLogicalPageIdx();
		mAdapter.startUpdate(mPager);
		if (position <= mPages.size()){
			mPages.add(position, page);
			return true;
		}
		return false;
	}

	/**
	 * Ends the adapter update, rebuilds fragment positions through getItemPosition, then reselects
	 * the page remembered before the change.
	 */
	public void notifyPagesDataChanged(){
		if (mAdapter == null)
			return;
		mAdapter.finishUpdate(mPager);
		mAdapter.notifyDataSetChanged();
		if (savedLogicalPageIdx != null)
			selectLogicalPageIdx(savedLogicalPageIdx, false);
	}

	//logical page idx remembered before the pages list is changed
	int[] savedLogicalPageIdx;

	protected void onPdfLoadingFinished(boolean b) {
		
	}

	
	protected ViewPager setupLayoutOnCreate(){
		setContentView(R.layout.pdf_reader_activity);
		return (ViewPager) this.findViewById(R.id.pdfViewPager);
	}

	//Menu functions for doc bookmarks//
	public DocBookmarks getBookmarks(){
		return mDocBookmarks;
	}

	/**
	 * pageIdx holds raw page indexes. The cloud path sets one bookmark per index. The local path
	 * shows a blocking progress that SetBookmarkTask hides when its renders finish.
	 */
	public void setBookmark(int[] pageIdx){
		if (C.USES_CLOUD_BOOKMARKS){
			for (int k = 0; k < pageIdx.length; k++){
				CloudBookmarksManager.get().setBookmark(getPdfIssueId(),getPdfGroupId(),getPdfReleaseDate(),pageIdx[k]);
			}
		}
		else if (mDocBookmarks == null)
			return;
		else {
			showBlockingProgress(R.string.pinboardSetTask);
			mCurrSetBookmarkTask = new SetBookmarkTask(pageIdx, mDocBookmarks);
		}
	}

	/**
	 * Runs the bitmap bookmark on a background task that shows and hides its own progress.
	 */
	public void setBookmark(PdfRawPage rawPage, Bitmap bitmap){
			SetBookmarkBitmapTask task = new SetBookmarkBitmapTask(bitmap,rawPage);
			task.execute((Void)null);
	}

	/**
	 * Local removal clears every logical index of each raw page, whereas cloud removal uses the
	 * raw index. Either way the hook runs and the overlay refreshes on the UI thread.
	 */
	protected void unsetBookmark(int[] pageIdx){
		if (C.USES_CLOUD_BOOKMARKS){
			for (int k = 0; k < pageIdx.length; k++){
				CloudBookmarksManager.get().unsetBookmark(getPdfIssueId(),pageIdx[k]);
			}
		}else if (mDocBookmarks == null)
			return;
		else {
			for (int k = 0; k < pageIdx.length; k++){
				PdfRawPage raw = getAllPdfRawPages()[pageIdx[k]];
				for (int i = 0; i < raw.getLogicalPageIdx().length; i++) {
					mDocBookmarks.removeBookmark(raw.getLogicalPageIdx()[i]);
				}
			}
		}
		onBookmarkRemoved(pageIdx);

		runOnUiThread(new Runnable() {
			public void run() {
				if (mOverlayController != null)
					mOverlayController.refreshState();
			}
		});
	}
	protected void onBookmarkRemoved(int[] rawPages){
		
	}
	protected void onBookmarkAdded(Bookmark b){
		
	}

	protected boolean hasBookmark(PdfRawPage page){
		if (C.USES_CLOUD_BOOKMARKS)
			return CloudBookmarksManager.get().hasBookmark(getPdfIssueId(),page.getIdx());
		else if (mDocBookmarks == null)
			return false;
		// Locally, only the first logical index of the raw page is checked.
		return mDocBookmarks.hasBookmark(page.getLogicalPageIdx()[0]);
	}
	/**
	 * True only when every raw index is bookmarked. A null or empty array returns false, and any
	 * exception, such as an index past the end, also returns false.
	 */
	protected boolean hasBookmark(int[] pageIdx){
		try{
			if (pageIdx == null || pageIdx.length < 1)
				return false;
			for (int k = 0; k < pageIdx.length; k++){
				if (!hasBookmark(getAllPdfRawPages()[pageIdx[k]]))
					return false;
			}
			return true;
		}
		catch(Throwable t){
			return false;
		}
	}

	/**
	 * Keeps two copies of the download progress, one in the reader layout and one in the overlay.
	 * At most one is visible, and both are hidden while no progress is shown. Views missing from
	 * the layout are skipped.
	 */
	public class PPDProgressController {
		protected ProgressBar mReaderProgressBar;
		protected TextView mReaderProgressText;
		protected View mReaderLayout;

		protected ProgressBar mOverlayProgressBar;
		protected TextView mOverlayProgressText;
		protected View mOverlayLayout;

		protected boolean mIsPPDProgressShown = false;

		public PPDProgressController(int readerLayoutIncl,int overlayLayoutIncl){
			mReaderLayout = findViewById(readerLayoutIncl);
			if (mReaderLayout != null){
				mReaderProgressBar = (ProgressBar)mReaderLayout.findViewById(R.id.ppdProgressBar);
				mReaderProgressText = (TextView)mReaderLayout.findViewById(R.id.ppdProgressTextView);
			}

			mOverlayLayout = findViewById(overlayLayoutIncl);
			if (mOverlayLayout != null){
				mOverlayProgressBar = (ProgressBar)mOverlayLayout.findViewById(R.id.ppdProgressBar);
				mOverlayProgressText = (TextView)mOverlayLayout.findViewById(R.id.ppdProgressTextView);
			}
		}

		/**
		 * Visibility rules: with no progress shown, both copies are hidden; with the overlay
		 * visible, only the overlay copy shows; otherwise only the reader copy shows.
		 */
		public void onOverlayVisibilityChange(boolean isVisible){
			if (!mIsPPDProgressShown){
				if (mReaderLayout != null)
					mReaderLayout.setVisibility(View.GONE);
				if (mOverlayLayout != null)
					mOverlayLayout.setVisibility(View.GONE);
				return;
			}
			else if (isVisible){
				if (mReaderLayout != null)
					mReaderLayout.setVisibility(View.GONE);
				if (mOverlayLayout != null)
					mOverlayLayout.setVisibility(View.VISIBLE);
			}
			else{
				if (mReaderLayout != null)
					mReaderLayout.setVisibility(View.VISIBLE);
				if (mOverlayLayout != null)
					mOverlayLayout.setVisibility(View.GONE);
			}
		}

		public void hideProgress(){
			mIsPPDProgressShown = false;
			if (mReaderLayout != null)
				mReaderLayout.setVisibility(View.GONE);
			if (mOverlayLayout != null)
				mOverlayLayout.setVisibility(View.GONE);
		}

		/**
		 * Progress stays visible while done < total. Example: total 20 and done 7 show "7 / 20".
		 * Done 20 hides both copies on the next visibility update.
		 */
		public void updateProgress(int total, int done){
			mIsPPDProgressShown = done < total;
			if (mReaderProgressBar != null){
				mReaderProgressBar.setMax(total);
				mReaderProgressBar.setProgress(done);
			}
			if (mOverlayProgressBar != null){
				mOverlayProgressBar.setMax(total);
				mOverlayProgressBar.setProgress(done);
			}
			String str = done + " / " + total;
			if (mReaderProgressText != null){
				mReaderProgressText.setText(str);
			}
			if (mOverlayProgressText != null)
				mOverlayProgressText.setText(str);

			onOverlayVisibilityChange(isOverlayShown());
		}

	}
	
	/**
	 * Not a background task: the constructor puts each bookmark and queues a PNG render of its raw
	 * page at bookmark size, using double width for double pages. The task finishes once every
	 * queued file is reported ready, or at once if none was queued.
	 */
	public class SetBookmarkTask implements PdfTileFileListener{
		List pendingBookmarkFiles = new ArrayList();
		
		int[] pageIdx;
		String label = "";

		public SetBookmarkTask(int[] pageIdx, DocBookmarks bookmarks){
			this.pageIdx = pageIdx;
			for (int k = 0; k < pageIdx.length; k++){
				PdfRawPage raw = getAllPdfRawPages()[pageIdx[k]];
				int pageNr = raw.getLogicalPageIdx()[0];
				// The bookmark is keyed by the first logical index of the raw page.
				Bookmark b = mDocBookmarks.putBookmark(null, pageNr);
				if (b != null && b.getBookmarkFile() != null){
					File f = b.getBookmarkFile();
					pendingBookmarkFiles.add(f);
					getTileManager().requestRenderToFile(pageIdx[k], raw.isDoublePage() ? mPdfPageDoubleBookmarkWidth : mPdfPageBookmarkWidth, mPdfPageBookmarkbHeight, f, Bitmap.CompressFormat.PNG, 100, SetBookmarkTask.this);
					onBookmarkAdded(b);
				}
			}
			if (pendingBookmarkFiles.isEmpty())
				finished();
		}

		public void error(){
			mCurrSetBookmarkTask = null;
			hideBlockingProgress();
			runOnUiThread(new Runnable() {
				public void run() {
					if (mOverlayController != null)
						mOverlayController.refreshState();
				}
			});
		}

		protected void finished(){
			mCurrSetBookmarkTask = null;
			hideBlockingProgress();
			runOnUiThread(new Runnable() {
				public void run() {
					if (mOverlayController != null)
						mOverlayController.refreshState();
				}
			});
		}

		@Override
		public synchronized void onPdfTileFileReady(File f, int pageIndex, int tileNr) {
			if (pendingBookmarkFiles == null)
				return;
			if (f == null){
				error();
				pendingBookmarkFiles = null;
				pageIdx = null;
			}
			else{
				Iterator it = pendingBookmarkFiles.iterator();
				while(it.hasNext()){
					// Removes every pending entry equal to the reported file.
					if (f.equals((File) it.next())){
						it.remove();
					}
				}
				if (pendingBookmarkFiles.isEmpty())
					finished();
			}
		}
	}

	public void openUrlInBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Saves a cut-out bitmap as a bookmark. Cloud mode hands it to the cloud manager. Local mode
	 * first shrinks it to fit the bookmark box.
	 */
	public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean> {
		Bitmap cutBitmap;
		int logicalPageIdx;
		PdfRawPage rawPage;

		public SetBookmarkBitmapTask(Bitmap cutBitmap, PdfRawPage rawPage) {
			this.cutBitmap = cutBitmap;
			this.logicalPageIdx = rawPage.getLogicalPageIdx()[0];
			this.rawPage = rawPage;
		}

		@Override
		protected void onPreExecute() {
			showBlockingProgress(R.string.pdf_bookmark_adding);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (C.USES_CLOUD_BOOKMARKS){
				CloudBookmark b = CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(cutBitmap, getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawPage.getIdx());
				return CloudBookmarksManager.get().addBookmark(b);
			}
			else if (mDocBookmarks == null){
				return Boolean.FALSE;
			}
			try{
				int w = mPdfPageBookmarkWidth;
				int h = mPdfPageBookmarkbHeight;
				int fW = cutBitmap.getWidth();
				int fH = cutBitmap.getHeight();
				Bitmap scaledFile;
				// A cut wider than tall is fitted into the double-width box.
				if (fW  > fH)
					w = mPdfPageDoubleBookmarkWidth;
				// Only shrinks, keeping aspect, and binds on the side that overflows relatively
				// more. Example with a 200x280 box: a 300x600 cut has ratio 0.5 < 0.714, so nW =
				// 300*280/600 = 140, giving 140x280. A cut that already fits is stored as is.
				if (fW > w || fH > h){
					float floatRatio = (float) fW / (float) fH;
					float targetRatio = (float) w / (float) h;
					if (floatRatio >= targetRatio){
						int nH = fH * w / fW;
						scaledFile = Bitmap.createScaledBitmap(cutBitmap, w, nH, true);
					}
					else{
						int nW = fW * h / fH;
						scaledFile = Bitmap.createScaledBitmap(cutBitmap, nW, h, true);
					}
				}
				else
					scaledFile = cutBitmap;

				Bookmark b = mDocBookmarks.putScreenCutBookmark(scaledFile, logicalPageIdx);
				if (b != null)
					onBookmarkAdded(b);
				return b == null ? false : true;
			}
			catch(Throwable t){
				return Boolean.FALSE;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideBlockingProgress();
			// The confirmation dialog appears only on success.
			if (Boolean.TRUE.equals(result))
				showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
		}


	}

	@Override
	public void ppdPagePdfReady(int currReadyCount, int totalCount, boolean[] readyMap) {

		if (mPdfLib != null && mPdfLib instanceof PPDCore)
			((PPDCore)mPdfLib).updateSingleFilesAvailabilityMap(readyMap);

		runOnUiThread(new Runnable() {
			public void run() {
				// maxVisible is one past the last ready index, at least 1, not the count of ready
				// pages. Example: [T,T,F,T,F] gives 4, shown as "4 / 5".
				int maxVisible = 1;
				for (int i=0;i<readyMap.length;i++){
					if (readyMap[i])
						maxVisible = i +1;
				}
				if (mPPDProgressController != null)
					mPPDProgressController.updateProgress(readyMap.length, maxVisible);

				if (isOverlayShown() && mOverlayController !=null){
					mOverlayController.notifyDataSetChanged();
				}
			}
		});
	}

	protected void trackOpeningIssue(){
		if (mOpeningIssueTracked)
			return;
		try{
			// Page numbers are reported 1-based. A missing current page throws, leaving the flag
			// false so a later call can still report.
			int curPage = getCurrRawPageIdx()[0] + 1;
			App.get().p4pTracking().trackIssueOpened(this.getPdfIssueId(), this.getPdfGroupId(), curPage,"pdf");
			mOpeningIssueTracked = true;
		}
		catch(Throwable t){
			//
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// In PPD mode each start registers the receiver and asks the service to verify and
		// download again; onStop unregisters the receiver.
		if (isPPDMode()){
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, getPdfFile(), this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
		}
		// Re-applies the progress visibility for the current overlay state.
		if (mPPDProgressController!=null)
			mPPDProgressController.onOverlayVisibilityChange(isOverlayShown());
	}

	@Override
	protected void onStop() {
		try{
			super.onStop();
			if (mPPDBroadcastReceiver !=null){
				unregisterReceiver(mPPDBroadcastReceiver);
				mPPDBroadcastReceiver = null;
			}
		}
		catch(Throwable t){
		}
	}

	public boolean pdfView2FingerTapOverride(PdfView view){
		return false;
	}

	public void onPdfViewCutModeFinished(){

	}

	public boolean pdfViewCutModeBtnOverride(int btnrId){
		return false;
	}

	/**
	 * Cut modes apply only when the current fragment is a PdfViewPageFragment; otherwise false is
	 * returned.
	 */
	public boolean initCutRectMode(){
		PageFragment f = mAdapter.currentFragment;
		if (f != null && f instanceof PdfViewPageFragment){
			((PdfViewPageFragment)f).initCutRectMode();
			return true;
		}
		else
			return false;
	}

	public boolean initCutFreeShapeMode(){
		PageFragment f = mAdapter.currentFragment;
		if (f != null && f instanceof PdfViewPageFragment){
			((PdfViewPageFragment)f).initCutFreeShapeMode();
			return true;
		}
		else
			return false;
	}

	public boolean isCutModeActive(){
		PageFragment f = mAdapter.currentFragment;
		if (f != null && f instanceof PdfViewPageFragment){
			return ((PdfViewPageFragment)f).isCutModeActive();
		}
		else
			return false;
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		if (!isResumedAux())
			return false;
		if (event.equals("evBookmarksUpdated")){
			if (mOverlayController != null)
				mOverlayController.refreshState();
		}
		return true;
	}


	public boolean pdfViewLongPressOverride(PdfView view) {
		return false;
	}
	/**
	 * Crossword pages switch to resize only when the subclass opts in, and then install an insets
	 * listener that records the insets. All other cases use pan, and the keyboard is hidden only
	 * when the page has no crossword.
	 */
	public void updateSoftInputMode(final boolean allow){
		if (getWindow() != null) {
			if (allow && windowSoftInputAdjustResizeCrosswordsPageOnly()){
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						mCurrentWindowInsets = insets;
						return ViewCompat.onApplyWindowInsets(v, insets);
					}
				});
			}
			else{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				if (!allow) {
					try { // there is no crossword so close the keyboard
						hideKeyboard(getWindow().getDecorView());
					} catch (Exception e) {
					}
				}
			}
		}
	}
	/**
	 * Waits delayMillis, then passes the same delay on to the current fragment. Throwables are
	 * swallowed, including when no fragment is current.
	 */
	public void postInvalidate(final int delayMillis){
		if (mPager == null)
			return;
			mPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					try{mAdapter.currentFragment.postInvalidate(delayMillis); }catch (Throwable t){}
				}
			}, delayMillis);
	}

	/**
	 * Checks the first raw page, then the second, and returns true on the first crossword object
	 * found.
	 */
	private boolean hasCrosswords(PdfViewPage page){
		if (page != null){
			if (page.getPage1() != null) {
				InteractiveObjectsManager.InteractivePage interactPage = InteractiveObjectsManager.get().getInteractivePage(page.getPage1().getIdx());
				if (interactPage != null) {
					//check if it has a crossword -> iterate through objects
					for (InteractiveObject object : interactPage.objects) {
						if (object.getType() == InteractiveObject.TYPE.CROSSWORD) {
							return true;
						}
					}
				}
			}
			if (page.getPage2()!= null) {
				InteractiveObjectsManager.InteractivePage interactPage = InteractiveObjectsManager.get().getInteractivePage(page.getPage2().getIdx());
				if (interactPage == null)
					return false;
				else {
					//check if it has a crossword -> iterate through objects
					for (InteractiveObject object : interactPage.objects) {
						if (object.getType() == InteractiveObject.TYPE.CROSSWORD) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
		return false;
	}



	public PdfMediaGestureTracker createPdfMediaGestureTracker(){
		return new PdfMediaItemArticleGestureTracker(this);
	}

	/**
	 * Creates the tracker on first use and stops at the first item the tracker reports as handled.
	 */
	public boolean onPdfMediaGestureEvent(List<PdfMedia.PdfMediaItem> items, String event){
		if (mPdfMediaGestureTracker == null)
			mPdfMediaGestureTracker = createPdfMediaGestureTracker();
		for (PdfMedia.PdfMediaItem item: items){
			if (mPdfMediaGestureTracker.trackGesture(item,event))
				return true;
		}
		return false;
	}

	/**
	 * Handles a click on the rich media items of a page.
	 * @param items
	 * @return true if handled
	 */
	public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> items){
		// Only the first item is considered. Video, viewable and video-URL items track with false
		// only when their launch succeeds, and return true either way. Article, HTML5 and
		// page-jump items fall through to the final tracking with true.
		PdfMedia.PdfMediaItem item = items.get(0);
		if (item == null)
			return false;
		if (mPdfMediaGestureTracker == null)
			mPdfMediaGestureTracker = createPdfMediaGestureTracker();

		//videos
		if (item instanceof PdfMedia.PdfVideo){
			PdfMedia.PdfVideo vItem = (PdfMedia.PdfVideo) item;
			if (vItem.launchVideo(this, getText(R.string.pdf_pick_video_player))){
				mPdfMediaGestureTracker.trackRichMedia(item,false);
			}
			return true;
		}
		else if (item instanceof  PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson){
			// Articles need an article activity class set on PdfReader; without one the click is
			// left unhandled.
			if (PdfReader.get().mArticleViewActivityClass==null)
				return false;
			if (!PdfArticleViewActivity.showArticle(this, item, mPdfMedia))
				return false;
		}
		else if (item instanceof PdfMedia.PdfHtml5){
			if (!PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) item, getPdfMedia()))
				return false;
		}
		else if (item instanceof PdfMedia.PdfViewable){
			if (((PdfMedia.PdfViewable) item).view(this)){
				mPdfMediaGestureTracker.trackRichMedia(item,false);
			}
			return true;
		}
		else if (item instanceof PdfMedia.PdfPage){
			selectLogicalPageIdx(new int[]{((PdfMedia.PdfPage) item).getGotoPageLogicalIdx()},false);
		}
		else if (item instanceof PdfMedia.PdfVideoBrightcove){
			try{
				openUrlInBrowser(((PdfMedia.PdfVideoBrightcove) item).getVideoUrl());
				mPdfMediaGestureTracker.trackRichMedia(item, false);
			}
			catch(Throwable t){
				//
			}
			return true;
		}
		else
			return false;

		mPdfMediaGestureTracker.trackRichMedia(item,true);
		return true;
	}
}
