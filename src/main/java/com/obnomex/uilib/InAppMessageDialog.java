package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that will use a Webview to display the received hellomessages.
 * The dlg will automatically show the different messages a user can choose from, but only if there are any.<BR>
 */
public class InAppMessageDialog extends Dialog {

    /**
     * Bridges link clicks in the message web views to an app-supplied override that also gets the
     * dialog instance.
     */
    public static class InAppMessageCustomUrlHandler implements InappBrowserActivity.ExtraUrlHandler {
        private InAppMessageDialog mDlg;

        /**
         * If u need to catch custom urls in your inapp msgs, then implement this function.
         * Just override in your app.
         * @param dlg the dlg instance which opened url.
         * @return true if you handled the given url, don't pass to other handles plz
         */
        public boolean customUrlAction(InAppMessageDialog dlg, WebView view, String url) {
            // The default handles no URL, so every link falls through to the other handlers.
            return false;
        }

        @Override
        public final boolean handleUrlLoading(WebView view, String url) {
            // Delegates to the app's override with the dialog stored by the last constructor;
            // returning false lets other URL handling continue.
            return customUrlAction(mDlg, view, url);
        }
    }
    private static final String LOG_TAG = InAppMessageDialog.class.getSimpleName();

    /**
     * Handler you can set to get notified when custom url were clicked.
     * If a link with a custom url is in html and the user clicks it, this handler will get a call
     * which urls you handled and which not.
     */
    private static InAppMessageCustomUrlHandler mCustomUrlHandler = new InAppMessageCustomUrlHandler();

    // toolbar with close button, etc.
    private View mHelloToolbar;
    private View mCloseButton;
    private RadioButton mHelloMessageRadioButton;
    private RadioButton mUpdateMessageRadioButton;
    private RadioButton mEolMessageRadioButton;
    private WebView mHelloMessageWebView;
    private WebView mUpdateMessageWebView;
    private WebView mEolMessageWebView;

    // stuff for multiple inapp msgs
    private TextView mInAppMsgPlainTextView;
    private List<InappMessage> mInAppMsgs = null;
    private InappMessage mCurrentInAppMsg = null;
    private int mCurrentInAppMsgIdx;
    private ImageButton mInAppMsgLeft;
    private ImageButton mInAppMsgRight;
    private View mInAppToolbar;
    private TextView mInAppMsgIndicator;

    /**
     *
     * @param helloMessageUrlOrHtml The url or html code to show for the hello message.
     * @param updateMessageHtml Will only be shown if helloMessage is null
     * @param eolMessageHtml will only be shown if all the others are null.
     */
    public InAppMessageDialog(Context context, String helloMessageUrlOrHtml, String updateMessageHtml, String eolMessageHtml, int layoutId) {
        super(context, R.style.WebViewDialogTheme);
        setContentView(layoutId);
        
        // The URL handler is static and shared, so this dialog replaces whatever dialog it held;
        // custom URL callbacks receive the most recently constructed or shown dialog until it stops.
        mCustomUrlHandler.mDlg = this;

        mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);

