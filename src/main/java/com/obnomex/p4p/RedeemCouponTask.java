/*
 * Redeems one coupon code through Platform.couponRedeem in doInBackground and passes any redeemed
 * results to App for processing. A blocking progress dialog is shown before the work and hidden
 * afterwards, and the listener receives the raw result in every case.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class RedeemCouponTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>> {

	public static final String DBG_TAG = "CouponRedeemTask";

	private ProgressDialogProvider mProgress;
	private CouponRedeemResultListener mListener;

	public RedeemCouponTask(ProgressDialogProvider progress, CouponRedeemResultListener listener) {
		mProgress = progress;
		mListener = listener;
	}

	@Override
	protected Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> doInBackground(String... params) {

		// Only the first parameter is read, so execute must be given at least one code.
		Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> res = Platform.couponRedeem(params[0]);

		// The result vector is read only after comStatus is true. An empty vector skips
		// processing, but it still reaches the listener.
		if (res.comStatus && res.result.size() > 0) {
			App.get().processCouponResult(res.result);
		}

		return res;
	}


	@Override
	protected void onPreExecute() {
		if(mProgress != null) {
			mProgress.showBlockingProgressDialog();
		}
	}

	@Override
	protected void onPostExecute(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> res) {
		if(mProgress != null) {
			mProgress.hideBlockingProgressDialog();
		}

		if(mListener != null) {
			mListener.couponRedeemTaskDone(res);
		}
	}


	public static interface CouponRedeemResultListener {
		abstract void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> res);
	}
}
