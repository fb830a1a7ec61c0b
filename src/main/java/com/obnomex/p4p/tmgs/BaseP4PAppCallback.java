/*
 * Supplies the TMGS search screen's settings by reading the app's main JSON parameters named with
 * a GS prefix, and falls back to the superclass defaults when a parameter is missing or cannot be
 * parsed. The phrase-length limits and the minimum selectable date are parsed once and then cached
 * in fields. The constructor subscribes to SSO and app-init events. App-init clears those caches
 * so the next getter call reads fresh values. An SSO change merges the topic monitor when the user
 * is logged in and then reloads it.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseP4PAppCallback extends TMGSAppCallback implements EvReceiver {

    /**
     * Null until GSMinDate has been parsed, and cleared again on evAppInitDone.
     */
    private Date            mMinSelectableDate;
    /**
     * -1 marks a limit that has not been read yet. A parsed negative value therefore leads to a
     * new read on every call.
     */
    private int             mMinSearchPhraseLength  = -1;
    private int             mMaxSearchPhraseLength  = -1;

    @Override
    public void loadImage(Activity activity, String s, String s1, ImageView imageView) {
        ThumbsManager.get().loadImage(activity, s, s1, imageView);
    }

    @Override
    public void loadImage(Fragment fragment, String s, String s1, ImageView imageView) {
        ThumbsManager.get().loadImage(fragment, s, s1, imageView);
    }

    /**
     * Each instance registers itself for both events, so uiEvent can reset caches and react to
     * login changes.
     */
    public BaseP4PAppCallback(){
        EV.register("evSsoStateChanged", this);
        EV.register("evAppInitDone", this);
    }

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        List<PdfDocument> docs = new ArrayList<>();

        try {
            PdfPlaces places = App.get().getState().getPdfPlaces();
            // Only READY zip dirs whose pdf id resolves to a known document are kept. Any
            // throwable ends the scan and returns the documents collected so far.
            for (ZipDir dir : ZipDlManager.get().getAllZipDirs()) {
                if (dir.getStatus() == ZipDir.READY) {
                    PdfDocument doc = places.findDocumentById(dir.getPdfId());
                    if (doc != null)
                        docs.add(doc);
                }
            }
        }catch (Throwable err){
            err.printStackTrace();
        }

        return docs;
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE query) {
        String parameter = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        // A null or non-numeric GSSearchRange leaves 0. A negative value yields an empty array.
        // For example, "30" with groups 12 and 15 gives [{"12":30},{"15":30}].
        int parSearchRange = 0;
        try{
            parSearchRange = Integer.parseInt(parameter);
        }catch (Throwable err){}

        JSONArray array = new JSONArray();
        if (parSearchRange < 0)
            return array;

        List<PdfGroup> searchablePdfGroups = getSearchablePdfGroups(query);
        for (int i = 0 ; i < searchablePdfGroups.size() ; i++){
            try{
                JSONObject obj = new JSONObject();
                obj.put(Integer.toString(searchablePdfGroups.get(i).getGroupId()), parSearchRange);
                array.put(obj);
            }catch (Throwable err){}
        }

        return array;
    }

    @Override
    public String getAppId() {
        return Settings.get().getAppId();
    }

    @Override
    public String getFilterDateSetParam() {
        String par = App.get().getState().getMainJSON().getParameter("GSDateSet");
        if (par == null || par.length() <= 0)
            return super.getFilterDateSetParam();

        return par;
    }

    @Override
    public int getMaxSearchPhraseLength() {
        if (mMaxSearchPhraseLength < 0){
            try{
                // GSPhraseLimit is read as "min,max", so "3,80" gives 80 here. A missing parameter
                // or missing second part throws and uses the superclass limit.
                String p = App.get().getState().getMainJSON().getParameter("GSPhraseLimit");
                String[] parts = p.split(",");
                mMaxSearchPhraseLength = Integer.parseInt(parts[1]);
            }catch (Throwable err){
                mMaxSearchPhraseLength = super.getMaxSearchPhraseLength();
            }
        }
        return mMaxSearchPhraseLength;
    }

    @Override
    public int getMinSearchPhraseLength() {
        if (mMinSearchPhraseLength < 0){
            try{
                // Same "min,max" parameter as the max limit; the first part is the minimum.
                String p = App.get().getState().getMainJSON().getParameter("GSPhraseLimit");
                String[] parts = p.split(",");
                mMinSearchPhraseLength = Integer.parseInt(parts[0]);
            }catch (Throwable err){
                mMinSearchPhraseLength = super.getMinSearchPhraseLength();
            }
        }
        return mMinSearchPhraseLength;
    }

    @Override
    public Date getMinSelectableDate() {
        try {
            String parameter = App.get().getState().getMainJSON().getParameter("GSMinDate");
            // GSMinDate is checked on every call, so a removed parameter falls back to the min
            // search date even when a parsed date is cached.
            if (parameter == null)
                return getMinSearchDate();

            if (mMinSelectableDate == null){
                // The expected format is year-month-day. A parse failure goes to the catch and
                // uses the min search date.
                DateFormat frmt = new SimpleDateFormat("yyyy-MM-dd");
                mMinSelectableDate = frmt.parse(parameter);
            }
            return mMinSelectableDate;
        }catch (Throwable err){
            return getMinSearchDate();
        }
    }

    @Override
    public int getResultsPagingItemsCount() {
        try{
            // A missing parameter makes parseInt throw, which leads to the superclass page size.
            return Integer.parseInt(App.get().getState().getMainJSON().getParameter("GSItemsPerPage"));
        }catch (Throwable err){}

        return super.getResultsPagingItemsCount();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        try {
            // A null parameter is returned as is; the superclass value is used only when the
            // lookup itself throws.
            return App.get().getState().getMainJSON().getParameter("GSRangeLimit");
        }catch (Throwable err){}

        return super.getSelectableDateRangeLimitParam();
    }

    @Override
    public String getSsoid() {
        return Settings.get().getP4PSsoId();
    }

    @Override
    public boolean isIssueAccessible(PdfDocument pdfDocument) {
        return App.get().abo().hasDocAccess(pdfDocument);
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return App.get().getState().getMainJSON().getParameter("GSBaseURL");
    }

    @Override
    public boolean uiEvent(String evid, Object o) {
        // The event payload is cast to SSO. The topic monitor is merged only for a logged-in user,
        // but it is reloaded in both cases. Both known events return true and any other event
        // returns false.
        if (evid.equals("evSsoStateChanged")){
            SSO sso = (SSO) o;
            if (sso.isLoggedIn()){
                TMGSManager.get().executeTopicMonitorMerge();
            }

            TMGSManager.get().loadTopicMonitorOnStart(true);

            return true;
        }else if (evid.equals("evAppInitDone")){
            // Clears every cached value so the getters re-read parameters from the main JSON after
            // init.
            mMinSelectableDate = null;
            mMinSearchPhraseLength = -1;
            mMaxSearchPhraseLength = -1;

            return true;
        }

        return false;
    }
}
