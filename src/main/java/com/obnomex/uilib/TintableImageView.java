/*
 * An ImageView whose color filter follows a ColorStateList read from an XML attribute, recomputed
 * each time the view's drawable state changes.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.p4plib.R;

public class TintableImageView extends AppCompatImageView {

    /**
     * Null when the attribute is absent or the one-argument constructor was used.
     */
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);

        tint = a.getColorStateList(R.styleable.TintableImageView_tintColorStateList);

        a.recycle();
    }

    private void updateTintColor(){
        // Falls back to transparent when the list has no color for the current state.
        setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT));
    }

    @Override
    protected void drawableStateChanged(){
        super.drawableStateChanged();

        // Only stateful lists are applied, and only here, so a list that is not stateful never
        // sets a filter.
        if ((tint != null) && tint.isStateful()) {
            updateTintColor();
        }
    }

}
