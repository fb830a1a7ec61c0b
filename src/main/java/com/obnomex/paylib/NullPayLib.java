/*
 * Stands in for a real store as a PayLib that does nothing: loading item data and shutdown are
 * empty, consume and restore calls return false, and purchase calls return null without calling
 * any listener.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;

import java.util.List;
import java.util.Set;

class NullPayLib extends PayLib {

    protected NullPayLib(Context context) {
        super(context);
    }

    @Override
    public void loadItemData(PayLibItemDataListener itemDataListener, List<String> storeSkus, String signature) {
    }

    @Override
    public boolean consumePurchases(List<PurchaseTag> purchases) {
        return false;
    }

    @Override
    public boolean consumePurchases(Set<String> purchases) {
        return false;
    }

    /**
     * A null request id means no purchase was started, so the caller should not wait for a
     * purchase result.
     */
    @Override
    public String purchaseItem(Activity activity, PayLibPurchaseListener payLibPurchaseListener, SkuItem item, Object tag) {
        return null;
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener payLibPurchaseListener, SkuItem item, Object tag) {
        return null;
    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener restoreListener, Object tag) {
        return false;
    }

    @Override
    public void shutdown() {
    }

}
