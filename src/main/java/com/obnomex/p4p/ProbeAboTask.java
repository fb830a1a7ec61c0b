package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

/**
 * Asks the platform whether the probe (trial) subscription of a group, given as the product id
 * parameter, is available to this device. The listener is called only when the platform grants
 * it, with the result whose {@code result} is a {@link Platform.ProbeAboResult}.
 */
public class ProbeAboTask extends P4PAsyncTask<String, Void, Platform.PlatformResult> {

	public interface ProbeAboResultListener {
		void probeAboTaskDone(Platform.PlatformResult probeAbo);
	}

	private PdfGroup mGroup;
	private ProgressDialogProvider mProgress;
	private ProbeAboResultListener mListener;

	public ProbeAboTask(PdfGroup group, ProgressDialogProvider progress, ProbeAboResultListener listener) {
		mGroup = group;
		mProgress = progress;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null)
			mProgress.showBlockingProgressDialog();
	}

	@Override
	protected Platform.PlatformResult doInBackground(String... productIds) {
		try {
			return Platform.probeAboAvailable(mGroup.getGroupId(), productIds[0]);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Platform.PlatformResult result) {
		if (mProgress != null)
			mProgress.hideBlockingProgressDialog();
		if (result == null || !result.comStatus || !(result.result instanceof Platform.ProbeAboResult))
			return;
		if (((Platform.ProbeAboResult) result.result).status && mListener != null)
			mListener.probeAboTaskDone(result);
	}
}
