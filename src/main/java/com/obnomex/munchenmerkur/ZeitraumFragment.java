/*
 * Shows a dialog listing the periods of an MMDateOrderTree as tappable rows separated by thin
 * lines. setup must run before the dialog resumes, because onResume rebuilds the rows from mTree
 * and a tap calls mListener. The row whose year and month both equal the stored selection is drawn
 * activated. Tapping a row reports the node's items, label, year and month to the listener and
 * dismisses the dialog.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public class ZeitraumFragment<T extends DateOrdered> extends MMDialogFragment implements View.OnClickListener {

    protected ViewGroup mItemsContainer;
    protected MMDateOrderTree<T> mTree;
    protected ZeitraumListener mListener;
    /**
     * Both selection fields start at ZeitraumListener.ALL until setup replaces them.
     */
    protected int mZeitraumSelectedYear = ZeitraumListener.ALL;
    protected int mZeitraumSelectedMonth = ZeitraumListener.ALL;

    /**
     * Builds a full-width line with seperatorHeight height and equal side margins; it is added
     * only when parent is non-null but returned either way.
     */
    protected View addSeparatorView(ViewGroup parent) {
        View view = new View(getContext());
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.seperatorHeight));
        int topNavBarLineSideMargin = getResources().getDimensionPixelSize(R.dimen.top_nav_bar_line_side_margin);
        lp.setMargins(topNavBarLineSideMargin, 0, topNavBarLineSideMargin, 0);
        view.setBackgroundColor(getResources().getColor(R.color.separator_gray));
        view.setLayoutParams(lp);
        if (parent != null) {
            parent.addView(view, lp);
        }
        return view;
    }

    protected void fillList() {
        // Clearing first keeps repeated onResume calls from duplicating rows; a null tree leaves
        // the container empty.
        mItemsContainer.removeAllViews();
        if (mTree == null) return;
        List<MMDateOrderTree<T>.DateOrderTreeNode> items = mTree.getOrderedItems();
        for (int i = 0; i < items.size(); i++) {
            MMDateOrderTree.DateOrderTreeNode item = items.get(i);
            TextView view = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, mItemsContainer, false);
            view.setText(item.formatToString(getString(R.string.zeitraumAllOption), false));
            // The node stored as the tag is what onClick reads back.
            view.setTag(item);
            view.setOnClickListener(this);
            // Both values must match: with year 2023 and month 5 selected, a node for 2023/4 stays
            // inactive.
            if (item.getYear() == mZeitraumSelectedYear && item.getMonth() == mZeitraumSelectedMonth) {
                view.setActivated(true);
            }
            mItemsContainer.addView(view);
            // Separators go only between rows, so three rows get two separators.
            if (i < items.size() - 1) {
                addSeparatorView(mItemsContainer);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only rows get a tag and a click listener, so a null tag is just ignored.
        MMDateOrderTree.DateOrderTreeNode item = (MMDateOrderTree.DateOrderTreeNode) view.getTag();
        if (item != null) {
            // mListener comes from setup; the label is built the same way as the row text in
            // fillList.
            mListener.zeitraumSelect(item.getItems(), item.formatToString(getString(R.string.zeitraumAllOption), false), item.getYear(), item.getMonth());
            this.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.zeitraum_fragment, container, false);
        mItemsContainer = root.findViewById(R.id.zeitraumContainer);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isSmartphone();
        fillList();
    }

    /**
     * Stores the tree, listener and current selection, which fillList and onClick read later.
     */
    public void setup(MMDateOrderTree<T> tree, ZeitraumListener<T> listener, int year, int month) {
        mTree = tree;
        mListener = listener;
        mZeitraumSelectedYear = year;
        mZeitraumSelectedMonth = month;
    }

}
