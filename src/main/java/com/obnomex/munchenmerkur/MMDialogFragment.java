/*
 * A frameless dialog fragment that applies a caller-requested window position, gravity and size in
 * onResume, on every resume. Each setter only stores a value. Integer.MIN_VALUE marks a value as
 * not requested, so only requested values override the window's current layout params. The dialog
 * is made cancelable by touching outside it, and on tablets a cancel also dismisses it.
 */
package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;

public class MMDialogFragment extends P4PDialogFragment {

	private int mRequestedX;
	private int mRequestedY;
	private int mRequestedGravity;
	private int mRequestedWidth;
	private int mRequestedHeight;
	
	public MMDialogFragment() {
		super();
		// Integer.MIN_VALUE is the "not requested" marker checked in onResume, so that value
		// itself can never be requested.
		mRequestedX = mRequestedY = mRequestedGravity = mRequestedWidth = mRequestedHeight = Integer.MIN_VALUE;
	}
	
	public void setPosition(int x, int y) {
		// Leaves gravity unrequested, which onResume turns into TOP|LEFT.
		setPosition(x, y, Integer.MIN_VALUE);
	}
	
	public void setPosition(int x, int y, int gravity) {
		mRequestedX = x;
		mRequestedY = y;
		mRequestedGravity = gravity;
	}

	public void setPositionY(int y) {
		mRequestedY = y;
	}

	public void setPositionX(int x) {
		mRequestedX = x;
	}

	public void setGravity(int gravity) {
		mRequestedGravity = gravity;
	}

	public void setHeight(int height) {
		mRequestedHeight = height;
	}
	
	public void setWidth(int width) {
		mRequestedWidth = width;
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	public boolean handleBackPressed() {
		return false;
	}


	public boolean isSmartphone() {
		return MMApp.get().isSmartphone();
	}

	public boolean isTablet() {
		return MMApp.get().isTablet();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (isTablet()) {
			dismiss();	
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// cancelable outside
		Dialog dlg = getDialog();
		if (dlg != null) {
			dlg.setCanceledOnTouchOutside(true);

			// The window is changed only when at least one value was requested; otherwise its
			// default placement stays as it is.
			if (mRequestedX != Integer.MIN_VALUE
					|| mRequestedY != Integer.MIN_VALUE
					|| mRequestedGravity != Integer.MIN_VALUE
					|| mRequestedWidth != Integer.MIN_VALUE
					|| mRequestedHeight != Integer.MIN_VALUE) {
				Window win = getDialog().getWindow();

				// Without a requested gravity, TOP|LEFT is used, so setPosition(40, 100) alone
				// puts the dialog 40 px from the left and 100 px from the top.
				win.setGravity(mRequestedGravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : mRequestedGravity);
				WindowManager.LayoutParams params = win.getAttributes();
				// Each param keeps the window's existing value unless a replacement was requested.
				params.x = mRequestedX == Integer.MIN_VALUE ? params.x : mRequestedX;
				params.y = mRequestedY == Integer.MIN_VALUE ? params.y : mRequestedY;
				params.width = mRequestedWidth == Integer.MIN_VALUE ? params.width : mRequestedWidth;
				params.height = mRequestedHeight == Integer.MIN_VALUE ? params.height : mRequestedHeight;
				win.setAttributes(params);
			}
		}
	}
}
