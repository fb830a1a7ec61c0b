/*
 * Lets the user pick a region from the region groups supplied by MMApp, sorted by name. On tablets
 * it shows as a frameless transparent dialog, and on smartphones it is closed through the main
 * activity's fullscreen fragment. Tapping a row makes that group current, posts a
 * TEMP_REGION_CHANGED event with its id and redraws the list so the highlight follows. The app's
 * selected region is not changed here. mCurrRegionGroup holds the pick and mNewRegion mirrors it
 * for highlighting. The pick's id is saved so recreation restores it.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;

import java.util.Collections;
import java.util.List;

public class RegionsDialogFragment extends MMDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key for the id of the region picked in this dialog.
     */
    public static final String TEMP_REGION_ID = "bundle_temp_region_id";
    /**
     * Event name posted on each pick, with the group id as payload.
     */
    public static final String TEMP_REGION_CHANGED = "ev_temp_region_changed";

    protected View mCloseBtn;
    protected ListView mRegionList;
    protected RegionListAdapter mAdapter;
    protected PdfGroup mCurrRegionGroup, mNewRegion;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isTablet()) {
            setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.regions_dialog_fragment, container, false);
        // Without saved state, setCurrentRegionGroup must be called before the view is created;
        // otherwise no row is highlighted.
        if( savedInstanceState != null ) {
            setCurrentRegionGroup(savedInstanceState.getInt(TEMP_REGION_ID));
        }

        mNewRegion = mCurrRegionGroup;

        mCloseBtn = v.findViewById(R.id.closeBtn);
        mRegionList = (ListView)v.findViewById(R.id.regionList);

        mAdapter = new RegionListAdapter(MMApp.get().getRegionGroups());
        mRegionList.setAdapter(mAdapter);
        mRegionList.setOnItemClickListener(this);

        mCloseBtn.setOnClickListener(this);
        mCloseBtn.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears old choices first so that at most the one row matching mNewRegion is checked; pos
        // is -1 when no row matches.
        mRegionList.clearChoices();
        int pos = mAdapter.findSelectedPosition();
        if(pos >= 0) {
            mRegionList.setItemChecked(pos,true);
            mRegionList.smoothScrollToPosition(pos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When nothing is saved, getInt yields 0 on restore, and setCurrentRegionGroup falls back
        // to the selected region unless a group has id 0.
        if(mCurrRegionGroup != null) {
            outState.putInt(TEMP_REGION_ID, mCurrRegionGroup.getGroupId());
        }
    }

    public void setCurrentRegionGroup(int pdfGroup) {
        PdfGroup g = App.get().getState().getPdfPlaces().findGroupById(pdfGroup);
        // Unknown ids fall back to the app's currently selected region.
        mCurrRegionGroup = (g != null) ? g : MMApp.get().getSelectedRegionPdfGroup();
    }

    @Override
    public void onClick(View v) {
        if( v == mCloseBtn ) {
            // Smartphones show this as a fullscreen fragment, tablets as a dialog.
            if(isSmartphone()) {
                getMainActivity().hideFullscreenFragment();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder's group is the one bind last set, so it matches the tapped row.
        RegionViewHolder holder = (RegionViewHolder)view.getTag();
        mNewRegion = mCurrRegionGroup = holder.group;
        EV.post(TEMP_REGION_CHANGED, mCurrRegionGroup.getGroupId());
        // Redraws so each bind re-evaluates which row is highlighted.
        mAdapter.notifyDataSetChanged();

        if( isSmartphone() ) {
            getMainActivity().hideFullscreenFragment();
        }
    }

    class RegionListAdapter extends BaseAdapter  {

        List<PdfGroup> regions;

        public RegionListAdapter(List<PdfGroup> regionGroupList) {
            this.regions = regionGroupList;
            // Sorts the given list in place rather than a copy.
            Collections.sort(regions, PdfGroup.NAME_AZ_COMPARATOR);
        }

        /**
         * Matches by group id rather than identity, so an equal group from another lookup is still
         * found.
         */
        public int findSelectedPosition() {
            if(regions == null || mNewRegion == null) return -1;
            for(int i=0; i<regions.size(); i++) {
                if(regions.get(i).getGroupId() == mNewRegion.getGroupId()) return i;
            }
            return -1;
        }

        @Override
        public int getCount() {
            return regions.size();
        }

        @Override
        public Object getItem(int position) {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change if the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // New rows get a holder in their tag; recycled rows reuse theirs and are only rebound.
            if(view == null) {
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_dialog_list_item, parent, false);
                view.setTag(new RegionViewHolder(view));
            }
            ((RegionViewHolder)view.getTag()).bind(regions.get(position));
            return view;
        }
    }

    class RegionViewHolder {
        TextView nameView;
        PdfGroup group;

        public RegionViewHolder(View v) {
            nameView = (TextView)v.findViewById(R.id.regionNameText);
        }

        public void bind(PdfGroup group) {
            this.group = group;
            nameView.setText(group.getName());
            // Highlights by comparing ids with mNewRegion, which onItemClick updates before
            // notifyDataSetChanged.
            nameView.setSelected(mNewRegion != null && mNewRegion.getGroupId() == group.getGroupId());
        }
    }
}
