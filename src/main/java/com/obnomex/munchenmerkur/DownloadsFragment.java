/*
 * Shows a grid of newspaper issues split into three tabs, each with its own date and region
 * filter, and lets the user download, open, buy or bulk-delete issues. onCreateView wires the
 * views and a filter controller, and onResume registers for app events and calls init once the app
 * state exists. Each fill method rebinds a fresh filter controller to the root view and reloads
 * content, and the three static filters carry each tab's choice across fragment instances. Delete
 * mode is shared state, a flag plus a set of marked documents, that the adapter and item holders
 * read when they draw and handle taps. Item holders listen for per-document zip events so their
 * download progress and marks update in place.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.adapters.PDFDocumentData;
import com.obnomex.munchenmerkur.adapters.PDFDocumentDataKt;
import com.obnomex.munchenmerkur.utils.MMTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFilterControllerDataProvider;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Receives its own view clicks, app-wide events through EvReceiver, and filter changes from
 * TMGSFilterController; all three paths end in refilling or reloading the current tab.
 */
public class DownloadsFragment extends MMFragment implements View.OnClickListener, EvReceiver, TMGSFilterController.Callback {
    /**
     * Argument key read in onCreateView; its value must be a TAB constant, since it is cast
     * straight to TAB.
     */
    public static final String TAB_BUNDLE_KEY = "tab_bundle_key";
    protected enum TAB {MEINE_AUSGABEN, BEILAGEN, PROSPEKTE }

    /**
     * Static, so each tab's filter outlives the fragment; setupFilters builds one only while it is
     * null, and onFiltersChanged replaces it with the user's choice.
     */
    private static TMGSFilter mMainFilter;
    private static TMGSFilter mBeilagenFilter;
    private static TMGSFilter mProspekteFilter;

    protected TextView mTabMeineAusgaben;
    protected TextView mTabBeilagen;
    protected TextView mTabProspekte;
    protected TextView mTabBookmarks;
    protected TextView mDeleteMarkAll;

    protected RecyclerView mGrid;
    protected GridLayoutManager mGridLayoutManager;
    protected GridAdapter mAdapter;

    protected View mDeleteActivate;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;
    protected View mDescriptionText;
    protected View mDescriptionMagazineContainer;
    protected TMGSFilterController mFilterController;

    protected View mRoot;

    /**
     * Runs the adapter's list building; getRunner exposes it to the inner adapter, and
     * onDestroyView cleans it up.
     */
    private CoroutineRunner runner = new CoroutineRunner("HomeFragment");
    private static CoroutineRunner getRunner(DownloadsFragment fragment) {
        return fragment.runner;
    }

    /**
     * Documents picked in delete mode; itemMarkedForDelete reads it only while mDeleteModeActive
     * is true, and every exit from delete mode clears it.
     */
    protected HashSet<PdfDocument> mMarkedForDelete = new HashSet<PdfDocument>();
    protected boolean mDeleteModeActive = false;

    /**
     * Defaults to MEINE_AUSGABEN; onCreateView may replace it from the arguments, and init,
     * uiEvent and onFiltersChanged all branch on it.
     */
    protected TAB mCurrTab = TAB.MEINE_AUSGABEN;

    /**
     * Raw list of PDFDocumentData that mirrors the adapter's items after each setContent;
     * select-all and updateDeleteModeBtns count downloaded issues from it.
     */
    List visibleDocuments;

    /**
     * Returns an empty list while the app state or its places are still missing, so callers can
     * loop over the result without null checks.
     */
    private List<PdfGroup> getAllGroups()
    {
        AppState state = App.get().getState();
        if (state == null)
            return new ArrayList<PdfGroup>();

        PdfPlaces pdfPlaces = state.getPdfPlaces();
        if (pdfPlaces == null)
            return new ArrayList<PdfGroup>();

        return pdfPlaces.getGroups();
    }

    private static List<PdfGroup> getAllGroupsOf(DownloadsFragment fragment) {
        return fragment.getAllGroups();
    }

    /**
     * Returns the earliest full release date among the merged archive documents of the groups that
     * belong to the tab, or the current time when none is found. For example, documents dated 3
     * and 10 of a month give the 3rd. The three cases differ only in the group test (isBeilagen,
     * isProspekte, isMainGroup).
     */
    private Date getMinAvailableDate(TAB tab) {
        // Starting at now means a tab with no documents yields the current date rather than null.
        Date min = new Date();
        switch (tab)
        {
            case BEILAGEN: {
                for (PdfGroup group : getAllGroups()) {
                    if (group != null && MMApp.get().isBeilagen(group)) {
                        List<? extends PdfDocument> docs = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                        for (PdfDocument doc : docs)
                            if (doc.getReleaseDateFull().before(min))
                                min = doc.getReleaseDateFull();
                    }
                }
                break;
            }
            case PROSPEKTE: {
                for (PdfGroup group : getAllGroups()) {
                    if (group != null && MMApp.get().isProspekte(group)) {
                        List<? extends PdfDocument> docs = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                        for (PdfDocument doc : docs)
                            if (doc.getReleaseDateFull().before(min))
                                min = doc.getReleaseDateFull();
                    }
                }
                break;
            }
            // Covers MEINE_AUSGABEN, which uses the main groups.
            default: {
                for (PdfGroup group : getAllGroups()) {
                    if (group != null && MMApp.get().isMainGroup(group)) {
                        List<? extends PdfDocument> docs = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                        for (PdfDocument doc : docs)
                            if (doc.getReleaseDateFull().before(min))
                                min = doc.getReleaseDateFull();
                    }
                }
                break;
            }
        }

        return min;
    }

