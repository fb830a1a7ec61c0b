/*
 * Shows either a queue of in-app messages or up to three fixed messages (hello, update,
 * end-of-life) in one dialog. onCreate copies the layout id, the message list, the three strings
 * and the full-screen flag from the arguments, and onCreateView inflates that layout. When the
 * list is non-empty it takes the in-app path, otherwise the hello path. The in-app path shows HTML
 * messages in the hello WebView and other types in a TextView, steps an index through the list
 * with left and right buttons, and confirms each shown message through InappMsgService. Link
 * clicks go to an external-browser client or to InappBrowserActivity's handler, chosen by a static
 * switch.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InAppMessageDialogFragment extends P4PDialogFragment {

	protected static final String LOG_TAG = "InAppMessageDialogFragment";

	/**
	 * Static, so it is shared by every instance, and it is read only while the views are built;
	 * changing it affects dialogs created afterwards, not WebViews that already exist.
	 */
	public static  boolean OPENS_LINKS_IN_EXTERNAL_BROWSER = false;

	protected TextView mInAppMsgPlainTextView;

	/**
	 * Filled in onCreate from the "pendingMessages" argument and stays null when that argument is
	 * absent, so every reader checks it for null first.
	 */
	protected ArrayList<InappMessage> mInAppMsgs = null;
	protected String updateMessage;
	protected String helloMessage;
	protected String eolMessage;
	/**
	 * Index into mInAppMsgs of the message on screen. The in-app path sets it to 0 and the
	 * navigation buttons move it by one.
	 */
	protected int mCurrentInAppMsgIdx;
	protected InappMessage mCurrentInAppMsg = null;
	/**
	 * Besides choosing the layout to inflate, the in_app_message_dialog2 value switches the
	 * WebViews to a transparent background and hides the in-app toolbar on the hello path.
	 */
	protected int dialogLayoutResId;
	protected boolean shouldDialogBeFullScreen = false;

	protected View mHelloToolbar;
	protected View mInAppToolbar;
	protected View mCloseButton;
	protected RadioButton mHelloMessageRadioButton;
	protected RadioButton mUpdateMessageRadioButton;
	protected RadioButton mEolMessageRadioButton;
	protected WebView mHelloMessageWebView;
	protected WebView mUpdateMessageWebView;
	protected WebView mEolMessageWebView;
	protected ImageButton mInAppMsgLeft;
	protected ImageButton mInAppMsgRight;
	protected TextView mInAppMsgIndicator;

	/**
	 * True only for a non-null list and an index in [0, size); with 3 messages, -1 and 3 give
	 * false while 0 to 2 give true.
	 */
	protected boolean checkIsNewInAppIdxIsAvailable(int idxToCheckIfAvailabe) {
		if (mInAppMsgs == null) {
			return false;
		}
		if (idxToCheckIfAvailabe < 0)
			return false;
		if (idxToCheckIfAvailabe < mInAppMsgs.size()) {
			return true;
		}
		return false;
	}

	protected View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onCloseClicked();
		}
	};

	/**
	 * Overridable hook so subclasses can act before or instead of dismissing.
	 */
	protected void onCloseClicked() {
		dismiss();
	}

	/**
	 * Each of the three listeners shows its own WebView and hides the other two. It acts only on
	 * checking, so the uncheck event of the old button changes nothing.
	 */
	protected CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.VISIBLE);
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mUpdateMessageWebView.setVisibility(View.VISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing keys give the Bundle defaults: 0 for the layout id, null for the list and
		// strings, false for full screen.
		this.dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
		this.mInAppMsgs = getArguments().getParcelableArrayList("pendingMessages");
		this.updateMessage = getArguments().getString("updateMessageString");
		this.helloMessage = getArguments().getString("helloMessageString");
		this.eolMessage = getArguments().getString("eolMessageString");
		this.shouldDialogBeFullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(dialogLayoutResId, container, false);
		// A null or empty message list falls back to the three fixed messages.
		if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
			return setOnCreateViewForInAppMsg(v);
		} else {
			return setOnCreateViewForHelloMsg(v);
		}
	}

	/**
	 * Confirms the mCurrentInAppMsg field rather than the parameter; when called from showInAppMsg
	 * both are the same object.
	 */
	protected void onMessageLoaded(InappMessage iappMsg) {

		// Report As Read Msg
		InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a dialog there is no window to resize.
		if (getDialog() == null) {
			return;
		}
		// Otherwise the window keeps its default size.
		if (shouldDialogBeFullScreen) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Wires the fixed-message view: the top toolbar with close and three radio buttons, and one
	 * WebView per message. The in-app toolbar and plain-text view are hidden.
	 */
	protected View setOnCreateViewForHelloMsg(View v) {
		this.mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
		this.mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);
		this.mHelloToolbar.setVisibility(View.VISIBLE);
		this.mInAppToolbar.setVisibility(View.INVISIBLE);

		mInAppMsgPlainTextView = (TextView) v.findViewById(R.id.inAppMsgTxt);
		mInAppMsgPlainTextView.setVisibility(View.GONE);

		this.mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
		this.mCloseButton.setOnClickListener(closeClickListener);
		this.mHelloMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_HelloButton);
		this.mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		this.mUpdateMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_UpdateButton);
		this.mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		this.mEolMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_EOLButton);
		this.mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);
		this.mHelloMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView);
		this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
		this.mHelloMessageWebView.setTag(this);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			this.mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView,null,true);
		}
		mUpdateMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.setVisibility(View.INVISIBLE);
		mUpdateMessageWebView.setTag(this);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView,null,true);
		}

		mEolMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_EOLWebView);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView,null,true);
		}
		mEolMessageWebView.setVisibility(View.INVISIBLE);
		mEolMessageWebView.setTag(this);

		this.mHelloMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		this.mUpdateMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		this.mEolMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		// Picks the first present message in the order hello, update, end-of-life and checks its
		// button. Buttons for absent messages are disabled. Example: hello null and update and eol
		// set checks update only. setChecked also fires the listener attached above.
		if (this.helloMessage == null) {
			this.mHelloMessageRadioButton.setEnabled(false);
		} else {
			this.mHelloMessageRadioButton.setChecked(true);
			this.mHelloMessageWebView.setVisibility(View.VISIBLE);
		}
		if (this.updateMessage == null) {
			this.mUpdateMessageRadioButton.setEnabled(false);
		} else {
			if (this.helloMessage == null) {
				this.mUpdateMessageRadioButton.setChecked(true);
				this.mUpdateMessageWebView.setVisibility(View.VISIBLE);
			}
		}
		if (this.eolMessage == null) {
			this.mEolMessageRadioButton.setEnabled(false);
		} else {
			if (this.helloMessage == null && this.updateMessage == null) {
				this.mEolMessageRadioButton.setChecked(true);
				this.mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}

		// Holds the buttons of present messages in display order so backgrounds can be assigned by
		// position; 5 is only the initial capacity.
		List<RadioButton> visibleRadioButtons = new ArrayList<RadioButton>(5);
		if (this.helloMessage == null) {
			this.mHelloMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				// Base64 lets the raw HTML pass through loadData without URL-escaping characters
				// such as '%' or '#'. UTF-8 is a charset Java always supports, so the catch does
				// not run in practice.
				String helloMessageString = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mHelloMessageWebView.loadData(helloMessageString, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleRadioButtons.add(mHelloMessageRadioButton);

		}
		if (this.updateMessage == null) {
			this.mUpdateMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				String updateMessageString = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mUpdateMessageWebView.loadData(updateMessageString, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleRadioButtons.add(mUpdateMessageRadioButton);
		}
		if (this.eolMessage == null) {
			this.mEolMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				String eolMessageString = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mEolMessageWebView.loadData(eolMessageString, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleRadioButtons.add(mEolMessageRadioButton);
		}
        // With in_app_message_dialog2 a single button is hidden since there is nothing to switch
        // between. Other layouts get white WebViews and segment backgrounds by count: three
        // buttons get left, center and right, two get left and right, one is hidden, and none
        // leaves all buttons gone.
        if(dialogLayoutResId == R.layout.in_app_message_dialog2){
            this.mInAppToolbar.setVisibility(View.GONE);
			if (visibleRadioButtons.size()==1){
				visibleRadioButtons.get(0).setVisibility(View.INVISIBLE);
			}
            this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            switch (visibleRadioButtons.size()) {
                case 3:
                    visibleRadioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    visibleRadioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    visibleRadioButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                case 2:
                    visibleRadioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    visibleRadioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
				case 1:
					visibleRadioButtons.get(0).setVisibility(View.INVISIBLE);
					break;
                default:
                    break;

            }
        }

		return v;
	}

	/**
	 * Reuses the same layout for the message queue. Only mHelloMessageWebView renders HTML, and
	 * the update and end-of-life WebViews stay gone.
	 */
	protected View setOnCreateViewForInAppMsg(View v) {
		this.mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
		this.mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);

		// CLOSE
		mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
		mCloseButton.setOnClickListener(closeClickListener);

		// WebView
		mHelloMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView);
		// Lets the WebView load file: URLs, which showInAppMsg may pass when a downloaded copy is
		// recorded.
		mHelloMessageWebView.getSettings().setAllowFileAccess(true);
		mHelloMessageWebView.setVisibility(View.INVISIBLE);
		mHelloMessageWebView.setTag(this);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView,null,true);
		}
		// Update WebView
		mUpdateMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView,null,true);
		}
		mUpdateMessageWebView.setVisibility(View.GONE);
		mUpdateMessageWebView.setTag(this);
		
		// EOL WebView
		mEolMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_EOLWebView);
		mEolMessageWebView.getSettings().setAllowFileAccess(true);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else {
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView,null,true);
		}
		mEolMessageWebView.setVisibility(View.GONE);
		mEolMessageWebView.setTag(this);

		// PlainText
		mInAppMsgPlainTextView = (TextView) v.findViewById(R.id.inAppMsgTxt);
		mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
		mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

		this.mHelloMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		this.mUpdateMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		this.mEolMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		// LOWER TOOLBAR
		this.mHelloToolbar.setVisibility(View.GONE);

		// CONFIG LEFT / RIGHT
		if (mInAppMsgs != null && mInAppMsgs.size() > 1) {
			this.mInAppToolbar.setVisibility(View.VISIBLE);

			mInAppMsgLeft = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnLeft);
			mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
			mInAppMsgRight = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnRight);
			mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
			mInAppMsgIndicator = (TextView) v.findViewById(R.id.InAppMsgToolbarCountTxt);
		} else {
			this.mInAppToolbar.setVisibility(View.INVISIBLE);
		}

		// SHOW MESSAGES
		this.mCurrentInAppMsgIdx = 0;
		// onCreateView already ensured a non-empty list, so the first message is always shown
		// here.
		if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
			mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
			showInAppMsg();
		}
        // Backgrounds are set after the first message has started loading.
        if(dialogLayoutResId == R.layout.in_app_message_dialog2){
            this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        }

		return v;
	}

	/**
	 * Tells the two buttons apart by identity. At either end the bounds check ignores the click
	 * rather than wrapping. Example: with 3 messages at index 2, Right asks about index 3, gets
	 * false and does nothing.
	 */
	protected final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == mInAppMsgLeft) {
				if (!checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
					return;
				}
				mCurrentInAppMsgIdx--;
				mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
				showInAppMsg();
			} else if (v == mInAppMsgRight) {
				if (!checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
					return;
				}
				mCurrentInAppMsgIdx++;
				mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
				showInAppMsg();

			}

		}
	};

	/**
	 * Renders mCurrentInAppMsg and then confirms it. An exception while filling a view returns
	 * before onMessageLoaded, so that message is not confirmed.
	 */
	protected void showInAppMsg() {
		if (mCurrentInAppMsg == null) {
			return;
		}
	
		if (mInAppMsgs.size() > 1) {
			// ---- show label
			mInAppMsgIndicator.setText((mCurrentInAppMsgIdx + 1) + " / " + mInAppMsgs.size());
		}

		if (mCurrentInAppMsg.getType().equals("HTML")) {
			mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
			mHelloMessageWebView.setVisibility(View.VISIBLE);

			try {
				// The downloaded copy is preferred. When none is recorded, the message text itself
				// is loaded as the URL, or as html when it is no URL.
				String downloadedHtmlUrl = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
				if (downloadedHtmlUrl == null) {
					downloadedHtmlUrl = mCurrentInAppMsg.getMessgeText();
				}
				// Text that parses as a URL is loaded from that address. Anything else is treated
				// as HTML and loaded as base64 data like the fixed messages.
				if (android.webkit.URLUtil.isValidUrl(downloadedHtmlUrl)) {
					mHelloMessageWebView.loadUrl(downloadedHtmlUrl);
				} else {
					mHelloMessageWebView.loadData(Base64.encodeToString(downloadedHtmlUrl.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
				}
			} catch (Exception exc) {
				return;
			}

		} else {
			try {
				mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
				// Plain text shares the area with the HTML WebView, so only one of the two is
				// visible at a time.
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
			} catch (Exception exc) {
				return;
			}
		}

		try {
			// Runs on every display, so going back to an earlier message with Left confirms it
			// again.
			onMessageLoaded(mCurrentInAppMsg);
		} catch (Exception exc) {
			// failures while confirming the message are ignored
		}

	}
	
	
	/**
	 * Inner, non-static class because it starts activities through the enclosing fragment.
	 */
	public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The parent client gets the first chance; when it reports the URL handled, no browser
			// is opened.
			boolean retValue = super.shouldOverrideUrlLoading( view,  url);
			if(retValue)
				return true;
			else{
				//open in browser
				if(url!=null){
					try {
						// An ACTION_VIEW intent lets the system pick an app for the link.
						// Returning true stops the WebView from loading it too. If startActivity
						// throws, for example when no app accepts the intent, false lets the
						// WebView load the page itself.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
						return true;
					} catch (Throwable goToLinkUrlIfAvaibleExc) {
						return false;
					}
				}
			}
			// Reached only for a null URL the parent did not handle, which the WebView then
			// handles as usual.
			return false;
		}
	}

}
