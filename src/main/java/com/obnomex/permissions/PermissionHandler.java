package com.obnomex.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests with a callback: {@link #request} asks for the permissions (or
 * answers at once when all are granted already), and the activity hands the system's answer to
 * {@link #processOnRequestPermissionsResult}, which passes it to the request's listener.
 */
public class PermissionHandler {

	public interface Listener {
		/** allGranted is true when every requested permission was granted. */
		void onPermissionsResult(boolean allGranted, String[] permissions, int[] grantResults);
	}

	/** Request codes used by this handler start here, to stay apart from the app's own. */
	private static final int REQUEST_CODE_BASE = 0x5100;

	private static PermissionHandler mSingleton;

	private final SparseArray<Listener> mPending = new SparseArray<>();
	private int mNextRequestCode = REQUEST_CODE_BASE;

	public static synchronized PermissionHandler get() {
		if (mSingleton == null) mSingleton = new PermissionHandler();
		return mSingleton;
	}

	private PermissionHandler() {
	}

	public synchronized void request(Activity activity, String[] permissions, Listener listener) {
		boolean allGranted = true;
		int[] results = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
			if (results[i] != PackageManager.PERMISSION_GRANTED) allGranted = false;
		}
		if (allGranted) {
			listener.onPermissionsResult(true, permissions, results);
			return;
		}
		int requestCode = mNextRequestCode++;
		if (mNextRequestCode > REQUEST_CODE_BASE + 0xff) mNextRequestCode = REQUEST_CODE_BASE;
		mPending.put(requestCode, listener);
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Returns true when the result belongs to a request made here (its listener was called),
	 * false for any other request code.
	 */
	public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Listener listener = mPending.get(requestCode);
		if (listener == null) return false;
		mPending.remove(requestCode);
		boolean allGranted = grantResults.length > 0;
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) allGranted = false;
		}
		listener.onPermissionsResult(allGranted, permissions, grantResults);
		return true;
	}
}
