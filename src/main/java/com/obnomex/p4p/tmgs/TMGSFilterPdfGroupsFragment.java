/*
 * Shows the PDF groups whose ids arrive in the fragment arguments as a vertical list of selectable
 * rows, and records each choice in the inherited `mNewFilterBuilder`. Tapping a row flips that
 * group's selection and the row's activated state together. The select-all and unselect-all
 * buttons change the builder for every group, then refresh the list so each row rebinds and reads
 * its state back from the builder.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.List;

public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    /**
     * Argument key for the integer list of group ids; `onCreate` reads it and converts it into
     * `mGroups`.
     */
    public static final String ARG_PDF_GROUP_IDS_ARRAY_LIST = "PDF_GROUP_IDS_ARRAY_LIST";
    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    protected View mSelectAllBtn;
    protected View mUnselectAllBtn;
    protected RecyclerView mRecyclerView;
    protected Adapter mAdapter;
    /**
     * Groups in display order; adapter positions index straight into this list.
     */
    protected List<PdfGroup> mGroups;

    public TMGSFilterPdfGroupsFragment() {
        super();
    }


    @Override
    public void onClick(View v) {

        // Select-all marks every listed group one by one. Unselect-all clears them with a single
        // builder call.
        if (v == mSelectAllBtn) {
            for (PdfGroup g : mGroups) {
                mNewFilterBuilder.setPdfGroupSelected(g, true);
            }
        } else if (v == mUnselectAllBtn) {
            // Any other view returns before the refresh, so unrelated clicks do no rebinding.
            mNewFilterBuilder.unselectAllPdfGroups();

        } else
            return;

        // A full refresh is needed because the builder changed outside the rows, and each row only
        // updates its activated state when it is bound again.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Hook that lets subclasses supply their own row holder; the adapter creates every row through
     * it.
     */
    protected Ivh createItemViewHolder(View view) {
        return new Ivh(view);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding the id list under `ARG_PDF_GROUP_IDS_ARRAY_LIST`, and runs
        // before `onCreateView` builds the adapter that reads `mGroups`.
        mGroups = PdfGroup.convertFromIdsArrayList(getArguments().getIntegerArrayList(ARG_PDF_GROUP_IDS_ARRAY_LIST));
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);
        mRecyclerView = view.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        //setup Buttons
        mSelectAllBtn = view.findViewById(R.id.tmgs_filter_select_all_issues);
        mSelectAllBtn.setOnClickListener(this);

        mUnselectAllBtn = view.findViewById(R.id.tmgs_filter_unselect_all_issues);
        mUnselectAllBtn.setOnClickListener(this);

        mRecyclerView.removeAllViews();
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

       return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    protected class Adapter extends RecyclerView.Adapter<Ivh> {

        @Override
        public Ivh onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);
            return createItemViewHolder(view);
        }

        protected Adapter() {
            // Item ids come from the group ids, so rows keep their identity across
            // `notifyDataSetChanged`.
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(Ivh holder, int position) {
            holder.setGroup(mGroups.get(position));
        }

        @Override
        public int getItemCount() {
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public long getItemId(int position) {
            return mGroups == null ? 0 : (long) mGroups.get(position).getGroupId();
        }
    }

    protected class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View mView;
        protected PdfGroup mGroup;
        protected TextView mText;

        public Ivh(View itemView) {
            super(itemView);
            mView = itemView;
            itemView.setOnClickListener(this);
            mText = itemView.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View v) {
            // The row's activated flag is used as the current selection. Builder and view are
            // flipped together without rebinding.
            boolean isAct = mView.isActivated();
            mNewFilterBuilder.setPdfGroupSelected(mGroup, !isAct);
            mView.setActivated(!isAct);
        }

        public void setGroup(PdfGroup group) {
            mGroup = group;
            mText.setText(mGroup.getName());
            // The selection is read from the builder on every bind, so a recycled view never keeps
            // the previous group's highlight.
            mView.setActivated(mNewFilterBuilder.isPdfGroupSelected(group));
        }
    }
}
