/*
 * Fixed test values for the TMGS callback. It has a constant app id, SSO id and staging base URL,
 * five hard-coded searchable groups, and a search window ending today. There are no downloaded
 * issues, and access is granted only to two document ids. Article and bookmark clicks return
 * false.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyMerkuAppCallback extends TMGSAppCallback {
    @Override
    public boolean articleClicked(P4PFragment fragment, TMGSArticle article) {
        return false;
    }

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        return new ArrayList<>();
    }

    @Override
    public Date genMaxSearchDate() {
        // Today's date, set to the start of the day.
        return DateUtils.normalizeToDayStart(new Date());
    }

    @Override
    public Date genMinSearchDate() {
        // 864000000 ms is ten days of 86,400,000 ms each, so the window starts at the start of the
        // day ten days ago.
        return DateUtils.normalizeToDayStart(new Date(System.currentTimeMillis() - 864000000L));
    }

    @Override
    public List<PdfGroup> genSearchablePdfGroups() {
        List<PdfGroup> places = new ArrayList<>();
        // Each id becomes a group named like "PdfPlace-2519".
        int[] ids = new int[]{2519, 2517, 2513, 2503, 2527};
        for (int i = 0 ; i < ids.length ; i++){
            places.add(PdfGroup.createWithData(ids[i], "PdfPlace-" + ids[i]));
        }

        return places;
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE query) {
        List<PdfGroup> searchablePdfGroups = getSearchablePdfGroups(query);

        // Unlike BaseP4PAppCallback, a negative range is not turned into an empty array. Every
        // group gets the parsed value, or 0 when parsing fails.
        String parameter = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        int parSearchRange = 0;
        try{
            parSearchRange = Integer.parseInt(parameter);
        }catch (Throwable err){}

        JSONArray array = new JSONArray();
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
        return "DUMMYTEST";
    }

    @Override
    public void loadImage(Activity activity, String s, String s1, ImageView imageView) {
        ThumbsManager.get().loadImage(activity, s, s1, imageView);
    }

    @Override
    public void loadImage(Fragment fragment, String s, String s1, ImageView imageView) {
        ThumbsManager.get().loadImage(fragment, s, s1, imageView);
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment fragment, TMGSBookmark bookmark) {
        return false;
    }

    @Override
    public String getSsoid() {
        return "DUMMYSSOTEST";
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return "https://gs-staging.example";
    }

    @Override
    public boolean isIssueAccessible(PdfDocument pdfDocument) {
        // Only these two document ids count as accessible.
        if (pdfDocument.getId() == 628152 || pdfDocument.getId() == 628178)
            return true;

        return false;
    }

    @Override
    public boolean isUserSelectedGroup(PdfGroup group) {
        // Only group 2517 is treated as user-selected.
        return (group.getGroupId() == 2517);
    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // Returns true when there is no network and shows a toast. A failure to show the toast is
        // ignored and the result is still true.
        if (!NetworkMonitor.get().isNetworkActive()){
            try{ App.get().getCurrActivity().toastShort("No Network!"); }catch (Throwable err){}
            return true;
        }

        return false;
    }
}
