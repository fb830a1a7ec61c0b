/*
 * Shows a date-range filter popup in which the user either picks one of several predefined date
 * options or sets custom start and end dates with pickers; every change is written to
 * mNewFilterBuilder. onCreate reads the min/max search dates, the option list and an optional
 * range limit from the arguments, and it must run before onCreateView, which builds one button per
 * option and wires them into a SwitchExcl. The start and end buttons open one picker container at
 * a time, and each picker is created on its first tap. The date-change handlers keep start no
 * later than end, apply the range limit, refresh both texts and then re-derive which predefined
 * option, if any, the new range matches.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener, CalendarView.OnDateChangeListener, SwitchExcl.Callback, DatePicker.OnDateChangedListener {

    /**
     * Argument keys read in onCreate: the two search dates are epoch-millisecond longs, while the
     * options and the range limit are strings parsed by TMGSDateOption and TMGSDateRangeLimit.
     */
    public static final String ARG_PREDEF_OPTIONS_STR = "PREDEF_OPTIONS_STR";
    public static final String ARG_MIN_SEARCH_DATE_LONG = "MIN_SEARCH_DATE_LONG";
    public static final String ARG_MAX_SEARCH_DATE_LONG = "MAX_SEARCH_DATE_LONG";
    public static final String ARG_SELECTED_DATES_RANGE_LIMIT = "SELECTED_DATES_RANGE_LIMIT";


    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    /**
     * Built in onCreate with asterisk markers around the day and month, which setDateFormatted
     * turns into bold HTML.
     */
    protected SimpleDateFormat mSdf;
    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;
    /**
     * Kept in button order, so an index into this list is also the SwitchExcl index of that
     * option's button.
     */
    protected List<TMGSDateOption> mPredefOptions;

    protected View mStartDateBtn, mEndDateBtn;
    protected ViewGroup mDateFromCalendarContainer;
    protected ViewGroup mDateToCalendarContainer;
    protected ViewGroup mOptionsContainer;
    protected CalendarView mStartDateCalendar, mEndDateCalendar;
    protected TextView mStartDateText, mEndDateText;

    /**
     * Null until the matching button is first tapped; every use in this class checks for null
     * first.
     */
    protected DatePicker mStartDateDatePicker, mEndDateDatePicker;

    protected SwitchExcl mPredefOptSwitch;

    /**
     * When null, the date handlers skip range limiting.
     */
    protected TMGSDateRangeLimit mDateRangeLimit;


    // region == protected methods ===================================================================================
    protected int getSelectedPredefDateOptionIdx(boolean considerCustomDatesSelection) {
        // Returns the index of the matching predefined option, or -1 when none matches, which
        // leaves the option buttons unselected.
        int ret = -1;
        Date selStartDate = mNewFilterBuilder.getStartDate();
        Date selEndDate = mNewFilterBuilder.getEndDate();

        // When custom dates are not considered, the all-valid-dates option wins no matter what the
        // builder holds.
        if ((selStartDate.equals(mMinSearchDate) && selEndDate.equals(mMaxSearchDate)) || !considerCustomDatesSelection) {
            // Select all valid dates option in case min and max search dates are selected, or if we don't want to consider custom dates selection
            for (int i = 0; i < mPredefOptions.size(); i++) {
                // Only the first option of this type is taken; if the list has none, the result
                // stays -1.
                if (mPredefOptions.get(i).mType == TMGSDateOption.TYPE.ALL_VALID_DATES) {
                    ret = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < mPredefOptions.size(); i++) {
                TMGSDateOption option = mPredefOptions.get(i);

                Date optionStartDate = option.getStartDate();
                Date optionEndDate = option.getEndDate();

                // Both ends must be equal Dates, down to the millisecond, so a range that covers
                // the same days but was built with different times of day does not match.
                if (optionStartDate.equals(selStartDate) && optionEndDate.equals(selEndDate)) {
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }


    protected void setupDates(CalendarView cal, TextView dateText, Date selectedDate, Date minDate, Date maxDate) {
        if (cal != null) {
            // Monday is forced as the first day of the week so the calendar does not follow the
            // locale default.
            if (cal.getFirstDayOfWeek() != Calendar.MONDAY) {
                cal.setFirstDayOfWeek(Calendar.MONDAY);         // 1=sunday, 2=monday
            }

            // The limits are set before setDate because CalendarView rejects a date outside its
            // range. The minimum is moved to the start of its day and the maximum to the end of
            // its day, so both boundary days stay selectable.
            cal.setMinDate(DateUtils.normalizeToDayStart(minDate).getTime());
            cal.setMaxDate(DateUtils.normalizeToDayEnd(maxDate).getTime());

            cal.setDate(selectedDate.getTime());
        }

        if (dateText != null) {
            setDateFormatted(dateText, selectedDate);
        }
    }


    protected void setupDates(DatePicker datePicker, TextView dateText, Date selectedDate, Date minDate, Date maxDate) {
        if (datePicker != null) {
            Calendar cal = Calendar.getInstance();
            // The picker only holds year, month and day, so the date is normalized to the start of
            // the day before its fields are read.
            cal.setTime(DateUtils.normalizeToDayStart(selectedDate));
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            datePicker.setMinDate(DateUtils.normalizeToDayStart(minDate).getTime());
            datePicker.setMaxDate(DateUtils.normalizeToDayEnd(maxDate).getTime());
        }

        if (dateText != null) {
            setDateFormatted(dateText, selectedDate);
        }
    }
    // endregion


    // region == private methods =====================================================================================
    private void setDateFormatted(TextView dateText, Date date) {
        // The pattern wraps the day and month in asterisks, for example "*5. March**". Replacing
        // "**" before "*" matters: done the other way round, the closing pair would become two
        // opening tags.
        String dateStr = mSdf.format(date);
        dateStr = dateStr.replace("**", "</b>");
        dateStr = dateStr.replace("*", "<b>");

        // The result is shown as spannable text, so the day and month appear bold.
        dateText.setText(Html.fromHtml(dateStr), TextView.BufferType.SPANNABLE);
    }
    // endregion


    // region == OnDateChangeListener implementation =================================================================
    @Override
    public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
        // Both calendars share this listener, so the view decides which end of the range the
        // selected day sets.
        if (view == mStartDateCalendar) {
            mNewFilterBuilder.setStartDate(year, month, dayOfMonth);
            Date startDate = mNewFilterBuilder.getStartDate();

            // For example, with a range of 10 to 12 and a new start of 15, the end also moves to
            // 15, giving a one-day range.
            if (startDate.after(mNewFilterBuilder.getEndDate())) {
                // start date after end date --> move end onto selected start date
                mNewFilterBuilder.setEndDate(startDate);
                view.setDate(startDate.getTime());
            } else if (mDateRangeLimit != null) {
                // limit date range if configured
                mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);

                // Update end date calendar, so user can see change
                if (mEndDateCalendar != null) {
                    Date endDate = mNewFilterBuilder.getEndDate();
                    mEndDateCalendar.setDate(endDate.getTime());
                }
            }

            // Finished setting start date, toggle start date calendar
            mStartDateBtn.performClick();

        } else if (view == mEndDateCalendar) {
            mNewFilterBuilder.setEndDate(year, month, dayOfMonth);
            Date endDate = mNewFilterBuilder.getEndDate();

            // This mirrors the start-date case: an end earlier than the start pulls the start onto
            // the same day.
            if (endDate.before(mNewFilterBuilder.getStartDate())) {
                // end date before start date --> move start onto selected end date
                mNewFilterBuilder.setStartDate(endDate);
                view.setDate(endDate.getTime());
            } else if (mDateRangeLimit != null) {
                // limit date range if configured
                mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);

                // Update start date calendar, so user can see change
                if (mStartDateCalendar != null) {
                    Date startDate = mNewFilterBuilder.getStartDate();
                    mStartDateCalendar.setDate(startDate.getTime());
                }
            }

            // Finished setting end date, toggle end date calendar
            mEndDateBtn.performClick();
        }

        // The button clicks above run onClick, which clears the option selection. The texts and
        // the recomputed selection must therefore come after them, or the cleared state would
        // remain.
        setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
        setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

        // Custom dates count here, so a hand-picked range that equals a predefined option's dates
        // selects that option again.
        int selIdx = getSelectedPredefDateOptionIdx(true);
        mPredefOptSwitch.setSelection(selIdx, false);
    }


    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int dayOfMonth) {
        // Both pickers are initialised with this fragment as their listener, so the picker
        // reference tells which end of the range changed.
        if (picker == this.mStartDateDatePicker) {
            mNewFilterBuilder.setStartDate(year, month, dayOfMonth);
            Date startDate = mNewFilterBuilder.getStartDate();

            if (startDate.after(mNewFilterBuilder.getEndDate())) {
                // start date after end date --> move end onto selected start date
                mNewFilterBuilder.setEndDate(startDate);
                if (mEndDateDatePicker != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    // The other picker is updated only when its year, month or day differs from
                    // the new date. Because this fragment listens to that picker too, skipping
                    // identical dates avoids a needless round trip through this method.
                    if (mEndDateDatePicker.getYear() != cal.get(Calendar.YEAR)
                            || mEndDateDatePicker.getMonth() != cal.get(Calendar.MONTH)
                            || mEndDateDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)) {
                        mEndDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            } else if (mDateRangeLimit != null) {
                // limit date range if configured
                mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);

                // Update end date picker, so user can see change
                if (mEndDateDatePicker != null) {
                    // The range limit may have moved the end date, so the end picker is resynced
                    // from the builder rather than from the day the user chose.
                    Calendar c = Calendar.getInstance();
                    c.setTime(mNewFilterBuilder.getEndDate());
                    if (mEndDateDatePicker.getYear() != c.get(Calendar.YEAR)
                            || mEndDateDatePicker.getMonth() != c.get(Calendar.MONTH)
                            || mEndDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH)) {
                        mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        } else if (picker == this.mEndDateDatePicker) {
            mNewFilterBuilder.setEndDate(year, month, dayOfMonth);
            Date endDate = mNewFilterBuilder.getEndDate();

            // The end date is earlier than the start, so the start moves onto the end date and the
            // start picker is resynced if it exists.
            if (endDate.before(mNewFilterBuilder.getStartDate())) {
                // end date before start date --> move start onto selected end date
                mNewFilterBuilder.setStartDate(endDate);
                if (mStartDateDatePicker != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(endDate);
                    if (mStartDateDatePicker.getYear() != c.get(Calendar.YEAR)
                            || mStartDateDatePicker.getMonth() != c.get(Calendar.MONTH)
                            || mStartDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH)) {
                        mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            } else if (mDateRangeLimit != null) {
                // limit date range if configured
                mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);

                // Update start date picker, so user can see change
                Calendar c = Calendar.getInstance();
                c.setTime(mNewFilterBuilder.getStartDate());
                // Unlike the other branches, the Calendar is built even when there is no start
                // picker; only the update itself is guarded by the null check.
                if (mStartDateDatePicker != null && (mStartDateDatePicker.getYear() != c.get(Calendar.YEAR)
                        || mStartDateDatePicker.getMonth() != c.get(Calendar.MONTH)
                        || mStartDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))) {
                    mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        // Both texts are refreshed even when only one end changed, since limiting or clamping can
        // move the other end too.
        setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
        setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

        int selIdx = getSelectedPredefDateOptionIdx(true);
        mPredefOptSwitch.setSelection(selIdx, false);

    }
    // endregion


    // region == fragment lifecycle methods ==========================================================================
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getArguments() must be non-null here, because each read below dereferences it directly.
        super.onCreate(savedInstanceState);


        mSdf = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        // A missing date argument reads as 0, which is the epoch.
        mMinSearchDate = new Date(getArguments().getLong(ARG_MIN_SEARCH_DATE_LONG));
        mMaxSearchDate = new Date(getArguments().getLong(ARG_MAX_SEARCH_DATE_LONG));

        // The options are given the search bounds, which they use in computing their start and end
        // dates.
        mPredefOptions = TMGSDateOption.parseOptions(getArguments().getString(ARG_PREDEF_OPTIONS_STR), mMinSearchDate, mMaxSearchDate);
        mDateRangeLimit = TMGSDateRangeLimit.parseParam(getArguments().getString(ARG_SELECTED_DATES_RANGE_LIMIT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it; the caller's container only supplies layout
        // parameters.
        View v = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

        mStartDateBtn = v.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        mStartDateBtn.setOnClickListener(this);
        mEndDateBtn = v.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        mEndDateBtn.setOnClickListener(this);

        mStartDateText = (TextView) v.findViewById(R.id.tmgs_zeitraum_date_from_text);
        mEndDateText = (TextView) v.findViewById(R.id.tmgs_zeitraum_date_to_text);

        mDateFromCalendarContainer = (ViewGroup) v.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        mDateToCalendarContainer = (ViewGroup) v.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        mOptionsContainer = (ViewGroup) v.findViewById(R.id.tmgs_zeitraum_opts_container);


        // Setup drop-down options buttons
        mOptionsContainer.removeAllViews();
        // Any views already in the options container are removed first, and then one button is
        // inflated per option in list order. Button i therefore corresponds to
        // mPredefOptions.get(i).
        View[] opBtnsArray = new View[mPredefOptions.size()];
        for (int i = 0; i < opBtnsArray.length; i++) {
            TextView optBtn = (TextView) inflater.inflate(R.layout.p4p_tmgs_option_btn, mOptionsContainer, false);
            mOptionsContainer.addView(optBtn);

            opBtnsArray[i] = optBtn;

            TMGSDateOption dateOption = mPredefOptions.get(i);

            String optText = dateOption.getOptionText(getContext());
            optBtn.setText(optText);
        }

        // With a default date setup the all-valid-dates option is preselected. Otherwise the
        // current builder dates are matched against the options, and -1 selects nothing.
        int selIdx = getSelectedPredefDateOptionIdx(mCurrFilter.isNonDefaultDateSetup());


        // Setting the listener after construction means the initial selection is made before any
        // callback is attached.
        mPredefOptSwitch = new SwitchExcl(selIdx, opBtnsArray);
        mPredefOptSwitch.setListener(this);

        return v;
    }

    @Override
    public void onResume() {
        // The pickers are created only on the first button click, so they are null on the first
        // resume. In that case only the texts are filled in, from the dates being edited.
        super.onResume();

        setupDates(mStartDateDatePicker, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);
        setupDates(mEndDateDatePicker, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
    }
    // endregion


    // region == SwitchExcl.Callback implementation ==================================================================
    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selIdx, int prevSelIdx) {
        // A negative index comes from cleared selections, such as those made by onClick or by the
        // date handlers when no option matches.
        if (selIdx < 0) {
            return true;        // No option selected: nothing to do
        }

        // Picking an option hides both picker containers, so no picker stays open with a stale
        // date.
        mDateToCalendarContainer.setVisibility(View.GONE);
        mDateFromCalendarContainer.setVisibility(View.GONE);

        // Set selected option
        TMGSDateOption dateOption = mPredefOptions.get(selIdx);
        Date startDate = dateOption.getStartDate();
        Date endDate = dateOption.getEndDate();

        // Set dates
        setDateFormatted(mStartDateText, startDate);
        setDateFormatted(mEndDateText, endDate);

        // Pickers that already exist are moved to the option's dates. Pickers that were never
        // opened are set from the builder later, when they are created.
        if (this.mStartDateDatePicker != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            mStartDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        if (this.mEndDateDatePicker != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            mEndDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }


        // The builder is written after the picker updates, so whatever any picker callback wrote
        // in between is replaced by the option's exact dates.
        mNewFilterBuilder.setStartDate(startDate);
        mNewFilterBuilder.setEndDate(endDate);

        // Choosing a predefined option completes the dialog and closes it at once.
        dismiss();

        return true;
    }
    // endregion


    // region == View.OnClickListener implementation =================================================================
    @Override
    public void onClick(View v) {
        if (v == this.mStartDateBtn) {
            // Tapping a button toggles its own container and closes the other one, so at most one
            // picker is visible at a time.
            if (mDateFromCalendarContainer.getVisibility() == View.VISIBLE) {
                mDateFromCalendarContainer.setVisibility(View.GONE);
            } else {
                mDateFromCalendarContainer.setVisibility(View.VISIBLE);
                mDateToCalendarContainer.setVisibility(View.GONE);
            }

            // The picker is created on the first tap, set to the builder's start date with this
            // fragment as its listener, and added to the start container.
            if (mStartDateDatePicker == null) {
                mStartDateDatePicker = new DatePicker(getContext(), null, 0, R.style.p4p_tmgs_date_picker_style);
                mStartDateDatePicker.setCalendarViewShown(false);

                Calendar c = Calendar.getInstance();
                c.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
                mStartDateDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);

                mDateFromCalendarContainer.addView(mStartDateDatePicker);
            }

            // This runs on every tap to reapply the selected date, the text and the min/max search
            // limits.
            setupDates(mStartDateDatePicker, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);

            mPredefOptSwitch.setSelection(-1, false); //-> no option while changing dates

        } else if (v == this.mEndDateBtn) {
            if (mDateToCalendarContainer.getVisibility() == View.VISIBLE) {
                mDateToCalendarContainer.setVisibility(View.GONE);
            } else {
                mDateToCalendarContainer.setVisibility(View.VISIBLE);
                mDateFromCalendarContainer.setVisibility(View.GONE);
            }

            // The end picker is created lazily just like the start picker. The setupDates call
            // below then moves it to the builder's end date.
            if (mEndDateDatePicker == null) {
                mEndDateDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                mEndDateDatePicker.setCalendarViewShown(false);

                Calendar c = Calendar.getInstance();
                c.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
                mEndDateDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);

                mDateToCalendarContainer.addView(mEndDateDatePicker);
            }

            setupDates(mEndDateDatePicker, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
            mPredefOptSwitch.setSelection(-1, false); //-> no option while changing dates

        }
    }
    // endregion

}
