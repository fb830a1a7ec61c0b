/*
 * Drives the date, issue-group and options filter buttons of a search screen. A click marks the
 * button activated and opens the matching dialog fragment, sized and placed under the options
 * container. Before showing, each popup gets a fresh close-event name that is registered with EV,
 * stored in mCurrPopupEvent and passed in the dialog's arguments. When that event comes back with
 * a TMGSFilter, uiEvent makes it the current filter, keeps the old one as previous and tells the
 * host Callback. setFilter does the same from code, and updateFilterButtonsState derives each
 * button's activated state from the current filter.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.ArrayList;

public class TMGSFilterController implements View.OnClickListener, EvReceiver {

	/**
	 * Joined with the current time in milliseconds to form the close-event name of each popup.
	 */
	public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";

	public static final String ARG_FILTER_OBJ = "FILTER_OBJ";

	public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";

	/**
	 * Name of the only close event uiEvent reacts to; it is replaced each time a popup opens, so
	 * events carrying an older name are ignored.
	 */
	protected String mCurrPopupEvent = null;

	/**
	 * mCurrFilter may stay null until getCurrentFilter or setFilter assigns it; mPrevFilter holds
	 * the value mCurrFilter had before the last change.
	 */
	protected TMGSFilter mPrevFilter, mCurrFilter;

	protected ViewGroup mRootView;

	protected View mOptionsContainer;

	protected View mDateFilterBtn, mIssuesFilterBtn, mOptionsFilterBtn;

	protected AppCompatDialogFragment mCurrPopup;



	protected TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider;

	/**
	 * Tablet-layout popup width and upward Y offset, in pixels, read from dimension resources in
	 * the constructor.
	 */
	protected int mPopupWidthTab;

	protected int mPopupYOffsTab;

	protected Callback mHostFragmentCallback;

	public interface Callback {

		void hideKeyboard();

		Fragment getFragment();
		void onFiltersChanged(TMGSFilter currFilter);

	}

	public enum FILTER_POPUP {
		DATE,
		PDFPLACES,
		OPTIONS,
	}


	/**
	 * The date and options buttons must exist in rootView because their listeners are set without
	 * a null check, while the issues button is optional. The callback's fragment must already have
	 * resources, since both popup dimensions are read here.
	 */
	public TMGSFilterController(ViewGroup rootView, Callback fragmentCallback) {

		mRootView = rootView;

		mHostFragmentCallback = fragmentCallback;

		mDateFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnDates);
		mDateFilterBtn.setOnClickListener(this);

		mIssuesFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnIssues);
		if (mIssuesFilterBtn != null) {
			mIssuesFilterBtn.setOnClickListener(this);
		}

		mOptionsFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnOptions);
		mOptionsFilterBtn.setOnClickListener(this);

		mOptionsContainer = mRootView.findViewById(R.id.tmgs_filter_opts_container);

		mPopupWidthTab = fragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
		mPopupYOffsTab = fragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

		// Buttons the app callback disables are set INVISIBLE rather than GONE, so they keep their
		// space in the layout.
		if (TMGSManager.get()!=null && TMGSManager.get().getAppCallback()!=null && mHostFragmentCallback!=null) {
			if (mIssuesFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.PDFPLACES)) mIssuesFilterBtn.setVisibility(View.INVISIBLE);
			if (mOptionsFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.OPTIONS)) mOptionsFilterBtn.setVisibility(View.INVISIBLE);
			if (mDateFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.DATE)) mDateFilterBtn.setVisibility(View.INVISIBLE);
		}
	}

	public TMGSFilter getCurrentFilter() {
		// Builds a default filter on first use, so callers and the popups always receive a
		// non-null filter.
		if (mCurrFilter == null) mCurrFilter = (new TMGSFilter.Builder()).build();
		return mCurrFilter;
	}

	public TMGSFilter getPreviousFilter() {
		return mPrevFilter;
	}

	public TMGSFilterControllerDataProvider getTMGSFilterControllerDataProvider() {
		// Falls back to the default provider when none was set through
		// setTMGSFilterControllerDataProvider.
		if (mTMGSFilterControllerDataProvider==null) {
			mTMGSFilterControllerDataProvider = new DefaultTMGSFilterControllerDataProvider();
		}
		return mTMGSFilterControllerDataProvider;
	}

	public void hidePopup() {
		if ( mCurrPopup!=null ) {
			mCurrPopup.dismiss();
		}
	}

	/**
	 * Activates the tapped button while its popup is open; the close event later resets the state
	 * through updateFilterButtonsState.
	 */
	@Override
	public void onClick(View v) {

		FILTER_POPUP popup = null;

		if (v==mDateFilterBtn) {
			mDateFilterBtn.setActivated(true);
			popup = FILTER_POPUP.DATE;
		} else if (v==mIssuesFilterBtn) {
			mIssuesFilterBtn.setActivated(true);
			popup = FILTER_POPUP.PDFPLACES;
		} else if (v==mOptionsFilterBtn) {
			mOptionsFilterBtn.setActivated(true);
			popup = FILTER_POPUP.OPTIONS;
		}

		if (popup!=null) showPopup(popup);

	}

	protected void registerForPopupCloseEvent(Fragment dialog, Bundle args) {
		// The bundle carries this name so the dialog can report back under it.
		String curr_popup_event_closed = EV_FILTER_POPUP_CLOSED_PREFFIX + System.currentTimeMillis();
		args.putString(ARG_FILTER_POPUP_CLOSE_EVENT, curr_popup_event_closed);
		EV.register(curr_popup_event_closed, this);
		mCurrPopupEvent = curr_popup_event_closed;
		// Only AppCompatDialogFragment instances are kept, so hidePopup can dismiss nothing else.
		if (dialog instanceof AppCompatDialogFragment) mCurrPopup = (AppCompatDialogFragment) dialog;
	}

	/**
	 * The filter counts as changed unless it is the same instance or equal to the current one. For
	 * example, passing an equal but distinct filter with notifyCallback true updates both fields
	 * and the buttons but does not call onFiltersChanged. mPrevFilter is replaced even when
	 * nothing changed.
	 */
	public void setFilter(TMGSFilter filter, boolean notifyCallback) {

		boolean filter_params_changed = false;

		if ( mCurrFilter!=filter &&
				( mCurrFilter==null || !mCurrFilter.equals(filter) ) ) {
			filter_params_changed = true;
		}

		mPrevFilter = mCurrFilter;
		mCurrFilter = filter;
		updateFilterButtonsState();

		if ( notifyCallback && filter_params_changed ) mHostFragmentCallback.onFiltersChanged(mCurrFilter);
	}

	public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider tmgsFilterControllerDataProvider) {
		mTMGSFilterControllerDataProvider = tmgsFilterControllerDataProvider;
	}

	protected void showPopup(FILTER_POPUP popup) {

		DialogFragment dlg = null;
		FragmentManager fragmentManager;

		// Closes the soft keyboard before any popup opens.
		mHostFragmentCallback.hideKeyboard();

		Bundle args;

		switch (popup) {

			case PDFPLACES: {

				// A layout without the issues button has no groups popup.
				if (mIssuesFilterBtn==null) return; //disabled

				fragmentManager = mHostFragmentCallback.getFragment().getChildFragmentManager();
				// All three popups share the tag "TMGSFilterOptionsFragment", so a fragment
				// already held by the child manager under that tag is reused; otherwise the app's
				// fragment factory creates one.
				dlg = (TMGSFilterPdfGroupsFragment) fragmentManager.findFragmentByTag("TMGSFilterOptionsFragment");
				if (dlg==null) dlg = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterGroupsFragment();

				args = new Bundle();
				// Registration runs before the filter is added, and writes the close-event name
				// into the same args bundle.
				registerForPopupCloseEvent(dlg, args);
				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// The searchable groups reach the dialog as a list of integer ids.
				ArrayList<Integer> pdf_groups = PdfGroup.convertToIdsArrayList( getTMGSFilterControllerDataProvider().getSearchablePdfGroups() );
				args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", pdf_groups);

				dlg.setArguments(args);
				((TMGSBaseFilterFragment)dlg).setGravity(Gravity.TOP | Gravity.LEFT);

				// The container's global rectangle gives the popup's top edge, and the window's
				// visible frame gives the left origin and the phone-layout width.
				Rect bgOffsetRect = new Rect();
				Rect bgDisplayRect = new Rect();
				mOptionsContainer.getGlobalVisibleRect(bgOffsetRect);
				mRootView.getWindowVisibleDisplayFrame(bgDisplayRect);

				boolean smartphone_layout = mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
				if (smartphone_layout) {
					((TMGSBaseFilterFragment)dlg).setPositionY( bgOffsetRect.bottom, mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setPositionX(bgOffsetRect.left - bgDisplayRect.left, mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setWidth(bgDisplayRect.width());
				} else {
					((TMGSBaseFilterFragment)dlg).setPositionY( bgOffsetRect.bottom - mPopupYOffsTab, mOptionsContainer);
					// Tablet X centres the popup on the button: left minus frame left, minus half
					// the popup width, plus half the button width. With left 500, frame left 0,
					// width 400 and button width 100: 500 - 200 + 50 = 350, so the popup's centre
					// at 550 matches the button's.
					Rect bgOffsetRectX = new Rect();
					mIssuesFilterBtn.getGlobalVisibleRect(bgOffsetRectX);
					((TMGSBaseFilterFragment)dlg).setPositionX(bgOffsetRectX.left - bgDisplayRect.left - (mPopupWidthTab >> 1) + (mIssuesFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setWidth(mPopupWidthTab);
				}
				break;
			}

			case DATE: {
				fragmentManager = mHostFragmentCallback.getFragment().getChildFragmentManager();
				dlg = (TMGSFilterDatesFragment) fragmentManager.findFragmentByTag("TMGSFilterOptionsFragment");
				if (dlg==null) dlg = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterDatesFragment();

				args = new Bundle();
				registerForPopupCloseEvent(dlg, args);
				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// Passes the app's predefined date options and the provider's minimum and maximum
				// searchable dates as epoch milliseconds.
				args.putString("PREDEF_OPTIONS_STR", TMGSManager.get().getAppCallback().getFilterDateSetParam());
				args.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());
				args.putLong("MAX_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMaxSearchDate().getTime());
				String range_limit = getTMGSFilterControllerDataProvider().getSelectableDateRangeLimitParam();
				// The range limit is added only when the provider returns one.
				if (range_limit!=null)
					args.putString("SELECTED_DATES_RANGE_LIMIT", range_limit);

				dlg.setArguments(args);
				((TMGSBaseFilterFragment)dlg).setGravity(Gravity.TOP | Gravity.LEFT);

				Rect bgOffsetRect = new Rect();
				Rect bgDisplayRect = new Rect();
				mOptionsContainer.getGlobalVisibleRect(bgOffsetRect);
				mRootView.getWindowVisibleDisplayFrame(bgDisplayRect);

				boolean smartphone_layout = mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
				if (smartphone_layout) {
					((TMGSBaseFilterFragment)dlg).setPositionX(bgOffsetRect.left - bgDisplayRect.left, mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setPositionY( bgOffsetRect.bottom, mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setWidth(bgDisplayRect.width());
				} else {
					((TMGSBaseFilterFragment)dlg).setPositionY( bgOffsetRect.bottom - mPopupYOffsTab, mOptionsContainer);
					Rect bgOffsetRectX = new Rect();
					mDateFilterBtn.getGlobalVisibleRect(bgOffsetRectX);
					((TMGSBaseFilterFragment)dlg).setPositionX(bgOffsetRectX.left - bgDisplayRect.left - (mPopupWidthTab >> 1) + (mDateFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					((TMGSBaseFilterFragment)dlg).setWidth(mPopupWidthTab);
				}

				break;
			}

			case OPTIONS: {
				fragmentManager = mHostFragmentCallback.getFragment().getChildFragmentManager();
				dlg = (TMGSFilterOptionsFragment) fragmentManager.findFragmentByTag("TMGSFilterOptionsFragment");
				if (dlg == null)
					dlg = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterOptionsFragment();

				args = new Bundle();
				registerForPopupCloseEvent(dlg, args);
				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// The two option flags are also copied from the current filter as separate
				// booleans.
				args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().hideBoughtIssuesOption());
				args.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().showIssuesTypeOption());

				dlg.setArguments(args);
				((TMGSBaseFilterFragment)dlg).setGravity(Gravity.TOP | Gravity.LEFT);

				Rect bgOffsetRect = new Rect();
				Rect bgDisplayRect = new Rect();
				mOptionsContainer.getGlobalVisibleRect(bgOffsetRect);
				mRootView.getWindowVisibleDisplayFrame(bgDisplayRect);

				boolean smartphone_layout = mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
				if (smartphone_layout) {
					((TMGSBaseFilterFragment) dlg).setPositionY(bgOffsetRect.bottom, mOptionsContainer);
					((TMGSBaseFilterFragment) dlg).setPositionX(bgOffsetRect.left - bgDisplayRect.left, mOptionsContainer);
					((TMGSBaseFilterFragment) dlg).setWidth(bgDisplayRect.width());
				} else {
					((TMGSBaseFilterFragment) dlg).setPositionY(bgOffsetRect.bottom - mPopupYOffsTab, mOptionsContainer);
					Rect bgOffsetRectX = new Rect();
					mOptionsFilterBtn.getGlobalVisibleRect(bgOffsetRectX);
					((TMGSBaseFilterFragment) dlg).setPositionX(bgOffsetRectX.left - bgDisplayRect.left - (mPopupWidthTab >> 1) + (mOptionsFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					((TMGSBaseFilterFragment) dlg).setWidth(mPopupWidthTab);
				}

				break;
			}

			// Ends the method so that fragmentManager is definitely assigned where the dialog is
			// shown.
			default:
				return;

		}

		// Skips show when the reused fragment is already added, so the same fragment is not added
		// twice.
		if (dlg != null && !dlg.isAdded()) {
			dlg.show(fragmentManager, "TMGSFilterOptionsFragment");
		}
	}


	@Override
	public boolean uiEvent(String eventName, Object targetReceiver) {
		// A non-null payload is the filter chosen in the popup. Unlike setFilter, it notifies the
		// host without comparing it to the old filter.
		if (eventName.equals(mCurrPopupEvent)) {
			if (targetReceiver!=null) {
				TMGSFilter neww = (TMGSFilter)targetReceiver;
				mPrevFilter = getCurrentFilter();
				mCurrFilter = neww;
				updateFilterButtonsState();
				mHostFragmentCallback.onFiltersChanged(mCurrFilter);
			}
			// Also runs on a null payload, so closing a popup without a result still clears the
			// activation set in onClick unless the filter is non-default.
			updateFilterButtonsState();
		}
		// Always false.
		return false;
	}

	public void updateFilterButtonsState() {

		// With a null filter every button is deactivated; otherwise each one lights up only when
		// its part of the filter is not at its default.
		mDateFilterBtn.setActivated(mCurrFilter!=null && mCurrFilter.isNonDefaultDateSetup());

		if (mIssuesFilterBtn!=null)
			mIssuesFilterBtn.setActivated(mCurrFilter!=null && mCurrFilter.isNonDefaultSelectedGroupsSetup());

		mOptionsFilterBtn.setActivated(mCurrFilter!=null && mCurrFilter.isNonDefaultOptionsSetup());

	}
}
