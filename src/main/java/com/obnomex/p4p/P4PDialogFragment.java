package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base dialog fragment of the platform screens.
 */
public class P4PDialogFragment extends DialogFragment {

	public P4PDialogFragment() {
		super();
	}

	/**
	 * True while the fragment is attached to a running activity and has its view, so event
	 * handlers posted from elsewhere may update the UI.
	 */
	public boolean canHandleUIEvent() {
		FragmentActivity act = getActivity();
		return isAdded() && !isDetached() && !isRemoving() && act != null && !act.isFinishing() && getView() != null;
	}

	/**
	 * Hides the soft keyboard shown for the given view's window. A null view or a fragment without
	 * context does nothing.
	 */
	public void hideKeyboard(View view) {
		if (view == null || getContext() == null)
			return;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
