/*
 * Shows issue covers from a list of PDFDocumentData in a RecyclerView. Each holder binds date
 * texts, a cover thumbnail requested from ThumbsManager, and marks and progress taken from the
 * item's ZipDir. It then re-renders that state whenever an event with the item's zip event name
 * arrives. A row click opens the issue, offers an update, starts a download or shows the buy
 * screen, depending on access, zip status and network. SpacesItemDecoration spaces the items and
 * gives the first one an extra left margin.
 */
package com.obnomex.munchenmerkur.adapters;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.munchenmerkur.R;
import com.obnomex.munchenmerkur.utils.MMTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.List;

public class HomeFragmentCoverAdapter extends RecyclerView.Adapter<HomeFragmentCoverAdapter.HomeFragmentCoverItem> {

    /**
     * Activity that shows the update popup on click.
     */
    MainActivity mainActivity;
    protected List<PDFDocumentData> mItems;

    /**
     * Replaces the list reference and redraws every row; a null list is allowed, since
     * getItemCount then reports 0.
     */
    public void setContent(List<PDFDocumentData> pDFDocuments) {
        mItems = pDFDocuments;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Uses the document id as the item id; mItems must be non-null here.
        return mItems.get(position).getPdfDocument().getId();
    }

    public class HomeFragmentCoverItem extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver {

        ImageView coverImage;
        TextView downloadProgressText;
        TextView dayNameText;
        TextView dayMonthText;
        TextView dayYearText;
        TextView sizeText;

        protected View mItemHomeMainDownloadLayer;
        protected ProgressBar mItemHomeMainDownloadProgressBar;
        protected View mItemHomeMainBuyMark;
        protected View mItemHomeMainDownloadMark;
        protected View mLoadingView;
        protected View mItemHomeMainUpdateMark;
        protected View mFreeIssueMark;
        /**
         * The thumb most recently requested for this row; callbacks for any other thumb are
         * ignored.
         */
        protected Thumb mThumb;
        protected ZipDir mZip;

        private boolean isSundayIssue() {
            return false;
        }

        public PdfDocumentArchived getArchivedPdfDocument() {
            return mArchivedPdfDocument;
        }

        /**
         * Event name from the bound data; uiEvent reacts only to this name.
         */
        protected String mZipDirEventName;

        public HomeFragmentCoverItem(View v) {
            super(v);
            coverImage = v.findViewById(R.id.itemHomeMainCoverImg);
            downloadProgressText = v.findViewById(R.id.itemHomeMainDownloadProgressText);
            dayNameText = v.findViewById(R.id.itemHomeMainPdfDateText);
            dayMonthText = v.findViewById(R.id.itemHomeMainPdfDateText2);
            dayYearText = v.findViewById(R.id.itemHomeMainPdfDateText3);
            sizeText = v.findViewById(R.id.itemHomeMainPdfSize);

            mItemHomeMainDownloadLayer = v.findViewById(R.id.itemHomeMainDownloadLayer);
            mItemHomeMainDownloadProgressBar = v.findViewById(R.id.itemHomeMainDownloadProgressBar);
            mItemHomeMainBuyMark = v.findViewById(R.id.itemHomeMainBuyMark);
            mItemHomeMainDownloadMark = v.findViewById(R.id.itemHomeMainDownloadMark);
            mLoadingView = v.findViewById(R.id.itemHomeMainLoadingLayer);
            mItemHomeMainUpdateMark = v.findViewById(R.id.itemHomeMainUpdateMark);
            mFreeIssueMark = v.findViewById(R.id.itemHomeFreeMark);
            mRoot = v;
        }

        protected View mRoot;
        protected PDFDocumentData data;
        protected PdfDocumentArchived mArchivedPdfDocument;

