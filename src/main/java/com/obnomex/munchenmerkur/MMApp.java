/*
 * Serves as the application object: it configures the reader, payment, push and cloud libraries,
 * classifies publication groups and grants extra document access. setupConfig must run first,
 * because it creates Consts and the search and bookmark callback that later hooks use.
 * setupRegionals sorts groups by short-name prefix into regions, supplement groups ("BLG") and
 * brochure groups ("PRP"). The region and supplement accessors, the selected-region preferences
 * and the access filter all read that shared state. The filter is attached whenever the
 * subscription model loads or is restored. Pending "open after download" requests are kept in
 * several linked fields and acted on in onZipDownloadCompleted. Auto-deletion of old downloads is
 * started from processPdfPlaces.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.munchenmerkur.utils.PushUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tmgs.BaseCloudConnectedAppCallback;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.GlobalScope;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements EvReceiver so that uiEvent can receive the temporary region event registered in
 * initOnMainActivityCreate.
 */
public class MMApp extends App implements EvReceiver {
    /**
     * Preference keys. The read sites below supply the default for each key: GA and both push
     * switches default to true, the others to false or to the NOT_SET marker.
     */
    private static final String PREF_GA_ENABLED = "prefGaEnabled";
    private static final String PREF_SELECTED_REGION_CODE = "selectedRegionCode";
    public static final String PREF_SELECTED_REGION_PDFGROUP_ID = "selectedRegionPdfGroupId";
    private static final String PREF_NEW_ISSUE_PUSH_ENABLED = "prefNewIssuePushEnabled";
    private static final String PREF_NEWSTICKER_PUSH_ENABLED = "prefNewstickerPushEnabled";

    public static final String PREF_SSO_USER_EMAIL = "prefSsoUserEmail";
    public static final String PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES = "autodelete_exclude_bookmarked_issues";

    public static final String AGB_KEY = "termsOfUse";
    public static final String DATENSCHUTZ_KEY = "privacy";
    public static final String IMPRESSUM_KEY = "impressum";
    public static final String FAQ_KEY = "faq";
    public static final String DELETE_ACCOUNT_KEY = "deleteAccount";

    public static final String WELCOME_BOARDING_KEY = "WelcomeUrl";
    public static final String TUTORIAL_KEY = "TutorialUrl";

    public static final boolean DBG = false;

    public static final String TAG = "MM_" + MMApp.class.getSimpleName();

    /**
     * Short-name prefixes that classify a group as a supplement group or a brochure group. The
     * match is a case-sensitive startsWith, and any other group counts as a region.
     */
    public static final String GROUP_CODE_PREFFIX_BEILAGEN = "BLG";
    public static final String GROUP_CODE_PREFFIX_PROSPEKTE = "PRP";
    public static final String GROUP_CODE_NOT_SET = "NOT_SET"; //used for getSelectedRegionCode() to be able to store null value
    /**
     * Short name of the region chosen as fallback by setRegionWithLatestBoughtIssueOrDefault when
     * no subscription decides the region.
     */
    public static final String GROUP_CODE_DEFAULT = "DEFAULT";

    /**
     * setSelectedRegionPdfGroup posts EV_REGION_CHANGED with the new PdfGroup as its payload.
     */
    public static final String EV_REGION_CHANGED = "evRegionChanged";
    public static final String EV_TRIAL_ABO_ACTIVATED = "evTrialAboActivated";
    public static final String EV_OPENED_READER = "evOpenedReader";

    /**
     * Region chosen temporarily through the "ev_temp_region_changed" event. getTmpRegion fills it
     * lazily from the permanently selected region.
     */
    private PdfGroup mTmpRegion;

    /**
     * Stays null until setupConfig assigns an MMAppCloudCallback. onArchivModelLoaded,
     * onAppActivated and onAppDeactivated all dereference it.
     */
    protected TMGSAppCallback mTMGSAppCallback = null;

    /**
     * Visible groups that are neither supplements nor brochures. setupRegionals replaces this list
     * in one assignment after building it, and most region lookups in this class read it.
     */
    protected List<PdfGroup> mRegionGroups = new ArrayList<>();
    /**
     * Set by setupRegionals to the last visible group whose code starts with the matching prefix,
     * so only one group of each kind is kept here.
     */
    protected PdfGroup mBeilageGroup = null;
    protected PdfGroup mProspekteGroups = null;


    /**
     * Chooses which downloaded issues the base auto-delete task removes, using an age cutoff and,
     * optionally, sparing bookmarked issues.
     */
    class AutoDeleteOldIssuesTask extends OldIssuesAutoDeleteTask{
        @Override
        protected List getDocsToRemove(Date referenceDate, int days){
            // Sorts a copy, so the archive's own document list keeps its order.
            List docs = new ArrayList<PdfDocument>(App.get().archive().getDocuments());
            Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);

            List docsToRemove = new ArrayList<PdfDocument>();
            // The cutoff is the reference date minus the given days. For example, with days 30,
            // anything last touched more than 30 days before the reference date qualifies.
            Calendar autoDeleteDateCal = Calendar.getInstance();
            autoDeleteDateCal.setTime(referenceDate);
            autoDeleteDateCal.add(Calendar.DATE, -days);
            Date autoDeleteDate = autoDeleteDateCal.getTime();
            // The exclusion setting is read once per run, not once per document.
            boolean excludeBookmarkedIssues = MMApp.get().oldIssuesAutoDeleteExludeBookmarkedEnabled();

            for (PdfDocument doc : (ArrayList<PdfDocument>)docs) {
                // Only issues whose zip folder reports READY, meaning fully downloaded, are
                // candidates; others are never returned.
                ZipDir pdfFolder = MMApp.this.getZipDirForDoc(doc);

                if (pdfFolder.getStatus() == ZipDir.READY) { //pdf downloaded

                    // A multi-day issue is judged by its end date alone, not by its file
                    // timestamps.
                    if (doc.getEndDate() != null && doc.getEndDate().before(autoDeleteDate)) { //end date of a multi-day issue is older than autoDeleteDate

                        // With exclusion off, the bookmark lookup is skipped entirely. With
                        // exclusion on, an issue with at least one cloud bookmark is kept.
                        if (!excludeBookmarkedIssues || !MMApp.this.pdfHasBookmarks(doc.getId())) {
                            docsToRemove.add(doc);
                        }

                    }else {
                        // Single-day issues are judged by the modification time of their PDF
                        // files, which are found by the document id and the "pdf" extension.
                        File[] pdfs = pdfFolder.listFiles(String.valueOf(doc.getId()), "pdf");

                        for (File pdf : pdfs) {
                            Date date = new Date(pdf.lastModified());

                            if (date.before(autoDeleteDate)) { //pdf is older than autoDeleteDate

                                if (!excludeBookmarkedIssues || !MMApp.this.pdfHasBookmarks(doc.getId())) {
                                    docsToRemove.add(doc);
                                }
                                // The loop stops at the first file older than the cutoff, even
                                // when the issue is spared, so each issue is added at most once.
                                break;
                            }
                        }
                    }
                }
            }

