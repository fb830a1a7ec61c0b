/*
 * Caches downloaded model objects in memory and in encrypted storage, under integer slot keys,
 * with one storage per package and country code. A process-wide instance is created by init and
 * replaced by isLoaded when the country changes. Getters return the in-memory object, or else
 * rebuild it from storage: binary slots via P4PCacheable deserialization, text slots via the
 * model's JSON parser. A failed rebuild removes the slot, and for most types also resets its
 * update date. put methods touch memory only; save writes every in-memory object to storage, and
 * load reads storage and parses the update timestamps.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P4PCache extends CryptedStorage {
    public static final boolean DBG = false;
    public static final String TAG = P4PCache.class.getSimpleName();

    /**
     * A single shared instance thrown by deserializers when a version header does not match; the
     * getters catch it like any Throwable and drop the slot.
     */
    public static final Throwable CACHED_OLD_STRUCTURE_EX = new IllegalArgumentException(
            "cached data in older version"
    );

    private static P4PCache mSingleton = null;

    /**
     * Kept with the fields below so isLoaded can build a replacement cache with the same package
     * and password.
     */
    private byte[] mPass;
    private String mFileNameBase, mCountryCode;

    /**
     * Serialize and deserialize must write and read the same field sequence; deserialize may throw
     * to reject stale or corrupt data.
     */
    public static interface P4PCacheable {
        public void p4pCacheSerialize(DataOutput out) throws IOException;
        public void p4pCacheDeserialize(DataInput in) throws Throwable;
    }

    // storage keys
    public static final int PDF_PLACES_JSON_DATA = 2;
    public static final int ADVERTS_JSON_DATA = 3;
    public static final int CATEGORIES_JSON_DATA = 4;
    public static final int BUNDLE_PRODUCTS_JSON_DATA = 5;
    /**
     * The _UPDATE slots hold timestamp strings in dateFormat; the _DATA slots hold payloads, as
     * text or binary depending on the type. Values address persisted entries, so they must stay
     * distinct and unchanged.
     */
    public static final int PDF_PLACES_JSON_UPDATE = 6;
    public static final int ADVERTS_JSON_UPDATE = 7;
    public static final int CATEGORIES_JSON_UPDATE = 8;
    public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 9;
    public static final int AV_CATEGORIES_JSON_DATA = 10;
    public static final int AV_CATEGORIES_JSON_UPDATE = 11;
    public static final int PDF_CATEGORIES_JSON_DATA = 12;
    public static final int PDF_CATEGORIES_JSON_UPDATE = 13;
    public static final int MAIN_JSON_DATA = 14;
    public static final int BUNDLES_JSON_DATA = 15;
    public static final int BUNDLES_JSON_UPDATE = 16;

    /**
     * In-memory copies of the _UPDATE slots; Date(0) stands for an unknown or reset time.
     */
    private Date mPdfPlacesUpdate;
    private Date mCategoriesUpdate;
    private Date mPdfCategoriesUpdate;
    private Date mAvCategoriesUpdate;
    private Date mAdvertsUpdate;
    private Date mBundleProductsUpdate;
    private Date mBundlesUpdate;


    /**
     * Holds every object put or read in this session; save persists each entry, and the object's
     * type decides text or binary storage.
     */
    private SparseArray<P4PCacheable> mCachedObjects = new SparseArray<P4PCacheable>();
    private boolean mIsLoaded = false;


    /**
     * SimpleDateFormat.parse throws on null, and the put...Update methods rely on that to turn
     * null into a reset.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Storage name is the MD5 of "package.countryCode", so each country code has its own storage
     * under the same password.
     */
    protected P4PCache(String appPackageName, String countryCode, byte[] p4pClientPass) {
        super(
                App.get().getApplicationContext(),
                Settings.calculateMD5(appPackageName + "." + countryCode),
                p4pClientPass
        );
        mFileNameBase = appPackageName;
        mPass = p4pClientPass;
        mCountryCode = countryCode;
    }

    /**
     * Replaces the in-memory entry only; nothing reaches storage until save.
     */
    public void put(BundleProductsModel bp) {
        mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, bp);
    }


    public void put(PdfPlaces places) {
        mCachedObjects.put(PDF_PLACES_JSON_DATA, places);
    }

    /**
     * @return PdfPlaces model of PDF places
     */
    public PdfPlaces getPdfPlaces() {
        // On a miss, decodes the binary slot; an absent slot gives null.
        PdfPlaces result = (PdfPlaces) mCachedObjects.get(PDF_PLACES_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            DataInputStream bin = getBinAsStream(PDF_PLACES_JSON_DATA);
            if (bin == null) return null;
            result = new PdfPlaces();
            result.p4pCacheDeserialize(bin);
            mCachedObjects.put(PDF_PLACES_JSON_DATA, result);
        } catch (Throwable t) {
            // Any decode failure, including a version mismatch, deletes the binary and resets the
            // update date, so the data counts as never fetched.
            unsetBin(PDF_PLACES_JSON_DATA);
            putPdfPlacesUpdate(null);
            result = null;
        }
        return result;
    }

    public void put(Advertisements adv) {
        mCachedObjects.put(ADVERTS_JSON_DATA, adv);
    }

    /**
     * A failure removes the string but leaves the update date.
     */
    public Advertisements getAdvertisments() {
        // A null parse result is neither cached nor removed, so the next call parses the stored
        // text again.
        Advertisements result = (Advertisements) mCachedObjects.get(ADVERTS_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            String val = getString(ADVERTS_JSON_DATA);
            if (val == null) return null;
            result = Advertisements.fromJSON(val);
            if (result != null) mCachedObjects.put(ADVERTS_JSON_DATA, result);
        } catch (Throwable t) {
            unsetString(ADVERTS_JSON_DATA);
            result = null;
        }

        return result;
    }

    public void put(Categories categories) {
        mCachedObjects.put(CATEGORIES_JSON_DATA, categories);
    }

    /**
     * Same flow as getPdfPlaces: memory, then binary slot, with slot and date reset on failure.
     */
    public Categories getCategories() {
        Categories result = (Categories) mCachedObjects.get(CATEGORIES_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            DataInputStream bin = getBinAsStream(CATEGORIES_JSON_DATA);
            if (bin == null) return null;
            result = new Categories();
            result.p4pCacheDeserialize(bin);
            mCachedObjects.put(CATEGORIES_JSON_DATA, result);
        } catch (Throwable t) {
            unsetBin(CATEGORIES_JSON_DATA);
            putCategoriesUpdate(null);
            result = null;
        }
        return result;
    }

    public void put(AvCategories categories) {
        mCachedObjects.put(AV_CATEGORIES_JSON_DATA, categories);
    }

    /**
     * Same flow as getPdfPlaces for the AV categories slot and its date.
     */
    public AvCategories getAvCategories() {
        AvCategories result = (AvCategories) mCachedObjects.get(AV_CATEGORIES_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            DataInputStream bin = getBinAsStream(AV_CATEGORIES_JSON_DATA);
            if (bin == null) return null;
            result = new AvCategories();
            result.p4pCacheDeserialize(bin);
            mCachedObjects.put(AV_CATEGORIES_JSON_DATA, result);
        } catch (Throwable t) {
            unsetBin(AV_CATEGORIES_JSON_DATA);
            putAvCategoriesUpdate(null);
            result = null;
        }
        return result;
    }


    public void put(PdfCategories categories) {
        mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, categories);
    }

    /**
     * Same flow as getPdfPlaces for the PDF categories slot and its date.
     */
    public PdfCategories getPdfCategories() {
        PdfCategories result = (PdfCategories) mCachedObjects.get(PDF_CATEGORIES_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            DataInputStream bin = getBinAsStream(PDF_CATEGORIES_JSON_DATA);
            if (bin == null) return null;
            result = new PdfCategories();
            result.p4pCacheDeserialize(bin);
            mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, result);
        } catch (Throwable t) {
            unsetBin(PDF_CATEGORIES_JSON_DATA);
            putPdfCategoriesUpdate(null);
            result = null;
        }
        return result;
    }


    public void put(MainJSON mainJSON) {
        // Objects that refuse caching are ignored, and any earlier entry stays in place.
        if (mainJSON.canBeSavedToCache())
            mCachedObjects.put(MAIN_JSON_DATA, mainJSON);
    }

    /**
     * The main JSON has no update-date slot, so a failure removes only the stored text.
     */
    public MainJSON getMainJson() {
        MainJSON result = (MainJSON) mCachedObjects.get(MAIN_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            String data = getString(MAIN_JSON_DATA);
            if (data == null) return null;
            result = MainJSON.parse(data);
            if (result != null)
                mCachedObjects.put(MAIN_JSON_DATA, result);
        } catch (Throwable t) {
            unsetString(MAIN_JSON_DATA);
            result = null;
        }
        return result;
    }

    public void put(PdfBundles bundles) {
        mCachedObjects.put(BUNDLES_JSON_DATA, bundles);
    }

    /**
     * Text slot like adverts, but a parse exception also resets the bundles update date.
     */
    public PdfBundles getBundles() {
        PdfBundles result = (PdfBundles) mCachedObjects.get(BUNDLES_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            String val = getString(BUNDLES_JSON_DATA);
            if (val == null) return null;
            result = PdfBundles.fromJSON(val);
            if (result != null) mCachedObjects.put(BUNDLES_JSON_DATA, result);
        } catch (Throwable t) {
            unsetString(BUNDLES_JSON_DATA);
            putPdfBundlesUpdate(null);
            result = null;
        }

        return result;
    }


    /**
     * @return BundleProductsModel of bundle products
     */

    public BundleProductsModel getBundleProducts(PdfPlaces pdfPlaces) {
        // pdfPlaces is used only when parsing from storage; once cached, the stored object is
        // returned whatever pdfPlaces is passed.
        BundleProductsModel result = (BundleProductsModel) mCachedObjects.get(BUNDLE_PRODUCTS_JSON_DATA);
        if (result != null) return result;
        long iTime = System.currentTimeMillis();
        try {
            String val = getString(BUNDLE_PRODUCTS_JSON_DATA);
            if (val == null) return null;
            result = BundleProductsModel.fromJSON(val, pdfPlaces);
            if (result != null) mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, result);
        } catch (Throwable t) {
            unsetString(BUNDLE_PRODUCTS_JSON_DATA);
            result = null;
        }

        return result;
    }



    /**
     * Null until init has run.
     */
    public static P4PCache get() {
        return mSingleton;
    }

    /**
     * Replaces any existing instance without loading it; call load on the new one.
     */
    public static void init(String appPackageName, String countryCode, byte[] p4pClientPass) {
        mSingleton = new P4PCache(appPackageName, countryCode, p4pClientPass);
    }

    /**
     * @param countryCode country code to check against, or null to skip the check.<br/>
     * @return true if the cache has been loaded. False if the cache was
     * created for another country code and has now been replaced by a new instance
     */
    public boolean isLoaded(String countryCode) {
        // Callers holding the old instance keep using it; the new one must be fetched via get()
        // and loaded.
        if ((countryCode != null) && (!countryCode.equals(mCountryCode))) {
            mSingleton = new P4PCache(mFileNameBase, countryCode, mPass);
            return false;
        }
        return mIsLoaded;
    }

    public Date getPdfPlacesUpdateDate() {
        return mPdfPlacesUpdate;
    }

    public Date getCategoriesUpdateDate() {
        return mCategoriesUpdate;
    }

    public Date getPdfCategoriesUpdateDate() {
        return mPdfCategoriesUpdate;
    }

    public Date getAvCategoriesUpdateDate() {
        return mAvCategoriesUpdate;
    }

    public Date getAdvertisementsUpdate() { return mAdvertsUpdate; }

    public Date getBundleProductsUpdate() {
        return mBundleProductsUpdate;
    }

    public Date getPdfBundlesUpdate() {
        return mBundlesUpdate;
    }


    /**
     * Synchronized with save, so both do not run on the same instance at once.
     */
    @Override
    public synchronized boolean load() {
        long iTime = System.currentTimeMillis();
        boolean success = super.load();
        if (!success) {
            // When the current storage cannot be loaded, falls back to the country's pre-migration
            // storage.
            success = loadFrom(DataMigration20160914.get().loadOldP4PCacheCryptedStorage(mCountryCode));
        }
        try {
            // A missing slot gives null and a failed parse, so each date falls back to Date(0)
            // independently of the others.
            mPdfPlacesUpdate = dateFormat.parse(getString(PDF_PLACES_JSON_UPDATE));
        } catch (Throwable t) {
            mPdfPlacesUpdate = new Date(0);
        }
        try {
            mCategoriesUpdate = dateFormat.parse(getString(CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            mCategoriesUpdate = new Date(0);
        }
        try {
            mPdfCategoriesUpdate = dateFormat.parse(getString(PDF_CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            mPdfCategoriesUpdate = new Date(0);
        }
        try {
            mAvCategoriesUpdate = dateFormat.parse(getString(AV_CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            mAvCategoriesUpdate = new Date(0);
        }
        try {
            mAdvertsUpdate = dateFormat.parse(getString(ADVERTS_JSON_UPDATE));
        } catch (Throwable t) {
            mAdvertsUpdate = new Date(0);
        }
        try {
            mBundleProductsUpdate = dateFormat.parse(getString(BUNDLE_PRODUCTS_JSON_UPDATE));
        } catch (Throwable t) {
            mBundleProductsUpdate = new Date(0);
        }
        try {
            mBundlesUpdate = dateFormat.parse(getString(BUNDLES_JSON_UPDATE));
        } catch (Throwable t) {
            mBundlesUpdate = new Date(0);
        }

        // Set after any load attempt, even one where both sources failed.
        mIsLoaded = true;
        return success;
    }

    /**
     * A valid string updates memory and storage together; null or unparsable input resets to
     * Date(0) and deletes the slot. The other put...Update methods follow the same rule.
     */
    public void putAdvertisementsUpdate(String updateDate) {
        try {
            mAdvertsUpdate = dateFormat.parse(updateDate);
            setString(ADVERTS_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mAdvertsUpdate = new Date(0);
            unsetString(ADVERTS_JSON_UPDATE);
        }
    }

    public void putAvCategoriesUpdate(String updateDate) {
        try {
            mAvCategoriesUpdate = dateFormat.parse(updateDate);
            setString(AV_CATEGORIES_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mAvCategoriesUpdate = new Date(0);
            unsetString(AV_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putBundleProductsUpdate(String updateDate) {
        try {
            mBundleProductsUpdate = dateFormat.parse(updateDate);
            setString(BUNDLE_PRODUCTS_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mBundleProductsUpdate = new Date(0);
            unsetString(BUNDLE_PRODUCTS_JSON_UPDATE);
        }
    }

    public void putCategoriesUpdate(String updateDate) {
        try {
            mCategoriesUpdate = dateFormat.parse(updateDate);
            setString(CATEGORIES_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mCategoriesUpdate = new Date(0);
            unsetString(CATEGORIES_JSON_UPDATE);
        }
    }

    public void putPdfBundlesUpdate(String updateDate) {
        try {
            mBundlesUpdate = dateFormat.parse(updateDate);
            setString(BUNDLES_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mBundlesUpdate = new Date(0);
            unsetString(BUNDLES_JSON_UPDATE);
        }
    }

    public void putPdfCategoriesUpdate(String updateDate) {
        try {
            mPdfCategoriesUpdate = dateFormat.parse(updateDate);
            setString(PDF_CATEGORIES_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mPdfCategoriesUpdate = new Date(0);
            unsetString(PDF_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putPdfPlacesUpdate(String updateDate) {
        try {
            mPdfPlacesUpdate = dateFormat.parse(updateDate);
            setString(PDF_PLACES_JSON_UPDATE, updateDate);
        } catch (Exception e) {
            mPdfPlacesUpdate = new Date(0);
            unsetString(PDF_PLACES_JSON_UPDATE);
        }
    }

    /**
     * Stores the four JSON-backed types as their original text under fixed keys, and every other
     * type as binary under the key it was put under. Slots with no in-memory object keep their
     * stored values. Any Throwable returns false before super.save runs.
     */
    @Override
    public synchronized boolean save() {
        long iTime = System.currentTimeMillis();
        try {
            for (int i = 0, size = mCachedObjects.size(); i < size; i++) {
                P4PCacheable obj = mCachedObjects.valueAt(i);
                if (obj instanceof Advertisements) {
                    setString(ADVERTS_JSON_DATA, ((Advertisements) obj).getUnparsedJsonData());
                } else if (obj instanceof BundleProductsModel) {
                    setString(BUNDLE_PRODUCTS_JSON_DATA, ((BundleProductsModel) obj).getUnparsedJsonData());
                } else if (obj instanceof MainJSON) {
                    setString(MAIN_JSON_DATA, ((MainJSON) obj).getUnparsedData());
                } else if (obj instanceof PdfBundles) {
                    setString(BUNDLES_JSON_DATA, ((PdfBundles) obj).getUnparsedJsonData());
                } else {
                    // The key comes from the SparseArray position, so each binary object lands in
                    // the slot it was put under.
                    int dataKey = mCachedObjects.keyAt(i);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    obj.p4pCacheSerialize(new DataOutputStream(bos));
                    setBin(dataKey, bos.toByteArray());
                }
            }
            return super.save();
        } catch (Throwable t) {
            return false;
        }
    }


    @Override
    public void clear() {
        mCachedObjects.clear();
        putPdfPlacesUpdate(null);
        putCategoriesUpdate(null);
        putPdfCategoriesUpdate(null);
        putAdvertisementsUpdate(null);
        putBundleProductsUpdate(null);
        putAvCategoriesUpdate(null);
        putPdfBundlesUpdate(null);
        super.clear();
    }

}
