/*
 * Holds one store product's identity, price and purchase state, and translates between the app's
 * platform SKU and the store SKU. The constructor puts the given SKU into one of the two SKU
 * fields. getName and getStoreSku derive the other one on first use through the shared static
 * skuMapping, and cache it when a mapping exists. The price setters keep the display string and,
 * when it can be parsed, also a numeric value with its currency sign and code.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

public class SkuItem {

    public static final String UNKNOWN_PRICE = "--";
    public static final String UNKNOWN_DESC = "--";
    public static final String UNKNOWN_TITLE = "--";
    /**
     * Shared by every SkuItem; while it is null, getName and getStoreSku fall back to whichever
     * SKU field is set.
     */
    static SkuMapping skuMapping = null;

    public enum SkuItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    protected String mTitle;
    protected SkuItemType mItemType;
    protected String mDescription;
    protected String mSKU;
    protected String mTransactionId;
    protected String mGooglePlayToken;
    protected boolean mPurchased = false;
    protected String mPrice = UNKNOWN_PRICE;
    protected double mPriceVal;
    protected String mCurrencySign;
    protected String mCurrencyCode;
    protected String mStoreSku;
    protected String mOriginalStoreProductId;

    protected Object mObject;

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object obj) {
        mObject = obj;
    }

    public String getOriginalStoreProductId() {
        return mOriginalStoreProductId;
    }

    public void setOriginalStoreProductId(String originalStoreProductId) {
        mOriginalStoreProductId = originalStoreProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    /**
     * The formatted text is kept even when CurrencyUtil cannot parse it; in that case the value,
     * sign and code keep their earlier contents (0 and null for a new item).
     */
    public void setPrice(String priceFormated) {
        mPrice = priceFormated;
        CurrencyUtil.Price p = CurrencyUtil.parsePriceWithSymbol(priceFormated);
        if (p != null) {
            mPriceVal = p.value;
            mCurrencySign = p.currencySign;
            mCurrencyCode = p.currencyCode;
        }
    }

    public void setPrice(String priceFormated, String currencyCode, String microsVal) {
        mPrice = priceFormated;
        CurrencyUtil.Price p = CurrencyUtil.parsePriceWithSymbol(priceFormated);
        if (p != null) {
            mPriceVal = p.value;
            mCurrencySign = p.currencySign;
            mCurrencyCode = p.currencyCode;
        }

        // fall back to the store's currency code and micros value
        if (p == null || mCurrencyCode.equals("---")) {
            mCurrencyCode = currencyCode;
            mCurrencySign = currencyCode;
            try {
                mPriceVal = Double.parseDouble(microsVal) / 1000000.0;
            } catch (Throwable e) {
                mPriceVal = 0;
            }
        }

    }

    /**
     * No parsing is done here; the currency code is also used as the sign.
     */
    public void setPriceParsed(String priceFormated, String currencyCode, double priceVal) {
        mPrice = priceFormated;
        mPriceVal = priceVal;
        mCurrencySign = currencyCode;
        mCurrencyCode = currencyCode;
    }

    public double getPriceVal() {
        return mPriceVal;
    }

    public String getCurrencySign() {
        return mCurrencySign;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Copies identity, price and purchase fields, but not the store SKU, Google Play token or
     * original store product id, so getStoreSku on the copy derives the store SKU again from the
     * platform SKU.
     */
    public SkuItem(SkuItem other) {
        this.mCurrencyCode = other.mCurrencyCode;
        this.mCurrencySign = other.mCurrencySign;
        this.mDescription = other.mDescription;
        this.mItemType = other.mItemType;
        this.mPrice = other.mPrice;
        this.mPriceVal = other.mPriceVal;
        this.mPurchased = other.mPurchased;
        this.mSKU = other.mSKU;
        this.mTitle = other.mTitle;
        this.mTransactionId = other.mTransactionId;
        this.mObject = other.mObject;
    }

    /**
     * isGoogleSku only decides which field receives the SKU: true stores it as the store SKU,
     * false as the platform SKU.
     */
    public SkuItem(String sku, SkuItemType itemType, boolean isGoogleSku) {
        if (isGoogleSku) {
            mStoreSku = sku;
        } else {
            mSKU = sku;
        }
        mItemType = itemType;
    }

    public SkuItemType getItemType() {
        return mItemType;
    }

    public void setItemType(SkuItemType itemType) {
        mItemType = itemType;
    }

    /**
     * Maps the store SKU lazily and caches the result in mSKU; without a mapping the store SKU is
     * returned but not cached, so a mapping set later still takes effect.
     */
    public String getName() {
        if (mSKU == null) {
            if (skuMapping != null) {
                mSKU = skuMapping.mapToPlatformSku(mStoreSku);
                return mSKU;
            }
            return mStoreSku;
        }
        return mSKU;
    }

    public void setName(String sku) {
        mSKU = sku;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String id) {
        mTransactionId = id;
    }

    public String getGooglePlayToken() {
        return mGooglePlayToken;
    }

    public void setGooglePlayToken(String token) {
        mGooglePlayToken = token;
    }

    public void setPurchased(boolean isPurchased) {
        mPurchased = isPurchased;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    /**
     * Works like getName in the other direction: the platform SKU is mapped to the store SKU once
     * and cached.
     */
    public String getStoreSku() {
        if (mStoreSku == null) {
            if (skuMapping != null) {
                mStoreSku = skuMapping.mapToStoreSku(mSKU);
                return mStoreSku;
            }
            return mSKU;
        }
        return mStoreSku;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Only switches between CONSUMABLE and ENTITLED; SUBSCRIPTION items are left unchanged.
     */
    public void setConsumable(boolean consumable) {
        if (consumable && mItemType == SkuItemType.ENTITLED) {
            mItemType = SkuItemType.CONSUMABLE;
        } else if (!consumable && mItemType == SkuItemType.CONSUMABLE) {
            mItemType = SkuItemType.ENTITLED;
        }
    }
}
