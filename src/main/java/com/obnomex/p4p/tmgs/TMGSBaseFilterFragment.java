package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.obnomex.events.EV;

/**
 * Base of the filter popups opened by TMGSFilterController. The popup edits a copy of the filter
 * it gets in its arguments (mNewFilterBuilder); when it closes it posts its close event with the
 * new filter, or with null when nothing changed. Position and width are set by the controller
 * before the popup is shown.
 */
public abstract class TMGSBaseFilterFragment extends AppCompatDialogFragment {

    protected TMGSFilter mCurrFilter;
    protected TMGSFilter.Builder mNewFilterBuilder;
    protected String mCloseEvent;

    protected int mGravity = Gravity.CENTER;
    protected int mPositionX = 0;
    protected int mPositionY = 0;
    protected int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());

        Bundle args = getArguments();
        if (args != null) {
            mCurrFilter = args.getParcelable(TMGSFilterController.ARG_FILTER_OBJ);
            mCloseEvent = args.getString(TMGSFilterController.ARG_FILTER_POPUP_CLOSE_EVENT);
        }
        if (mCurrFilter == null)
            mCurrFilter = new TMGSFilter.Builder().build();

        mNewFilterBuilder = mCurrFilter.modify();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = (dialog != null) ? dialog.getWindow() : null;
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = mGravity;
            lp.x = mPositionX;
            lp.y = mPositionY;
            lp.width = mWidth;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCloseEvent != null && mNewFilterBuilder != null)
            EV.post(mCloseEvent, mNewFilterBuilder.didChange() ? mNewFilterBuilder.build() : null);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * x is already relative to the window frame of the anchor.
     */
    public void setPositionX(int x, View anchor) {
        mPositionX = x;
    }

    /**
     * y is a screen coordinate; the popup window is placed below the top of the anchor's visible
     * window frame (the status bar), so that part is taken off.
     */
    public void setPositionY(int y, View anchor) {
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        mPositionY = y - frame.top;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
