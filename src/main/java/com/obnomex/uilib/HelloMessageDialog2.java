/*
 * Shows up to three HTML messages (hello, update, end-of-life) in a themed dialog, with one
 * WebView and one radio button per message. All WebViews start hidden. The first present message
 * in the order hello, update, end-of-life is checked and shown. The button of each missing message
 * is disabled and removed from the layout. The present buttons are gathered in order so that their
 * backgrounds can be shaped as a left, centre and right segment, and a lone button is hidden.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Dialog with tabs for a hello message, an update message and an end-of-life message.
 */
public class HelloMessageDialog2 extends Dialog {

	private View closeButton;
	private RadioButton helloMessageRadioButton;
	private RadioButton updateMessageRadioButton;
	private RadioButton eolMessageRadioButton;
	private WebView helloMessageWebView;
	private WebView updateMessageWebView;
	private WebView eolMessageWebView;

	/**
		* Create a dialog showing the given messages.
		*
		* @param context
		* @param helloMessage
		*            A customized html styled content to display
		*/
	public HelloMessageDialog2(Context context, String helloMessage,
							   String updateMessage, String eolMessage,
							   int layout)
	{
		super(context, R.style.WebViewDialogTheme);

		setContentView(layout);

		//CloseButton
		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		// The listener fields are already set here, because Java runs instance field initializers
		// before the rest of the constructor body.
		closeButton.setOnClickListener(closeClickListener);


		//RadioButtons
		helloMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_HelloButton);
		// Listeners are attached before setChecked runs below, so each check also switches which
		// WebView is visible.
		helloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		updateMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		eolMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_EOLButton);
		eolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);


		//WebViews
		helloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
		// Every WebView starts hidden, so only the one chosen below becomes visible.
		helloMessageWebView.setVisibility(View.INVISIBLE);
		updateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);
		updateMessageWebView.setVisibility(View.INVISIBLE);
		eolMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_EOLWebView);
		eolMessageWebView.setVisibility(View.INVISIBLE);

		// Precedence follows hello, then update, then end-of-life. For example, with no hello but
		// with update and end-of-life messages, update is checked and shown while end-of-life
		// stays enabled but unchecked.
		if (helloMessage == null) helloMessageRadioButton.setEnabled(false); else{helloMessageRadioButton.setChecked(true); helloMessageWebView.setVisibility(View.VISIBLE);}
		if (updateMessage == null) updateMessageRadioButton.setEnabled(false); else if(helloMessage == null){updateMessageRadioButton.setChecked(true); updateMessageWebView.setVisibility(View.VISIBLE);}
		if (eolMessage == null) eolMessageRadioButton.setEnabled(false);else if(helloMessage == null && updateMessage == null){eolMessageRadioButton.setChecked(true);	eolMessageWebView.setVisibility(View.VISIBLE);}

		// Holds the buttons of the present messages in display order, so the background switch
		// below works on position, not identity.
		ArrayList<RadioButton> buttonArray = new ArrayList<RadioButton>(5);

		//Fill contents
		if (helloMessage == null) {helloMessageRadioButton.setVisibility(View.GONE);}
		else {try {
			// The HTML is Base64-encoded so that characters such as '#' or '%' reach the WebView
			// intact, rather than going through the URL-style decoding loadData applies to plain
			// data. The button is added even if encoding throws.
			helloMessageWebView.loadData(Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");}catch(UnsupportedEncodingException e) {e.printStackTrace();}buttonArray.add(helloMessageRadioButton);
		}

		if (updateMessage == null) {updateMessageRadioButton.setVisibility(View.GONE);}
		else {try {
			updateMessageWebView.loadData(Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");}catch(UnsupportedEncodingException e) {e.printStackTrace();}buttonArray.add(updateMessageRadioButton);
		}

		if (eolMessage == null) {eolMessageRadioButton.setVisibility(View.GONE);}
		else {try {
			eolMessageWebView.loadData(Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");}catch(UnsupportedEncodingException e) {e.printStackTrace();}buttonArray.add(eolMessageRadioButton);
		}


		//background change

			switch (buttonArray.size()) {
				// A single button is made INVISIBLE rather than GONE, so it still takes up its
				// space in the layout.
				case 1:
					buttonArray.get(0).setVisibility(View.INVISIBLE);break;
				case 2:
					// Example: with hello and end-of-life messages only, hello gets the left
					// shape, end-of-life the right, and update is gone.
					buttonArray.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left); buttonArray.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);break;
				case 3:
					buttonArray.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left); buttonArray.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);buttonArray.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);break;
			// No message at all leaves every button gone and every WebView hidden.
			default:
				break;
			};

	}


	private android.view.View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Each check listener shows its own WebView and hides the other two. Unchecking does nothing,
	 * because the newly checked button's listener handles the switch.
	 */
	private android.widget.CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				helloMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
				eolMessageWebView.setVisibility(View.INVISIBLE);

			}
		}
	};

	private android.widget.CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateMessageWebView.setVisibility(View.VISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
				eolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private android.widget.CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				eolMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
}
