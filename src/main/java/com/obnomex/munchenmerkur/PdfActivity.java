/*
 * Extends the generic PDF reader with this app's behaviour: advert pages inserted from an ads.json
 * mapping, a per-page category ("ressort") index built on a background thread, and an article
 * requested by intent opened automatically. Media clicks are routed either to the article view or
 * to an in-app web view. ReaderOverlayController handles the overlay's button clicks and toggles
 * search, thumbnails, the category list, cut options, printing and bookmarks. The static pending
 * article id is consumed once by autoOpenArticle, which ResortLoaderThread calls after publishing
 * the category arrays that thumbnails and the category list read. For audio, onResume registers a
 * receiver and asks the media browser service for items, onContentReceived sorts them and enables
 * the playlist button, and onPause unregisters the receiver.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.audio.MMFullPlayerActivity;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PdfActivity extends PdfReaderActivity
		implements P4PAudioContentReceiver.P4PAudioContentReceived
{
	/**
	 * Null until onContentReceived stores the sorted items. openFullPlayer passes the current
	 * value into the playback bundle, and the playlist button's enabled state follows whether this
	 * list is empty.
	 */
	private List<P4PAudioItem> mAudioItems = null;
	private final CoroutineRunner coroutineRunner = new CoroutineRunner("PdfActivity");

	@Override
	public ReaderOverlayController getOverlayController()
	{
		// The cast relies on initOverlay creating a ReaderOverlayController.
		return (ReaderOverlayController) super.getOverlayController();
	}

	static public final String EXTRA_PDF_DOCUMENT_NAME = "extra_pdf_document_name";
	static public final String EXTRA_PDF_GROUP_NAME = "extra_pdf_group_name";
	static public final String EXTRA_PDF_COVER_TAG = "extra_pdf_cover_tag";
	static public final String EXTRA_PDF_COVER_URL = "extra_pdf_cover_url";
	static public final String EXTRA_PDF_ARTICLE_ID_TAG = "extra_pdf_article_id_tag";
	/**
	 * Key of a string list of URL prefixes; handleUrl sends any URL starting with one of them to
	 * an external app instead of handling it in the reader.
	 */
	static public final String EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES = "extraHtmlExternalBrowseeUrlPreffixes";

	/**
	 * Static, so the pending article id outlives a single instance and is shared by all of them;
	 * null or "" means no article is waiting to be opened.
	 */
	static protected String mOpenedArticleIdTag;
	protected P4PAudioContentReceiver mAudioContentReceiver;
	protected ArrayList<String> mUrlBlackListAL;
	/**
	 * Set form of mUrlBlackListAL used for lookups; the list itself is kept so
	 * writePropertiesToIntent can put the same extra back into an intent.
	 */
	protected Set<String> mUrlBlackList;
	protected String mDocName;
	protected String mGroupName;
	protected String mCoverImgTag;
	protected String mCoverImgUrl;
	/**
	 * Category label per raw page, with "" on pages that continue the previous page's category;
	 * mResortsFilled repeats the label on those pages. Both arrays are written from
	 * ResortLoaderThread.
	 */
	protected String[] mResorts;
	protected String[] mResortsFilled;
	/**
	 * Categories in order of first appearance, each with the first page it appeared on; assigned
	 * on the UI thread and shown by ResortListAdapter.
	 */
	protected List<ResortItem> mResortsList;

	/**
	 * Created lazily by getAds, reading the "ads" folder inside the PDF directory.
	 */
	protected AdsManager mAds;

	private FrameLayout mMiniPlayerContainer;

	@Override
	public void exit()
	{
		super.exit();

		// Called after super.exit so the pop animation replaces the default transition of the
		// finishing activity.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	/**
	 * Indicator shown while an article id from the intent is waiting; hidden by autoOpenArticle,
	 * onResume or onPdfReaderActivityPostCreate once nothing is pending.
	 */
	protected View loadingView;

	/**
	 * Called from ResortLoaderThread, so view changes go through runOnUiThread. It walks every
	 * page's media list and opens the first JSON article whose string id equals the pending id
	 * through PdfAVActivity.showArticle. If the article view opened, the loading view is left
	 * visible; if opening failed, it is hidden.
	 */
	private void autoOpenArticle()
	{
		if (mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty())
		{
			for (int i = 0; i < getPdfMedia().getPagesCount(); i++)
			{
				List<PdfMedia.PdfMediaItem> mediaItems = getPdfMedia().getMediaForPage(i);
				if (mediaItems != null)
				{
					for (PdfMedia.PdfMediaItem item : mediaItems)
					{
						if (item instanceof PdfMedia.PdfArticleJson)
						{
							if (((PdfMedia.PdfArticleJson) item).getArticleStringId().equals(mOpenedArticleIdTag))
							{
								if (!PdfAVActivity.showArticle(this, item, mPdfMedia))
								{
									if (loadingView != null)
									{
										runOnUiThread(() -> loadingView.setVisibility(View.GONE));
									}
								}
								// Set to "" rather than null once consumed.
								// readPropertiesFromIntent takes an id only from an intent that still
								// carries the extra and removes it, so a recreated reader does not reopen it.
								mOpenedArticleIdTag = "";
								return;
							}
						}
					}
				}
			}
			// No page holds the id: it is cleared so it is not searched again, and the indicator
			// is dropped.
			mOpenedArticleIdTag = "";

			if (loadingView != null)
			{
				runOnUiThread(() -> loadingView.setVisibility(View.GONE));
			}
		}

	}

	@Override
	protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState)
	{
		loadingView = findViewById(R.id.pdfLoadingView);
		mMiniPlayerContainer = findViewById(R.id.mini_player_container);

		if (loadingView != null)
		{
			// The indicator is visible only when an article id from the intent is pending, i.e. it
			// is non-null and non-empty.
			loadingView.setVisibility(mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty() ? View.VISIBLE : View.GONE);
		}

		try
		{
			// Setup exceptions are caught so an analytics failure does not stop the reader from
			// opening.
			final FirebaseApp firebaseApp = FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
			final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			FirebaseAnalyticsUtils.init(this, firebaseAnalytics);
		}
		catch (Exception ignore)
		{}

		// Registers this activity with the audio layer using the app's media browser service; the
		// start, resume and stop counterparts run in onStart, onResume and onStop.
		AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, MMMediaBrowserService.class);
	}

	@Override
	protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState)
	{
		if ((MMApp.get().isSmartphone()))
		{
			// Smartphones are locked to portrait before the base activity builds its views.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void readPropertiesFromIntent()
	{
		super.readPropertiesFromIntent();

		mDocName = getIntent().getStringExtra(EXTRA_PDF_DOCUMENT_NAME);
		mGroupName = getIntent().getStringExtra(EXTRA_PDF_GROUP_NAME);
		mCoverImgUrl = getIntent().getStringExtra(EXTRA_PDF_COVER_URL);
		mCoverImgTag = getIntent().getStringExtra(EXTRA_PDF_COVER_TAG);

		if (getIntent().hasExtra(EXTRA_PDF_ARTICLE_ID_TAG))
		{
			mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
			getIntent().removeExtra(EXTRA_PDF_ARTICLE_ID_TAG);
		}

		// Rebuilt on every read; without the extra the set stays empty and isExternalBrowserUrl
		// matches nothing.
		mUrlBlackList = new HashSet<>();
		ArrayList<String> blackListExtra = getIntent().getStringArrayListExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES);
		mUrlBlackListAL = blackListExtra;
		if (blackListExtra != null)
		{
			mUrlBlackList.addAll(blackListExtra);
		}
	}

	@Override
	protected void writePropertiesToIntent(Intent intent)
	{
		super.writePropertiesToIntent(intent);

		intent.putExtra(EXTRA_PDF_DOCUMENT_NAME, mDocName);
		intent.putExtra(EXTRA_PDF_GROUP_NAME, mGroupName);
		intent.putExtra(EXTRA_PDF_COVER_URL, mCoverImgUrl);
		intent.putExtra(EXTRA_PDF_COVER_TAG, mCoverImgTag);
		// Writes the current pending id, which is "" once autoOpenArticle has consumed it.
		intent.putExtra(EXTRA_PDF_ARTICLE_ID_TAG, mOpenedArticleIdTag);
		intent.putExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES, mUrlBlackListAL);
	}

	private boolean isExternalBrowserUrl(String url)
	{
		// A null URL is never external; otherwise each prefix is tried in turn until one matches.
		if (url != null)
		{
			for (String prefix : mUrlBlackList)
			{
				if (url.startsWith(prefix))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean handleUrl(String url)
	{
		// Matching is by prefix: a URL that starts with a configured entry is opened externally.
		if (isExternalBrowserUrl(url))
		{
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			catch (Throwable ignore)
			{
			}
			// Returns true for a matching URL even when starting the viewer threw, so the caller
			// does not also load it in the app.
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected PdfOverlayController initOverlay()
	{
		return new ReaderOverlayController();
	}

	@Override
	protected PdfTextSearchController initTextSearch(PdfLib pdfLib)
	{
		// The server word index is preferred. When server search is enabled but its index is
		// unavailable, local engine search is used only if it is enabled and the engine supports
		// it. With server search off, local search is chosen under the same two conditions, and
		// the controller is null otherwise.
		if (isServerTextSearchEnabled())
		{
			final PdfServerWordIndexSearchProvider serverProvider = new PdfServerWordIndexSearchProvider(getPdfDir(), pdfLib);
			if (serverProvider.isSearchAvailable())
			{
				mTextSearchController = new TextSearchController(serverProvider);
			}
			else if (isLocalTextSearchEnabled() && pdfLib.isSearchAvailable())
			{
				mTextSearchController = new TextSearchController(pdfLib);
			}
		}
		else
		{
			if (isLocalTextSearchEnabled() && pdfLib.isSearchAvailable())
			{
				mTextSearchController = new TextSearchController(pdfLib);
			}
			else
			{
				mTextSearchController = null;
			}
		}
		return mTextSearchController;
	}

	@Override
	public void onBackPressed()
	{
		// An open in-app web view is closed first. Only without one does back leave the reader,
		// with RESULT_CANCELED rather than the RESULT_OK that the kiosk button returns.
		if (getWebViewFragment() != null)
		{
			getSupportFragmentManager().popBackStack();
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			exit();
		}
	}

	@Override
	protected void onPdfLoadingFinished(boolean success)
	{
		if (!success)
		{
			return;
		}

		// Categories and the automatic article opening both come from the media data, so the
		// loader thread runs only when the PDF has media; otherwise the category toggle is hidden.
		if (getPdfHasMedia())
		{
			ResortLoaderThread resortLoaderThread = new ResortLoaderThread();
			resortLoaderThread.start();
		}
		else
		{
			if (mOverlayController != null)
			{
				((ReaderOverlayController) mOverlayController).hideRessortToggle();
			}
		}

		// Runs after loading because setupAudioContentReceiver returns early while getPdfMedia is
		// still null.
		setupAudioContentReceiver();
	}

	@Override
	public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> pdfMediaItems)
	{
		// only the first media item is handled
		final PdfMedia.PdfMediaItem item = pdfMediaItems.get(0);
		if (item != null)
		{
			// Articles, HTML or JSON, open in the article view, other viewable media open in the
			// in-app web view, and anything else falls back to the base handling.
			if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson)
			{
				return PdfAVActivity.showArticle(this, item, PdfReaderActivity.mPdfMedia);
			}
			else if (item instanceof PdfMedia.PdfViewable)
			{
				return openWebViewWith(item.getMediaUrl());
			}
		}
		return super.onPdfMediaClick(pdfMediaItems);
	}

	@Override
	protected void onPdfPageSelected(final PdfViewPageFragment fragment, final int pageIdx, final int[] currRawPageIdx, final int[] currLogicalPageNos,
			final int[] currRawPageIdx2)
	{
		// Regular PDF pages show the toolbar: passing false makes it visible.
		if (mOverlayController != null)
		{
			((ReaderOverlayController) mOverlayController).setToolbarVisibility(false);
		}
	}

	@Override
	protected void onCustomPageSelected(PageFragment fragment, int idx)
	{
		// Custom pages, created as advert fragments by getCustomFragment, make the toolbar
		// INVISIBLE so it keeps its layout space.
		if (mOverlayController != null)
		{
			((ReaderOverlayController) mOverlayController).setToolbarVisibility(true);
		}
	}

	@Override
	protected PageFragment getCustomFragment(int type, PdfViewPage page)
	{
		// Every custom page becomes an advert fragment, and the type value is handed to it as the
		// "pos" argument.
		final PdfAdvertPageFragment f = new PdfAdvertPageFragment();
		Bundle args = new Bundle();
		args.putInt("pos", type);
		f.setArguments(args);
		return f;
	}

	public AdsManager getAds()
	{
		if (mAds == null)
		{
			mAds = new AdsManager(new File(getPdfDir(), "ads"));
		}
		return mAds;
	}

	@Override
	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdfLib)
	{
		// Inserts an advert page before each page whose first raw index plus one is a key in
		// ads.json. Example with raw pages 0, 1, 2 and key "2": at i = 1 the ad is inserted,
		// giving [p0, ad, p1, p2]. The extra i++ then skips p1, which has moved to index 2, so the
		// loop continues at p2. idx numbers the ad pages 0, 1, 2… in order.
		final List<PdfViewPage> portraitPages = super.pdfProcessPagesForPortrait(pdfLib);

		int idx = 0;
		for (int i = 0; i < portraitPages.size(); i++)
		{
			final PdfViewPage p = portraitPages.get(i);
			final String adUrl = getAds().getAdUrl(p.getRawPageIdx()[0] + 1);
			if (adUrl != null)
			{
				portraitPages.add(i, new PdfViewPage(i, new int[] { idx }, adUrl));
				idx++;
				i++;
			}
		}
		return portraitPages;
	}

	@Override
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdfLib)
	{
		// Same advert insertion as pdfProcessPagesForPortrait, applied to the landscape page list.
		final List<PdfViewPage> landscapePages = super.pdfProcessPagesForLandscape(pdfLib);

		int idx = 0;
		for (int i = 0; i < landscapePages.size(); i++)
		{
			final PdfViewPage p = landscapePages.get(i);
			final String adUrl = getAds().getAdUrl(p.getRawPageIdx()[0] + 1);
			if (adUrl != null)
			{
				landscapePages.add(i, new PdfViewPage(i, new int[] { idx }, adUrl));
				idx++;
				i++;
			}
		}
		return landscapePages;
	}

	private Fragment getWebViewFragment()
	{
		// The in-app web view fragment is placed in this container, so a non-null result means one
		// is showing.
		return getSupportFragmentManager().findFragmentById(R.id.pdf_web_view_container);
	}

	private boolean openWebViewWith(String url)
	{
		// Committing on a destroyed fragment manager throws, so the click is reported as not
		// handled instead.
		if (getSupportFragmentManager().isDestroyed())
		{
			return false;
		}

		// Added to the back stack so that both onBackPressed and the kiosk button can close it
		// with popBackStack.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.pdf_web_view_container, InAppWebViewFragment.newInstance(url))
				.addToBackStack(null)
				.commit();
		return true;
	}

	/**
	 * Maps a 1-based PDF page number to a local advert file URL, using ads.json keys such as "5"
	 * whose value is a file name inside adsDir.
	 */
	class AdsManager
	{
		protected File adsDir;
		protected JSONObject adsJson;
		/**
		 * Holds only successful lookups; a page without an ad is looked up in the JSON again on
		 * every call.
		 */
		protected SparseArray cache = new SparseArray();

		public String getAdUrl(int pdfNo)
		{
			String adsFilePath = (String) cache.get(pdfNo);
			if (adsFilePath != null)
			{
				return adsFilePath;
			}
			try
			{
				// A missing key makes getString throw; the exception is caught and null is
				// returned, meaning no advert for that page.
				final String filename = adsJson.getString("" + pdfNo);
				final File f = new File(adsDir, filename);
				adsFilePath = "file://" + f.getAbsolutePath();
				cache.put(pdfNo, adsFilePath);
			}
			catch (Throwable e)
			{}
			return adsFilePath;
		}

		protected AdsManager(File adsDir)
		{
			this.adsDir = adsDir;

			final File adsJsonF = new File(adsDir, "ads.json");
			// A missing or invalid ads.json leaves an empty object, so every lookup returns null
			// and no advert pages are inserted.
			try
			{
				final String adsJsonStr = TextUtils.loadTextFile(adsJsonF);
				adsJson = new JSONObject(adsJsonStr);
			}
			catch (Throwable e)
			{
				adsJson = new JSONObject();
			}
		}
	}

	/**
	 * Builds the category arrays and list from the first JSON article on each page that carries a
	 * category, publishes them, and then runs the pending article auto-open on this same thread.
	 */
	class ResortLoaderThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				final List<ResortItem> resortsList = new ArrayList<>();

				final int pCount = getAllPdfRawPages().length;
				String resorts[] = new String[pCount];
				String resortsFilled[] = new String[getAllPdfRawPages().length];
				String prevRessort = "";
				for (int i = 0; i < pCount; i++)
				{
					List<PdfMedia.PdfMediaItem> m = getPdfMedia().getMediaForPage(i);

					if (m != null && !m.isEmpty())
					{
						for (PdfMedia.PdfMediaItem pdfMediaItem : m)
						{
							if (pdfMediaItem instanceof PdfMedia.PdfArticleJson)
							{
								JSONObject itemJSON = ((PdfMedia.PdfArticleJson) pdfMediaItem).getItemJsonObject();
								String ressort = itemJSON.optString("category", "");
								// Example: pages with categories "Politik", "Politik", no media,
								// "Sport" give resorts ["Politik", "", "", "Sport"] and
								// resortsFilled ["Politik", "Politik", "", "Sport"]. The list
								// becomes Politik at page 0 and Sport at page 3. Articles with a
								// blank category that differs from the previous one are skipped,
								// and the next article on the page is tried.
								if (ressort.equals(prevRessort))
								{
									resorts[i] = "";
									resortsFilled[i] = ressort;
									break;
								}
								else if (!ressort.trim().isEmpty())
								{
									resorts[i] = ressort;
									resortsFilled[i] = ressort;
									// contains uses ResortItem.equals, which compares names only,
									// so a category keeps the first page it appeared on even if it
									// recurs later.
									if (!resortsList.contains(new ResortItem(ressort, i)))
									{
										resortsList.add(new ResortItem(ressort, i));
									}
									prevRessort = ressort;
									break;
								}
							}
						}
					}
					else
					{
						// Pages without media get "" in both arrays; pages whose media holds no
						// usable JSON article keep null entries.
						resorts[i] = "";
						resortsFilled[i] = "";
					}
				}
				// The arrays are assigned here, while the list is assigned on the UI thread just
				// before the overlay is told to refresh.
				mResorts = resorts;
				mResortsFilled = resortsFilled;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mResortsList = resortsList;
						if (mOverlayController != null)
						{
							mOverlayController.notifyDataSetChanged();
						}
					}
				});

				autoOpenArticle();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean windowSoftInputAdjustResizeCrosswordsPageOnly()
	{
		return true;
	}

	class ReaderOverlayController extends PdfOverlayController
	{
		private void toggleBookmark()
		{
			if (hasBookmark(mCurrRawPageIdx))
			{
				unsetBookmark(mCurrRawPageIdx);
			}
			else
			{
				setBookmark(mCurrRawPageIdx);

				PdfActivity.this.showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
			}
		}

		View searchOuterLayout;
		View cutOptionsCloud;
		View toolbarLayout;
		View printButton;
		View moreButton;
		GridView thumbsGridView;
		View thumbsToggleButton;
		View backToKioskButton;
		ListView ressortList;
		View ressortToggleButton;
		View ressortContainer;
		ImageView ressortCoverImg;
		protected ResortListAdapter ressortAdapter;
		ImageButton playlistButton;

		/**
		 * Also true when the click is on the search overlay layer itself, so a tap on that layer
		 * closes the open panels.
		 */
		private boolean isSearchShowing(View view)
		{
			return searchOuterLayout != null && (searchOuterLayout.getVisibility() == View.VISIBLE || view == searchOuterLayout);
		}

		private boolean isCutOptionsVisible()
		{
			return cutOptionsCloud != null && cutOptionsCloud.getVisibility() == View.VISIBLE;
		}

		private boolean isNotCutModeClick(View view)
		{
			// True unless cut options are open and the click hit a cut or print button; those
			// clicks must reach their own branches instead of closing the panels.
			return !isCutOptionsVisible() || (view != mCutRectBtn && view != mCutFreeShapeBtn && view != printButton);
		}

		public void hideCutOptions()
		{
			// The search overlay layer is hidden together with the cut options because
			// toggleMoreOptions shows both together.
			if (moreButton != null && cutOptionsCloud != null)
			{
				moreButton.setActivated(false);
				cutOptionsCloud.setVisibility(View.GONE);
				searchOuterLayout.setVisibility(View.GONE);
			}
		}

		public void hideRessortList()
		{
			// Does nothing when the category list is already closed.
			if (ressortToggleButton.isActivated())
			{
				ressortToggleButton.setActivated(false);
				ressortContainer.setVisibility(View.GONE);
				searchOuterLayout.setVisibility(View.GONE);
			}
		}

		public void hideRessortToggle()
		{
			ressortToggleButton.setVisibility(View.GONE);
		}

		public void openFullPlayer()
		{
			final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(PdfActivity.this);
			final MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();

			// When AudioPlayer says the player needs preparing, the playlist is prepared from the
			// current audio items and the issue id before the full player is opened.
			if (AudioPlayer.shouldPreparePlayer(mediaController))
			{
				Bundle extras = BaseMediaBrowserService.createPlaybackBundle(mAudioItems, -1L, false);
				extras.putInt("parentId", getPdfIssueId());
				transportControls.prepareFromMediaId("uniqueIdToPreparePlaylistWithoutPlayer", extras);
			}

			Intent intent = new Intent(getPdfActivity(), MMFullPlayerActivity.class);
			intent.putExtra("EXTRA_SHOW_PLAYLIST", true);
			intent.putExtra("EXTRA_HIDE_PLAYER", AudioPlayer.shouldHidePlayer(mediaController));

			getPdfActivity().startActivity(intent);
		}

		public void setToolbarVisibility(boolean isCover)
		{
			// true hides the toolbar with INVISIBLE, which keeps its layout space; false shows it.
			toolbarLayout.setVisibility(isCover ? View.INVISIBLE : View.VISIBLE);
		}

		public void setPlayButtonEnabled(boolean isEnabled)
		{
			// Grey and disabled until onContentReceived reports a non-empty item list.
			playlistButton.setColorFilter(ContextCompat.getColor(getPdfActivity(), isEnabled ? R.color.pdfOverlaySpeechPlayBtn : R.color.grey));
			playlistButton.setEnabled(isEnabled);
		}

		public void toggleMoreOptions()
		{
			if (moreButton != null && cutOptionsCloud != null)
			{
				// The more button's activated state mirrors whether the cut options cloud is
				// shown.
				final boolean isShown = cutOptionsCloud.getVisibility() == View.VISIBLE;
				moreButton.setActivated(!isShown);
				cutOptionsCloud.setVisibility(isShown ? View.GONE : View.VISIBLE);
				searchOuterLayout.setVisibility(isShown ? View.GONE : View.VISIBLE);
			}
		}

		protected ReaderOverlayController()
		{}

		@Override
		public String formatThumbPageIdxText(int[] logicalPageNos)
		{
			// Logical page 1 always gets the title label. Otherwise [4] uses the single format and
			// [4, 5] the double format with both numbers.
			if (logicalPageNos[0] == 1)
				return mTitlePageNumberStr; // page 1
			else if (logicalPageNos.length == 1)
				return String.format(mSinglePageFormatStr, logicalPageNos[0]);
			else
				return String.format(mDoublePageFormatStr, logicalPageNos[0], logicalPageNos[1]);
		}

		@Override
		public void hideClouds()
		{
			if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE)
			{
				// The closing is done through performClick so that the same logic as a user tap
				// runs in onClick.
				mOverlayOuterLayout.performClick();
			}
			if (searchOuterLayout != null && searchOuterLayout.getVisibility() == View.VISIBLE)
			{
				searchOuterLayout.performClick();
			}
		}

		@Override
		protected View init()
		{
			View rootView = super.init();

			thumbsToggleButton = rootView.findViewById(R.id.pdfThumbsToggleBtn);
			thumbsToggleButton.setOnClickListener(this);

			searchOuterLayout = rootView.findViewById(R.id.pdfOverlaySearchOuterLayout);
			searchOuterLayout.setOnClickListener(this);

			mCurrRawPageIdx = PdfActivity.this.getCurrRawPageIdx();

			toolbarLayout = rootView.findViewById(R.id.pdfOverlayToolbarLayout);

			// Looked up in the activity rather than in rootView; hidden when printing is
			// unavailable.
			printButton = getPdfActivity().findViewById(R.id.pdfOverlayPrintOptionBtn);
			if (PrintUtils.isPrintingAvailable())
			{
				printButton.setOnClickListener(this);
			}
			else
			{
				printButton.setVisibility(View.GONE);
			}

			moreButton = rootView.findViewById(R.id.pdfOverlayMoreBtn);
			if (moreButton != null)
			{
				moreButton.setOnClickListener(this);
			}
			cutOptionsCloud = rootView.findViewById(R.id.pdfCutOptionsCloud);

			playlistButton = rootView.findViewById(R.id.pdfOverlayPlaylistBtn);
			// Shown only when the app uses the audio playlist, and starts disabled until items
			// arrive.
			playlistButton.setVisibility(MMApp.get().useAudioPlaylist() ? View.VISIBLE : View.GONE);
			setPlayButtonEnabled(false);
			playlistButton.setOnClickListener(this);

			backToKioskButton = rootView.findViewById(R.id.pdfBackToKioskButton);
			backToKioskButton.setOnClickListener(this);

			ressortToggleButton = rootView.findViewById(R.id.pdfRessortToggleBtn);
			ressortToggleButton.setOnClickListener(this);
			ressortContainer = rootView.findViewById(R.id.pdfRessortContainer);
			ressortContainer.setOnClickListener(this);
			ressortCoverImg = rootView.findViewById(R.id.pdfRessortCoverImg);

			// The cover tag is part of Glide's cache key as a signature, so a new tag loads a
			// fresh image instead of reusing the cached one.
			Glide.with(getPdfActivity()).load(mCoverImgUrl).signature(new ObjectKey(mCoverImgTag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(ressortCoverImg);

			ressortList = rootView.findViewById(R.id.pdfResortList);
			
			if (MMApp.get().isSmartphone())
			{
				// On smartphones this controller also serves as adapter and click listener for the
				// grid; other devices use the base class's mOverlayThumbsList.
				thumbsGridView = rootView.findViewById(R.id.pdfOverlayThumbsGridView);
				thumbsGridView.setAdapter(this);
				thumbsGridView.setOnItemClickListener(this);
			}

			if (!PdfActivity.this.getPdfSendPageByEmail())
			{
				mSharePageBtn.setVisibility(View.GONE);
			}

			return rootView;
		}

		@Override
		public void onClick(View view)
		{
			// When the search overlay is involved and this is not a cut or print click, every open
			// panel is closed. The bookmark is toggled if that was the button clicked.
			if (isSearchShowing(view) && isNotCutModeClick(view))
			{
				mSearchOptBtn.setActivated(false);
				searchOuterLayout.setVisibility(View.GONE);

				if (thumbsToggleButton.isActivated())
				{
					if (MMApp.get().isSmartphone())
					{
						thumbsGridView.setVisibility(View.GONE);
					}
					else
					{
						mOverlayThumbsList.setVisibility(View.INVISIBLE);
					}
					thumbsToggleButton.setActivated(false);
					showMiniPlayer();
				}

				if (ressortToggleButton.isActivated())
				{
					ressortToggleButton.setActivated(false);
					ressortContainer.setVisibility(View.GONE);
				}

				hideCutOptions();

				if (view == mBookmarkBtn)
				{
					toggleBookmark();
				}

				// The view is replaced so that super.onClick then treats the click as one on the
				// outer overlay layout.
				view = mOverlayOuterLayout;
			}
			else if (view == thumbsToggleButton || (mOverlayThumbsList.getVisibility() == View.VISIBLE))
			{
				if (thumbsToggleButton.isActivated())
				{
					View thumbList = MMApp.get().isSmartphone() ? thumbsGridView : mOverlayThumbsList;
					thumbList.setVisibility(View.INVISIBLE);
					searchOuterLayout.setVisibility(View.GONE);
					thumbsToggleButton.setActivated(false);
					showMiniPlayer();
				}
				else
				{
					View thumbList = MMApp.get().isSmartphone() ? thumbsGridView : mOverlayThumbsList;
					thumbList.setVisibility(View.VISIBLE);
					searchOuterLayout.setVisibility(View.VISIBLE);
					thumbsToggleButton.setActivated(true);
					// The mini player is hidden while thumbnails are open and restored when they
					// close.
					hideMiniPlayer();
				}
				return;
			}
			else if (view == mSearchOptBtn)
			{
				// Search opens only outside cut mode. The keyboard appears only when the phrase is
				// shorter than the minimum or there are no results yet; otherwise the earlier
				// results stay visible without it.
				if (searchOuterLayout != null && !PdfActivity.this.isCutModeActive())
				{
					searchOuterLayout.setVisibility(View.VISIBLE);
					mSearchCloud.setVisibility(View.VISIBLE);
					mSearchOptBtn.setActivated(true);
					mSearchEdit.requestFocus();

					if (mSearchEdit.getText().length() < getPdfActivity().getTextSearch().getMinSearchPhraseLen() || getPdfActivity().getTextSearch().getCount() == 0)
					{
						mInputMethodManager.showSoftInput(mSearchEdit, 0);
					}
				}
				return;
			}
			else if (view == mBookmarkBtn)
			{
				toggleBookmark();
				return;
			}
			else if (view == mSharePageBtn)
			{}
			else if(view == printButton)
			{
				hideCutOptions();

				try
				{
					// A single raw index that is a double page is rendered at the double-page
					// width; otherwise the single width is used.
					int width = mSharePageImgWidth;

					final int[] rawPageIdx = PdfActivity.this.getCurrRawPageIdx();

					if (rawPageIdx.length == 1)
					{
						final PdfRawPage p = PdfActivity.this.getPdfLib().getPage(rawPageIdx[0]);
						if (p.isDoublePage())
						{
							width = mSharePageImgDoubleWidth;
						}
					}
					// The constructor starts the job itself: it shows the progress dialog and
					// requests the first tile.
					new PrintPagesTask(rawPageIdx, width, mSharePageImgHeight);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				return;
			}
			else if (view == backToKioskButton)
			{
				if (getWebViewFragment() != null)
				{
					getSupportFragmentManager().popBackStack();
				}
				else
				{
					PdfActivity.this.setResult(Activity.RESULT_OK);
					PdfActivity.this.exit();
				}
				return;
			}
			else if (view == ressortToggleButton)
			{
				if (ressortToggleButton.isActivated())
				{
					ressortToggleButton.setActivated(false);
					ressortContainer.setVisibility(View.GONE);
					searchOuterLayout.setVisibility(View.GONE);
				}
				else
				{
					ressortToggleButton.setActivated(true);
					ressortContainer.setVisibility(View.VISIBLE);
					searchOuterLayout.setVisibility(View.VISIBLE);
				}

				// The adapter is created the first time the list is toggled after the categories
				// are available, and later toggles reuse it.
				if (ressortAdapter == null && mResortsList != null)
				{
					ressortAdapter = new ResortListAdapter(mResortsList);
					ressortList.setAdapter(ressortAdapter);
				}
				return;
			}
			else if (view == ressortContainer)
			{
				hideRessortList();
				return;

			}
			else if(view == moreButton)
			{
				toggleMoreOptions();
				return;

			}
			else if(view == playlistButton)
			{
				openFullPlayer();
				return;
			}
			else
			{
				// Other clicks close the cut options before the base class handles them.
				hideCutOptions();
			}

			super.onClick(view);
		}

		@Override
		protected SendPageByMailRequest createSendPageByMailRequest(File[] tmpFiles, int[] rawPageIdx)
		{
			return new MailPageRequest(tmpFiles, rawPageIdx);
		}

		private class MailPageRequest extends PdfOverlayController.SendPageByMailRequest
		{
			public MailPageRequest(File[] tmpFiles, int[] rawPageIdx)
			{
				super(tmpFiles, rawPageIdx);
			}

			@Override
			protected String getBody(int[] pageNos)
			{
				return PdfActivity.this.getString(R.string.sendPdfPageMailBody);
			}

			@Override
			protected String getSubject(int[] pageNos)
			{
				String s = "";
				if (pageNos == null)
				{
					// When pageNos is null, the page part of the subject is left empty.
					return String.format("Seite %s aus der Ausgabe %s", s, mGroupName);
				}
				// Example: [3, 4] gives "Seite 3-4 aus der Ausgabe " followed by the group name,
				// and [7] gives "Seite 7 aus …".
				s += pageNos[0];
				if (pageNos.length > 1)
				{
					s += "-" + pageNos[1];
				}
				return String.format("Seite %s aus der Ausgabe %s", s, mGroupName);
			}
		}

		/**
		 * Prints the given raw pages one after another. Each rendered tile is printed, and the
		 * tile for the next page is then requested. After the last page, run hides the progress
		 * dialog on the UI thread. Cancelling the dialog stops all further work.
		 */
		class PrintPagesTask implements PdfTileListener, Runnable, DialogInterface.OnCancelListener
		{
			public PrintPagesTask(int pageRawIdx[], int w, int h)
			{
				this.pageIdxs = pageRawIdx;
				this.targetWidth = w;
				this.targetHeight = h;

				PdfActivity.this.showBlockingProgress(R.string.printGeneratingPage, this);

				bounds = new Rect(0, 0, w, h);

				jobTitle = PdfActivity.this.getPdfTitle() + ": ";

				// The tile manager may return a ready tile at once, which is handled immediately;
				// otherwise onTileAvailable is called back later.
				final PdfTileManager.Tile t = PdfActivity.this.getTileManager().requestFitPageTile(pageIdxs[pageIndex], false, true, targetWidth, targetHeight, this);
				if (t != null && t.getBitmap() != null)
				{
					onTileAvailable(t, t.isFullPage());
				}
			}

			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancelled = true;
			}

			@Override
			public void onTileAvailable(PdfTileManager.Tile tile, boolean fullSize)
			{
				// After a cancel, arriving tiles are ignored and no further pages are requested.
				if (cancelled)
					return;

				if (tile.getBitmap() != null)
				{
					// The job title ends with the 1-based page number, e.g. raw index 3 gives the
					// PDF title, ": " and 4.
					PrintUtils.printBitmapContent(jobTitle + (pageIdxs[pageIndex] + 1), tile.getBitmap(), PdfActivity.this, 1);
				}
				pageIndex++;

				if (pageIndex < pageIdxs.length)
				{
					final PdfTileManager.Tile t = PdfActivity.this.getTileManager().requestFitPageTile(pageIdxs[pageIndex], false, true, targetWidth, targetHeight, this);
					if ((t != null && t.getBitmap() != null))
					{
						onTileAvailable(t, t.isFullPage());
					}
				}
				else
				{
					PdfActivity.this.runOnUiThread(this);
				}
			}

			@Override
			public void run()
			{
				PdfActivity.this.hideBlockingProgress();
			}

			boolean cancelled = false;
			int pageIndex = 0;
			int[] pageIdxs;
			int targetWidth;
			int targetHeight;
			Rect bounds;
			String jobTitle;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A thumbnail click closes the thumbnails and restores the mini player before the base
			// class navigates to the page.
			View thumbList = MMApp.get().isSmartphone() ? thumbsGridView : mOverlayThumbsList;
			thumbList.setVisibility(View.INVISIBLE);
			showMiniPlayer();
			searchOuterLayout.setVisibility(View.GONE);
			thumbsToggleButton.setActivated(false);

			super.onItemClick(parent, view, position, id);
		}

		@Override
		protected PageThumbItemViewHolder createPageThumbItemViewHolder(View v)
		{
			return new ThumbViewHolder(v);
		}

		/**
		 * On tablets it defers to the base holder. On other devices it shows only the single-page
		 * image, the bookmark icon, the current-page mark and the page label, and both layouts
		 * show the category text.
		 */
		class ThumbViewHolder extends PageThumbItemViewHolder
		{
			ImageView singlePageImage;
			ImageView doublePageImage;
			View bookmarkIcon;
			View currMarkLayout;
			TextView pageNoText;
			TextView ressortText;

			PdfRawPage rawPage;

			public ThumbViewHolder(View v)
			{
				super(v);

				ressortText = v.findViewById(R.id.pdfOThumbRessortTextView);
				pageNoText = v.findViewById(R.id.pdfOThumbPageNoTextView);
				singlePageImage = v.findViewById(R.id.pdfOThumbSinglePageImage);
				doublePageImage = v.findViewById(R.id.pdfOThumbDoublePageImage);
				bookmarkIcon = v.findViewById(R.id.pdfOThumbBookmark);
				currMarkLayout = v.findViewById(R.id.pdfOThumbCurrMarkLayout);
			}

			@Override
			public void setup(PdfRawPage rawPage, int pageIdx)
			{
				if (MMApp.get().isTablet())
				{
					super.setup(rawPage, pageIdx);
				}
				else
				{
					this.rawPage = rawPage;

					if (ReaderOverlayController.this.hasBookmark(rawPage))
						bookmarkIcon.setVisibility(View.VISIBLE);
					else
						bookmarkIcon.setVisibility(View.INVISIBLE);

					if (ReaderOverlayController.this.isCurrentPage(rawPage))
						currMarkLayout.setBackgroundColor(ReaderOverlayController.this.getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
					else
						currMarkLayout.setBackgroundColor(Color.TRANSPARENT);

					pageNoText.setText(ReaderOverlayController.this.formatThumbPageIdxText(rawPage.getLogicalPageNumber()));

					doublePageImage.setVisibility(View.GONE);
					singlePageImage.setVisibility(View.VISIBLE);

					// A cached tile is shown at once; otherwise the image is cleared until
					// onTileAvailable delivers the bitmap.
					PdfTileManager.Tile t = ReaderOverlayController.this.getPdfActivity().getTileManager().requestThumbTile(pageIdx, this);

					if (t != null && t.getBitmap() != null)
					{
						singlePageImage.setImageBitmap(t.getBitmap());
					}
					else
						singlePageImage.setImageBitmap(null);
				}

				ressortText.setText(PdfActivity.this.getRessort(pageIdx));
			}

			@Override
			public void onTileAvailable(final PdfTileManager.Tile tile, boolean fullSize)
			{
				if (MMApp.get().isTablet())
				{
					super.onTileAvailable(tile, fullSize);
				}
				else
				{
					// Posted to the main thread; the raw page check drops tiles for a page this
					// holder no longer shows after being recycled.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (rawPage.getIdx() != tile.getRawPageIdx())
								return;
							singlePageImage.setImageBitmap(tile.getBitmap());
							singlePageImage.postInvalidate();
						}
					});
				}
			}
		}

		@Override
		public void onPdfPageChanged(int[] currPageNo)
		{
			super.onPdfPageChanged(currPageNo);

			if (PdfActivity.this.mDocName != null)
			{
				// A two-page spread sends one screen event per logical page number.
				FirebaseAnalyticsUtils.trackScreen(PdfActivity.this, PdfActivity.this.mDocName + " page: " + PdfActivity.this.getCurrLogicalPageNo()[0]);
				if (PdfActivity.this.getCurrLogicalPageNo().length > 1)
				{
					FirebaseAnalyticsUtils.trackScreen(PdfActivity.this, PdfActivity.this.mDocName + " page: " + PdfActivity.this.getCurrLogicalPageNo()[1]);
				}
			}
		}
	}

	public String getRessort(int position)
	{
		// "" until ResortLoaderThread has published the arrays.
		if (mResorts == null)
		{
			return "";
		}
		else
		{
			return mResorts[position];
		}
	}

	public String getRessortFilled(int position)
	{
		if (mResortsFilled == null)
		{
			return "";
		}
		else
		{
			return mResortsFilled[position];
		}
	}

	class ResortItemHolder implements View.OnClickListener
	{
		ResortItem resort;
		TextView nameText;

		public void bindResort(ResortItem resort)
		{
			this.resort = resort;
			this.nameText.setText(resort.getName());
		}

		public ResortItemHolder(View v)
		{
			nameText = v.findViewById(R.id.pdfResortNameText);
			nameText.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (v == nameText)
			{
				// Jumps to the category's first page and closes the category list.
				selectRawPageIdx(new int[] { resort.pageIdx }, true);
				if (mOverlayController != null)
				{
					((ReaderOverlayController) mOverlayController).hideRessortList();
				}
			}
		}
	}

	class ResortListAdapter extends BaseAdapter
	{
		List items;

		public ResortListAdapter(List items)
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int i)
		{
			return items.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			if (view == null)
			{
				// Recycled row views keep their holder in the tag, so rows are inflated only when
				// no view is passed in.
				view = LayoutInflater.from(PdfReaderActivity.get()).inflate(R.layout.pdf_reader_resort_list_item, viewGroup, false);
				view.setTag(new ResortItemHolder(view));
			}
			ResortItemHolder holder = (ResortItemHolder) view.getTag();
			holder.bindResort((ResortItem) items.get(i));

			return view;
		}
	}

	class ResortItem
	{
		public ResortItem(String name, int pageIdx)
		{
			this.name = name;
			this.pageIdx = pageIdx;
		}

		public String getName()
		{
			return name;
		}

		String name;
		int pageIdx;//first page idx

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (!(obj instanceof ResortItem))
			{
				return false;
			}
			// Equality is by name alone, which is what the loader's duplicate check relies on.
			return this.name.equals(((ResortItem) obj).name);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		FirebaseAnalyticsUtils.updateAppOptOutStatus();

		AudioActivityCompat.onStartAudioActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (loadingView != null)
		{
			// The loading indicator stays up only while an article from the intent is still
			// pending.
			if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty())
			{
				loadingView.setVisibility(View.GONE);
			}
		}

		AudioActivityCompat.onResumeAudioActivity(this);
		// Registered on every resume; onPause unregisters the receiver.
		setupAudioContentReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioActivityCompat.onStopAudioActivity(this);
	}

	// ------------ AUDIO implementation ------------

	private void setupAudioContentReceiver()
	{
		try
		{
			// Without media there is no audio to load.
			if (getPdfMedia() == null)
			{
				return;
			}

			mAudioContentReceiver = new P4PAudioContentReceiver(this, getPdfMedia(), getPdfIssueId());

			// Registered as not exported, so only broadcasts from within this app reach it.
			AppsUtil.registerReceiver(this, mAudioContentReceiver,
					new IntentFilter("de.cominto.blaetterkatalog.customer.hna.p4paudio.CONTENT_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);

			// Asks the media browser service for this issue's items. The receiver was created with
			// this activity as its callback, through which onContentReceived is reached.
			Intent intent = new Intent(this, MMMediaBrowserService.class);
			intent.setAction("de.cominto.blaetterkatalog.customer.hna.p4pmediabrowser.action.GET_ITEMS");
			intent.putExtra("documentId", getPdfIssueId());
			startService(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mAudioContentReceiver != null)
		{
			// Unregister exceptions are logged rather than thrown, so pausing continues.
			try
			{
				unregisterReceiver(mAudioContentReceiver);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onContentReceived(final List<P4PAudioItem> audioItems)
	{
		// The first block sorts the items against the article list and stores them; the second
		// then enables the playlist button when the list is non-empty.
		coroutineRunner.run(
				() -> {
					PdfAVActivity.sort(audioItems, PdfAVActivity.setupArticles(PdfReaderActivity.get()));
					mAudioItems = audioItems;
					return null;
				},
				o -> {
					getOverlayController().setPlayButtonEnabled(!mAudioItems.isEmpty());
					return null;
				});
	}

	class TextSearchController extends PdfTextSearchController
	{
		/**
		 * Both views are looked up when the controller is constructed, so the activity's layout
		 * must already be set.
		 */
		protected TextView hitCountText = PdfActivity.this.findViewById(R.id.pdfSearchHitCountText);
		protected View loadingProgress = PdfActivity.this.findViewById(R.id.pdfSearchLoadingProgressBar);

		public TextSearchController(PdfTextSearchProvider provider)
		{
			super(provider);
		}

		@Override
		public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			super.onItemClick(parent, view, position, id);
		}

		@Override
		protected SearchResultViewHolder createItemViewHolder(View v)
		{
			return new SearchResultViewHolder(v);
		}

		@Override
		public synchronized void pdfTextSearchOnNewResults(final PdfTextSearchTask task, final List results, final List searchResults)
		{
			super.pdfTextSearchOnNewResults(task, results, searchResults);

			final int count = searchResults.size();
			// Results can arrive off the UI thread, so the hit count is updated on the UI thread.
			// The progress bar stays visible while results keep coming in.
			PdfActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hitCountText.setText(Html.fromHtml(PdfActivity.this.getString(R.string.pdfSearchHeaderFormat, count)), TextView.BufferType.SPANNABLE);
					loadingProgress.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, final List searchResults)
		{
			super.pdfTextSearchOnSearchCompleted(task, searchResults);

			final int count = searchResults.size();
			PdfActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hitCountText.setText(Html.fromHtml(PdfActivity.this.getString(R.string.pdfSearchHeaderFormat, count)), TextView.BufferType.SPANNABLE);
					// On completion the final count is shown and the progress bar is hidden.
					loadingProgress.setVisibility(View.GONE);
				}
			});
		}

		class SearchResultViewHolder extends PdfTextSearchController.ItemViewHolder
		{
			public SearchResultViewHolder(View v)
			{
				super(v);
			}

			@Override
			public void setup(PdfTextSearchResult result)
			{
				this.mResult = result;

				String txt = result.getResultText();

				// Removes whitespace before punctuation and after opening quotes or parentheses,
				// e.g. "Hallo , Welt ( neu )" becomes "Hallo, Welt (neu )".
				txt = txt.replaceAll("\\s+([.,!?;:])", "$1").replaceAll("([„(])\\s+", "$1");

				mText.setText(txt);

				mThumbImg.setVisibility(View.GONE);
				mThumbDoubleImg.setVisibility(View.GONE);
				mTitle.setVisibility(View.GONE);
			}

			@Override
			public void setupAsScanCompletedIndicator(int count)
			{
				try
				{
					//text search item is forced to be a text item and all other content elements are disabled
					mThumbImg.setVisibility(View.GONE);
					mThumbDoubleImg.setVisibility(View.GONE);
					mTitle.setVisibility(View.GONE);
					mText.setVisibility(View.VISIBLE);
					mText.setText(String.format(mScanCompletedTextTemplate, count));
				}
				catch (Throwable ignore)
				{}
			}

			@Override
			public void setupAsScannedPageIndicator(int[] logicalPageNos)
			{
				try
				{
					//text search item is forced to be a text item and all other content elements are disabled
					mThumbImg.setVisibility(View.GONE);
					mThumbDoubleImg.setVisibility(View.GONE);
					mTitle.setVisibility(View.VISIBLE);
					mText.setVisibility(View.VISIBLE);
					mTitle.setText(R.string.pdf_text_search_item_scanning);
					// Shows the controller's current scan target, formatted the same way as the
					// thumbnail labels.
					String text = PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(mCurrentScanTargetLogicalPageNo);
					mText.setText(text);
				}
				catch (Throwable ignore)
				{}
			}
		}
	}

	private void showMiniPlayer()
	{
		// The mini player container is toggled only on non-tablet devices.
		if (MMApp.get().isTablet() == false)
		{
			mMiniPlayerContainer.setVisibility(View.VISIBLE);
		}
	}

	private void hideMiniPlayer()
	{
		if (MMApp.get().isTablet() == false)
		{
			mMiniPlayerContainer.setVisibility(View.GONE);
		}
	}
}
