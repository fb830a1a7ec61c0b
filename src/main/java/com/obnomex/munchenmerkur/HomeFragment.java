/*
 * Home screen fragment with three horizontal carousels (main issues, supplements, leaflets), a
 * Weekli web widget and a tappable advert image. onCreateView binds the views, builds the adapters
 * and sets up the widget. onResume registers for app events, re-reads the selected region, reloads
 * data and shows the advert. uiEvent then reacts to those events by reloading data, refreshing the
 * carousels or re-checking the widget. loadData is empty here, so the actual loading of documents
 * comes from an override.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.adapters.HomeFragmentCoverAdapter;
import com.obnomex.munchenmerkur.adapters.HomeFragmentSupplementAdapter;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.munchenmerkur.views.animations.ScaleInAnimationAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.NetworkMonitor;

import java.util.List;

@Deprecated
public class HomeFragment extends MMFragment implements EvReceiver
{
	private static final String TAG = "HomeFragment";

	protected List<PdfDocument> mMainDocs ;
	protected PdfGroup mSelectedRegion;

	protected HomeFragmentCoverAdapter mHomeFragmentCoverAdapter;
	protected HomeFragmentSupplementAdapter mHomeFragmentProspektsAdapter;
	protected HomeFragmentSupplementAdapter mHomeFragmentSupplementAdapter;
	/**
	 * Shared by the supplement and leaflet adapters and cleaned up in onDestroyView, so it lives
	 * only as long as the fragment's views.
	 */
	private CoroutineRunner runner = new CoroutineRunner("HomeFragment");

	/**
	 * These wrappers are what the recycler views hold, so change notifications go through them
	 * rather than the inner adapters.
	 */
	private ScaleInAnimationAdapter mScaleInHomeFragmentCoverAdapter;
	private ScaleInAnimationAdapter mScaleInHomeFragmentProspektsAdapter;
	private ScaleInAnimationAdapter mScaleInHomeFragmentSupplementAdapter;

	private TextView mWeekliTitle;
	private WebView mWeekliWebView;

	protected ImageView mAdvertContainer;
	/**
	 * Set by loadAdvert and null when no advert exists for the device type or the lookup throws.
	 */
	private Advert mCurrAdvert;

	TextView supplementSectionTitle;
	TextView leafletSectionTitle;
	RecyclerView mainIssuesRecyclerView;
	RecyclerView supplementRecyclerView;
	RecyclerView leafletRecyclerView;
	ScrollView scrollView;


	public HomeFragment(){}

	/**
	 * Only valid after recyclerViewsConfig has run from onCreateView, since the wrappers are
	 * created there.
	 */
	public void notifyHomeFragmentsAdapters(){
		mScaleInHomeFragmentCoverAdapter.notifyDataSetChanged();
		mScaleInHomeFragmentSupplementAdapter.notifyDataSetChanged();
		mScaleInHomeFragmentProspektsAdapter.notifyDataSetChanged();
	}

	/**
	 * Empty hook, called from onResume and uiEvent only when a region is selected or the region
	 * changes.
	 */
	protected void loadData(){
	}

	/**
	 * Depends on the recycler view fields already being bound by findViewById in onCreateView.
	 */
	private void recyclerViewsConfig(){
		mHomeFragmentCoverAdapter = new HomeFragmentCoverAdapter(this.getMainActivity());

		mScaleInHomeFragmentCoverAdapter = new ScaleInAnimationAdapter(mHomeFragmentCoverAdapter);

		mHomeFragmentSupplementAdapter = new HomeFragmentSupplementAdapter(this.getMainActivity(), runner, R.layout.item_home_supplements);
		mScaleInHomeFragmentSupplementAdapter = new ScaleInAnimationAdapter(mHomeFragmentSupplementAdapter);

		mHomeFragmentProspektsAdapter = new HomeFragmentSupplementAdapter(this.getMainActivity(), runner, R.layout.item_home_prospekts);
		mScaleInHomeFragmentProspektsAdapter = new  ScaleInAnimationAdapter(mHomeFragmentProspektsAdapter);

		mainIssuesRecyclerView.setLayoutManager(new LinearLayoutManager(this.getMainActivity(),
				LinearLayoutManager.HORIZONTAL, false));
		mainIssuesRecyclerView.setHasFixedSize(true);
		// Spacing combines the shared side margin with a per-list divider. The supplement and
		// leaflet lists both use the supplement divider dimension.
		mainIssuesRecyclerView.addItemDecoration(new HomeFragmentCoverAdapter.SpacesItemDecoration(
				(int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin),
				(int) getResources().getDimension(R.dimen.homeFragmentMainIssuesRecyclerViewItemsDivider)));

		mainIssuesRecyclerView.setAdapter(mScaleInHomeFragmentCoverAdapter);

		supplementRecyclerView.setLayoutManager(new LinearLayoutManager(this.getMainActivity(),
				LinearLayoutManager.HORIZONTAL, false));
		supplementRecyclerView.setHasFixedSize(true);
		supplementRecyclerView.addItemDecoration((new HomeFragmentCoverAdapter.SpacesItemDecoration(
				(int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin),
				(int) getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider))));

		supplementRecyclerView.setAdapter(mScaleInHomeFragmentSupplementAdapter);

		leafletRecyclerView.setLayoutManager(new LinearLayoutManager(this.getMainActivity(),
				LinearLayoutManager.HORIZONTAL, false));
		leafletRecyclerView.setHasFixedSize(true);
		leafletRecyclerView.addItemDecoration((new HomeFragmentCoverAdapter.SpacesItemDecoration(
				(int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin),
				(int) getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider))));

		leafletRecyclerView.setAdapter(mScaleInHomeFragmentProspektsAdapter);
	}

	private void setupWeekliWidget() {
		boolean showWeekliWebView = WeekliManager.get().shouldShowWeekliWidget();

		WeekliManager.get().setupWebViewTransparent(mWeekliWebView);

		// The title and the web view always share one visibility, so the title never shows without
		// the widget.
		mWeekliWebView.setVisibility(showWeekliWebView ? View.VISIBLE : View.GONE);
		mWeekliTitle.setVisibility(showWeekliWebView ? View.VISIBLE : View.GONE);

		// Passes 40 on tablets and 20 otherwise.
		String weekliUrl = WeekliManager.get().getUrl(isTablet() ? 40 : 20);
		String loadedUrl = mWeekliWebView.getUrl();
		// Loads only with network and when nothing is loaded yet (null or about:blank). Repeated
		// calls from events therefore don't reload a page already shown.
		boolean triggerWebViewLoad = Settings.hasNetwork() && (loadedUrl == null || loadedUrl.equals("about:blank"));

		// An empty URL skips the load even when the widget is visible.
		if(showWeekliWebView && triggerWebViewLoad && !weekliUrl.isEmpty()) {
			mWeekliWebView.loadUrl(weekliUrl);
		}
	}

	public Advert getCurrAdvert() {
		return mCurrAdvert;
	}

	public View.OnClickListener getDefaultAdvertClickHandler() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mCurrAdvert at click time, so the handler follows whichever advert
				// loadAdvert last stored.
				handleAdvertClick(getCurrAdvert());
			}
		};
	}

	public void handleAdvertClick(Advert advert) {
		if(advert != null) {
			String url = advert.getUrl();

			// The "http" prefix also matches "https". A null advert, a null URL or any other
			// scheme is ignored.
			if(url != null && url.startsWith("http")) {
				getMainActivity().openUrlInBrowser(advert.getUrl());
			}
		}
	}

	public void loadAdvert() {
		try {
			// Id 1 for smartphones, 2 for portrait non-smartphones, 3 otherwise. For example, a
			// tablet in landscape fails both checks and asks for id 3.
			Advertisement ad = App.get().getState().getAdverts().getAdvertisementForId(
					MMApp.get().isSmartphone() ? 1 : MMApp.get().isPortrait() ? 2 : 3);

			mCurrAdvert = ad == null ? null :
					new Advert(ad.getLinkUrl(), ad.getImage(), ad.getModified(), ad.getPdfGroupId());
		} catch (Throwable t) {
			mCurrAdvert = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		mWeekliTitle = view.findViewById(R.id.homeFragmentWeekliTitle);
		mWeekliWebView = view.findViewById(R.id.weekli_web_view);
		supplementSectionTitle = view.findViewById(R.id.homeFragmentBeilagenSectionTitle);
		leafletSectionTitle = view.findViewById(R.id.homeFragmentLeafletSectionTitle);
		mainIssuesRecyclerView = view.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		supplementRecyclerView = view.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		leafletRecyclerView = view.findViewById(R.id.homeFragmentLeafletRecyclerView);
		scrollView = view.findViewById(R.id.scrollView);

		mAdvertContainer = view.findViewById(R.id.homeFragmentAdvert);

		recyclerViewsConfig();

		setupWeekliWidget();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		EV.register("evDocAccessUpdated", this);
		EV.register("evZipDirReady", this);
		EV.register("evRegionChanged", this);
		EV.register("evTrialAboActivated", this);
		EV.register("evAppInitDone", this);
		EV.register("evNetworkMonitorStatusUpdate", this);

		// Re-read on every resume so a region chosen elsewhere is picked up.
		mSelectedRegion = MMApp.get().getSelectedRegionPdfGroup();

		// Data loads only once both a region and app state exist. Otherwise it waits for
		// evAppInitDone or evRegionChanged.
		if(mSelectedRegion != null && App.get().getState() != null) {
			loadData();
		}

		loadAdvert();
		showAdvert(getCurrAdvert());

		if(MMApp.get().isLandscape()) {
			// Posted so the scroll runs after layout. Scrolling immediately could act on views
			// that haven't been measured yet.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}

		FirebaseAnalyticsUtils.trackScreen(getActivity(), "Zeitungskiosk / Home");
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Releases the runner shared by the two supplement adapters once their views are gone.
		runner.cleanUp();
	}

	public void showAdvert(Advert advert) {
		if(advert == null) {
			mAdvertContainer.setVisibility(View.GONE);
		} else {
			mAdvertContainer.setVisibility(View.VISIBLE);
			advert.loadImageToView(mAdvertContainer);
			// This listener takes the advert from the clicked view's tag.
			// getDefaultAdvertClickHandler reads mCurrAdvert instead.
			mAdvertContainer.setOnClickListener(mAdvertOnClickListener);
		}
	}

	@Override
	public boolean uiEvent(String eventName, Object obj) {
		// Events arriving while the fragment isn't attached are skipped and reported as not
		// handled.
		if(!isAdded()) {
			return false;
		}

		/* Refresh on updated access */
		if ( eventName.equals("evDocAccessUpdated")){
			if(mSelectedRegion != null && App.get().getState() != null){
				loadData();
			}
		}
		else if(eventName.equals( "evAppInitDone") || eventName.equals("evRegionChanged")) {
			// The region is refreshed before the widget and loadData run. Unlike the access-update
			// branch, loadData is called here without a null check.
			mSelectedRegion = MMApp.get().getSelectedRegionPdfGroup();
			setupWeekliWidget();
			loadData();
		} else if(eventName.equals("evTrialAboActivated")) {
			loadData();
		}
		else if(eventName.equals( "evZipDirReady")){
			notifyHomeFragmentsAdapters();
		}

		else if(eventName.equals("evNetworkMonitorStatusUpdate") && obj != NetworkMonitor.NETWORK.NONE) {
			setupWeekliWidget();
		}

		// Returns true for any event while attached, including names that match no branch.
		return true;
	}

	/** Click listener for advert click */
	private View.OnClickListener mAdvertOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Advert advert = (Advert) v.getTag();
			handleAdvertClick(advert);
		}
	};
}
