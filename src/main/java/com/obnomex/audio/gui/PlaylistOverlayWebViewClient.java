/*
 * Base WebViewClient that forwards page start, page finish and URL loading to a
 * PlaylistOverlayCallbackHandler bound to the activity and WebView, and passes it the current
 * article id. Subclasses that override these hooks must call super so the handler still sees them.
 */
package com.obnomex.audio.gui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.CallSuper;
import androidx.fragment.app.FragmentActivity;

public abstract class PlaylistOverlayWebViewClient extends WebViewClient{
    private PlaylistOverlayCallbackHandler mHandler = null;

    public PlaylistOverlayWebViewClient(FragmentActivity activity, WebView wb) {
        this.mHandler = new PlaylistOverlayCallbackHandler(activity, wb, true);
    }

    public void onCurrentArticleChanged(String guid) {
        mHandler.setCurrentGuid(guid);
    }

    @CallSuper
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mHandler.onPageFinished(view, url);
    }

    @CallSuper
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mHandler.onPageStarted(view, url);
    }

    @CallSuper
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The handler decides first; the default WebViewClient behavior applies only if it
        // declines.
        if (mHandler.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
