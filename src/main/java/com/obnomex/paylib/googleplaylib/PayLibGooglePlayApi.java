/*
 * Connects to Google Play Billing and runs the PayLib purchase, restore, consume and
 * product-loading operations on top of it. The constructor starts the billing connection, and each
 * background task first waits up to two seconds for the client to be ready. Only one purchase runs
 * at a time, held in a PurchaseOp: PurchaseTask launches the billing flow, Google Play answers
 * through onPurchasesUpdated, and handlePurchase checks the signature against the stored public
 * key, records the purchase and its tag, acknowledges it and ends the op, which reports to the
 * listener on the main thread. RestoreTask queries owned in-app and subscription purchases,
 * matches them with pending tags of the abo model and replaces the shared mPurchases and
 * mPurchaseTags maps, which later purchases read. Results are also broadcast as EV events.
 */
package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.google.util.Base64;
import com.obnomex.paylib.google.util.Base64DecoderException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements PurchasesUpdatedListener so the client built in connect delivers purchase results
 * here. It also implements the consume and acknowledge listener interfaces so this instance can be
 * passed as the callback for those calls; the class's own handlers for them do not inspect the
 * result.
 */
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    // =======================
    // ERROR CONSTANTS
    // =======================
    //A Variable containing the Error message to be fired on EV that either connection to Billing Client failed or that we werent be able to connect to Google Billing
    public static final String NO_SERVICE_ERROR = "PayLibGoogleApi5->no Play service to bind!";
    /**
     * Static calendar shared by every normalizeToDayStart call and reused on each call.
     * Calendar.getInstance gives it the device's default time zone and locale.
     */
    private static Calendar normalizerCalendar = Calendar.getInstance();

    // =======================
    // CORE FIELDS
    // =======================

    /**
     * Google Play Billing Client
     */
    private BillingClient mBillingClient;

    // =======================
    // FEATURE SUPPORT
    // =======================

    /**
     * Whether billing is supported
     */
    protected boolean mBillingSupported = false;

    /**
     * Whether subscriptions are supported on this device
     */
    protected boolean mSubscriptionSupported = false;

    // =======================
    // CRYPTO / SECURITY
    // =======================

    /**
     * Base64 encoded Google Play public key used to verify purchase signatures
     */
    protected String mBase64PublicKey;


    // =======================
    // TASK MANAGEMENT
    // =======================

    /**
     * Map of google sku => purchase for current restored items
     */
    protected HashMap<String, Purchase> mPurchases;

    /**
     * Map of google sku => purchase tag for current restored items
     */
    protected HashMap<String, PurchaseTag> mPurchaseTags;

    /**
     * Current async purchase operation
     */
    protected PurchaseOp mCurrPurchaseOp = null;

    /**
     * Current restore task, or null
     */
    protected RestoreTask mCurrRestore;

    /**
     * List of current consume tasks
     */
    protected List<ConsumeTask> mConsumeTasks = new ArrayList<>();

    /**
     * List of currently running item-fetch tasks
     */
    protected List<LoadItemTask> mCurrLoadTasks = new ArrayList<>();

    // =======================
    // THREADING
    // =======================

    /**
     * Executor for consume, restore and load tasks
     */
    Executor executor = Executors.newSingleThreadExecutor();


    /**
     * Bound to the main looper, so listener callbacks raised on executor or billing threads can be
     * posted to the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // =======================
    // PURCHASE / CONSUME
    // =======================

    @Override
    public boolean consumePurchases(List<PurchaseTag> tags) {
        // A null or empty list starts no task, and the caller gets false.
        if (tags == null || tags.size() == 0)
            return false;
        // The task stays in mConsumeTasks until every tag has answered; ConsumeTask removes itself
        // from the list.
        ConsumeTask task = new ConsumeTask(tags);
        mConsumeTasks.add(task);
        // The executor has a single thread, so this task queues behind any restore or item load
        // that is already running.
        task.executeOnExecutor(executor);
        return true;
    }

    @Override
    public String purchaseItem(Activity caller, PayLibPurchaseListener listener, SkuItem item, Object tag) {
        // The tag must be a PurchaseTag because PurchaseTask and handlePurchase cast it. For any
        // other tag no purchase starts and null is returned.
        if (item == null || !(tag instanceof PurchaseTag))
            return null;
        // The constructor claims the single purchase slot through startAsyncPurchaseOp. If another
        // purchase is running, the task's op is null and its doInBackground returns false at once.
        PurchaseTask task = new PurchaseTask(caller, listener, item, (PurchaseTag) tag);
        // Runs on the P4P executor, not on this class's single-thread executor.
        task.executeOnP4PExecutor();
        // The request id is the op's creation time in milliseconds as a string. It is null when
        // the purchase slot was already taken.
        return task.getRequestId();
    }

    @Override
    public boolean consumePurchases(Set<String> skuProducts) {
        // Uses the same mCurrRestore slot as restoreManagedItems, so only one restore or sku
        // consume runs at a time.
        if (mCurrRestore != null)
            return false; // do not consume if another restore or consume is running!
        // Restore with no listener and no tag. Through setConsume, the response listeners consume
        // owned purchases whose sku is in the set instead of restoring them.
        mCurrRestore = new RestoreTask(null, null);
        mCurrRestore.setConsume(skuProducts);
        // RestoreTask.onPostExecute clears mCurrRestore again when the task finishes.
        mCurrRestore.executeOnExecutor(executor);
        return true;
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object tag) {
        // Always throws, because launching the Google Play billing flow needs an Activity.
        throw new IllegalStateException("For GooglePlayBilling library You must use purchaseItem( Activity caller, PayLibPurchaseListener listener, SkuItem item, Object tag )");
    }


    /**
     * Keeps the base64 public key that verifyPurchase uses for every signature check, then starts
     * the connection at once. Both support flags stay false until onBillingSetupFinished reports
     * success.
     */
    public PayLibGooglePlayApi(Context ctx, String playLicense) {
        super(ctx);

        // set google play license
        this.mBase64PublicKey = playLicense;
        connect();
    }

    /**
     * Requires a non-empty first sku, purchase token and signature. Only the first entry of
     * getSkus is read, as everywhere else in this class.
     */
    private static boolean isPurchaseValid(@NonNull Purchase purchase) {
        return !TextUtils.isEmpty(purchase.getSkus().get(0))
                && !TextUtils.isEmpty(purchase.getPurchaseToken())
                && !TextUtils.isEmpty(purchase.getSignature());
    }

    // =======================
    // GOOGLE BILLING CALLBACKS
    // =======================

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {

    }

    /**
     * Shared callback for the acknowledgements started by handlePurchase and RestoreTask.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

    }

    /**
     * Resolves the current purchase op from one purchase that onPurchasesUpdated delivers.
     * Purchases that arrive while no op is active are ignored. A purchase for another sku returns
     * early and leaves the op open for a matching purchase later in the same list.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase == null) {
            return;
        }

        try {
            // The purchase's original JSON is the signed data that the signature is checked
            // against.
            String purchaseSignature = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            //Checks if we were in a PurchaseOp and that null isnt the value of CurrPurchaseOp (in anticipation of any internal change)
            if (mCurrPurchaseOp != null) {
                String storeSKu = mCurrPurchaseOp.item.getStoreSku();
                // Reduces the Google sku to its base sku and, when a mapping exists, to the
                // platform sku. This lets the op's store sku match either the raw Google sku or
                // its mapped form.
                String purchaseSku = getGoogleSubscriptionBaseSku(purchase.getSkus().get(0));
                if (PayLib.getSkuMapping() != null)
                    purchaseSku = PayLib.getSkuMapping().mapToPlatformSku(purchaseSku);

                // The purchase is skipped only when both comparisons fail.
                if (!storeSKu.equals(purchase.getSkus().get(0)) && !storeSKu.equals(purchaseSku)) {
                    return;
                }

                // 1 == purchased
                if (purchase.getPurchaseState() == 1 && verifyPurchase(mBase64PublicKey, purchaseSignature, signature)) {
                    // remember the purchase
                    synchronized (mPurchases) {
                        // mPurchases is keyed by the raw Google sku. PurchaseTask later looks up
                        // consumable tokens in this map by the item's store sku.
                        mPurchases.put(purchase.getSkus().get(0), purchase);
                    }

                    final Object data_tag = mCurrPurchaseOp.tag;
                    PurchaseTag dataTag = null;
                    // Only a PurchaseTag is updated, stored as pending in the abo model and
                    // acknowledged. For any other tag, dataTag stays null and the success event
                    // carries null.
                    if (data_tag instanceof PurchaseTag) {
                        dataTag = (PurchaseTag) data_tag;
                        dataTag.updateFromPurchase(purchase);
                        // Registering the tag as pending lets a later restore match it even if
                        // delivery is interrupted.
                        addPendingPurchaseTag(dataTag);

                        synchronized (mPurchaseTags) {
                            mPurchaseTags.put(purchase.getSkus().get(0), dataTag);
                        }

                        // An unacknowledged purchase is acknowledged here, and the answer goes to
                        // onAcknowledgePurchaseResponse.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                        }
                    }

                    // The listener gets its result before the event is posted. endAsyncPurchaseOp
                    // clears mCurrPurchaseOp, so any further purchases in the same list are
                    // ignored.
                    endAsyncPurchaseOp(mCurrPurchaseOp.item, true, purchase.getOrderId(), purchase.getPurchaseToken());

                    // Posted 500 ms later, so it arrives after the listener callback.
                    EV.postDelayed("evPayLibPurchaseSuccess", dataTag, 500);
                } else //purchase failed
                {
                    // The event reads the tag before endAsyncPurchaseOp clears the op.
                    EV.postDelayed("evPayLibPurchaseFailed", mCurrPurchaseOp.tag, 500);
                    endAsyncPurchaseOp(mCurrPurchaseOp.item, false, purchase.getOrderId(), purchase.getPurchaseToken());

                }

            }
        } catch (Throwable t) {

        }

    }


    /**
     * Called by the billing client after a launched billing flow. An OK response with a list
     * passes each purchase to handlePurchase. Any other response ends the current op as failed.
     * With ITEM_ALREADY_OWNED on a consumable, it first tries to consume the owned purchase.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purches) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purches != null) {
            for (Purchase purchase : purches) {
                handlePurchase(purchase);
            }
        } else {
            // For an already-owned consumable, consuming the owned purchase lets the item be
            // bought again on the next attempt.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && mCurrPurchaseOp != null) {
                // item already owned: find the purchase token for this SKU item to consume it
                // only consumable items are consumed here
                if (mCurrPurchaseOp.item != null && mCurrPurchaseOp.item.getStoreSku() != null) {
                    if (mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                        String sku = mCurrPurchaseOp.item.getStoreSku();
                        boolean consumePerformed = false;
                        // The purchase list may be null in this branch. Then no direct consume
                        // happens, and the restore-based consume below runs.
                        if (purches != null) {
                            for (Purchase purchase : purches) {
                                String purchaseSku = getGoogleSubscriptionBaseSku(purchase.getSkus().get(0));
                                if (PayLib.getSkuMapping() != null) {
                                    purchaseSku = PayLib.getSkuMapping().mapToPlatformSku(purchaseSku);
                                }
                                // Uses the same test as handlePurchase: the raw Google sku or the
                                // mapped base sku must equal the item's store sku.
                                if (sku.equals(purchase.getSkus().get(0)) || sku.equals(purchaseSku)) {
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();

                                    // The answer goes to this class's onConsumeResponse.
                                    mBillingClient.consumeAsync(consumeParams, this);
                                    consumePerformed = true;
                                }
                            }
                        }
                        if (!consumePerformed) {
                            // no matching purchase given: restore and consume this sku
                            Set<String> consumeProducts = new HashSet<String>();

                            consumeProducts.add(sku);
                            // Runs a RestoreTask with this sku as its consume set. If a restore is
                            // already running, consumePurchases returns false and nothing is
                            // queued.
                            consumePurchases(consumeProducts);
                        }
                    }
                }
            }
            // Reached for every non-OK response, and for OK with a null list. The pending tag is
            // removed and the failure event is posted at once, without delay. Then the listener
            // gets false.
            if (mCurrPurchaseOp != null) {
                removePendingPurchaseTag(mCurrPurchaseOp.tag);
                EV.post("evPayLibPurchaseFailed", mCurrPurchaseOp.tag);
                endAsyncPurchaseOp(mCurrPurchaseOp.item, false, null, null);
            }
        }

    }


    // =======================
    // RESTORE FLOW
    // =======================
    @Override
    public boolean restoreManagedItems(PayLibRestoreListener listener, Object tag) {
        // Returns false without starting anything while a restore or sku consume holds
        // mCurrRestore.
        if (mCurrRestore != null)
            return false; // do not restore if already running!
        mCurrRestore = new RestoreTask(listener, tag);
        mCurrRestore.executeOnExecutor(executor);
        return true;
    }

    /**
     * Does nothing when no abo model exists or when the tag is not a PurchaseTag.
     */
    protected void addPendingPurchaseTag(Object tag) {

        if (App.get().abo() == null)
            return;
        if (!(tag instanceof PurchaseTag))
            return;
        App.get().abo().addPending((PurchaseTag) tag);
    }

    /**
     * Replaces the whole tag map with a restore's result instead of merging into it. Null keeps
     * the previous map.
     */
    protected void setRestoredPurchaseTags(HashMap<String, PurchaseTag> retrivedPurchases) {
        if (retrivedPurchases != null)
            mPurchaseTags = retrivedPurchases;
    }

    /**
     * Same replace-not-merge rule for the purchase map. Null keeps the previous map.
     */
    protected void setRestoredPurchaseTokens(HashMap<String, Purchase> retrivedPurchases) {
        if (retrivedPurchases != null)
            mPurchases = retrivedPurchases;
    }


    /**
     * Synchronized, and returns early when a client already exists, so repeated calls from
     * PayLibTask.onPreExecute build only one client. enablePendingPurchases lets pending-state
     * purchases be delivered. handlePurchase treats them as failed because their state is not 1.
     */
    protected synchronized void connect() {
        if (mBillingClient != null) return;
        mBillingClient = BillingClient.newBuilder(mCtx)
                .setListener(this).enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the client stays assigned, so connect returns early for it.
                EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both flags are reset first, so a setup that is not OK leaves billing and
                // subscriptions marked unsupported.
                mSubscriptionSupported = false;
                mBillingSupported = false;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    mBillingSupported = true;
                    // Subscription support is queried only after billing setup itself answered OK.
                    if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        mSubscriptionSupported = true;
                    }

                }
            }
        });
    }

    @Override
    public synchronized void shutdown() {
        // Clearing mBillingClient lets the next connect, for example from a task's onPreExecute,
        // build a fresh client. The init-failed event tells listeners that billing is unavailable.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
            EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
        }
    }

    /**
     * Returns the given date with the time of day set to 00:00:00.000
     */
    public static Date normalizeToDayStart(Date date) {

        // Works on the shared static calendar and returns a new Date from getTime. For example,
        // 14:35:20.500 becomes 00:00:00.000 of the same day in the calendar's time zone.
        normalizerCalendar.setTime(date);
        normalizerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        normalizerCalendar.set(Calendar.MINUTE, 0);
        normalizerCalendar.set(Calendar.SECOND, 0);
        normalizerCalendar.set(Calendar.MILLISECOND, 0);
        return normalizerCalendar.getTime();
    }

    // =======================
    // INTERNAL HELPERS
    // =======================
    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Starts a new async purchase operation, or returns null if one is already running
     */
    protected synchronized PurchaseOp startAsyncPurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag) {
        // At most one purchase op exists at a time. While one is active, a new request gets null.
        if (mCurrPurchaseOp != null)
            return null;
        mCurrPurchaseOp = new PurchaseOp(listener, item, tag);
        return mCurrPurchaseOp;
    }

    /**
     * Ends current async purchase operation and emits result
     */
    protected synchronized void endAsyncPurchaseOp(final SkuItem item, final boolean success, String transactionId, String googlePlayToken) {
        // Writes the transaction id and token into the op's item, then calls the listener. It
        // calls it directly on the main thread, or posts it through uiHandler from any other
        // thread. mCurrPurchaseOp is cleared after the try block, even when the listener throws,
        // which frees the slot for the next purchase.
        try {
            if (mCurrPurchaseOp != null) {
                // On failure both values are null, which also clears any ids the item held before.
                mCurrPurchaseOp.item.setTransactionId(transactionId);
                mCurrPurchaseOp.item.setGooglePlayToken(googlePlayToken);
                if (mCurrPurchaseOp.listener != null) {
                    if (isOnMainThread()) {
                        mCurrPurchaseOp.listener.payLibPurchaseResult(mCurrPurchaseOp.requestId, mCurrPurchaseOp.item, success, mCurrPurchaseOp.tag);
                    } else {
                        // the current op is cleared below, so keep a reference for the posted callback
                        final PurchaseOp purchaseOp = mCurrPurchaseOp;
                        uiHandler.post((new Runnable() {
                            @Override
                            public void run() {
                                purchaseOp.listener.payLibPurchaseResult(purchaseOp.requestId, purchaseOp.item, success, purchaseOp.tag);
                            }
                        }));
                    }
                }
            }
        } catch (Throwable t) {
        }
        mCurrPurchaseOp = null;
    }

    /**
     * Generates Google public key from license string
     */
    protected PublicKey generatePublicKey(String encodedPublicKey) {
        // Decodes the base64 key and builds an X.509-encoded public key with the algorithm
        // configured in P4PConsts. A missing algorithm becomes a RuntimeException, and bad key
        // bytes or bad base64 become an IllegalArgumentException. verifyPurchase catches both.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(P4PConsts.get.GPIAB3_KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies the signature of the signed data with the given public key
     */
    protected boolean verify(PublicKey publicKey, String signedData, String signature) {
        // The signed string is fed in as bytes in the platform default charset. Any algorithm,
        // key, signature or base64 error returns false instead of throwing.
        boolean verified;
        try {
            Signature sig = Signature.getInstance(P4PConsts.get.GPIAB3_SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            verified = sig.verify(Base64.decode(signature));
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | Base64DecoderException e) {
            return false;
        }
        return verified;
    }

    /**
     * Verifies the signature a second time, resolving the signature classes and methods via reflection
     */
    protected boolean verify2(byte[] signedData, Object publicKey, byte[] signatureBytes) {
        // Repeats the check of verify, but takes the signature class, its factory method and its
        // methods by names from P4PConsts and invokes them reflectively. Any throwable, including
        // a failed lookup, returns false. True results only when the verify call returned
        // something other than Boolean.FALSE.
        boolean failed;
        try {
            Class<?> signatureClass = Class.forName(P4PConsts.get.GPIAB3_SIGNATURE_CLASS);
            Class<?> publicKeyClass = Class.forName(P4PConsts.get.GPIAB3_PUBLICKEY_CLASS);
            Object sig = signatureClass.getDeclaredMethod(P4PConsts.get.GPIAB3_GETINSTANCE_METHOD, String.class)
                    .invoke(this, P4PConsts.get.GPIAB3_SIGNATURE_ALGORITHM);
            // The methods are resolved on the runtime class of the instance the factory returned,
            // with parameter types also named in P4PConsts.
            Method initVerifyMethod = sig.getClass().getMethod(P4PConsts.get.GPIAB3_INITVERIFY_METHOD, publicKeyClass);
            Method updateMethod = sig.getClass().getMethod(P4PConsts.get.GPIAB3_UPDATE_METHOD, Class.forName(P4PConsts.get.GPIAB3_BYTEARRAY_TYPE));
            Method verifyMethod = sig.getClass().getMethod(P4PConsts.get.GPIAB3_VERIFY_METHOD, Class.forName(P4PConsts.get.GPIAB3_BYTEARRAY_TYPE));
            initVerifyMethod.invoke(sig, publicKey);
            // Wrapping the byte array in an Object array passes it as the single argument of the
            // call.
            updateMethod.invoke(sig, new Object[]{signedData});
            failed = verifyMethod.invoke(sig, new Object[]{signatureBytes}).equals(Boolean.FALSE);
        } catch (Throwable t) {
            return false;
        }
        return !failed;
    }

    /**
     * Verifies purchase data against its signature with the given base64 public key
     */
    protected boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // The purchase counts as verified only when both verify and verify2 succeed. Null data, an
        // empty signature or any exception give false. The public key is rebuilt from base64 on
        // every call.
        boolean verified = false;
        if (signedData == null)
            return false;
        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey key = generatePublicKey(base64PublicKey);
                if (verify(key, signedData, signature) && verify2(signedData.getBytes(), key, Base64.decode(signature)))
                    verified = true;
            }
        } catch (Throwable t) {
        }
        return verified;
    }

    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> productIds, String fileName) {
        // The task is registered in mCurrLoadTasks before it starts. It removes itself in
        // onTaskFinished once every query it started has answered.
        P4PSimpleAsyncTask task = new LoadItemTask(listener, productIds);
        synchronized (mCurrLoadTasks) {
            mCurrLoadTasks.add((LoadItemTask) task);
        }
        task.executeOnExecutor(executor);
    }

    // =======================
    // ASYNC TASK CLASSES
    // =======================

    //Basic class containing data to manage a purchase op
    protected class PurchaseOp {
        /**
         * Request id given back to the caller and passed to the listener with the result.
         */
        String requestId;
        String billingType;
        SkuItem item;
        Object tag;
        PayLibPurchaseListener listener;

        protected PurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag) {
            requestId = System.currentTimeMillis() + "";
            this.listener = listener;
            this.item = item;
            this.tag = tag;
            // SUBS for subscription items and INAPP for every other item type.
            billingType = (item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        }
    }

    //Base task that waits for the billing client to become ready

    protected abstract class PayLibTask extends P4PSimpleAsyncTask {
        /**
         * Returns true at once when the client is ready. Otherwise it polls every 50 ms for at
         * most 2000 ms, that is 40 waits, and then gives false. The wait on the task's own monitor
         * only acts as a timed sleep; no code here notifies it.
         */
        @Override
        protected Boolean doInBackground() {


            if (mBillingClient.isReady())
                return true;

            // wait up to 2 seconds for the billing client
            long timeoutMS = 2000;
            while (timeoutMS > 0) {
                try {
                    synchronized (this) {
                        wait(50);
                    }
                } catch (Throwable t) {
                }
                timeoutMS -= 50;
                if (mBillingClient.isReady())
                    return true;

            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // Rebuilds the client after shutdown cleared it, before doInBackground reads
            // mBillingClient.
            if (mBillingClient == null)
                connect();
        }
    }

    //Asynchronous task for requesting a purchase
    protected class PurchaseTask extends PayLibTask {

        private Activity caller = null;
        private PurchaseOp purchaseOp = null;


        private BillingFlowParams purchaseParams;

        /**
         * The purchase slot is claimed when the task is built, not when it runs. The item's
         * original store product id is set even when the slot was taken.
         */
        public PurchaseTask(@NonNull Activity caller, @Nullable PayLibPurchaseListener listener, @NonNull SkuItem item, @NonNull PurchaseTag tag) {
            this.caller = caller;
            this.purchaseOp = startAsyncPurchaseOp(listener, item, tag);

            // if item is subscription we want to add the version number on the end to the original sku.
            String origSku = item.getStoreSku();
            if (item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
                // Subscriptions keep their versioned sku, the same form LoadItemTask uses in its
                // query.
                origSku = getGoogleSubscriptionVersionedSku(origSku);
            }
            item.setOriginalStoreProductId(origSku);
        }

        /**
         * With a token, it consumes first and relaunches the flow only after a successful consume.
         * With null, it launches directly. Any non-OK answer ends the op through onPurchaseFailed.
         * The launch reuses purchaseParams built in doInBackground.
         */
        private void consumeAndPurchase(String purchaseToken) {

            if (purchaseToken != null) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {

                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Runs inside the consume callback, so the launch uses the caller
                            // activity held by this task.
                            BillingResult paramsResult = mBillingClient.launchBillingFlow(caller, purchaseParams);
                            if (paramsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // store the purchase op...
                                addPendingPurchaseTag(purchaseOp.tag);
                            } else {
                                onPurchaseFailed();
                            }
                        } else {
                            onPurchaseFailed();
                        }
                    }
                });

            } else {
                BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // store the purchase op...
                    addPendingPurchaseTag(purchaseOp.tag);
                } else {
                    onPurchaseFailed();
                }
            }

        }

        /**
         * Posts the failure event with a 500 ms delay and ends the op. Unlike onPurchasesUpdated,
         * it does not remove the pending tag.
         */
        private void onPurchaseFailed() {
            if (purchaseOp != null) {
                EV.postDelayed("evPayLibPurchaseFailed", purchaseOp.tag, 500);
                endAsyncPurchaseOp(purchaseOp.item, false, null, null);
            }

        }

        /**
         * Set only in the already-owned path, and only for consumables whose purchase is present
         * in mPurchases.
         */
        private String gpTokenToConsume;

        /**
         * The purchase passes these checks in order: an op exists, the client is ready, billing is
         * supported, subscriptions are supported if needed, and the item carries SkuDetails. Then
         * the flow is launched. ITEM_ALREADY_OWNED is then resolved from restored tags and the abo
         * model.
         */
        @Override
        protected Boolean doInBackground() {


            if (purchaseOp == null)
                return false;

            // make sure we are connected to google
            if (!super.doInBackground())
                return false;

            if (!mBillingSupported) {
                // no billing supported no purchase possible!
                return false;
            }

            if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION && !mSubscriptionSupported)
                return false;


            // Only items loaded through loadItemData carry the SkuDetails that LoadItemTask
            // attached with setObject. Any other item is rejected here.
            if (purchaseOp.item.getObject() == null || !(purchaseOp.item.getObject() instanceof SkuDetails))
                return false;


            // launch purchase on google play
            purchaseParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails((SkuDetails) purchaseOp.item.getObject())
                            .build();


            // OK only means the flow was shown. The outcome arrives later in onPurchasesUpdated.
            BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // store the purchase op...
                addPendingPurchaseTag(purchaseOp.tag);
                return true;
            }

            // if item already owned, then
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                PurchaseTag tag = null;

                // Tags come from the last restore and are keyed by Google sku.
                if (mPurchaseTags != null)
                    tag = mPurchaseTags.get(purchaseOp.item.getStoreSku());
                try {
                    // tag not known yet: run a restore and look again
                    if (tag == null) {
                        // Runs a restore synchronously on this thread, without going through
                        // mCurrRestore. Its performRestore replaces the shared maps, so the lookup
                        // right after sees the fresh results.
                        RestoreTask rt = new RestoreTask(null, null);
                        if (rt.performRestore() == true) {
                            if (mPurchaseTags != null)
                                tag = mPurchaseTags.get(purchaseOp.item.getStoreSku());
                        }
                    }


                    // A consumable that is owned and known in mPurchases supplies the token to
                    // consume before buying again.
                    if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                        if (mPurchases != null && mPurchases.containsKey(purchaseOp.item.getStoreSku()))
                            gpTokenToConsume = mPurchases.get(purchaseOp.item.getStoreSku()).getPurchaseToken();

                    }
                    // Without a known tag, only a consumable with a token can be recovered, by
                    // consuming it and buying again. Every other case fails.
                    if (tag == null) {
                        if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE && gpTokenToConsume != null) {

                            consumeAndPurchase(gpTokenToConsume);
                            return true;
                        } else {
                            onPurchaseFailed();
                            return false;
                        }
                    } else {
                        // Looks up the abo item first by transaction id, then by product id and
                        // document date.
                        AboModel aboModel = App.get().abo();
                        AboModel.Item item = aboModel.getItemByTransactionId(tag.getTransactionId());
                        if (item == null)
                            item = aboModel.getItem(tag.getPayloadP4PProductId(), tag.getDocDate());
                        if (item == null) {
                            // no abo item yet: finalize the purchase if product and document are known
                            AboProduct product = tag.getAboProduct();
                            PdfDocument doc = tag.getDoc();
                            // Finalization runs only when both product and document are present,
                            // and it fails the purchase if it returns false. When either is null,
                            // nothing is finalized and the code continues below.
                            if (product != null && doc != null && !App.get().finalizePurchaseSuccess(tag, tag.getTransactionId(), false)) {
                                onPurchaseFailed();
                                return false;


                            }
                        } else if (!item.isSynchronized()) {
                            // An abo item not yet synchronized is synced and the model saved. A
                            // failed sync fails the purchase.
                            if (!App.get().runP2PSync(item))
                            {
                                onPurchaseFailed();
                                return false;

                            }
                            App.get().abo().save();
                        }

                        // For a non-entitled item whose owned tag is a different purchase item,
                        // the purchase is consumed and bought again. If gpTokenToConsume is null,
                        // for example for a subscription, consumeAndPurchase launches the flow
                        // without consuming.
                        if (purchaseOp.item.getItemType() != SkuItem.SkuItemType.ENTITLED && !(((PurchaseTag) purchaseOp.tag).isSamePurchaseItem(tag))) {
                            // a different purchase item: consume the owned purchase and buy again
                            consumeAndPurchase(gpTokenToConsume);
                            return true;
                        } else {
                            // item is already delivered and in sync with the server state, we can finish here
                            endAsyncPurchaseOp(purchaseOp.item, true, tag.getTransactionId(), tag.getGooglePlayToken());
                            return true;
                        }

                    }


                } catch (Throwable th) {

                }
            }
            // Reached for any other launch response code, and after an exception in the
            // already-owned path.
            onPurchaseFailed();
            return true;
        }

        /**
         * Null when the purchase slot was already taken when this task was built.
         */
        public String getRequestId() {
            if (purchaseOp != null)
                return purchaseOp.requestId;
            return null;
        }

    }


    //Asynchronous task for requesting a list of products data

    protected class LoadItemTask extends PayLibTask {
        private PayLibItemDataListener mListener;
        /**
         * Filled by both sku-details callbacks while synchronizing on the list itself. The same
         * list instance is handed to the listener.
         */
        private List<SkuItem> mResults = new ArrayList<SkuItem>();
        /**
         * Each flag is set before its query starts and cleared in its callback. onTaskFinished
         * delivers only when both are false.
         */
        private boolean subscriptionPending;
        private boolean inappPending;

        /**
         * Turns each SkuDetails into a SkuItem under its platform sku. Type SUBS becomes
         * SUBSCRIPTION and any other type ENTITLED, so this path never yields CONSUMABLE. An error
         * or a null list adds nothing, but the query still counts as finished.
         */
        private SkuDetailsResponseListener mInappListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                synchronized (mResults) {
                    if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails details : list) {
                            String sku = details.getSku();
                            String originalPrice = details.getPrice();
                            String title = details.getTitle();
                            String desc = details.getDescription();
                            String type = details.getType();
                            SkuItem item = new SkuItem((PayLib.getSkuMapping() != null)
                                    ? PayLib.getSkuMapping().mapToPlatformSku(sku) : sku, type.equals(BillingClient.SkuType.SUBS)?SkuItem.SkuItemType.SUBSCRIPTION:SkuItem.SkuItemType.ENTITLED, false);
                            item.setObject(details);
                            item.setTitle(title);
                            item.setDescription(desc);
                            // The price comes from micros. For example, 1990000 micros / 1000000.0
                            // = 1.99.
                            double price = ((double) details.getPriceAmountMicros()) / 1000000.0D;
                            item.setPriceParsed(originalPrice, details.getPriceCurrencyCode(), price);
                            mResults.add(item);
                        }
                    }
                }

                inappPending = false;
                onTaskFinished();
            }
        };

        /**
         * Same conversion for the subscription query, except the Google sku is reduced to its base
         * sku before mapping, so results use the unversioned platform sku.
         */
        private SkuDetailsResponseListener mSubsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                synchronized (mResults) {
                    if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails details : list) {
                            String sku = details.getSku();
                            // strip the version from the subscription sku
                            sku = getGoogleSubscriptionBaseSku(sku);
                            String originalPrice = details.getPrice();
                            String title = details.getTitle();
                            String desc = details.getDescription();
                            String type = details.getType();
                            SkuItem item = new SkuItem((PayLib.getSkuMapping() != null)
                                    ? PayLib.getSkuMapping().mapToPlatformSku(sku) : sku, type.equals(BillingClient.SkuType.SUBS)?SkuItem.SkuItemType.SUBSCRIPTION:SkuItem.SkuItemType.ENTITLED, false);
                            item.setObject(details);
                            item.setTitle(title);
                            item.setDescription(desc);
                            double price = ((double) details.getPriceAmountMicros()) / 1000000.0D;
                            item.setPriceParsed(originalPrice, details.getPriceCurrencyCode(), price);
                            mResults.add(item);
                        }
                    }
                }
                subscriptionPending = false;
                onTaskFinished();


            }
        };

        /**
         * Called by each callback. When both queries ran, the first answer returns early and the
         * second delivers the results and unregisters the task.
         */
        private void onTaskFinished() {

            if (subscriptionPending || inappPending)
                return;
            // send result to task listener
            if (mListener != null) {
                if (isOnMainThread()) {
                    mListener.payLibItemDataLoaded(mResults);
                } else {
                    uiHandler.post((new Runnable() {
                        @Override
                        public void run() {
                            mListener.payLibItemDataLoaded(mResults);
                        }
                    }));
                }

            }
            synchronized (mCurrLoadTasks) {
                mCurrLoadTasks.remove(this);
            }
        }

        /**
         * Store skus for the in-app query. Subscriptions go into mSubsSkus in their versioned
         * form.
         */
        private List<String> mSkus = new ArrayList<>();
        private List<String> mSubsSkus = new ArrayList<>();

        /**
         * Maps each product id to a store sku, lowercased when there is no mapping.
         * isGoogleSubscription then sorts it into the subscription list, in versioned form, or
         * into the in-app list. productIDs must not be null.
         */
        public LoadItemTask(PayLibItemDataListener listener, List<String> productIDs) {
            super();
            for (String item : productIDs) {

                String finalSku = null;
                List<String> skusList = null;
                if (PayLib.getSkuMapping() == null)
                    finalSku = item.toLowerCase();
                else
                    finalSku = PayLib.getSkuMapping().mapToStoreSku(item);
                if (isGoogleSubscription(finalSku )) {
                    skusList = mSubsSkus;
                    // subscriptions are queried by their versioned sku
                    finalSku = getGoogleSubscriptionVersionedSku(finalSku);
                } else
                    skusList = mSkus;
                skusList.add(finalSku);

            }
            mListener = listener;

        }

        /**
         * Starts up to two asynchronous queries and returns true once they are issued. Results
         * come in through the two listeners.
         */
        @Override
        protected Boolean doInBackground() {
            if (!super.doInBackground())
                return false;
            if (mSkus.size() > 0) {
                inappPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSkus).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), mInappListener);
            }

            if (mSubsSkus.size() > 0) {
                subscriptionPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSubsSkus).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), mSubsListener);

            }

            return true;
        }
    }


    // queries owned in-app and subscription purchases from Google Play and restores them
    protected class RestoreTask extends PayLibTask {

        /**
         * Set only through setConsumeAll. When set, every verified owned purchase is consumed
         * instead of restored.
         */
        protected boolean mConsumeAll = false;
        /**
         * Google or platform skus to consume instead of restore. Null restores everything.
         */
        protected Set<String> mProductsToConsume = null;

        private PayLibRestoreListener mListener;
        private Object mTag;

        /**
         * Reports the number of restored purchases that had a tag, then frees mCurrRestore if this
         * task holds it. A RestoreTask built directly by PurchaseTask never holds it.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // notify that restore is finished
            if (mListener != null)
                mListener.payLibRestoreFinished(false, restoredPurchasePurchases.size());
            // unset current restore task
            if (mCurrRestore == this)
                mCurrRestore = null;
        }

        public RestoreTask(PayLibRestoreListener listener, Object tag) {
            mListener = listener;
            mTag = tag;
        }

        @Override
        protected Boolean doInBackground() {
            // Waits for the client first and fails the restore if it never becomes ready.
            if (!super.doInBackground())
                return false;
            return performRestore();
        }

        /**
         * Handles owned in-app purchases. Each purchase in state 1 whose signature verifies is
         * either consumed, under consume-all or when its sku is in the consume set, or restored.
         * Restoring rebuilds its tag, adds it to the result maps, acknowledges it if needed and
         * reports it to the listener. Clears mSingleIAPPending at the end so performRestore stops
         * waiting.
         */
        private final PurchasesResponseListener mSinglePurchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase purchase : list) {
                    String purchaseSignature = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    if (purchase.getPurchaseState() == 1) // 1 == purchased
                    {
                        if (verifyPurchase(mBase64PublicKey, purchaseSignature, signature)) {
                            try {
                                // The store and platform forms of the sku are used to match
                                // pending tags below.
                                String sellerSku = purchase.getSkus().get(0);
                                String payloadSku = purchase.getSkus().get(0);
                                if (PayLib.getSkuMapping() != null) {
                                    payloadSku = PayLib.getSkuMapping().mapToPlatformSku(purchase.getSkus().get(0));
                                    sellerSku = PayLib.getSkuMapping().mapToStoreSku(purchase.getSkus().get(0));
                                }

                                if (mConsumeAll) {

                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);

                                } else if (mProductsToConsume == null || !mProductsToConsume.contains(purchase.getSkus().get(0))) {
                                    // Only purchases with a first sku, token and signature are
                                    // restored. Others are neither stored nor reported.
                                    if (isPurchaseValid(purchase)) {
                                        PurchaseTag tag = PurchaseTag.restore(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getDeveloperPayload());
                                        // Without a tag restored from the purchase data, pending
                                        // abo tags are tried. The loop does not stop, so the last
                                        // matching pending tag wins.
                                        if (tag == null && App.get().abo().getPendingPurchaseTags() != null) {
                                            for (PurchaseTag pendingTag : App.get().abo().getPendingPurchaseTags()) {

                                                if (pendingTag.getOriginalStoreProductId().equalsIgnoreCase(purchase.getSkus().get(0))
                                                        || pendingTag.getPayloadP4PProductId().equalsIgnoreCase(payloadSku)
                                                        || pendingTag.getOriginalStoreProductId().equalsIgnoreCase(sellerSku)) {
                                                    pendingTag.updateFromPurchase(purchase);
                                                    tag=pendingTag;

                                                }


                                            }

                                        }
                                        // Only purchases with a tag enter the result maps. A
                                        // purchase without a tag is still acknowledged and
                                        // reported.
                                        if (tag != null) {
                                            restoredPurchaseTags.put(purchase.getSkus().get(0), tag);
                                            restoredPurchasePurchases.put(purchase.getSkus().get(0), purchase);
                                        }
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);
                                        }

                                        if (mListener != null) {
                                            String payload = purchase.getDeveloperPayload();
                                            // An empty developer payload falls back to the payload
                                            // of the restored or pending tag.
                                            if ((payload == null || payload.length() == 0) && tag != null )
                                            {
                                                payload = tag.getPayload();

                                            }


                                            mListener.payLibItemRestored(payloadSku, payload, mTag, purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSkus().get(0));
                                        }
                                    }
                                } else {
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);

                                }

                                // Becomes true once any purchase was handled without an exception,
                                // consumed ones included.
                                mResult = true;
                            } catch (Throwable t) {
                                Log.e("PayLib", "restore error", t);
                            }

                        }

                    }
                }

                mSingleIAPPending = false;
            }
        };

        /**
         * Same flow for owned subscriptions. Matching uses the base sku, and the listener gets a
         * subscription period whose start is the purchase time cut to the start of the day, with
         * null as the next argument.
         */
        private final PurchasesResponseListener mSubscriptionPurchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase purchase : list) {
                    String purchase_signature = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    if (purchase.getPurchaseState() == 1) // 1 == purchased
                    {
                        if (verifyPurchase(mBase64PublicKey, purchase_signature, signature)) {
                            try {
                                String purchaseSKu = getGoogleSubscriptionBaseSku(purchase.getSkus().get(0));
                                String sellerSku = purchaseSKu;
                                String payloadSku = purchaseSKu;
                                if (PayLib.getSkuMapping() != null) {
                                    payloadSku = PayLib.getSkuMapping().mapToPlatformSku(purchaseSKu);
                                    sellerSku = PayLib.getSkuMapping().mapToStoreSku(purchaseSKu);
                                }
                                // The restore branch below is taken when no consume set exists, or
                                // when neither the raw nor the mapped sku is in it, because &&
                                // binds tighter than ||.
                                if (mConsumeAll) {

                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);

                                } else if (mProductsToConsume == null || !mProductsToConsume.contains(purchase.getSkus().get(0)) && !mProductsToConsume.contains(payloadSku)) {
                                    if (isPurchaseValid(purchase)) {
                                        PurchaseTag tag = PurchaseTag.restore(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getDeveloperPayload());

                                        if (tag == null && App.get().abo().getPendingPurchaseTags() != null) {
                                            for (PurchaseTag pendingTag : App.get().abo().getPendingPurchaseTags()) {

                                                if (pendingTag.getOriginalStoreProductId().equalsIgnoreCase(purchase.getSkus().get(0))
                                                 || pendingTag.getPayloadP4PProductId().equalsIgnoreCase(payloadSku)
                                                        || pendingTag.getOriginalStoreProductId().equalsIgnoreCase(sellerSku)
                                                ) {
                                                    pendingTag.updateFromPurchase(purchase);
                                                    tag=pendingTag;
                                                }




                                            }

                                        }
                                        if (tag != null) {
                                            restoredPurchaseTags.put(purchase.getSkus().get(0), tag);
                                            restoredPurchasePurchases.put(purchase.getSkus().get(0), purchase);
                                        }
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();

                                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);
                                        }


                                        if (mListener != null) {
                                            String payload = purchase.getDeveloperPayload();
                                            if ((payload == null || payload.length() == 0) && tag != null )
                                            {
                                                payload = tag.getPayload();

                                            }


                                            // For example, a purchase time of 14:35 on a day is
                                            // reported as 00:00:00.000 of that day.
                                            mListener.payLibSubscriptionPeriodRestored(payloadSku, payload, mTag, purchase.getOrderId(), normalizeToDayStart(new Date(purchase.getPurchaseTime())), null, purchase.getPurchaseToken(), purchase.getSkus().get(0));
                                        }
                                    }
                                } else {
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);

                                }

                                mResult = true;
                            } catch (Throwable t) {
                                Log.e("PayLib", "restore error", t);
                            }

                        }

                    }
                }


                mSubscriptionPending = false;
            }
        };

        /**
         * Result of the last performRestore, written by the two response listeners.
         */
        private boolean mResult = false;
        private boolean mSubscriptionPending = false;
        private boolean mSingleIAPPending = false;


        /**
         * True while either query has not answered yet.
         */
        protected boolean isRestorePending() {
            return mSubscriptionPending || mSingleIAPPending;
        }

        /**
         * Result maps for this task, keyed by Google sku. Pending-tag matching in performRestore
         * also adds entries keyed by store sku. Both maps replace the class maps at the end.
         */
        private HashMap<String, PurchaseTag> restoredPurchaseTags = new HashMap<>();
        private HashMap<String, Purchase> restoredPurchasePurchases = new HashMap<>();

        /**
         * Issues both queries and then polls every 100 ms, at most 200 times (20 s), until both
         * callbacks have cleared their flags. A timeout still goes on with whatever has arrived.
         * Afterwards it reconciles the abo model's pending tags and publishes the result maps.
         */
        protected boolean performRestore() {
            // get iap purchases
            mResult = false;

            if (mBillingSupported) {
                mSingleIAPPending = true;
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mSinglePurchaseResponseListener);
            } else {
                // A query that is not issued is never waited for.
                mSingleIAPPending = false;
            }

            // get subsc purchases
            if (mSubscriptionSupported) {
                mSubscriptionPending = true;
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, mSubscriptionPurchaseResponseListener);
            } else mSubscriptionPending = false;

            // wait at most 200 x 100 ms
            int timeout = 200;

            while (isRestorePending() && timeout > 0) {
                SystemClock.sleep(100);
                timeout--;
            }

            // match pending purchase tags of the abo model against the restored purchases
            boolean needsSave = false;
            if (App.get().abo() != null) {
                if (App.get().abo().getPendingPurchaseTags() != null && App.get().abo().getPendingPurchaseTags().size() > 0) {

                    for (PurchaseTag pendingTag : App.get().abo().getPendingPurchaseTags()) {


                        try {
                            // For each pending tag, derives the store sku (purchaseSKu) and the
                            // platform sku (payloadSKu) from its payload product id.
                            String purchaseSKu = getGoogleSubscriptionBaseSku(pendingTag.getPayloadP4PProductId());
                            String payloadSKu = purchaseSKu;
                            if (PayLib.getSkuMapping() != null) {

                                payloadSKu = PayLib.getSkuMapping().mapToPlatformSku(purchaseSKu);
                                purchaseSKu = PayLib.getSkuMapping().mapToStoreSku(payloadSKu);


                            }

                            // A pending tag missing its token or transaction id copies them from
                            // the first restored tag with the same store sku. It is stored only
                            // when that sku is not already a key.
                            if (pendingTag.getGooglePlayToken() == null || pendingTag.getGooglePlayToken().length() <= 0 || pendingTag.getTransactionId() == null || pendingTag.getTransactionId().length() <= 0) {
                                // restored product did not have a transactionID, try to fetch from restored ones!

                                for (PurchaseTag restoredPurchaseTag : restoredPurchaseTags.values()) {

                                    if (restoredPurchaseTag.getGooglePlayToken() != null && restoredPurchaseTag.getGooglePlayToken().length() > 0 && restoredPurchaseTag.getTransactionId() != null && restoredPurchaseTag.getTransactionId().length() > 0) {

                                        if (restoredPurchaseTag.getOriginalStoreProductId().equalsIgnoreCase(purchaseSKu)) {
                                            // google play product matches the pending one
                                            if (!restoredPurchaseTags.containsKey(purchaseSKu)) {

                                                pendingTag.updateFromPurchaseTag(restoredPurchaseTag);
                                                needsSave = true;
                                                restoredPurchaseTags.put(purchaseSKu, pendingTag);

                                            }
                                            // Leaving right after the put ends the iteration over
                                            // values before the changed map is read again.
                                            break;
                                        }


                                    }
                                }
                            } else {
                                // A complete pending tag is added under its store sku unless that
                                // key is already taken.
                                if (!restoredPurchaseTags.containsKey(purchaseSKu)) {


                                    restoredPurchaseTags.put(purchaseSKu, pendingTag);

                                }

                            }
                            // Every pending tag is reported to the listener, whether or not it
                            // matched a restored purchase.
                            if (mListener != null) {
                                String payload = pendingTag.getPayload();
                                mListener.payLibItemRestored(payloadSKu, payload, mTag, pendingTag.getTransactionId(), pendingTag.getGooglePlayToken(), pendingTag.getOriginalStoreProductId());
                            }


                        } catch (Throwable th) {

                        }

                    }
                    // The abo model is saved only when a pending tag was filled from a restored
                    // one.
                    if (needsSave) {
                        App.get().abo().save();
                    }
                }

            }

            // Published even when empty, so empty maps replace earlier results; only null is
            // ignored.
            PayLibGooglePlayApi.this.setRestoredPurchaseTags(restoredPurchaseTags);
            PayLibGooglePlayApi.this.setRestoredPurchaseTokens(restoredPurchasePurchases);


            return mResult;
        }


        public void setConsume(Set<String> skuProducts) {
            // Skus checked in both response listeners against the raw Google sku; the subscription
            // listener also checks the mapped platform sku.
            mProductsToConsume = skuProducts;
        }

        public void setConsumeAll() {
            // Makes both response listeners consume every verified owned purchase.
            mConsumeAll = true;
        }
    }

    /**
     * Keeps RestoreTask's client wait and finish handling, but performRestore consumes the given
     * tags' tokens directly instead of querying owned purchases.
     */
    protected class ConsumeTask extends RestoreTask {

        /**
         * Every tag passed in, iterated once by performRestore.
         */
        private Set<PurchaseTag> mTags = new HashSet<>();
        /**
         * Tags whose consume has not answered yet. The task stays in mConsumeTasks while any
         * remain.
         */
        private Set<PurchaseTag> mPendingTags = new HashSet<>();

        @Override
        protected void onPostExecute(Boolean result) {
            // super sees no listener, and this task never holds mCurrRestore, so only the removal
            // below has an effect.
            super.onPostExecute(result);

            if (mPendingTags.size() == 0)
                mConsumeTasks.remove(this);
        }

        /**
         * Both sets start with the same tags. Duplicates collapse, as in any HashSet.
         */
        public ConsumeTask(@NonNull List<PurchaseTag> tags) {
            super(null, null);
            mTags.addAll(tags);
            mPendingTags.addAll(tags);
        }


        /**
         * Called for each consume answer, whether it succeeded or not. The tag leaves both this
         * task's pending set and the abo model's pending tags.
         */
        protected void onPurchaseConsumed(PurchaseTag tag) {
            mPendingTags.remove(tag);
            removePendingPurchaseTag(tag);
            if (mPendingTags.size() == 0)
                mConsumeTasks.remove(this);
        }

        @Override
        protected boolean performRestore() {

            if (mTags.size() == 0)
                return false;
            for (PurchaseTag tag : mTags) {
                String purchaseToken = tag.getGooglePlayToken();
                // Only consumable tags with a non-empty token are consumed.
                if (purchaseToken != null && purchaseToken.length() > 0 && tag.isConsumable()) {
                    // consume it!
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {


                            onPurchaseConsumed(tag);
                        }
                    });
                }

            }

            // Returns true as soon as the consumes are issued, without waiting for their answers.
            return true;

        }
    }

    protected void removePendingPurchaseTag(Object tag) {
        // Does nothing when no abo model exists or when the tag is not a PurchaseTag.
        if (App.get().abo() == null)
            return;
        if (!(tag instanceof PurchaseTag))
            return;
        App.get().abo().removePending((PurchaseTag) tag);
    }
}
