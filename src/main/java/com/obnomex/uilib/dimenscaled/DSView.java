/*
 * A plain View that rescales its own dimensions from a reference device size through the
 * DimenScaler built in each constructor. Padding is scaled once at construction, the width and
 * height measure specs and the margins are scaled on every measure pass, and a configuration
 * change hands the scaler the current display metrics and orientation.
 */
package com.obnomex.uilib.dimenscaled;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obnomex.util.DimenScaler;

public class DSView
        extends View
{
    /**
     * The Context-only constructor passes no attrs, so its scaler gets zero flags and leaves every
     * value unchanged; the other constructors read the dsScaleBy flags from XML.
     */
    protected  DimenScaler mDS;


    public DSView(Context context)
    {
        super(context);

        mDS = DimenScaler.create(context, this);
        // Scales whatever padding the view holds at this point, so it must run only once per view
        // or the scale would compound.
        mDS.setupPaddingScaled(this);
    }


    public DSView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }


    public DSView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DSView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reads from the resources rather than newConfig, so the next measure pass picks the
        // portrait or landscape reference size for the new orientation.
        mDS.updateConfiguration(getContext().getResources().getDisplayMetrics(),
                                getContext().getResources().getConfiguration());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only fixed layout sizes are rescaled; MATCH_PARENT and WRAP_CONTENT specs come back as
        // given.
        widthMeasureSpec = mDS.setupWidthMeasureSpec(this, widthMeasureSpec);
        heightMeasureSpec = mDS.setupHeightMeasureSpec(this, heightMeasureSpec);
        mDS.setupLayoutParams(this);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
