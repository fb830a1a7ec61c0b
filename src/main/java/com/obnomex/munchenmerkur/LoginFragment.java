/*
 * Shows the SSO login page in a WebView, either as a normal dialog or in onboarding mode with its
 * own layout and a next button that leads to the tutorial. setBoardingMode must be called before
 * the fragment is created, because onCreate picks the style and onCreateView the layout from that
 * flag; the flag survives recreation through the saved state. Each navigation goes to the SSO
 * object first: a login-success URL closes the screen, and custom-scheme links open the terms or
 * privacy pages in-app. A deeplink-closed event either dismisses the fragment or reloads the login
 * page.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

public class LoginFragment extends MMDialogFragment implements View.OnClickListener, EvReceiver {

    /**
     * Prefix of links the login page asks the app to handle itself.
     */
    public static final String OBNOMEX_URL_SCHEME = "obnomex://";

    protected View mCloseBtn;
    protected View mBoardingNextNextBtn;
    protected WebView mLoginWebView;
    protected View mProgress;
    protected boolean mIsBoarding = false;

    /**
     * Returns this, so it can be chained right after construction.
     */
    public LoginFragment setBoardingMode(boolean isBoarding){
        mIsBoarding = isBoarding;
        return this;
    }

    @Override
    public boolean handleBackPressed() {
        // During onboarding, back finishes the whole activity rather than only this screen.
        if(mIsBoarding){
            getMainActivity().finish();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == mCloseBtn){
            getMainActivity().hideFullscreenFragment();
        }
        else if(view == mBoardingNextNextBtn){
            // Moves onboarding on to the tutorial and hides any keyboard left open from the form.
            getMainActivity().showTutorialFragment(true, 0);
            hideKeyboard(getView());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
        }
        // On tablets only the non-boarding login becomes a frameless transparent dialog.
        if (isTablet() && !mIsBoarding){
            setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(mIsBoarding ? R.layout.login_fragment_boarding : R.layout.login_fragment, container, false);

        mLoginWebView = (WebView) view.findViewById(R.id.login_webview);

        mBoardingNextNextBtn = view.findViewById(R.id.login_btn_next);
        // The next and close buttons may be absent from a layout, so each is null-checked.
        if(mBoardingNextNextBtn != null) {
            mBoardingNextNextBtn.setOnClickListener(this);
        }

        mCloseBtn = view.findViewById(R.id.closeBtn);
        if(mCloseBtn != null) {
            mCloseBtn.setOnClickListener(this);
        }

        mProgress = view.findViewById(R.id.loginProgress);

        // Cache, form data and history are cleared so each opening starts from a fresh login page.
        mLoginWebView.clearCache(true);
        mLoginWebView.clearFormData();
        mLoginWebView.clearHistory();
        mLoginWebView.setScrollContainer(true);

        // Appends is-android-webview to the default user agent, so the page sees that marker on
        // every request.
        String id = mLoginWebView.getSettings().getUserAgentString() + " is-android-webview";
        mLoginWebView.getSettings().setUserAgentString(id);
        mLoginWebView.getSettings().setJavaScriptEnabled(true);
        mLoginWebView.getSettings().setAllowFileAccess(true);
        mLoginWebView.getSettings().setBuiltInZoomControls(true);
        mLoginWebView.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, scale 1 starts the page zoomed out to fit its width.
        mLoginWebView.setInitialScale(1);
        mLoginWebView.getSettings().setDisplayZoomControls(false);

        mLoginWebView.setWebViewClient(loginWebViewClient);

        loadLoginUrl();

        return view;
    }

    WebViewClient loginWebViewClient=new WebViewClient(){
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The SSO parameters are pushed into every page after it finishes loading, including
            // pages reached by links.
            App.get().sso().callJavascriptSetParams(view);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Registration success is recognised by this path anywhere in the URL and logged with
            // the app version; normal handling then continues.
            if(url.contains("/registrieren/vielen-dank/app")){//tracking event for registration success
                String appVersion= Settings.getAppVersion(getActivity());
                FirebaseAnalyticsUtils.trackEvent("Registrierung", appVersion, null);
            }


            if (!App.get().sso().processLoginSuccessUrl(url)) {
                if (url.startsWith(OBNOMEX_URL_SCHEME)) {
                    // handle obnomex urls in app
                    String obnomexUrl = url.replaceFirst(OBNOMEX_URL_SCHEME, "");
                    if (obnomexUrl.equals("agb")) {
                        getMainActivity().showInAppWebView("termsOfUse");
                        return true;
                    }
                    if(obnomexUrl.equals("datenschutz")){
                        getMainActivity().showInAppWebView("privacy");
                        return true;
                    }
                }
                else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                if (mBoardingNextNextBtn == null) {
                    getMainActivity().onBackPressed();
                }
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);

        }
    };

    private void loadLoginUrl() {
        // Loads nothing while no SSO object exists, which leaves the WebView blank.
        if(App.get().sso()!=null){
            mLoginWebView.loadUrl(App.get().sso().getLoginUrl());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Hides the keyboard before the dialog goes away.
        getMainActivity().hideKeyboard(mLoginWebView);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for the deeplink-closed event on each resume.
        EV.register("EvDeeplinkUrlClosed", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", mIsBoarding);
    }

    @Override
    public boolean uiEvent(String eventName, Object o) {
        // Returns false, leaving the event unhandled, while the fragment cannot handle UI.
        if(!canHandleUIEvent()){
            return false;
        }

        if(eventName.equals("EvDeeplinkUrlClosed")){
            // The payload must be a Boolean: true dismisses the fragment, and false reloads the
            // login URL so a fresh page shows.
            boolean forceClose = (boolean)o;
            if(forceClose) {
                dismiss();
            }
            else{
                loadLoginUrl();
            }
            return true;
        }
        return false;
    }

}
