/*
 * Loads a JSON index of page thumbnails, where each entry names an image file, a page number and a
 * title, and keeps the items sorted by page. Thumbnail bitmaps are decoded on demand and scaled
 * down so each fits a byte budget. They can be loaded on a background AsyncTask that reports back
 * through PdfIndexThumbListener. Every load moves its item to the front of a shared recently-used
 * list, and once that list grows past twenty items the least recently used one is dropped and its
 * bitmap recycled.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfIndex {

    private static final int MAX_LOADED_BITMAP_COUNT = 20;

    private static final String TAG = PdfIndex.class.getSimpleName();

    private File mDir;
    private int mMaxBytesPerThumbnailBitmap;
    private ArrayList<PdfIndex.PdfIndexItem> mItems = new ArrayList<PdfIndex.PdfIndexItem>();

    /**
     * Most recently used first; after each update it holds at most MAX_LOADED_BITMAP_COUNT items.
     */
    private LinkedList<PdfIndex.PdfIndexItem> mUsedPiiList =
            new LinkedList<PdfIndex.PdfIndexItem>();

    public interface PdfIndexThumbListener {
        public boolean onIndexThumbAvailable(PdfIndex.PdfIndexItem item);
    }

    public class PdfIndexItem {
        protected int mPageIdx;
        protected File mFile;
        protected String mTitle;
        protected Bitmap mBitmap;

        /**
         * A missing "img", "page" or "title" throws JSONException, which makes create return null.
         * The image path is relative to the index file's directory.
         */
        protected PdfIndexItem(JSONObject jsonObject) throws JSONException {
            String file = jsonObject.getString("img");
            this.mPageIdx = jsonObject.getInt("page");
            this.mTitle = jsonObject.getString("title");
            this.mFile = new File(PdfIndex.this.mDir, file);
        }

        /**
         * Recycles the pixel memory and clears the reference, so hasLoadedBitmap and getBitmap
         * report the item as unloaded.
         */
        public void freeBitmap() {
            if (this.mBitmap != null) {
                this.mBitmap.recycle();
            }
            this.mBitmap = null;

        }

        public int getPageIdx() {
            return this.mPageIdx;
        }

        public String getTitle() {
            return this.mTitle;
        }

        public boolean hasLoadedBitmap() {
            return this.mBitmap != null && !this.mBitmap.isRecycled();
        }

        /**
         * Registers use before decoding, which may evict another item's bitmap. The bitmap is
         * returned, not stored; ThumbLoadTask stores it in mBitmap. Returns null if the file can't
         * be opened or decoded.
         */
        public synchronized Bitmap loadBitmap() {
            PdfIndex.this.updateBookmarkBitmapUse(this);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(this.mFile);
                Bitmap src = BitmapFactory.decodeStream(fis);
                // Assumes 4 bytes per pixel, so a 1000x500 image counts as 2,000,000 bytes.
                int raw = src.getWidth() * src.getHeight() * 4;
                if (raw > PdfIndex.this.mMaxBytesPerThumbnailBitmap) {
                    Point max = PdfIndex.getMaxBitmapSize(src.getWidth(), src.getHeight(), 4, PdfIndex.this.mMaxBytesPerThumbnailBitmap);
                    Bitmap scaled = Bitmap.createScaledBitmap(src, max.x, max.y, false);
                    // Recycled once the scaled copy exists, so only the smaller bitmap stays in
                    // memory.
                    src.recycle();
                    src = scaled;
                }

                Bitmap th = src;
                return th;
            } catch (Throwable t) {
                // do nothing
            } finally {
                // If the stream never opened, fis is still null and the close attempt throws; that
                // is swallowed like any other close error.
                try {
                    fis.close();
                } catch (Throwable t) {
                    // do nothing
                }
            }

            return null;
        }

        /**
         * Decodes off the main thread and stores the result in mBitmap. onPostExecute then calls
         * the listener on the main thread, after which getBitmap() returns the loaded bitmap, or
         * null if loading failed.
         */
        class ThumbLoadTask extends AsyncTask<Void, Void, Void> {

            private PdfIndexThumbListener listener;

            public ThumbLoadTask(PdfIndexThumbListener listener) {
                this.listener = listener;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return this.loadBitmapInBackground(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                this.notifyListener(aVoid);
            }

            protected void notifyListener(Void result) {
                this.listener.onIndexThumbAvailable(PdfIndexItem.this);
            }

            protected Void loadBitmapInBackground(Void... params) {
                mBitmap = loadBitmap();
                return null;
            }
        }

        public Bitmap getBitmap() {
            return this.mBitmap;
        }

        /**
         * With no bitmap loaded and a non-null listener, starts a background load and returns null
         * at once; the bitmap arrives through the listener callback. With a null listener it
         * returns the current, possibly null, bitmap.
         */
        public Bitmap getBitmap(PdfIndexThumbListener listener) {
            if (this.mBitmap == null && listener != null) {
                ThumbLoadTask t = new ThumbLoadTask(listener);
                t.execute((Void) null);
                return null;
            } else {
                return this.mBitmap;
            }
        }
    }


    protected PdfIndex(File indexFile, int maxBytesPerThumbnailBitmap) throws JSONException {
        this.mDir = indexFile.getParentFile();
        this.mMaxBytesPerThumbnailBitmap = maxBytesPerThumbnailBitmap;
        String str = TextUtils.loadTextFile(indexFile);
        JSONArray jsonArray = new JSONArray(str);

        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            this.mItems.add(new PdfIndex.PdfIndexItem(jsonObject));
        }

        // Sorted by page index, so getItems returns pages in ascending order whatever the JSON
        // order was.
        Collections.sort(this.mItems, this.PAGE_IDX_COMPARATOR);
    }

    /**
     * Returns null when the index file is absent or any read or parse error occurs.
     */
    public static PdfIndex create(File indexFile, int maxBytesPerThumbnailBitmap) {
        if (!indexFile.exists()) return null;

        try {
            return new PdfIndex(indexFile, maxBytesPerThumbnailBitmap);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Finds the size with the same aspect ratio whose width*height*bytesPerPixel equals
     * maxBytesPerBitmap: x = sqrt(width*max/(bytesPerPixel*height)) and y = height*x/width. For
     * 1000x500 at 4 bytes with max 500000: sqrt(5e8/2000) = 500, y = 250, and 500*250*4 = 500000.
     * Rounding can leave the result a few bytes away from the budget.
     */
    protected static Point getMaxBitmapSize(double width, double height, int bytesPerPixel, int maxBytesPerBitmap) {
        double fnxa = (double) maxBytesPerBitmap;
        double fnxb = width * fnxa;
        double fnxc = bytesPerPixel * height;
        double fnx = Math.sqrt(fnxb / fnxc);
        int x = (int) Math.round(fnx);
        int y = (int) Math.round(height * fnx / width);
        return new Point(x, y);
    }

    /**
     * Frees bitmaps only for items in the used list, and the entries stay in the list, so a later
     * load moves them to the front again.
     */
    protected synchronized void freeAllBitmaps() {
        Iterator<PdfIndex.PdfIndexItem> iterator = this.mUsedPiiList.iterator();

        while (iterator.hasNext()) {
            PdfIndex.PdfIndexItem pdfPageBookmark = iterator.next();
            pdfPageBookmark.freeBitmap();
        }

    }

    public List<PdfIndexItem> getItems() {
        return mItems;
    }

    /**
     * Orders items by ascending page index.
     */
    public final Comparator<PdfIndex.PdfIndexItem> PAGE_IDX_COMPARATOR = new Comparator<PdfIndex.PdfIndexItem>() {
        public int comparePageIdx(PdfIndex.PdfIndexItem item1, PdfIndex.PdfIndexItem item2) {
            return item1.mPageIdx - item2.mPageIdx;
        }

        @Override
        public int compare(PdfIndex.PdfIndexItem item1, PdfIndex.PdfIndexItem item2) {
            return this.comparePageIdx(item1, item2);
        }
    };

    /**
     * Moves the item to the front. Eviction happens only when the item was new to the list,
     * because moving an existing item keeps the size unchanged. With 20 items already listed,
     * loading a 21st removes and frees the last one.
     */
    protected synchronized void updateBookmarkBitmapUse(PdfIndex.PdfIndexItem pageItem) {
        boolean wasInList = this.mUsedPiiList.remove(pageItem);
        this.mUsedPiiList.addFirst(pageItem);
        if (!wasInList && this.mUsedPiiList.size() > MAX_LOADED_BITMAP_COUNT) {
            PdfIndex.PdfIndexItem item = this.mUsedPiiList.removeLast();
            item.freeBitmap();
        }

    }

}