        /**
         * Requests the cover with the document's update time in milliseconds as a string, with
         * this holder as listener. A bitmap that is already available shows at once and hides the
         * loading layer; otherwise the layer stays until thumbAvailable or thumbError.
         */
        public void loadThumb(boolean loadCover) {
            mRoot.setTag(this);
            mThumb = ThumbsManager.get().getThumb(data.getPdfDocument().getCoverUrl(loadCover), Long.toString(data.getPdfDocument().getPdfUpdate().getTime()), this);
            Bitmap bitmap = mThumb.getBitmap();
            mLoadingView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            coverImage.setImageBitmap(bitmap);
        }

        public void setup(PDFDocumentData bindData) {
            // Any Throwable stops binding at that point; it is logged and the row's views are
            // cleared.
            try {
                data = bindData;
                mArchivedPdfDocument = bindData.getPdfDocumentArchived();

                mZipDirEventName = data.getZipDirEventName();
                // Registration happens before any view is touched. A later failure in this try
                // block still leaves the holder registered for this name.
                EV.register(mZipDirEventName, this);
                mZip = data.getZipDir();
                loadThumb(true);
                setupZipState(mZip);

                dayNameText.setText(MMTextUtils.formatDateForMainCoverItemDayName(bindData.getPdfDocument().getReleaseDateFull()));
                dayMonthText.setText(MMTextUtils.formatDateForMainCoverItemDayMonth(bindData.getPdfDocument().getReleaseDateFull()));
                dayYearText.setText(MMTextUtils.formatDateForMainCoverItemDayYear(bindData.getPdfDocument().getReleaseDateFull()));
                // The size is shown only for a zip that exists and is READY.
                if (mZip == null || mZip.getStatus() != ZipDir.READY) {
                    sizeText.setVisibility(View.GONE);
                } else {
                    sizeText.setText(MMTextUtils.formatSizeToMBForCoverItem(data.getPdfDocument().getPdfSize()));
                    sizeText.setVisibility(View.VISIBLE);
                }

                // The free mark appears only for a free issue whose zip exists but is not READY; a
                // downloaded free issue shows none. INVISIBLE keeps its layout space.
                mFreeIssueMark.setVisibility(bindData.isFreeIssue() && mZip != null && mZip.getStatus() != ZipDir.READY ? View.VISIBLE : View.INVISIBLE);

            } catch (Throwable t) {
                // Fallback: clears thumbnail, texts and every mark, so a failed bind never shows a
                // previous item's content.
                Log.w("HomeFragmentCoverAdapter", "Binding cover item failed", t);
                mThumb = null;
                coverImage.setImageBitmap(null);
                mLoadingView.setVisibility(View.GONE);
                dayNameText.setText(null);
                dayMonthText.setText(null);
                dayYearText.setText(null);
                sizeText.setVisibility(View.GONE);
                mFreeIssueMark.setVisibility(View.INVISIBLE);
                mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A null zip returns without touching any view. Statuses 1 and 2 show the progress layer;
         * 3 and 0 hide it along with the buy and download marks. Any other status leaves the views
         * as they were.
         */
        protected void setupZipState(ZipDir bindData) {
            if (bindData == null) return;
            mZip = bindData;
            switch (mZip.getStatus()) {
                case 1:
                case 2:
                    ZipDownload task = mZip.getDownloadTask();
                    if (task == null) {
                        // Without a task, the bar shows 0 of 1000 as a placeholder.
                        downloadProgressText.setText(TextUtils.getPercent(0, 1000));
                        mItemHomeMainDownloadProgressBar.setMax(1000);
                        mItemHomeMainDownloadProgressBar.setProgress(0);
                    } else {
                        downloadProgressText.setText(TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
                        mItemHomeMainDownloadProgressBar.setMax(task.getProgressMax());
                        mItemHomeMainDownloadProgressBar.setProgress(task.getProgress());
                    }
                    downloadProgressText.setVisibility(View.VISIBLE);
                    mItemHomeMainDownloadProgressBar.setVisibility(View.VISIBLE);
                    mItemHomeMainDownloadProgressBar.invalidate();
                    mItemHomeMainDownloadLayer.setVisibility(View.VISIBLE);
                    mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // Only the update mark depends on this branch; the three lines after it hide
                    // the same views in both cases.
                    if (mArchivedPdfDocument != null && mArchivedPdfDocument.isUpdated()) {
                        mItemHomeMainUpdateMark.setVisibility(View.VISIBLE);
                        mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    } else {
                        mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    }
                    mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
                    // Both branches hide the same two marks, so in status 0 every mark is hidden
                    // whatever getHasDocAccess returns.
                    if (data.getHasDocAccess()) {
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    } else {
                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    return;
            }
        }

        @Override
        public boolean thumbAvailable(Thumb pThumb) {
            // The identity check stops a recycled holder from showing a late bitmap meant for its
            // earlier item.
            if (pThumb != mThumb) return false;
            Bitmap bitmap = mThumb.getBitmap();
            // The image fades in from transparent only when the bitmap is non-null; with null, the
            // alpha stays 0.
            coverImage.setAlpha(0.0f);
            coverImage.setImageBitmap(bitmap);
            if (bitmap != null)
                coverImage.animate().alpha(1);
            mLoadingView.setVisibility(View.GONE);
            return true;
        }

        @Override
        public void thumbError(Thumb pThumb, int pErrorCode) {
            if (pThumb != mThumb) {
                return;
            }
            coverImage.setImageBitmap(null);
            if (mLoadingView != null)
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingView != null)
                            mLoadingView.setVisibility(View.GONE);
                    }
                });
        }


