/*
 * Holds the settings of an issue search: an access option, a content type, a start and end date
 * with their defaults, the selected PDF group ids and two display flags. Callers change a filter
 * through Builder, which edits a deep copy and hands it out from build, and didChange compares
 * that copy with the filter it came from. A filter can be written to and rebuilt from a Parcel or
 * a JSONObject, with enums stored as ordinals. An empty group selection is read as every group in
 * mAllPdfGroupIds being selected.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSFilter implements Parcelable {
    public enum SELECTED_OPTION {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public enum SELECTED_CONTENT_TYPE {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    protected SELECTED_OPTION         mOption;
    protected SELECTED_CONTENT_TYPE   mContentTypeOption;
    protected Date                    mStartDate;
    protected Date                    mEndDate;
    /**
     * Baseline dates for isNonDefaultDateSetup; set equal to the current dates at construction and
     * reset by Builder.assumeCurrentDateSetupIsDefault.
     */
    protected Date                    mDefaultStartDate;
    protected Date                    mDefaultEndDate;
    /**
     * Keyed by group id. Builder deletes deselected ids instead of storing false, but the JSON
     * constructor can restore false values, which is why readers check valueAt.
     */
    protected SparseBooleanArray      mSelectedPdfGroupIds;
    protected boolean                 mHideBoughtIssuesOption;
    protected boolean                 mShowIssuesTypeOption;
    protected ArrayList<Integer>      mAllPdfGroupIds; //Ids of all pdf groups available to the filter

    /**
     * Without a TMGSManager both dates fall back to App's current time, the type option is hidden
     * and no groups are known; otherwise the range and groups come from the app callback.
     */
    protected TMGSFilter() {
        mOption              = SELECTED_OPTION.ALL_ISSUES;
        mContentTypeOption   = SELECTED_CONTENT_TYPE.ALL_ISSUES;
        mStartDate           = TMGSManager.get() == null ? App.get().getTime() : TMGSManager.get().getAppCallback().getMinSearchDate();
        mEndDate             = TMGSManager.get() == null ? App.get().getTime() : TMGSManager.get().getAppCallback().getMaxSearchDate();
        mDefaultStartDate = mStartDate;
        mDefaultEndDate = mEndDate;
        mSelectedPdfGroupIds = new SparseBooleanArray();
        mHideBoughtIssuesOption = false;
        mShowIssuesTypeOption = TMGSManager.get() == null ? false : TMGSManager.get().getAppCallback().contentTypeFilterEnabled();
        mAllPdfGroupIds      = TMGSManager.get() == null ? new ArrayList<>() : PdfGroup.convertToIdsArrayList(TMGSManager.get().getAppCallback().getSearchablePdfGroups(null));
    }

    /**
     * Deep copy: new Date objects, a cloned sparse array and a new list, so Builder edits never
     * reach the original that didChange compares against.
     */
    protected TMGSFilter(TMGSFilter original) {
        mOption              = original.mOption;
        mContentTypeOption   = original.mContentTypeOption;
        mStartDate           = new Date(original.mStartDate.getTime());
        mDefaultStartDate    = new Date(original.mDefaultStartDate.getTime());
        mEndDate             = new Date(original.mEndDate.getTime());
        mDefaultEndDate      = new Date(original.mDefaultEndDate.getTime());
        mSelectedPdfGroupIds = original.mSelectedPdfGroupIds.clone();
        mHideBoughtIssuesOption = original.mHideBoughtIssuesOption;
        mShowIssuesTypeOption = original.mShowIssuesTypeOption;
        mAllPdfGroupIds      = new ArrayList<Integer>(original.mAllPdfGroupIds);
    }

    /**
     * An empty selection counts as all selected; otherwise every group that
     * convertFromIdsArrayList yields must map to true.
     */
    public boolean allPdfGroupsSelected() {
        if (mSelectedPdfGroupIds.size() == 0)
            return true;
        List<PdfGroup> allPdfGroups = PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
        for (PdfGroup group : allPdfGroups) {
            if (!mSelectedPdfGroupIds.get(group.getGroupId()))
                return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the option, content type, current dates and selection are compared; defaults, both
     * display flags and mAllPdfGroupIds are ignored, so changing only those leaves
     * Builder.didChange false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TMGSFilter that = (TMGSFilter) o;
        return mOption == that.mOption &&
               mContentTypeOption == that.mContentTypeOption &&
               mStartDate.equals(that.mStartDate) &&
               mEndDate.equals(that.mEndDate) &&
                mSelectedPdfGroupIds.equals(that.mSelectedPdfGroupIds);
    }

    public List<PdfGroup> getAllPdfGroupsInFilter() {
        return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean getFlagOnlyAccessibleIssues() {
        return mOption == SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues() {
        return mOption == SELECTED_OPTION.DOWNLOADED_ISSUES;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption() {
        return mContentTypeOption;
    }

    /**
     * Returns the same strings that Builder.setSelectedContentTypeOption(String) accepts, and null
     * for ALL_ISSUES.
     */
    @Nullable
    public String getSelectedContentTypeString() {
        switch (mContentTypeOption) {
            case PDF_ISSUES:
                return "pdf";
            case HTML_ISSUES:
                return "html";
            default:
                return null;
        }
    }

    /**
     * An empty selection reports the number of all groups; otherwise only entries with a true
     * value are counted.
     */
    public int getSelectedGroupsCount() {
        if (mSelectedPdfGroupIds.size() == 0) {
            List<PdfGroup> allPdfGroups = PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
            return allPdfGroups.size();
        } else {
            int count = 0;
            for (int index = 0; index < mSelectedPdfGroupIds.size(); index ++) {
                if (mSelectedPdfGroupIds.valueAt(index))
                    count ++;
            }
            return count;
        }
    }

    public SELECTED_OPTION getSelectedOption() {
        return mOption;
    }

    /**
     * Expands an empty selection to every known group id, otherwise lists the keys whose value is
     * true.
     */
    public List<Integer> getSelectedPdfGroupsIds() {
        List<Integer> selectedPdfGroupIds = new ArrayList<>();
        if (mSelectedPdfGroupIds.size() == 0) {
            List<PdfGroup> allPdfGroups = PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
            for (PdfGroup group : allPdfGroups)
                selectedPdfGroupIds.add(group.getGroupId());
        } else {
            for (int index = 0; index < mSelectedPdfGroupIds.size(); index ++) {
                if (mSelectedPdfGroupIds.valueAt(index))
                    selectedPdfGroupIds.add(mSelectedPdfGroupIds.keyAt(index));
            }
        }
        return selectedPdfGroupIds;
    }

    /**
     * Unlike getSelectedPdfGroupsIds this does not expand an empty selection, which gives ""; keys
     * 3 and 7 give "3,7" once the trailing comma is cut.
     */
    public String getSelectedPdfGroupsIdsString() {
        StringBuilder idsString = new StringBuilder();
        for (int index = 0; index < mSelectedPdfGroupIds.size(); index ++) {
            if (mSelectedPdfGroupIds.valueAt(index)) {
                idsString.append(mSelectedPdfGroupIds.keyAt(index));
                idsString.append(',');
            }
        }
        return idsString.length() > 0 ? idsString.substring(0, idsString.length() - 1) : "";
    }

    public Date getStartDate() {
        return mStartDate;
    }

    @Override
    public int hashCode() {
        // XOR over exactly the fields equals compares, so equal filters get equal hashes.
        return mOption.hashCode() ^ mContentTypeOption.hashCode() ^ mStartDate.hashCode() ^ mEndDate.hashCode() ^ mSelectedPdfGroupIds.hashCode();
    }

    public boolean hideBoughtIssuesOption() {
        return mHideBoughtIssuesOption;
    }

    public boolean isNonDefaultDateSetup() {
        return !mStartDate.equals(mDefaultStartDate) || !mEndDate.equals(mDefaultEndDate);
    }

    public boolean isNonDefaultOptionsSetup() {
        return mOption != SELECTED_OPTION.ALL_ISSUES ||
               mContentTypeOption != SELECTED_CONTENT_TYPE.ALL_ISSUES;
    }

    public boolean isNonDefaultSelectedGroupsSetup() {
        return mSelectedPdfGroupIds.size() > 0;
    }

    /**
     * The returned Builder works on a copy; this filter stays unchanged and build returns the
     * edited copy.
     */
    public Builder modify() {
        return new Builder(this);
    }

    public boolean showIssuesTypeOption() {
        return mShowIssuesTypeOption;
    }

    /**
     * Enums are saved as ordinals, so reordering their constants changes what saved JSON means; a
     * failing group entry is skipped, and any other failure returns null.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("option", mOption.ordinal());
            jsonObject.put("contentTypeOption", mContentTypeOption.ordinal());
            jsonObject.put("startDate", mStartDate.getTime());
            jsonObject.put("defaultStartDate", mDefaultStartDate.getTime());
            jsonObject.put("endDate", mEndDate.getTime());
            jsonObject.put("defaultEndDate", mDefaultEndDate.getTime());
            JSONArray selectedPdfGroupIdsArray = new JSONArray();
            for (int index = 0; index < mSelectedPdfGroupIds.size(); index ++) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("key", mSelectedPdfGroupIds.keyAt(index));
                    object.put("value", mSelectedPdfGroupIds.valueAt(index));
                    selectedPdfGroupIdsArray.put(object);
                } catch (Throwable t) {

                }
            }
            jsonObject.put("selectedPdfGroupIds", selectedPdfGroupIdsArray);
            jsonObject.put("hideBoughtIssues", mHideBoughtIssuesOption);
            jsonObject.put("showIssuesTypeOption", mShowIssuesTypeOption);
            JSONArray allPdfGroupIdsArray = new JSONArray();
            for (int index = 0; index < mAllPdfGroupIds.size(); index ++)
                allPdfGroupIdsArray.put(mAllPdfGroupIds.get(index));
            jsonObject.put("allPdfGroupIds", allPdfGroupIdsArray);
            return jsonObject;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The write order here must match the read order of the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOption.ordinal());
        dest.writeInt(mContentTypeOption.ordinal());
        dest.writeLong(mStartDate.getTime());
        dest.writeLong(mDefaultStartDate.getTime());
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mDefaultEndDate.getTime());
        dest.writeSparseBooleanArray(mSelectedPdfGroupIds);
        // Booleans are boxed through writeValue and read back with readValue and a cast.
        dest.writeValue(mHideBoughtIssuesOption);
        dest.writeValue(mShowIssuesTypeOption);
        dest.writeSerializable(mAllPdfGroupIds);
    }

    protected TMGSFilter(Parcel parcel) {
        int optionIndex          = parcel.readInt();
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        mOption = SELECTED_OPTION.values()[optionIndex];
        int contentTypeOptionIndex = parcel.readInt();
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[contentTypeOptionIndex];
        mStartDate               = new Date(parcel.readLong());
        mDefaultStartDate        = new Date(parcel.readLong());
        mEndDate                 = new Date(parcel.readLong());
        mDefaultEndDate          = new Date(parcel.readLong());
        mSelectedPdfGroupIds     = parcel.readSparseBooleanArray();
        mHideBoughtIssuesOption  = (Boolean)parcel.readValue(getClass().getClassLoader());
        mShowIssuesTypeOption    = (Boolean)parcel.readValue(getClass().getClassLoader());
        mAllPdfGroupIds          = (ArrayList)parcel.readSerializable();
    }

    /**
     * Missing keys give ordinal 0 (ALL_ISSUES) and epoch dates. TMGSManager.get() must be non-null
     * here, because the fallback for showIssuesTypeOption is evaluated even when the key is
     * present.
     */
    public TMGSFilter(JSONObject jsonObject) {
        int optionIndex = jsonObject.optInt("option");
        mOption = SELECTED_OPTION.values()[optionIndex];
        int contentTypeOptionIndex = jsonObject.optInt("contentTypeOption");
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[contentTypeOptionIndex];
        mStartDate = new Date(jsonObject.optLong("startDate"));
        mDefaultStartDate = new Date(jsonObject.optLong("defaultStartDate"));
        mEndDate = new Date(jsonObject.optLong("endDate"));
        mDefaultEndDate = new Date(jsonObject.optLong("defaultEndDate"));
        mSelectedPdfGroupIds = new SparseBooleanArray();
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("selectedPdfGroupIds");
            // A missing array makes jsonArray null and the catch leaves an empty selection; a bad
            // entry stops reading but keeps the entries before it.
            for (int index = 0; index < jsonArray.length(); index ++) {
                JSONObject object = jsonArray.getJSONObject(index);
                mSelectedPdfGroupIds.put(object.getInt("key"), object.getBoolean("value"));
            }
        } catch (Throwable t) {}
        mHideBoughtIssuesOption = jsonObject.optBoolean("hideBoughtIssues");
        mShowIssuesTypeOption = jsonObject.optBoolean("showIssuesTypeOption", TMGSManager.get().getAppCallback().contentTypeFilterEnabled());
        mAllPdfGroupIds = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("allPdfGroupIds");
            for (int index = 0; index < jsonArray.length(); index ++) {
                Integer allPdfGroupId = jsonArray.optInt(index);
                mAllPdfGroupIds.add(allPdfGroupId);
            }
        } catch (Throwable t) {}
    }

    /**
     * Rebuilds a filter through the Parcel constructor when Android unparcels it.
     */
    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel source) {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * Edits the private copy mFilter and keeps mOriginalFilter only for didChange; the
     * only-downloaded and only-accessible flags are held aside until build.
     */
    public static class Builder {
        protected TMGSFilter mOriginalFilter;
        protected TMGSFilter mFilter;
        protected boolean    mOnlyDownloaded;
        protected boolean    mOnlyAccessible;
        /**
         * Set to the start of a day once, so the year, month and day setters keep that time of
         * day.
         */
        protected Calendar   mCal;
        public Builder() {
            mOriginalFilter = new TMGSFilter();
            mFilter = new TMGSFilter();
            mCal    = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder(TMGSFilter original) {
            mOriginalFilter = original;
            mFilter = new TMGSFilter(original);
            mCal    = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder assumeCurrentDateSetupIsDefault() {
            mFilter.mDefaultStartDate = mFilter.mStartDate;
            mFilter.mDefaultEndDate = mFilter.mEndDate;
            return this;
        }

        /**
         * Returns mFilter itself, not a copy, so later Builder calls change the returned filter.
         * The flags apply only when the option is ALL_ISSUES, and downloaded wins over accessible;
         * an ACCESSIBLE_ISSUES option plus setOnlyDownloaded(true) stays ACCESSIBLE_ISSUES.
         */
        public TMGSFilter build() {
            TMGSFilter finalFilter = mFilter;
            if (finalFilter.mOption == SELECTED_OPTION.ALL_ISSUES) {
                if (mOnlyDownloaded)
                    finalFilter.mOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
                else if (mOnlyAccessible)
                    finalFilter.mOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
            }
            return finalFilter;
        }

        /**
         * Uses equals, so only the fields equals compares count as a change.
         */
        public boolean didChange() {
            return !mFilter.equals(mOriginalFilter);
        }

        /**
         * Moves the start later, never earlier, so the range fits the limit; start Jan 1, end Mar
         * 1 and 10d set the start to Feb 19. A null limit, including an unparsable string from the
         * overload, changes nothing.
         */
        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit limit) {
            if (limit == null) return this;
            Date newStartDate = limit.limitStartDate(getStartDate(), getEndDate());
            if (newStartDate.after(getStartDate()))
                setStartDate(newStartDate);
            return this;
        }

        /**
         * Moves the end earlier, never later; start Jan 1, end Mar 1 and 10d set the end to Jan
         * 11.
         */
        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit limit) {
            if (limit == null) return this;
            Date newEndDate = limit.limitEndDate(getStartDate(), getEndDate());
            if (newEndDate.before(getEndDate()))
                setEndDate(newEndDate);
            return this;
        }

        public Builder limitDateRangeKeepingEndDate(String maxDateRange) {
            return limitDateRangeKeepingEndDate(TMGSDateRangeLimit.parseParam(maxDateRange));
        }

        public Builder limitDateRangeKeepingStartDate(String maxDateRange) {
            return limitDateRangeKeepingStartDate(TMGSDateRangeLimit.parseParam(maxDateRange));
        }

        /**
         * Without a manager the list is empty, so the overload only clears the selection and never
         * calls TMGSManager.
         */
        public Builder matchUsersSelectedGroups() {
            return matchUsersSelectedGroups(TMGSManager.get() == null ? new ArrayList<PdfGroup>() : TMGSManager.get().getAppCallback().getSearchablePdfGroups(null));
        }

        /**
         * Replaces the selection with the groups the callback marks as user-selected; if none
         * match, the selection is empty and reads as all groups.
         */
        public Builder matchUsersSelectedGroups(List<PdfGroup> allGroups) {
            mFilter.mSelectedPdfGroupIds.clear();
            for (PdfGroup group : allGroups) {
                if (TMGSManager.get().getAppCallback().isUserSelectedGroup(group))
                    mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), true);
            }
            return this;
        }

        public Date getEndDate() {
            return mFilter.mEndDate;
        }

        public Date getStartDate() {
            return mFilter.mStartDate;
        }

        /**
         * Checks explicit entries only, so with an empty selection it returns false although the
         * filter treats every group as selected.
         */
        public boolean isPdfGroupSelected(PdfGroup group) {
            return mFilter.mSelectedPdfGroupIds.get(group.getGroupId(), false);
        }

        /**
         * Changes only the set that an empty selection expands to; the selection itself stays as
         * it is.
         */
        public Builder setAllPdfGroups(List<PdfGroup> allGroups) {
            mFilter.mAllPdfGroupIds = PdfGroup.convertToIdsArrayList(allGroups);
            return this;
        }

        public Builder setEndDate(Date endDate) {
            mFilter.mEndDate = DateUtils.normalizeToDayStart(endDate);
            return this;
        }

        /**
         * month is Calendar's zero-based MONTH. The default lenient Calendar rolls over, so (2024,
         * 1, 30) gives March 1.
         */
        public Builder setEndDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, day);
            return setEndDate(mCal.getTime());
        }

        public Builder setHideBoughtIssuesOption(boolean hide) {
            mFilter.mHideBoughtIssuesOption = hide;
            return this;
        }

        public Builder setOnlyAccessible(boolean accessibleOnly) {
            mOnlyAccessible = accessibleOnly;
            return this;
        }

        public Builder setOnlyDownloaded(boolean downloadedOnly) {
            mOnlyDownloaded = downloadedOnly;
            return this;
        }

        /**
         * Deselecting deletes the key, so removing the last id returns the selection to empty,
         * which means all groups.
         */
        public Builder setPdfGroupSelected(int groupId, boolean selected) {
            if (selected)
                mFilter.mSelectedPdfGroupIds.put(groupId, selected);
            else
                mFilter.mSelectedPdfGroupIds.delete(groupId);
            return this;
        }

        public Builder setPdfGroupSelected(PdfGroup group, boolean selected) {
            if (selected)
                mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), selected);
            else
                mFilter.mSelectedPdfGroupIds.delete(group.getGroupId());
            return this;
        }

        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE contentTypeOption) {
            mFilter.mContentTypeOption = contentTypeOption;
            return this;
        }

        /**
         * contentType must be non-null; any value other than "pdf" or "html" resets to ALL_ISSUES.
         */
        public Builder setSelectedContentTypeOption(String contentType) {
            if (contentType.equals("pdf"))
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.PDF_ISSUES;
            else if (contentType.equals("html"))
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.HTML_ISSUES;
            else
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
            return this;
        }

        public Builder setSelectedOption(SELECTED_OPTION selectedOption) {
            mFilter.mOption = selectedOption;
            return this;
        }

        public Builder setShowIssuesTypeOption(boolean show) {
            mFilter.mShowIssuesTypeOption = show;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            mFilter.mStartDate = DateUtils.normalizeToDayStart(startDate);
            return this;
        }

        /**
         * Same zero-based month and rollover rules as setEndDate(int, int, int), through the same
         * shared calendar.
         */
        public Builder setStartDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, day);
            return setStartDate(mCal.getTime());
        }

        /**
         * An empty selection means every group is treated as selected.
         */
        public Builder unselectAllPdfGroups() {
            mFilter.mSelectedPdfGroupIds.clear();
            return this;
        }
    }
}
