package com.obnomex.p4p.model;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.paylib.SkuItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Travels with a store purchase: which P4P product was bought for which document, and the store's
 * transaction data once the purchase went through. Pending tags are kept by AboModel until the
 * purchase is confirmed, so they can be serialized. The payload string carries the P4P part and is
 * enough to rebuild a tag (see restore).
 */
public class PurchaseTag
{
    private static final int SERIAL_VERSION = 1;

    private static final String PL_PRODUCT_ID = "p4pProductId";
    private static final String PL_DOC_ID = "docId";
    private static final String PL_GROUP_ID = "groupId";
    private static final String PL_DOC_DATE = "docDate";
    private static final String PL_CONSUMABLE = "consumable";

    private String mP4PProductId;
    private int mDocId = -1;
    private int mGroupId = -1;
    private Date mDocDate;
    private boolean mConsumable;

    private String mTransactionId = "";
    private String mGooglePlayToken = "";
    private String mOriginalStoreProductId = "";
    private String mPriceAmount;
    private String mPriceCurrency;

    private AboProduct mAboProduct;
    private PdfDocument mDoc;

    private PurchaseTag()
    {
    }

    /**
     * @param product the P4P product bought
     * @param doc     the document it is bought for (the shown issue for subscriptions), may be null
     * @param skuItem the store item of the product
     */
    public PurchaseTag(AboProduct product, PdfDocument doc, SkuItem skuItem)
    {
        mAboProduct = product;
        mDoc = doc;
        mP4PProductId = product.getProductId();
        mConsumable = product.isConsumable();
        if (doc != null)
        {
            mDocId = doc.getId();
            mGroupId = doc.getGroupId();
            mDocDate = doc.getReleaseDateFull();
        }
        if (skuItem != null)
        {
            mOriginalStoreProductId = skuItem.getStoreSku() != null ? skuItem.getStoreSku() : "";
            mPriceCurrency = skuItem.getCurrencyCode();
            mPriceAmount = skuItem.getCurrencyCode() != null ? Double.toString(skuItem.getPriceVal()) : null;
        }
    }

