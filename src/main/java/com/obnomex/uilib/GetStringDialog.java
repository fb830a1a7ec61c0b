/*
 * Builds an AlertDialog that asks the user for a line of text and reports the outcome once through
 * a Callback. Instances come only from create(), which inflates a caller-supplied layout, wires
 * this object in as the button and cancel listener, and builds the dialog. The OK button delivers
 * the edit field's text. The negative button and cancelling both deliver null. Both show()
 * variants post to the UI thread, and the delayed one waits on a background thread first.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4plib.R;

@SuppressWarnings("deprecation")
public class GetStringDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

    private TextView mMsgText;
	private Callback mCallback;
	private AlertDialog mDlg;
	private EditText mEdit;
	
	/**
	 * runOnUiThread runs the task at once when called on the UI thread, and otherwise queues it
	 * there.
	 */
	public void show(final Activity activity) {
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDlg.show();
			}
	    });
	}

	/**
	 * The delay is in milliseconds. If the sleep is interrupted, the exception is swallowed and
	 * the dialog is shown early rather than not at all.
	 */
	public void show(final Activity activity, final int delay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (Throwable ignore) {

				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDlg.show();
					}
				});
			}
		}).start();
	}

	public interface Callback {
		public void onUserStringResult(GetStringDialog caller,String response);
	}

	private GetStringDialog() {
		
	}

	/**
	 * The layout must contain views with ids gsdEditText and gsdMessageText; otherwise
	 * findViewById returns null and setting the message throws.
	 */
	public static GetStringDialog  create(
				Context ctx,
				int layoutResId,
				String title,
				String message,
				String btnOk,
				String btnCan,
                Callback callback) 
	{
		GetStringDialog imp = new GetStringDialog();
		imp.mCallback = callback;
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		// Inflated without a parent, because the AlertDialog supplies the container through
		// setView.
		ViewGroup v = (ViewGroup)LayoutInflater.from(ctx).inflate(layoutResId, null, false);
		
		imp.mEdit = (EditText)v.findViewById(R.id.gsdEditText);
		imp.mMsgText = (TextView)v.findViewById(R.id.gsdMessageText);
        imp.mMsgText.setText(message);

		b.setView(v);
		b.setPositiveButton(btnOk,imp);
		b.setNegativeButton(btnCan,imp);
		b.setTitle(title);
		b.setOnCancelListener(imp);
		
		imp.mDlg = b.create();
		return imp;
	}

	public EditText getEditText() {
		return mEdit;
	}

	public boolean isShowing() {
		return mDlg.isShowing();
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// null tells a cancel apart from confirming an empty field, which reports "".
		mCallback.onUserStringResult(this,null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		  case DialogInterface.BUTTON_NEGATIVE: {
		  	// The negative button goes through onCancel so that both ways of declining report
		  	// null. A button click dismisses rather than cancels the dialog, so the callback fires
		  	// once.
		  	onCancel(dialog);
		  }break;
		  case DialogInterface.BUTTON_POSITIVE: {
		  	String res = mEdit.getText().toString();
			mCallback.onUserStringResult(this,res);
		  }break;
		}
	}

    public void setMessage(CharSequence text) {
        mMsgText.setText(text);
    }
}
