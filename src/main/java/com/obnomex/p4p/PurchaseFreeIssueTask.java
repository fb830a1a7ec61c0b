/*
 * Claims a free single issue for a document and updates local purchase state, then tells a
 * listener how it went. In doInBackground, the call to Platform.paymentsBuy runs only if the
 * document's single purchase product is a free issue product. When that call succeeds, the
 * purchase is tracked, restored into the abo store and saved, and the document is optionally
 * downloaded. onPostExecute reads the returned result and the shared failed flag to pick the
 * success or failure callback.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;

public class PurchaseFreeIssueTask extends P4PAsyncTask<Void, Void, Platform.PlatformResult<Platform.PaymentsBuyResult>> {

    PdfDocument document;
    Object context;
    boolean downloadAfterPurchase;
    FreeIssuePurchaseListener listener;
    /**
     * Set when the payments call reports no communication or when any Throwable is thrown, so the
     * listener can tell a failed call apart from a refusal or a product that is not free.
     */
    boolean failed = false;

    @Override
    protected Platform.PlatformResult<Platform.PaymentsBuyResult> doInBackground(Void... params) {
        Platform.PlatformResult<Platform.PaymentsBuyResult> res = null;

        try {

            AboProduct product = document.getSinglePurchaseProduct();

            // In any other case res stays null and failed stays false, so onPostExecute reports a
            // failure with failed false.
            if (product != null && product.isFreeIssueProduct()) {
                String paymentsMod = App.get().getState().getMainJSON().getPaymentsBuy();
                res = Platform.paymentsBuy(product.getProductId(), 1, document.getGroupId(), document.getId(),
                        document.getReleaseDateFull(), "", paymentsMod,
                        null,null,null,null);

                if (res != null && res.comStatus) {
                    // A call that communicated but returned status false leaves failed false and
                    // changes no local state.
                    if (res.result != null && res.result.status) {
                        P4PTracking.PurchaseJson purchaseJson = new P4PTracking.PurchaseJson(res.result.orderId);
                        App.get().p4pTracking().trackPurchase(product.getProductId(), null, res.result.issueId, res.result.groupId, res.result.startDate, res.result.endDate, purchaseJson);
                        // The purchase is restored before save, so the saved abo state includes it
                        // before any download starts.
                        App.get().abo().restoreSinglePurchase(document, product, "", null, null);
                        App.get().abo().save();
                        if(downloadAfterPurchase) {
                            App.get().downloadDoc(document);
                        }
                    }
                } else {
                    failed = true;
                }
            }

        } catch (Throwable t) {
            failed = true;
        }

        return res;
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Platform.PaymentsBuyResult> res) {
        // Success needs a non-null result whose status is true. Every other case goes to the
        // failure callback, and fireDocAccessUpdated is not called.
        if (res == null || res.result == null || !res.result.status) {
            if (listener != null) {
                listener.onFreeIssuePurchaseFailed(document, context, failed);
            }
            return;
        }
        if (listener != null) {
            listener.onFreeIssuePurchaseSuccess(document, context);
        }
        App.get().fireDocAccessUpdated();
    }

    public PurchaseFreeIssueTask(PdfDocument doc, Object context, boolean download, FreeIssuePurchaseListener l) {
        document = doc;
        this.context = context;
        downloadAfterPurchase = download;
        listener = l;
    }
}
