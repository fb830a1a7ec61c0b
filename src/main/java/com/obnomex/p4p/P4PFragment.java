package com.obnomex.p4p;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Base fragment of the platform screens. Knows whether it may still touch its views, helps to
 * switch groups of views and routes the shared "update issue" popup of {@link P4PActivity}
 * back to itself.
 */
public class P4PFragment extends Fragment {

	public P4PFragment() {
		super();
	}

	/**
	 * The hosting activity as platform activity; null when not attached to one.
	 */
	public P4PActivity getP4PActivity() {
		return getActivity() instanceof P4PActivity ? (P4PActivity) getActivity() : null;
	}

	/**
	 * Runs the action on the UI thread: at once when called there, else posted to it.
	 */
	public void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			new Handler(Looper.getMainLooper()).post(action);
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
	 * Shows the activity's update popup for the given issue. The popup's choice comes back to
	 * {@link #issueUpdatePopupOnUpdate} or {@link #issueUpdatePopupOnOpen} of this fragment.
	 *
	 * @return true if the popup was shown
	 */
	protected boolean issueUpdatePopupShow(PdfDocument doc, Object tag) {
		if (!(getActivity() instanceof P4PActivity))
			return false;
		return ((P4PActivity) getActivity()).issueUpdatePopupShow(this, doc, tag);
	}

	/**
	 * The user chose to update the issue in the popup opened by this fragment. By default the
	 * activity's update procedure runs.
	 */
	protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object tag) {
		if (getActivity() instanceof P4PActivity)
			((P4PActivity) getActivity()).issueUpdatePopupOnUpdate(doc, tag);
	}

	/**
	 * The user chose to open the stored issue in the popup opened by this fragment. By default the
	 * activity opens it.
	 */
	protected void issueUpdatePopupOnOpen(PdfDocument doc, Object tag) {
		if (getActivity() instanceof P4PActivity)
			((P4PActivity) getActivity()).issueUpdatePopupOnOpen(doc, tag);
	}

	protected static void viewVISIBLE(View root, int... ids) {
		setVisibility(View.VISIBLE, root, ids);
	}

	protected static void viewINVISIBLE(View root, int... ids) {
		setVisibility(View.INVISIBLE, root, ids);
	}

	protected static void viewGONE(View root, int... ids) {
		setVisibility(View.GONE, root, ids);
	}

	protected static void viewVISIBLE(View... views) {
		setVisibility(View.VISIBLE, views);
	}

	protected static void viewINVISIBLE(View... views) {
		setVisibility(View.INVISIBLE, views);
	}

	protected static void viewGONE(View... views) {
		setVisibility(View.GONE, views);
	}

	/**
	 * Views with ids missing under root, and a null root, are skipped.
	 */
	private static void setVisibility(int visibility, View root, int... ids) {
		if (root == null)
			return;
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v != null)
				v.setVisibility(visibility);
		}
	}

	private static void setVisibility(int visibility, View... views) {
		for (View v : views) {
			if (v != null)
				v.setVisibility(visibility);
		}
	}
}
