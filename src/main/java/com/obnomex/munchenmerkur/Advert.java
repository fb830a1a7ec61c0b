/*
 * Holds one advert's link and image and shows that image in an ImageView once it is ready. The
 * four-argument constructor asks ThumbsManager for the image with this object as listener;
 * thumbAvailable stores the bitmap and, if a view is still attached, sets it on the UI thread with
 * a fade-in. thumbError requests the image again after two seconds until its attempts run out. The
 * no-argument constructor instead decodes a bundled drawable chosen by device type and
 * orientation. loadImageToView tags the view with this advert so that a late callback paints only
 * a view still showing it.
 */
package com.obnomex.munchenmerkur;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.util.gui.UITask;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.lang.ref.WeakReference;

public class Advert implements ThumbListener {

    private String mUrl;
    private String mImageUrl;
    private String mModified;
    private Bitmap mBitmap;
    private int mPdfGroupId;
    private WeakReference<ImageView> mImageViewRef;
    private Thumb mThumb;
    /**
     * Decremented before the check, so starting at 3 the first two failures schedule a retry (2,
     * then 1 left) and the third stops (0).
     */
    private int mLoadBitmapTrialsLeft = 3;

    public Advert() {
        Resources res;
        int resId;
        if(MMApp.get().isTablet()) {
            res = MMApp.get().getResources();
            resId = MMApp.get().isPortrait() ? R.drawable.test_ad_tablet_pm : R.drawable.test_ad_tablet_ls;
        }
        else {
            res = MMApp.get().getResources();
            resId = R.drawable.test_ad_smartphone;
        }

        mBitmap = BitmapFactory.decodeResource(res, resId);
        mUrl = "http://google.de";
    }

    public Advert(String url, String imageUrl, String modified, int pdfGroupId) {
        mUrl = url;
        mImageUrl = imageUrl;
        mModified = modified;
        mThumb = ThumbsManager.get().getThumb(imageUrl, modified, this);
        // Takes whatever the thumb holds now; thumbAvailable replaces it when the image arrives.
        mBitmap = mThumb.getBitmap();
        mPdfGroupId = pdfGroupId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean thumbAvailable(Thumb t) {
        // Only the thumb last requested by this advert is accepted; true tells the caller it
        // belonged here.
        if(mThumb == t) {
            mBitmap = t.getBitmap();
            final ImageView iv = mImageViewRef == null ? null : mImageViewRef.get();
            if(iv != null) {
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view may show another advert by now, so it is painted only
                        // while its tag is still this advert.
                        if(iv.getTag() != Advert.this)
                            return;
                        iv.setImageBitmap(mBitmap);
                        iv.animate().alpha(1);
                    }
                });
            }
            return true;
        }

        return false;
    }

    @Override
    public void thumbError(Thumb t, int how) {
        try {
            mLoadBitmapTrialsLeft--;
            if(mLoadBitmapTrialsLeft > 0) {
                // Failures are swallowed, for example when no current activity is available to run
                // the delayed retry.
                MMApp.get().getCurrActivity().runOnUIThreadDelayed(new UITask() {
                    @Override
                    protected void doTask() {
                        try{
                            mThumb = ThumbsManager.get().getThumb(mImageUrl, mModified, Advert.this);
                        } catch(Throwable tw) {}
                    }
                }, 2000);
            }
        } catch(Throwable tw) {}
    }

    public void loadImageToView(ImageView imgView) {
        imgView.setTag(this);

        // An empty view is made transparent so it can fade in; a view already showing an image
        // keeps its alpha.
        if(imgView.getDrawable() == null)
            imgView.setAlpha(0f);
        mImageViewRef = new WeakReference<>(imgView);

        if(mBitmap != null) {
            imgView.setImageBitmap(mBitmap);
            imgView.animate().alpha(1);
        }
    }
}
