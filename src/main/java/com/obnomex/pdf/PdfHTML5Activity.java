package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;

import java.io.File;

/**
 * Shows an HTML5 box of a page full screen in a web view, with a close button.
 */
public class PdfHTML5Activity extends AppCompatActivity implements View.OnClickListener {

	public static final String EXTRA_URL = "pdfHtml5Url";

	protected WebView mWebView;
	protected View mCloseBtn;

	/**
	 * Opens the box; a url without scheme is a file of the media directory.
	 *
	 * @return false if it could not be opened
	 */
	public static boolean showHtml5Box(Activity act, PdfMedia.PdfHtml5 item, PdfMedia media) {
		try {
			String url = item.getMediaUrl();
			if (url == null || url.length() == 0) {
				return false;
			}
			if (!url.contains("://") && media != null && media.getMediaDir() != null) {
				url = "file://" + new File(media.getMediaDir(), url).getAbsolutePath();
			}
			Class<? extends Activity> cls = PdfReader.get() != null ? PdfReader.get().getHtml5ActivityClass() : null;
			Intent intent = new Intent(act, cls != null ? cls : PdfHTML5Activity.class);
			intent.putExtra(EXTRA_URL, url);
			act.startActivity(intent);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ImageButton close = new ImageButton(this);
		close.setImageResource(R.drawable.close_x_btn);
		close.setBackgroundColor(0);
		close.setContentDescription("Schließen");
		close.setOnClickListener(this);
		int m = (int) (8 * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		lp.setMargins(m, m, m, m);
		root.addView(close, lp);
		mCloseBtn = close;

		setContentView(root);
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseBtn) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
}
