/*
 * Scales the shown picture by one factor on both axes so that its width equals the view's measured
 * width, keeping its aspect ratio and anchoring it at the top-left. The factor is worked out and
 * installed as a MATRIX scale type whenever a bitmap or drawable is set, and again on every layout
 * pass. Before the first measure pass the measured width is 0, so a picture set that early is
 * drawn at scale 0 until onLayout runs.
 */
package com.obnomex.uilib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends android.widget.ImageView {

    /**
     * Last scale matrix built; each recompute replaces it with a new instance rather than editing
     * it.
     */
    private Matrix mMatrix;

    public FitFolderImageView(Context context) {
        super(context);
    }

    public FitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Drawable b=getDrawable();
        if (b != null) {
            int bW = b.getIntrinsicWidth();
            int mW = getMeasuredWidth();
            // Example: a view measured 300 wide and a drawable 150 wide give a scale of 2.0, so a
            // 150x100 image is drawn at 300x200.
            float scale = (float) mW/(float) bW;
            mMatrix = new Matrix();
            mMatrix.setScale(scale, scale);
            setImageMatrix(mMatrix);
            setScaleType(ImageView.ScaleType.MATRIX);
        }
        // The matrix and scale type are set before the superclass lays out, so the layout pass
        // already uses the new scale.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the image and leaves the old matrix and scale type as they were.
        if (bm == null) {
            super.setImageBitmap(bm);
            return;
        }
        int bW = bm.getWidth();
        int mW = getMeasuredWidth();
        float scale = (float) mW/(float) bW;
        mMatrix = new Matrix();
        mMatrix.setScale(scale, scale);
        setImageMatrix(mMatrix);
        setScaleType(ImageView.ScaleType.MATRIX);
        // The matrix is set before the bitmap is handed on, so the new bitmap is never drawn with
        // the previous picture's scale.
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(drawable);
            return;
        }
        // Uses the drawable's intrinsic width, the same measure onLayout uses, so both paths give
        // the same factor.
        int bW = drawable.getIntrinsicWidth();
        int mW = getMeasuredWidth();
        float scale = (float) mW/(float) bW;
        mMatrix = new Matrix();
        mMatrix.setScale(scale, scale);
        setImageMatrix(mMatrix);
        setScaleType(ImageView.ScaleType.MATRIX);
        super.setImageDrawable(drawable);
    }

}
