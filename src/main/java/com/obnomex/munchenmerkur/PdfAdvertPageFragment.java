/*
 * Shows one page of a PDF reader as a web page instead of a PDF page. onCreate takes the page
 * position from the fragment arguments, asks the reader activity for that page's custom data and
 * uses its string form as the URL, which onCreateView loads into a JavaScript-enabled WebView. A
 * bottom bar with a back button is visible only while the WebView has history to return to. The
 * web client re-checks this at every page start and finish and swaps the WebView's layout params
 * so its bottom margin makes room for the bar. Each link is first offered to the activity's
 * handleUrl, which may consume it.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

public class PdfAdvertPageFragment extends PageFragment implements View.OnClickListener {

    protected int mPosition;
    protected String mUrl;
    protected WebView mWebView;
    protected View mWebViewBackBtn;
    protected View mBottomBarView;
    protected FrameLayout.LayoutParams mLpBottomBarHidden, mLpBottomBarVisible;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "pos" argument selects which reader page supplies the URL, so the creator of this
        // fragment must set it.
        mPosition = getArguments().getInt("pos");
        mUrl = PdfReaderActivity.get().getViewPage(mPosition).getCustomPageData().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pdf_advert_page, container, false);
        mWebView = (WebView)v.findViewById(R.id.pdfReaderAdPageWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(mWebViewlient);
        // Starting with an empty history keeps canGoBack() false on the first page, so the bar
        // stays hidden until the user follows a link inside the page.
        mWebView.clearHistory();

        mBottomBarView = v.findViewById(R.id.bottomBar);
        if( mBottomBarView != null ) {
            mBottomBarView.setVisibility(View.GONE);
        }
        mWebViewBackBtn = v.findViewById(R.id.webViewBackBtn);
        if( mWebViewBackBtn != null ) mWebViewBackBtn.setOnClickListener(this);

        // The inflated params serve as the bar-hidden variant. The copy gets a bottom margin equal
        // to the bar height: with a 48px dimension, the WebView ends 48px above the bottom and the
        // bar does not cover content. Copying keeps that margin out of the hidden variant.
        mLpBottomBarHidden = (FrameLayout.LayoutParams)mWebView.getLayoutParams();
        mLpBottomBarVisible = new FrameLayout.LayoutParams((ViewGroup.LayoutParams) mLpBottomBarHidden);
        mLpBottomBarVisible.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.htmlReaderBottomBarHeight));
        mWebView.loadUrl(mUrl);
        return v;
    }

    /**
     * Changes bar visibility and WebView margins together so the two never disagree.
     */
    protected void setupBackBtnVisibility() {
        if( mWebView.canGoBack() ) {
            mBottomBarView.setVisibility(View.VISIBLE);
            mWebView.setLayoutParams(mLpBottomBarVisible);
        } else {
            mBottomBarView.setVisibility(View.GONE);
            mWebView.setLayoutParams(mLpBottomBarHidden);
        }
    }

    protected WebViewClient mWebViewlient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final PdfActivity act = (PdfActivity) PdfReaderActivity.get();
            if (act.handleUrl(url)) return true;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setupBackBtnVisibility();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setupBackBtnVisibility();
        }
    };

    @Override
    public void onClick(View v) {
        if( v == mWebViewBackBtn ) {
            if( mWebView.canGoBack() ) {
                mWebView.goBack();
            }
        }
    }
}
