/*
 * Binds a list of PDF documents into RecyclerView rows that show a cover thumbnail, name, date,
 * size, download progress and buy, download or update marks. Each row holder fills itself in setup
 * from a PDFDocumentData, then keeps itself current through three callbacks: the thumbnail manager
 * reports a loaded or failed cover, an event named after the document's zip directory delivers a
 * new ZipDir whose status re-drives setupZipState, and the payment library returns SKU data for
 * the price label. A row click opens, updates, downloads or offers to buy the document, depending
 * on access and zip status. One layout id serves as both the view type and the inflated layout.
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.CoroutineRunner;
import com.obnomex.munchenmerkur.MMApp;
import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.munchenmerkur.R;
import com.obnomex.munchenmerkur.utils.MMTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class HomeFragmentSupplementAdapter extends RecyclerView.Adapter<HomeFragmentSupplementAdapter.HomeFragmentSupplementItem> {
    MainActivity activity;
    /**
     * Backing list of rows; it is null until setContent is called, and getItemCount treats null as
     * empty.
     */
    protected List<PDFDocumentData> mItems;
    /**
     * Layout resource for every row: it is returned as the view type, inflated by
     * onCreateViewHolder, and compared in setup to choose the date format.
     */
    protected int itemLayoutId;
    /**
     * Runs the lookup of a same-day document for rows whose document has no single-purchase
     * product of its own.
     */
    private CoroutineRunner runner;

    public HomeFragmentSupplementAdapter(MainActivity activity, CoroutineRunner r, int itemLayoutId) {
        this.activity = activity;
        this.itemLayoutId = itemLayoutId;
        this.runner = r;
    }

    /**
     * Row holder that is also the listener for thumbnail, zip-directory event and SKU price
     * callbacks, so those callbacks update whatever document the holder is bound to at the time.
     */
    public class HomeFragmentSupplementItem extends RecyclerView.ViewHolder implements ThumbListener
                                    , EvReceiver, PayLib.PayLibItemDataListener
    {
        ImageView coverImg;
        TextView downloadProgressText;
        TextView pdfNameText;
        TextView pdfDateText;
        TextView pdfSizeText;
        protected PDFDocumentData data;
        protected PdfDocumentArchived mArchivedPdfDocument;
        protected Thumb mThumb;
        protected String mZipDirEventName;
        protected View mItemSupplementsMainDownloadLayer;
        protected ProgressBar mItemHomeSupplementsDownloadProgressBar;
        protected View mItemHomeSupplementsBuyMark;
        /**
         * Marked nullable because the price label may not exist in every row layout, and
         * findViewById then yields null.
         */
        @Nullable protected TextView mItemHomeSupplementsPdfPriceText;
        protected View mItemHomeSupplementsDownloadMark;
        protected View mLoadingView;
        protected View mItemHomeSupplementsUpdateMark;
        protected View mRoot;
        /**
         * Latest ZipDir for the bound document, replaced on setup and again on each zip event.
         */
        protected ZipDir mZip;

        public HomeFragmentSupplementItem(View convertView) {
            super(convertView);
            coverImg = (ImageView)convertView.findViewById(R.id.itemHomeSupplementsCoverImg);
            downloadProgressText = (TextView)convertView.findViewById(R.id.itemHomeSupplementsDownloadProgressText);
            pdfNameText = (TextView)convertView.findViewById(R.id.itemHomeSupplementsPdfNameText);
            pdfDateText = (TextView)convertView.findViewById(R.id.itemHomeSupplementsPdfDateText);
            pdfSizeText = convertView.findViewById(R.id.itemHomeSupplementsPdfSizeText);
            mItemSupplementsMainDownloadLayer = convertView.findViewById(R.id.itemHomeSupplementsDownloadLayer);
            mItemHomeSupplementsDownloadProgressBar = convertView.findViewById(R.id.itemHomeSupplementsDownloadProgressBar);
            mItemHomeSupplementsBuyMark = convertView.findViewById(R.id.itemHomeSupplementsBuyMark);
            mItemHomeSupplementsPdfPriceText = convertView.findViewById(R.id.itemHomeSupplementsPdfPriceText);
            mItemHomeSupplementsDownloadMark = convertView.findViewById(R.id.itemHomeSupplementsDownloadMark);
            mLoadingView = convertView.findViewById(R.id.itemHomeSupplementsLoadingLayer);
            mItemHomeSupplementsUpdateMark = convertView.findViewById(R.id.itemHomeSupplementsUpdateMark);

            mRoot = convertView;
        }

        public PdfDocumentArchived getArchivedPdfDocument() {
            return mArchivedPdfDocument;
        }

        public void loadThumb(boolean isLargeThumb) {

            // Tagging the root view with this holder lets code that only has the view get back to
            // the holder.
            mRoot.setTag(this);
            // The cover is requested by URL together with the document's update time in
            // milliseconds as a string, and this holder becomes the listener for a later
            // thumbAvailable or thumbError.
            mThumb = ThumbsManager.get().getThumb(data.getPdfDocument()
                                                        .getCoverUrl(isLargeThumb)
                                                        , Long.toString(data.getPdfDocument().getPdfUpdate().getTime()), this);
            Bitmap b = mThumb.getBitmap();
            // A bitmap already on hand hides the loading layer at once; otherwise the layer stays
            // visible until a thumbnail callback arrives.
            final boolean gone = b != null;
            mLoadingView.setVisibility(gone ? View.GONE : View.VISIBLE);
            coverImg.setImageBitmap(b);
        }

        @Override
        public void payLibItemDataLoaded(List<SkuItem> skuItems) {
            // Only the first SKU's price is shown, because the loop breaks after it; if setting
            // that price throws, the label is hidden and the next SKU is tried.
            for(SkuItem i : skuItems) {
                try {
                    if (mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setText(i.getPrice());
                    }
                    break;
                } catch(Throwable ex) {
                    mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Runs on every bind because holders are reused: it resets the document, zip event
         * subscription, zip marks, thumbnail, texts and price request for the new item.
         */
        public void setup(PDFDocumentData data) {
            try {
                this.data = data;
                mArchivedPdfDocument = data.getPdfDocumentArchived();

                mZipDirEventName = this.data.getZipDirEventName();
                // Subscribes this holder to the document's zip events, which arrive in uiEvent and
                // redraw the zip marks.
                EV.register(mZipDirEventName, this);

                ZipDir zip = this.data.getZipDir();
                mZip = zip;
                setupZipState(zip);

                loadThumb(false);
                pdfNameText.setText(this.data.getPdfDocument().getName());

                // The prospekt layout shows a span from release date to end date; every other
                // layout shows only the release date.
                if( itemLayoutId == R.layout.item_home_prospekts ){
                    pdfDateText.setText(MMTextUtils.formatSmallDateForMagazineItem(data.getPdfDocument().getReleaseDateFull(),
                                        data.getPdfDocument().getEndDate()));
                }else{
                    pdfDateText.setText(MMTextUtils.formatDateForSupplementCoverItem(this.data.getPdfDocument().getReleaseDateFull()));
                }


                // The file size is shown only once the zip directory reports READY.
                if( mZip != null && mZip.getStatus() == ZipDir.READY ){
                    pdfSizeText.setText(MMTextUtils.formatSizeToMBForCoverItem(this.data.getPdfDocument().getPdfSize()));
                    pdfSizeText.setVisibility(View.VISIBLE);
                }else{
                    pdfSizeText.setVisibility(View.GONE);
                }

                // Prices are requested only for documents the user has no access to and that offer
                // no free issue; the answer arrives later in payLibItemDataLoaded.
                if (!this.data.getHasDocAccess() && ! this.data.getPdfDocument().hasFreeIssueProduct()) {

                    List<AboProduct> myList = new ArrayList<>();

                    if( data !=  null) {
                        AboProduct available = data.getPdfDocument().getSinglePurchaseProductAvailablePerDoc();
                        if( available != null) {
                            myList.add(available);
                        }
                        // With no single-purchase product there is nothing to price, so the label
                        // is cleared and hidden.
                        if (myList.size() > 0) {
                            PayLib.get().loadItemData(this, AboProduct.getSkus(myList), Settings.get().getLocaleForCountryCode());
                        }  else {
                            mItemHomeSupplementsPdfPriceText.setText("");
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);

                        }
                    }
                }
            } catch(Throwable t) {
                // a failed bind is logged and clears the item
                Log.w("HomeFragmentSupplementAdapter", "Binding supplement item failed", t);
                // Any failure while binding blanks the row, so no content from an earlier document
                // stays on a reused holder.
                mThumb = null;
                coverImg.setImageBitmap(null);
                mLoadingView.setVisibility(View.GONE);
                pdfNameText.setText(null);
                pdfDateText.setText(null);
                pdfSizeText.setVisibility(View.GONE);
                mItemSupplementsMainDownloadLayer.setVisibility(View.INVISIBLE);
                mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the marks for the zip status: a null zip leaves the views unchanged, and a status
         * other than 0 to 3 changes nothing.
         */
        protected void setupZipState(ZipDir zip) {

            if (zip == null) {
                return;
            }
            mZip = zip;
            switch (mZip.getStatus()) {
                // Status 0 hides the download layer and the update mark; the buy mark and price
                // show only when the user has no access and there is no free issue.
                case 0: {

                    mItemSupplementsMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
                    if (data.getHasDocAccess() || data.getPdfDocument().hasFreeIssueProduct() ) {
                        mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                        mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                        if(mItemHomeSupplementsPdfPriceText != null) {
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                        mItemHomeSupplementsBuyMark.setVisibility(View.VISIBLE);
                        if(mItemHomeSupplementsPdfPriceText != null) {
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.VISIBLE);
                        }
                    }

                } break;
                // Statuses 1 and 2 show the download layer with progress and hide every mark.
                case 1:
                case 2: {

                    ZipDownload download = mZip.getDownloadTask();
                    // Without a download task the bar shows 0 of a 1000 maximum; with one, for
                    // example progress 250 of 1000, the bar is a quarter full and the text comes
                    // from getPercent(250, 1000).
                    if(download == null){
                        downloadProgressText.setText(TextUtils.getPercent(0, 1000));
                        mItemHomeSupplementsDownloadProgressBar.setMax(1000);
                        mItemHomeSupplementsDownloadProgressBar.setProgress(0);
                    }else{
                        downloadProgressText.setText(TextUtils.getPercent(download.getProgress(), download.getProgressMax()));
                        mItemHomeSupplementsDownloadProgressBar.setMax(download.getProgressMax());
                        mItemHomeSupplementsDownloadProgressBar.setProgress(download.getProgress());
                    }

                    downloadProgressText.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsDownloadProgressBar.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsDownloadProgressBar.invalidate();

                    mItemSupplementsMainDownloadLayer.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);

                    if(mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                    }
                    mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
                } break;

                // Status 3 may show only the update mark, and only when the archived copy reports
                // an update.
                case 3: {

                    if( mArchivedPdfDocument != null && mArchivedPdfDocument.isUpdated() ){
                        mItemHomeSupplementsUpdateMark.setVisibility(View.VISIBLE);
                    }else{
                        mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
                    }

                    mItemSupplementsMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                    if(mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                    }

                    mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);

                } break;
            }

        }

        @Override
        public boolean thumbAvailable(Thumb thumb) {
            // Callbacks for a thumb requested before this holder was rebound don't match mThumb,
            // so they are refused with false.
            if (thumb != mThumb) {
                return false;
            }

            Bitmap b = mThumb.getBitmap();
            // The cover starts transparent and fades in only when a bitmap arrived; a null bitmap
            // leaves the image empty.
            coverImg.setAlpha(0f);
            coverImg.setImageBitmap(b);
            if (b != null) {
                coverImg.animate().alpha(1.0f);
            }

            mLoadingView.setVisibility(View.GONE);
            return true;
        }

        @Override
        public void thumbError(Thumb paramThumb, int paramInt) {
            if (paramThumb != mThumb) {
                return;
            }
            coverImg.setImageBitmap(null);
            if(mLoadingView != null) {
                // Hiding the loading layer is posted, so the change runs later on the view's
                // message queue.
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mLoadingView != null) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public boolean uiEvent(String paramString, Object paramObject) {
            // Only the event for the bound document's zip directory is handled, and its payload is
            // the new ZipDir.
            if (paramString.equals(mZipDirEventName)) {
                mZip = (ZipDir) paramObject;
                setupZipState(mZip);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onBindViewHolder(HomeFragmentSupplementItem holder, final int position) {
        holder.setup(mItems.get(position));
        // The click handler reads the item at the captured position when the click happens, not at
        // bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PDFDocumentData data = mItems.get(position);
                PdfDocument doc = data.getPdfDocument();

                // With access, a READY zip opens the PDF, or first shows the update prompt when
                // the archived copy is updated and a network is present; a NOT_PRESENT zip starts
                // the download; any other status does nothing.
                if( data.getHasDocAccess() ) {
                    ZipDir d = data.getZipDir();
                    if (d != null && d.getStatus() == ZipDir.READY) {

                        if( mItems.get(position) != null && data.getPdfDocumentArchived() != null && data.getPdfDocumentArchived().isUpdated() && Settings.hasNetwork() ){
                            issueUpdatePopupShow(doc, holder);
                            return;
                        }

                        App.get().getCurrActivity().openPdf(doc, -1, false);
                    } else if (d != null && d.getStatus() == ZipDir.NOT_PRESENT) {
                        App.get().downloadDoc(doc);
                    }
                }else{
                    //Purchase product
                    List<AboProduct> existing = doc.getSinglePurchaseProducts();
                    // A document with its own single-purchase products goes straight to the buy
                    // screen; otherwise the runner is handed c, which looks up the same-day
                    // document, and d, which shows the buy screen for the result.
                    if(existing != null && existing.size() > 0) {
                        ((MainActivity)App.get().getCurrActivity()).showBuyFragment(doc);
                    } else {
                        runner.run( ()-> c(doc), parentDoc -> d(parentDoc));

                    }

                }
            }
            private PdfDocument c(PdfDocument doc){
                return getCurrentParrentDoc(doc);
            }
            private Unit d(PdfDocument doc){
                // When no matching document was found, no buy screen is shown.
                if(doc != null){
                    ((MainActivity)App.get().getCurrActivity()).showBuyFragment(doc);
                }
                return null;
            }
        });
    }

    /**
     * Searches the selected region's group first and then all region groups in order, returning
     * the first document released on the same day as doc, or null if there is none. For example,
     * with no same-day match in the selected region but one in the second region group, that
     * document is returned.
     */
    private PdfDocument getCurrentParrentDoc( PdfDocument doc){
        for (PdfDocument pdf : MMApp.get().getSelectedRegionPdfGroup().getDocuments()) {
            if (DateUtils.isSameDay(pdf.getReleaseDateFull(), doc.getReleaseDateFull())) {
                return pdf;
            }
        }

        List<PdfGroup> groups = MMApp.get().getRegionGroups();
        for (PdfGroup group : groups) {
            for (PdfDocument idoc : group.getDocuments()) {
                if (DateUtils.isSameDay(idoc.getReleaseDateFull(), doc.getReleaseDateFull())) {
                    return idoc;
                }
            }
        }

        return null;
    }

    private void issueUpdatePopupShow(PdfDocument doc, HomeFragmentSupplementItem holder){
        activity.issueUpdatePopupShow(doc , holder);
    }

    @Override
    public HomeFragmentSupplementItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new HomeFragmentSupplementItem(view);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(final int position) {
        // The row id is the id of the row's PDF document.
        return mItems.get(position).getPdfDocument().getId();
    }

    @Override
    public int getItemViewType(int position) {
        return itemLayoutId;
    }

    /**
     * Replaces the list and redraws every row; passing null leaves the adapter with no rows.
     */
    public void setContent(List<PDFDocumentData> list){
        mItems = list;
        notifyDataSetChanged();
    }

    /**
     * Spaces items in a row: every item gets space on its right, and only the item at adapter
     * position 0 gets leftMargin on its left. For example, leftMargin 16 and space 8 give the
     * first item offsets of 16 left and 8 right, and every other item 8 on the right.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int  leftMargin;
        private int space;

        public SpacesItemDecoration( int leftMargin, int space) {
            this.leftMargin = leftMargin;
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
            outRect.right = space;

            {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = leftMargin;
                }
            }
        }
    }
}
