/*
 * Lets code override the measure specs a RelativeLayout receives. A nonzero stored width replaces
 * the incoming width spec unless the parent already demands an EXACTLY width. A nonzero stored
 * height always replaces the height spec.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class StrictBoundsRelativeLayout extends RelativeLayout {
    /**
     * Zero means no override; any other value goes to RelativeLayout.onMeasure as a complete
     * measure spec, so it must encode mode and size the way View.MeasureSpec.makeMeasureSpec does.
     */
    protected int mStrictWidth = 0;
    protected int mStrictHeight = 0;

    public StrictBoundsRelativeLayout(Context context){
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int strictWidthSpec = (mStrictWidth != 0 && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY)
                ? mStrictWidth : widthMeasureSpec;
        int strictHeightSpec = (mStrictHeight != 0)
                ? mStrictHeight : heightMeasureSpec;

        super.onMeasure(strictWidthSpec, strictHeightSpec);
    }

    /**
     * Takes effect at the next measure pass, since neither setter calls requestLayout.
     */
    public void setStrictHeight(int height){
        mStrictHeight = height;
    }

    public void setStrictWidth(int width){
        mStrictWidth = width;
    }
}
