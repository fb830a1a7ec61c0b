/*
 * Shows a popup of issue filter options with two exclusive choice groups: which issues to show
 * (all, bought or accessible, downloaded) and, optionally, which content type (all, PDF, HTML).
 * Each group's initial selection comes from the ordinal of the current filter's enum value. The
 * callback maps the group's index back to that enum and writes it to mNewFilterBuilder. The
 * arguments can hide the bought-issues button and show the content-type group.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SwitchExcl.Callback {

    /**
     * Boolean argument keys; when the arguments are absent, the bought-issues option stays visible
     * and the content-type group stays hidden.
     */
    public static final String ARG_HIDE_BOUGHT_ISSUES_OPTION = "HIDE_BOUGHT_ISSUES_OPTTION";
    public static final String ARG_SHOW_ISSUES_TYPE_OPTION = "SHOW_MODE_ISSUES_OPTTION";

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";


    protected View mFilterOptBoughtIssues;
    protected View mFilterOptIssuesTypeContainer;

    protected SwitchExcl mOptSwitch;
    protected SwitchExcl mContentTypeSwitch;


    /**
     * When true, choosing the main option no longer closes the popup, so the content type can be
     * chosen as well.
     */
    protected boolean mShowContentTypeOption = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        mFilterOptBoughtIssues = v.findViewById(R.id.tmgs_filter_opt_bought_issues);
        mFilterOptIssuesTypeContainer = v.findViewById(R.id.tmgs_filter_opt_issues_type_container);


        // The buttons are passed in enum order, because the initial index is an ordinal and the
        // callback maps indices 0 to 2 back to the same enum constants. Reordering either side
        // would mismatch the selection.
        mOptSwitch = new SwitchExcl(
                mCurrFilter.getSelectedOption().ordinal(),
                v.findViewById(R.id.tmgs_filter_opt_all_issues),
                mFilterOptBoughtIssues, // optional, may be hidden
                v.findViewById(R.id.tmgs_filter_opt_downloaded_issues)
        );

        mOptSwitch.setListener(this);


        mContentTypeSwitch = new SwitchExcl(
                mCurrFilter.getSelectedContentTypeOption().ordinal(),
                v.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
                v.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
                v.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues)
        );

        mContentTypeSwitch.setListener(this);


        // Hiding the bought-issues button keeps its slot in the switch, so index 2 still means
        // downloaded issues.
        if (getArguments() != null) {
            if (getArguments().getBoolean(ARG_HIDE_BOUGHT_ISSUES_OPTION, false)) {
                mFilterOptBoughtIssues.setVisibility(View.GONE);
            }
            mShowContentTypeOption = getArguments().getBoolean(ARG_SHOW_ISSUES_TYPE_OPTION, false);
        }

        if (mShowContentTypeOption) {
            mFilterOptIssuesTypeContainer.setVisibility(View.VISIBLE);
        } else {
            mFilterOptIssuesTypeContainer.setVisibility(View.GONE);
        }


        return v;
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selIdx, int prevSelIdx) {
        // An index outside 0 to 2, such as -1, matches no case and leaves the builder unchanged.
        if (switchExcl == mOptSwitch) {
            switch (selIdx) {
                case 0:         // Show all issues
                {
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ALL_ISSUES);
                    break;
                }
                case 1:         // Show accessible (to user) issues
                {
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES);
                    break;
                }
                case 2:         // Show downloaded issues
                {
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES);
                    break;
                }
            }

            // Without the content-type group, this choice completes the popup. With it, the user
            // dismisses it some other way.
            if (!mShowContentTypeOption) {
                dismiss();
            }
        } else if (switchExcl == this.mContentTypeSwitch) {
            switch (selIdx) {
                case 0:         // Show issues of all content types
                {
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.ALL_ISSUES);
                    break;
                }
                case 1:         // Show PDF issues
                {
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.PDF_ISSUES);
                    break;
                }
                case 2:         // Show HTML issues
                {
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.HTML_ISSUES);
                    break;
                }
            }
        }

        // The callback returns true for both switches; changes to the content type never close the
        // popup.
        return true;
    }


}
