/*
 * Keeps one process-wide payment backend, set up by the static init methods and read through get.
 * Each init except initNoPayments stores the SKU mapping in SkuItem.skuMapping. Every init then
 * shuts down and drops the current backend before building a new one, and returns false when
 * construction throws, after which get returns null. The abstract methods cover loading item data,
 * purchasing, consuming and restoring, with results delivered through the listener interfaces
 * declared here.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.amazon.PayLibAmazon;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class PayLib {
    public static final boolean DBG = false;
    /**
     * Key inside the subs config JSON whose value replaces the version-suffix regex; the key is
     * removed from the dictionary once read.
     */
    private static final String SUBS_DICTIONARY_REGEX_ID = "suffixesRegEx";

    public static final String TAG = "PayLib";

    /**
     * Passes a null SkuMapping, which clears any mapping set earlier.
     */
    public static boolean initAmazon(Context ctx, boolean testing) {
        return initAmazon(ctx, testing, null);
    }

    public static boolean initGoogle(Context ctx, String publicKey, boolean testing) {
        return initGoogle(ctx, publicKey, testing, null);
    }

    public static boolean initGoogleApi3(Context ctx, String publicKey, boolean testing) {
        return initGoogleApi3(ctx, publicKey, testing, null);
    }

    public static boolean initAmazon(Context ctx, boolean testing, SkuMapping skuMapping) {
        // The mapping is stored before the backend is built, so it stays set even when
        // construction fails.
        SkuItem.skuMapping = skuMapping;

        // Because the old backend is shut down and cleared first, a failed construction leaves no
        // backend rather than the previous one.
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new PayLibAmazon(ctx, testing);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public static boolean initGoogle(Context ctx, String base64EncodedPublicKey, boolean testing, SkuMapping skuMapping) {
        SkuItem.skuMapping = skuMapping;

        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public static boolean initGoogleApi3(Context ctx, String base64EncodedPublicKey, boolean testing, SkuMapping skuMapping) {
        SkuItem.skuMapping = skuMapping;

        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when no backend exists; the base feedPricesCsv also returns false, so only a
     * backend that overrides it can accept the list.
     */
    public static boolean feedGooglePrices(String priceList) {
        if (singleton != null) {
            return singleton.feedPricesCsv(priceList);
        }
        return false;
    }

    /**
     * Replaced by each init call; null before any init and after a failed one.
     */
    private static PayLib singleton;

    protected JSONObject mSubsPriceSuffixDictionary;

    protected boolean mReplaceDotToCommaInPrice = true;

    /**
     * Needs a word boundary after the digits: "premium.v12" matches ".v12", but "abo.v2x" does not
     * match.
     */
    protected String mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b"; // used to replace  "product.v1" or  ".v4" etc.


    protected boolean feedPricesCsv(String priceList) {
        return false;
    }

    protected PayLib(Context ctx) {
        this.mCtx = ctx;
    }

    public static PayLib get() {
        return singleton;
    }

    protected Context mCtx;

    public void setReplaceDotToCommaInPrice (boolean v) {
        this.mReplaceDotToCommaInPrice = v;
    }

    public synchronized String getCurrentUserId(){
        return "NULL_ACCOUNT_UID";
    }

    /**
     * Removes only the first regex match, so "premium.v3" becomes "premium"; with a null regex the
     * name comes back unchanged.
     */
    protected String getGoogleSubscriptionBaseSku(String baseProductName) {

        if (mSubsVersionSuffixRegex != null) {
            String baseName = baseProductName.replaceFirst(mSubsVersionSuffixRegex, "");
            return baseName;
        }
        return baseProductName;
    }

    /**
     * With a dictionary {"premium":".v3"}, "premium" becomes "premium.v3"; names without an entry
     * come back unchanged.
     */
    protected String getGoogleSubscriptionVersionedSku(String baseProductName) {
        // returns a versioned sku if a suffix handling dictionary was passed by setSubsConfigJson
        if (mSubsPriceSuffixDictionary != null) {
            String suffix = mSubsPriceSuffixDictionary.optString(baseProductName, null);
            if (suffix != null) {
                return baseProductName + suffix;
            }
        }
        return baseProductName;
    }

    public static SkuMapping getSkuMapping() {
        return SkuItem.skuMapping;
    }


    /**
     * A SKU counts as a subscription only when it is a key of the suffix dictionary, from which
     * the regex key has already been removed.
     */
    public boolean isGoogleSubscription(String baseSku) {
        if (mSubsPriceSuffixDictionary != null) {
            return mSubsPriceSuffixDictionary.has(baseSku);
        }
        return false;
    }

    /**
     * Same sequence as the other Google init methods, without a testing flag.
     */
    public static boolean initGoogleApi3Extended(Context ctx, String base64EncodedPublicKey, SkuMapping skuMapping) {
        SkuItem.skuMapping = skuMapping;

        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * A string DictionarySkuMapping cannot build from is logged and sets the mapping to null
     * instead of keeping the previous one.
     */
    public static void setDictionarySkuMapping(String skuMappingJsonStr) {
        try {
            SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);
        } catch (Throwable t) {
            Log.e(TAG, "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJsonStr, t);
            SkuItem.skuMapping = null;
        }
    }

    /**
     * Needs both a backend and a non-null string; the config lives in the current backend's
     * fields, so a backend created by a later init starts without it.
     */
    public static boolean setGoogleSubsConfig(String subsConfigJson) {
        if (singleton != null && subsConfigJson != null) {
            return singleton.setSubsConfigJson(subsConfigJson);
        }
        return false;
    }

    /**
     * new JSONObject throws before the field is assigned, so unparseable JSON returns false and
     * leaves the previous dictionary and regex in place.
     */
    protected boolean setSubsConfigJson(String subsConfigJson) {
        try {
            mSubsPriceSuffixDictionary = new JSONObject(subsConfigJson);

            if (mSubsPriceSuffixDictionary.has(SUBS_DICTIONARY_REGEX_ID)) {
                mSubsVersionSuffixRegex = mSubsPriceSuffixDictionary.getString(SUBS_DICTIONARY_REGEX_ID);
                mSubsPriceSuffixDictionary.remove(SUBS_DICTIONARY_REGEX_ID);
            }

            return true;
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * Installs NullPayLib and leaves SkuItem.skuMapping untouched.
     */
    public static boolean initNoPayments(Context ctx) {
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new NullPayLib(ctx);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * The base class handles no results and returns false; backends can override it.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public abstract void shutdown();

    public interface PayLibItemDataListener {
        public void payLibItemDataLoaded(List<SkuItem> skuItems);
    }

    public interface PayLibPurchaseListener {
        public void payLibPurchaseResult(String itemId, SkuItem skuItem, boolean status, Object tag);
    }

    /**
     * Restores report single items and subscription periods through separate callbacks, each
     * carrying the original item id and the converted SKU.
     */
    public interface PayLibRestoreListener {
        public void payLibItemRestored(String originItemId, String convertedSku, Object tag, String price, String price_currency_code, String transactionId);

        public void payLibRestoreFinished(boolean status, int restoredItemsCount);

        public void onRestoreError();

        void payLibSubscriptionPeriodRestored(String originItemId, String convertedSku, Object tag, String price, Date purchaseDate, Date expiryDate, String price_currency_code, String transactionId);
    }

    public interface PayLibRefundListener {
        public void payLibRefundResult(String originItemId, String convertedSku, String status);
    }

    public interface PayLibCancelListener {
        public void payLibCancelResult(String originItemId, String convertedSku, String status);
    }


    public abstract void loadItemData(PayLibItemDataListener listener, List<String> skuList, String type);

    public abstract String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem sku, Object tag);

    public abstract String purchaseItem(PayLibPurchaseListener listener, SkuItem sku, Object tag);

    /**
     * Consumption can be requested either by purchase tags or by a set of SKU strings.
     */
    public abstract boolean consumePurchases(List<PurchaseTag> purchases);
    public abstract boolean consumePurchases(Set<String> skus);

    public abstract boolean restoreManagedItems(PayLibRestoreListener listener, Object tag);

}
