package com.obnomex.p4p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Simple in-app browser: a full-screen WebView showing the url it was started with. Web views
 * elsewhere in the app can route their links here with {@link #attachAsLinkHandler}.
 */
public class InappBrowserActivity extends AppCompatActivity {

	public static final String EXTRA_URL = "inappBrowserUrl";
	public static final String EXTRA_TITLE = "inappBrowserTitle";

	/**
	 * App hook for links of an attached web view; it is asked before any other handling.
	 */
	public interface ExtraUrlHandler {
		/**
		 * @return true if the url was handled and nothing else should happen with it
		 */
		boolean handleUrlLoading(WebView view, String url);
	}

	/**
	 * Link handler installed by {@link #attachAsLinkHandler}. Order: the extra handler, then the
	 * external schemes of {@link P4PWebViewClient}, then web links, which open in this browser
	 * (or in the system browser when in-app opening is off).
	 */
	public static class LinkHandler extends P4PWebViewClient {
		protected String mTitle;
		protected boolean mOpenInApp;
		protected ExtraUrlHandler mExtraUrlHandler;

		protected LinkHandler(String title, boolean openInApp) {
			mTitle = title;
			mOpenInApp = openInApp;
		}

		public LinkHandler setExtraUrlHandler(ExtraUrlHandler handler) {
			mExtraUrlHandler = handler;
			return this;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mExtraUrlHandler != null && mExtraUrlHandler.handleUrlLoading(view, url))
				return true;
			if (super.shouldOverrideUrlLoading(view, url))
				return true;
			if (url == null || view == null)
				return false;
			String scheme = Uri.parse(url).getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
				return false;

			Context ctx = view.getContext();
			Intent intent;
			if (mOpenInApp) {
				intent = new Intent(ctx, InappBrowserActivity.class);
				intent.putExtra(EXTRA_URL, url);
				intent.putExtra(EXTRA_TITLE, mTitle);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			if (!(ctx instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(intent);
				return true;
			} catch (Throwable t) {
				// nothing can show it: let the web view load the link itself
				return false;
			}
		}
	}

	/**
	 * Sets a {@link LinkHandler} as the web view's client, so clicked links leave the web view.
	 *
	 * @param title     title shown by the in-app browser, null for the page's own title
	 * @param openInApp true to open web links in this activity, false for the system browser
	 * @return the installed handler, e.g. to add an {@link ExtraUrlHandler}
	 */
	public static LinkHandler attachAsLinkHandler(WebView webView, String title, boolean openInApp) {
		LinkHandler handler = new LinkHandler(title, openInApp);
		webView.setWebViewClient(handler);
		return handler;
	}

	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);

		final String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null)
			setTitle(title);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.setWebViewClient(new P4PWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (title == null && view.getTitle() != null)
					setTitle(view.getTitle());
			}
		});

		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			String url = getIntent().getStringExtra(EXTRA_URL);
			if (url == null) {
				finish();
				return;
			}
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and leaves the browser on its first page.
		if (mWebView != null && mWebView.canGoBack())
			mWebView.goBack();
		else
			super.onBackPressed();
	}
}
