/*
 * Implements PayLib on the Amazon Appstore IAP service. Each purchase or restore call starts an
 * asynchronous PurchasingService request and stores its data under the request id's string.
 * AmazonPurchaseObserver later calls back with that id, and the matching entry supplies the item,
 * tag, listener and restore count before it is removed. The user id is fetched at construction and
 * fetched again on demand, at most once every two seconds.
 */
package com.obnomex.paylib.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.obnomex.events.EV;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayLibAmazon extends PayLib {

    private static final String TAG = "PayLib.PayLibAmazon";
    private String mCurrentUserId = null;


    /**
     * Carries the item and the caller's tag from the request to its callback; num counts the items
     * restored for a restore request.
     */
    public class PurchaseData {
        public SkuItem sku;
        public Object tag;
        public int num = 0;


        public PurchaseData(SkuItem sku, Object tag) {
            super();
            this.sku = sku;
            this.tag = tag;
        }
    }

    /**
     * Static, so all instances share its entries; it holds purchase entries (with an item) and
     * restore entries (with a null item).
     */
    private static Map<String, PurchaseData> requestMap = new HashMap<String, PurchaseData>();
    private Map<String, PayLibPurchaseListener> purchaseListenerMap = new HashMap<String, PayLibPurchaseListener>();
    /**
     * Only one restore listener exists at a time; each restoreManagedItems call replaces it.
     */
    private PayLib.PayLibRestoreListener restoreListener;
    protected long mLastGetUserIdTryTime = 0;
    private AmazonPurchaseObserver mAmazonObserver;
    /**
     * Item whose consumable receipt should be fulfilled during the next purchase updates; it is
     * set after a failed purchase and cleared once its receipt is fulfilled.
     */
    private SkuItem mSkuItemToFulfill = null;

    /**
     * Returns false; consumables are confirmed to Amazon through notifyFulfillment in this class
     * and in the observer.
     */
    @Override
    public boolean consumePurchases(List<PurchaseTag> purchases) {
        return false;
    }

    void fulfillReceipt(Receipt receipt) {
        if (mSkuItemToFulfill == null)
            return;
        // Compares store SKUs, since receipts carry Amazon's SKU; clearing the field afterwards
        // stops a second receipt for the same SKU from being fulfilled.
        if (mSkuItemToFulfill.getStoreSku().equals(receipt.getSku())) {

            // Acknowledge a successful purchase.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            mSkuItemToFulfill = null;
        }
    }

    /**
     * The activity is not used; the request needs only the store SKU.
     */
    @Override
    public String purchaseItem(Activity activity, PayLibPurchaseListener payLibPurchaseListener, SkuItem item, Object tag) {
        return purchaseItem(payLibPurchaseListener, item, tag);
    }

    /**
     * Passes a null listener with the item as tag, which also replaces any current restoreListener
     * with null, so restore callbacks for this request reach no listener.
     */
    void restoreFailedItem(RequestId id) {
        final PurchaseData storedData = requestMap.get(id.toString());
        mSkuItemToFulfill = storedData.sku;
        restoreManagedItems(null, mSkuItemToFulfill);
    }

    void finishRestore(boolean res, RequestId id) {
        if (restoreListener != null) {
            final PurchaseData storedData = requestMap.get(id.toString());
            requestMap.remove(id.toString());
            // num is the count of restored items added up by onRestoreResult and
            // onSubscriptionPeriodResult.
            restoreListener.payLibRestoreFinished(res, storedData.num);
        }
    }

    @Override
    public boolean consumePurchases(Set<String> purchases) {
        return false;
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener payLibPurchaseListener, SkuItem item, Object tag) {
        // The request id string is both the returned handle and the key under which the item, tag
        // and listener wait for onPurchaseResult.
        final RequestId requestId = PurchasingService.purchase(item.getStoreSku());
        //while we wait for user to choose some payment mechanism, we bring forward sku item and tag to include in result
        requestMap.put(requestId.toString(), new PurchaseData(item, tag));
        purchaseListenerMap.put(requestId.toString(), payLibPurchaseListener);
        return requestId.toString();
    }

    public PayLibAmazon(final Context context, final boolean debugIAP) {
        super(context);
        mAmazonObserver = new AmazonPurchaseObserver(this);

        PurchasingService.registerListener(context, mAmazonObserver);
        // Recording the time makes getCurrentUserId wait two seconds before asking again.
        mLastGetUserIdTryTime = System.currentTimeMillis();
        PurchasingService.getUserData();
    }


    @Override
    public synchronized String getCurrentUserId() {
        // Limits retries while no id is known: with the last try at t=0, a call at 1500 ms just
        // returns null, and a call at 2500 ms sends a new request.
        if (mCurrentUserId == null && (System.currentTimeMillis() - mLastGetUserIdTryTime) > 2000) {
            mLastGetUserIdTryTime = System.currentTimeMillis();
            PurchasingService.getUserData();
        }
        if (mCurrentUserId == null)
            return null;
        return mCurrentUserId;
    }

    @Override
    public void loadItemData(PayLibItemDataListener itemDataListener, List<String> storeSkus, String signature) {

        // Callers pass platform SKUs, but Amazon needs store SKUs.
        if (getSkuMapping() != null) {
            List<String> mapped = new ArrayList<String>(storeSkus.size());
            for (int i = 0; i < storeSkus.size(); i++)
                mapped.add(getSkuMapping().mapToStoreSku(storeSkus.get(i)));
            storeSkus = mapped;
        }

        mAmazonObserver.setItemDataListener(itemDataListener);
        // An empty list gets an empty result at once, with no store request; for a real request
        // the HashSet also drops duplicate SKUs.
        if (storeSkus != null && storeSkus.size() == 0) {
            itemDataListener.payLibItemDataLoaded(new ArrayList<SkuItem>());
        } else
            PurchasingService.getProductData(new HashSet<String>(storeSkus));
    }

    /**
     * Expects entries for the request id in both maps, which purchaseItem created; a failed
     * purchase gets a null transaction id. Both entries are removed only after the listener and
     * the event have run.
     */
    public void onPurchaseResult(final String transactionId, final RequestId requestId, final boolean success) {
        final PayLibPurchaseListener listener = purchaseListenerMap.get(requestId.toString());

        final PurchaseData storedData = requestMap.get(requestId.toString());
        storedData.sku.setTransactionId(transactionId);
        listener.payLibPurchaseResult(requestId.toString(), storedData.sku, success, storedData.tag);
        EV.post(success ? "evPayLibPurchaseSuccess" : "evPayLibPurchaseFailed", storedData.tag);

        requestMap.remove(requestId.toString());
        purchaseListenerMap.remove(requestId.toString());
    }

    public void onRestoreResult(final String sku, final String transactionId, final RequestId requestId, final boolean success) {
        PurchaseData storedData = requestMap.get(requestId.toString());
        if (storedData != null && restoreListener != null) {
            if (success) {
                // num feeds the count that finishRestore reports.
                storedData.num++;
                restoreListener.payLibItemRestored(sku, requestId.toString(), storedData.tag, transactionId, null, null);
            } else {
                restoreListener.onRestoreError();
                // On failure the entry is dropped, which ends the count for this request.
                requestMap.remove(requestId.toString());
            }
        }
    }

    public void onSubscriptionPeriodResult(final String sku, final String transactionId, final RequestId requestId, final Date date, final Date cancelDate) {
        PurchaseData storedData = requestMap.get(requestId.toString());
        if (storedData != null && restoreListener != null) {
            storedData.num++;
            restoreListener.payLibSubscriptionPeriodRestored(sku, requestId.toString(), storedData.tag, transactionId, date, cancelDate, null, null);
        }
    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener restoreListener, Object tag) {
        // With reset true, Amazon returns receipts from the start of the purchase history, not
        // only new ones. The method returns true at once, because results arrive later through the
        // observer.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        requestMap.put(requestId.toString(), new PurchaseData(null, tag));
        this.restoreListener = restoreListener;
        return true;
    }

    @Override
    public void shutdown() {
    }

    public synchronized void setCurrentUserId(String mCurrentUserId) {
        this.mCurrentUserId = mCurrentUserId;
    }

}
