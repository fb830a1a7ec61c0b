/*
 * Shows a single web page inside the app. The URL comes from the arguments set by newInstance. The
 * custom client shows the progress bar while a page loads and hides it when loading finishes. It
 * also sends mailto links and every non-https link to outside apps. If no URL was supplied, the
 * fragment asks its activity to go back instead of loading anything.
 */
package com.obnomex.munchenmerkur

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import com.obnomex.p4p.P4PWebViewClient

class InAppWebViewFragment: MMFragment() {
    override fun getMainActivity(): MainActivity? = null

    private fun getUrl(): String? = arguments?.getString(ARG_URL)

    /**
     * requireView throws outside the span between onCreateView and onDestroyView. The progress
     * bar is looked up through view instead, so a late client callback finds none and does nothing.
     */
    private fun getWebView(): WebView = requireView().findViewById(R.id.webView)

    private fun getProgressBar(): ProgressBar? = view?.findViewById(R.id.webViewProgressBar)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_in_app_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // JavaScript and file access are enabled, and pinch zoom works while the on-screen zoom
        // buttons stay hidden.
        getWebView().run {
            webViewClient = CustomWebViewClient()
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
        }
        getUrl()?.let {
            getWebView().loadUrl(it)
        } ?: run {
            activity?.onBackPressed()
        }
    }


    /**
     * Declared inner so it can reach the fragment's getProgressBar and startActivity.
     */
    inner class CustomWebViewClient: P4PWebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            getProgressBar()?.visibility = View.INVISIBLE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            getProgressBar()?.visibility = View.VISIBLE
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            // Mailto is checked first so that it opens a compose screen through SENDTO rather than
            // a VIEW intent. If no mail app is installed, nothing happens, but the link is still
            // not loaded.
            if(url.startsWith("mailto:")) {
                try {
                    startActivity(Intent(Intent.ACTION_SENDTO, uri))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            // anything that is not https is handed to an external app
            if ("https" != uri.scheme) {
                try{
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Throwable) {
                }
                return true
            }

            return false
        }
    }

    companion object {
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(url: String): InAppWebViewFragment = InAppWebViewFragment().apply {
            arguments = bundleOf(ARG_URL to url)
        }
    }
}