    private static Date getMinAvailableDateOf(DownloadsFragment fragment, TAB tab) {
        return fragment.getMinAvailableDate(tab);
    }

    /**
     * Creates each tab's filter only if it is still null, so a filter already chosen in this
     * process is kept. Does nothing until the app state exists.
     */
    private void setupFilters()
    {
        if (App.get().getState() == null)
            return;

        // Copied into a new list so that adding the hidden groups and sorting do not touch the
        // list MMApp returns.
        List<PdfGroup> availableGroups = new ArrayList<>(MMApp.get().getRegionGroups());
        // Sorting by name happens only when hidden groups were added; otherwise the region order
        // is kept as given.
        if (MMApp.get().getHiddenRegionGroups() != null && MMApp.get().getHiddenRegionGroups().size()>0) {
            availableGroups.addAll(MMApp.get().getHiddenRegionGroups());
            if (MMApp.get().sortGroupsByName()) {
                Collections.sort(availableGroups, PdfGroup.NAME_AZ_COMPARATOR);
            }
        }

        // Only the main tab offers the hidden region groups; the other two filters get the region
        // groups alone.
        if (mMainFilter == null)
            mMainFilter = new TMGSFilter.Builder()
                .setStartDate(getMinAvailableDate(TAB.MEINE_AUSGABEN))
                .setAllPdfGroups(availableGroups)
                .setPdfGroupSelected(MMApp.get().getSelectedRegionPdfGroup(), true)
                .setHideBoughtIssuesOption(true)
                .assumeCurrentDateSetupIsDefault()
                .build();

        if (mBeilagenFilter == null)
            mBeilagenFilter = new TMGSFilter.Builder()
                .setStartDate(getMinAvailableDate(TAB.BEILAGEN))
                .setAllPdfGroups(MMApp.get().getRegionGroups())
                .setPdfGroupSelected(MMApp.get().getSelectedRegionPdfGroup(), true)
                .setHideBoughtIssuesOption(true)
                .assumeCurrentDateSetupIsDefault()
                .build();

        if (mProspekteFilter == null)
            mProspekteFilter = new TMGSFilter.Builder()
                .setStartDate(getMinAvailableDate(TAB.PROSPEKTE))
                .setAllPdfGroups(MMApp.get().getRegionGroups())
                .setPdfGroupSelected(MMApp.get().getSelectedRegionPdfGroup(), true)
                .setHideBoughtIssuesOption(true)
                .assumeCurrentDateSetupIsDefault()
                .build();
    }

    public boolean isDeleteModeActive()
    {
        return mDeleteModeActive;
    }

    /**
     * Adding a document twice or removing one that is absent leaves the set as it was, since it is
     * a HashSet.
     */
    public void setItemMarkedForDelete(PdfDocument doc, boolean mark)
    {
        if (mark)
            mMarkedForDelete.add(doc);
        else
            mMarkedForDelete.remove(doc);
    }

    /**
     * Outside delete mode every document counts as unmarked, even if the set still holds entries.
     */
    public boolean itemMarkedForDelete(PdfDocument doc)
    {
        if (mDeleteModeActive)
            return (mMarkedForDelete.contains(doc));

        return false;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    /**
     * The activated state also tells onClick that a tab is already showing, so a second tap on it
     * is ignored.
     */
    public void activateHeaderBtn(View v)
    {
        if (v == null)
            return;
        v.setActivated(true);
    }

    /**
     * Undoes what the delete-activate click does: hides the delete controls, shows the filter
     * buttons again, resets the select-all label, and redraws the grid so the marks disappear.
     * Needs the views set up in onCreateView.
     */
    protected void deactivateDeleteMode()
    {
        mDeleteModeActive = false;
        mMarkedForDelete.clear();

        viewINVISIBLE(
                mDeleteMarkAll,
                mDeleteConfirm,
                mDeleteCancel);

        viewVISIBLE(getView(),
                R.id.tmgsFilterBtnDates,
                R.id.tmgsFilterBtnIssues,
                R.id.tmgsFilterBtnOptions,
                R.id.tmgsFilterBtnDelete
        );

        mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);

        mAdapter.notifyDataSetChanged();
    }

    public void deactivateHeaderBtn(View v)
    {
        if (v == null)
            return;
        v.setActivated(false);
    }

    /**
     * Empty in this class; init, every fill method, onFiltersChanged and the delete, region and
     * login events call it, so any override runs at each of those points.
     */
    protected void reloadContent()
    {

    }

