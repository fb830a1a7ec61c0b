/*
 * Shows one newspaper issue with its cover, release date, size and supplement covers, and then
 * offers either purchase options or a read/download button. Each time the fragment resumes,
 * setupUI runs once per view. It picks the issue from the arguments, works out whether
 * subscriptions are shown, and asks PayLib for price data for the products. payLibItemDataLoaded
 * keeps only the products that have a matching store item and adds their rows. A tapped row starts
 * a purchase, and a successful payLibPurchaseResult switches the screen to READ_MODE. Download
 * progress for the issue and each supplement arrives as EV events named after each document, and
 * the fragment and each SupplementCoverItem turn those into progress bars.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.munchenmerkur.utils.MMTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for clicks, thumbnail loads, EV events, PayLib item data and purchases,
 * and free-issue purchases, so every callback works on the same fields (mode, mainIssue, mZip and
 * the item lists).
 */
public class BuyFragment extends MMFragment
        implements View.OnClickListener, ThumbListener, EvReceiver,
        PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener,
        FreeIssuePurchaseListener {

    /**
     * Values stored in mode. Of these, only READ_MODE passed in the arguments survives setupUI;
     * any other value is replaced by DOWNLOAD_MODE or BUY_MODE depending on document access.
     */
    public static final int BUY_MODE = 1;
    public static final int READ_MODE = 3;
    public static final int DOWNLOAD_MODE = 2;
    public static final String ARG_MODE_KEY = "buyArgModeKey";
    /**
     * Read with Bundle.getInt, so a missing entry gives 0; a negative value skips the document
     * lookup entirely.
     */
    public static final String ARG_ISSUE_ID = "buyArgMainIssueId";
    /**
     * Optional; only read after a successful purchase, to set up opening that article
     * automatically.
     */
    public static final String ARG_ARTICLE_STRING_ID = "buyArgArticleStringId";

    /**
     * Stays -1 until setupUI reads the arguments; setupFragmentMode does nothing before then
     * because mainIssue is still null.
     */
    protected int mode = -1;

    protected View buyPopupLoginBtn;
    protected LinearLayout mPurchaseOptionsContainer;
    /**
     * The document the screen describes; null until setupUI resolves it. setupFragmentMode and the
     * product loading skip work while it is null, but onClick and the purchase tag use it
     * directly.
     */
    protected PdfDocument mainIssue;
    /**
     * Supplements of mainIssue; a null or empty list hides the supplement row.
     */
    protected List<PdfDocument> supplementIssues;
    /**
     * Filled in setupUI in display order (single purchase first, then subscriptions), then pruned
     * in payLibItemDataLoaded to items with a store match.
     */
    protected List<BuyOptionItem> mBuyItems = new ArrayList<>();
    /**
     * Rebuilt on every setupFragmentMode call; onStop walks it to reset cover sizes.
     */
    protected List<SupplementCoverItem> mSupplementItems = new ArrayList<>();
    protected TextView buyReadBtn;
    protected TextView buyFakeAboBtn;
    protected TextView buyPrivacyButton;
    protected TextView buyreadNewspaperRegionText;
    protected TextView buyreadDate;
    protected TextView buyreadDate2;
    protected TextView buyreadDate3;
    protected TextView buyreadFragmentTitle;
    protected TextView buyDocSizeText;
    protected TextView buyDocInfoText;
    protected LinearLayout mSupplementCoversContainer;
    protected ImageView mMainCover;
    protected View coverContainer;
    protected Thumb mMainCoverThumb;

    protected View buyContainer;
    protected View mBlockingProgress;
    protected Space buyreadCoverContainerCenterSpace;
    protected View backButton;
    protected TextView mAboInfoText;

    /**
     * Guards setupUI so argument parsing, EV registration and product loading happen once per
     * view; onCreateView resets it so a recreated view is filled again.
     */
    protected boolean isLoaded;
    /**
     * Name of the EV event that carries the ZipDir for mainIssue; uiEvent compares incoming events
     * against it. Only set in read or download mode, so in buy mode no event matches it.
     */
    private String mZipDirEventName = null;
    /**
     * Last ZipDir seen for mainIssue; onResume checks it to close the screen when the issue is
     * ready in read mode.
     */
    private ZipDir mZip = null;
    private View mainIssueDownloadContainer;
    private ProgressBar mainIssueDownloadProgressBar;

    /**
     * Static, so it is shared by all instances of this fragment; setupUI clears it before deciding
     * again.
     */
    protected static boolean mShowAbos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.buyread_fragment, container, false);

        buyContainer = v.findViewById(R.id.buyreadContainer);
        mPurchaseOptionsContainer = v.findViewById(R.id.buyPurchaseOptionsContainer);
        // The fragment instance and its lists outlive a destroyed view, so containers and item
        // lists are emptied here to stop rows from an earlier view being reused with stale views.
        mPurchaseOptionsContainer.removeAllViews();
        mSupplementCoversContainer = v.findViewById(R.id.buySupplementContainer);
        mSupplementCoversContainer.removeAllViews();
        mSupplementItems.clear();
        mBuyItems.clear();
        backButton = v.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        mAboInfoText = v.findViewById(R.id.aboInfoText);

        buyPrivacyButton = v.findViewById(R.id.buyPrivacyButton);
        buyPrivacyButton.setOnClickListener(this);

        buyFakeAboBtn = v.findViewById(R.id.buyPopupFakeAboBtn);
        buyFakeAboBtn.setOnClickListener(this);

        buyreadFragmentTitle = v.findViewById(R.id.buyreadFragmentTitle);
        buyreadNewspaperRegionText = v.findViewById(R.id.buyreadNewspaperRegionText);
        buyreadDate = v.findViewById(R.id.buyreadDate);
        buyreadDate2 = v.findViewById(R.id.buyreadDate2);
        buyreadDate3 = v.findViewById(R.id.buyreadDate3);

        buyDocSizeText = v.findViewById(R.id.buyDocSizeText);
        buyDocInfoText = v.findViewById(R.id.buyDocInfoText);

        buyPopupLoginBtn = v.findViewById(R.id.buyPopupLoginBtn);
        buyPopupLoginBtn.setOnClickListener(this);
        buyreadCoverContainerCenterSpace = v.findViewById(R.id.buyreadCoverContainerCenterSpace);
        mMainCover = v.findViewById(R.id.mainCover);
        coverContainer = v.findViewById(R.id.buyCoverContainer);
        mBlockingProgress = v.findViewById(R.id.buyread_blockingProgress);
        buyReadBtn = v.findViewById(R.id.buyReadBtn);
        buyReadBtn.setOnClickListener(this);

        // A new view needs filling, so the next onResume must run setupUI again.
        isLoaded = false;

        mainIssueDownloadContainer = v.findViewById(R.id.mainIssueDownloadContainer);
        mainIssueDownloadProgressBar = v.findViewById(R.id.mainIssueDownloadProgressBar);
        return v;
    }

    /**
     * Fetches the cover thumbnail keyed by cover URL with the PDF update time in milliseconds as a
     * version string, so a newer PDF gets a fresh thumbnail. If no bitmap is ready yet, the cover
     * is made transparent and thumbAvailable fades it in later.
     */
    private void setMainCoverThumb() {
        mMainCoverThumb = ThumbsManager.get().getThumb(
                mainIssue.getCoverUrl(true), Long.toString(mainIssue.getPdfUpdate().getTime()), this);
        Bitmap bmp = mMainCoverThumb.getBitmap();
        if (bmp == null) {
            mMainCover.setAlpha(0F);
        }
        mMainCover.setImageBitmap(bmp);
    }

    /**
     * Fills the header and applies the layout for the current mode. The buy layout is set first
     * and the read/download changes override it. Called from setupUI, from every onResume, and
     * after a successful purchase, so it has to tolerate running repeatedly.
     */
    private void setupFragmentMode() {
        if (mainIssue == null) {
            return;
        }

        buyreadNewspaperRegionText.setText(mainIssue.getName());
        buyreadDate.setText(MMTextUtils.formatDateForMainCoverItemDayName(mainIssue.getReleaseDateFull()));
        buyreadDate2.setText(MMTextUtils.formatDateForMainCoverItemDayMonth(mainIssue.getReleaseDateFull()));
        buyreadDate3.setText(MMTextUtils.formatDateForMainCoverItemDayYear(mainIssue.getReleaseDateFull()));

        buyContainer.setVisibility(View.VISIBLE);
        mPurchaseOptionsContainer.setVisibility(View.VISIBLE);
        // The login button only shows to users who are not logged in via SSO.
        if (App.get().ssoLoggedIn()) {
            buyPopupLoginBtn.setVisibility(View.GONE);
        } else {
            buyPopupLoginBtn.setVisibility(View.VISIBLE);
        }
        buyPrivacyButton.setVisibility(View.VISIBLE);
        buyreadFragmentTitle.setText(getResources().getString(R.string.buy_issue));

        setMainCoverThumb();

        // Supplement views are added in a posted runnable so the inflation and cover loading in
        // getItemView happen later on the UI thread. Any exception there is swallowed, which can
        // leave the row partly filled.
        if (supplementIssues != null && supplementIssues.size() > 0) {
            buyreadCoverContainerCenterSpace.setVisibility(View.GONE);
            mSupplementCoversContainer.setVisibility(View.VISIBLE);
            mSupplementCoversContainer.removeAllViews();
            mSupplementItems.clear();
            for (PdfDocument supplement : supplementIssues) {
                mSupplementItems.add(new SupplementCoverItem(supplement));
            }
            mSupplementCoversContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (SupplementCoverItem item : mSupplementItems) {
                            mSupplementCoversContainer.addView(item.getItemView());
                        }
                    } catch (Throwable ignore) {}
                }
            });
        } else {
            // The centre spacer only shows on tablets, and only when there are no supplements
            // beside the main cover.
            if (isTablet()) {
                buyreadCoverContainerCenterSpace.setVisibility(View.VISIBLE);
            }
            mSupplementCoversContainer.setVisibility(View.GONE);
        }

        // Read or download mode hides every purchase control, subscribes to the issue's download
        // events and shows the current download state at once.
        if (mode == READ_MODE || mode == DOWNLOAD_MODE) {
            mPurchaseOptionsContainer.setVisibility(View.GONE);
            buyPopupLoginBtn.setVisibility(View.GONE);
            buyFakeAboBtn.setVisibility(View.GONE);
            buyReadBtn.setVisibility(View.VISIBLE);
            this.mZipDirEventName = mainIssue.getEvQueueZipDirEvent();
            EV.register(mZipDirEventName, this);
            this.mZip = App.get().getZipDirForDoc(mainIssue);
            setupZipState(this.mZip);

            // The supplement list is rebuilt so each new item can show its own download progress.
            if (supplementIssues != null && supplementIssues.size() > 0) {
                mSupplementCoversContainer.removeAllViews();
                mSupplementItems.clear();
                for (PdfDocument supplement : supplementIssues) {
                    mSupplementItems.add(new SupplementCoverItem(supplement));
                }

                mSupplementCoversContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The runnable posted above runs first and attaches the views of these
                            // same items; clearing first avoids calling addView on a view that
                            // already has a parent, which Android rejects with an exception.
                            mSupplementCoversContainer.removeAllViews();
                            for (SupplementCoverItem item : mSupplementItems) {
                                mSupplementCoversContainer.addView(item.getItemView());
                                item.refreshDownloadState();
                            }
                        } catch (Throwable ignore) {}
                    }
                });
            }

        } else {
            // Buy mode has no read button and no download progress.
            buyReadBtn.setVisibility(View.GONE);
            mainIssueDownloadContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves mainIssue in one of three ways. If the argument document is a main document, it is
     * used as is. If it has no single-purchase product, the region's PDF with the same release
     * date is used instead. Otherwise the argument document is used itself. Needs App state to be
     * present, which onResume checks before calling.
     */
    private void setupUI() {
        if (isLoaded) {
            return;
        }
        final PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
        Bundle bundle = getArguments();
        // getArguments must be non-null here; a missing issue id reads as 0 and is still looked
        // up.
        int mainIssueID = bundle.getInt(ARG_ISSUE_ID);
        mode = bundle.getInt(ARG_MODE_KEY);
        //check if it is a main doc in this region
        PdfDocument doc = null;

        if (mainIssueID >= 0) {
            doc = pdfPlaces.findDocumentById(mainIssueID);
        }

        mShowAbos = false;
        if (doc != null && MMApp.get().isMainDoc(doc)) {
            mainIssue = doc;

            buyDocSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssue.getPdfSize())));
            EV.register(mainIssue.getEvQueueZipDirEvent(), this);
            supplementIssues = MMApp.get().getAllBeilagenForDoc(mainIssue);
            if (mainIssue != null) {
                // abos are only offered for the newest issue of the group
                Date releaseDate = mainIssue.getReleaseDateFull();
                // The group's first document is compared by day only. For example, if it and this
                // issue were both released on the same day, mShowAbos becomes true; an older issue
                // gets false.
                Date firstIssue = ((PdfDocument) mainIssue.getGroup().getDocuments().get(0)).getReleaseDateFull();
                mShowAbos = DateUtils.isSameDay(firstIssue, releaseDate);
            } else {
                mShowAbos = false;
            }

            // The placeholder subscription button hides when subscriptions are offered here or the
            // user already has access to the group's first document. Otherwise it stays, and
            // tapping it reloads this screen for that first document (see onClick).
            if (mShowAbos || MMApp.get().abo().hasDocAccess((PdfDocument) mainIssue.getGroup().getDocuments().get(0))) {
                buyFakeAboBtn.setVisibility(View.GONE);
            } else {
                buyFakeAboBtn.setVisibility(View.VISIBLE);
            }
        } else if (doc != null) {
            //find for release date
            boolean hasSingleProductPurchase = MMApp.get().hasSinglePurchaseProductAvailable(doc);

            if (!hasSingleProductPurchase) {
                // Looks for the first region document of file type "pdf" whose full release Date
                // equals this document's. Date.equals compares exact milliseconds, so the same
                // calendar day with a different time does not match.
                List documents = MMApp.get().getTmpRegion().getDocuments();
                int i;
                for (i = 0; i < documents.size(); i++) {
                    PdfDocument candidate = (PdfDocument) documents.get(i);
                    if ((candidate.getFiletype().equals("pdf")) && (candidate.getReleaseDateFull().equals(doc.getReleaseDateFull()))) {
                        mainIssue = candidate;
                        break;
                    }
                }
                if (mainIssue != null) {
                    supplementIssues = MMApp.get().getAllBeilagenForDoc(mainIssue);
                    // Both the found PDF and the argument document are subscribed to, because
                    // either one's download events may concern this screen.
                    EV.register(doc.getEvQueueZipDirEvent(), this);
                    EV.register(mainIssue.getEvQueueZipDirEvent(), this);

                    buyDocSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssue.getPdfSize())));
                } else {
                    // No matching PDF found, so the document shows as itself, without the
                    // subscription button.
                    mainIssue = doc;
                    buyDocSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssue.getPdfSize())));
                    EV.register(doc.getEvQueueZipDirEvent(), this);
                    buyFakeAboBtn.setVisibility(View.GONE);
                }
            } else {
                mainIssue = doc;
                buyDocSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssue.getPdfSize())));
                EV.register(doc.getEvQueueZipDirEvent(), this);
                buyFakeAboBtn.setVisibility(View.GONE);
            }

        }
        // The subscription info text needs both subscriptions offered for this issue and the app
        // setting enabled.
        mAboInfoText.setVisibility(mShowAbos && MMApp.get().shouldShowAboInfoInPaywall() ? View.VISIBLE : View.GONE);


        // The info line shows a fixed label for supplements or brochures; any other issue shows
        // the group's custom text, or a default text when the group has none.
        if (mainIssue != null) {
            if (MMApp.get().isBeilagen(mainIssue)) {
                buyDocInfoText.setText("Beilage");
            } else if (MMApp.get().isProspekte(mainIssue)) {
                buyDocInfoText.setText("Prospekte");
            } else {
                String docInfo;
                if (MMApp.get().getCustomDocInfoForGroup(mainIssue.getGroup()) != null) {
                    docInfo = MMApp.get().getCustomDocInfoForGroup(mainIssue.getGroup());
                } else {
                    docInfo = "erscheint t\u00e4glich";
                }
                buyDocInfoText.setText(docInfo);
            }
        }
        // Product order here sets the order of the rows. The single-purchase product comes first,
        // then, only when subscriptions are offered, the parent group's 30–365 day and X-day
        // subscriptions; other product types are skipped.
        List<AboProduct> productsToLoad = new ArrayList<>();
        if (mainIssue != null) {
            AboProduct singlePurchaseProduct = mainIssue.getSinglePurchaseProduct();
            if (singlePurchaseProduct != null) {
                productsToLoad.add(singlePurchaseProduct);
                mBuyItems.add(new BuyOptionItem(singlePurchaseProduct));
            }
            if (mShowAbos) {
                for (AboProduct aboProduct : mainIssue.getGroup().getParentGroupOrSelf().getProductsAvailable()) {
                    switch (aboProduct.getType()) {
                        case ABO_30:
                        case ABO_60:
                        case ABO_90:
                        case ABO_180:
                        case ABO_365:
                            productsToLoad.add(aboProduct);
                            mBuyItems.add(new BuyOptionItem(aboProduct));
                            break;
                        case ABO_XDAYS:
                            productsToLoad.add(aboProduct);
                            mBuyItems.add(new BuyOptionItem(aboProduct));
                            break;
                        default:
                            break;
                    }
                }
            }
            // Nothing is requested from PayLib for an empty list, so in that case no purchase rows
            // are ever added.
            if (productsToLoad.size() > 0) {
                PayLib.get().loadItemData(this, AboProduct.getSkus(productsToLoad), Settings.get().getLocaleForCountryCode());
            }
        }
        // A READ_MODE request is kept as given. Otherwise access to mainIssue selects
        // DOWNLOAD_MODE, and no access or a null mainIssue selects BUY_MODE.
        if (mode != READ_MODE) {
            if (mainIssue != null && App.get().abo().hasDocAccess(mainIssue)) {
                mode = DOWNLOAD_MODE;
            } else {
                mode = BUY_MODE;
            }
        }
        mBlockingProgress.setVisibility(View.GONE);

        setupFragmentMode();

        isLoaded = true;

        // In read mode the screen closes at once unless automatic opening is active.
        if (mode == READ_MODE) {
            if (!MMApp.get().autoOpenActive()) {
                getMainActivity().hideFullscreenFragment();
            }
        }
    }

    /**
     * A spacer between purchase rows: its fixed dimension is the width in landscape and the height
     * in portrait, matching the direction the rows are stacked in.
     */
    public Space createItemSpace() {
        Space space = new Space(getMainActivity());
        if (MMApp.get().isLandscape()) {
            space.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace),
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            space.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace)));
        }
        return space;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields; clicks on other views are
        // ignored.
        if (v == backButton) {
            getMainActivity().hideFullscreenFragment();
        } else if (v == buyPrivacyButton) {
            getMainActivity().showInAppWebView("privacy");
        } else if (v == buyPopupLoginBtn) {
            getMainActivity().showLoginFragment(false);
        } else if (v == buyFakeAboBtn) {
            // Reopens this screen for the group's first document, the only issue for which
            // subscriptions are offered.
            getMainActivity().reloadBuyFragment((PdfDocument) mainIssue.getGroup().getDocuments().get(0));
        } else if (v == buyReadBtn) {
            // Reads the status fresh on each tap; any status other than the two handled does
            // nothing (setupZipState disables the button while downloading).
            ZipDir zip = App.get().getZipDirForDoc(mainIssue);
            int st = zip.getStatus();
            // 3: ready to display, 0: not downloaded yet
            if (st == 3) {
                getMainActivity().openReader(mainIssue, 0, false);
            } else if (st == 0) {
                App.get().downloadDoc(mainIssue);
            }
        }
    }

    @Override
    public void onFreeIssuePurchaseFailed(PdfDocument doc, Object tag, boolean alreadyOwned) {
        // Every failure, including alreadyOwned, is reported as a missing network.
        getMainActivity().noNetwork();
    }

    @Override
    public void onFreeIssuePurchaseSuccess(PdfDocument doc, Object tag) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume; the matching event is not handled in uiEvent here, so it only
        // affects the default return value.
        EV.register("evDocAccessUpdated", this);

        // Without App state yet, setup waits for evAppInitDone (handled in uiEvent) and a blocking
        // progress view shows meanwhile.
        if (App.get().getState() != null) {
            setupUI();
        } else {
            EV.register("evAppInitDone", this);
            mBlockingProgress.setVisibility(View.VISIBLE);
        }

        // Runs on every resume so login visibility and download state stay current; before
        // mainIssue is known it returns immediately.
        setupFragmentMode();

        if (mode == READ_MODE) {
            if (mZip != null && mZip.getStatus() == ZipDir.READY) {
                getMainActivity().hideFullscreenFragment();
            }
        }

        FirebaseAnalyticsUtils.trackScreen(getActivity(), "Buyscreen / Checkout");
    }

    /**
     * Puts supplement covers back to the fixed size that loadCover uses before loading, undoing
     * the WRAP_CONTENT set when an image arrived.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mSupplementItems != null) {
            for (SupplementCoverItem item : mSupplementItems) {
                if (item.cover != null) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.supplementCoverWidth),
                            getResources().getDimensionPixelSize(R.dimen.supplementCoverHeight));
                    item.cover.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Ignored once the fragment is detached. Items without a matching store entry are removed
     * through the iterator (removing from the list inside a for-each would throw
     * ConcurrentModificationException). The rest are added with spacers only between rows: three
     * items give item, space, item, space, item, five views in all.
     */
    @Override
    public void payLibItemDataLoaded(List<SkuItem> items) {
        if (!isAdded()) {
            return;
        }

        Iterator<BuyOptionItem> itemIterator = mBuyItems.iterator();
        while (itemIterator.hasNext()) {
            BuyOptionItem item = itemIterator.next();
            if (!item.applySkuItems(items)) {
                itemIterator.remove();
            }
        }
        mPurchaseOptionsContainer.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < mBuyItems.size(); i++) {
                        if (i > 0) {
                            mPurchaseOptionsContainer.addView(createItemSpace());
                        }
                        mPurchaseOptionsContainer.addView(mBuyItems.get(i).getItemView());
                    }
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Failed purchases are ignored. On success the purchase is finalized, access-change events are
     * fired, the sale is tracked, and the screen switches to read mode. The tag must be the
     * PurchaseTag built in BuyOptionItem.onClick.
     */
    @Override
    public void payLibPurchaseResult(String storeSku, SkuItem item, boolean success, Object tag) {
        if (success) {
            PurchaseTag pt = (PurchaseTag) tag;
            App.get().finalizePurchaseSuccess(pt, item.getTransactionId(), true);

            EV.post("evPayLibPurchaseSuccess", null);
            App.get().fireDocAccessUpdated();

            FirebaseAnalyticsUtils.trackEvent(item.getStoreSku(), item.getGooglePlayToken(),item.getPrice());
            mode = BuyFragment.READ_MODE;
            setupFragmentMode();
            // When the screen was opened for an article, that article is queued to open
            // automatically in the bought issue.
            String articleStringId = getArguments() != null ? getArguments().getString(BuyFragment.ARG_ARTICLE_STRING_ID) : null;
            if (articleStringId != null) {
                MMApp.get().setupAutoOpenArticle(mainIssue, articleStringId);
            }
        }
    }

    /**
     * Turns a download status into the state of the progress bar and the read button, and stores
     * zip as mZip. Statuses 1 and 2 show progress and disable the button; statuses not listed
     * leave the views as they were.
     */
    protected void setupZipState(ZipDir zip) {
        mZip = zip;
        int status = zip.getStatus();

        switch (status) {
            case 0:
                mainIssueDownloadContainer.setVisibility(View.INVISIBLE);
                buyReadBtn.setEnabled(true);
                buyReadBtn.setText(R.string.read);


                break;
            case 1:
            case 2:
                // Without a download task the bar shows 0 of 1000; with one it copies the task's
                // own scale, so 250 of 1000 fills a quarter of the bar.
                ZipDownload download = mZip.getDownloadTask();
                if (download == null) {
                    mainIssueDownloadProgressBar.setMax(1000);
                    mainIssueDownloadProgressBar.setProgress(0);
                } else {
                    mainIssueDownloadProgressBar.setMax(download.getProgressMax());
                    mainIssueDownloadProgressBar.setProgress(download.getProgress());
                }
                mainIssueDownloadProgressBar.setVisibility(View.VISIBLE);
                mainIssueDownloadProgressBar.invalidate();
                mainIssueDownloadContainer.setVisibility(View.VISIBLE);
                buyReadBtn.setEnabled(false);
                buyReadBtn.setText(R.string.buyReadBtn);
                break;

            case 3:
                mainIssueDownloadContainer.setVisibility(View.INVISIBLE);
                buyReadBtn.setEnabled(true);
                buyReadBtn.setText(R.string.read_issue);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when the thumbnail is the main cover it was waiting for; a non-null bitmap
     * is faded in from the transparency set in setMainCoverThumb.
     */
    @Override
    public boolean thumbAvailable(Thumb thumb) {
        if (!isAdded()) {
            return false;
        }

        if (thumb == mMainCoverThumb) {
            Bitmap bmp = thumb.getBitmap();
            mMainCover.setImageBitmap(bmp);
            if (bmp != null) {
                mMainCover.animate().alpha(1F);
            }
            return true;
        }
        return false;
    }

    @Override
    public void thumbError(Thumb thumb, int errorId) {
        if (thumb == mMainCoverThumb) {
            mMainCover.setImageBitmap(null);
        }
    }

    /**
     * Handles app-initialisation completion and download events for mainIssue. For any other event
     * it returns whether the fragment is resumed and visible.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }

        if (event.equals("evAppInitDone")) {
            setupUI();
        } else if (event.equals(mZipDirEventName)) {
            mZip = (ZipDir) data;
            setupZipState(mZip);
            return true;
        }

        return isResumed() && isVisible();
    }

    /**
     * One supplement cover with its own download indicator. The constructor subscribes it to that
     * supplement's download event, so the subscription exists before its views do.
     */
    class SupplementCoverItem implements EvReceiver {
        protected ImageView cover;
        protected TextView titleText;
        protected TextView infoText;
        protected View downloadContainer;
        protected ProgressBar downloadProgressBar;

        private PdfDocument document;
        private View itemView;

        private String zipDirEventName = null;
        private ZipDir zipDir = null;

        /**
         * Before loading, the cover gets the fixed supplement size so the empty slot has the right
         * size. When the image arrives the size switches to WRAP_CONTENT so the drawable sets it.
         * Both listener methods return false, which lets Glide go on and update the target as
         * usual.
         */
        private void loadCover(PdfDocument doc) {
            if (cover.getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT) {
                //make sure the layout params are the fixed size
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.supplementCoverWidth),
                        getResources().getDimensionPixelSize(R.dimen.supplementCoverHeight));
                cover.setLayoutParams(lp);
            }

            ThumbsManager.get().loadImage(BuyFragment.this, doc.getCoverUrl(false), Long.toString(doc.getPdfUpdate().getTime()), cover, new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    Drawable d = (Drawable) resource;
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    cover.setLayoutParams(lp);
                    return false;
                }
            });

        }

        public SupplementCoverItem(PdfDocument doc) {
            document = doc;
            this.zipDirEventName = doc.getEvQueueZipDirEvent();
            EV.register(this.zipDirEventName, this);
        }

        /**
         * Inflates once and reuses the view afterwards; title, label and cover load are reapplied
         * on every call.
         */
        public View getItemView() {
            if (itemView == null) {
                itemView = LayoutInflater.from(getMainActivity()).inflate(R.layout.buyread_fragment_supplement_item, mSupplementCoversContainer, false);
                cover = itemView.findViewById(R.id.supplementCover);
                titleText = itemView.findViewById(R.id.supplementIssueTitle);
                infoText = itemView.findViewById(R.id.supplementText2);
                downloadContainer = itemView.findViewById(R.id.supplementIssueDownloadContainer);
                downloadProgressBar = itemView.findViewById(R.id.supplementIssueDownloadProgressBar);
            }
            titleText.setText(document.getName());
            infoText.setText(R.string.beilage);
            loadCover(document);

            return this.itemView;
        }

        /**
         * Does nothing until getItemView has created the views, so events arriving earlier are
         * dropped. Statuses 1 and 2 show progress (0 of 1000 without a task); 0 and 3 hide the
         * indicator.
         */
        protected void updateDownloadState(ZipDir zip) {
            if (downloadContainer == null || downloadProgressBar == null) {
                return;
            }
            this.zipDir = zip;
            int status = this.zipDir.getStatus();
            switch (status) {
                case 1:
                case 2:
                    ZipDownload download = this.zipDir.getDownloadTask();
                    if (download == null) {
                        downloadProgressBar.setMax(1000);
                        downloadProgressBar.setProgress(0);
                    } else {
                        downloadProgressBar.setMax(download.getProgressMax());
                        downloadProgressBar.setProgress(download.getProgress());
                    }
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressBar.invalidate();
                    downloadContainer.setVisibility(View.VISIBLE);
                    break;

                case 0:
                case 3:
                    downloadContainer.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }

        /**
         * Reads the current state directly instead of waiting for the next event, so a download
         * already in progress shows at once.
         */
        public void refreshDownloadState() {
            zipDir = App.get().getZipDirForDoc(document);
            updateDownloadState(zipDir);
        }

        /**
         * Same pattern as the fragment's uiEvent, limited to this supplement's download event.
         */
        @Override
        public boolean uiEvent(String event, Object data) {
            if (!isAdded()) {
                return false;
            }

            if (event.equals(zipDirEventName)) {
                zipDir = (ZipDir) data;
                updateDownloadState(zipDir);
                return true;
            }
            return isResumed() && isVisible();
        }
    }

    /**
     * One purchasable product row. It holds the matching store item once applySkuItems has found
     * one.
     */
    class BuyOptionItem implements View.OnClickListener {
        private AboProduct product;
        private SkuItem skuItem;

        private TextView nameText;
        private TextView priceText;

        private View itemView;

        /**
         * Matches the product id against store item names ignoring case, so ids that differ only
         * in letter case match. The first match wins and copies its price into the product.
         * Returning false makes payLibItemDataLoaded drop this row.
         */
        public boolean applySkuItems(List<SkuItem> items) {
            String sku = product.getProductId();
            for (SkuItem item : items) {
                if (item.getName().equalsIgnoreCase(sku)) {
                    skuItem = item;
                    product.setPrice(item.getPrice());
                    return true;
                }
            }
            return false;
        }

        /**
         * Inflates once and reuses the view; name and price are set again on each call, so the
         * price copied in applySkuItems appears.
         */
        public View getItemView() {
            if (itemView == null) {
                itemView = LayoutInflater.from(getMainActivity()).inflate(R.layout.buy_item, mPurchaseOptionsContainer, false);
                itemView.setOnClickListener(this);
                nameText = itemView.findViewById(R.id.buyItemName);
                priceText = itemView.findViewById(R.id.buyItemPrice);
            }
            nameText.setText(product.getDescription());
            priceText.setText(product.getPrice());
            return itemView;
        }

        public BuyOptionItem(AboProduct product) {
            this.product = product;
        }

        /**
         * Starts the store purchase with the fragment as the result listener. The PurchaseTag
         * carries product, issue and store item back to payLibPurchaseResult.
         */
        @Override
        public void onClick(View v) {
            App.get().purchaseWithPayLib(getMainActivity(), BuyFragment.this, product, skuItem,
                    new PurchaseTag(product, mainIssue, skuItem));
        }
    }
}
