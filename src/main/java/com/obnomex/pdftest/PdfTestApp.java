/*
 * Application class for the test app. setupConfig builds the C configuration from Consts, sets
 * global static feature flags, and initializes the media store, bookmarks and PDF reader activity
 * classes. As a DocAccessFilter it grants access to every document under one fixed free product.
 * After subscriptions are restored with no stored payments, it starts a probe-subscription task
 * for the first group that has a latest document, a probe product and positive probe days.
 * processPdfPlaces gathers all group documents sorted by release date for the start page, then
 * loads bookmark data.
 */
package com.obnomex.pdftest;

import android.app.Application;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.ProbeAboTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements DocAccessFilter {
    /**
     * This single product id is returned for every document by getDocAccessProducts.
     */
    private static final String[] FREE_PRODUCTS = {"free-P4PDemoAndroid"};

    public PdfTestApp() { }

    public PdfTestApp(Application application) {
        super(application);
    }

    @Override
    public synchronized void appIdGetOldIdFromUserOrUnregister(String appMessage) {
        // appMessage is ignored; instead of asking the user, a verification task runs at once on
        // the current state.
        final AppIdOldIdVerifiedTask task = new AppIdOldIdVerifiedTask(getState());
        task.execute((Void) null);
    }

    @Override
    public void appIdUnregisterCompleted(boolean success) {
        // The progress dialog is hidden whether or not unregistering succeeded.
        getCurrActivity().hideBlockingProgressDialog();

        // Only status code 3 triggers re-initialization, and the code is changed to 1 before
        // fireAppInit is called.
        if (getState().getStatusCode() == 3) {
            // set cont flag
            getState().setStatusCode(1);
            fireAppInit();
        }

    }

    @Override
    public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {
        return new AboProduct.AboDescriptionTexts(getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
    }

    @Override
    protected String getAppMainProcessName() {
        return "com.obnomex.p4plib";
    }

    @Override
    protected C setupConfig() {

        // Consts.create() has to run first, because every constructor argument below reads from
        // Consts.get.
        Consts.create();

        C config = new C(Consts.get.BUNDLE_ID, Consts.get.APP_VERSION,
                Consts.get.APP_NAME, Consts.get.SETTINGS_SK, Consts.get.HTTP_USERNAME,
                Consts.get.HTTP_PASSWORD, Consts.get.STA_BASE_URL, Consts.get.PROD_BASE_URL,
                Consts.get.RE_INIT_INTERVAL_SEC, Consts.get.PRINT_ABO_DE_URL,
                Consts.get.PRINT_ABO_CH_URL, Consts.get.ABO_STORE_SK, Consts.get.ARCHIVE_STORE_SK,
                Consts.get.PRIMARY_JSON_DATE_FORMAT, Consts.get.COUPON_PRODUCT_PREFFIX,
                Consts.get.PRINTABO_PRODUCT_PREFFIX, Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX, null);
        config.setCompanyAppId(Consts.get.APPLICATION_ID);
        config.PUSH_SENDER_ID = Consts.get.GOOGLE_PUSH_SENDER_ID;
        config.NEWSSTAND = Consts.get.NEWSSTAND;

        // These are static fields of C, so they apply globally and not just to the config instance
        // returned here.
        C.USE_APPID = true;
        C.USES_P4P_ADVERTS = false;
        C.USES_P4P_BUNDLE_PRODUCTS = false;
        C.USES_P4P_CATEGORIES = false;
        C.USES_PAGE_BY_PAGE_PDF = true;

        C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;

        // Media archives are kept in a ".zips" subdirectory of the app's external files directory.
        PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

        // ----- Setup BookmarksManager
        BookmarksManager.init(this.getApplicationContext());

        // Every activity class is registered on the initializer before init() is called.
        final PdfReader.Initializer pdfInitializer = new PdfReader.Initializer(this, PdfReaderActivity.class);
        pdfInitializer.setPdfIndexActivityClass(PdfIndexActivity.class);
        pdfInitializer.setPdfArticleViewActivityClass(PdfArticleViewActivity.class);
        pdfInitializer.setHtml5ActivityClass(PdfHTML5Activity.class);
        pdfInitializer.init();

        return config;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // Always true, so this filter never denies a document.
        return true;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        return FREE_PRODUCTS;
    }

    @Override
    public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> stored, final AppState state, AboModel aboModel, ArchiveModel archModel,
            boolean notifyUser, boolean resetPlaces) {
        // The superclass restore runs first, and its result is returned unchanged on every path.
        boolean result = super.restoreAbosFromList(stored, state, aboModel, archModel, notifyUser, resetPlaces);
        // A probe subscription is only looked for when no stored payments were passed in.
        if (stored.isEmpty()) {
            // Check Group for Probe-Abo
            for (final PdfGroup group : state.getPdfPlaces().getGroups()) {
                if (group.getLatestDoc() != null) {
                    final Collection<AboProduct> products = group.getProducts();
                    for (final AboProduct product : products) {
                        // Both conditions must hold: the product is of type PROBE_ABO and the
                        // group grants more than zero probe days.
                        if (product.getType() == AboProduct.TYPE.PROBE_ABO
                                && group.getProperties().getProbeAboDays() > 0) {
                            ProbeAboTask probeTask = new ProbeAboTask(group, null,
                                    new ProbeAboTask.ProbeAboResultListener() {
                                        @Override
                                        public void probeAboTaskDone(Platform.PlatformResult probeAbo) {
                                            // getLatestDoc() is read again when the task finishes,
                                            // not when it starts.
                                            finalizeProbeAboSuccess(group.getLatestDoc(),
                                                    (Platform.ProbeAboResult) probeAbo.result, false);
                                        }
                                    });
                            probeTask.execute(product.getProductId());
                            aboModel.addTmpDocAccess(this);
                            // Returning after the first match means at most one probe task starts
                            // per call, and the temporary access filter is still added first.
                            return result;
                        }
                    }
                }
            }
        }

        // This app is added as a temporary doc access filter on every path that reaches the end.
        aboModel.addTmpDocAccess(this);
        return result;
    }

    @Override
    public AppState processPdfPlaces(AppState origState) {
        Vector<PdfDocument> docs;
        // With no groups the vector stays empty and the start page latest doc is left as it was.
        if (origState.getPdfPlaces().getGroups().size() > 0) {
            docs = new Vector<PdfDocument>();
            for (final PdfGroup group : origState.getPdfPlaces().getGroups())
                docs.addAll(group.getDocuments());
            Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
            // After sorting, element 0 is the first document by RELEASE_DATE_COMPARATOR, or null
            // if the groups hold no documents.
            origState.setStartPageLatestDoc(docs.size() > 0 ? docs.get(0) : null);
        } else {
            docs = new Vector<PdfDocument>();
        }
        // The start page docs are set in both branches, possibly to an empty vector.
        origState.setStartPageDocs(docs);

        // Init-Bookmark file
        BookmarksManager.get().loadData();

        return origState;
    }
}
