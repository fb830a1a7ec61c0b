/*
 * Runs the PDF reader's overlay: the top toolbar with its pop-up "clouds" (bookmark, share, cut,
 * search) and a horizontal strip of page thumbnails. The constructor binds every view through
 * init(), and the same object then serves as adapter and click listener for the strip and as click
 * listener for every toolbar button. show, hide and onPdfPageChanged keep mCurrRawPageIdx current
 * and refresh the thumbnail highlights and the bookmark icon. A button that opens a cloud also
 * shows the full-screen outer layout, and a tap on that layout closes every cloud. Sharing renders
 * each page on screen to a file through the tile manager, and SendPageByMailRequest counts the
 * finished files before it launches a send intent on the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter side reports zero items while the overlay is hidden, so the thumbnail strip builds
 * no rows and requests no tiles until show() makes the container visible.
 */
public class PdfOverlayController extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = "PdfOverlayController";

    /**
     * Format strings read once in the constructor; formatThumbPageIdxText passes one number to the
     * single format and two numbers to the double format.
     */
    protected String mSinglePageFormatStr;
    protected String mDoublePageFormatStr;
    protected String mTitlePageNumberStr;

    /**
     * Indices of the one or two pages on screen. Slot 0 drives scrolling, and isCurrentPage checks
     * both slots. It stays null until show or refreshState assigns it, and the array passed in is
     * stored as is.
     */
    protected int[] mCurrRawPageIdx;
    protected HorizontalListView mOverlayThumbsList;
    protected InputMethodManager mInputMethodManager;
    protected PdfRawPage[] mRawPages;
    protected ImageView mBookmarkBtn;
    protected View mBookmarkSetBtn;
    protected View mBookmarkUnsetBtn;
    protected View mBookmarkSetCloud;
    protected View mBookmarkUnsetCloud;
    protected View mCutOptCloud;
    protected View mCutOptBtn;
    protected View mCutRectBtn;
    protected View mCutFreeShapeBtn;
    protected View mSharePageByEmailBtn;
    protected View mSharePageCloud;
    protected ImageView mThumbGridBtn;
    protected ImageView mSharePageBtn;
    /**
     * Pixel sizes for shared page images, read from integer resources; pages that are not single
     * use the double width.
     */
    protected int  mSharePageImgWidth, mSharePageImgDoubleWidth, mSharePageImgHeight;
    protected View mOverlayOuterLayout;
    protected TextView mPdfTitleTextView;
    protected View mSearchCloud;
    protected ImageView mSearchOptBtn;
    protected ListView mSearchResultsList;
    protected EditText mSearchEdit;

    /**
     * Called by show only after the container is visible, so isShown is already true and
     * notifyDataSetChanged sees the full page count instead of zero.
     */
    protected void onShow() {
        notifyDataSetChanged();
        if (mOverlayThumbsList != null) mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
        if (mBookmarkBtn != null) {
            mBookmarkBtn.setImageResource(hasBookmark(mCurrRawPageIdx) ? R.drawable.btn_pdf_bookmark_checked : R.drawable.btn_pdf_bookmark_unchecked);
        }
    }

    /**
     * Empty hook that subclasses can override; hide calls it after making the container invisible.
     */
    protected void onHide() {
    }

    /**
     * Field initializers run before the constructor body, so this is set before the constructor
     * reads it. PdfReaderActivity.get() must therefore return the live activity when the
     * controller is built.
     */
    private PdfReaderActivity mPdfActivity = PdfReaderActivity.get();

    public PdfReaderActivity getPdfActivity(){
        return mPdfActivity;
    }

    protected boolean hasBookmark(PdfRawPage page){
        return getPdfActivity().hasBookmark(page);
    }

    protected boolean hasBookmark(int[] pages){
        return getPdfActivity().hasBookmark(pages);
    }

    protected void setBookmark(int[] pages){
        getPdfActivity().setBookmark(pages);
    }

    protected void unsetBookmark(int[] pages){
        getPdfActivity().unsetBookmark(pages);
    }

    protected View mOverlayContainer;

    protected boolean mOverlayToggleEnabled = true;

    /**
     * Gives the inner SendPageByMailRequest a direct route to the activity.
     */
    static PdfReaderActivity activityOf(PdfOverlayController pdfOverlayController) {
        return pdfOverlayController.mPdfActivity;
    }


    /**
     * Must run after the activity's layout exists, because init() looks up views by id. mRawPages
     * is fetched before init so that the adapter has data once the strip is attached.
     * mOverlayContainer is still null while init runs, so isShown returns false and getCount
     * returns 0 if the list queries the adapter early.
     */
    public PdfOverlayController() {
        mSinglePageFormatStr = mPdfActivity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = mPdfActivity.getString(R.string.pdf_doublePageFormat);
        mTitlePageNumberStr = mPdfActivity.getString(R.string.pdf_firstPage);
        mSharePageImgWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        mSharePageImgDoubleWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        mSharePageImgHeight = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

        mRawPages = mPdfActivity.getAllPdfRawPages();

        mOverlayContainer = init();

        mOverlayToggleEnabled = mPdfActivity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
    }

    /**
     * Returns false before init has assigned the container.
     */
    public boolean isShown() {
        if (mOverlayContainer == null) return false;
        return mOverlayContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing for a null index array or when toggling is disabled by resource; in that second
     * case the container keeps whatever visibility the layout gives it.
     */
    public final void show(int[] currPageIdx) {
        if (currPageIdx == null) return;
        if (!mOverlayToggleEnabled) return;
        this.mCurrRawPageIdx = currPageIdx;
        mOverlayContainer.setVisibility(View.VISIBLE);
        onShow();
    }

    /**
     * INVISIBLE keeps the container's layout space; since isShown then returns false, the next
     * notify empties the thumbnail strip.
     */
    public void hide() {
        if (!mOverlayToggleEnabled) return;
        mOverlayContainer.setVisibility(View.INVISIBLE);
        onHide();
    }

    /**
     * Looks up each overlay view in the activity and hides features that are not configured. It
     * wires this object as the listener, then shrinks right margins to make up for hidden buttons.
     * findViewById returns null for an id missing from the layout, which is why most lookups are
     * null-checked.
     */
    protected View init() {
        View ret = mPdfActivity.findViewById(R.id.pdfReaderOverlayViewContainer);

        mInputMethodManager = (InputMethodManager) mPdfActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // In preview mode the whole toolbar is hidden, but its views are still bound below.
        if (getPdfActivity().isPdfPreviewMode()) {
            View toolbar = mPdfActivity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (toolbar != null) toolbar.setVisibility(View.INVISIBLE);
        }

        mOverlayThumbsList = (HorizontalListView) mPdfActivity.findViewById(R.id.pdfOverlayThumbsListView);

        if (mOverlayThumbsList != null) {
            mOverlayThumbsList.setAdapter(this);
            mOverlayThumbsList.setOnItemClickListener(this);
        }

        mBookmarkBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayBookmarkBtn);

        if (mBookmarkBtn != null){
            // Bookmarks need a prefix from the activity; without one the button is removed from
            // layout with GONE, which triggers the margin adjustment further down.
            if (getPdfActivity().getPdfBookmarksPreffix() == null){
                mBookmarkBtn.setVisibility(View.GONE);
            } else {
                mBookmarkBtn.setOnClickListener(this);
            }
        }

        mThumbGridBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (mThumbGridBtn != null) {
            // The thumb-grid button opens the index activity, so it is removed when no index
            // activity class is configured.
            if (PdfReader.get().getPdfIndexActivityClass() == null) {
                mThumbGridBtn.setVisibility(View.GONE);
            } else {
                mThumbGridBtn.setOnClickListener(this);
            }
        }

        mSharePageBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayShareBtn);
        if (mSharePageBtn != null) {
            // When sending by email is off, the button is made INVISIBLE rather than GONE, so it
            // keeps its width and the neighbouring controls stay where they are.
            if (mPdfActivity.getPdfSendPageByEmail()) {
                mSharePageBtn.setVisibility(View.VISIBLE);
                mSharePageBtn.setOnClickListener(this);
            } else {
                mSharePageBtn.setVisibility(View.INVISIBLE);
            }
        }

        mSharePageCloud = mPdfActivity.findViewById(R.id.pdfShareOptionsCloud);
        mSharePageByEmailBtn = mPdfActivity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (mSharePageByEmailBtn != null) {
            mSharePageByEmailBtn.setOnClickListener(this);
        }

        // The cut option cloud and its two buttons are bound only when the cut option button
        // exists in the layout.
        mCutOptBtn = mPdfActivity.findViewById(R.id.pdfOverlayCutOptionBtn);
        if (mCutOptBtn != null) {
            mCutOptBtn.setOnClickListener(this);
            mCutOptCloud = mPdfActivity.findViewById(R.id.pdfCutOptionsCloud);
            mCutRectBtn = mPdfActivity.findViewById(R.id.pdfRectCutBtn);
            mCutRectBtn.setOnClickListener(this);
            mCutFreeShapeBtn = mPdfActivity.findViewById(R.id.pdfFreeCutBtn);
            mCutFreeShapeBtn.setOnClickListener(this);
        }

        mOverlayOuterLayout = mPdfActivity.findViewById(R.id.pdfOverlayOuterLayout);
        if (mOverlayOuterLayout != null) {
            mOverlayOuterLayout.setOnClickListener(this);
        }

        mBookmarkSetCloud = mPdfActivity.findViewById(R.id.pdfBookmarkSetCloud);
        mBookmarkUnsetCloud = mPdfActivity.findViewById(R.id.pdfBookmarkUnsetCloud);
        mBookmarkSetBtn = mPdfActivity.findViewById(R.id.pdfSetBookmarkBtn);
        if (mBookmarkSetBtn != null) {
            mBookmarkSetBtn.setOnClickListener(this);
        }

        mBookmarkUnsetBtn = mPdfActivity.findViewById(R.id.pdfUnsetBookmarkBtn);
        if (mBookmarkUnsetBtn != null) {
            mBookmarkUnsetBtn.setOnClickListener(this);
        }

        mPdfTitleTextView = (TextView) mPdfActivity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if (mPdfTitleTextView != null && mPdfActivity.getPdfTitle() != null) {
            mPdfTitleTextView.setText(mPdfActivity.getPdfTitle());
        }

        mSearchOptBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if (mSearchOptBtn != null) {
            PdfTextSearchController search = mPdfActivity.getTextSearch();
            // Search needs the activity's text-search controller; without it the button is removed
            // and the search cloud, edit and results list stay null.
            if (search == null) {
                mSearchOptBtn.setVisibility(View.GONE);
            } else {
                mSearchOptBtn.setOnClickListener(this);
                mSearchCloud = mPdfActivity.findViewById(R.id.pdfSearchCloud);
                mSearchEdit = (EditText) mSearchCloud.findViewById(R.id.pdfSearchEditText);
                mSearchResultsList = (ListView) mSearchCloud.findViewById(R.id.pdfSearchListView);

                // Touching the results list dismisses the keyboard; returning false leaves the
                // touch unconsumed, so the list still scrolls and takes clicks.
                mSearchResultsList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                        return false;
                    }
                });


                // The controller receives the edit and the results list to drive them itself.
                search.setSearchEdit(mSearchEdit);
                search.setResultsListView(mSearchResultsList);
                // If the edit already holds text when init runs, the search cloud is reopened
                // through the same path as a user tap.
                if (mSearchEdit.getText().length() > 0) mSearchOptBtn.performClick();
            }
        }




        if (mSharePageBtn != null && mSharePageBtn.getVisibility() == View.GONE) { // if the share button is gone, shift the right margin of top-bar controls by its width
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                // Here, and for the bookmark clouds below, the width is subtracted without a
                // floor. getWidth returns 0 before the first layout pass, and then the margins
                // stay unchanged.
                mlp.rightMargin -= mSharePageBtn.getWidth();
                mCutOptCloud.setLayoutParams(mlp);
            }

            if (mBookmarkSetCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mBookmarkSetCloud.getLayoutParams();
                mlp.rightMargin -= mSharePageBtn.getWidth();
                mBookmarkSetCloud.setLayoutParams(mlp);
            }

            if (mBookmarkUnsetCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mBookmarkUnsetCloud.getLayoutParams();
                mlp.rightMargin -= mSharePageBtn.getWidth();
                mBookmarkUnsetCloud.setLayoutParams(mlp);
            }

            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                // The >= check keeps the title margin from going negative: with a margin of 40 and
                // a button width of 48, the margin stays 40; with a margin of 96, it becomes 48.
                if (mlp.rightMargin >= mSharePageBtn.getWidth()) mlp.rightMargin -= mSharePageBtn.getWidth();
                mPdfTitleTextView.setLayoutParams(mlp);
            }

            if (mSearchCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
                if (mlp.rightMargin >= mSharePageBtn.getWidth()) mlp.rightMargin -= mSharePageBtn.getWidth();
                mSearchCloud.setLayoutParams(mlp);
            }

        }

        // Same margin shift for a bookmark button hidden for lack of a prefix; the bookmark clouds
        // themselves are left alone here.
        if (mBookmarkBtn != null && mBookmarkBtn.getVisibility() == View.GONE) {
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                mlp.rightMargin -= mBookmarkBtn.getWidth();
                mCutOptCloud.setLayoutParams(mlp);
            }
            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (mlp.rightMargin >= mBookmarkBtn.getWidth()) mlp.rightMargin -= mBookmarkBtn.getWidth();
                mPdfTitleTextView.setLayoutParams(mlp);
            }
            if (mSearchCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
                if (mlp.rightMargin >= mBookmarkBtn.getWidth()) mlp.rightMargin -= mBookmarkBtn.getWidth();
                mSearchCloud.setLayoutParams(mlp);
            }
        }

        // Same margin shift when the search button was removed for lack of a text-search
        // controller.
        if (mSearchOptBtn != null && mSearchOptBtn.getVisibility() == View.GONE) {
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                mlp.rightMargin -= mSearchOptBtn.getWidth();
                mCutOptCloud.setLayoutParams(mlp);
            }
            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (mlp.rightMargin >= mSearchOptBtn.getWidth()) mlp.rightMargin -= mSearchOptBtn.getWidth();
                mPdfTitleTextView.setLayoutParams(mlp);
            }
        }

        return ret;
    }

    /**
     * Converts a raw page position into that page's logical indices and asks the activity to show
     * them. Indices outside mRawPages return false without calling the activity: with 10 raw
     * pages, idx 10 gives false.
     */
    protected boolean selectRawPage(int idx, boolean smooth) {
        return (idx >= 0 && idx < mRawPages.length) ? PdfReaderActivity.get().selectLogicalPageIdx(mRawPages[idx].getLogicalPageIdx(), smooth) : false;
    }

    /**
     * Wraps a single logical index in a one-element array, the form selectLogicalPageIdx takes.
     */
    protected boolean selectLogicalPage(int logicalPageIdx, boolean smooth) {
        return PdfReaderActivity.get().selectLogicalPageIdx(new int[]{logicalPageIdx}, smooth);
    }

    @Override
    public int getCount() {
        if (!isShown()) return 0;
        return mRawPages.length;
    }

    /**
     * Items and ids are unused; getView reads mRawPages by position directly.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Standard view recycling: a holder is made once per inflated row and kept in the view's tag,
     * then rebound to the page at each new position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageThumbItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getPdfActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
            convertView.setTag(holder = createPageThumbItemViewHolder(convertView));
        } else {
            holder = (PageThumbItemViewHolder) convertView.getTag();
        }

        holder.setup(mRawPages[position], position);

        return convertView;
    }

    /**
     * Overridable factory so subclasses can supply their own holder type.
     */
    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View convertView) {
        return new PageThumbItemViewHolder(convertView);
    }

    /**
     * Binds one thumbnail row and receives the tile manager's callback for it. Because rows are
     * recycled, mPage can change before a requested tile arrives, so every callback compares the
     * tile's raw index with the current page.
     */
    public class PageThumbItemViewHolder implements PdfTileListener {
        protected TextView mPageNoText;
        protected ImageView mSinglePageThumbImage;
        protected ImageView mDoublePageThumbImage;
        protected PdfRawPage mPage;
        protected View mBg;
        protected View mBookmark;

        public PageThumbItemViewHolder(View containerView) {
            mPageNoText = (TextView) containerView.findViewById(R.id.pdfOThumbPageNoTextView);
            mSinglePageThumbImage = (ImageView) containerView.findViewById(R.id.pdfOThumbSinglePageImage);
            mDoublePageThumbImage = (ImageView) containerView.findViewById(R.id.pdfOThumbDoublePageImage);
            mBookmark = containerView.findViewById(R.id.pdfOThumbBookmark);
            mBg = containerView.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }

        /**
         * Sets the bookmark marker, the current-page highlight, the page-number caption and the
         * thumbnail. When no bitmap is ready yet, the image is cleared to null so a recycled row
         * does not show another page while onTileAvailable waits to fill it.
         */
        public void setup(PdfRawPage page, int rawPageIdx) {
            mPage = page;

            if(hasBookmark(page)) {
                mBookmark.setVisibility(View.VISIBLE);
            } else {
                mBookmark.setVisibility(View.INVISIBLE);
            }

            if (isCurrentPage(page)) {
                mBg.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            } else{
                // 0 is a fully transparent colour, which removes the highlight.
                mBg.setBackgroundColor(0);
            }

            mPageNoText.setText(formatThumbPageIdxText(mPage.getLogicalPageNumber()));

            PdfTileManager.Tile tile;

            // Single pages use one image view and double pages the other. The double view is GONE
            // for single pages, while the single view is only INVISIBLE for double pages, so it
            // still takes up space.
            if (page.isSinglePage()) {
                mDoublePageThumbImage.setVisibility(View.GONE);
                mSinglePageThumbImage.setVisibility(View.VISIBLE);

                tile = getPdfActivity().getTileManager().requestThumbTile(rawPageIdx, this);

                if (tile != null && tile.getBitmap() != null) {
                    mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
                } else {
                    mSinglePageThumbImage.setImageBitmap(null);
                }
            } else {
                mDoublePageThumbImage.setVisibility(View.VISIBLE);

                tile = getPdfActivity().getTileManager().requestThumbTile(rawPageIdx, this);
                if (tile != null && tile.getBitmap() != null) {
                    mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
                } else {
                    mDoublePageThumbImage.setImageBitmap(null);
                }
                mSinglePageThumbImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The callback may arrive on any thread, so the view update is posted to the main looper.
         * The page index is checked again inside the runnable because the row may be rebound
         * between posting and running. stillAlive is not consulted.
         */
        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean stillAlive) {
            if (mPage.getIdx() == tile.getRawPageIdx() && tile.getBitmap() != null) {
                if (mPage.isSinglePage()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPage.getIdx() != tile.getRawPageIdx()) return;
                            mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
                            mSinglePageThumbImage.postInvalidate();
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPage.getIdx() != tile.getRawPageIdx()) return;
                            mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
                            mDoublePageThumbImage.postInvalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * One index picks the single format, and any longer array uses only its first two entries: [4]
     * gives the single format with 4, [4, 5] the double format with 4 and 5. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String formatThumbPageIdxText(int[] logicalPageIdxs) {
        if (logicalPageIdxs.length == 1) {
            return String.format(mSinglePageFormatStr, logicalPageIdxs[0]);
        } else {
            return String.format(mDoublePageFormatStr, logicalPageIdxs[0], logicalPageIdxs[1]);
        }
    }

    /**
     * True when the page's raw index matches either slot of mCurrRawPageIdx; false while it is
     * null.
     */
    protected boolean isCurrentPage(PdfRawPage page) {
        if (mCurrRawPageIdx == null) return false;
        if (mCurrRawPageIdx[0] == page.getIdx()) return true;
        if (mCurrRawPageIdx.length > 1 && mCurrRawPageIdx[1] == page.getIdx()) return true;
        return false;
    }

    /**
     * The list position equals the raw page index because the adapter maps positions straight onto
     * mRawPages.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectRawPage(i, false);
    }

    /**
     * Ignored while the overlay is hidden. Any Throwable is swallowed, so a failed refresh never
     * reaches the caller that reported the page change.
     */
    public void onPdfPageChanged(int[] logicalPageIdx) {
        try {
            if (!isShown()) return;

            mCurrRawPageIdx = logicalPageIdx;
            notifyDataSetChanged();
            if (mOverlayThumbsList != null) mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
            if (mBookmarkBtn != null) {
                mBookmarkBtn.setImageResource(hasBookmark(logicalPageIdx) ? R.drawable.btn_pdf_bookmark_checked : R.drawable.btn_pdf_bookmark_unchecked);
            }
        } catch (Throwable e) {}
    }

    /**
     * 8922 matches the request code used when the thumb-grid button starts the index activity. The
     * result code carries the chosen page plus one: resultCode 5 selects raw page 4. RESULT_OK
     * (-1) gives page -2 and falls through to false, and RESULT_CANCELED (0) is rejected up front.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8922 && resultCode != Activity.RESULT_CANCELED) {
            final int page = resultCode - 1;
            if (page >= 0) {
                selectRawPage(page, false);
                return true;
            }
        }
        return false;
    }


    /**
     * Dispatches on the identity of the clicked view. Each branch that opens a cloud first shows
     * the outer layout, so the next tap outside the cloud reaches the last branch, which closes
     * every cloud.
     */
    @Override
    public void onClick(View v) {
        if (v == mBookmarkBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            // The bookmark state of the current pages decides which cloud appears: the unset cloud
            // if they are already bookmarked, otherwise the set cloud.
            View cloud = hasBookmark(mCurrRawPageIdx) ? mBookmarkUnsetCloud : mBookmarkSetCloud;
            cloud.setVisibility(View.VISIBLE);
        } else if (v == mBookmarkSetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkSetCloud.setVisibility(View.GONE);
            setBookmark(mCurrRawPageIdx);
        } else if (v == mBookmarkUnsetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkUnsetCloud.setVisibility(View.GONE);
            unsetBookmark(mCurrRawPageIdx);
        } else if (v == mThumbGridBtn) {
            // The chosen page returns through handleOnActivityResult under request code 8922.
            Intent intent = new Intent(getPdfActivity(), PdfReader.get().getPdfIndexActivityClass());
            getPdfActivity().startActivityForResult(intent, 8922);
            getPdfActivity().overridePendingTransition(R.anim.slide_in, 0);
        } else if (v == mSharePageBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSharePageCloud.setVisibility(View.VISIBLE);
        } else if (v == mSharePageByEmailBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mSharePageCloud.setVisibility(View.GONE);

            // One image file per page on screen is named in the external cache from a format
            // resource and the raw index; with two pages shown, two files are made and the request
            // expects two completions.
            File tempDir = App.get().getExternalCacheDir();
            int shareImageFilesNum = mCurrRawPageIdx.length;
            File[] shareImageFiles = new File[shareImageFilesNum];

            for (int i = 0; i < shareImageFilesNum; i++) {
                shareImageFiles[i] = new File(tempDir, String.format(mPdfActivity.getString(R.string.pdf_share_document_name), mCurrRawPageIdx[i]));
            }

            final SendPageByMailRequest req = createSendPageByMailRequest(shareImageFiles, getPdfActivity().getCurrLogicalPageNo());

            // The request is handed to the blocking progress display; as an OnCancelListener it
            // sets mCanceled if that display is cancelled.
            mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, req);

            // Renders are queued only after the request and the progress display exist, so
            // completions always have a counter to decrement. Each page is rendered at single or
            // double width according to its own layout.
            for (int i = 0; i < shareImageFilesNum; i++) {
                final PdfRawPage page = PdfReaderActivity.get().getPdfLib().getPage(mCurrRawPageIdx[i]);
                mPdfActivity.getTileManager().requestRenderToFile(mCurrRawPageIdx[i], page.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth, mSharePageImgHeight, shareImageFiles[i], Bitmap.CompressFormat.JPEG, 85, req);
            }
        } else if (v == mCutOptBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mCutOptCloud.setVisibility(View.VISIBLE);
        } else if (v == mCutRectBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            // The cut clouds close either way, but the overlay is hidden only when the activity
            // actually enters the cut mode.
            if (!mPdfActivity.initCutRectMode()) return;
            if (mOverlayToggleEnabled) hide();
        } else if (v == mCutFreeShapeBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            if (!mPdfActivity.initCutFreeShapeMode()) return;
            if (mOverlayToggleEnabled) hide();
        } else if (v == mSearchOptBtn) {
            if (mOverlayOuterLayout != null) mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSearchCloud.setVisibility(View.VISIBLE);
            mSearchEdit.requestFocus();
            // The keyboard is shown only when the phrase is shorter than the controller's minimum
            // or there are no results, so existing results are not covered by it.
            if (mSearchEdit.getText().length() < (mPdfActivity.getTextSearch()).getMinSearchPhraseLen() || (mPdfActivity.getTextSearch()).getCount() == 0) {
                mInputMethodManager.showSoftInput(mSearchEdit, 0);
            }
        } else if (v == mOverlayOuterLayout) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            if (mBookmarkSetCloud != null) mBookmarkSetCloud.setVisibility(View.GONE);
            if (mBookmarkUnsetCloud != null) mBookmarkUnsetCloud.setVisibility(View.GONE);
            if (mSharePageCloud != null) mSharePageCloud.setVisibility(View.GONE);
            if (mCutOptCloud != null) mCutOptCloud.setVisibility(View.GONE);
            if (mSearchCloud != null) mSearchCloud.setVisibility(View.GONE);
            if (mSearchEdit != null) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                (mPdfActivity.getTextSearch()).cancel();
            }
        }
    }

    /**
     * Overridable factory so subclasses can supply their own send request.
     */
    protected SendPageByMailRequest createSendPageByMailRequest(File[] shareImageFiles, int[] pages) {
        return new SendPageByMailRequest(shareImageFiles, pages);
    }

    /**
     * Pulls the current page indices from the activity, then reuses onPdfPageChanged for the
     * refresh, which does nothing while the overlay is hidden. The check compares array
     * references, so any new array from the activity replaces the stored one even when its
     * contents are equal.
     */
    public void refreshState() {
        if (mCurrRawPageIdx == null && getPdfActivity() != null)
            mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
        else {
            if (mCurrRawPageIdx != null && getPdfActivity() != null) {
                if (mCurrRawPageIdx != getPdfActivity().getCurrRawPageIdx()) {
                    mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
                }
            }
        }

        if (mCurrRawPageIdx != null) {
            this.onPdfPageChanged(mCurrRawPageIdx);
        }
    }

    /**
     * Closes the clouds through the outer layout's click branch only if they are open, so the
     * keyboard and search cleanup is not run needlessly.
     */
    public void hideClouds() {
        if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
            mOverlayOuterLayout.performClick();
        }
    }

    /**
     * The first back press closes any open clouds, and a later one hides the overlay. It does
     * nothing when overlay toggling is disabled.
     */
    public void onBack() {
        if (!mOverlayToggleEnabled) return;
        if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
            mOverlayOuterLayout.performClick();
        } else {
            hide();
        }
    }


    /**
     * Joins the numbers with ", ": [3, 4] gives "3, 4". An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getFormatPageNoString(int[] pages){
        String str = Integer.toString(pages[0]);
        for (int i = 1; i < pages.length; i++) {
            str += ", " + pages[i];
        }
        return str;
    }

    /**
     * Collects render completions for one share action. It counts down the files still to be
     * written and, when the last one is ready, runs itself on the UI thread to send them; a cancel
     * flag stops the send.
     */
    public class SendPageByMailRequest implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener {
        protected File[] mFilesToSend;
        protected int mFilesLeftToGen;
        protected boolean mCanceled=false;
        protected int[] mLogicalPagesNumbers;

        public SendPageByMailRequest(File[] files, int[] logicalPagesNumbers ) {
            mFilesToSend = files;
            mFilesLeftToGen = files.length;
            mLogicalPagesNumbers = logicalPagesNumbers;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mCanceled = true;
        }

        /**
         * The page and allPages arguments are not used; each call only counts one file done. Once
         * cancelled, a ready file is marked for deletion at exit and the counter is left as it is.
         */
        @Override
        public void onPdfTileFileReady(File pageFile, int page, int allPages) {
            if (mCanceled){
                pageFile.deleteOnExit();
                return;
            }

            mFilesLeftToGen--;
            // Only the final completion posts the send, so the intent always lists every file:
            // with two files, the second call reaches zero.
            if (mFilesLeftToGen == 0) {
                activityOf(PdfOverlayController.this).runOnUiThread(this);
            }
        }

        /**
         * Hides the progress display, then, unless cancelled, builds an ACTION_SEND_MULTIPLE
         * intent with a subject, an optional HTML body and one stream URI per file. Any Throwable
         * is printed rather than thrown.
         */
        @Override
        public void run() {
            activityOf(PdfOverlayController.this).hideBlockingProgress();

            try
            {
                if (!mCanceled){
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(mLogicalPagesNumbers));
                    String body = getBody(mLogicalPagesNumbers);
                    if(body!=null) intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < mFilesToSend.length; i++) {
                        // Below API 24 plain file URIs are used. From then on FileProvider
                        // supplies content URIs under the authority package name plus
                        // ".fileprovider", which must match a provider the app declares.
                        uris.add(Build.VERSION.SDK_INT <  Build.VERSION_CODES.N ? Uri.fromFile(mFilesToSend[i]) : FileProvider.getUriForFile(getPdfActivity().getApplicationContext(), getPdfActivity().getPackageName()+".fileprovider", mFilesToSend[i]));
                    }
                    intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                    try {
                        activityOf(PdfOverlayController.this).startActivity(
                                Intent.createChooser(intent,
                                        activityOf(PdfOverlayController.this).getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException e) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activityOf(PdfOverlayController.this));
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        final Dialog dialog = builder.create();
                        if (!activityOf(PdfOverlayController.this).isFinishing())
                            dialog.show();
                    }
                }

                // The files are only marked for deletion when the process exits, so they remain in
                // the cache for the receiving app to read.
                for (int i = 0; i < mFilesToSend.length; i++) {
                    mFilesToSend[i].deleteOnExit();
                }
            } catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The subject format takes the app name and the comma-joined page list.
         */
        protected String getSubject(int[] pageNumbers){
            String str = String.format(activityOf(PdfOverlayController.this).getString(R.string.pdf_share_page_email_subject), activityOf(PdfOverlayController.this).getString(R.string.app_name), getFormatPageNoString(pageNumbers));
            return str;
        }
        /**
         * A null body means no EXTRA_TEXT is added; subclasses can override this to add one.
         */
        protected String getBody(int[] pageNumbers){
            return null;
        }
    }
}