        @Override
        public boolean uiEvent(String pEvent, Object pObject) {
            if (pEvent.equals(mZipDirEventName)) {
                // The payload must be a ZipDir; it replaces mZip before the marks are redrawn.
                mZip = (ZipDir) pObject;
                setupZipState(mZip);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onBindViewHolder(final HomeFragmentCoverItem holder, final int pPosition) {
        // Binds first, then replaces any earlier click listener on the recycled view.
        holder.setup(mItems.get(pPosition));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item at the position captured when the row was bound, not the holder's
                // current position.
                final PDFDocumentData data = mItems.get(pPosition);
                final PdfDocument pdf = data.getPdfDocument();
                if (data.getHasDocAccess()) {
                    ZipDir zip = data.getZipDir();
                    // With access, a READY zip opens the PDF or offers the update popup;
                    // NOT_PRESENT starts a download; other statuses do nothing. Without access,
                    // the buy screen is shown.
                    if (zip != null && zip.getStatus() == ZipDir.READY) {
                        if (data.getPdfDocumentArchived() != null &&
                                data.getPdfDocumentArchived().isUpdated() &&
                                Settings.hasNetwork()) {
                            mainActivity.issueUpdatePopupShow(pdf, holder);
                        } else {
                            App.get().getCurrActivity().openPdf(pdf, -1, false);
                        }
                    } else if (zip != null && zip.getStatus() == ZipDir.NOT_PRESENT) {
                        App.get().downloadDoc(pdf);
                    }
                } else {
                    ((MainActivity) App.get().getCurrActivity()).showBuyFragment(pdf);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, and it is the layout id itself, which onCreateViewHolder
        // inflates directly.
        return R.layout.item_home_main_issue;
    }

    @Override
    public HomeFragmentCoverItem onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(viewType, viewGroup, false);
        return new HomeFragmentCoverItem(view);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public HomeFragmentCoverAdapter(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Every item gets space on its right; only adapter position 0 also gets leftMargin on its
     * left. With leftMargin 16 and space 8, the first item's offsets are 16 left and 8 right, and
     * the others are 0 left and 8 right.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private int leftMargin;

        public SpacesItemDecoration(int leftMargin, int space) {
            this.leftMargin = leftMargin;
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = leftMargin;
            }
        }
    }
}
