/*
 * Lets the user pick a region from the app's region groups, either as a step of the boarding flow
 * with previous and next buttons or as a standalone screen with a close button. onCreateView takes
 * the selected region from MMApp, falling back to the group whose short name is "DEFAULT", and
 * copies it into mNewRegion. Tapping a row only changes mNewRegion and redraws the marks through
 * RegionAdapter and RegionViewHolder. The choice is written back to MMApp by applyNewRegion when
 * the close, previous or next button is clicked. A show-more button scrolls one row further and
 * hides itself once the last row is visible.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Iterator;
import java.util.List;

public class RegionsFragment extends MMFragment implements View.OnClickListener , AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	protected View mCloseBtn;
	protected View mBoardingNextBtn;
	protected View mBoardingPrevBtn;
	protected View mRegionShowMoreBtn;
	protected ListView mRegionList;

	/**
	 * mCurrRegionGroup is the region in effect when the view was built; mNewRegion is the pending
	 * choice that rows mark and applyNewRegion saves.
	 */
	protected PdfGroup mCurrRegionGroup;
	protected PdfGroup mNewRegion;

	/**
	 * Set by setBoardingMode before the view is created and restored in onCreate; it decides which
	 * buttons onCreateView shows and which button a back press clicks.
	 */
	protected boolean mIsBoarding = false;

	protected RegionAdapter mAdapter;

	@Override
	public void onResume() {
		super.onResume();
		// Checked state is rebuilt from mNewRegion; getSelectedPosition returns -1 when nothing
		// matches, which leaves no row checked.
		mRegionList.clearChoices();
		int selectedServerId = mAdapter.getSelectedPosition();
		if(selectedServerId >= 0) {
			mRegionList.setItemChecked(selectedServerId, true);
		}
		refreshRegionShowMoreBtn(true);
	}

	/**
	 * Hides the button when the adapter's last index equals the last visible position, e.g. 8
	 * groups with row 7 on screen hides it; otherwise shows it. onResume uses the 100 ms delayed
	 * form, where the list may not have laid out its rows yet, while scroll state changes check at
	 * once.
	 */
	private void refreshRegionShowMoreBtn(boolean delayed) {
		if(delayed) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					if(mAdapter != null && (mAdapter.getCount() - 1 == mRegionList.getLastVisiblePosition()))
						mRegionShowMoreBtn.setVisibility(View.INVISIBLE);
					else
						mRegionShowMoreBtn.setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		else {
			if(mAdapter != null && (mAdapter.getCount() - 1 == mRegionList.getLastVisiblePosition()))
				mRegionShowMoreBtn.setVisibility(View.INVISIBLE);
			else
				mRegionShowMoreBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.regions_fragment, container, false);

		mCurrRegionGroup = (MMApp.get()).getSelectedRegionPdfGroup();

		if(mCurrRegionGroup==null){ // fall back to the region group marked "DEFAULT"
			for (PdfGroup group : MMApp.get().getRegionGroups())
				if((group.getShortName()==null?"":group.getShortName()).equals("DEFAULT")) {
					mCurrRegionGroup = group;
					break;
				}
		}

		// The pending choice starts as the current one, so leaving without tapping a row saves the
		// same region again.
		mNewRegion = mCurrRegionGroup;

		mCloseBtn = rootView.findViewById(R.id.closeBtn);
		mBoardingNextBtn = rootView.findViewById(R.id.region_btn_next);
		mBoardingPrevBtn = rootView.findViewById(R.id.region_btn_prev);

		mRegionList = (ListView)rootView.findViewById(R.id.regionList);
		mAdapter = new RegionAdapter(MMApp.get().getRegionGroups());

		mRegionList.setAdapter(mAdapter);
		mRegionList.setOnItemClickListener(this);
		mRegionList.setOnScrollListener(this);

		mRegionShowMoreBtn = rootView.findViewById(R.id.region_btn_show_more);
		mRegionShowMoreBtn.setOnClickListener(this);

		if(mIsBoarding) {
			mCloseBtn.setVisibility(View.INVISIBLE);

			mBoardingNextBtn.setVisibility(View.VISIBLE);
			mBoardingPrevBtn.setVisibility(View.VISIBLE);
			mBoardingNextBtn.setOnClickListener(this);
			// With neither a current nor a default region, Next stays disabled until onItemClick
			// picks a row.
			if(mCurrRegionGroup==null)
				mBoardingNextBtn.setEnabled(false);
			mBoardingPrevBtn.setOnClickListener(this);
		}
		else {
			mCloseBtn.setOnClickListener(this);
			mCloseBtn.setVisibility(View.VISIBLE);
			mBoardingNextBtn.setVisibility(View.INVISIBLE);
			mBoardingPrevBtn.setVisibility(View.INVISIBLE);
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the boarding flag is saved; the pending region is rebuilt from MMApp in
		// onCreateView.
		outState.putBoolean("mIsBoarding", mIsBoarding);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
		}
	}

	protected void applyNewRegion(){
		MMApp.get().setSelectedRegionPdfGroup(mNewRegion);
	}

	@Override
	public void onClick(View view) {

		// Close, previous and next fall through to applyNewRegion after navigating, so the pending
		// region is saved on each of these exits; show-more and any other view return before it.
		if(view == mCloseBtn) {
			getMainActivity().hideFullscreenFragment();
		}
		else if(view == mBoardingPrevBtn) {
			getMainActivity().showTutorialFragment(true, TutorialFragment.MODE_WELCOME_MESSAGE);
		}
		else if(view == mBoardingNextBtn) {
			getMainActivity().showPushSettings(true, false);
		}
		else if(view == mRegionShowMoreBtn) {
			// Scrolls one row past the last visible one, e.g. with rows 0 to 4 visible it scrolls
			// to row 5.
			if(mAdapter.getCount() > mRegionList.getLastVisiblePosition()) {
				mRegionList.smoothScrollToPosition(mRegionList.getLastVisiblePosition() + 1);
			}
			return;
		}
		else {
			return;
		}

		applyNewRegion();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag set in getView carries the group the row was last bound to, so the position
		// argument is not needed.
		RegionViewHolder holder = (RegionViewHolder)view.getTag();
		mNewRegion = holder.group;
		// Redrawing rebinds every visible row, which moves the selected mark to the new group.
		mAdapter.notifyDataSetChanged();
		if(mIsBoarding && mBoardingNextBtn!=null)
			mBoardingNextBtn.setEnabled(true);

	}

	class RegionAdapter extends BaseAdapter {

		List groups;

		public RegionAdapter(List groups) {
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a RegionViewHolder tag; only new rows are inflated and
			// tagged.
			View ret = convertView;

			if(convertView == null) {
				ret = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
				ret.setTag(new RegionViewHolder(ret));
			}
			RegionViewHolder holder =(RegionViewHolder)ret.getTag();
			holder.bind((PdfGroup) groups.get(position));

			return ret;
		}

		/**
		 * Matches by group id rather than by object, returning the first index whose id equals
		 * mNewRegion's, or -1 when there is no pending region or no match.
		 */
		public int getSelectedPosition() {
			if(groups != null && mNewRegion != null) {
				for(int i = 0; i < groups.size(); ++i) {
					if(((PdfGroup)groups.get(i)).getGroupId() == mNewRegion.getGroupId())
						return i;
				}
			}

			return -1;
		}

	}

	class RegionViewHolder {

		PdfGroup group;
		TextView nameText;
		View selectedMark;

		public RegionViewHolder(View rootView) {
			nameText = (TextView)rootView.findViewById(R.id.regionNameText);
			selectedMark = rootView.findViewById(R.id.regionSelectedMark);
		}

		public void bind(PdfGroup group) {
			this.group = group;
			nameText.setText(group.getName());
			// Only the row whose group id equals the pending region's id shows the mark.
			selectedMark.setVisibility(mNewRegion != null && mNewRegion.getGroupId() == this.group.getGroupId() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public boolean handleBackPressed() {
		(mIsBoarding ? mBoardingPrevBtn : mCloseBtn).performClick();
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		refreshRegionShowMoreBtn(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public RegionsFragment setBoardingMode(boolean boardingMode) {
		mIsBoarding = boardingMode;
		return this;
	}
}
