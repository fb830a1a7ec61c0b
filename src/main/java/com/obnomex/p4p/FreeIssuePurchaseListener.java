package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Result of a {@link PurchaseFreeIssueTask}, delivered on the UI thread.
 */
public interface FreeIssuePurchaseListener {

	/**
	 * The free issue was bought and access to it was stored.
	 *
	 * @param context the object handed to the task, passed back unchanged
	 */
	void onFreeIssuePurchaseSuccess(PdfDocument doc, Object context);

	/**
	 * @param failed true when the server call failed or something threw; false when the server
	 *               declined the purchase or the issue has no free product
	 */
	void onFreeIssuePurchaseFailed(PdfDocument doc, Object context, boolean failed);
}
