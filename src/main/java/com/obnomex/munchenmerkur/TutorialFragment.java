package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.util.WebTextCache;

public class TutorialFragment  extends MMFragment implements View.OnClickListener, WebTextCache.Callback {

	/**
	 * Read from the MODE_KEY argument in onCreate: -1 when arguments exist but lack the key, and
	 * 0, the welcome message, when there are no arguments.
	 */
	private int currentMode;

	View progressBar;

	protected View mCloseBtn;
	protected View mBoardingNextBtn;
	protected View mBoardingPrevBtn;

	public static final String MODE_KEY = "mode_bundle_key";
	public static final int MODE_WELCOME_MESSAGE = 0;
	public static final int MODE_TUTORIAL = 1;

	protected boolean mIsBoarding = false;

	String loadedUrl = null; // last url requested through the web view, kept across state saves
	WebViewClient webClient;
	WebView webView;

	@Override
	public boolean handleBackPressed() {
		// While boarding, back acts as the Previous button; otherwise the parent class decides.
		if(mIsBoarding){
			mBoardingPrevBtn.performClick();
			return true;
		}
		return super.handleBackPressed();
	}

	public TutorialFragment(){
		// The client only touches progressBar from page callbacks, which come after onCreateView
		// has set it and installed the client.
		webClient = new P4PWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// a close:// link acts like the currently active close button
				if(url.equalsIgnoreCase("close://")){
					(mIsBoarding?mBoardingNextBtn:mCloseBtn).performClick();
					return true;
				}

                progressBar.setVisibility(View.VISIBLE);
				loadedUrl = url;
				// When the cache returns text at once, it is loaded directly through the same
				// callback used for later results.
				String cached = WebTextCache.get().get(url, TutorialFragment.this);
				if (cached != null)
					onWebTextCacheLoaded(url, cached);
				// Returning true keeps the web view from navigating by itself. The URL is
				// fetched through WebTextCache instead, and loadedUrl is kept for onSaveInstanceState.
				return true;
			}
		};

	}

	@Override
	public void onClick(View view) {

		// Close hides the fragment and returns, so trialAboCheck is not reached.
		if(view == mCloseBtn) {
			getMainActivity().hideFullscreenFragment();
			if(view != mBoardingNextBtn)
				return;
		}
		else if(view == mBoardingPrevBtn) {
			// Previous leads back to login from the welcome step and back to push settings from
			// the tutorial step.
			if(currentMode != TutorialFragment.MODE_TUTORIAL) {
				getMainActivity().showLoginFragment(true);
			} else {
				getMainActivity().showPushSettings(true,false);
			}
			return;
		}
		else if(view == mBoardingNextBtn) {
			// From the welcome step Next picks a region and opens the region list, or push
			// settings when there is only one region, and returns without the trial check. From
			// the tutorial step it marks boarding done, closes, and falls through to
			// trialAboCheck.
			if(currentMode != TutorialFragment.MODE_TUTORIAL) {
				MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
				if(!MMApp.get().singleRegion())
					getMainActivity().showRegionsFragment(true);
				else
					getMainActivity().showPushSettings(true,false);
				return;
			}
			else {
				MMApp.get().setBoardingDone(true);
				getMainActivity().hideFullscreenFragment();
			}
		}
		else {
			return;
		}
		MMApp.get().trialAboCheck();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Previous is disabled on the boarding welcome step once the user is logged in via SSO,
		// because from there it would lead to the login screen.
		if(mIsBoarding && currentMode == TutorialFragment.MODE_WELCOME_MESSAGE && App.get().ssoLoggedIn()) {
			mBoardingPrevBtn.setEnabled(false);
		}
		else {
			if(mIsBoarding)
				mBoardingPrevBtn.setEnabled(true);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
			loadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}

		if(getArguments() != null)
			currentMode = getArguments().getInt(MODE_KEY, -1);
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);

		mCloseBtn = rootView.findViewById(R.id.closeBtn);
		mBoardingNextBtn = rootView.findViewById(R.id.tutorial_btn_next);
		mBoardingPrevBtn = rootView.findViewById(R.id.tutorial_btn_prev);

		if(mIsBoarding) {
			mCloseBtn.setVisibility(View.INVISIBLE);
			mBoardingNextBtn.setVisibility(View.VISIBLE);
			mBoardingPrevBtn.setVisibility(View.VISIBLE);
			mBoardingNextBtn.setOnClickListener(this);
			mBoardingPrevBtn.setOnClickListener(this);
		}
		else {
			mCloseBtn.setOnClickListener(this);
			mCloseBtn.setVisibility(View.VISIBLE);
			mBoardingNextBtn.setVisibility(View.INVISIBLE);
			mBoardingPrevBtn.setVisibility(View.INVISIBLE);
		}

		progressBar = rootView.findViewById(R.id.webViewProgressBar);

		webView = (WebView) rootView.findViewById(R.id.tutorialWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		webView.setWebViewClient(webClient);

		// The hello message supplies both the inline welcome HTML and the tutorial URL; when the
		// one needed is null, the WebView stays empty.
		HelloMessage helloMessage = MMApp.get().getState().getMainJSON().getHelloMessageObject();

		if (currentMode == MODE_WELCOME_MESSAGE) {
			String msg =helloMessage.getNormalMessage();
			if (msg != null) {
				webView

						.loadDataWithBaseURL(null,  msg, "text/html; charset=utf-8", "utf-8", null);
			}
		}
		else {
			String pageUrl =helloMessage.getTutorialMessagePath();
			if (pageUrl != null) {
				webView.loadUrl(pageUrl);
			}
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsBoarding", mIsBoarding);
		outState.putString("mCurrentlyLoadedUrl", loadedUrl);
	}

	public TutorialFragment setBoardingMode(boolean boardingMode) {
		mIsBoarding = boardingMode;
		return this;
	}

	@Override
	public void onWebTextCacheLoaded(final String url, final String html) {
		// Loading is posted to the UI thread because the WebView must be used there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (html != null) {

					String replaced = html.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');


					// The URL serves as base and history URL, so relative links in the loaded page
					// resolve against it.
					webView.loadDataWithBaseURL(url, html, "text/html; charset=utf-8", "utf-8", url);
					webView.postInvalidateDelayed(1000);

				}
			}
		});

	}
}
