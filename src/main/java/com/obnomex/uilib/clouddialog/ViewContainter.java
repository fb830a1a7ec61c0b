package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * One screen (view controller) of a NavigationViewContainer stack. Subclasses give their view
 * and may react to the appear/disappear steps (calling super).
 */
public abstract class ViewContainter {

	protected Context mContext;
	private NavigationViewContainer mNavigationController;

	public ViewContainter(Context context) {
		mContext = context;
	}

	/** The screen's root view. */
	public abstract View getMainView();

	/** The container this screen was pushed on, null before. */
	public NavigationViewContainer getNavigationController() {
		return mNavigationController;
	}

	void setNavigationController(NavigationViewContainer navigationController) {
		mNavigationController = navigationController;
	}

	/** Before the screen is shown: takes its view out of any other parent it still has. */
	public void viewWillAppear() {
		View v = getMainView();
		if (v.getParent() instanceof ViewGroup && v.getParent() != mNavigationController) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	/** After the screen is shown: announces the new screen to accessibility services. */
	public void viewDidAppear() {
		getMainView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	}

	/** Before the screen is hidden: drops its input focus and the soft keyboard of it. */
	public void viewWillDisappear() {
		View focus = getMainView().findFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			focus.clearFocus();
		}
	}
}