        // handling multiple inapp messages
        mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);
        mHelloToolbar.setVisibility(View.VISIBLE);
        mInAppToolbar.setVisibility(View.INVISIBLE);

        mInAppMsgPlainTextView = (TextView) findViewById(R.id.inAppMsgTxt);
        mInAppMsgPlainTextView.setVisibility(View.GONE);

        mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);

        mHelloMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_HelloButton);
        mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);

        mUpdateMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_UpdateButton);
        mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);

        mEolMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_EOLButton);
        mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);

        mHelloMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);

        mUpdateMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
        mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);

        mEolMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        mEolMessageWebView.setVisibility(View.INVISIBLE);

        mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // select the first message if available
        if(helloMessageUrlOrHtml == null) {
            mHelloMessageRadioButton.setEnabled(false);
        } else {
            // we have hello msg, so select it!
            mHelloMessageRadioButton.setChecked(true);
            mHelloMessageWebView.setVisibility(View.VISIBLE);
        }
        if(updateMessageHtml == null) {
            mUpdateMessageRadioButton.setEnabled(false);
        } else if(helloMessageUrlOrHtml == null) {
            mUpdateMessageRadioButton.setChecked(true);
            mUpdateMessageWebView.setVisibility(View.VISIBLE);
        }
        if(eolMessageHtml == null) {
            mEolMessageRadioButton.setEnabled(false);
        } else if (helloMessageUrlOrHtml == null && updateMessageHtml == null) {
            mEolMessageRadioButton.setChecked(true);
            mEolMessageWebView.setVisibility(View.VISIBLE);
        }

        // setup the button and webviews (if there are messages) of the dialog and start displaying the hello message
        List<RadioButton> setupButtons = new ArrayList<RadioButton>(5);

        if(helloMessageUrlOrHtml == null) {
            mHelloMessageRadioButton.setVisibility(View.GONE);
        } else {
            // send the html as a base64 and mime type of html to the webview
            try {
                // Base64 keeps loadData from treating characters like '#' or '%' in the HTML as
                // URL escapes. UTF-8 is a standard charset, so the catch below does not run in
                // practice.
                if (URLUtil.isValidUrl(helloMessageUrlOrHtml)) {
                    mHelloMessageWebView.loadUrl(helloMessageUrlOrHtml);
                } else {
                String encoded = android.util.Base64.encodeToString(helloMessageUrlOrHtml.getBytes("UTF-8"), Base64.DEFAULT);
                mHelloMessageWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            setupButtons.add(mHelloMessageRadioButton);
        }
        if(updateMessageHtml == null) {
            mUpdateMessageRadioButton.setVisibility(View.GONE);
        } else {
            // send the html as a base64 and mime type of html to the webview
            try {
                String encoded = android.util.Base64.encodeToString(updateMessageHtml.getBytes("UTF-8"), Base64.DEFAULT);
                mUpdateMessageWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            setupButtons.add(mUpdateMessageRadioButton);
        }
        if(eolMessageHtml == null) {
            mEolMessageRadioButton.setVisibility(View.GONE);
        } else {
            // send the html as a base64 and mime type of html to the webview
            try {
                String encoded = android.util.Base64.encodeToString(eolMessageHtml.getBytes("UTF-8"), Base64.DEFAULT);
                mEolMessageWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            setupButtons.add(mEolMessageRadioButton);
        }

        // This layout uses transparent web views and has no in-app toolbar.
        if(layoutId == R.layout.in_app_message_dialog2) {

            // make toolbar invisible. if we have just 1 button, then hide it
            mInAppToolbar.setVisibility(View.GONE);

            // With a single message there is nothing to choose; INVISIBLE hides the button but
            // keeps its space in the layout.
            if(setupButtons.size() == 1) {
                setupButtons.get(0).setVisibility(View.INVISIBLE);
            }
            mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));

        } else {

            mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));

            // Segment backgrounds follow list position, so with two buttons the missing one's
            // neighbours still get left and right ends. With zero buttons nothing changes.
            switch (setupButtons.size()) {
                case 1:
                    setupButtons.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    setupButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    setupButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                case 3:
                    setupButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    setupButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    setupButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                default:
                    break;
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomUrlHandler.mDlg = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCustomUrlHandler.mDlg == this) {
            mCustomUrlHandler.mDlg = null;
        }
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InAppMessageDialog.this.dismiss();
        }
    };

    private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button switches the views; calls with false are ignored.
            if(isChecked) {
                mHelloMessageWebView.setVisibility(View.VISIBLE);
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mUpdateMessageWebView.setVisibility(View.VISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Each constructor attaches the handler current at that moment to its web views, so a handler
     * set here only reaches dialogs constructed afterwards.
     */
    public static void setCustomUrlHandler(InAppMessageCustomUrlHandler handler) {
        mCustomUrlHandler = handler;
    }


    /**
     * Web view dialog with inapp msgs getting from server.
     * @param inAppMsgs list of inapp msgs received from server. null allowed if we have none.
     */
    public InAppMessageDialog(Context context, List<InappMessage> inAppMsgs, int layoutId) {
        super(context, R.style.WebViewDialogTheme);
        setContentView(layoutId);

        // The URL handler is static and shared, so this dialog replaces whatever dialog it held;
        // custom URL callbacks receive the most recently constructed or shown dialog until it stops.
        mCustomUrlHandler.mDlg = this;

        mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);

        // handling multiple inapp messages
        mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);

        mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);

        mHelloMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);

        mUpdateMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
        InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        // The list mode only uses the hello web view and the plain text view.
        mUpdateMessageWebView.setVisibility(View.GONE);

        mEolMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        mEolMessageWebView.setVisibility(View.GONE);

        // stuff for multiple inapp msgs
        mInAppMsgPlainTextView = (TextView) findViewById(R.id.inAppMsgTxt);
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());


        mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        mHelloToolbar.setVisibility(View.GONE); // always!

        // The arrows and counter are looked up only for more than one message and stay null
        // otherwise; showInAppMsg touches the counter only under the same size check.
        if(inAppMsgs != null && inAppMsgs.size() > 1) {
            // more than 1 inapp msg! setup toolbar!
            mInAppToolbar.setVisibility(View.VISIBLE);

            // showing multiple inapp message, so we need the plain text textbox and setup the ui for it
            mInAppMsgLeft = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnLeft);
            mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
            mInAppMsgRight = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnRight);
            mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);

            mInAppMsgIndicator = (TextView) findViewById(R.id.InAppMsgToolbarCountTxt);
        } else {
            // toolbar invisible!
            mInAppToolbar.setVisibility(View.INVISIBLE);
        }

        // select first inapp msg if we have ones
        mInAppMsgs = inAppMsgs;

        mCurrentInAppMsgIdx = 0;

        // With a null or empty list nothing is shown and mCurrentInAppMsg stays null.
        if(mInAppMsgs != null && mInAppMsgs.size() > 0) {
            mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
            showInAppMsg();
        }

        // set webview backgrounds
        if(layoutId == R.layout.in_app_message_dialog2) {
            mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        } else {
            mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

    }

    /**
     * An index is valid only with a non-null list and 0 <= newIdx < size, e.g. 0..2 for three
     * messages.
     */
    private boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
        if(mInAppMsgs == null) {
            return false;
        }
        if(newIdx < 0 || newIdx >= mInAppMsgs.size()) {
            return false;
        }
        return true;
    }

    private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mInAppMsgLeft) {
                // At either end the click is ignored; browsing does not wrap around.
                if (!checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx-1)) {
                    return;
                }
                // The index moves only after the bounds check, so it always stays inside the list.
                mCurrentInAppMsgIdx -= 1;
                mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                showInAppMsg();
            } else if(v == mInAppMsgRight) {
                if (!checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx+1)) {
                    return;
                }
                mCurrentInAppMsgIdx += 1;
                mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                showInAppMsg();
            }
        }
    };

    private void showInAppMsg() {
        // Covers the empty-list case where no message was ever selected.
        if(mCurrentInAppMsg == null) {
            return;
        }

        if(mInAppMsgs.size() > 1) {
            // The counter is 1-based: index 0 of 3 messages shows "1 / 3".
            mInAppMsgIndicator.setText((mCurrentInAppMsgIdx+1) + " / " + mInAppMsgs.size());
        }

        // The type must be exactly "HTML" (case-sensitive); any other type is shown as plain text.
        if (mCurrentInAppMsg.getType().equals("HTML")) {
            mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
            mHelloMessageWebView.setVisibility(View.VISIBLE);

            try {
                String urlToLoad = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
                if(urlToLoad == null) {
                    // fall back to the stored html/url
                    urlToLoad = mCurrentInAppMsg.getMessgeText();
                }
                // A URL goes to loadUrl; stored html is loaded as base64 document data.
                if (URLUtil.isValidUrl(urlToLoad)) {
                    mHelloMessageWebView.loadUrl(urlToLoad);
                } else {
                    mHelloMessageWebView.loadData(Base64.encodeToString(urlToLoad.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                }

                // Confirmation runs every time a message is shown, including revisits through the
                // arrows. If loading throws, confirmation is skipped.
                InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
            } catch (Exception err) {
                // errors while showing or confirming the msg are ignored
            }
        } else {
            try {
                mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);

                // The plain text view is scrollable through the movement method set in the
                // constructor.
                mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());

                InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
            } catch (Exception err) {
                // errors while showing or confirming the msg are ignored
            }
        }
    }
}
