/*
 * Shows one URL in an in-app WebView and handles three named events: closing the viewer, opening a
 * link in a custom tab, or opening it in an external browser. newInstance stores the URL in the
 * arguments, and onCreate copies it into mUrl. onCreateView configures the WebView and passes it
 * to WeekliManager, then either restores saved WebView state or loads mUrl. onResume registers for
 * the events, and uiEvent dispatches each one by name. A custom-tab launch that finds no activity
 * falls back to the plain browser path.
 */
package com.obnomex.munchenmerkur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.List;

public class WeekliWebViewFragment extends MMFragment implements EvReceiver {

	/**
	 * Key under which newInstance stores the URL and onCreate reads it back.
	 */
	private static final String K_URL = "kUrl";

	private WebView mWebView;

	/**
	 * Set only in onCreate; an absent key or a null value in the arguments becomes an empty
	 * string.
	 */
	private String mUrl;

	/**
	 * Any exception from startActivity, including no handler being found, ends in a short toast.
	 * Without an attached activity, the method does nothing.
	 */
	private void openInBrowser(Uri uri) {
		try {
			if (getActivity() != null) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(myIntent);
			}
		} catch (Exception e) {
			Toast.makeText(App.get(), "Webbrowser nicht gefunden.", Toast.LENGTH_SHORT).show();
		}
	}

	private void openInBrowser(String pUrl) {
		Uri uri = Uri.parse(pUrl);
		openInBrowser(uri);
	}

	public static WeekliWebViewFragment newInstance(String url) {
		WeekliWebViewFragment f = new WeekliWebViewFragment();
		Bundle args = new Bundle();
		args.putString(K_URL, url);
		f.setArguments(args);
		return f;
	}

	/**
	 * Pins the custom tab to a browser package that supports custom tabs, if one exists; otherwise
	 * the system chooses a handler.
	 */
	private void openInChromeCustomTabs(String url) {
		Uri uri = Uri.parse(url);

		// Collect the packages of all apps that can open web links
		PackageManager pm = App.get().getPackageManager();
		Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		List<String> names = new ArrayList<>();
		for (ResolveInfo resolveInfo : pm.queryIntentActivities(activityIntent,
				PackageManager.MATCH_ALL)) {
			names.add(resolveInfo.activityInfo.packageName);
		}

		CustomTabsIntent intent = new CustomTabsIntent.Builder().build();

		// Passing false for ignoreDefault lets CustomTabsClient prefer the default browser when it
		// supports custom tabs; it returns null when none of the names do.
		String packageName = CustomTabsClient.getPackageName(App.get(), names, false);
		if (packageName != null) {
			intent.intent.setPackage(packageName);
		}

		// The launch uses the application context rather than an activity, so the new-task flag is
		// required.
		intent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			intent.launchUrl(App.get(), uri);
		} catch (ActivityNotFoundException e) {
			// With no activity able to take the custom-tab intent, the same URI goes to the
			// generic ACTION_VIEW route.
			openInBrowser(uri);
		}
	}

	///
	/// Lifecycle Methods
	///

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// getString with a default returns "" for both a missing key and an explicit null
			// value, so later isEmpty checks never see null from here.
			mUrl = getArguments().getString(K_URL, "");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weekli_web_view, container, false);
		mWebView = view.findViewById(R.id.in_app_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);

		WeekliManager.get().setupWebView(mWebView);

		// A restored WebView keeps its own history and page. Otherwise the view loads mUrl.
		if (savedInstanceState != null) {
			// restoreState returns null when the bundle holds no usable WebView state. In that
			// case the page is loaded fresh from mUrl, as on a first creation.
			if (mWebView.restoreState(savedInstanceState) == null && !mUrl.isEmpty()) {
				mWebView.loadUrl(mUrl);
			}
		} else {
			if (!mUrl.isEmpty()) {
				mWebView.loadUrl(mUrl);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three event names checked in uiEvent are registered here, every time the fragment
		// resumes.
		EV.register("evWeekliCloseDocumentViewer", this);
		EV.register("evWeekliOpenInternalWebBrowser", this);
		EV.register("evWeekliOpenExternalWebBrowser", this);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView state is written only on non-smartphone devices. On smartphones, restoreState
		// later finds nothing and returns null, so mUrl is reloaded.
		if (!isSmartphone()) {
			if (mWebView != null) {
				mWebView.saveState(outState);
			}
		}
	}

	///
	/// EVENT Receiver
	///

	@Override
	public boolean uiEvent(String pEvent, Object pObject) {
		// Returning false leaves the event unhandled by this receiver.
		if (!canHandleUIEvent()) return false;
		if (pEvent.equals("evWeekliCloseDocumentViewer")) {
			final Activity activity = getActivity();
			if (activity != null) {
				// onBackPressed is posted to the UI thread, whichever thread delivered the event;
				// the event counts as handled even when no activity is attached.
				activity.runOnUiThread(() -> activity.onBackPressed());
			}
			return true;
		} else if (pEvent.equals("evWeekliOpenInternalWebBrowser")) {
			// The payload is cast to String; any other payload type throws ClassCastException
			// here.
			openInChromeCustomTabs((String) pObject);
			return true;
		} else if (pEvent.equals("evWeekliOpenExternalWebBrowser")) {
			openInBrowser((String) pObject);
			return true;
		}

		return false;
	}

}
