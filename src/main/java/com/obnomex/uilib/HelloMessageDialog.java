/*
 * Shows up to two HTML messages in a themed dialog, one WebView each, with two radio buttons that
 * switch which WebView is visible. With only one message, the buttons are hidden and that
 * message's WebView is shown. With none, both buttons and both WebViews are hidden. The layout
 * passed in must provide the close button, both radio buttons and both WebViews under the ids used
 * below.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

public class HelloMessageDialog extends Dialog {

	private View closeButton;
	private RadioButton helloMessageRadioButton;
	private RadioButton updateMessageRadioButton;
	private WebView helloMessageWebView;
	private WebView updateMessageWebView;

	/**
		* Create a dialog showing a hello message and/or an update message.
		*
		* @param context
		* @param helloMessage
		*            A customized html styled content to display
		*/
	public HelloMessageDialog(Context context, String helloMessage, String updateMessage, int layout)
	{
		// The theme comes from the library's own resources, while the content layout is chosen by
		// the caller.
		super(context, R.style.WebViewDialogTheme);

		// The content view must be set before any findViewById call, because the lookups search
		// this layout.
		setContentView(layout);

		//CloseButton
		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		// The listener field is already set at this point, because Java runs instance field
		// initializers before the rest of the constructor body.
		closeButton.setOnClickListener(closeClickListener);


		//RadioButtons
		helloMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_HelloButton);
		// Listeners are attached before any setChecked call below, so checking a button also runs
		// its visibility switch.
		helloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		updateMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);


		//WebViews
		helloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
		// Both WebViews must be found before setChecked runs, because the check listeners use
		// these fields.
		updateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);

		if (helloMessage==null || updateMessage == null) {
			//Select HelloMessage if available
			if (helloMessage!=null) {
				// The buttons are hidden since there is only one message. Checking hello still
				// runs its listener, which shows the hello WebView and hides the other one.
				helloMessageRadioButton.setVisibility(View.INVISIBLE);
				updateMessageRadioButton.setVisibility(View.INVISIBLE);
				helloMessageRadioButton.setChecked(true);
				updateMessageWebView.setVisibility(View.INVISIBLE);
			} else if (updateMessage!=null) {
				helloMessageRadioButton.setVisibility(View.INVISIBLE);
				updateMessageRadioButton.setVisibility(View.INVISIBLE);
				updateMessageRadioButton.setChecked(true);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			} else
			{
				helloMessageRadioButton.setVisibility(View.INVISIBLE);
				updateMessageRadioButton.setVisibility(View.INVISIBLE);
				// With no messages, nothing is checked and no content is loaded, so the dialog
				// shows only its frame and close button.
				updateMessageWebView.setVisibility(View.INVISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			}
		} else {
			// When both messages are present, hello is shown first and the user can switch to the
			// update.
			helloMessageRadioButton.setVisibility(View.VISIBLE);
			updateMessageRadioButton.setVisibility(View.VISIBLE);
			helloMessageRadioButton.setChecked(true);
		}
		//Fill contents
		if (helloMessage != null)
			helloMessageWebView.loadDataWithBaseURL(null, helloMessage, "text/html", "UTF-8", null);
		// Each message is loaded as-is as UTF-8 HTML with no base URL; a missing message leaves
		// its WebView empty.
		if (updateMessage != null)
			updateMessageWebView.loadDataWithBaseURL(null, updateMessage, "text/html", "UTF-8", null);
	}


	private android.view.View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closing dismisses the dialog; nothing is reported back to the caller.
			dismiss();
		}
	};

	private android.widget.CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Only a newly checked state acts. When a button is unchecked, the other button's
				// listener has already switched the views.
				helloMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private android.widget.CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateMessageWebView.setVisibility(View.VISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
}