            return docsToRemove;
        }
    }

    /**
     * Reports whether the cloud bookmark store holds any bookmark for the document id. A null
     * list, an empty list or any Throwable from the lookup all yield false.
     */
    public boolean pdfHasBookmarks(int docId) {
        try {
            List<CloudBookmark> marks = CloudBookmarksManager.get().getBookmarksForPdf(docId);
            return marks != null && !marks.isEmpty();
        } catch (Throwable ignore) {  }

        return false;
    }

    /**
     * Same lookup and error handling as pdfHasBookmarks.
     */
    public boolean pdfHasMerks(int docId) {
        try {
            List<CloudBookmark> marks = CloudBookmarksManager.get().getBookmarksForPdf(docId);
            return marks != null && !marks.isEmpty();
        } catch (Throwable ignore) {  }

        return false;
    }


    @Override
    protected void onArchivModelLoaded(ArchiveModel model) {
        // The base handling runs first. TMGSManager is then initialised with the callback created
        // in setupConfig.
        super.onArchivModelLoaded(model);

        if (hasXmlFeatures()){
            TMGSManager.init(mTMGSAppCallback);
        }

        // The notification prompt is only checked once boarding is done, which also requires a
        // selected region.
        if (MMApp.get().isBoardingDone()) {
            PushUtils.INSTANCE.checkNotificationsEnabled(App.get().getCurrActivity());
        }
    }

    /**
     * Adapts the search and bookmark library to this app: it decides which groups are searched,
     * which date range applies and how taps on results or bookmarks are routed to MainActivity.
     */
    class MMAppCloudCallback extends BaseCloudConnectedAppCallback{

        @Override
        protected List genAccessibleDocuments() {
            List<PdfDocument> ret = new ArrayList<>();

            App app = App.get();
            List groups = app.getState().getPdfPlaces().getGroups();
            for (int i = 0; i < groups.size(); i++) {
                PdfGroup group = app.getState().getPdfPlaces().getGroups().get(i);
                if (group == null)
                    continue;
                Vector<PdfDocument> allDocs = (Vector<PdfDocument>)group.getDocuments();
                List<? extends PdfDocument> archiveMergedDocs = app.archive().getDocumentsMerged(group, allDocs, true, null);
                Iterator<? extends PdfDocument> archiveMergedDocsIt = archiveMergedDocs.iterator();
                while (archiveMergedDocsIt.hasNext()){
                    PdfDocument currDoc = archiveMergedDocsIt.next();
                    if (isIssueAccessible(currDoc)){
                        ret.add(currDoc);
                    }
                }
            }

            return ret;
        }

        @Override
        public List genSearchablePdfGroups() {
            List ret = new ArrayList<PdfGroup>();
            List<PdfGroup> regionGroups = MMApp.this.mRegionGroups;
            if (regionGroups != null && regionGroups.size() > 0) {
                ret.addAll(MMApp.this.mRegionGroups);
            }
            return ret;
        }

        @Override
        public boolean noNetworkForTMGSAction(){
            try {
                MainActivity activity = (MainActivity)MMApp.this.getCurrActivity();
                return activity.noNetwork();
            } catch (Throwable t){
                return true;
            }
        }

        @Override
        public List getSearchablePdfGroups(TMGSQuery.TYPE searchType){
            if (searchType != null && searchType != TMGSQuery.TYPE.BOOKMARKS_ORGANIZE){
                return super.getSearchablePdfGroups(searchType);
            }else{
                return bookmarkGroupsOf(MMApp.this);
            }
        }

        @Override
        public Date genMinSearchDate(){
            return getMinSelectableDate();
        }


        @Override
        public Date genMaxSearchDate() {
            //Return current date for non logged in users
            if (!MMApp.get().sso().isLoggedIn()) {
                return new Date();
            } else {
                return super.genMaxSearchDate();
            }
        }


        @Override
        protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE searchType){
            List<PdfGroup> pdfGroups;
            int daysToSearch;

            try {
                String  paramName = MMApp.get().sso().isLoggedIn() ? "GSSearchRange" : "GSSearchRngGuest";
                daysToSearch = Integer.parseInt(App.get().getState().getMainJSON().getParameter(paramName));
            } catch (Throwable t){
                t.printStackTrace();
                daysToSearch = 7; //Default
            }
            JSONArray arr = new JSONArray();
            if (daysToSearch < 0){
                return arr;
            }

            // This goes through the overridable getSearchablePdfGroups, so bookmark organisation
            // searches the wider bookmark group set.
            pdfGroups = getSearchablePdfGroups(searchType);

            for (int i = 0; i < pdfGroups.size(); i++) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(Integer.toString(pdfGroups.get(i).getGroupId()), daysToSearch);
                    arr.put(jsonObj);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }

            return arr;
        }

        @Override
        public String getFilterDateSetParam(){
            String  paramName = MMApp.get().sso().isLoggedIn() ? "GSDateSet" : "GSDateSetGuests";
            String dateSet = App.get().getState().getMainJSON().getParameter(paramName);
            if (dateSet == null || dateSet.length() <= 0){
                dateSet = super.getFilterDateSetParam();
            }
            return dateSet;
        }

        @Override
        public Date getMinSelectableDate(){
            Date minDate;
            Calendar calMax = Calendar.getInstance();
            calMax.add(Calendar.WEEK_OF_YEAR, -1); //One week back by default
            minDate = calMax.getTime();

            if (MMApp.get().sso().isLoggedIn()) {
                List groups = App.get().getState().getPdfPlaces().getGroups();
                for (int i = 0; i < groups.size(); i++) {
                    PdfGroup docGroup = (PdfGroup)groups.get(i);
                    if (docGroup == null || !MMApp.get().isMainGroup(docGroup))
                        continue;
                    Vector<PdfDocument> allDocs = docGroup.getDocuments();
                    List<? extends PdfDocument> archiveMergedDocs = App.get().archive().getDocumentsMerged(docGroup, allDocs, true, null);
                    Iterator<? extends PdfDocument> archiveMergedDocsIt = archiveMergedDocs.iterator();
                    while (archiveMergedDocsIt.hasNext()){
                        PdfDocument currDoc = archiveMergedDocsIt.next();
                        // For example, if the oldest merged main issue was released 40 days ago,
                        // that date wins. If every main issue is from the last three days, the
                        // one-week default stays.
                        if (currDoc.getReleaseDateFull().before(minDate)){
                            minDate = currDoc.getReleaseDateFull();
                        }
                    }
                }
            }

            return minDate;
        }

        @Override
        public boolean onBookmarkClicked(P4PFragment f, TMGSBookmark bm) {
            if (bm.getType() == TMGSBookmark.TYPE.ARTICLE && bm.getArticle() != null){
                return articleClicked(f, bm.getArticle());
            } else {
                PdfDocument pdf = bm.getIssue();
                if (isIssueAccessible(bm.getIssueId())) {
                    if (pdf != null && App.get().getZipDirForDoc(pdf).getStatus() == ZipDir.READY) {
                        return f.getP4PActivity().openReader((CloudBookmark) bm.getSrcObject());
                    } else {
                        //PDF not downloaded, download it
                        ((MainActivity)MMApp.this.getCurrActivity()).showDocumentMissingDialog(pdf, bm.getArticleId(), (CloudBookmark)bm.getSrcObject());
                        return true;
                    }
                } else {
                    // With no access and no issue object there is nothing to buy, and the method
                    // falls through to return false.
                    if (pdf != null) {
                        //Zugriff nicht gestattet, fragen ob kaufen...
                        setupAutoOpenCloudBookmark((CloudBookmark) bm.getSrcObject()); //Store bookmark to open after purchase ready
                        ((MainActivity)MMApp.this.getCurrActivity()).showBuyFragment(pdf);
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void onSearchFragmentBackPressed(TMGSSearchFragment f, P4PActivity activity){
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).hideFullscreenFragment();
            } else {
                super.onSearchFragmentBackPressed(f, activity);
            }
        }

        @Override
        public TMGSFilter getDefaultBookmarksFilter(){
            return new TMGSFilter.Builder()
                    .setStartDate(minBookmarkDateOf(MMApp.this))
                    .setAllPdfGroups(bookmarkGroupsOf(MMApp.this))
                    .assumeCurrentDateSetupIsDefault()
                    .build();
        }

        @Override
        public boolean isUserSelectedGroup(PdfGroup group){
            PdfGroup slct = MMApp.this.getSelectedRegionPdfGroup();
            if (slct == null)
                return false;
            return (MMApp.this.getSelectedRegionPdfGroup().getGroupId() == group.getGroupId());
        }

        @Override
        public boolean articleClicked(P4PFragment currentFragment, TMGSArticle article){
            boolean openedFulltext = false;
            if (isIssueAccessible(article.getIssueId())) {
                //Access is OK
                PdfDocument pdf = article.getIssue();

                if (pdf != null && App.get().getZipDirForDoc(pdf).getStatus() == ZipDir.READY) {
                    openedFulltext = ((MainActivity)MMApp.this.getCurrActivity()).openPdf(pdf, article.getArticleId());
                } else {
                    //PDF not downloaded, download it
                    ((MainActivity)MMApp.this.getCurrActivity()).showDocumentMissingDialog(pdf, article.getArticleId());
                    openedFulltext = true;
                }
            } else {
                //Zugriff nicht gestattet, fragen ob kaufen...
                ((MainActivity)MMApp.this.getCurrActivity()).showBuyFragment(article.getIssue(), article.getArticleId());
                openedFulltext = true;
            }

            return openedFulltext;
        }

        @Override
        public boolean disableIssuesFilter(Fragment fragCaller, TMGSFilterController.FILTER_POPUP filterPopup){
            return MMApp.get().disableIssuesFilter(fragCaller, filterPopup);
        }

    }

    /**
     * Default hook: the issues filter is never disabled here.
     */
    protected boolean disableIssuesFilter(Fragment fragCaller, TMGSFilterController.FILTER_POPUP filterPopup){
        return false;
    }

    /**
     * Static accessors through which the callback reaches the private bookmark-group and
     * minimum-date helpers.
     */
    static List bookmarkGroupsOf(MMApp app){
        return app.getAllBookmarksPdfGroups();
    }

    static Date minBookmarkDateOf(MMApp app){
        return app.getMinBookmarkDate();
    }

    /**
     * Clears only the plain document target. Pending article or bookmark fields are left as they
     * are.
     */
    public void disableAutoOpenDoc(){
        mAutoOpenDoc = null;
        mAutoOpenDocName = null;
    }

    /**
     * Pending "open after download" state. mAutoOpenDoc is shared by all three kinds of request,
     * and onZipDownloadCompleted picks the branch by which fields are set.
     */
    private String mAutoOpenDocName = null; //Associated with mAutoOpenCloudBookmark, mAutoOpenArticleId, mAutoOpenDoc
    private PdfDocument mAutoOpenDoc = null;
    /**
     * Ignored while a document or an article request is pending. The zip folder name is stored so
     * the finished download can be matched by name.
     */
    public void setupAutoOpenDoc(PdfDocument pdf){
        //Dont add autoopendoc link if other autoopen one exists
        if (mAutoOpenDoc == null && mAutoOpenArticleId == null) {
            mAutoOpenDoc = pdf;
            mAutoOpenDocName = getZipDirForDoc(pdf).getName();
        }
    }

    private String mAutoOpenArticleDocName = null;
    private String mAutoOpenArticleId = null; //Associated with mAutoOpenDocName, mAutoOpenDoc
    /**
     * The first pending article wins. It cancels document and bookmark requests, and its folder
     * name goes into mAutoOpenArticleDocName, not mAutoOpenDocName.
     */
    public void setupAutoOpenArticle(PdfDocument docToOpen, String articleId){
        //Dont add another autoOpenArticle link if existing one
        if (mAutoOpenArticleId != null) {
            return;
        }
        //Disable others because cant open doc autoopen and article open at same time
        disableAutoOpenDoc();
        disableAutoCloudBookmark();

        mAutoOpenArticleId = articleId;
        mAutoOpenDoc = docToOpen;
        mAutoOpenArticleDocName = getZipDirForDoc(docToOpen).getName();
    }

    private CloudBookmark mAutoOpenCloudBookmark = null;
    /**
     * The first pending bookmark wins. It cancels document and article requests, then targets the
     * bookmark's own document and folder name.
     */
    public void setupAutoOpenCloudBookmark(CloudBookmark bm){
        //Dont add another autoCloudBookmark if autobookmark active
        if (mAutoOpenCloudBookmark != null) {
            return;
        }
        //Autoopen cloud bookmark cancels other possible plans for autoopendoc or autoopenarticle
        disableAutoOpenDoc();
        disableAutoOpenArticle();

        mAutoOpenCloudBookmark = bm;
        mAutoOpenDoc = bm.getPdfDocument();
        mAutoOpenDocName = getZipDirForDoc(bm.getPdfDocument()).getName();
    }

    /**
     * Clears the bookmark along with the shared document and name fields.
     */
    public void disableAutoCloudBookmark(){
        mAutoOpenDoc = null;
        mAutoOpenDocName = null; //Associated with mAutoOpenCloudBookmark, mAutoOpenArticleId, mAutoOpenDoc
        mAutoOpenCloudBookmark = null;
    }

    public void disableAutoOpenArticle(){
        mAutoOpenDocName = null;
        mAutoOpenDoc = null;
        mAutoOpenArticleDocName = null;
        mAutoOpenArticleId = null;
    }

    /**
     * True while any auto-open field is set, whichever kind of request set it.
     */
    public boolean autoOpenActive(){
        return mAutoOpenDocName != null || mAutoOpenDoc != null
                || mAutoOpenArticleDocName != null || mAutoOpenArticleId != null
                || mAutoOpenCloudBookmark != null;
    }

    /**
     * Shorthand for App.get() cast to this class.
     */
    public static MMApp get() {
        return (MMApp) App.get();
    }

    /**
     * Starts at now and moves back to the oldest release date among merged documents of every
     * non-null group, including supplements and brochures. Unlike getMinSelectableDate, it has no
     * login check and no one-week default.
     */
    private Date getMinBookmarkDate(){
        Date minDate = new Date();
        List<PdfGroup> groups = App.get().getState().getPdfPlaces().getGroups();
        for (Iterator<PdfGroup> groupIt = groups.iterator(); groupIt.hasNext(); ){
            PdfGroup group = groupIt.next();
            if (group != null) {
                List<? extends PdfDocument> mergedDocs = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                for (Iterator<? extends PdfDocument> docIt = mergedDocs.iterator(); docIt.hasNext(); ){
                    PdfDocument doc = docIt.next();
                    if (doc.getReleaseDateFull().before(minDate)){
                        minDate = doc.getReleaseDateFull();
                    }
                }
            }
        }

        return minDate;
    }

    /**
     * The order is regions, then every supplement group (hidden ones included), then the brochure
     * group. contains() prevents duplicates.
     */
    private List<PdfGroup> getAllBookmarksPdfGroups(){
        List ret = new ArrayList<PdfGroup>(get().getRegionGroups());
        List<PdfGroup> beilageGroups = get().getAllBeilageGroups();
        Iterator<PdfGroup> beilIt = beilageGroups.iterator();
        while (beilIt.hasNext()){
            PdfGroup beilGroup = beilIt.next();
            if (!ret.contains(beilGroup))
                ret.add(beilGroup);
        }
        PdfGroup prospectiveGroup = get().getProspekteGroups();
        if(prospectiveGroup!=null && !ret.contains(prospectiveGroup)){
            ret.add(prospectiveGroup);
        }
        return ret;
    }

    @Nullable
    private PdfGroup getAlphabeticallyOrderedFirstGroup(List<PdfGroup> groups){
        PdfGroup ret;
        if (groups != null && groups.size() > 0) {
            Collections.sort(groups, PdfGroup.NAME_AZ_COMPARATOR);
            ret = groups.get(0);
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Reads stored credentials from a separate preferences file. The result is {email, password},
     * with empty strings for missing entries.
     */
    public String[] getSSOCredentialFromOldApp() {
        String[] ret = new String[2];
        SharedPreferences sPref = getApplicationContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        ret[0] = sPref.getString("user_email", "");
        ret[1] = sPref.getString("user_password", "");

        return ret;
    }

    @Override
    protected void afterInitSettings() {
        // The app offers German only and uses it as the default language.
        super.afterInitSettings();

        Settings.get().setSupportedLanguages(new String[]{
                "de",
        });
        Settings.get().setDefaultLanguage("de");
    }

    @Override
    public void appIdUnregisterCompleted(boolean succ) {
        //Hide loading popup
        getCurrActivity().hideBlockingProgressDialog();
        if (getState().getStatusCode() == 3) {
            //Unregister done, trigger app init again
            getState().setStatusCode(1);
            fireAppInit();
        }
    }

    @Override
    public synchronized void appIdGetOldIdFromUserOrUnregister(String newAppId) {
        // The new id is not used. The task is started with the current app state.
        new AppIdOldIdVerifiedTask(getState()).execute(new Void[]{null});
    }

    @Override
    protected void onAboModelLoaded(AboModel abo) {
        // The extra access filter is attached after the base load, and access listeners are
        // notified so that views can re-evaluate which issues are open.
        super.onAboModelLoaded(abo);
        abo.addTmpDocAccess(mMMDocAccessFilter);
        fireDocAccessUpdated();
    }

    @Override
    public synchronized boolean restoreAbos(AppState state, AboModel abo, ArchiveModel archive, boolean forceRestore, boolean silentRestore) {
        boolean restored = super.restoreAbos(state, abo, archive, forceRestore, silentRestore);
        abo.addTmpDocAccess(mMMDocAccessFilter);
        return restored;
    }

    @Override
    protected String getAppMainProcessName(){
        return "de" + ".cominto" + ".blaetterkatalog" + ".customer" + ".hna";
    }

    //Grants access to probe abo issues, supplements of accessible main issues and prospekte
    protected DocAccessFilter mMMDocAccessFilter = new DocAccessFilter() {
        //Keep docids and applicable products for valid access to docs
        SparseArray productsByDocId = new SparseArray();

        @Override
        public boolean hasDocAccess(PdfDocument doc) {
            boolean ret = false;

            // Same lock as the synchronized getDocAccessProducts, so the map is never read while a
            // rule is writing to it.
            synchronized (this) {
                if (isMainDoc(doc)) {
                    try{
                        // A main issue is free when any probe subscription started on the same
                        // calendar day as its release. The group's probe product, if any, is
                        // recorded under the issue id.
                        for (AboModel.Item item: abo().getAllAbos()) {
                            if (AboProduct.productIdIsProbeAbo(item.getProductId())) {
                                if (DateUtils.isSameDay(item.getStartDate(), doc.getReleaseDateFull())) {
                                    //Probe abo created at same day as doc is released - allow access
                                    //Keep track of the doc//productId that made this docAccess valid
                                    AboProduct product = doc.getGroup().getProbeAboProduct(false);
                                    if (product != null){
                                        String[] prods = new String[]{ product.getProductId() };
                                        productsByDocId.put(doc.getId(), prods);
                                    }
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t){

                    }
                }
                // Any Throwable inside a rule only leaves that rule without effect, and the later
                // rules are still tried.
                if (!ret && isBeilagen(doc)) {
                    try{
                        // A supplement marked with the property public="true" is open to everyone.
                        if (doc.getProperty("public") != null && doc.getProperty("public").equals("true")){
                            ret = true;
                        } else {
                            //beilagen
                            List<AboProduct> singlePurchaseProducts = doc.getSinglePurchaseProducts();
                            boolean hasSinglePurchaseProductsAvailable = singlePurchaseProducts != null && singlePurchaseProducts.size() > 0;
                            // Supplements that can be bought singly get no free access here.
                            // Otherwise the first main issue with the same release date that the
                            // subscription model opens grants access.
                            if (!hasSinglePurchaseProductsAvailable){
                                List<PdfDocument> filtered = App.get().getState().getPdfPlaces().findDocumentsByDate(doc.getReleaseDateFull());
                                Iterator<PdfDocument> filteredIt = filtered.iterator();
                                while (filteredIt.hasNext()) {
                                    PdfDocument currDoc = filteredIt.next();
                                    if (isMainDoc(currDoc) && abo().hasDocAccess(currDoc)) {
                                        //Main doc from region on same date
                                        String[] prods = abo().getDocAccessProducts(currDoc);
                                        if (prods != null) {
                                            // Products are recorded under the main issue's id, not
                                            // under the supplement's id.
                                            productsByDocId.put(currDoc.getId(), prods);
                                        }
                                        ret = true;
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Throwable t){

                    }
                }
                if (!ret && isProspekte(doc)) {
                    //prospekte are always accessible
                    ret= true;
                }
            }

            return ret;
        }

        @Override
        public synchronized String[] getDocAccessProducts(PdfDocument doc){
            String[] prod = (String[])productsByDocId.get(doc.getId());
            if (prod != null){
                return prod;
            }
            return new String[0];
        }

    };


    public PdfGroup getBeilageGroup(){
        return mBeilageGroup;
    }

    public PdfGroup getProspekteGroups(){
        return mProspekteGroups;
    }

    public List<PdfGroup> getRegionGroups(){
        return mRegionGroups;
    }

    public boolean isBeilagen(PdfDocument doc){
        return isBeilagen(doc.getGroup());
    }

    public boolean isProspekte(PdfDocument doc){
        return isProspekte(doc.getGroup());
    }

    /**
     * False for a null group or a null short name; otherwise a case-sensitive prefix test.
     */
    public boolean isBeilagen(PdfGroup group){
        if (group != null && group.getShortName() != null && group.getShortName().startsWith(GROUP_CODE_PREFFIX_BEILAGEN)){
            return true;
        }
        return false;
    }

    public boolean isProspekte(PdfGroup group){
        if (group != null && group.getShortName() != null && group.getShortName().startsWith(GROUP_CODE_PREFFIX_PROSPEKTE)){
            return true;
        }
        return false;
    }

    /**
     * Anything that is neither supplement nor brochure counts as main, including a null group, for
     * which both tests return false.
     */
    public boolean isMainGroup(PdfGroup group){
        return (!isBeilagen(group) && !isProspekte(group));
    }

    public boolean isMainDoc(PdfDocument doc){
        return (!isBeilagen(doc) && !isProspekte(doc));
    }

    @Override
    public boolean downloadDoc(PdfDocument doc) {
        setupAutoOpenDoc(doc);
        doc.isTypePdf();
        if (!isMainDoc(doc) && !isBeilagen(doc)) {
            isProspekte(doc);
        }
        FirebaseAnalyticsUtils.trackEvent("PDF Download", "Download", doc.getName());
        // Local access is recorded only for documents the subscription model currently opens.
        if (abo().hasDocAccess(doc)) {
            abo().addLocalDocAccess(doc);
        }
        //Let the media browser service know about the document
        Intent intent = new Intent(this, MMMediaBrowserService.class);
        intent.setAction("de.cominto.blaetterkatalog.customer.hna.p4pmediabrowser.action.UPDATE_DOCUMENT");
        intent.putExtra("documentId", doc.getId());
        startService(intent);
        return super.downloadDoc(doc);
    }

    /**
     * Downloaded means the document's zip folder reports READY.
     */
    public boolean isDocDownloaded(PdfDocument doc) {
        return getZipDirForDoc(doc).getStatus() == ZipDir.READY;
    }

    @Override
    public AppState processPdfPlaces(AppState state){
        if(state.isRestoredState() || getCurrActivity() == null) return state;

        // The auto-delete task is created and started from the UI thread, while the preview
        // cleanup below starts on the calling thread.
        getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AutoDeleteOldIssuesTask task = new AutoDeleteOldIssuesTask();
                task.executeOnP4PExecutor(new Void[]{null});
            }
        });

        MMOldPreviewIssuesDeleteTask unusedDeletetask = new MMOldPreviewIssuesDeleteTask();
        unusedDeletetask.execute();

        return state;
    }

    /**
     * Collects hidden groups, treating a null short name as an empty code, and leaves out
     * supplement and brochure groups.
     */
    public List<PdfGroup> getHiddenRegionGroups() {
        ArrayList<PdfGroup> hiddenRegions = new ArrayList<PdfGroup>();

        List<PdfGroup> allGroups = getState().getPdfPlaces().getGroups();
        for (PdfGroup group : allGroups) {
            if (!group.isHidden()) continue;

            String groupCode = group.getShortName();
            if (groupCode == null) groupCode = "";

            //exclude beilagen and prospekte
            if (groupCode.startsWith(MMApp.GROUP_CODE_PREFFIX_PROSPEKTE) || groupCode.startsWith(MMApp.GROUP_CODE_PREFFIX_BEILAGEN)) {
                continue;
            }
            hiddenRegions.add(group);
        }

        return hiddenRegions;
    }

    @Override
    public AppState setupRegionals(AppState state) {
        List<PdfGroup> regionGroups = new ArrayList<PdfGroup>();
        List<PdfGroup> allGroups = state.getPdfPlaces().getGroups();

        String selectedRegion = getSelectedRegionCode();
        for (int i = 0; i < allGroups.size(); i++) {

            String groupCode = allGroups.get(i).getShortName();
            if (groupCode == null) groupCode = "";

            PdfGroup currGroup = allGroups.get(i);
            // The stored code is compared case-insensitively, so "abc" matches a group named
            // "ABC". The group id is saved even when that group is hidden.
            if(groupCode.equalsIgnoreCase(selectedRegion)){
                App.editPreferences().putInt(PREF_SELECTED_REGION_PDFGROUP_ID, currGroup.getGroupId()).commit();
            }
            if (groupCode.startsWith(MMApp.GROUP_CODE_PREFFIX_PROSPEKTE)) {
                //Prospekte group
                if(!currGroup.isHidden())
                    mProspekteGroups = currGroup;
            } else if (groupCode.startsWith(MMApp.GROUP_CODE_PREFFIX_BEILAGEN)) {
                //Beilage group
                if(!currGroup.isHidden())
                    mBeilageGroup = currGroup;
            } else {
                //Ordinary, regional group
                if (!currGroup.isHidden())
                    regionGroups.add(currGroup);
            }
        }

        //sort groups alphabetically by its name
        if(sortGroupsByName()){
            Collections.sort(regionGroups, PdfGroup.NAME_AZ_COMPARATOR);
        }

        mRegionGroups = regionGroups;

        return state;
    }

    public boolean sortGroupsByName(){
        return true;
    }

    public boolean singleRegion(){
        return false;
    }

    /**
     * Returns null for the NOT_SET marker, for a code that matches no visible region (for example,
     * one that has since become hidden) and on any Throwable. The match is case-insensitive on
     * short name.
     */
    public PdfGroup getSelectedRegionPdfGroup(){
        PdfGroup ret = null;
        try {
            String regionShortName = getSelectedRegionCode();
            if (regionShortName.equals(GROUP_CODE_NOT_SET)) //no code set
                return null;
            List<PdfGroup> groups = getRegionGroups();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getShortName() == null){
                    continue;
                }
                if (groups.get(i).getShortName().equalsIgnoreCase(regionShortName)) {
                    return groups.get(i);
                }
            }
        } catch (Throwable t){

        }

        return ret;
    }

    /**
     * The NOT_SET marker stands in for "nothing stored", so callers can compare against it instead
     * of checking for null.
     */
    public String getSelectedRegionCode() {
        return App.getPreferences().getString(PREF_SELECTED_REGION_CODE, MMApp.GROUP_CODE_NOT_SET);
    }

    /**
     * A null group is ignored. Code and id are committed together before the event is posted, so
     * listeners calling getSelectedRegionPdfGroup already see the new region. Push channels are
     * then resynchronised.
     */
    public void setSelectedRegionPdfGroup(PdfGroup pdfGroup) {
        if (pdfGroup != null) {
            String regionShortName = pdfGroup.getShortName();
            App.editPreferences().putString(PREF_SELECTED_REGION_CODE, regionShortName).
                    putInt(PREF_SELECTED_REGION_PDFGROUP_ID, pdfGroup.getGroupId()).commit();
            EV.post(EV_REGION_CHANGED, pdfGroup);

            PushUtils.INSTANCE.synchronizePushChannels();
        }
    }

    /**
     * Picks a region in priority order: a region with a ".prefered" subscription, then the
     * name-first region with a valid subscription, then the name-first region with any
     * subscription, then the current selection, then the DEFAULT region, then the first region.
     */
    public void setRegionWithLatestBoughtIssueOrDefault(){
        List<PdfGroup> candidates = new ArrayList<>();

        //Region of a preferred abo wins
        for (AboModel.Item item : abo().getAllAbos()) {
            // The first ".prefered" item in getAllAbos order wins, not the alphabetically first
            // one. Groups that are not visible regions are skipped.
            if (item.getProductId().endsWith(".prefered")) {
                PdfGroup group = App.get().getState().getPdfPlaces().findGroupById(item.getGroupId());
                if (group != null && mRegionGroups.contains(group)) {
                    setSelectedRegionPdfGroup(group);
                    return;
                }
            }
        }

        //Then the alphabetically first region with a currently valid abo
        for (AboModel.Item item : abo().getAllValidAbos(new Date())) {
            PdfGroup group = App.get().getState().getPdfPlaces().findGroupById(item.getGroupId());
            if (group != null && mRegionGroups.contains(group)) {
                candidates.add(group);
            }
        }
        PdfGroup firstValidGroup = getAlphabeticallyOrderedFirstGroup(candidates);
        if (firstValidGroup != null) {
            setSelectedRegionPdfGroup(firstValidGroup);
            return;
        }

        //Then the alphabetically first region with any abo
        for (AboModel.Item item : abo().getAllAbos()) {
            PdfGroup group = App.get().getState().getPdfPlaces().findGroupById(item.getGroupId());
            if (group != null && mRegionGroups.contains(group)) {
                candidates.add(group);
            }
        }
        PdfGroup firstAboGroup = getAlphabeticallyOrderedFirstGroup(candidates);
        if (firstAboGroup != null) {
            setSelectedRegionPdfGroup(firstAboGroup);
            return;
        }

        //Otherwise keep the selected region, or use the default one (or the first region)
        PdfGroup selected = get().getSelectedRegionPdfGroup();
        if (selected == null) {
            if (get().getRegionGroups().size() > 0) {
                selected = get().getRegionGroups().get(0);
            }
            for (PdfGroup group : get().getRegionGroups()) {
                String groupCode = group.getShortName() == null ? "" : group.getShortName();
                if (groupCode.equals(GROUP_CODE_DEFAULT)) {
                    selected = group;
                    break;
                }
            }
        }
        get().setSelectedRegionPdfGroup(selected);
    }

    /**
     * Boarding counts as done only if a region resolves and the stored flag is true, so losing the
     * region undoes it.
     */
    public boolean isBoardingDone(){
        if (getSelectedRegionPdfGroup() == null){
            return false;
        } else {
            return App.getPreferences().getBoolean("boardingDone", false);
        }
    }

    public void setBoardingDone(boolean done){
        App.editPreferences().putBoolean("boardingDone", done).commit();
    }

    /**
     * Analytics switch, on by default.
     */
    public boolean isGaEnabled() {
        return App.getPreferences().getBoolean(PREF_GA_ENABLED, true);
    }

    public void setGaEnabled(boolean gaEnabled) {
        App.editPreferences().putBoolean(PREF_GA_ENABLED, gaEnabled).commit();
    }

    /**
     * Whether auto-delete spares bookmarked issues; off by default.
     */
    public boolean oldIssuesAutoDeleteExludeBookmarkedEnabled() {
        return App.getPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES, false);
    }

    public void setOldIssuesAutoDeleteExludeBookmarkedEnabled(boolean excludeBookmarksEnabled) {
        App.editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES, excludeBookmarksEnabled).commit();
    }

    /**
     * Fixed push channel ids. setupConfig also uses them to set each channel's default
     * subscription.
     */
    public String getChannelNewIssue() {
        return "411";
    }
    public boolean getPushEnabledForNewIssue() {
        return App.getPreferences().getBoolean(PREF_NEW_ISSUE_PUSH_ENABLED, true);
    }
    public void setPushEnabledForNewIssue(boolean pushEnabledForNewIssueBroadcast) {
        App.editPreferences().putBoolean(PREF_NEW_ISSUE_PUSH_ENABLED, pushEnabledForNewIssueBroadcast).commit();
    }

    public String getChannelNews() {
        return "412";
    }
    public boolean getPushEnabledForNewsticker() {
        return App.getPreferences().getBoolean(PREF_NEWSTICKER_PUSH_ENABLED, true);
    }
    public void setPushEnabledForNewsticker(boolean gaEnabled) {
        App.editPreferences().putBoolean(PREF_NEWSTICKER_PUSH_ENABLED, gaEnabled).commit();
    }

    /**
     * Day-first patterns: "EEEE, dd.MM.yyyy" adds the weekday, and "dd.MM." drops the year.
     */
    SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM.");
    String issueDateFormat = "Ausgabe vom %s";
    String issueDateRangeFormat = "Ausgabe vom %s - %s";
    public String formatIssueDate(Date date) {
        return weekdayDateFormat.format(date);
    }

    /**
     * A single-day issue gives "Ausgabe vom dd.MM.yyyy". A range gives "Ausgabe vom dd.MM. -
     * dd.MM.yyyy", with the year shown only on the end date.
     */
    public String formatDateWithAusgabe(PdfDocument doc) {
        Date date = doc.getReleaseDateFull();
        Date endDate = doc.getEndDate();
        if (endDate == null) {
            return String.format(issueDateFormat, dateFormat.format(date));
        } else {
            String startInput = dayMonthFormat.format(date);
            String endInput = dateFormat.format(endDate);
            return String.format(issueDateRangeFormat, startInput, endInput);
        }
    }

    /**
     * Without an end date, returns the plain date. For a range, the start keeps its year only when
     * the two years differ.
     */
    public String formatLeoDate(PdfDocument doc) {
        Date date = doc.getReleaseDateFull();
        Date endDate = doc.getEndDate();
        if (endDate == null) {
            return dateFormat.format(date);
        } else {
            String dateInput = dateFormat.format(date);
            String endInput = dateFormat.format(endDate);
            // In "dd.MM.yyyy", substring(6) is the four-digit year and substring(0, 6) is
            // "dd.MM.", so a same-year range becomes "dd.MM. - dd.MM.yyyy".
            if (dateInput.endsWith(endInput.substring(6))) {
                dateInput = dateInput.substring(0, 6);
            }
            return dateInput + " - " + endInput;
        }
    }

    @Override
    public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {
        // The resource strings are passed in the constructor's order: single purchase, probe day,
        // probe days, x days, month, x months, year.
        return new AboProduct.AboDescriptionTexts(getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
    }

    public Set<String> getHtmlExternalBrowseeUrlPreffixes() {
        Set<String> ret = new HashSet<String>();

        try {
            String val = getState().getMainJSON().getParameter("htmlExternalUrls");
            JSONArray arr = new JSONArray(val);
            for (int i = 0; i < arr.length(); i++) {
                String currPreffix = arr.getString(i);
                if (!currPreffix.startsWith("http")) {
                    ret.add("http://" + currPreffix);
                    currPreffix = "https://" + currPreffix;
                }
                ret.add(currPreffix);
            }
        } catch (Throwable ignore) {}

        return ret;
    }

    /**
     * Enabled unless the DisableTrialAbo parameter is non-zero. Errors reading it leave the
     * feature enabled.
     */
    public boolean trialAboEnabled(){
        boolean ret = true;

        try {
            int disabled = getState().getMainJSON().getIntParameter("DisableTrialAbo", 0);
            if (disabled != 0){
                ret = false;
            }
        }catch (Throwable t){}

        return ret;
    }


    public boolean trialAboCheckDone(){
        return App.getPreferences().getBoolean("trialChecked", false);
    }

    public void trialAboCheckSetDone(boolean done){
        App.editPreferences().putBoolean("trialChecked", done).commit();
    }

    /**
     * The guards run in order: feature disabled, already checked, boarding pending. Only the
     * hide-probe case marks the check done here; otherwise the task runs for the selected region.
     */
    public void trialAboCheck() {
        try {
            if (!trialAboEnabled())
                return;
            if (trialAboCheckDone()){
                return;
            }
            if (!isBoardingDone()){ //Need to wait for boarding to check abo
                return;
            }
            if (App.get().shouldHideProbeAbo()){
                trialAboCheckSetDone(true);
                return;
            }
            PdfGroup group = getSelectedRegionPdfGroup();
            TrialAboCheckTask task = new TrialAboCheckTask();
            task.executeOnP4PExecutor(group);
        } catch(Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public boolean uiEvent(String cmd, Object msg) {
        if (cmd.equals("ev_temp_region_changed")) {
            //Event carries the groupId of the temporarily selected region
            mTmpRegion = MMApp.get().getState().getPdfPlaces().findGroupById((Integer)msg);
            if (mTmpRegion == null){
                //Fall back to the permanently selected region
                mTmpRegion = MMApp.get().getSelectedRegionPdfGroup();
            }
        }

        return true;
    }

    @Override
    protected void onAppActivated(){
        mTMGSAppCallback.appSessionStarted();
    }

    @Override
    protected void onAppDeactivated(){
        mTMGSAppCallback.appSessionEnded();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // WebView contents can be debugged in non-live builds only.
        if (!C.IS_LIVE_BUILD) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void initOnMainActivityCreate() {
        PayLib.initGoogleApi3(getApplicationContext(), Consts.get.PLAYK, false);

        EV.register("ev_temp_region_changed", this);
    }

    public String getCustomDocInfoForGroup(PdfGroup group){
        return null;
    }

    public boolean isSmartphone() {
        // Compares two integer resources. For example, a swdp of 360 against a min_tablet_swdp of
        // 600 gives true, and isTablet returns the opposite.
        int minWidthPixels = getResources().getInteger(R.integer.min_tablet_swdp);
        int currentScreenWidth = getResources().getInteger(R.integer.swdp);
        return currentScreenWidth < minWidthPixels;
    }
    public boolean isTablet() {
        return !isSmartphone();
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static CoroutineScope mGlobalCoroutineScope;
    /**
     * Lazily caches GlobalScope.INSTANCE. Concurrent first calls still store the same singleton.
     */
    public static CoroutineScope getGlobalCoroutineScope(){
        if (mGlobalCoroutineScope == null){
            mGlobalCoroutineScope = GlobalScope.INSTANCE;
        }
        return mGlobalCoroutineScope;
    }

    /**
     * Fixed feature switches that subclasses can override.
     */
    public boolean hideLoginOptions() {
        return false;
    }

    public boolean useAudioPlaylist(){
        return true;
    }

    public boolean hasXmlFeatures(){
        return true;
    }

    protected boolean shouldOverrideFeedbackEmail() {
        return false;
    }

    public boolean useXmlArticles(){
        return true;
    }

    @Override
    public void onZipDownloadCompleted(ZipDownload zipDownload) {
        MainActivity activity = ((MainActivity)getCurrActivity());
        if (mAutoOpenDoc != null && mAutoOpenDocName != null && mAutoOpenCloudBookmark != null) {
            try {
                // Only a download whose folder name equals the stored one triggers opening. Other
                // downloads leave the request pending.
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    //Download contains the requested file - open the bookmark
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        // A visible fullscreen fragment is hidden first so the reader comes to the
                        // front.
                        activity.hideFullscreenFragment();
                    }
                    activity.openPdf(mAutoOpenCloudBookmark);
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            } catch (Throwable t){
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            }
        } else if (mAutoOpenDoc != null && mAutoOpenDocName != null){
            try{
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    //Download contains the requested file - open the issue
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        activity.hideFullscreenFragment();
                    }
                    // The document is copied and the fields are cleared before openPdf runs, so
                    // the request is already gone even if opening fails.
                    PdfDocument logdoc = mAutoOpenDoc;
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    activity.openPdf(logdoc, -1, false);
                }
            } catch (Throwable t){
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                }
            }
        } else if (mAutoOpenArticleId != null && mAutoOpenArticleDocName != null && mAutoOpenDoc != null) {
            try {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenArticleDocName)) {
                    //Download contains the requested file - open the article
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        activity.hideFullscreenFragment();
                    }
                    activity.openPdf(mAutoOpenDoc, mAutoOpenArticleId);
                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                    mAutoOpenDoc = null;
                }
            } catch (Throwable t) {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenArticleDocName)) {
                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                    mAutoOpenDoc = null;
                }
            }
        }
    }

    public String formatRegionGroupName(String name){
        return name;
    }

    public boolean useRatingPopup() {
        return false;
    }

    public boolean shouldShowAboInfoInPaywall(){
        return false;
    }

    /**
     * Works only for main issues. It collects supplements of the issue's group released at exactly
     * the same timestamp (equals, not same day) that cannot be bought singly.
     */
    public List<PdfDocument> getAllBeilagenForDoc(PdfDocument doc){
        List<PdfDocument> ret = new ArrayList<>();

        if (!isMainDoc(doc)){
            return ret;
        }

        List<PdfDocument> sourceDocs = getBeilagenDocs(doc.getGroup());

        for (int i = 0; i < sourceDocs.size(); i++){
            if (sourceDocs.get(i).getReleaseDateFull().equals(doc.getReleaseDateFull())
                    && !hasSinglePurchaseProductAvailable(sourceDocs.get(i))) {
                ret.add(sourceDocs.get(i));
            }
        }

        return ret;
    }

    /**
     * Same match as getAllBeilagenForDoc, but returns the first hit or null.
     */
    public PdfDocument getBeilagenForDoc(PdfDocument doc){
        if (!isMainDoc(doc)){
            return null;
        }

        List<PdfDocument> sourceDocs = getBeilagenDocs(doc.getGroup());

        for (int i = 0; i < sourceDocs.size(); i++){
            if (sourceDocs.get(i).getReleaseDateFull().equals(doc.getReleaseDateFull())
                    && !hasSinglePurchaseProductAvailable(sourceDocs.get(i))) {
                return sourceDocs.get(i);
            }
        }

        return null;
    }

    /**
     * Scans the products in order and stops at the first decisive one: a free-issue product gives
     * false, an available product gives true. For example, [unavailable, free, available] yields
     * false, and [available, free] yields true.
     */
    public boolean hasSinglePurchaseProductAvailable(PdfDocument doc){
        List<AboProduct> purProds = doc.getSinglePurchaseProducts();
        boolean hasProduct = false;

        if (purProds != null && purProds.size() > 0) {
            for (AboProduct purProd : purProds) {
                if (purProd.isFreeIssueProduct()) {
                    hasProduct = false;
                    break;
                }

                if (purProd.isAvailable()) {
                    hasProduct = true;
                    break;
                }
            }
        }

        return hasProduct;
    }

    /**
     * Purchasable when the subscription opens the document, when any single-purchase product
     * exists, or when a main issue from the same day is found.
     */
    public boolean isSupplementDocPurchasable(PdfDocument doc){
        if (abo().hasDocAccess(doc)){
            return true;
        }
        List<AboProduct> singlePurchaseProducts = doc.getSinglePurchaseProducts();
        if (singlePurchaseProducts != null && singlePurchaseProducts.size() > 0){
            return true;
        }
        //Purchasable if a main issue of the same day exists
        return getCurrentParrentDoc(doc) != null;
    }

    /**
     * The selected region is filled in only while no temporary region is set. Null is returned
     * when neither exists.
     */
    public PdfGroup getTmpRegion(){
        if (mTmpRegion == null){
            mTmpRegion = getSelectedRegionPdfGroup();
        }
        return mTmpRegion;
    }

    /**
     * Resets to the selected region and posts its id. uiEvent then receives it and resolves the id
     * again. Nothing is posted when no region is selected.
     */
    public void resetTmpRegion(){
        mTmpRegion = getSelectedRegionPdfGroup();
        if (mTmpRegion == null){
            return;
        }
        EV.post("ev_temp_region_changed", mTmpRegion.getGroupId());
    }

    /**
     * Searches the selected region first, then every region, and returns the first feed issue
     * released on the same calendar day as the child.
     */
    public PdfDocument getCurrentParrentDoc(PdfDocument docChild){
        PdfGroup selectedRegion = MMApp.get().getSelectedRegionPdfGroup();
        if (selectedRegion != null) {
            List<PdfDocument> currRegionDocs = selectedRegion.getDocuments();
            for (PdfDocument currRegionDoc : currRegionDocs) {
                if (DateUtils.isSameDay(currRegionDoc.getReleaseDateFull(), docChild.getReleaseDateFull())) {
                    return currRegionDoc;
                }
            }
        }
        List<PdfGroup> regions = MMApp.get().getRegionGroups();
        for (PdfGroup region : regions){
            List<PdfDocument> currRegionDocs2 = region.getDocuments();
            for (PdfDocument currRegionDoc : currRegionDocs2) {
                if (DateUtils.isSameDay(currRegionDoc.getReleaseDateFull(), docChild.getReleaseDateFull())) {
                    return currRegionDoc;
                }
            }
        }

        return null;
    }

    /**
     * Unlike getBeilagenDocs, this includes every supplement group, hidden ones too.
     */
    public List<PdfDocument> getAllBeilagenDocs(PdfGroup activeRegionGroup){
        List<PdfDocument> ret = new ArrayList<>();

        List<PdfGroup> beiGroups = getAllBeilageGroups();
        Iterator<PdfGroup> beiGroupsIt = beiGroups.iterator();
        while(beiGroupsIt.hasNext()){
            PdfGroup beiGroup = beiGroupsIt.next();
            ret.addAll(filterDocsFromSuplements(beiGroup.getDocuments(), activeRegionGroup));
        }

        return ret;
    }

    /**
     * Uses only the single visible supplement group set by setupRegionals, and returns an empty
     * list without one.
     */
    public List<PdfDocument> getBeilagenDocs(PdfGroup activeRegionGroup){
        List<PdfDocument> ret = new ArrayList<>();

        if (getBeilageGroup() != null){
            ret = filterDocsFromSuplements(getBeilageGroup().getDocuments(), activeRegionGroup);
        }

        return ret;
    }

    public List<PdfDocument> getProspekteDocs(PdfGroup activeRegionGroup){
        List<PdfDocument> ret = new ArrayList<>();

        if (MMApp.get().getProspekteGroups() != null){
            ret = filterDocsFromSuplements(MMApp.get().getProspekteGroups().getDocuments(), activeRegionGroup);
        }

        return ret;
    }

    /**
     * Documents with a "pdfPlaces" property list the group ids they belong to, separated by
     * commas. Non-numeric entries are skipped. For example, " 12, 15" matches group 15 after
     * trimming. A hidden document then needs subscription access, a visible one must be
     * purchasable.
     */
    private List<PdfDocument> filterDocsFromSuplements(Vector<PdfDocument> allDocs, PdfGroup group) {
        List<PdfDocument> ret = new ArrayList<>();

        ArchiveModel arch = App.get().archive();

        for (int i = 0; i < allDocs.size(); i++) {
            boolean dok = false;
            PdfDocument sourcePDF = null;

            String status = allDocs.get(i).getProperty("pdfPlaces");
            if (status != null) {
                //definieren der places if statements
                String[] splits = status.split(",");

                // Only the first matching id is evaluated, so each document is added at most once.
                for (int z = 0; z < splits.length; z++) {
                    int valueToCheck = -1;
                    try {
                        valueToCheck = Integer.valueOf(splits[z].trim());
                    } catch (Exception e) {
                        continue;
                    }

                    if (group.getGroupId() == valueToCheck) {
                        boolean hasAccess = true;
                        if(allDocs.get(i).isDocumentHidden()){
                            hasAccess = App.get().abo().hasDocAccess(allDocs.get(i));
                        } else{
                            hasAccess = isSupplementDocPurchasable(allDocs.get(i));
                        }
                        if(hasAccess) {
                            sourcePDF = allDocs.get(i);
                            dok = true;
                        }
                        break;
                    }
                }
            } else {
                //auf public prüfen sowie das hatAbo
                if (allDocs.get(i).isDocumentHidden()) {
                    if (abo().hasDocAccess(allDocs.get(i))) {
                        dok = true;
                        sourcePDF = arch.getArchivedDoc(allDocs.get(i));
                    }
                } else {
                    if (isSupplementDocPurchasable(allDocs.get(i))) {
                        dok = true;
                        sourcePDF = arch.getArchivedDoc(allDocs.get(i));
                    }
                }
            }

            if (dok) {
                ret.add(sourcePDF);
            }
        }

        return ret;
    }

    /**
     * Includes hidden supplement groups; a null short name never matches.
     */
    public List<PdfGroup> getAllBeilageGroups(){
        List<PdfGroup> ret = new ArrayList<>();

        List<PdfGroup> allGroups = getState().getPdfPlaces().getGroups();
        for (PdfGroup group : allGroups){
            String code = group.getShortName();
            if (code == null){
                code = "";
            }
            if (code.startsWith(GROUP_CODE_PREFFIX_BEILAGEN)){
                ret.add(group);
            }
        }

        return ret;
    }

    /**
     * Only main issues qualify. The first probe subscription in the list decides alone, by whether
     * it started on the issue's release day.
     */
    public boolean isFreeIssue(PdfDocument doc){
        if (!isMainDoc(doc)){
            return false;
        }

        List<AboModel.Item> allItems = abo().getAllAbos();
        for (AboModel.Item item : allItems){
            //Check test probeabo product
            if (AboProduct.productIdIsProbeAbo(item.getProductId())) {
                return DateUtils.isSameDay(item.getStartDate(), doc.getReleaseDateFull());
            }
        }

        return false;
    }

    @Override
    public String[] getProductsForTracking(PdfDocument doc){
        // The array returned by the base class is changed in place: probe product ids gain the
        // "ExtAbo_" prefix.
        String[] products = super.getProductsForTracking(doc);
        for (int i = 0; i < products.length; i++){
            if (AboProduct.productIdIsProbeAbo(products[i])){
                products[i] = "ExtAbo_" + products[i];
            }
        }
        return products;
    }

    @Override
    protected C setupConfig() {
        //Need to create instance of constants before using Consts reference
        Consts.create();

        C ret = new C(Consts.get.BUNDLE_ID,
                Consts.get.APP_VERSION,
                Consts.get.APP_NAME,
                Consts.get.SETTINGS_SK,
                Consts.get.HTTP_USERNAME, Consts.get.HTTP_PASSWORD,
                Consts.get.STA_BASE_URL, Consts.get.PROD_BASE_URL,
                Consts.get.RE_INIT_INTERVAL_SEC,
                "",
                "",
                Consts.get.ABO_STORE_SK, Consts.get.ARCHIVE_STORE_SK,
                Consts.get.PRIMARY_JSON_DATE_FORMAT,
                Consts.get.COUPON_PRODUCT_PREFFIX,
                Consts.get.PRINTABO_PRODUCT_PREFFIX,
                Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX,
                Consts.get.MAIN_JSON_PATH);

        //Enable app specific configuration
        ret.setCompanyAppId(Consts.get.APPLICATION_ID);
        // No push sender id is set when AMAZON_KINDLE() is true.
        ret.PUSH_SENDER_ID = AMAZON_KINDLE()? null : Consts.get.GOOGLE_PUSH_SENDER_ID; //For push service enabling
        // These C flags are static, so they apply process-wide from this point on.
        C.USE_APPID = true;
        C.USES_P4P_ADVERTS = true;
        C.USES_P4P_BUNDLE_PRODUCTS = false; //This app will not use bundle product features of the P4P libs
        C.USES_P4P_CATEGORIES = false;
        C.USES_PAGE_BY_PAGE_PDF = true;
        C.HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.hello_message_dialog_fullscreen;
        C.INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog_fullscreen;
        C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;
        C.USES_PAGE_BY_PAGE_PDF = true;

        setStartActivityClass(MainActivity.class);

        PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 48;
        // Media zips live in the ".zips" folder under the app's external files directory.
        PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

        PdfReader.Initializer readerInit = new PdfReader.Initializer(this, PdfActivity.class);
        readerInit.setHtml5ActivityClass(PdfHTML5Activity.class);
        readerInit.setPdfArticleViewActivityClass(PdfAVActivity.class);

        // init() runs after the HTML5 and article-view classes are set, so it sees both.
        readerInit.init();

        // Dates are interpreted in a fixed time zone rather than the device's.
        overrideTimeZoneWith("Europe/Berlin");

        // A budget of 32768 KB total at 2048 KB per bitmap allows 16 full-size bitmaps at once.
        ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 2048; //2 MB per bitmap
        ThumbsManager.DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 32768;
        // Auto-deletion of old PDFs defaults to off.
        App.DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;


        PdfPPDService.setCustomPagesMapFactory(new MMPPDPagesMapFactory());

        C.USES_CLOUD = true;
        C.USES_CLOUD_BOOKMARKS = true;
        CloudManager.setFactory(new CloudManagerFactory());
        // Bookmark storage is initialised only when cloud bookmarks are on, as set just above.
        // pdfHasBookmarks depends on this.
        if  (C.USES_CLOUD_BOOKMARKS) {
            CloudBookmarksManager.init(getApplicationContext());
        }

        //Default subscription status of the push channels
        DirectPushManager.setDafaultSubscribeStatus(getChannelNewIssue(), App.getPreferences().getBoolean(PREF_NEW_ISSUE_PUSH_ENABLED, true));
        DirectPushManager.setDafaultSubscribeStatus(getChannelNews(), App.getPreferences().getBoolean(PREF_NEWSTICKER_PUSH_ENABLED, true));

        PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL = true;

        // Created only here, so mTMGSAppCallback stays null until setupConfig has run.
        mTMGSAppCallback = new MMAppCloudCallback();

        return ret;
    }
}
