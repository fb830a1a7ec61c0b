package com.obnomex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the licences of the open source libraries the app is built with.
 */
public class LicencesDialog {

	private static final String APACHE_2 = "Apache License, Version 2.0";
	private static final String APACHE_2_URL = "https://www.apache.org/licenses/LICENSE-2.0";

	/** Library name, copyright holder, licence name, licence URL. */
	private static final String[][] LIBRARIES = {
			{ "AndroidX (AppCompat, Fragment, RecyclerView, Media, ...)", "The Android Open Source Project", APACHE_2, APACHE_2_URL },
			{ "Material Components for Android", "Google LLC", APACHE_2, APACHE_2_URL },
			{ "ExoPlayer", "Google LLC", APACHE_2, APACHE_2_URL },
			{ "OkHttp", "Square, Inc.", APACHE_2, APACHE_2_URL },
			{ "okhttp-digest", "Rainer Burgstaller", APACHE_2, APACHE_2_URL },
			{ "Gson", "Google Inc.", APACHE_2, APACHE_2_URL },
			{ "Glide", "Google, Inc.", "BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide/blob/master/LICENSE" },
			{ "Timber", "Jake Wharton", APACHE_2, APACHE_2_URL },
			{ "Kotlin Standard Library, kotlinx.coroutines", "JetBrains s.r.o. and Kotlin Programming Language contributors", APACHE_2, APACHE_2_URL },
	};

	public static void showLicences(Activity activity) {
		StringBuilder html = new StringBuilder();
		html.append("Diese App verwendet die folgenden Open-Source-Bibliotheken:<br/><br/>");
		for (String[] lib : LIBRARIES) {
			html.append("<b>").append(lib[0]).append("</b><br/>")
					.append("Copyright ").append(lib[1]).append("<br/>")
					.append("<a href=\"").append(lib[3]).append("\">").append(lib[2]).append("</a><br/><br/>");
		}

		TextView text = new TextView(activity);
		// Converts 16 dp to pixels, truncating; a density of 2.0 gives 32 px.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(Html.fromHtml(html.toString()));
		// Without this movement method the anchors are styled but do not react to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		ScrollView scroll = new ScrollView(activity);
		scroll.addView(text);

		// The null listener means the button only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle("Lizenzen")
				.setView(scroll)
				.setPositiveButton("Schließen", null)
				.show();
	}
}
