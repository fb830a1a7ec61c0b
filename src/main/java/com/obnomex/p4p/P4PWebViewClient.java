package com.obnomex.p4p;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the platform's web pages. Links whose scheme a WebView cannot show (mailto:,
 * tel:, market:, intent apps, ...) are handed to the app that handles them; web pages (http,
 * https, file, about, data, javascript) are left to the caller or the WebView.
 */
public class P4PWebViewClient extends WebViewClient {

	/**
	 * @return true when the url was handed to another app, false when the WebView (or a subclass)
	 * should deal with it
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null || view == null)
			return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || isWebScheme(scheme))
			return false;

		Intent intent = scheme.equalsIgnoreCase("mailto") ? new Intent(Intent.ACTION_SENDTO, uri) : new Intent(Intent.ACTION_VIEW, uri);
		Context ctx = view.getContext();
		// Outside an activity context the new activity needs its own task.
		if (!(ctx instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	protected static boolean isWebScheme(String scheme) {
		String s = scheme.toLowerCase();
		return s.equals("http") || s.equals("https") || s.equals("file") || s.equals("about") || s.equals("data") || s.equals("javascript");
	}
}
