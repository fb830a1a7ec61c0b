/*
 * Feeds an ExpandableListView with resorts as groups and their articles as children, and handles
 * clicks on both. The index mCurrRessortId holds the one selected group, or -1 for none; a group
 * click toggles it, collapsing the previous group and expanding the new one. mIsChildSelected
 * records whether an article was picked last, and it decides whether an expanded group header uses
 * the selected background. A child click hands the article to the activity to show it.
 */
package com.obnomex.munchenmerkur.adapters;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.munchenmerkur.PdfAVActivity;
import com.obnomex.munchenmerkur.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public
class ResortsExpandableListViewAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Starts true, so no group header shows the selected background until a group is clicked.
     */
    private boolean mIsChildSelected = true;

    private class GroupViewHolder {
        TextView titleView;
        boolean expanded;
        public GroupViewHolder(View convertView, boolean expanded) {
            this.titleView = (TextView) convertView.findViewById(R.id.menuItemTitle);
            this.expanded = expanded;
        }
    }

    private PdfAVActivity mActivity;

    public void setCurrRessortIdx(int mCurrRessortId) {
        this.mCurrRessortId = mCurrRessortId;
    }

    public int getCurrRessortIdx() {
        return mCurrRessortId;
    }

    public ResortsExpandableListViewAdapter(PdfAVActivity activity, List<PdfAVActivity.Resort> resorts) {
        mInflater = LayoutInflater.from(activity.getBaseContext());
        mRessorts = resorts;
        mActivity = activity;
    }



    private LayoutInflater mInflater;
    private List<PdfAVActivity.Resort> mRessorts;

    /**
     * Compares by identity with the activity's current article, not by content.
     */
    private boolean isCurrentArticle(PdfMedia.PdfArticleJson child) {
        return child == mActivity.getCurrArticle();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mRessorts.get(groupPosition).getRessortArticles().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All child and group ids are 0, and hasStableIds reports false.
        return 0;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A reused child view keeps its TextView as its tag, so the lookup is skipped on reuse.
        View v = convertView;
        TextView tv;
        if( v == null) {
            v = mInflater.inflate(R.layout.av_resort_menu_item_child, parent, false);
            tv = (TextView) v.findViewById(R.id.menuChildItemTitle);
            v.setTag(tv);
        } else {
            tv = (TextView) v.getTag();
        }
        PdfMedia.PdfArticleJson resortItem = (PdfMedia.PdfArticleJson) mRessorts.get(groupPosition).getRessortArticles().get(childPosition);
        // The label is the title with HTML tags removed. An empty title falls back to the body as
        // plain text cut to 50 characters, but a body of exactly 51 characters is kept whole; a
        // 120-character body, for example, gives its first 50.
        String s = resortItem.getContent("title") != null ? resortItem.getContent("title") :"";
        s = TextUtils.removeHtmlTags(s);
        if (s.isEmpty()) {
            String body = (resortItem.getContent("body") != null) ? resortItem.getContent("body") : "";
            body = TextUtils.removeHtmlTags(body);
            Spanned sp = Html.fromHtml(body);
            String sp2 = sp.toString();
            sp2 = sp2.substring(0, sp2.length() > 51 ? 50 : sp2.length());
            s = sp2;
        }
        // remove double spaces or more
        s = TextUtils.reduceWhiteSpaceChars(s);
        tv.setText(Html.fromHtml(s));
        // Highlights the child that is the activity's current article.
        v.setBackgroundResource(isCurrentArticle(resortItem) ? R.drawable.menu_selected_bg : R.drawable.menu_unselected_bg);
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mRessorts.get(groupPosition).getRessortArticles().size();
    }

    private int mCurrRessortId = -1;

    /**
     * Needs a selected group; mCurrRessortId is -1 when none is selected.
     */
    public PdfAVActivity.Resort getCurrentResort() {
        return mRessorts.get(mCurrRessortId);
    }

    // clicking the selected group deselects and collapses it; any other group becomes selected and expands

    @Override
    public boolean onGroupClick(final ExpandableListView elv, View v, int groupPosition, long id) {

        // Example: with group 2 selected, clicking 2 collapses it and stores -1; clicking 4
        // instead collapses 2, stores 4 and expands 4.
        int oldSelectedId = mCurrRessortId;

        if( oldSelectedId != -1) {
            if (oldSelectedId == groupPosition) {
                groupPosition = -1;
            }
            elv.collapseGroup(oldSelectedId);
        }

        mCurrRessortId = groupPosition;
        if (groupPosition != -1) {
            elv.setSelectedGroup(groupPosition);
            // Expanding is posted, so it runs after this click is handled, and it reads
            // mCurrRessortId at the time it runs.
            elv.post(new Runnable() {
                @Override
                public void run() {
                    elv.expandGroup(mCurrRessortId);
                }
            });
        }

        mIsChildSelected = false;
        notifyDataSetChanged();
        // Returning true marks the click as handled, so the list's own expand toggle doesn't also
        // run.
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mRessorts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mRessorts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        // Expanded and collapsed headers use different layouts, so a recycled view is reused only
        // if it was built for the same state.
        if( v == null || ( (GroupViewHolder) v.getTag()).expanded != isExpanded) {
            v = mInflater.inflate(isExpanded ? R.layout.av_resort_item_parent_expand_state : R.layout.av_resort_item_parent_normal_state, parent, false);
            v.setTag(new GroupViewHolder(v, isExpanded));
        }

        GroupViewHolder holder = (GroupViewHolder) v.getTag();

        holder.titleView.setText(mRessorts.get(groupPosition).getName());
        // Only an expanded header with no article picked since the last group click gets the
        // selected background.
        v.setBackgroundResource(mIsChildSelected || !isExpanded ? R.color.white : R.drawable.menu_selected_bg);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson)  getChild(groupPosition, childPosition);
        mActivity.showArticle(a);

        // Picking an article moves the highlight from the group header to the article.
        mIsChildSelected = true;
        notifyDataSetChanged();
        return true;
    }

    public void setChildSelected(boolean b) {
        mIsChildSelected = b;
    }
}