    /**
     * Rebuilds a tag for a purchase found in the store from its payload (see getPayload).
     *
     * @return null when the payload is empty or not a payload of this class
     */
    public static PurchaseTag restore(String orderId, String purchaseToken, String storeSku, String payload)
    {
        if (payload == null || payload.length() == 0)
            return null;
        try
        {
            PurchaseTag tag = new PurchaseTag();
            tag.readPayload(new JSONObject(payload));
            tag.mTransactionId = orderId != null ? orderId : "";
            tag.mGooglePlayToken = purchaseToken != null ? purchaseToken : "";
            tag.mOriginalStoreProductId = storeSku != null ? storeSku : "";
            return tag;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private void readPayload(JSONObject pl) throws JSONException
    {
        mP4PProductId = pl.getString(PL_PRODUCT_ID);
        mDocId = pl.optInt(PL_DOC_ID, -1);
        mGroupId = pl.optInt(PL_GROUP_ID, -1);
        long date = pl.optLong(PL_DOC_DATE, Long.MIN_VALUE);
        mDocDate = date == Long.MIN_VALUE ? null : new Date(date);
        mConsumable = pl.optBoolean(PL_CONSUMABLE, false);
    }

    /**
     * The P4P part of the tag as JSON text: product id, document id, group id, release date of the
     * document (ms) and whether the product is consumable.
     */
    public String getPayload()
    {
        try
        {
            JSONObject pl = new JSONObject();
            pl.put(PL_PRODUCT_ID, mP4PProductId);
            pl.put(PL_DOC_ID, mDocId);
            pl.put(PL_GROUP_ID, mGroupId);
            if (mDocDate != null)
                pl.put(PL_DOC_DATE, mDocDate.getTime());
            pl.put(PL_CONSUMABLE, mConsumable);
            return pl.toString();
        }
        catch (JSONException e)
        {
            return "";
        }
    }

    public String getPayloadP4PProductId()
    {
        return mP4PProductId;
    }

    /**
     * Release date of the document the purchase is for, null when it was bought without one.
     */
    public Date getDocDate()
    {
        return mDocDate;
    }

    public int getDocId()
    {
        return mDocId;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    /**
     * The document, looked up by id in the current places or the archive when the tag was
     * rebuilt; null if unknown.
     */
    public PdfDocument getDoc()
    {
        if (mDoc == null && mDocId >= 0 && App.get() != null)
        {
            AppState state = App.get().getState();
            if (state != null && state.getPdfPlaces() != null)
                mDoc = state.getPdfPlaces().findDocumentById(mDocId);
            if (mDoc == null && App.get().archive() != null)
                mDoc = App.get().archive().getDocument(mDocId);
        }
        return mDoc;
    }

    /**
     * The product, looked up when the tag was rebuilt: the document's single purchase product if
     * it has this id, else the product of the current places; null if unknown.
     */
    public AboProduct getAboProduct()
    {
        if (mAboProduct == null && mP4PProductId != null)
        {
            PdfDocument doc = getDoc();
            if (doc != null)
            {
                AboProduct p = doc.getSinglePurchaseProduct();
                if (p != null && mP4PProductId.equalsIgnoreCase(p.getProductId()))
                    mAboProduct = p;
            }
            if (mAboProduct == null && App.get() != null)
            {
                AppState state = App.get().getState();
                if (state != null && state.getPdfPlaces() != null)
                    mAboProduct = state.getPdfPlaces().findAboProduct(mP4PProductId);
            }
        }
        return mAboProduct;
    }

    public boolean isConsumable()
    {
        return mConsumable;
    }

    /**
     * The store's order id, "" until the purchase went through.
     */
    public String getTransactionId()
    {
        return mTransactionId;
    }

    /**
     * The store's purchase token, "" until the purchase went through.
     */
    public String getGooglePlayToken()
    {
        return mGooglePlayToken;
    }

    /**
     * The store sku the purchase was made with.
     */
    public String getOriginalStoreProductId()
    {
        return mOriginalStoreProductId;
    }

    /**
     * Price as decimal number text, null when the store gave none.
     */
    public String getPriceAmount()
    {
        return mPriceAmount;
    }

    public String getPriceCurrency()
    {
        return mPriceCurrency;
    }

    /**
     * Takes over order id, token and sku of a finished store purchase.
     */
    public void updateFromPurchase(Purchase purchase)
    {
        if (purchase.getOrderId() != null)
            mTransactionId = purchase.getOrderId();
        if (purchase.getPurchaseToken() != null)
            mGooglePlayToken = purchase.getPurchaseToken();
        if (purchase.getSkus() != null && purchase.getSkus().size() > 0)
            mOriginalStoreProductId = purchase.getSkus().get(0);
    }

    /**
     * Takes over the store data the other tag has and this one lacks or has differently.
     *
     * @return true when anything changed
     */
    public boolean updateFromPurchaseTag(PurchaseTag other)
    {
        boolean changed = false;
        if (other.mTransactionId != null && other.mTransactionId.length() > 0 && !other.mTransactionId.equals(mTransactionId))
        {
            mTransactionId = other.mTransactionId;
            changed = true;
        }
        if (other.mGooglePlayToken != null && other.mGooglePlayToken.length() > 0 && !other.mGooglePlayToken.equals(mGooglePlayToken))
        {
            mGooglePlayToken = other.mGooglePlayToken;
            changed = true;
        }
        if (other.mOriginalStoreProductId != null && other.mOriginalStoreProductId.length() > 0 && !other.mOriginalStoreProductId.equals(mOriginalStoreProductId))
        {
            mOriginalStoreProductId = other.mOriginalStoreProductId;
            changed = true;
        }
        return changed;
    }

    /**
     * Same P4P product (ignoring case) for the same document.
     */
    public boolean isSamePurchaseItem(PurchaseTag other)
    {
        if (other == null)
            return false;
        if (mDocId != other.mDocId)
            return false;
        return mP4PProductId == null ? other.mP4PProductId == null : mP4PProductId.equalsIgnoreCase(other.mP4PProductId);
    }

    /**
     * Tags are equal when they are for the same purchase item, so a pending tag is found again by
     * a newer tag of the same purchase.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof PurchaseTag))
            return false;
        return isSamePurchaseItem((PurchaseTag) o);
    }

    @Override
    public int hashCode()
    {
        int h = mDocId;
        if (mP4PProductId != null)
            h = 31 * h + mP4PProductId.toLowerCase().hashCode();
        return h;
    }

    public void serialize(DataOutput out) throws IOException
    {
        out.writeInt(SERIAL_VERSION);
        out.writeUTF(getPayload());
        PdfDocument.writeStr(out, mTransactionId);
        PdfDocument.writeStr(out, mGooglePlayToken);
        PdfDocument.writeStr(out, mOriginalStoreProductId);
        PdfDocument.writeStr(out, mPriceAmount);
        PdfDocument.writeStr(out, mPriceCurrency);
    }

    public static PurchaseTag deserialize(DataInput in) throws IOException
    {
        if (in.readInt() != SERIAL_VERSION)
            throw new IOException("stored purchase tag in older version");
        PurchaseTag tag = new PurchaseTag();
        try
        {
            tag.readPayload(new JSONObject(in.readUTF()));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        tag.mTransactionId = PdfDocument.readStr(in);
        tag.mGooglePlayToken = PdfDocument.readStr(in);
        tag.mOriginalStoreProductId = PdfDocument.readStr(in);
        tag.mPriceAmount = PdfDocument.readStr(in);
        tag.mPriceCurrency = PdfDocument.readStr(in);
        return tag;
    }
}
