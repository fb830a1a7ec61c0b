/*
 * Shows a dialog asking the user to confirm playback over mobile data. It is a bottom sheet when a
 * resource flag says so, and a plain dialog otherwise. Continue asks the activity's media
 * controller to play the article id stored in the arguments, passing the whole arguments bundle as
 * extras, and then dismisses. Cancel only dismisses. Each resume records the hint as shown, and
 * each pause stores the checkbox choice, where a checked box turns the hint off.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.R;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;

public class MobileDataUsageFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener {

    public static final String PLAYER_MOBILE_DATA_USAGE_TAG = "playerMobileDataUsageDialog";
    public static final String BUNDLE_ARTICLE_ID_KEY = "bundlePlayerMobileDataUsageArticleId";

    private View mRootView;
    private View mCancelButton;
    private View mContinueButton;
    private AppCompatCheckBox mShowHintCheckbox;

    private MobileDataUsageManager mMobileDataUsageManager;

    protected BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Returning false tells the key listener in onCreateDialog that back was not consumed, so the
     * dialog's own back handling still runs; subclasses can override this to intercept it.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The empty cancel branch falls through to dismiss(); clicks from any other view return
        // early and leave the dialog open.
        if (v == mCancelButton) {
        } else if (v == mContinueButton) {
            if (getArguments() != null) {
                String articleId = getArguments().getString(BUNDLE_ARTICLE_ID_KEY);
                MediaControllerCompat mController = MediaControllerCompat.getMediaController(getActivity());
                // With no controller attached or no id in the arguments, playback is skipped but
                // the dialog is still dismissed.
                if (mController != null && articleId != null) {
                    mController.getTransportControls().playFromMediaId(articleId, getArguments());
                }
            }
        } else {
            return;
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMobileDataUsageManager = new MobileDataUsageManager(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        final boolean showFromBottom = getResources()
                .getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);
        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        // Once shown, the sheet opens fully expanded, skips the half-collapsed stop on drag, and
        // cannot be swiped away.
        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    final BottomSheetDialog d = (BottomSheetDialog) dialog;
                    FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mBottomSheetBehavior.setSkipCollapsed(true);
                    mBottomSheetBehavior.setHideable(false);
                }
            });
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return handleBackPressed();
                }
                return false;
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mobile_data_usage, container, false);
        mCancelButton = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_CancelButton);
        mCancelButton.setOnClickListener(this);
        mContinueButton = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton);
        mContinueButton.setOnClickListener(this);
        mShowHintCheckbox = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox);
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause and needs onCreateView to have set the checkbox; checked is
        // stored as "hint disabled", so the stored flag is the inverse of the box.
        mMobileDataUsageManager.setMobileDataUsageHintEnabled(!mShowHintCheckbox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the hint as shown each time the dialog comes to the foreground, not only the first
        // time.
        mMobileDataUsageManager.setMobileDataUsageHintShown();
    }

}
