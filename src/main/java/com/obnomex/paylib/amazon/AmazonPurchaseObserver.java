/*
 * Receives Amazon Appstore IAP callbacks and turns them into calls on the owning PayLibAmazon or
 * on the item data listener. Product data becomes a list of SkuItems keyed by platform SKU.
 * Purchase responses are handled on a new thread, confirmed to Amazon with notifyFulfillment where
 * the status calls for it, and reported through onPurchaseResult. Purchase updates are sorted by
 * product type into fulfillment, subscription periods or entitlement restores, one page at a time
 * until finishRestore. setItemDataListener must be called before product data arrives.
 */
package com.obnomex.paylib.amazon;

import android.annotation.SuppressLint;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AmazonPurchaseObserver implements PurchasingListener {
    private PayLibAmazon mPayLibAmazon;
    private PayLib.PayLibItemDataListener mItemDataListener;
    private static final String TAG = "PayLib.AmazonPurchaseObserver";
    /**
     * Builds transaction ids from the user id and then the receipt id, e.g. user "u1" and receipt
     * "r9" give "user/u1/receiptId/r9".
     */
    public static final String TRANSACTION_ID_TEMPLATE = "user/%1$s/receiptId/%2$s";
    /**
     * Static, so every call to normalizeToDayStart reuses and changes this one calendar, which
     * uses the device's default time zone.
     */
    private static Calendar normalizerCalendar = Calendar.getInstance();

    public AmazonPurchaseObserver(final PayLibAmazon payLibAmazon) {
        mPayLibAmazon = payLibAmazon;
    }

    /**
     * Items are built with isGoogleSku false, so the mapped platform SKU goes into the platform
     * SKU field and getStoreSku maps it back when needed. A null map yields an empty list, not
     * null.
     */
    @SuppressLint("LongLogTag")
    private List<SkuItem> createSkuItemList(final Map<String, Product> products) {
        final List<SkuItem> mSkuItemList = new ArrayList<>();
        if (products == null)
            return mSkuItemList;
        for (String key : products.keySet()) {
            final Product product = products.get(key);
            String sku = null;
            if (PayLib.getSkuMapping() == null)
                sku = product.getSku();
            else
                sku = PayLib.getSkuMapping().mapToPlatformSku(product.getSku());
            // Relies on Amazon's product type names matching SkuItemType constants exactly;
            // otherwise valueOf throws IllegalArgumentException.
            final SkuItem item = new SkuItem(sku, SkuItem.SkuItemType.valueOf(product.getProductType().name()), false);
            item.setDescription(product.getDescription());
            // Amazon supplies a formatted price string, which setPrice parses into value, sign and
            // code.
            item.setPrice(product.getPrice());

            mSkuItemList.add(item);
        }
        return mSkuItemList;
    }


    /**
     * Truncates to local midnight of the same day, e.g. 14:35:10.250 becomes 00:00:00.000. getTime
     * returns a new Date, so later calls do not change a result already returned.
     */
    public static Date normalizeToDayStart(Date date) {
        normalizerCalendar.setTime(date);
        normalizerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        normalizerCalendar.set(Calendar.MINUTE, 0);
        normalizerCalendar.set(Calendar.SECOND, 0);
        normalizerCalendar.set(Calendar.MILLISECOND, 0);
        return normalizerCalendar.getTime();
    }

    /**
     * This is the callback for {@link PurchasingService#getProductData}. When
     * invoked, the Product Data for the applicable SKUs are returned from the
     * Amazon Appstore Server. The response includes a map of the queried SKUs
     * with their associated product data and a list of SKUs that were
     * unavailable.
     *
     * @param productDataResponse Response with the localized product data for the
     *                            requested SKUs, as well as list of SKUs that where not
     *                            valid.
     */
    @Override
    @SuppressLint("LongLogTag")
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        // The listener can tell a failure (null) from an unsupported store (an empty list) and
        // from real data.
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                mItemDataListener.payLibItemDataLoaded(createSkuItemList(productDataResponse.getProductData()));
                break;

            case FAILED:
                mItemDataListener.payLibItemDataLoaded(null);
                break;

            case NOT_SUPPORTED:
                mItemDataListener.payLibItemDataLoaded(createSkuItemList(null));
        }
    }


    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // Handling moves off the callback thread, so the calls into PayLibAmazon and its listeners
        // arrive on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Receipt receipt = purchaseResponse.getReceipt();
                final RequestId requestId = purchaseResponse.getRequestId();
                switch (purchaseResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        // Fulfillment is sent to Amazon before the result is reported to
                        // PayLibAmazon.
                        final String transactionId = String.format(TRANSACTION_ID_TEMPLATE, purchaseResponse.getUserData().getUserId(), purchaseResponse.getReceipt().getReceiptId());
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        mPayLibAmazon.onPurchaseResult(transactionId, requestId, true);
                        break;

                    case FAILED:
                        // restoreFailedItem must run first, because it reads the request's stored
                        // item and onPurchaseResult then removes it. It marks that item for
                        // fulfillment and starts a purchase updates request, so a pending
                        // consumable receipt for that item gets fulfilled.
                        mPayLibAmazon.restoreFailedItem(requestId);
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);
                        break;

                    case ALREADY_PURCHASED:
                        // The existing receipt is confirmed to Amazon, yet the purchase is still
                        // reported as unsuccessful with no transaction id.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);
                        break;

                    case INVALID_SKU:
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);
                        break;
                    case NOT_SUPPORTED:
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);
                        break;
                }
            }
        }).start();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final RequestId requestId = response.getRequestId();
                for (final Receipt receipt : response.getReceipts()) {
                    String sku;
                    if (PayLib.getSkuMapping() == null)
                        sku = receipt.getSku();
                    else
                        sku = PayLib.getSkuMapping().mapToPlatformSku(receipt.getSku());

                    final String transactionId = String.format(TRANSACTION_ID_TEMPLATE, response.getUserData().getUserId(), receipt.getReceiptId());

                    // Consumables are only fulfilled here, and only the one PayLibAmazon is
                    // waiting for; subscriptions and entitlements go on to the restore listener.
                    switch (receipt.getProductType()) {
                        case CONSUMABLE:
                            mPayLibAmazon.fulfillReceipt(receipt);
                            break;

                        case SUBSCRIPTION:
                            final Date startDate = normalizeToDayStart(receipt.getPurchaseDate());
                            // A null end date means the receipt carries no cancel date.
                            final Date endDate = receipt.getCancelDate() == null ? null : normalizeToDayStart(receipt.getCancelDate());
                            mPayLibAmazon.onSubscriptionPeriodResult(sku, transactionId, requestId, startDate, endDate);
                            break;

                        case ENTITLED:
                            mPayLibAmazon.onRestoreResult(sku, transactionId, requestId, true);
                            break;
                    }
                }
                // If more data, load more.
                if (response.hasMore()) {
                    Log.v(TAG, "Initiating Another Purchase Updates");
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    mPayLibAmazon.finishRestore(true, response.getRequestId());
                }
                break;

            case FAILED:
                // The failure is reported first, and then the restore is closed with false.
                mPayLibAmazon.onRestoreResult(null, null, response.getRequestId(), false);
                mPayLibAmazon.finishRestore(false, response.getRequestId());
                break;

            // An unsupported store produces no restore callbacks at all.
            case NOT_SUPPORTED:

                break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#getUserData}. When
     * invoked, the current user data is returned from the Amazon Appstore
     * Server. The response includes an amazon user id and market place.
     *
     * @param userDataResponse User data including amazon user id, market place, and
     *                         request status.
     */
    @Override
    @SuppressLint("LongLogTag")
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        String user = null;
        if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            user = userDataResponse.getUserData().getUserId();
        }
        // Stored even when it is null after a failure, which lets getCurrentUserId in PayLibAmazon
        // ask again later.
        mPayLibAmazon.setCurrentUserId(user);
    }

    /**
     * Pairs an item with the caller's tag, in the same shape as PayLibAmazon.PurchaseData but
     * without the counter.
     */
    public class PurchaseData {
        public SkuItem sku;
        public Object tag;

        public PurchaseData(SkuItem sku, Object tag) {
            super();
            this.sku = sku;
            this.tag = tag;
        }
    }

    public void setItemDataListener(final PayLibAmazon.PayLibItemDataListener itemDataListener) {
        mItemDataListener = itemDataListener;
    }
}
