/*
 * Shows a WebView in a full-screen fragment, or in a frameless dialog on tablets, and picks its
 * content from the string passed under URL. A keyword selects bundled HTML text (impressum,
 * privacy, faq, terms of use), the tutorial page, or the account-deletion page built from SSO
 * settings. Any other string is loaded as an address or rendered directly as HTML. An inner
 * WebViewClient keeps mailto, non-https and account-delete callback links out of the WebView,
 * shows the spinner and back bar around each load, and injects device parameters into the delete
 * page. The tutorial button fetches HTML through WebTextCache, which may deliver it later through
 * onWebTextCacheLoaded.
 */
package com.obnomex.munchenmerkur;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PInstanceParams;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.P4PAppSettings;
import com.obnomex.util.WebTextCache;

import java.net.URLEncoder;

public class InAppWebViewDialogFragment extends MMDialogFragment
        implements View.OnClickListener, WebTextCache.Callback, CompoundButton.OnCheckedChangeListener {

    /**
     * Argument key under which callers put the content selector; onClick rewrites it, so a
     * recreated view reloads the tutorial.
     */
    public static final String URL = "urlBundle";

    protected View mCloseBtn;
    protected WebView mWebView;
    protected View mErrorText;
    protected View mErrorTextNoNetwork;
    protected View mProgress;
    /**
     * Content selector read from the arguments in onCreateView; besides the keywords it can hold
     * an http or file URL or raw HTML, and for impressum it gets a region suffix.
     */
    protected String mUrl;
    protected View mBottomBar;
    protected View mBackBtn;
    protected View mLoadTutorialBtn;
    /**
     * Read once in onCreate from the main JSON parameters; stays null if that lookup throws.
     */
    protected String mTutorialUrl;
    protected String mImpressumUrl;
    protected String mCurrentlyLoadedUrl=null;

    protected View trackingSwitchOnOffContainer;
    private SwitchCompat trackingSwitchOnOff;

    private boolean shouldReload = false;

    /**
     * Before onboarding is done, going back also brings up the login screen; the base class then
     * decides whether the press is consumed.
     */
    @Override
    public boolean handleBackPressed() {
        if(!MMApp.get().isBoardingDone()){
            getMainActivity().showLoginFragment(true);
        }
        return super.handleBackPressed();
    }

    /**
     * Passes the privacy switch state straight to analytics tracking; the switch is shown only on
     * the privacy page.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        FirebaseAnalyticsUtils.enableTracking(b);
    }

    /**
     * Single client for the WebView; its callbacks use mProgress and mBottomBar, so they rely on
     * onCreateView having found those views.
     */
    WebViewClient webViewClient= new P4PWebViewClient(){

        // True between onPageStarted and onPageFinished.
        boolean pageLoading=false;

        // Returning true keeps the WebView from navigating; only https links fall through to false
        // and load inside the view.
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // mailto links go to an email app via ACTION_SENDTO; if no such app exists the
            // exception is swallowed and the link is still consumed.
            if(url.startsWith("mailto:")){
                Intent i= new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            else {
                // The delete page reports back by navigating to this custom scheme with a status
                // parameter: status=OK logs out and shows the done message, status=ok_mail_send
                // logs out and shows the email message, and any other or missing status does
                // nothing.
                if(url.startsWith("obnomex://account-delete")){
                    try{
                        Uri uri= Uri.parse(url);
                        String status= uri.getQueryParameter("status");

                        if(status!=null && status.equalsIgnoreCase("ok")){
                            MMApp.get().sso().logout();
                            // However the message dialog is closed, its dismiss listener backs out
                            // of this screen.
                            new AlertDialog.Builder(requireContext()).setMessage(R.string.account_deletion_done).setPositiveButton(R.string.ok, null).setOnDismissListener((d)-> closeAfterAccountDeleted(d)).show();
                        }
                        else if(status!=null && status.equalsIgnoreCase("ok_mail_send")){
                            MMApp.get().sso().logout();
                            new AlertDialog.Builder(requireContext()).setMessage(R.string.account_deletion_done_email).setPositiveButton(R.string.ok, null).setOnDismissListener((d)-> closeAfterDeleteMailSent(d)).show();
                        }
                    }catch (Throwable ignore){}
                    return true;
                }
                else {
                    // Any other non-https scheme, plain http included, goes to an outside app via
                    // ACTION_VIEW; whether that works or throws, the WebView does not load it.
                    if(!"https".equals(Uri.parse(url).getScheme())) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return true;
                        } catch (Throwable ignore) {
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        // Both close helpers press back on the host activity once the message dialog has been
        // dismissed.
        private void closeAfterDeleteMailSent(DialogInterface d) {
            requireActivity().onBackPressed();
        }

        private void closeAfterAccountDeleted(DialogInterface d) {
            requireActivity().onBackPressed();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageLoading=true;
            Log.e("TUTORIAL", "onPageStarted: "+url);
            mProgress.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("TUTORIAL", "onPageFinished: "+url);
            mProgress.setVisibility(View.INVISIBLE);

            // The back bar appears only when there is history and the content is not the tutorial;
            // e.g. after following a link from the FAQ page, canGoBack is true and the bar shows.
            if(!view.canGoBack() || mUrl.equals(mTutorialUrl)){
                mBottomBar.setVisibility(View.GONE);
            }
            else {
                mBottomBar.setVisibility(View.VISIBLE);
            }

            // Parameters are injected after each finished load of the delete page, so the page's
            // setParams function exists by the time it is called.
            if(mUrl.equals("deleteAccount")){
                setupSsoParams(view);
            }
            pageLoading=false;
        }
    };

    /**
     * Builds a javascript: URL that calls setParams with nine quoted arguments in this order:
     * UDID, app version, application id, OS version, device type, language, country, stored SSO
     * email and app id. URL-encoding turns quotes and spaces into % escapes, so the values that
     * get encoded cannot break the string literals. Any exception, such as a null UDID, silently
     * drops the call.
     */
    private void setupSsoParams(WebView view) {
        try {
            P4PInstanceParams p4PInstanceParams= App.get().p4pInstanceParams();
            String udid= p4PInstanceParams.getUDID();
            udid= URLEncoder.encode(udid, "utf-8");

            String appId= p4PInstanceParams.getAPPID();
            // A null app id is not encoded and reaches the page as the text null through string
            // concatenation.
            if(appId!=null){
                appId= URLEncoder.encode(p4PInstanceParams.getAPPID(), "utf-8");
            }

            String ssoId= p4PInstanceParams.getSSOID();
            if(ssoId!=null){
                ssoId= URLEncoder.encode(p4PInstanceParams.getSSOID(), "utf-8");
            }
            String clientid= URLEncoder.encode(C.get.getApplicationId(), "utf-8");
            String osType= URLEncoder.encode(p4PInstanceParams.getOsType(), "utf-8");
            String osLanguage= URLEncoder.encode(p4PInstanceParams.getDeviceLanguageCode(), "utf-8");
            String country= URLEncoder.encode(p4PInstanceParams.getDeviceCountryCode(), "utf-8");
            String osVersion= URLEncoder.encode(p4PInstanceParams.getOsVersion(), "utf-8");
            String deviceType= p4PInstanceParams.getDeviceType();
            String appVersion= URLEncoder.encode(p4PInstanceParams.getAppVersion(), "utf-8");
            String carrierInfo= URLEncoder.encode(p4PInstanceParams.getDeviceCarrierInfo(), "utf-8");
            // Empty when no SSO email has been stored.
            String recoveryCode= App.getPreferences().getString("prefSsoUserEmail", "");
            view.loadUrl("javascript:setParams('"+udid+"','"+appVersion+"','"+clientid+"','"+osVersion+"','"+deviceType+"','"+osLanguage+"','"+country+"','"+recoveryCode+"','"+appId+"')");
        }catch (Throwable ignore){}
    }

    /**
     * Close dismisses the dialog on tablets and otherwise asks the activity to hide the fullscreen
     * fragment; either way, a user who has not finished onboarding is then sent to login.
     */
    @Override
    public void onClick(View view) {
        if(view == mCloseBtn){
            if (isTablet())
                this.dismiss();
            else
                getMainActivity().hideFullscreenFragment();
            if(!MMApp.get().isBoardingDone()) {
                getMainActivity().showLoginFragment(true);
            }
        }
        else {
            if (view == mBackBtn) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    // With no history, the back button only hides the bar.
                    mBottomBar.setVisibility(View.GONE);
                }
            } else if (view == mLoadTutorialBtn) {
                // Tutorial HTML comes from WebTextCache keyed by the tutorial URL; if it is not
                // ready yet, onWebTextCacheLoaded loads it when it arrives.
                mUrl = MMApp.get().getState().getMainJSON().getParameter("TutorialUrl");
                // Storing the new URL in the arguments makes a recreated view open the tutorial
                // instead of the original page.
                getArguments().putString(URL, mUrl);
                String flow_id= mUrl;
                String html = WebTextCache.get().get(flow_id, this);
                if (html != null) {
                    mWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                }
                mLoadTutorialBtn.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Each JSON lookup has its own guard, so a missing parameter leaves only its own field null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            mCurrentlyLoadedUrl=savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
        // On tablets the fragment becomes a frameless transparent dialog; on phones the default
        // style stays.
        if(isTablet()) setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
        try {
            mTutorialUrl = MMApp.get().getState().getMainJSON().getParameter("TutorialUrl");
        }catch(Throwable t){
        }
        try{
            mImpressumUrl = MMApp.get().getState().getMainJSON().getParameter("impressum");
        }catch(Throwable t){}
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Callers must set arguments; a null bundle here throws outside the try block.
        mUrl = getArguments().getString(URL);

        View view = inflater.inflate(R.layout.inapp_webview_fragment, container, false);

        // All view setup shares one try block: if any step throws, the views after it stay unset
        // and the inflated layout is still returned.
        try{
            mBottomBar = view.findViewById(R.id.bottomBar);
            mBottomBar.setVisibility(View.GONE);
            mBackBtn = view.findViewById(R.id.webViewBackBtn);
            mBackBtn.setOnClickListener(this);
            trackingSwitchOnOffContainer=view.findViewById(R.id.trackingSwitchOnOffContainer);
            trackingSwitchOnOffContainer.setVisibility(View.GONE);
            trackingSwitchOnOff=view.findViewById(R.id.trackingSwitchOnOff);
            trackingSwitchOnOff.setOnCheckedChangeListener(this);
            mErrorText = view.findViewById(R.id.errorText);
            mErrorText.setVisibility(View.INVISIBLE);
            mErrorTextNoNetwork = view.findViewById(R.id.errorNoNetworkText);
            mErrorTextNoNetwork.setVisibility(View.INVISIBLE);
            mWebView = (WebView) view.findViewById(R.id.webView);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);

            mWebView.setWebViewClient(webViewClient);
            mLoadTutorialBtn = view.findViewById(R.id.loadTutorialBtn);
            // The tutorial button may be absent from the layout, so it alone is null-checked.
            if(mLoadTutorialBtn!=null) {
                mLoadTutorialBtn.setOnClickListener(this);
                mLoadTutorialBtn.setVisibility(View.GONE);
            }
            if (mUrl != null) {
                if (mUrl.equals("impressum")) {
                    final String key = mUrl;
                    // Impressum text is looked up per region first, e.g. impressum.<regionKey>,
                    // and falls back to the plain impressum key; mUrl keeps the suffixed value.
                    mUrl += "." + MMApp.get().getSelectedRegionPdfGroup().getProperties().getUniqueKey();
                    String html = App.get().getTextAssetManager().getText(mUrl);
                    if (html == null) {
                        html = App.get().getTextAssetManager().getText(key);
                    }
                    if (html != null) {
                        mWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                    }
                } else if (mUrl.equals("privacy")) {
                    // The listener is already attached, so presetting the switch can call
                    // enableTracking with the value it already has.
                    trackingSwitchOnOffContainer.setVisibility(View.VISIBLE);
                    trackingSwitchOnOff.setChecked(FirebaseAnalyticsUtils.trackingEnabled());
                    String html = App.get().getTextAssetManager().getText(mUrl);
                    if (html != null) {
                        mWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                    }
                } else if (mUrl.equals("TutorialUrl") || mUrl.equals(mTutorialUrl)) {
                    final String tutorialMessagePath = MMApp.get().getState().getMainJSON().getHelloMessageObject().getTutorialMessagePath();
                    if (tutorialMessagePath != null) {
                        mWebView.loadUrl(tutorialMessagePath);
                    }
                }
                else if (mUrl.equals("faq")) {
                    String html = App.get().getTextAssetManager().getText(mUrl);
                    if (html != null) {
                        mWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                    }
                }
                else if(mUrl.equals("termsOfUse")) {
                    String termsHtml = App.get().getTextAssetManager().getText(mUrl);
                    if (termsHtml != null) {
                        mWebView.loadDataWithBaseURL(null, termsHtml, "text/html; charset=utf-8", "utf-8", null);
                    }
                }
                else if(mUrl.equals("deleteAccount")){
                    String deleteAccountUrl;

                    P4PAppSettings appSettings= App.get().getState().getMainJSON().getAppSettings();
                    String baseUrl= appSettings.findSetting("SSO", "baseUrl", null);
                    String path= appSettings.findSetting("SSO", "deleteAccount", null);
                    Uri url= Uri.parse(baseUrl).buildUpon().appendEncodedPath(path).build();

                    deleteAccountUrl= url.toString();

                    mWebView.loadUrl(deleteAccountUrl);
                }
                else {
                    if(mUrl.startsWith("http") || mUrl.startsWith("file://")) {
                        if (!Settings.hasNetwork()) {
                            mErrorTextNoNetwork.setVisibility(View.VISIBLE);
                        } else {
                            mWebView.getSettings().setSupportZoom(true);
                            mWebView.getSettings().setBuiltInZoomControls(true);
                            mWebView.getSettings().setDisplayZoomControls(false);
                            mWebView.loadUrl(mUrl);
                        }
                    }
                    else {
                        mWebView.loadDataWithBaseURL(null, mUrl, "text/html; charset=utf-8", "utf-8", null);
                    }
                }
            }
            mCloseBtn = view.findViewById(R.id.closeBtn);
            mCloseBtn.setOnClickListener(this);
            mProgress = view.findViewById(R.id.webViewProgressBar);
        }catch (Throwable t){
            t.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is stopped and destroyed with the view; onCreateView builds a new one.
        mWebView.stopLoading();
        mWebView.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back when the fragment is recreated.
        outState.putString("mCurrentlyLoadedUrl", mCurrentlyLoadedUrl);
    }

    @Override
    public void onWebTextCacheLoaded(final String key, final String text) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (text != null && key != null) {
                    // Stops any load still running, so it cannot replace the cached HTML
                    // afterwards.
                    mWebView.stopLoading();
                    mWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "utf-8", null);
                    mErrorTextNoNetwork.setVisibility(View.INVISIBLE);
                    mErrorText.setVisibility(View.INVISIBLE);
                }
                else {
                    // A null key or text counts as a failure; the no-network text is shown when
                    // offline, otherwise the general error.
                    if(!Settings.hasNetwork()) mErrorTextNoNetwork.setVisibility(View.VISIBLE);
                    else mErrorText.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
