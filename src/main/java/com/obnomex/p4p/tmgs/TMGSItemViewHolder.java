package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Row of a TMGS list. viewType is the row's layout id (see TMGSAdapter.getItemViewType); the
 * views are looked up by id, and a layout holds only the ones its row shows (compact rows have no
 * intro and no image, date separators only the date).
 * Tapping an article row opens the article, a bookmark row opens the bookmark; in delete mode a
 * tap marks the row instead. The bookmark button toggles the bookmark of an article hit.
 */
public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    protected TMGSAdapter mAdapter;
    protected int mViewType;
    protected TMGSItem mItem;

    protected TextView mTitleText, mSubtitleText, mIntroText, mGroupText, mDateText;
    protected ImageView mImage;
    protected View mBookmarkBtn;
    protected CompoundButton mDeleteCheck;

    protected SimpleDateFormat mSdf = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());

    public TMGSItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        super(itemView);
        mAdapter = adapter;
        mViewType = viewType;

        mTitleText = itemView.findViewById(R.id.tmgs_item_title);
        mSubtitleText = itemView.findViewById(R.id.tmgs_item_subtitle);
        mIntroText = itemView.findViewById(R.id.tmgs_item_intro);
        mGroupText = itemView.findViewById(R.id.tmgs_item_group);
        mDateText = itemView.findViewById(R.id.tmgs_item_date);
        mImage = itemView.findViewById(R.id.tmgs_item_image);
        mBookmarkBtn = itemView.findViewById(R.id.tmgs_item_bookmark_btn);
        mDeleteCheck = itemView.findViewById(R.id.tmgs_item_delete_check);

        if (mBookmarkBtn != null)
            mBookmarkBtn.setOnClickListener(this);

        // Separators and the special rows are not tappable.
        if (viewType != R.layout.p4p_tmgs_item_date_sep
                && viewType != R.layout.p4p_tmgs_item_load_more
                && viewType != R.layout.p4p_tmgs_item_displaying_other_results)
            itemView.setOnClickListener(this);
    }

    protected TMGSFragment getHost() {
        return mAdapter.getHostFragment();
    }

    public TMGSItem getItem() {
        return mItem;
    }

    /**
     * Fills the row from the item. Server texts carry the hit markup (e.g. "<em>Wort</em>"), so
     * they are shown as HTML.
     */
    public void setup(TMGSItem item) {
        mItem = item;

        if (item.getType() == TMGSItem.ItemType.DATE_SEPARATOR) {
            if (mDateText != null)
                mDateText.setText(mSdf.format(item.getDate()));
            return;
        }
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE
                || item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_OTHER_RESULTS)
            return;

        setHtml(mTitleText, item.getTitle());
        setHtml(mSubtitleText, item.getSubtitle());
        setHtml(mIntroText, item.getTextIntro());

        if (mGroupText != null)
            mGroupText.setText(item.getGroupName());
        if (mDateText != null && item.getDate() != null)
            mDateText.setText(mSdf.format(item.getDate()));

        if (mImage != null) {
            String uri = item.getImageUri();
            if (uri != null) {
                mImage.setVisibility(View.VISIBLE);
                TMGSManager.get().getAppCallback().loadImage(getHost(), uri, item.getImageVersionTag(), mImage);
            } else {
                mImage.setVisibility(View.GONE);
            }
        }

        // Only article hits can be bookmarked from the list; bookmark rows show the state.
        if (mBookmarkBtn != null) {
            if (item.getType() == TMGSItem.ItemType.ARTICLE) {
                mBookmarkBtn.setVisibility(View.VISIBLE);
                mBookmarkBtn.setActivated(item.isBookmarked());
            } else {
                mBookmarkBtn.setVisibility(item.getBookmark() != null ? View.VISIBLE : View.GONE);
                mBookmarkBtn.setActivated(item.getBookmark() != null);
            }
        }

        if (mDeleteCheck != null) {
            TMGSFragment host = getHost();
            boolean deleteMode = host != null && host.isDeleteModeActive();
            mDeleteCheck.setOnCheckedChangeListener(null);
            mDeleteCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            mDeleteCheck.setChecked(deleteMode && host.itemMarkedForDelete(mItem));
            mDeleteCheck.setOnCheckedChangeListener(this);
        }
    }

    protected void setHtml(TextView view, String text) {
        if (view == null)
            return;
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void onClick(View v) {
        if (mItem == null)
            return;
        TMGSFragment host = getHost();
        if (host == null)
            return;

        if (v == mBookmarkBtn) {
            if (mItem.getType() == TMGSItem.ItemType.ARTICLE)
                mBookmarkBtn.setActivated(mItem.toggleBookmark());
            return;
        }

        if (host.isDeleteModeActive()) {
            if (mItem.getBookmark() != null)
                host.setItemMarkedForDelete(mItem, !host.itemMarkedForDelete(mItem));
            return;
        }

        if (mItem.getType() == TMGSItem.ItemType.ARTICLE) {
            if (mItem.getArticle() != null)
                host.onArticleClicked(mItem.getArticle());
        } else if (mItem.getBookmark() != null) {
            host.onBookmarkClicked(mItem.getBookmark());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TMGSFragment host = getHost();
        if (mItem != null && host != null && host.isDeleteModeActive())
            host.setItemMarkedForDelete(mItem, isChecked);
    }
}
