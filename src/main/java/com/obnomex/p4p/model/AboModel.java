/*
 * Keeps the record of what content the user may open: subscriptions, print subscriptions, single
 * and bundle purchases, locally granted documents, session-only grants and pending purchase tags.
 * Persisted collections are written by save() as separate binary sets into the encrypted storage
 * this class extends, and load() reads them back in the same order. Session-only collections stay
 * in memory. loadData() must run before anything touches mSingleDocs, which is null until then.
 * Access checks such as hasDocAccess() combine all sources, resolving child groups and documents
 * to their parent ids, and most methods lock on the model instance.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Also implements DocAccessFilter itself, so it answers hasDocAccess() and getDocAccessProducts()
 * the same way a registered temporary filter does.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter {
    public static final String DBG_TAG = "AboModel";

    /**
     * Keys of the binary sets inside the encrypted storage. save() and load() use the same key for
     * each collection, so renumbering one makes data stored under the old number unreadable.
     */
    private static final int SINGLE_PURCHASE_SET_ID = 1;
    private static final int ABO_SET_ID = 2;
    private static final int PRINTABO_SET_ID = 3;
    private static final int LOCAL_DOC_ACCESS_SET_ID = 4;
    private static final int PENDING_PURCHASE_TAG_SET_ID = 5;

    /**
     * Product id given to session subscriptions created by the addTmpAbo overload that takes no
     * product id.
     */
    public static final String TMP_ABO_PRODUCT = "tmpAbo";
    public static final String TMP_SINGLE_DOC_PRODUCT = "tmpDoc";

    /**
     * Immutable result of calcDateAndDays: the normalized start, the computed end and the number
     * of days between them.
     */
    public static class BuyDates {
        public final Date START_DATE;
        public final Date END_DATE;
        public final int DAYS;

        protected BuyDates(Date startDate, Date endDate, int days) {
            START_DATE = startDate;
            END_DATE = endDate;
            DAYS = days;
        }
    }

    /**
     * A subscription for one top-level group over a date range. A null end date makes it
     * open-ended in containsDate, but serialize needs both dates set.
     */
    public static class AboItem extends Item {
        int prodPeriod;
        Date endDate;
        int days;

        /**
         * days is derived from start and end. With no end date it counts up to the current time
         * from Settings, so for such an item it reflects the moment of construction.
         */
        public AboItem(int groupId, String productId, int aboPeriod, Date startDate, Date endDate, String transactionIdOrToken, String googlePlayToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
            mGroupId = groupId;
            mProductId = productId;
            prodPeriod = aboPeriod;
            mStartDate = startDate;
            this.endDate = endDate;
            // A null transaction id is stored as an empty string, so equals-based lookups by
            // transaction id can call getTransactionId().equals without a null check.
            this.mTransactionId = transactionIdOrToken == null ? "" : transactionIdOrToken;
            days = calcDays(mStartDate, endDate == null ? Settings.get().getTime() : endDate);
            mGooglePlayToken = googlePlayToken;
            mOriginalStoreProductId = originalStoreProductId;
            mPriceAmount = priceAmount;
            mPriceCurrency = priceCurrency;
        }

        /**
         * Reads the fields in exactly the order serialize writes them. days is not stored and is
         * recomputed from the two dates.
         */
        public AboItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            prodPeriod = in.readInt();
            mStartDate = new Date(in.readLong());
            endDate = new Date(in.readLong());
            mProductId = in.readUTF();
            decodeTransactionData(in.readUTF());
            mSync = in.readBoolean();
            days = calcDays(mStartDate, endDate);
        }

        /**
         * Replaces the local dates and day count with those from the purchase result and marks the
         * item synchronized; a missing start date becomes the epoch. An unverified result removes
         * this item from the application's abo model list, which only has an effect if the item
         * belongs to that model instance.
         */
        public synchronized void confirmSync(Platform.PaymentsBuyResult aboCreatedInfo) {
            mStartDate = aboCreatedInfo.startDate == null ? new Date(0) : aboCreatedInfo.startDate;
            days = aboCreatedInfo.days;
            endDate = aboCreatedInfo.endDate;
            mSync = true;
            if(!aboCreatedInfo.verified()) {
                // remove if purchase verification failed
                App.get().abo().mAbos.remove(this);
            }
        }

        /**
         * Start is inclusive and end exclusive. With start on the 1st at 00:00 and end on the 31st
         * at 00:00, the 30th at 23:59 matches but the 31st at 00:00 does not. No start means no
         * match; no end means any date from start on matches.
         */
        public synchronized boolean containsDate(Date date) {
            if(mStartDate == null) return false;
            if(endDate == null && mStartDate != null) return !date.before(mStartDate);
            return !date.before(mStartDate) && date.before(endDate);
        }

        public synchronized Date getEndDate() { return endDate; }

        @Override
        public synchronized void serialize(DataOutput out) throws IOException {
            out.writeInt(mGroupId);
            out.writeInt(prodPeriod);
            out.writeLong(mStartDate.getTime());
            out.writeLong(endDate.getTime());
            out.writeUTF(mProductId);
            out.writeUTF(encodeTransactionData());
            out.writeBoolean(mSync);
        }

        public synchronized int getProdPeriod() {
            return prodPeriod;
        }

        public synchronized boolean isCouponBased() {
            return AboProduct.productIdIsCoupon(mProductId);
        }
    }

    /**
     * A print subscription identified by code and postal code. mStartDate holds the time of the
     * last successful validation, not a content date.
     */
    public static class PrintAboItem extends Item {
        String aboCode, postalCode;
        int issueId;

        PrintAboItem(int groupId, int docId, String aboCode, String postalCode, Date validationDate) {
            mGroupId = groupId;
            issueId = docId;

            // Product id and transaction id are both built from code, postal code and group, so
            // two entries with the same three values share a product id.
            mProductId = Platform.genPrintAboProductId(aboCode, postalCode, groupId);
            mStartDate = validationDate;
            mTransactionId = mProductId;
            this.aboCode = aboCode;
            this.postalCode = postalCode;
        }

        /**
         * Only the product id is stored. Code and postal code are recovered from it, and they stay
         * null if Platform.getPrintAboCodesFromProduct returns null.
         */
        PrintAboItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            issueId = in.readInt();
            mProductId = in.readUTF();
            mStartDate = new Date(in.readLong());
            mSync = in.readBoolean();

            String[] abo = Platform.getPrintAboCodesFromProduct(mTransactionId = mProductId);
            if( abo != null) {
                aboCode = abo[0];
                postalCode = abo[1];
            }
        }

        @Override
        protected void serialize(DataOutput out) throws IOException {
            out.writeInt(mGroupId);
            out.writeInt(issueId);
            out.writeUTF(mProductId);
            out.writeLong(mStartDate.getTime());
            out.writeBoolean(mSync);
        }

        public synchronized String getAboCode() { return aboCode; }

        public synchronized String getPostalCode() { return postalCode; }

        public synchronized int getIssueId() { return issueId; }

        public synchronized void updateValidationDate(Date now) {
            mStartDate = now;
        }

        /**
         * True when the last validation lies in the future or further back than the check
         * interval. Example: if the interval were one day, both a validation 25 hours ago and one
         * a minute ahead of the clock would need a check.
         */
        public synchronized boolean needsCheck() {
            long now = Settings.get().getTime().getTime();
            long validational = mStartDate.getTime();
            long diff = now - validational;
            return diff < 0 || diff > C.get.PRINT_ABO_CHECK_INTERVAL_MS;
        }

        /**
         * Valid only when now is strictly after the validation time and less than the maximum
         * interval after it. A validation time equal to now, or later than now, makes the entry
         * invalid.
         */
        public synchronized boolean isValid(Date now) {
            long validational = mStartDate.getTime();
            long diff = now.getTime() - validational;
            return diff > 0 && diff < C.get.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;
        }
    }

    /**
     * A single purchase of one issue, stored in the model under issueId. mStartDate is the issue's
     * full release date.
     */
    public static class DocItem extends Item {
        int issueId;

        DocItem(int groupId, int docId, Date releaseDate, String productId, String transactionIdOrToken,
                String googlePlayToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
            mGroupId = groupId;
            issueId = docId;
            mStartDate = releaseDate;
            mProductId = productId;
            this.mTransactionId = transactionIdOrToken == null ? "" : transactionIdOrToken;
            mGooglePlayToken = googlePlayToken;
            mOriginalStoreProductId = originalStoreProductId;
            mPriceAmount = priceAmount;
            mPriceCurrency = priceCurrency;
        }

        /**
         * Mirrors serialize: group, issue id, release millis, product id, encoded transaction
         * data, sync flag.
         */
        DocItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            issueId = in.readInt();
            mStartDate = new Date(in.readLong());
            mProductId = in.readUTF();
            decodeTransactionData(in.readUTF());
            mSync = in.readBoolean();
        }

        /**
         * Takes the start date from the purchase result and marks the item synchronized. If
         * verification failed, the model entry under buyInfo.issueId is removed; that is this item
         * only when the id matches issueId.
         */
        public synchronized void confirmSync(Platform.PaymentsBuyResult buyInfo) {
            mStartDate = buyInfo.startDate;
            mSync = true;
            if(!buyInfo.verified()) {
                // remove if purchase verification failed
                App.get().abo().mSingleDocs.remove(buyInfo.issueId);
            }
        }

        @Override
        protected void serialize(DataOutput out) throws IOException {
            out.writeInt(mGroupId);
            out.writeInt(issueId);
            out.writeLong(mStartDate.getTime());
            out.writeUTF(mProductId);
            out.writeUTF(encodeTransactionData());
            out.writeBoolean(mSync);
        }

        public synchronized int getIssueId() {
            return issueId;
        }
    }

    /**
     * Common state of all access items. mSync starts false and becomes true through confirmSync,
     * the restore methods or the loaded flag. When C.usesPaymentValidation() returns true,
     * unsynchronized items grant no access in hasValidAbo and hasPurchasedDoc.
     */
    public static abstract class Item {
        protected int mGroupId;
        protected Date mStartDate;
        protected String mTransactionId;
        protected String mProductId;
        protected boolean mSync = false;
        protected String mGooglePlayToken;
        protected String mOriginalStoreProductId;
        protected String mPriceAmount;
        protected String mPriceCurrency;

        public synchronized int getGroupId() { return mGroupId; }

        public synchronized Date getStartDate() { return mStartDate; }

        public synchronized String getTransactionId() { return mTransactionId; }

        public synchronized String getProductId() { return mProductId; }

        public synchronized boolean isSynchronized() { return mSync; }

        public synchronized String getGooglePlayToken() { return mGooglePlayToken; }

        public synchronized String getOriginalStoreProduct() {
            return mOriginalStoreProductId;
        }

        public synchronized String getPriceAmount() {
            return mPriceAmount;
        }

        public synchronized String getPriceCurrency() {
            return mPriceCurrency;
        }

        protected abstract void serialize(DataOutput out) throws IOException;

        /**
         * Stored transaction data is either a JSON object with invoice fields or a bare id. A bare
         * id fails to parse as a JSON object and lands in the catch, so older plain entries still
         * load. Missing JSON keys give an empty transaction id and null for the other fields.
         */
        protected void decodeTransactionData(String data) {
            try {
                // try to interpret as JSON for detailed invoice data
                JSONObject obj = new JSONObject(data);
                mTransactionId = obj.optString("transactionId", "");
                mGooglePlayToken = obj.optString("gpToken", null);
                mOriginalStoreProductId = obj.optString("originalStoreProductId", null);
                mPriceAmount = obj.optString("priceAmount", null);
                mPriceCurrency = obj.optString("priceCurrency", null);
            } catch (Exception ex) {
                // otherwise interpret as plain transaction id
                mTransactionId = data;
            }
        }

        /**
         * JSONObject.put leaves out keys whose value is null, and decodeTransactionData turns
         * those missing keys back into nulls through its optString defaults.
         */
        protected String encodeTransactionData() {
            try {
                // try to encode as detailed JSON invoice data structure
                JSONObject obj = new JSONObject();
                obj.put("transactionId", mTransactionId);
                obj.put("gpToken", mGooglePlayToken);
                obj.put("originalStoreProductId", mOriginalStoreProductId);
                obj.put("priceAmount", mPriceAmount);
                obj.put("priceCurrency", mPriceCurrency);
                return obj.toString();
            } catch (Exception e) {
                // otherwise encode as plain tranaction id
                return mTransactionId;
            }
        }

        /**
         * Marks the item as confirmed without touching its dates; setUnsynced reverses only the
         * flag.
         */
        public synchronized void confirmSync() { mSync = true; }

        public synchronized void setUnsynced() { mSync = false; }
    }

    /**
     * Orders purchases by start date, oldest first; equal dates compare as 0. Both start dates
     * must be non-null.
     */
    public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_ASC = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStartDatesAsc((DocItem)lhs, (DocItem)rhs);
        }
        public int compareStartDatesAsc(DocItem lhs, DocItem rhs) {
            synchronized (this) {
                if(lhs.getStartDate().before(rhs.getStartDate())) return -1;
                else if(lhs.getStartDate().after(rhs.getStartDate())) return 1;
                else return 0;
            }
        }
    };

    /**
     * Same comparison reversed, newest first.
     */
    public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_DESC = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStartDatesDesc((DocItem) lhs, (DocItem) rhs);
        }
        public int compareStartDatesDesc(DocItem lhs, DocItem rhs) {
            synchronized (this) {
                if(lhs.getStartDate().after(rhs.getStartDate())) return -1;
                else if(lhs.getStartDate().before(rhs.getStartDate())) return 1;
                else return 0;
            }
        }
    };

    /**
     * Persisted subscriptions, saved under ABO_SET_ID.
     */
    protected Vector<AboItem> mAbos = new Vector<AboItem>();
    /**
     * Persisted print subscriptions, saved under PRINTABO_SET_ID.
     */
    protected Vector<PrintAboItem> mPrintAbos = new Vector<PrintAboItem>();
    /**
     * Session-only subscriptions from addTmpAbo and addExternalAbo; save() does not write them.
     */
    protected Vector<AboItem> mTmpAbos = new Vector<AboItem>();
    /**
     * Release dates granted for the session by addTmpSingleDoc(Date). A document matches when its
     * full release date is equal.
     */
    protected HashSet<Date> mTmpSingleDocsByDate = new HashSet<Date>();
    /**
     * Persisted single purchases keyed by issue id, which is the parent id for child documents. It
     * stays null until loadData() creates and fills it.
     */
    protected HashMap<Integer, DocItem> mSingleDocs = null;
    /**
     * Session-only single purchases, keyed by document id.
     */
    protected HashMap<Integer, DocItem> mTmpSingleDocs = new HashMap<Integer, DocItem>();
    /**
     * Document ids granted locally, persisted under LOCAL_DOC_ACCESS_SET_ID.
     */
    protected HashSet<Integer> mLocalSingleDocs = new HashSet<>();
    /**
     * Extra access checks consulted by hasTmpDocAccess and getDocAccessProducts; they are not
     * persisted.
     */
    protected ArrayList<DocAccessFilter> mTmpAccessFilters = new ArrayList<DocAccessFilter>();
    /**
     * Product ids of added or loaded items, used by hasProduct. Ids are removed only in
     * clearSingleDocs and clearAbos, so revoking a single item leaves its product id here.
     */
    protected HashSet<String> mProducts = new HashSet<String>();

    /**
     * Purchase tags still waiting for completion, saved under PENDING_PURCHASE_TAG_SET_ID.
     */
    protected List<PurchaseTag> mPendingPurchaseTags = new ArrayList<>();

    /**
     * Latest representable date; as an end date, containsDate never reaches it.
     */
    public static final Date AUTO_ABO_END_DATE = new Date(Long.MAX_VALUE);

    /**
     * Truncates the calendar to midnight in its own time zone and leaves the date fields
     * unchanged.
     */
    public static void normalizeDateToDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Changes the passed Date in place to midnight of its day in the default time zone, so every
     * holder of that same Date object sees the change.
     */
    public static void normalizeDateToDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        normalizeDateToDayStart(calendar);
        date.setTime(calendar.getTimeInMillis());
    }

    /**
     * The end is today's midnight plus the product length. The start is the earlier of today and
     * the current issue's release, also at midnight. Example: at 14:30 on the 10th, with a monthly
     * product and an issue released on the 8th, the end is the 10th of the next month at 00:00 and
     * the start is the 8th at 00:00. That gives 33 days when the first month has 31 days. A single
     * purchase always reports 1 day.
     */
    public static BuyDates calcDateAndDays(AboProduct product, Date now, PdfDocument currentIssue) {
        Date current = currentIssue.getReleaseDateFull();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        normalizeDateToDayStart(calendar);

        // PROBE_ABO takes the group's getProbeAboDays(), and ABO_XDAYS uses the subscription
        // period. The fixed products add calendar months or a year, so a monthly product bought on
        // the 31st of January ends on the last day of February.
        switch(product.getType()) {
            case PROBE_ABO: {
                calendar.add(Calendar.DAY_OF_YEAR, currentIssue.getGroup().getProperties().getProbeAboDays());
                break;
            }
            case SINGLE_PURCHASE: {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            }

            case ABO_XDAYS:
                calendar.add(Calendar.DAY_OF_YEAR, product.getSubscribtionPeriod());
                break;

            case ABO_30:
                calendar.add(Calendar.MONTH, 1);
                break;

            case ABO_60:
                calendar.add(Calendar.MONTH, 2);
                break;

            case ABO_90:
                calendar.add(Calendar.MONTH, 3);
                break;

            case ABO_180:
                calendar.add(Calendar.MONTH, 6);
                break;

            case ABO_365:
                calendar.add(Calendar.YEAR, 1);
                break;
        }
        Date end = calendar.getTime();

        // now.after(current) picks the earlier instant: a release before today becomes the start,
        // while a release later than now leaves today as the start.
        calendar.setTime(now.after(current) ? current : now);
        normalizeDateToDayStart(calendar);
        Date start = calendar.getTime();
        int days = product.getType() == AboProduct.TYPE.SINGLE_PURCHASE ? 1 : calcDays(start, end);
        return new BuyDates(start, end, days);
    }

    /**
     * Rounds instead of truncating, so a one-hour daylight-saving shift still counts whole days:
     * 30 days minus an hour is 29.96 and becomes 30.
     */
    public static int calcDays(Date start, Date end) {
        return (int)Math.round((end.getTime() - start.getTime()) / (1000d * 60d * 60d * 24d));
    }

    /**
     * Steps forward from the content day by whole product periods until the result is after today,
     * giving the first period end after today. The do-while adds a period before the first test.
     * Example: with a monthly product, content on the 15th of January and today the 20th of March,
     * the 15th of February and the 15th of March are not after today, so the 15th of April is
     * returned. PROBE_ABO and SINGLE_PURCHASE return null.
     */
    public static Date calcEndDate(AboProduct product, Date contentDate, Date today) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(contentDate);
        normalizeDateToDayStart(calendar);

        do {
            switch (product.getType()) {
                case PROBE_ABO:
                case SINGLE_PURCHASE: {
                    return null;
                }

                case ABO_XDAYS:
                    calendar.add(Calendar.DAY_OF_YEAR, product.getSubscribtionPeriod());
                    break;

                case ABO_30:
                    calendar.add(Calendar.MONTH, 1);
                    break;

                case ABO_60:
                    calendar.add(Calendar.MONTH, 2);
                    break;

                case ABO_90:
                    calendar.add(Calendar.MONTH, 3);
                    break;

                case ABO_180:
                    calendar.add(Calendar.MONTH, 6);
                    break;

                case ABO_365:
                    calendar.add(Calendar.YEAR, 1);
                    break;
            }
        } while (!calendar.getTime().after(today));
        return calendar.getTime();
    }

    /**
     * The storage path and key go to the encrypted storage; no data is read until loadData().
     */
    public AboModel(String cryptedStoragePath, byte[] key) {
        super(cryptedStoragePath, key);
        setHardwareEnc(false);
    }

    /**
     * Grants a session-only subscription to the top-level group, using the tmpAbo product id and
     * -1 as period; the token is kept as transaction id. Always returns true.
     */
    public synchronized boolean addTmpAbo(PdfGroup group, Date startDate, Date endDate, String token) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        AboItem item = new AboItem(realGroupId, TMP_ABO_PRODUCT, -1, startDate, endDate, token, "", "", null, null);
        mTmpAbos.add(item);
        return true;
    }

    /**
     * Like the other overload, but the product id comes from the caller.
     */
    public synchronized boolean addTmpAbo(PdfGroup group, Date startDate, Date endDate, String productId, String token) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        AboItem item = new AboItem(realGroupId, productId, -1, startDate, endDate, token, "", "", null, null);
        mTmpAbos.add(item);
        return true;
    }

    /**
     * External items join the session-only list, and null is refused with false. Item does not
     * override equals, so removeExternalAbo removes only the same instance.
     */
    public synchronized boolean addExternalAbo(AboItem item) {
        if(item == null) return false;
        else return mTmpAbos.add(item);
    }

    public synchronized boolean removeExternalAbo(AboItem item) {
        if(item == null) return false;
        else return mTmpAbos.remove(item);
    }

    /**
     * Grants, for the session, every document whose full release date equals this date. Returns
     * false if the date was already present.
     */
    public synchronized boolean addTmpSingleDoc(Date releaseDate) {
        return mTmpSingleDocsByDate.add(releaseDate);
    }

    /**
     * The map key is doc.getId(), while the item stores doc.getParentIdOrSelfId() as its issue id.
     */
    public synchronized void addTmpSingleDoc(PdfDocument doc, String productId, String transactionId) {
        int realGroupId = doc.getGroup().getParentGroupIdOrSelfId();
        DocItem item = new DocItem(realGroupId, doc.getParentIdOrSelfId(), doc.getReleaseDateFull(), productId, transactionId, "", "", null, null);
        mTmpSingleDocs.put(doc.getId(), item);
    }

    /**
     * Revalidates each print subscription due for a check. It tries each service URL in turn and,
     * within a URL, each of the group's print ids until one reports a positive status. A false
     * comStatus or any exception ends the attempt for that URL and moves on to the next. Confirmed
     * entries get a fresh validation time, and the others are removed. Saves whenever at least one
     * entry was checked, so new validation times persist.
     */
    public synchronized void checkPrintAbos(AppState state) {
        Vector<PrintAboItem> checks = getPrintAbosToCheck();
        PdfGroup lastGroup = null;
        for(int a=0; a<checks.size(); a++) {
            PrintAboItem pa = checks.get(a);
            // Reuses the previous lookup while consecutive entries share a group id, avoiding
            // repeated findGroupById calls.
            PdfGroup group = lastGroup != null && lastGroup.getGroupId() == pa.getGroupId() ? lastGroup : (lastGroup = state.getPdfPlaces().findGroupById(pa.getGroupId()));
            boolean valid = false;
            if(group != null) {
                String[] ids = group.getProperties().getPrintAboIds();
                String[] urls = Settings.get().getPrintAboServiceURLs(group);
                for(int b=0; !valid && b<urls.length; b++) {
                    String url = urls[b];
                    try {
                        for(int c=0; c<ids.length; c++) {
                            Platform.PlatformResult res = Platform.printAbo(pa.getAboCode(), pa.getPostalCode(), ids[c], group, url);
                            if(!res.comStatus) break;
                            if(((Platform.PrintAboResult)res.result).status) {
                                valid = true;
                                break;
                            }
                        }
                    } catch(Throwable t) {}
                }
            }
            if(valid) {
                pa.updateValidationDate(Settings.get().getTime());
            } else {
                removePrintAbo(pa);
            }
        }
        if(checks.size() > 0) {
            save();
        }
    }

    /**
     * Unlike addPrintAbo, marks the entry synchronized and does not save. The issue id is the
     * group's latest document id at this moment.
     */
    public synchronized void restorePrintAbo(PdfGroup group, String aboId, String postalCode, Date now) {
        int groupId = group.getParentGroupIdOrSelfId();
        Item paItem = new PrintAboItem(groupId, group.getLatestDoc().getId(), aboId, postalCode, now);
        mPrintAbos.add((PrintAboItem) paItem);
        mProducts.add(paItem.mProductId);
        paItem.confirmSync();
    }

    /**
     * Adds an unsynchronized entry and returns the result of save(); the entry stays in memory
     * even when saving fails.
     */
    public synchronized boolean addPrintAbo(PdfGroup group, String aboId, String postalCode, Date now) {
        Item paItem = new PrintAboItem(group.getParentGroupIdOrSelfId(), group.getLatestDoc().getId(), aboId, postalCode, now);
        mPrintAbos.add((PrintAboItem) paItem);
        mProducts.add(paItem.mProductId);
        return save();
    }

    public synchronized void removePrintAbo(PrintAboItem paItem) {
        mPrintAbos.remove(paItem);
    }

    public synchronized PrintAboItem getPrintAboByProduct(String productId) {
        return getPrintAboByProduct(productId, mPrintAbos);
    }

    /**
     * Exact, case-sensitive product id match in the given list; the first match wins.
     */
    public synchronized PrintAboItem getPrintAboByProduct(String productId, List<PrintAboItem> printAbos) {
        for(PrintAboItem pa : printAbos) {
            if(pa.getProductId().equals(productId)) {
                return pa;
            }
        }
        return null;
    }

    /**
     * Returns a separate vector holding only entries whose needsCheck() is true, so checkPrintAbos
     * can remove from mPrintAbos while walking it.
     */
    public synchronized Vector<PrintAboItem> getPrintAbosToCheck() {
        Vector<PrintAboItem> arr = new Vector<PrintAboItem>();
        for(PrintAboItem pa : mPrintAbos) {
            if(pa.needsCheck()) {
                arr.add(pa);
            }
        }
        return arr;
    }

    /**
     * Records a purchased subscription as unsynchronized. Returns the item only when save()
     * succeeds, though it stays in mAbos either way.
     */
    public synchronized AboItem addAbo(PdfGroup group, AboProduct product, Date startDate, Date endDate,
                                       String transactionIdOrToken, String googlePlayToken, String originalStoreProductId,
                                       String priceAmount, String priceCurrency) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        AboItem item = new AboItem(realGroupId, product.getProductId(), product.getSubscribtionPeriod(),
                startDate, endDate, transactionIdOrToken, googlePlayToken, originalStoreProductId,
                priceAmount, priceCurrency);
        mAbos.add(item);
        mProducts.add(item.mProductId);
        return save() ? item : null;
    }

    /**
     * Adds a synchronized entry without price data and without saving; a later save() is needed to
     * persist it.
     */
    public synchronized AboItem restoreAbo(PdfGroup group, String productId, int productPeriod, Date startDate,
                                           Date endDate, String transactionIdOrToken, String googlePlayToken,
                                           String originalStoreProductId) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        AboItem item = new AboItem(realGroupId, productId, productPeriod, startDate,
                endDate, transactionIdOrToken, googlePlayToken, originalStoreProductId, null, null);
        mAbos.add(item);
        mProducts.add(item.mProductId);
        item.confirmSync();
        return item;
    }

    public synchronized AboItem restoreAbo(PdfGroup group, AboProduct product, Date startDate, Date endDate,
            String transactionIdOrToken, String googlePlayToken, String originalStoreProductId) {
        return restoreAbo(
                group, product.getProductId(), product.getSubscribtionPeriod(), startDate,
                endDate, transactionIdOrToken, googlePlayToken, originalStoreProductId
        );
    }

    /**
     * Returns the save result even when the id was already present.
     */
    public synchronized boolean addLocalDocAccess(PdfDocument doc) {
        mLocalSingleDocs.add(doc.getId());
        return save();
    }

    /**
     * Saves only when the id was present; otherwise returns false without writing.
     */
    public synchronized boolean revokeLocalDocAccess(PdfDocument doc) {
        if(mLocalSingleDocs.remove(doc.getId())) {
            return save();
        } else return false;
    }

    /**
     * Removes each document's id and saves once at the end if anything changed. False means either
     * nothing matched or saving failed.
     */
    public synchronized boolean revokeLocalDocAccess(Collection<PdfDocument> docs) {
        boolean changed = false;
        for(PdfDocument doc : docs) {
            if(mLocalSingleDocs.remove(doc.getId())) {
                changed = true;
            }
        }
        return changed ? save() : false;
    }

    public synchronized boolean revokeLocalDocAccessById(Collection<Integer> docIds) {
        boolean changed = false;
        for(Integer docId : docIds) {
            if(mLocalSingleDocs.remove(docId)) {
                changed = true;
            }
        }
        return changed ? save() : false;
    }

    /**
     * Snapshot of the local ids in set iteration order, which is unspecified.
     */
    public synchronized Integer[] getLocalAccessDocIds() {
        Integer[] ids = new Integer[mLocalSingleDocs.size()];
        mLocalSingleDocs.toArray(ids);
        return ids;
    }

    /**
     * Purchases are keyed by issue id. A child document with id 57 and parent 12 is stored under
     * 12, so every part of an issue shares one entry. If the replaced entry was already
     * synchronized, the new item is confirmed too, so buying again does not turn a confirmed
     * purchase into an unconfirmed one. Returns null if saving fails, and the entry stays in the
     * map.
     */
    public DocItem addSinglePurchase(PdfDocument doc, AboProduct product, String transactionIdOrToken,
                                     String googlePlayToken, String originalStoreProductId,
                                     String priceAmount, String priceCurrency) {
        DocItem item;
        boolean saved;
        synchronized (this) {
            int realIssueId = doc.getParentId() < 0 ? doc.getId() : doc.getParentId();
            int realGroupId = doc.getGroup().getParentGroupIdOrSelfId();
            item = new DocItem(realGroupId, realIssueId, doc.getReleaseDateFull(),
                    product.getProductId(), transactionIdOrToken, googlePlayToken, originalStoreProductId,
                    priceAmount, priceCurrency);
            DocItem e = mSingleDocs.get(realIssueId);
            if(e != null && e.isSynchronized()) item.confirmSync();
            mSingleDocs.put(realIssueId, item);
            mProducts.add(item.mProductId);
            saved = save();
        }
        return saved ? item : null;
    }

    /**
     * Stores the bundle as a purchase of its purchase document's issue. The entry is always
     * unsynchronized and replaces any existing entry for that issue. As in addSinglePurchase, null
     * is returned when saving fails.
     */
    public DocItem addUnsyncedBundlePurchase(
            PdfBundle bundle, String invoice,
            String gpToken, String originalStoreProductId,
            String priceAmount, String priceCurrency) {
        DocItem item;
        boolean saved;
        synchronized (this) {
            PdfDocument doc = bundle.getPurchaseDocument();
            int realIssueId = doc.getParentId() < 0 ? doc.getId() : doc.getParentId();
            int realGroupId = doc.getGroup().getParentGroupIdOrSelfId();
            item = new DocItem(realGroupId, realIssueId, doc.getReleaseDateFull(),
                    bundle.getProductId(), invoice,
                    gpToken, originalStoreProductId,
                    priceAmount, priceCurrency);
            mSingleDocs.put(realIssueId, item);
            mProducts.add(item.mProductId);
            saved = save();
        }
        return saved ? item : null;
    }

    /**
     * Uses the parent id as the issue id when it is not negative, otherwise the document's own id.
     */
    public synchronized void restoreSinglePurchase(
            PdfDocument doc, String productId, String transactionId, String googlePlayToken,
            String originalStoreProductId) {
        int realIssueId = doc.getParentId() < 0 ? doc.getId() : doc.getParentId();
        restoreSinglePurchase(
                doc.getGroup(), realIssueId, doc.getReleaseDateFull(), productId,
                transactionId, googlePlayToken, originalStoreProductId);
    }

    public synchronized void restoreSinglePurchase(
            PdfDocument doc, AboProduct product, String transactionId, String googlePlayToken,
            String originalStoreProductId) {
        restoreSinglePurchase(
                doc, product.getProductId(), transactionId, googlePlayToken, originalStoreProductId);
    }

    /**
     * Puts a synchronized entry under docId as given, without prices and without saving.
     */
    public synchronized void restoreSinglePurchase(
            PdfGroup group, int docId, Date startDate, String productId, String transactionId,
            String googlePlayToken, String originalStoreProductId) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        DocItem item = new DocItem(
                realGroupId, docId, startDate, productId, transactionId,
                googlePlayToken, originalStoreProductId, null, null);
        mSingleDocs.put(docId, item);
        mProducts.add(item.mProductId);
        item.confirmSync();
    }

    /**
     * Adds a filter only if no equal one is registered; true when it was added.
     */
    public synchronized boolean addTmpDocAccess(DocAccessFilter docAccessFilter) {
        if(!mTmpAccessFilters.contains(docAccessFilter)) {
            mTmpAccessFilters.add(docAccessFilter);
            return true;
        } else return false;
    }

    public synchronized boolean removeTmpDocAccess(DocAccessFilter docAccessFilter) {
        return mTmpAccessFilters.remove(docAccessFilter);
    }

    public synchronized void revokeAbo(AboItem item) {
        mAbos.remove(item);
    }

    /**
     * Removes every purchase whose release date equals the given one, through the iterator so the
     * map is not changed under the loop. Nothing is saved.
     */
    public synchronized void revokeSinglePurchaseByReleaseDate(Date issueReleaseDate) {
        Iterator<DocItem> iter = mSingleDocs.values().iterator();
        while(iter.hasNext()) {
            DocItem item = iter.next();
            if(item.getStartDate().equals(issueReleaseDate))
                iter.remove();
        }
    }

    /**
     * Drops matching items from the persisted and session subscription lists and from both
     * single-purchase maps. Print subscriptions and product ids are left untouched, and nothing is
     * saved.
     */
    public synchronized void revokeAllForTransaction(String transactionId) {
        Iterator<AboItem> aboIter = mAbos.iterator();
        while(aboIter.hasNext()) {
            AboItem item = aboIter.next();
            if(item.getTransactionId().equals(transactionId)) {
                aboIter.remove();
            }
        }
        Iterator<AboItem> tmpAboIter = mTmpAbos.iterator();
        while(tmpAboIter.hasNext()) {
            AboItem item = tmpAboIter.next();
            if(item.getTransactionId().equals(transactionId)) {
                tmpAboIter.remove();
            }
        }
        Iterator<DocItem> singleDocIter = mSingleDocs.values().iterator();
        while(singleDocIter.hasNext()) {
            DocItem item = singleDocIter.next();
            if(item.getTransactionId().equals(transactionId)) {
                singleDocIter.remove();
            }
        }
        Iterator<DocItem> tmpSingleDocIter = mTmpSingleDocs.values().iterator();
        while(tmpSingleDocIter.hasNext()) {
            DocItem item = tmpSingleDocIter.next();
            if(item.getTransactionId().equals(transactionId)) {
                tmpSingleDocIter.remove();
            }
        }
    }

    /**
     * Clears session subscriptions and session single purchases. The release-date grants are kept
     * until clearTmpSingleDocs().
     */
    public synchronized void clearTmpAbos() {
        mTmpAbos.clear();
        mTmpSingleDocs.clear();
    }

    public synchronized void clearTmpSingleDocs() {
        mTmpSingleDocsByDate.clear();
    }

    public synchronized void clearTmpAccessFilters() {
        mTmpAccessFilters.clear();
    }

    /**
     * Removes only confirmed purchases, together with their product ids, then re-adds the product
     * ids of the remaining unconfirmed ones. Example: a synced and an unsynced entry both use
     * product X. The first pass removes X from mProducts, and the second puts it back because the
     * unsynced entry still uses it.
     */
    public synchronized void clearSingleDocs() {
        Iterator<DocItem> iter = mSingleDocs.values().iterator();
        while(iter.hasNext()) {
            Item item = iter.next();
            if(item.isSynchronized()) {
                iter.remove();
                mProducts.remove(item.getProductId());
            }
        }
        iter = mSingleDocs.values().iterator();
        while(iter.hasNext()) {
            Item item = iter.next();
            if(!item.isSynchronized()) {
                mProducts.add(item.getProductId());
            }
        }
    }

    public synchronized void clearPrintAbos() {
        mPrintAbos.clear();
    }

    /**
     * The same two passes for subscriptions. After the first pass only unsynchronized items
     * remain, so the second re-adds all their product ids.
     */
    public synchronized void clearAbos() {
        Iterator<AboItem> iter = mAbos.iterator();
        while(iter.hasNext()) {
            Item item = iter.next();
            if(item.isSynchronized()) {
                iter.remove();
                mProducts.remove(item.getProductId());
            }
        }
        iter = mAbos.iterator();
        while(iter.hasNext()) {
            Item item = iter.next();
            mProducts.add(item.getProductId());
        }
    }

    /**
     * Writes only when there was something to clear.
     */
    public synchronized void cleaPendingPurchaseTags() {
        if(mPendingPurchaseTags.size() > 0) {
            mPendingPurchaseTags.clear();
            save();
        }
    }

    /**
     * Searches persisted subscriptions before session ones; the first match wins.
     */
    public synchronized AboItem getAboByTransactionId(String transactionId) {
        for(AboItem item : mAbos) {
            if(item.getTransactionId().equals(transactionId)) {
                return item;
            }
        }
        for(AboItem item : mTmpAbos) {
            if(item.getTransactionId().equals(transactionId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Snapshot of persisted and session subscriptions, print subscriptions and single purchases.
     * Session single purchases and local grants are not included.
     */
    public synchronized Vector<Item> getAllAbos() {
        Vector<Item> all = new Vector<Item>();
        all.addAll(mAbos);
        all.addAll(mTmpAbos);
        all.addAll(mPrintAbos);
        all.addAll(mSingleDocs.values());
        return all;
    }

    public synchronized List<DocItem> getAllSingleDocs() {
        List<DocItem> all = new ArrayList<>();
        all.addAll(mSingleDocs.values());
        return all;
    }

    /**
     * Items valid on the date: subscriptions containing it, and print subscriptions whose last
     * validation lies within the allowed interval before it.
     */
    public synchronized Vector<Item> getAllValidMonthsAbos(Date date) {
        Vector<Item> valid = new Vector<>();
        for(AboItem item : mAbos) {
            if(item.containsDate(date)) {
                valid.add(item);
            }
        }
        for(AboItem item : mTmpAbos) {
            if(item.containsDate(date)) {
                valid.add(item);
            }
        }
        for(PrintAboItem item : mPrintAbos) {
            if(item.isValid(date)) {
                valid.add(item);
            }
        }
        return valid;
    }

    /**
     * Like getAllValidMonthsAbos, plus all persisted and session single purchases regardless of
     * the date.
     */
    public synchronized Vector<Item> getAllValidAbos(Date contentDate) {
        Vector<Item> all = new Vector<Item>();
        for(AboItem item : mAbos) {
            if(item.containsDate(contentDate)) {
                all.add(item);
            }
        }
        for(AboItem item : mTmpAbos) {
            if(item.containsDate(contentDate)) {
                all.add(item);
            }
        }
        for(PrintAboItem item : mPrintAbos) {
            if(item.isValid(contentDate)) {
                all.add(item);
            }
        }
        for(Integer id : mSingleDocs.keySet()) {
            all.add(mSingleDocs.get(id));
        }
        for(Integer id : mTmpSingleDocs.keySet()) {
            all.add(mTmpSingleDocs.get(id));
        }
        return all;
    }

    /**
     * First persisted subscription of the top-level group that covers the date, in list order;
     * sync state is not checked.
     */
    public synchronized AboItem getActiveAbo(PdfGroup group, Date date) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        for (AboItem item : mAbos) {
            if (item.getGroupId() == realGroupId && item.containsDate(date)) {
                return item;
            }
        }
        return null;
    }

    public synchronized PrintAboItem getActivePrintAbo(PdfGroup group, Date date) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        for (PrintAboItem item : mPrintAbos) {
            if (item.getGroupId() == realGroupId && item.isValid(date)) {
                return item;
            }
        }
        return null;
    }

    public synchronized AboItem getActiveTmpAbo(PdfGroup group, Date date) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        for (AboItem item : mTmpAbos) {
            if (item.getGroupId() == realGroupId && item.containsDate(date)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds one display line per valid item with String.format. Subscriptions get group name and
     * end date, purchases get group name and release date, and print subscriptions get group name,
     * code and postal code. An item is skipped when its group is unknown, its format is null or
     * its line is already in the list. Returns an empty list while the app state or places are
     * missing.
     */
    public synchronized List<String> getActiveAbosDesc(
            Date date, String aboFormat, String singlePurchaseFormat, String printAboFormat, String dateFormat) {
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        ArrayList<String> out = new ArrayList<>();
        AppState state = App.get().getState();
        if(state == null) return out;
        PdfPlaces places = state.getPdfPlaces();
        if(places == null) return out;
        Vector<Item> items = getAllValidAbos(date);
        for(Item item : items) {
            PdfGroup group = places.findGroupById(item.getGroupId());
            if(group == null) continue;
            String text = null;
            if(aboFormat != null && item instanceof AboItem) {
                AboItem aboItem = (AboItem) item;
                text = String.format(aboFormat, group.getName(), df.format(aboItem.getEndDate()));
                if(out.contains(text)) continue;
            } else if(singlePurchaseFormat != null && item instanceof DocItem) {
                text = String.format(singlePurchaseFormat, group.getName(), df.format(item.getStartDate()));
                if(out.contains(text)) continue;
            } else if(printAboFormat != null && item instanceof PrintAboItem) {
                PrintAboItem printAboItem = (PrintAboItem) item;
                text = String.format(printAboFormat, group.getName(), printAboItem.aboCode, printAboItem.postalCode);
                if(out.contains(text)) continue;
            } else continue;
            out.add(text);
        }
        return out;
    }

    /**
     * Returns true if the specified PdfGroup has any type of valid Abo for the given Date
     */
    public synchronized boolean hasValidAbo(PdfGroup group, Date contentDate) {
        // A subscription counts when it covers the date and either belongs to the same top-level
        // group, is a bundle product whose bundle contains that group, or is a product the parent
        // group declares. With C.usesPaymentValidation() true, unsynchronized ones are skipped.
        // Print and session subscriptions are not considered here.
        int realGroupId = group.getParentGroupIdOrSelfId();
        for(AboItem item : mAbos) {
            if(C.usesPaymentValidation() && !item.isSynchronized()) continue;
            // The bundle test runs only while bundle products are enabled and loaded. A miss here
            // still falls through to the group test below.
            if(C.USES_P4P_BUNDLE_PRODUCTS
            && App.get().getState() != null
            && App.get().getState().getBundleProducts() != null
            && App.get().getState().getBundleProducts().isProductInBundleProductsGroup(item.getProductId())) {
                BundleProduct p = App.get().getState().getBundleProducts().getProductForId(item.getProductId());
                if(p != null && p.containsGroup(realGroupId)) {
                    if(item.containsDate(contentDate)) return true;
                }
            }
            if(item.containsDate(contentDate)) {
                if(item.getGroupId() == realGroupId) {
                    return true;
                } else if(group.getParentGroupOrSelf().hasProduct(item.getProductId())) {
                    // GroupAbo
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches print subscriptions of the top-level group by the age of their validation, not by a
     * content date.
     */
    public synchronized boolean hasValidPrintAbo(PdfGroup group, Date date) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        for(PrintAboItem item : mPrintAbos) {
            if(item.getGroupId() == realGroupId && item.isValid(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null group yields false, so hasTmpDocAccess can pass documents that have no group.
     */
    public synchronized boolean hasValidTmpAbo(PdfGroup group, Date date) {
        if(group == null) return false;
        int realGroupId = group.getParentGroupIdOrSelfId();
        for(AboItem item : mTmpAbos) {
            if(item.getGroupId() == realGroupId && item.containsDate(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if a subscription with the same product id spans the whole range: the start is not
     * before the item's start and the end is not after its end. Example: an item from the 1st to
     * the 31st covers the 5th to the 31st, but not the 5th to the 1st of the next month. Group,
     * bundle and sync rules are the same as in hasValidAbo.
     */
    public synchronized boolean hasValidAboForPeriod(PdfGroup group, AboProduct product, Date startDate, Date endDate) {
        int realGroupId = group.getParentGroupIdOrSelfId();
        for(AboItem item : mAbos) {
            if(!item.getProductId().equals(product.getProductId())) continue;

            if(C.usesPaymentValidation() && !item.isSynchronized()) continue;
            if(C.USES_P4P_BUNDLE_PRODUCTS
                    && App.get().getState() != null
                    && App.get().getState().getBundleProducts() != null
                    && App.get().getState().getBundleProducts().isProductInBundleProductsGroup(item.getProductId())) {
                BundleProduct p = App.get().getState().getBundleProducts().getProductForId(item.getProductId());
                if(p != null && p.containsGroup(realGroupId)) {
                    if(!startDate.before(item.getStartDate()) && !endDate.after(item.getEndDate())) return true;
                }
            }

            if(!startDate.before(item.getStartDate()) && !endDate.after(item.getEndDate())) {
                if(item.getGroupId() == realGroupId) {
                    return true;
                } else if(group.getParentGroupOrSelf().hasProduct(item.getProductId())) {
                    //group has GroupAbo
                    return true;
                }
            }
        }
        return false;
    }

    // implements DocAccessFilter
    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // Checks, in order, a purchase of the issue, a print subscription valid now, a
        // subscription covering the release date, session grants and local grants. Print validity
        // uses the current time because it reflects the last successful check, not the content
        // date.
        synchronized (this) {
            if (doc == null) return false;

            if(hasPurchasedDoc(doc)) return true;

            if(doc.getGroup() != null && hasValidPrintAbo(doc.getGroup(), Settings.get().getTime())) return true;

            if(doc.getGroup() != null && hasValidAbo(doc.getGroup(), doc.getReleaseDateFull())) return true;

            if(hasTmpDocAccess(doc)) return true;

            if(hasLocalDocAccess(doc)) return true;
        }

        return false;
    }

    /**
     * Also grants children of a locally granted parent; a parent id of 0 or less is ignored.
     */
    public synchronized boolean hasLocalDocAccess(PdfDocument doc) {
        if(mLocalSingleDocs.contains(doc.getId())) return true;
        if(doc.getParentId() > 0 && mLocalSingleDocs.contains(doc.getParentId())) return true;
        return false;
    }

    /**
     * Linear scan, so stored ids that differ only in case still match.
     */
    public synchronized boolean hasProductIgnoreCase(String productId) {
        for(String p : mProducts) {
            if(p.equalsIgnoreCase(productId)) return true;
        }
        return false;
    }

    public synchronized boolean hasProduct(String productId) {
        return mProducts.contains(productId);
    }

    /**
     * Session grants: by exact release date, by a session purchase keyed with the parent-or-self
     * id, by a session subscription of the group, then by each registered filter in order.
     */
    public synchronized boolean hasTmpDocAccess(PdfDocument doc) {
        if(mTmpSingleDocsByDate.contains(doc.getReleaseDateFull())) return true;
        if(mTmpSingleDocs.containsKey(doc.getParentIdOrSelfId())) return true;
        if(hasValidTmpAbo(doc.getGroup(), doc.getReleaseDateFull())) return true;
        for(DocAccessFilter filter : mTmpAccessFilters) {
            if(filter.hasDocAccess(doc)) return true;
        }
        return false;
    }

    /**
     * Looks up by issue id, using the parent when present. Any entry is enough unless
     * C.usesPaymentValidation() is true, in which case the entry must be synchronized.
     */
    public synchronized boolean hasPurchasedDoc(PdfDocument doc) {
        DocItem di = mSingleDocs.get(doc.getParentId() < 0 ? doc.getId() : doc.getParentId());
        if(di != null) {
            if(!C.usesPaymentValidation()) {
                return true;
            } else if(di.isSynchronized()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a coupon subscription for the document's own group id that covers its release date,
     * but only when hasDocAccess grants access. The group id is compared without resolving the
     * parent group.
     */
    public synchronized Item getCouponAccessItem(PdfDocument doc) {
        if(hasDocAccess(doc)) {
            for(AboItem item : mAbos) {
                if(item.getGroupId() != doc.getGroupId()) continue;
                if(item.containsDate(doc.getReleaseDateFull())) {
                    if(AboProduct.productIdIsCoupon(item.getProductId())) return item;
                }
            }
        }
        return null;
    }

    /**
     * True when any product that grants access to the document is a coupon product.
     */
    public synchronized boolean hasCouponBasedAccess(PdfDocument doc) {
        if(hasDocAccess(doc)) {
            String[] prods = getDocAccessProducts(doc);
            for(int z=0; z<prods.length; z++) {
                if(AboProduct.productIdIsCoupon(prods[z])) return true;
            }
        }
        return false;
    }

    // implements DocAccessFilter
    @Override
    public synchronized String[] getDocAccessProducts(PdfDocument doc) {
        List<String> list = new ArrayList<String>();
        DocItem si = mSingleDocs.get(doc.getParentId() < 0 ? doc.getId() : doc.getParentId());
        if(si != null) {
            if(!list.contains(si.getProductId())) list.add(si.getProductId());
        }
        Item mi = getActiveAbo(doc.getGroup(), doc.getReleaseDateFull());
        if(mi != null) {
            if (!list.contains(mi.getProductId())) list.add(mi.getProductId());
        }
        mi = getActiveTmpAbo(doc.getGroup(), doc.getReleaseDateFull());
        if(mi != null) {
            if (!list.contains(mi.getProductId())) list.add(mi.getProductId());
        }
        mi = getActivePrintAbo(doc.getGroup(), Settings.get().getTime());
        if(mi != null) {
            if (!list.contains(mi.getProductId())) list.add(mi.getProductId());
        }
        for(DocAccessFilter filter : mTmpAccessFilters) {
            if(filter.hasDocAccess(doc)) {
                String[] products = filter.getDocAccessProducts(doc);
                for(int a=0; a<products.length; a++) {
                    if(!list.contains(products[a])) list.add(products[a]);
                }
            }
        }
        String[] arr = new String[list.size()];
        list.toArray(arr);
        return arr;
    }

    /**
     * Same sources without duplicate removal; the filter that is the same instance as exclFilter
     * is skipped.
     */
    public synchronized String[] getDocAccessProductsExcludingFilter(PdfDocument doc, DocAccessFilter exclFilter) {
        List<String> list = new ArrayList<String>();
        DocItem si = mSingleDocs.get(doc.getParentId() < 0 ? doc.getId() : doc.getParentId());
        if(si != null) {
            list.add(si.getProductId());
        }
        Item mi = getActiveAbo(doc.getGroup(), doc.getReleaseDateFull());
        if(mi != null) {
            list.add(mi.getProductId());
        }
        mi = getActiveTmpAbo(doc.getGroup(), doc.getReleaseDateFull());
        if(mi != null) {
            list.add(mi.getProductId());
        }
        mi = getActivePrintAbo(doc.getGroup(), Settings.get().getTime());
        if(mi != null) {
            list.add(mi.getProductId());
        }
        for(DocAccessFilter filter : mTmpAccessFilters) {
            if(filter == exclFilter) continue;
            if(filter.hasDocAccess(doc)) {
                String[] products = filter.getDocAccessProducts(doc);
                for(int a=0; a<products.length; a++) {
                    list.add(products[a]);
                }
            }
        }
        String[] arr = new String[list.size()];
        list.toArray(arr);
        return arr;
    }

    /**
     * Collects group ids from every stored item regardless of dates or sync state, plus the groups
     * of locally granted documents that can still be found. It then keeps the given groups whose
     * id is in that set. A null collection gives an empty list.
     */
    public synchronized List<PdfGroup> getGroupsWithAccess(Collection<PdfGroup> groups) {
        Set<Integer> groupIds = new HashSet<Integer>();
        for(Item item : mAbos) {
            groupIds.add(item.mGroupId);
        }
        for(Item item : mTmpAbos) {
            groupIds.add(item.mGroupId);
        }
        for(Item item : mPrintAbos) {
            groupIds.add(item.mGroupId);
        }
        for(Item item : mSingleDocs.values()) {
            groupIds.add(item.mGroupId);
        }
        // Local grants hold only document ids, so each is looked up through the app's places to
        // find its group; the app state must be available here.
        for(Integer id : mLocalSingleDocs) {
            PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(id);
            if(doc != null) groupIds.add(doc.getGroupId());
        }
        List<PdfGroup> out = new ArrayList<PdfGroup>();
        if(groups == null) return out;
        for(PdfGroup group : groups) {
            // Stored item ids are parent-or-self group ids, so a child group passed in is kept
            // only if its own id also appears in the set.
            if(groupIds.contains(group.getGroupId())) {
                out.add(group);
            }
        }
        return out;
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bladdoBaos = new ByteArrayOutputStream();
            DataOutputStream bladdoOut = new DataOutputStream(bladdoBaos);

            // Layout: count, then one int per document id; load() reads it back the same way.
            bladdoOut.writeInt(mLocalSingleDocs.size());
            for(Integer id : mLocalSingleDocs) {
                bladdoOut.writeInt(id);
            }

            setBin(LOCAL_DOC_ACCESS_SET_ID, bladdoBaos.toByteArray());
        } catch(Throwable t) {}

        try {
            ByteArrayOutputStream sdBaos = new ByteArrayOutputStream();
            DataOutputStream sdOut = new DataOutputStream(sdBaos);

            // mSingleDocs must already exist here; loadData() creates it.
            sdOut.writeInt(mSingleDocs.size());
            for(DocItem item : mSingleDocs.values()) {
                item.serialize(sdOut);
            }

            setBin(SINGLE_PURCHASE_SET_ID, sdBaos.toByteArray());

            ByteArrayOutputStream aboBaos = new ByteArrayOutputStream();
            DataOutputStream aboOut = new DataOutputStream(aboBaos);

            aboOut.writeInt(mAbos.size());
            for(AboItem item : mAbos) {
                item.serialize(aboOut);
            }

            setBin(ABO_SET_ID, aboBaos.toByteArray());

            ByteArrayOutputStream paBaos = new ByteArrayOutputStream();
            DataOutputStream paOut = new DataOutputStream(paBaos);

            paOut.writeInt(mPrintAbos.size());
            for(PrintAboItem item : mPrintAbos) {
                item.serialize(paOut);
            }

            setBin(PRINTABO_SET_ID, paBaos.toByteArray());

            ByteArrayOutputStream ptBaos = new ByteArrayOutputStream();
            DataOutputStream ptOut = new DataOutputStream(ptBaos);

            // Each tag writes itself; load() reads them back with PurchaseTag.deserialize.
            ptOut.writeInt(mPendingPurchaseTags.size());
            for(PurchaseTag purchaseTag : mPendingPurchaseTags) {
                purchaseTag.serialize(ptOut);
            }

            setBin(PENDING_PURCHASE_TAG_SET_ID, ptBaos.toByteArray());

            return super.save();
        } catch(Throwable t) {
            return false;
        }
    }

    /**
     * Unconfirmed purchases, subscriptions and print subscriptions, in that order; session items
     * are not included.
     */
    public synchronized Vector<Item> getUnsyncedItems() {
        Vector<Item> list = new Vector<Item>();
        Iterator<DocItem> i1 = mSingleDocs.values().iterator();
        while(i1.hasNext()) {
            Item item = i1.next();
            if(!item.isSynchronized()) {
                list.add(item);
            }
        }
        Iterator<AboItem> i2 = mAbos.iterator();
        while(i2.hasNext()) {
            Item item = i2.next();
            if(!item.isSynchronized()) {
                list.add(item);
            }
        }
        Iterator<PrintAboItem> i3 = mPrintAbos.iterator();
        while(i3.hasNext()) {
            Item item = i3.next();
            if(!item.isSynchronized()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Matches an exact start date and a case-insensitive product id, searching subscriptions
     * before single purchases.
     */
    public synchronized Item getItem(String productId, Date startDate) {
        Iterator<AboItem> i2 = mAbos.iterator();
        while(i2.hasNext()) {
            AboItem item = i2.next();
            if(item.getStartDate().equals(startDate)
                    && item.getProductId().equalsIgnoreCase(productId)) {
                return item;
            }
        }
        Iterator<DocItem> iter = mSingleDocs.values().iterator();
        while(iter.hasNext()) {
            DocItem item = iter.next();
            if(item.getStartDate().equals(startDate)
                    && item.getProductId().equalsIgnoreCase(productId)) {
                return item;
            }
        }
        return null;
    }

    public synchronized Item getItemByTransactionId(String transactionId) {
        Iterator<AboItem> i2 = mAbos.iterator();
        while(i2.hasNext()) {
            AboItem item = i2.next();
            if(item.getTransactionId().equals(transactionId)) {
                return item;
            }
        }
        Iterator<DocItem> iter = mSingleDocs.values().iterator();
        while(iter.hasNext()) {
            DocItem item = iter.next();
            if(item.getTransactionId().equals(transactionId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * With containedInGroup, keeps only purchases whose issue is in the given group or in the
     * archive model. A non-null cmp sorts the result, for example DOC_ITEM_DATE_CMP_DESC for
     * newest first.
     */
    public synchronized List<DocItem> getPurchasedDocs(PdfGroup group, boolean containedInGroup, Comparator<DocItem> cmp) {
        Vector<DocItem> list = new Vector<>();
        list.addAll(mSingleDocs.values());
        ArchiveModel archive = App.get().archive();
        if(containedInGroup) {
            Iterator<DocItem> iter = list.iterator();
            while (iter.hasNext()) {
                DocItem item = iter.next();
                PdfDocument doc = group.getDocumentById(item.getIssueId());
                if (doc == null && !archive.hasDocumentById(item.getIssueId())) {
                    iter.remove();
                }
            }
        }
        if(cmp != null) {
            Collections.sort(list, cmp);
        }
        return list;
    }

    /**
     * Loads once per instance. The non-null map marks that loading has happened, whether or not
     * load() succeeded.
     */
    public synchronized void loadData() {
        if(mSingleDocs == null) {
            mSingleDocs = new HashMap<>();
            load();
        }
    }

    @Override
    public synchronized boolean load() {
        mSingleDocs.clear();
        if(!super.load()) {
            // migrate old abomodel data
            if(!loadFrom(DataMigration20160914.get().loadOldAboModelCryptedStorage())) {
                return false;
            }
        }
        try {
            // Local grants have their own try, so damaged data there does not stop the purchases
            // from loading.
            byte[] ldBin = getBin(LOCAL_DOC_ACCESS_SET_ID);
            if(ldBin != null) {
                DataInputStream sdIn = new DataInputStream(new ByteArrayInputStream(ldBin));
                int size = sdIn.readInt();
                for(int a=0; a<size; a++) {
                    int docId = sdIn.readInt();
                    mLocalSingleDocs.add(docId);
                }
            }
        } catch(Throwable t) {}
        try {
            byte[] sdBin = getBin(SINGLE_PURCHASE_SET_ID);
            if(sdBin != null) {
                DataInputStream sdIn = new DataInputStream(new ByteArrayInputStream(sdBin));
                int size = sdIn.readInt();
                for(int a=0; a<size; a++) {
                    DocItem item = new DocItem(sdIn);
                    // Entries are keyed by the stored issue id, so of two stored items with the
                    // same id only the later one remains.
                    mSingleDocs.put(item.issueId, item);
                    mProducts.add(item.mProductId);
                }
            }

            byte[] aboBin = getBin(ABO_SET_ID);
            if(aboBin != null) {
                DataInputStream aboIn = new DataInputStream(new ByteArrayInputStream(aboBin));
                int size = aboIn.readInt();
                for(int a=0; a<size; a++) {
                    AboItem item = new AboItem(aboIn);
                    mAbos.add(item);
                    mProducts.add(item.mProductId);
                }
            }

            byte[] piBin = getBin(PRINTABO_SET_ID);
            if(piBin != null) {
                DataInputStream piIn = new DataInputStream(new ByteArrayInputStream(piBin));
                int size = piIn.readInt();
                for(int a=0; a<size; a++) {
                    PrintAboItem item = new PrintAboItem(piIn);
                    mPrintAbos.add(item);
                    mProducts.add(item.mProductId);
                }
            }

            byte[] ptBin = getBin(PENDING_PURCHASE_TAG_SET_ID);
            if(ptBin != null) {
                DataInputStream ptIn = new DataInputStream(new ByteArrayInputStream(ptBin));
                int size = ptIn.readInt();
                // Each tag is read in its own try, so a tag that fails does not end loading of the
                // rest.
                for(int a=0; a<size; a++) {
                    try {
                        PurchaseTag tag = PurchaseTag.deserialize(ptIn);
                        mPendingPurchaseTags.add(tag);
                    } catch(Throwable t) {}
                }
            }

            return true;
        } catch(Throwable t) {
            return false;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public synchronized List<PrintAboItem> getPrintAbos() { return mPrintAbos; }

    public List<PurchaseTag> getPendingPurchaseTags() { return mPendingPurchaseTags; }

    /**
     * Tags are matched with indexOf, so PurchaseTag equality decides whether this is an update.
     * For an existing tag, the result of updateFromPurchaseTag decides whether anything is stored
     * and saved.
     */
    public synchronized boolean addPending(PurchaseTag iaptag) {
        int i = mPendingPurchaseTags.indexOf(iaptag);
        if(i >= 0) {
            PurchaseTag tag = mPendingPurchaseTags.get(i);
            if(tag.updateFromPurchaseTag(iaptag)) {
                mPendingPurchaseTags.add(iaptag);
                save();
                return true;
            } else return false;
        } else {
            mPendingPurchaseTags.add(iaptag);
            save();
            return true;
        }
    }

    /**
     * Removes one equal tag and saves; returns false when none was pending.
     */
    public synchronized boolean removePending(PurchaseTag purchaseTag) {
        if(mPendingPurchaseTags.contains(purchaseTag)) {
            mPendingPurchaseTags.remove(purchaseTag);
            save();
            return true;
        } else return false;
    }
}
