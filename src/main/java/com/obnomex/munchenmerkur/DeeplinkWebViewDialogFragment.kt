/*
 * Shows deeplink pages in the in-app web view dialog and turns some navigations into app actions
 * instead of page loads. DeeplinkWebViewClient shows the progress view while a page loads. For
 * each requested URL it does one of three things: it hands mailto links to a mail app; it closes
 * the dialog and posts EV_DEEPLINK_URL_CLOSED for an "anmelden" path or an app-link host; or it
 * opens any other URL outside the web view. Which toast appears depends on the fragment's mUrl,
 * not on the URL being loaded.
 */
package com.obnomex.munchenmerkur

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast

import com.obnomex.events.EV
import com.obnomex.p4p.App
import com.obnomex.p4p.P4PWebViewClient

import timber.log.Timber

class DeeplinkWebViewDialogFragment : InAppWebViewDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Set after super.onCreateView, replacing any client the base class may have installed.
        mWebView.webViewClient = DeeplinkWebViewClient()

        // Marks requests as coming from the Android web view
        val settings = mWebView.settings
        val userAgentString = settings.userAgentString
        settings.userAgentString = "$userAgentString is-android-webview"

        return view
    }

    private inner class DeeplinkWebViewClient : P4PWebViewClient() {

        override fun onPageStarted(view: WebView?, url: String, bitmap: Bitmap?) {
            super.onPageStarted(view, url, bitmap)

            mProgress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.e("TUTORIAL", "onPageFinished: $url")
            mProgress.visibility = View.INVISIBLE
        }

        /**
         * Every handled branch returns true, so the web view never loads these URLs itself; only
         * if a step throws does the base client decide.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
            try {
                log("shouldOverrideUrlLoading | url: $s")

                val uri = Uri.parse(s)

                //Hosts
                val interceptHosts = uri.host == getString(R.string.app_link_host_staging) || uri.host == getString(R.string.app_link_host)
                //Paths
                val anmeldenPath = uri.pathSegments.firstOrNull() == "anmelden"

                // Checked before the path and host tests, so mailto links never close the dialog;
                // a missing mail app is ignored and the link is still consumed.
                s?.let {
                    if (s.startsWith("mailto:")) {
                        val i = Intent(Intent.ACTION_SENDTO, Uri.parse(s))
                        try {
                            startActivity(i)
                        } catch (e: android.content.ActivityNotFoundException) {
                        }
                        return true
                    }
                }

                when {
                    // Tested before the host, so an anmelden path on an app-link host takes this
                    // branch and posts false.
                    anmeldenPath -> {
                        if (isForgotPasswordUrl())
                            Toast.makeText(App.get().currActivity, R.string.passwordChanged, Toast.LENGTH_SHORT).show()
                        mainActivity.onBackPressed()
                        EV.post(EV_DEEPLINK_URL_CLOSED, false)
                        return true
                    }
                    interceptHosts -> {
                        if (isRegisterUserUrl())
                            Toast.makeText(App.get().currActivity, R.string.userRegistered, Toast.LENGTH_SHORT).show()
                        mainActivity.onBackPressed()
                        EV.post(EV_DEEPLINK_URL_CLOSED, true)
                        return true
                    }
                    else -> {
                        // An external site, for example, opens in another app; if no activity
                        // handles it, the exception falls through to the base client.
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        return true
                    }
                }

            } catch (t: Throwable) {
                log("shouldOverrideUrlLoading | failed: $t")
                return super.shouldOverrideUrlLoading(view, s)
            }

        }
    }

    /**
     * A plain substring test, so any mUrl containing "passwort" anywhere matches.
     */
    private fun isForgotPasswordUrl(): Boolean {
        return mUrl.contains("passwort")
    }

    private fun isRegisterUserUrl(): Boolean {
        return mUrl.contains("kontobestaetigung")
    }

    companion object {
        private const val TAG = "DeeplinkWebViewDialogFragment"

        /**
         * Posted with a Boolean: true after an app-link host URL, false after an anmelden URL.
         */
        const val EV_DEEPLINK_URL_CLOSED = "EvDeeplinkUrlClosed"

        /**
         * While false, log() does nothing; set it to true to send its messages to Timber.
         */
        private const val DBG = false
    }

    private fun log(message: String) {
        if (DBG) Timber.i("$TAG @${hashCode()} | $message")
    }
}
