/*
 * Holds one snapshot of the app's initialization: a status code, the moment and locale it was
 * created in, the country code then set, and the loaded content models. Tasks fill it and pass it
 * to App.updateState, and the app reads the platform URLs it needs from its MainJSON. Its valid
 * flag can only move from true to false, and the restored flag decides whether new in-app messages
 * are shown.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;

import java.util.Locale;
import java.util.Vector;

public class AppState {

	/**
	 * Status codes: success values are positive (1 to 3), errors are negative, and FORCED_UPDATE
	 * is 100.
	 */
	public final static int       INIT_OK = 1;
	public final static int    INIT_OK_CACHED = 2;
    public final static int     INIT_OK_OLD_APPID_REQUESTED = 3;
    public final static int       FORCED_UPDATE = 100;
	public final static int    INIT_ERROR_NO_NETWORK = -1;
	public final static int  INIT_ERROR_AMAZON_ENV_MISSING = -1001;
	public final static int    INIT_ERROR = -1000;


	/**
	 * Package-private so tasks in this package, such as AppIdOldIdVerifiedTask, can read the app
	 * id lookup result directly.
	 */
	Platform.AppIdGetResult appIdGetResult;

    private long mTimestamp;
    private String mLocaleCode;

    private MainJSON mMainJSON;


    private RegionModel mRegionModel = null;

    private Advertisements mAdverts = null;


    private Categories mCategories = null;
    private AvCategories mAvCategories = null;
    private PdfCategories mPdfCategories = null;
    private PdfPlaces mPdfPlaces;
    private PdfBundles mPdfBundles;
    private BundleProductsModel mBundleProducts;

    private PdfDocument mStartPageLatestDoc;
    private Vector<PdfDocument> mStartPageDocs;


	/** see INIT_XXX const's */
    private int mStatusCode;

    private String mInitCountryCode;
    /**
     * Starts true; invalidate is the only way to change it, and nothing sets it back.
     */
    private boolean mValid = true;
	private boolean mIsRestoredState = false;




    /**
     * Records the status, the creation time from App and the default locale; the country code is
     * copied only when Settings exists, otherwise it stays null.
     */
    public AppState(int statusCode) {
        mStatusCode = statusCode;
        mTimestamp = App.get().getTimestampMillis();
        mLocaleCode = Locale.getDefault().toString();
	    if(Settings.get()!=null) {
		    setInitCountryCode(Settings.get().getCountryCode());
	    }
    }

	public String statusCodeToString() {
		return statusCodeToString(mStatusCode);
	}

	/**
	 * Marks a state rebuilt from saved data rather than freshly loaded, which turns off new in-app
	 * messages.
	 */
	public AppState(int statusCode, boolean isRestoredState) {
		this(statusCode);
		mIsRestoredState = isRestoredState;
	}

	/**
	 * Any code not listed, for example 0, maps to "UNDEFINED".
	 */
	public static   String statusCodeToString(int statusCode) {
		switch(statusCode){
			case AppState.INIT_OK:
				return "INIT_OK";
			case AppState.INIT_OK_CACHED:
				return "INIT_OK_CACHED";
			case AppState.INIT_ERROR_NO_NETWORK:
				return "INIT_ERROR_NO_NETWORK";
			case AppState.INIT_ERROR:
				return "INIT_ERROR";
			case AppState.FORCED_UPDATE:
				return "FORCED_UPDATE";
			case AppState.INIT_OK_OLD_APPID_REQUESTED:
				return "INIT_OK_OLD_APPID_REQUESTED";
			case AppState.INIT_ERROR_AMAZON_ENV_MISSING:
				return "INIT_ERROR_AMAZON_ENV_MISSING";
			default:
				return "UNDEFINED";
		}
	}

	public Advertisements getAdverts() {
        return mAdverts;
    }

    public AvCategories getAvCategories() {
        return mAvCategories;
    }

    public BundleProductsModel getBundleProducts() {
        return mBundleProducts;
    }

    public PdfBundles getBundles() {
        return mPdfBundles;
    }

    public Categories getCategories() {
        return mCategories;
    }

    public String getInitCountryCode() {
        return mInitCountryCode;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public MainJSON getMainJSON() {
        return mMainJSON;
    }

    public PdfCategories getPdfCategories() {
        return mPdfCategories;
    }

    public PdfPlaces getPdfPlaces() {
        return mPdfPlaces;
    }

    public RegionModel getRegionModel() {
        return mRegionModel;
    }

    /**
     * Returns the stored Vector itself, so changes by a caller show up in this state.
     */
    public Vector<PdfDocument> getStartPageDocs() {
        return mStartPageDocs;
    }

    public PdfDocument getStartPageLatestDoc() {
        return mStartPageLatestDoc;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

	public void invalidate() {
		mValid = false;
	}

	public boolean isRestoredState() {
		return mIsRestoredState;
	}

	public boolean isValid() {
        return mValid;
    }

    public void setAdverts(Advertisements adverts) {
        mAdverts = adverts;
    }

    public void setAvCategories(AvCategories avCategories) {
        mAvCategories = avCategories;
    }

    public void setBundleProducts(BundleProductsModel bundleProductsModel) {
        mBundleProducts = bundleProductsModel;
    }

    public void setCategories(Categories categories) {
        mCategories = categories;
    }

    public void setInitCountryCode(String initCountryCode) {
        mInitCountryCode = initCountryCode;
    }

    public void setMainJSON(MainJSON mainJSON) {
        mMainJSON = mainJSON;
    }

    public void setPdfBundles(PdfBundles bundles) {
        mPdfBundles = bundles;
    }

    public void setPdfCategories(PdfCategories pdfCategories) {
        mPdfCategories = pdfCategories;
    }

    public void setPdfPlaces(PdfPlaces pdfPlaces) {
        mPdfPlaces = pdfPlaces;
    }

    public void setRegionModel(RegionModel regionModel) {
        mRegionModel = regionModel;
    }

    public void setStartPageDocs(Vector<PdfDocument> startPageDocs) {
        mStartPageDocs = startPageDocs;
    }

    public void setStartPageLatestDoc(PdfDocument startPageLatestDoc) {
        mStartPageLatestDoc = startPageLatestDoc;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }


    /**
     * Only a freshly initialized state shows new in-app messages; a restored one never does.
     */
    public boolean shouldShowNewInAppMessages() {
	    return !isRestoredState();
    }

	/**
	 * Milliseconds since the state was created, e.g. created at 1000 and now 4000 gives 3000.
	 */
	public long timeSinceInit() {
		return System.currentTimeMillis() - mTimestamp;
	}



	@Override
    public String toString() {
        // Lists only the scalar fields; the content models are left out.
        return "AppState{" +
                "mTimestamp=" + mTimestamp +
                ", mLocaleCode='" + mLocaleCode + '\'' +
                ", mStatusCode=" + mStatusCode +
                ", mInitCountryCode='" + mInitCountryCode + '\'' +
                ", mValid=" + mValid +
                ", mIsRestoredState=" + mIsRestoredState +
                '}';
	}
}
