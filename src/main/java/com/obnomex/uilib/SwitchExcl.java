/*
 * Keeps at most one view of a group activated, like a radio group built on setActivated. The
 * object becomes each view's click listener. A click activates the clicked view unless the
 * optional Callback vetoes it, and setSelection changes the choice from code.
 */
package com.obnomex.uilib;

import android.view.View;

public class SwitchExcl implements View.OnClickListener {
    protected View[] mOptionViews;
    protected Callback mListener;
    protected boolean mCallbackEveryClick = false;

    public static final int NONE = -1;

    /**
     * A startIndex outside the array, such as NONE, leaves every view inactive; a null view throws
     * IllegalArgumentException.
     */
    public SwitchExcl(int startIndex, View... optionViews){
        mOptionViews = new View[optionViews.length];
        for(int i1 = 0; i1 < optionViews.length; i1++){
            mOptionViews[i1] = optionViews[i1];
            if(optionViews[i1] == null){
                throw new IllegalArgumentException("SwitchExcl: optionView[" + i1 + "] is NULL!");
            }
            optionViews[i1].setOnClickListener(this);
            mOptionViews[i1].setActivated(i1 == startIndex);
        }
    }

    /**
     * @return index of selected view; -1 if none is active
     */
    public int getSelection(){
        // The lowest activated index wins.
        for(int i1 = 0; i1 < mOptionViews.length; i1++){
            if(mOptionViews[i1].isActivated())
                return i1;
        }

        return NONE;
    }

    @Override
    public void onClick(View v) {
        // iNewVal stays NONE if v is not in the group, and the loop below then deactivates every
        // view.
        int iNewVal = NONE;
        int iOldVal = NONE;
        for(int i1 = 0; i1 < mOptionViews.length; i1++){
            if(mOptionViews[i1] == v)
                iNewVal = i1;
            if(mOptionViews[i1].isActivated())
                iOldVal = i1;
        }

        try {
            // The listener is asked only on a change unless every-click mode is set; returning
            // false leaves activation untouched.
            if (mListener != null && (iNewVal != iOldVal || mCallbackEveryClick))
                if(!mListener.onSwitchExclOptionSelected(SwitchExcl.this, iNewVal, iOldVal))
                    return;

            for(int i1 = 0; i1 < mOptionViews.length; i1++){
                mOptionViews[i1].setActivated(i1 == iNewVal);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    // the return value allows restricting the change
    public interface Callback{
        boolean onSwitchExclOptionSelected(SwitchExcl sender, int newIndex, int oldIndex);
    }

    public void setListener(Callback listener){
        mListener = listener;
    }

    /**
     * calls the listener on every click, even if there is no index change
     * @param callbackEveryClick default=false
     */
    public void setCallbackEveryClick(boolean callbackEveryClick){
        mCallbackEveryClick = callbackEveryClick;
    }

    /**
     * Unlike onClick, ignores the listener's return value and calls it even when the selection is
     * unchanged; an out-of-range index deactivates all views.
     */
    public void setSelection(int newSelection, boolean callListener){
        int iOldVal = getSelection();

        for(int i1 = 0; i1 < mOptionViews.length; i1++){
            mOptionViews[i1].setActivated(i1 == newSelection);
        }

        if(callListener){
            if(mListener != null)
                mListener.onSwitchExclOptionSelected(SwitchExcl.this, newSelection, iOldVal);
        }
    }
}
