/*
 * Models a purchasable product (single issue, trial, fixed-length or arbitrary-length
 * subscription, free issue) attached to a group and, for entitlements, a document. Instances come
 * from the two fromJSON factories, the public constructor or createSinglePurchaseEntitledProduct.
 * Each path sorts the product by subscription period and ID prefix into a TYPE, a consumable flag
 * and a description built from the String.format templates in C.ABO_PRODUCT_DESC_TEXTS.
 * Single-purchase products expand into per-issue entitled IDs by appending a dd-MM-yyyy date,
 * which getReleaseDateForEntitledProduct parses back. The cache methods write and read the scalar
 * fields in a fixed order behind a version number; owner references are not written.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AboProduct implements P4PCache.P4PCacheable{
    /**
     * Default price text, kept until setPrice replaces it.
     */
    public static final String NO_PRICE = "--";

    /**
     * Date layout for the suffix of entitled single-purchase IDs, shared by getEntitledProductId
     * and getReleaseDateForEntitledProduct so both directions agree.
     */
    public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    /**A regex matching SKUs that consist of a single-purchase date*/
    private static final String SINGLE_PURCHASE_DATE_PATTERN = C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN.replace("y","[0-9]").replace("M","[0-9]").replace("d","[0-9]");

    /**
     * Written first by p4pCacheSerialize, and p4pCacheDeserialize rejects any other value, so it
     * must change whenever the written fields or their order change.
     */
    private static final int P4P_CACHE_VERSION = 1;

    /**
     * For products built by the document-based fromJSON this is the document group's parent when
     * it has one.
     */
    protected PdfGroup mOwner;
    /**
     * Set only by the document-based factories and the package constructor; null for products made
     * by the group-based fromJSON or the public constructor.
     */
    protected PdfDocument mOwnerDocument;
    protected String mProductId;
    /**
     * Period in days: 1 means single purchase, and 30, 60, 90, 180 and 365 map to fixed TYPE
     * values.
     */
    protected int mSubscribtionPeriod;

    /**
     * Count taken from the JSON available field; isAvailable treats any positive value as
     * available.
     */
    protected int mAvailable;
    protected TYPE mType;
    protected String mDescription;

    protected boolean mIsConsumable = false;

    /**
     * Stays empty when the JSON carries no sapId.
     */
    protected String mSapId = "";

    protected String mPrice = NO_PRICE;

    /**
     * Case-sensitive prefix test; the ID must not be null.
     */
    public static boolean productIdIsProbeAbo(String productId){
        return productId.startsWith("probeAbo.");
    }

    /**
     * Unlike the sibling prefix checks, a null ID gives false here.
     */
    public static boolean productIdIsFreeIssue(String productId){
        if(productId == null){
            return false;
        }
        return productId.startsWith(C.get.FREE_ISSUE_PRODUCT_PREFFIX);
    }

    public static boolean productIdIsPrintAbo(String productId){
        return productId.startsWith("PrintAbo.");
    }

    public static boolean productIdIsCoupon(String productId){
        // The nested class is a union of A-Z, a-z and 0-9 and matches() needs the whole string, so
        // any ID of exactly eight ASCII letters or digits counts as a coupon even without the
        // prefix; e.g. Ab3dEf9Z matches.
        return productId.startsWith(C.get.COUPON_PRODUCT_PREFFIX) || productId.matches("([[A-Z][a-z][0-9]]){8}");
    }

    /**
     * Collects IDs in list order; an empty list gives an empty result.
     */
    public static List<String> getSkus(List<AboProduct> aboProducts){
        Vector<String> skus = new Vector<String>();
        for(int i = 0; i < aboProducts.size(); i++){
            skus.add(aboProducts.get(i).getProductId());
        }

        return skus;
    }

    public static List<String> getSkus(AboProduct aboProduct){
        Vector<String> skus = new Vector<String>();
        skus.add(aboProduct.getProductId());
        return skus;
    }

    /**
     * Ordinals are written to the cache, so reordering or inserting constants changes how cached
     * products are read back.
     */
    public enum TYPE{
        PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS, INVALID
    }

    /**
     * When true, getDescription rebuilds the text from the current templates on every call instead
     * of returning the text set at creation.
     */
    public static boolean ALWAYS_REFRESH_DESCRIPTION = false;

    public void setPrice(String pPrice){
        mPrice = pPrice;
    }

    public PdfDocument getDocument(){
        return mOwnerDocument;
    }

    /**
     * Returns the ID of the product formated as [P]roduct+[D]ate.
     *
     * @param pPublicationDate
     * @return null if this is not a single-purchase product
     */
    public String getEntitledProductId(Date pPublicationDate){
        // Only single purchases get per-issue IDs; e.g. ID X with a publication date yields X_
        // followed by that date as dd-MM-yyyy.
        if(mType == TYPE.SINGLE_PURCHASE){
            return mProductId + "_" + SINGLE_PURCHASE_SKU_DATE_FORMAT.format(pPublicationDate);

        }
        return null;
    }

    /**
     *
     * @param pEntitledProductId
     * @return null if something was wrong with the product-id
     */
    public static Date getReleaseDateForEntitledProduct(String pEntitledProductId){
        try{
            // Takes the text after the last underscore; with no underscore lastIndexOf gives -1
            // and the whole ID is parsed as a date. A null ID or unparseable text ends in the
            // catch and yields null.
            int index = pEntitledProductId.lastIndexOf('_');
            String date = pEntitledProductId.substring(index + 1);
            return SINGLE_PURCHASE_SKU_DATE_FORMAT.parse(date);

        }
        catch (Throwable ex){
            //eat
        }
        return null;
    }

    /**
     * Localized description templates; all but SINGLE_PURCHASE are used as String.format patterns
     * with one integer (days, months or years). Each argument must be non-null because toString is
     * called on it.
     */
    public static class AboDescriptionTexts{
        public final String SINGLE_PURCHASE;
        public final String PROBE_ABO_DAY;
        public final String PROBE_ABO_DAYS;
        public final String ABO_XDAYS;
        public final String ABO_MONTH;
        public final String ABO_MONTHS;
        public final String ABO_YEAR;
        public AboDescriptionTexts(CharSequence pPURCHASE, CharSequence pPROBE_ABO_DAY, CharSequence pPROBE_ABO_DAYS, CharSequence pABO_XDAYS, CharSequence pABO_MONTH, CharSequence pABO_MONTHS, CharSequence pABO_YEAR){
            super();
            this.SINGLE_PURCHASE = pPURCHASE.toString();
            this.PROBE_ABO_DAY = pPROBE_ABO_DAY.toString();
            this.PROBE_ABO_DAYS = pPROBE_ABO_DAYS.toString();
            this.ABO_XDAYS = pABO_XDAYS.toString();
            this.ABO_MONTH = pABO_MONTH.toString();
            this.ABO_MONTHS = pABO_MONTHS.toString();
            this.ABO_YEAR = pABO_YEAR.toString();
        }
    }

    /**
     * Used by the static factories, which fill the fields themselves.
     */
    private AboProduct(){
    }

	/**
	 * Product ID, type and period stay at their defaults here.
	 */
	AboProduct(PdfGroup pOwnerGroup, PdfDocument pOwnerDocument){
        mOwner = pOwnerGroup;
        mOwnerDocument = pOwnerDocument;
    }

    /**
     * Builds the product a document is entitled to: the ID is the group's single-purchase product
     * ID plus the document's full release date via getEntitledProductId, and the product is fixed
     * as one available, non-consumable single purchase.
     */
    public static AboProduct createSinglePurchaseEntitledProduct(PdfDocument pOwnerDocument){
        AboProduct ret = new AboProduct();
        ret.mAvailable = 1;
        ret.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
        ret.mOwner = pOwnerDocument.getGroup();
        ret.mOwnerDocument = pOwnerDocument;
        ret.mPrice = NO_PRICE;
        ret.mProductId = pOwnerDocument.getGroup().getSinglePurchaseProduct().getEntitledProductId(pOwnerDocument.getReleaseDateFull());
        ret.mSubscribtionPeriod = 1;
        ret.mType = TYPE.SINGLE_PURCHASE;
        ret.mIsConsumable = false;

        return ret;
    }

	/**
	 * Always yields a non-consumable single purchase with period 1, whatever the JSON says,
	 * reading only available, productId and optional sapId. getInt and getString throw
	 * JSONException when their keys are missing.
	 */
	public static AboProduct fromJSON(JSONObject pJsonObject, PdfDocument pOwnerDocument) throws JSONException {//SinglePurchase:
        AboProduct ret = new AboProduct();

        ret.mOwner = pOwnerDocument.getGroup().getParentGroupOrSelf();
        ret.mOwnerDocument = pOwnerDocument;

        ret.mAvailable = pJsonObject.getInt("available");
        ret.mSubscribtionPeriod = 1;
        ret.mType = AboProduct.TYPE.SINGLE_PURCHASE;
        ret.mIsConsumable = false;
        ret.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
        ret.mProductId = pJsonObject.getString("productId");
        ret.mSapId = pJsonObject.optString("sapId", "");

        return ret;
    }


	/**
	 * Requires available, subscriptionPeriod and productId; sapId is optional. The product is then
	 * sorted by period below.
	 */
	public static AboProduct fromJSON(JSONObject pJsonObject, PdfGroup pGroup) throws JSONException {
        AboProduct ret = new AboProduct();

        ret.mOwner = pGroup;

        ret.mAvailable = pJsonObject.getInt("available");
        ret.mSubscribtionPeriod = pJsonObject.getInt("subscriptionPeriod");
        ret.mProductId = pJsonObject.getString("productId");
        ret.mSapId = pJsonObject.optString("sapId", "");
        switch(ret.mSubscribtionPeriod){
            case 1:
                ret.mType = AboProduct.TYPE.SINGLE_PURCHASE;
                // A single purchase whose ID is a bare date is an issue entitlement and not
                // consumable; any other single-purchase ID is consumable.
                ret.mIsConsumable = !ret.mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
                ret.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                break;
            case 30:
                ret.mType = AboProduct.TYPE.ABO_30;
                ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                ret.mIsConsumable = true;
                break;
            case 60:
                ret.mType = AboProduct.TYPE.ABO_60;
                ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                ret.mIsConsumable = true;
                break;
            case 90:
                ret.mType = AboProduct.TYPE.ABO_90;
                ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                ret.mIsConsumable = true;
                break;
            case 180:
                ret.mType = AboProduct.TYPE.ABO_180;
                ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                ret.mIsConsumable = true;
                break;
            case 365:
                ret.mType = AboProduct.TYPE.ABO_365;
                ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                ret.mIsConsumable = true;
                break;
            default:
                // For periods not listed above, the probe prefix is checked first, then the
                // free-issue prefix, then any positive period becomes ABO_XDAYS; e.g. period 45
                // with a plain ID gives ABO_XDAYS described with 45, while 0 or a negative period
                // gives INVALID with no description.
                if(productIdIsProbeAbo(ret.mProductId)) {
                    // Trial length comes from the group properties, not from the JSON period: 1
                    // picks the singular template, more picks the plural, and 0 or less leaves the
                    // description null and the type INVALID.
                    int abosDays = ret.mOwner.getProperties().getProbeAboDays();
                    if (abosDays == 1) {
                        ret.mType = TYPE.PROBE_ABO;
                        ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                    } else if (abosDays > 0) {
                        ret.mType = TYPE.PROBE_ABO;
                        ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, abosDays);
                    } else {
                        ret.mType = TYPE.INVALID;
                    }
                    ret.mIsConsumable = true;
                } else if(productIdIsFreeIssue(ret.mProductId)){
                    ret.mType = AboProduct.TYPE.SINGLE_PURCHASE;
                    ret.mIsConsumable = false;
                    ret.mDescription = null; //no description text for these products
                } else {
                    if (ret.mSubscribtionPeriod > 0) {
                        ret.mType = TYPE.ABO_XDAYS;
                        ret.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, ret.mSubscribtionPeriod);
                        ret.mIsConsumable = true;
                    } else {
                        ret.mType = TYPE.INVALID;
                        ret.mDescription = null;
                    }
                }
                ret.mIsConsumable = true;
                break;
        }
        return ret;
    }

    /**
     * Sorts the given list in place, ascending by period, and returns that same list.
     */
    public static List<AboProduct> sortBySubscriptionPeriod(List<AboProduct> pList){
        Collections.sort(pList, new Comparator<AboProduct>() {
            @Override
            public int compare(AboProduct lhs, AboProduct rhs) {
                return lhs.getSubscribtionPeriod() - rhs.getSubscribtionPeriod();
            }
        });
        return pList;
    }

    /**
     * Creates a product whose type, consumability and description are derived from the subscription period.
     */
    public AboProduct(PdfGroup pOwnerGroup, String pProductId, int pSubscribtionPeriodDays){
        mOwner = pOwnerGroup;
        mProductId = pProductId;
        mAvailable = 1;
        mSubscribtionPeriod = pSubscribtionPeriodDays;
        // Same sorting as the group-based fromJSON; the two switches have to stay in step.
        switch(pSubscribtionPeriodDays){
            case 1:
                mType = AboProduct.TYPE.SINGLE_PURCHASE;
                mIsConsumable = !mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
                mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                break;
            case 30:
                mType = AboProduct.TYPE.ABO_30;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                mIsConsumable = true;
                break;
            case 60:
                mType = AboProduct.TYPE.ABO_60;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                mIsConsumable = true;
                break;
            case 90:
                mType = AboProduct.TYPE.ABO_90;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                mIsConsumable = true;
                break;
            case 180:
                mType = AboProduct.TYPE.ABO_180;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                mIsConsumable = true;
                break;
            case 365:
                mType = AboProduct.TYPE.ABO_365;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                mIsConsumable = true;
                break;
            default:
                if(productIdIsProbeAbo(mProductId)){
                    int abosDays = mOwner.getProperties().getProbeAboDays();
                    if(abosDays == 1){
                        mType = TYPE.PROBE_ABO;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                    }
                    else if(abosDays > 0){
                        mType = TYPE.PROBE_ABO;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, abosDays);
                    }
                    else{
                        mType = TYPE.INVALID;
                    }
                    mIsConsumable = true;
                }
                else if(productIdIsFreeIssue(mProductId)){
                    mType = AboProduct.TYPE.SINGLE_PURCHASE;
                    mIsConsumable = false;
                    mDescription = null;
                }
                else{
                    if(mSubscribtionPeriod > 0){
                        mType = TYPE.ABO_XDAYS;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, mSubscribtionPeriod);
                        mIsConsumable = true;
                    }
                    else{
                        mType = TYPE.INVALID;
                        mDescription = null;
                    }
                }
                mIsConsumable = true;
        }
    }

    public int getAvailable(){
        return mAvailable;
    }

    public String getDescription(){
        // Rebuilds only from the period and the probe prefix. A probe product whose group reports
        // 0 or fewer days keeps its previous text.
        if(ALWAYS_REFRESH_DESCRIPTION){
            switch(mSubscribtionPeriod){
                case 1:
                    mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                    break;
                case 30:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                    break;
                case 60:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                    break;
                case 90:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                    break;
                case 180:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                    break;
                case 365:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                    break;
                default:
                    if(productIdIsProbeAbo(mProductId))
                    {
                        int abosDays = mOwner.getProperties().getProbeAboDays();
                        if(abosDays == 1){
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                        }
                        else if(abosDays > 0){
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, abosDays);
                        }
                    }
                    else{
                        if(mSubscribtionPeriod > 0){
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, mSubscribtionPeriod);
                        }
                        else{
                            mDescription = null;
                        }
                    }
            }
        }
        return mDescription;
    }

    public String getProductId(){
        return mProductId;
    }

    public String getSapId(){
        return mSapId;
    }

    public TYPE getType(){
        return mType;
    }

    public PdfGroup getGroup(){
        return mOwner;
    }

    @Override
    public String toString(){
        return super.toString();
    }

    public int getSubscribtionPeriod(){
        return mSubscribtionPeriod;
    }

    public String getPrice() {
        return mPrice;
    }

    public boolean isAvailable(){
        return mAvailable > 0;
    }

    public boolean isConsumable(){
        return mIsConsumable;
    }

    public boolean isFreeIssueProduct(){
        return productIdIsFreeIssue(mProductId);
    }

    @Override
    public void p4pCacheSerialize(DataOutput io) throws IOException {
        // Write order here must match p4pCacheDeserialize exactly.
        io.writeInt(P4P_CACHE_VERSION);
        io.writeInt(this.mType.ordinal());
        io.writeInt(this.mSubscribtionPeriod);
        io.writeInt(this.mAvailable);
        io.writeBoolean(this.mIsConsumable);
        io.writeUTF(this.mProductId);
        io.writeUTF(this.mSapId);
        // writeUTF cannot take null, so a missing description is stored as the sentinel nUlL.
        io.writeUTF(this.mDescription == null ? "nUlL" : this.mDescription);
        io.writeUTF(this.mPrice);
    }

    @Override
    public void p4pCacheDeserialize(DataInput io) throws Throwable {
        // Reads into this existing instance, so owner group and document keep whatever they held
        // before. An unknown version throws the shared CACHED_OLD_STRUCTURE_EX, and a stored
        // ordinal outside TYPE's range throws ArrayIndexOutOfBoundsException.
        final int cacheVersion = io.readInt();
        switch (cacheVersion){
            case P4P_CACHE_VERSION:
                //Version 1
                this.mType = TYPE.values()[io.readInt()];
                this.mSubscribtionPeriod = io.readInt();
                this.mAvailable = io.readInt();
                this.mIsConsumable = io.readBoolean();
                this.mProductId = io.readUTF();
                this.mSapId = io.readUTF();
                this.mDescription = io.readUTF();
                // Turns the sentinel back into null; a real description equal to that text would
                // also come back as null.
                this.mDescription = this.mDescription.equals("nUlL") ? null : this.mDescription;
                this.mPrice = io.readUTF();
                break;
            default:{
                throw P4PCache.CACHED_OLD_STRUCTURE_EX;
            }
        }
    }

}
