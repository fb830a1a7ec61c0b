/*
 * A base fragment that gives subclasses typed access to MainActivity, orientation and device-class
 * checks, and a back-press hook that reports the press as unhandled by default. On each resume,
 * while attached to an activity, it re-runs the settings fragment's setup.
 */
package com.obnomex.munchenmerkur;

import android.content.res.Configuration;

import com.obnomex.p4p.P4PFragment;

public class MMFragment extends P4PFragment {

	public MMFragment() {
		super();
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	public boolean handleBackPressed() {
		return false;
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isSmartphone() {
		return MMApp.get().isSmartphone();		
	}

	public boolean isTablet() {
		return MMApp.get().isTablet();		
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getMainActivity() != null)
			getMainActivity().getSettingsFragment().setup();
	}
}