    /**
     * Needs mRoot, which is set at the end of onCreateView, so it must run after the view exists.
     * Each call replaces mFilterController with a new one bound to the root view.
     */
    public void fillWithBeilagen()
    {
        mCurrTab = TAB.BEILAGEN;
        // The fragment itself is the controller's callback, so filter edits come back through
        // onFiltersChanged.
        mFilterController = new TMGSFilterController(((ViewGroup) mRoot), this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {
            @Override
            public Date getMinSearchDate() {
                // Goes through the static helper to reach the fragment from inside the anonymous
                // provider.
                return getMinAvailableDateOf(DownloadsFragment.this, TAB.BEILAGEN);
            }

            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public List getSearchablePdfGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        // Hands over the stored filter for this tab, which setupFilters must have created first.
        mFilterController.setFilter(mBeilagenFilter, false);

        // The content reload runs before the tab button is highlighted.
        reloadContent();
        selectTabBtn(mTabBeilagen);
    }

    /**
     * Same sequence as fillWithBeilagen, but bound to the main filter.
     */
    public void fillWithMeineAusgaben()
    {
        mCurrTab = TAB.MEINE_AUSGABEN;
        mFilterController = new TMGSFilterController(((ViewGroup) mRoot), this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {
            @Override
            public Date getMinSearchDate() {
                return getMinAvailableDateOf(DownloadsFragment.this, DownloadsFragment.TAB.MEINE_AUSGABEN);
            }

            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            // Rebuilds the list on each call: region groups plus any hidden ones, sorted by name
            // only when hidden groups exist, the same rule setupFilters uses.
            @Override
            public List getSearchablePdfGroups() {
                List searchable = new ArrayList();
                searchable.addAll(MMApp.get().getRegionGroups());
                if (MMApp.get().getHiddenRegionGroups() != null && MMApp.get().getHiddenRegionGroups().size()>0) {
                    searchable.addAll(MMApp.get().getHiddenRegionGroups());
                    if (MMApp.get().sortGroupsByName()) {
                        Collections.sort(searchable, PdfGroup.NAME_AZ_COMPARATOR);
                    }
                }
                return searchable;
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        mFilterController.setFilter(mMainFilter, false);

        reloadContent();
        selectTabBtn(mTabMeineAusgaben);
    }

    /**
     * Same sequence as fillWithBeilagen, bound to the prospekte filter and date range.
     */
    public void fillWithProspekte()
    {
        mCurrTab = TAB.PROSPEKTE;
        mFilterController = new TMGSFilterController(((ViewGroup) mRoot), this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {
            @Override
            public Date getMinSearchDate() {
                return getMinAvailableDateOf(DownloadsFragment.this, TAB.PROSPEKTE);
            }



            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public List getSearchablePdfGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        mFilterController.setFilter(mProspekteFilter, false);

        reloadContent();
        selectTabBtn(mTabProspekte);
    }

    /**
     * Filters are set up first, because the fill method called below hands the current tab's
     * stored filter to the new controller.
     */
    public void init() {
        setupFilters();
        reloadContent();

        switch (mCurrTab)
        {
            case PROSPEKTE: fillWithProspekte(); break;
            case BEILAGEN: fillWithBeilagen(); break;
            default: fillWithMeineAusgaben(); break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Tab taps leave delete mode so marks from one tab are not carried over to another list.
        if (v == mTabMeineAusgaben)
        {
            if (mTabMeineAusgaben.isActivated())
                return;

            if (mDeleteModeActive)
                deactivateDeleteMode();
            fillWithMeineAusgaben();
        }
        else if (v == mTabBeilagen)
        {
            if (mTabBeilagen.isActivated())
                return;

            fillWithBeilagen();
            if (mDeleteModeActive)
                deactivateDeleteMode();
        }
        else if (v == mTabBookmarks)
        {
            // The bookmarks tab switches to another fragment instead of filling this grid.
            getMainActivity().gotoFavFragment();
            if (mDeleteModeActive)
                deactivateDeleteMode();
        }
        else if (v == mTabProspekte)
        {
            if (mTabProspekte.isActivated())
                return;

            fillWithProspekte();
            if (mDeleteModeActive)
                deactivateDeleteMode();
        }
        else if (v == mDeleteActivate)
        {
            // Delete mode replaces the filter buttons with select-all, confirm and cancel; confirm
            // stays disabled until updateDeleteModeBtns sees at least one mark.
            mDeleteModeActive = true;

            viewINVISIBLE(getView(),
                    R.id.tmgsFilterBtnDates,
                    R.id.tmgsFilterBtnIssues,
                    R.id.tmgsFilterBtnOptions,
                    R.id.tmgsFilterBtnDelete);

            viewVISIBLE(mDeleteMarkAll,
                    mDeleteConfirm,
                    mDeleteCancel);

            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();

            mAdapter.notifyDataSetChanged();

        }
        else if (v == mDeleteMarkAll) {

            // only fully downloaded documents (zip status 3) can be deleted
            List<PdfDocument> availablePdfDocuments = new ArrayList<PdfDocument>();
            // Select-all toggles by count: with 3 downloaded documents visible and 1 marked, 3 > 1
            // so all 3 are added; on the next tap 3 > 3 is false, so the set is cleared.
            for (PDFDocumentData data : (List<PDFDocumentData>) visibleDocuments)
                if (App.get().getZipDirForDoc(data.getPdfDocument()).getStatus() == ZipDir.READY)
                    availablePdfDocuments.add(data.getPdfDocument());
            if (availablePdfDocuments.size() > mMarkedForDelete.size())
                mMarkedForDelete.addAll(availablePdfDocuments);
            else
                mMarkedForDelete.clear();
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }
        else if (v == mDeleteCancel)
        {
            deactivateDeleteMode();
        }
        else if (v == mDeleteConfirm) // asks for confirmation before removing the marked issues and their bookmarks
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(R.string.archiveDeleteWithFavConfirmMsg);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // The task is started with the marked set before deactivateDeleteMode clears
                    // that set.
                    new DeleteDocumentsTask(mMarkedForDelete, null).execute();

                    deactivateDeleteMode();
                }
            });

            // A null listener on "no" just closes the dialog and keeps delete mode and the marks.
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Binds every view and listener; mRoot is assigned last, so the fill methods only work
        // once this method has returned.
        View v = inflater.inflate(R.layout.downloads_fragment, container, false);

        mDescriptionText = v.findViewById(R.id.dlDescriptionContainer);
        mDescriptionMagazineContainer = v.findViewById(R.id.dlDescriptionContainerMagazine);

        mTabMeineAusgaben = ((TextView) v.findViewById(R.id.dlTabMeineAusgaben));
        mTabMeineAusgaben.setOnClickListener(this);

        mTabBeilagen = ((TextView) v.findViewById(R.id.dlTabBeilagen));
        mTabBeilagen.setOnClickListener(this);

        mTabBookmarks = ((TextView) v.findViewById(R.id.dlTabBookmarks));
        mTabBookmarks.setOnClickListener(this);

        mTabProspekte = ((TextView) v.findViewById(R.id.dlTabProspekte));
        mTabProspekte.setOnClickListener(this);

        mGrid = (RecyclerView) v.findViewById(R.id.dlGrid);
        // The grid column count comes from an integer resource, so it can vary by device
        // configuration.
        mGrid.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getMainActivity(),
                getResources().getInteger(R.integer.gridColumnCount),
                GridLayoutManager.VERTICAL,
                false);
        mGrid.setLayoutManager(mGridLayoutManager);
        mAdapter = new GridAdapter();
        mGrid.setAdapter(mAdapter);
        getMainActivity().selectNavBtn(this);

        // A TAB passed in the arguments picks the opening tab; without one the field default
        // MEINE_AUSGABEN stays.
        if (getArguments() != null)
            if (getArguments().get(TAB_BUNDLE_KEY) != null)
                mCurrTab = (TAB) getArguments().get(TAB_BUNDLE_KEY);

        // Provisional controller on the fresh view; init, which onResume runs once the app state
        // exists, replaces it with a tab-specific one.
        mFilterController = new TMGSFilterController(((ViewGroup) v), this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {
            @Override
            public Date getMinSearchDate() {
                // Same search as getMinAvailableDate for the main tab, written inline: earliest
                // release date of the main groups' merged documents, or now.
                Date min = new Date();

                for (PdfGroup group : getAllGroupsOf(DownloadsFragment.this)) {
                    if (group != null && MMApp.get().isMainGroup(group)) {
                        List<? extends PdfDocument> docs = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                        for (PdfDocument doc : docs) {
                            if (doc.getReleaseDateFull().before(min))
                            min = doc.getReleaseDateFull();
                        }
                    }
                }
                return min;
            }

            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public List getSearchablePdfGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });

        mDeleteActivate = v.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = ((TextView) v.findViewById(R.id.p4p_tmgs_options_delete_select_all));
        mDeleteMarkAll.setOnClickListener(this);
        // The delete controls start hidden and only appear in delete mode.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = v.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = v.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        // Starts empty so select-all and updateDeleteModeBtns can iterate before the adapter fills
        // it.
        visibleDocuments = new ArrayList();

        setupFilters();

        mRoot = v;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleans up the runner when the view goes away; the runner itself belongs to the fragment
        // and stays until the fragment is gone.
        runner.cleanUp();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers on every resume for app init, login, delete, download, bookmark and region
        // events, all handled in uiEvent.
        EV.register("evAppInitDone", this);
        EV.register("evSsoStateChanged", this);
        EV.register("evArchivDeleteTaskDone", this);
        EV.register("evOldIssuesAutoDeleteTaskDone", this);
        EV.register("evZipDirReady", this);
        EV.register("evZipDirRemoved", this);
        EV.register("cloudBookmarkContentUpdated", this);
        EV.register("evRegionChanged", this);

        // Until the app state exists nothing is filled; the evAppInitDone event calls init later.
        if (App.get().getState() == null)
            return;

        init();
    }

    /**
     * Ignores events once the fragment is detached. Returns true only while the fragment is
     * resumed and visible, and for an init event with a null state.
     */
    @Override
    public boolean uiEvent(String e,
                           Object param)
    {
        if (!isAdded())
            return false;

        if (e.equals("evAppInitDone"))
        {
            AppState state = ((AppState) param);
            if (state == null)
                return true;

            // Only status codes 1 and 2 start init; any other code leaves the screen as it is.
            if (state.getStatusCode() == 1 || state.getStatusCode() == 2)
                init();
        }
        else if (e.equals("evZipDirReady") || e.equals("evZipDirRemoved")) {
            switch (mCurrTab)
            {
                case BEILAGEN:
                {
                    fillWithBeilagen();
                    break;
                }
                case PROSPEKTE:
                {
                    fillWithProspekte();
                    break;
                }
                case MEINE_AUSGABEN:
                default:
                {
                    fillWithMeineAusgaben();
                    break;
                }
            }
        }
        else if (e.equals("evArchivDeleteTaskDone") || e.equals("evOldIssuesAutoDeleteTaskDone") || e.equals("evRegionChanged") || e.equals("evSsoStateChanged"))
        {
            reloadContent();
            switch (mCurrTab)
            {
                case BEILAGEN:
                {
                    fillWithBeilagen();
                    break;
                }
                case PROSPEKTE:
                {
                    fillWithProspekte();
                    break;
                }
                case MEINE_AUSGABEN:
                {
                    fillWithMeineAusgaben();
                    break;
                }
            }
        }

        return (isResumed() && isVisible());
    }

    /**
     * Exactly one of the four tab buttons ends up activated; passing null deactivates all four.
     */
    public void selectTabBtn(View v)
    {
        if (v != mTabMeineAusgaben)
            deactivateHeaderBtn(mTabMeineAusgaben);
        if (v != mTabBeilagen)
            deactivateHeaderBtn(mTabBeilagen);
        if (v != mTabBookmarks)
            deactivateHeaderBtn(mTabBookmarks);
        if (v != mTabProspekte)
            deactivateHeaderBtn(mTabProspekte);

        activateHeaderBtn(v);
    }

    /**
     * Saving the filter in the tab's static field keeps it for later visits to the tab and for new
     * fragment instances.
     */
    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        if (mCurrTab == TAB.MEINE_AUSGABEN)
            mMainFilter = filter;
        else if (mCurrTab == TAB.BEILAGEN)
            mBeilagenFilter = filter;
        else if (mCurrTab == TAB.PROSPEKTE)
            mProspekteFilter = filter;

        reloadContent();
    }

    @Override
    public void hideKeyboard() {}

    /**
     * Both supplement tabs share the magazine description; the main tab shows the other text.
     */
    protected void showDescriptionInfoText()
    {
        switch (mCurrTab)
        {
            case BEILAGEN:
            case PROSPEKTE:
                mDescriptionMagazineContainer.setVisibility(View.VISIBLE);
                mDescriptionText.setVisibility(View.INVISIBLE);
                break;

            default:
                mDescriptionMagazineContainer.setVisibility(View.INVISIBLE);
                mDescriptionText.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * GONE rather than INVISIBLE, so the description areas take up no space.
     */
    protected void hideDescriptionInfoText()
    {
        mDescriptionText.setVisibility(View.GONE);
        mDescriptionMagazineContainer.setVisibility(View.GONE);
    }

    /**
     * Confirm is enabled as soon as one document is marked. The label reads "unselect all" only
     * when the marks are at least the number of downloaded visible documents and that number is
     * not zero; with nothing downloaded it always reads "select all".
     */
    protected void updateDeleteModeBtns()
    {
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
        List<PdfDocument> availablePdfDocuments = new ArrayList<PdfDocument>();
        for (PDFDocumentData data : (List<PDFDocumentData>) visibleDocuments)
            if (App.get().getZipDirForDoc(data.getPdfDocument()).getStatus() == ZipDir.READY)
                availablePdfDocuments.add(((PDFDocumentData) data).getPdfDocument());

        mDeleteMarkAll.setText(mMarkedForDelete.size() >= availablePdfDocuments.size() && availablePdfDocuments.size() != 0 ?
                R.string.p4p_tmgs_unselect_all_issues :
                R.string.p4p_tmgs_select_all_issues);
    }

    /**
     * Stable ids come from each document's id, so the RecyclerView can keep item views across full
     * data changes.
     */
    public class GridAdapter
            extends RecyclerView.Adapter<GridItemHolder>
    {
        protected List<PDFDocumentData> mItems;

        GridAdapter()
        {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as empty, which covers the time before the first setContent
            // finishes.
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Reads mItems directly; it is only called for positions below getItemCount.
            PdfDocument item = mItems.get(position).getPdfDocument();

            return item.getId();
        }

        /**
         * Hands the work to the runner in two steps: the first builds, filters and sorts the list
         * and replaces mItems and visibleDocuments; the second then calls notifyDataSetChanged. An
         * empty or null input gives an empty grid.
         */
        public void setContent(final List<? extends PdfDocument> objs)
        {
            getRunner(DownloadsFragment.this).run(
                    () -> {
                        List<PdfDocument> items = new ArrayList<>();

                        if (objs != null && objs.size() > 0) {

                            // Needs mFilterController to be set, which onCreateView guarantees
                            // before any list can be built.
                            TMGSFilter.SELECTED_OPTION selectedOption =
                                    mFilterController.getCurrentFilter().getSelectedOption();

                            // ALL_ISSUES keeps documents the subscription covers or that have a
                            // free issue product; any option other than the two handled here gives
                            // an empty list.
                            if (selectedOption == TMGSFilter.SELECTED_OPTION.ALL_ISSUES) {
                                AboModel abo = App.get().abo();

                                for (PdfDocument item : objs) {
                                    if (abo.hasDocAccess(item) || item.hasFreeIssueProduct()) {
                                        items.add(item);
                                    }
                                }
                            } else if (selectedOption == TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES) {
                                for (PdfDocument item : objs) {
                                    // Anything not NOT_PRESENT passes, so downloads still in
                                    // progress count as downloaded here.
                                    if (App.get().getZipDirForDoc(item).getStatus() != ZipDir.NOT_PRESENT) {
                                        items.add(item);
                                    }
                                }
                            }
                        }
                        Collections.sort(items, new Comparator<PdfDocument>() {
                            Collator collator = TextUtils.getDefaultCollator();

                            // Newest release first; for example a document from the 5th comes
                            // before one from the 2nd. Equal dates fall back to the group names
                            // compared by the default collator.
                            private int compareByReleaseDate(PdfDocument lhs,
                                                             PdfDocument rhs) {
                                if (rhs.getReleaseDateFull().before(lhs.getReleaseDateFull()))
                                    return -1;
                                if (rhs.getReleaseDateFull().after(lhs.getReleaseDateFull()))
                                    return 1;

                                return collator.compare(lhs.getGroup().getName(), rhs.getGroup().getName());

                            }

                            @Override
                            public int compare(PdfDocument lhs,
                                               PdfDocument rhs) {
                                return compareByReleaseDate(lhs, rhs);
                            }
                        });

                        // mItems and visibleDocuments are replaced together so the delete buttons
                        // count exactly what the grid holds.
                        mItems = PDFDocumentDataKt.mapToPdfDocumentData(items);
                        visibleDocuments.clear();
                        visibleDocuments.addAll(mItems);

                        return null;
                    },
                    (it) -> { notifyDataSetChanged(); return null; }
            );
        }

        @Override
        public void onBindViewHolder(GridItemHolder holder,
                                     int position)
        {
            // The bounds check skips positions beyond the current list.
            if (position < mItems.size()) {
                holder.setup(mItems.get(position));
                holder.updateDeleteMark(isDeleteModeActive(), itemMarkedForDelete(mItems.get(position).getPdfDocument()));
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // The layout resource id doubles as view type, so onCreateViewHolder can inflate it
            // directly and the holder knows which layout it has.
            PdfDocument item = mItems.get(position).getPdfDocument();

            if (MMApp.get().isMainDoc(item))
                return R.layout.downloads_main_item;
            else
                return R.layout.downloads_supplement_item;
        }

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            return new GridItemHolder(v, viewType);
        }
    }

    /**
     * Holds one grid cell and keeps it up to date: it listens for its document's zip event to
     * refresh download state, receives thumbnail callbacks, and handles taps on the cell.
     */
    class GridItemHolder
            extends RecyclerView.ViewHolder
            implements ThumbListener, EvReceiver, View.OnClickListener
    {
        protected View itemRoot;
        protected ImageView cover;
        protected TextView name;
        protected TextView size;

        protected View downloadLayer;

        protected TextView downloadProgressText;
        protected ProgressBar downloadProgressBar;

        protected TextView date;
        protected TextView date2;
        protected TextView date3;

        protected View freeMark;
        protected View downloadMark;
        protected View deleteMark;
        protected View hasMerkMark;

        /**
         * Document data from the last setup; the holder is reused, so every field below is reset
         * in setup.
         */
        protected PDFDocumentData data;
        /**
         * Set only when the document is a PdfDocumentArchived; null otherwise, and both
         * setupZipState and onClick check for null.
         */
        protected PdfDocumentArchived archivedDoc;

        protected ZipDir zipDir;
        protected String zipEventName;
        /**
         * The thumb last requested; callbacks for any other thumb are ignored, which matters when
         * a recycled holder gets a late result for an old document.
         */
        protected Thumb thumb;

        protected int viewType;

        /**
         * Gives the cover a fixed placeholder size and makes it transparent, then loads the image
         * through a Glide request listener; on success the size goes back to wrap content and the
         * cover fades in. The update time of the PDF is passed as a string key along with the URL.
         */
        public void loadCoverImage(boolean minLowerBound)
        {
            cover.setLayoutParams(new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.dlRhpfCoverWidth),
                    getResources().getDimensionPixelSize(R.dimen.dlLeoCoverHeight)
                    ));
            cover.setAlpha(0.0f);
            ThumbsManager.get().loadImageMaxQuality(getMainActivity(),
                    data.getPdfDocument().getCoverUrl(minLowerBound),
                    Long.toString(data.getPdfDocument().getPdfUpdate().getTime()),
                    cover,
                    new RequestListener() {

                        // Plain helper, not a Glide callback; onResourceReady forwards to it.
                        public boolean onCoverLoaded(Bitmap resource,
                                               Object model,
                                               Target target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {

                            cover.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            ));
                            cover.animate().alpha(1.0f);

                            // Returning false lets Glide put the image into the target as usual.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target target,
                                                    boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide; the cover stays
                            // transparent at its placeholder size.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource,
                                                       Object model,
                                                       Target target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return onCoverLoaded((Bitmap) resource, model, target, dataSource, isFirstResource);
                        }
                    }

            );
        }

        /**
         * Only fully downloaded documents can be deleted, so for any other zip state the mark is
         * hidden and deactivated whatever the arguments say.
         */
        public void updateDeleteMark(boolean isDeleteModeActive, boolean markedForDelete)
        {
            if (zipDir.getStatus() == ZipDir.READY)
            {
                deleteMark.setVisibility(isDeleteModeActive ? View.VISIBLE : View.INVISIBLE);
                deleteMark.setActivated(markedForDelete);
            }
            else
            {
                deleteMark.setVisibility(View.INVISIBLE);
                deleteMark.setActivated(false);
            }
        }

        public GridItemHolder(View r, int viewType)
        {
            super(r);

            itemRoot = r;
            // The whole cell is the tap target.
            itemRoot.setOnClickListener(this);
            cover = ((ImageView) r.findViewById(R.id.dlItemCoverImg));
            name = ((TextView) r.findViewById(R.id.dlItemPdfNameText));
            size = ((TextView) r.findViewById(R.id.dlItemPdfDocSizeText));
            date = ((TextView) r.findViewById(R.id.dlItemPdfDateText));
            date2 = ((TextView) r.findViewById(R.id.dlItemPdfDateText2));
            date3 = ((TextView) r.findViewById(R.id.dlItemPdfDateText3));
            downloadProgressText = ((TextView) r.findViewById(R.id.dlItemDownloadProgressText));
            downloadProgressBar = ((ProgressBar) r.findViewById(R.id.dlItemDownloadProgressBar));
            downloadLayer = r.findViewById(R.id.dlItemDownloadLayer);
            deleteMark = r.findViewById(R.id.dlItemDeleteMark);
            downloadMark = r.findViewById(R.id.dlItemDownloadMark);
            freeMark = r.findViewById(R.id.dlItemFreeMark);
            // freeMark may be absent from a layout, which is why setup checks it for null.
            hasMerkMark = r.findViewById(R.id.dlItemHasMerkMark);

            this.viewType = viewType;
        }

        /**
         * Tags the cell with this holder, then asks ThumbsManager for the thumb with this holder
         * as listener. Without a bitmap yet, the cover turns transparent until thumbAvailable
         * fades it in.
         */
        public void loadThumb(boolean minLowerBound)
        {
            itemRoot.setTag(this);
            thumb = ThumbsManager.get().getThumb(data.getPdfDocument().getCoverUrl(minLowerBound),
                    Long.toString(data.getPdfDocument().getPdfUpdate().getTime()),
                    this);


            Bitmap b = thumb.getBitmap();
            if (b == null)
                cover.setAlpha(0.0f);
            cover.setImageBitmap(b);
        }

        /**
         * Order matters: archivedDoc is set before setupZipState, because the downloaded case
         * reads it to show the update mark.
         */
        public void setup(final PDFDocumentData data)
        {
            this.data = data;

            if (this.data.getPdfDocument() instanceof PdfDocumentArchived  ) {
                archivedDoc = (PdfDocumentArchived)(this.data.getPdfDocument());
            } else {
                archivedDoc = null;
            }

            zipEventName = this.data.getZipDirEventName();
            // Subscribes to this document's zip event so uiEvent can refresh the progress without
            // rebinding the whole grid.
            EV.register(zipEventName, this);

            zipDir = this.data.getZipDir();

            setupZipState(zipDir);

            // Supplement cells load their cover through Glide; main cells use the thumbnail cache.
            if (viewType == R.layout.downloads_supplement_item)
                loadCoverImage(true);
            else
                loadThumb(true);

            name.setText(MMApp.get().formatRegionGroupName(data.getPdfDocument().getName()));

            // The file size is shown only for fully downloaded issues.
            if (zipDir.getStatus() == ZipDir.READY)
            {
                size.setText(MMTextUtils.formatSizeToMBForCoverItem(data.getPdfDocument().getPdfSize()));
                size.setVisibility(View.VISIBLE);
            }
            else
                size.setVisibility(View.GONE);

            if (viewType == R.layout.downloads_supplement_item) {
                // Prospekte show a range from release date to end date; other supplements show
                // only the release date.
                if (data.isProspekte()) {
                    date.setText(MMTextUtils.formatDateForMagazineItem(data.getPdfDocument().getReleaseDateFull(), data.getPdfDocument().getEndDate()));
                } else {
                    date.setText(MMTextUtils.formatDateForSupplementCoverItem(data.getPdfDocument().getReleaseDateFull()));
                }
            }
            else {
                date.setText(MMTextUtils.formatDateForMainCoverItemDayName(data.getPdfDocument().getReleaseDateFull()));
                date2.setText(MMTextUtils.formatDateForMainCoverItemDayMonth(data.getPdfDocument().getReleaseDateFull()));
                date3.setText(MMTextUtils.formatDateForMainCoverItemDayYear(data.getPdfDocument().getReleaseDateFull()));
            }

            // The free mark only shows on issues not yet downloaded.
            if (data.isFreeIssue() && zipDir.getStatus() != ZipDir.READY)
            {
                if (freeMark != null)
                    freeMark.setVisibility(View.VISIBLE);
            }
            else
            {
                if (freeMark != null)
                    freeMark.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Stores the new zip dir, then shows progress, nothing or the update mark depending on its
         * status; a status outside 0 to 3 leaves the views as they were.
         */
        protected void setupZipState(ZipDir zipDir)
        {
            this.zipDir = zipDir;

            // 0: not downloaded, 1/2: download in progress, 3: downloaded
            switch (zipDir.getStatus())
            {
                case 1:
                case 2:
                    ZipDownload task = zipDir.getDownloadTask();
                    // Without a download task, progress reads 0 of 1000. With one, a task at 250
                    // of 1000 sets the bar maximum to 1000 and its progress to 250, and
                    // TextUtils.getPercent formats the text from the same two numbers.
                    if (task == null)
                    {
                        downloadProgressText.setText(TextUtils.getPercent(0, 1000));
                        downloadProgressBar.setMax(1000);
                        downloadProgressBar.setProgress(0);

                    }
                    else
                    {
                        downloadProgressText.setText(TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
                        downloadProgressBar.setMax(task.getProgressMax());
                        downloadProgressBar.setProgress(task.getProgress());
                    }

                    downloadProgressText.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressBar.invalidate();

                    downloadLayer.setVisibility(View.VISIBLE);
                    downloadMark.setVisibility(View.INVISIBLE);

                    break;
                case 0:
                    downloadLayer.setVisibility(View.INVISIBLE);
                    downloadMark.setVisibility(View.INVISIBLE);
                    break;

                case 3:

                    // In the downloaded state the download mark marks an archived issue that has
                    // been updated.
                    if ((archivedDoc != null) && archivedDoc.isUpdated()) {
                        downloadMark.setVisibility(View.VISIBLE);
                    } else {
                        downloadMark.setVisibility(View.INVISIBLE);
                    }
                    downloadLayer.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void thumbError(Thumb t, int code)
        {
            // A thumb this holder no longer waits for is ignored.
            if (t != thumb) return;
            cover.setImageBitmap(null);
        }

        @Override
        public boolean thumbAvailable(Thumb t)
        {
            // Returning false tells the caller this holder did not take the thumb.
            if (t != thumb)
                return false;

            Bitmap b = t.getBitmap();
            cover.setImageBitmap(b);

            // A null bitmap keeps the cover transparent.
            if (b != null)
                cover.animate().alpha(1.0f);

            return true;
        }

        @Override
        public void onClick(View v)
        {
            // In delete mode a tap only toggles the mark, and only for downloaded issues.
            // Otherwise a downloaded issue opens, or shows the update popup when it was updated
            // and the network is up; an absent issue downloads with access and a network, or leads
            // to the buy screen without access; an issue still downloading ignores the tap.
            PdfDocument doc = data.getPdfDocument();

            if (isDeleteModeActive()) {
                // Toggle only if doc fully downloaded
                if (zipDir.getStatus() == ZipDir.READY) {
                    setItemMarkedForDelete(doc, !itemMarkedForDelete(doc));
                    // Redraws just this cell and the delete buttons instead of the whole grid.
                    updateDeleteMark(true, itemMarkedForDelete(doc));
                    updateDeleteModeBtns();
                }
                return;
            }

            if (zipDir.getStatus() == ZipDir.READY) {
                if ((archivedDoc != null) && (archivedDoc.isUpdated()) && (Settings.hasNetwork())) {
                    issueUpdatePopupShow (archivedDoc, zipDir);
                } else {
                    getMainActivity().openReader(doc, -1, false);
                }
            }
            else if (zipDir.getStatus() == ZipDir.NOT_PRESENT) {
                if (App.get().abo().hasDocAccess(doc)) {
                    // The tap ends here with no network; noNetwork is a check made by the main
                    // activity.
                    if (getMainActivity().noNetwork())
                        return;

                    App.get().downloadDoc(doc);
                } else {
                    getMainActivity().showBuyFragment(doc);
                }
            }
        }

        @Override
        public boolean uiEvent(String e,
                               Object param)
        {
            // Only events for this holder's own document are handled; the param is expected to be
            // its new ZipDir.
            if (e.equals(zipEventName))
            {
                zipDir = (ZipDir) param;

                setupZipState(zipDir);

                return true;
            }

            return false;
        }
    }

/*-<------------------------------------------------------------------------>-*
 *-<------------------------------ INTERNALS ------------------------------>-*
 *-<------------------------------------------------------------------------>-*/

    class DeleteDocumentsTask
            extends ArchiveDeleteTask
    {
        /**
         * Passes the documents and an optional progress dialog to ArchiveDeleteTask, which holds
         * them as mTargetDocs.
         */
        public DeleteDocumentsTask(Collection<PdfDocument> docs, Dialog progressDialog)
        {
            super(docs, progressDialog);
        }

        /**
         * Removes the documents from the archive and revokes local access for all of them at once,
         * then deletes each one's zip dir and its bookmarks. Each document has its own try block,
         * so a failure on one does not stop the rest.
         */
        @Override protected Void doInBackground(Void... voids)
        {
            App.get().archive().removeDocuments(mTargetDocs);
            App.get().abo().revokeLocalDocAccess(mTargetDocs);
            for (int i = 0; i< mTargetDocs.size() ;i++ ) {
                try {
                    PdfDocument doc = mTargetDocs.get(i);

                    ZipDir zDir = App.get().getZipDirForDoc(doc);
                    zDir.delete();
                    // also remove all bookmarks to the pdf
                    CloudBookmarksManager.get().removeAllForPdf(doc.getId());
                } catch (Throwable ex) {}
            }

            return null;
        }
    }
}
