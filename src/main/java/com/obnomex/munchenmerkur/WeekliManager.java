/*
 * Builds the URL of a web widget and prepares WebViews that show it. init reads the widget base
 * URL from resources and a JSON mapping from group ids to region codes out of the main JSON;
 * getUrl then adds the API key, the code of the region selected in MMApp and horizontal padding.
 * setupWebView installs a client that blanks the page on load errors and a JavaScript interface
 * whose methods only forward their arguments as EV events. A single shared instance is created on
 * first use by get.
 */
package com.obnomex.munchenmerkur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekliManager {

    /**
     * Event names posted by the JavaScript interface; the URL argument is the payload, or null
     * when closing.
     */
    public static final String EV_WEEKLI_OPEN_DOCUMENT_VIEWER = "evWeekliOpenDocumentViewer";
    public static final String EV_WEEKLI_CLOSE_DOCUMENT_VIEWER = "evWeekliCloseDocumentViewer";
    public static final String EV_WEEKLI_OPEN_INTERNAL_WEB_BROWSER = "evWeekliOpenInternalWebBrowser";
    public static final String EV_WEEKLI_OPEN_EXTERNAL_WEB_BROWSER = "evWeekliOpenExternalWebBrowser";

    /**
     * Turns log() output on; while false, nothing is logged.
     */
    private static final boolean DBG = false;
	private static final String TAG = "WeekliManager";
	/**
	 * Name of the main JSON parameter that holds the region mapping.
	 */
	private static final String PARAM_REGION_MAPPING = "weekliMapping";
	private static final String K_API_KEY = "key";
	private static final String K_REGION_CODE = "region";
	private static final String K_SCROLL_DIRECTION = "scrollDirection";
	private static final String K_PADDING_LEFT = "paddingLeft";
	private static final String K_PADDING_RIGHT = "paddingRight";

	private static final String JS_INTERFACE_TAG = "WeekliWebInterface";

	//region  ...............................................................................................................Inner Classes

    private static class WeekliWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Replacing a failed page with about:blank leaves an empty page instead of the
            // WebView's error page.
            webView.loadUrl("about:blank");
        }
    }

    private static class WeekliJsInterface {
        /**
         * Called from page script under the name WeekliWebInterface; version and mode are accepted
         * but ignored, and only the URL is posted.
         */
        @JavascriptInterface
        public void openDocumentViewer(String url, Integer version, Integer mode) {
            EV.post(EV_WEEKLI_OPEN_DOCUMENT_VIEWER, url);
        }

        @JavascriptInterface
        public void closeDocumentViewer() {
            EV.post(EV_WEEKLI_CLOSE_DOCUMENT_VIEWER, null);
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            EV.post(EV_WEEKLI_OPEN_INTERNAL_WEB_BROWSER, url);
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            EV.post(EV_WEEKLI_OPEN_EXTERNAL_WEB_BROWSER, url);
        }
    }

    //endregion

	//region  ..................................................................................................................Variables
    private static WeekliManager mInstance = null;

    /**
     * Empty until init runs, in which case getUrl builds on an empty base URL.
     */
    private String mWidgetBaseUrl = "";
    /**
     * Group id to region code, filled by initRegionMapping; a selected group without an entry
     * makes getUrl return an empty string.
     */
    private final Map<Integer, String> mRegionMapping = new HashMap<>();

    //endregion

	//region  ....................................................................................................................Getter/Setter
    public static WeekliManager get() {
        if(mInstance == null)
            mInstance = new WeekliManager();
        return mInstance;
    }

    /**
     * The widget is offered only when the configured API key is non-null and non-empty.
     */
    public boolean shouldShowWeekliWidget() {
        String apiKey = Consts.get.WEEKLI_API_KEY;
        return apiKey != null && !apiKey.isEmpty();
    }

	//endregion

	//region  ...............................................................................................................Public Access
	public String getUrl(int horizontalPadding) {
		// Returns an empty string when the widget is off or the selected region has no code.
		// Otherwise, e.g. padding 16 yields
		// base?key=<key>&region=<code>&paddingLeft=16&paddingRight=16.
		if(!shouldShowWeekliWidget())
			return "";

		Uri.Builder urlBuilder = Uri.parse(mWidgetBaseUrl).buildUpon();

        urlBuilder.appendQueryParameter(K_API_KEY, Consts.get.WEEKLI_API_KEY);

		String regionCode = getRegionCode();
		if(regionCode == null) {
            return "";
        }

		urlBuilder.appendQueryParameter(K_REGION_CODE, regionCode);
		urlBuilder.appendQueryParameter(K_PADDING_LEFT, String.valueOf(horizontalPadding));
		urlBuilder.appendQueryParameter(K_PADDING_RIGHT, String.valueOf(horizontalPadding));

		String widgetUrl = urlBuilder.build().toString();
		return widgetUrl;
	}


	//endregion

	//region  .........................................................................................................Private Implementation
    private String getRegionCode() {
        PdfGroup selectedRegionGroup = MMApp.get().getSelectedRegionPdfGroup();
        return (selectedRegionGroup != null ? mRegionMapping.get(selectedRegionGroup.getGroupId()) : null);
    }

	public void init(Context context, MainJSON mainJSON) {
		// Any failure, such as invalid mapping JSON, is only logged, leaving whatever was set
		// before it.
		try {
		    mWidgetBaseUrl = context.getString(R.string.weekli_widget_url);

            //region RegionMapping
            String regionMappingString = mainJSON.getParameter(PARAM_REGION_MAPPING);
            initRegionMapping(regionMappingString);
            //endregion
        } catch (Exception e) {
            log("Init exception: " + e.getClass());
			e.printStackTrace();
		}
    }


	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView(WebView webView) {
		// Each call installs a new client and interface; the interface is reachable from page
		// script as WeekliWebInterface.
		WeekliWebViewClient weekliWebViewClient = new WeekliWebViewClient();
		webView.setWebViewClient(weekliWebViewClient);

		WeekliJsInterface weekliInterface = new WeekliJsInterface();
        webView.addJavascriptInterface(weekliInterface, JS_INTERFACE_TAG);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
	}

	public void setupWebViewTransparent(WebView webView) {
		webView.setBackgroundColor(Color.TRANSPARENT); // Clear theme background color
		setupWebView(webView);
	}

	private void initRegionMapping(String jsonString) throws JSONException {
		// A missing or empty parameter keeps the previous mapping instead of clearing it.
		if(jsonString == null || jsonString.isEmpty())
			return;

		mRegionMapping.clear();
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator<String> regionIDs = jsonObject.keys();
		while(regionIDs.hasNext()) {
			String key = regionIDs.next();
			String value = jsonObject.getString(key);
			// Keys must be decimal group ids; a non-numeric key throws NumberFormatException,
			// which init catches, keeping the entries added so far.
			mRegionMapping.put(Integer.parseInt(key), value);
		}
	}

	private void log(String logString) {
		if(DBG) {
			Log.i(TAG, logString);
		}
	}

	//endregion
}
