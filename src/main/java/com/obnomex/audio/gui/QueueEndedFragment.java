/*
 * Dialog fragment shown when the player queue ends, offering to pause playback or to continue with
 * a given article. A boolean resource decides whether it appears as a fully expanded bottom sheet
 * or as a plain dialog. Its arguments drive it: BUNDLE_PREVIOUS_ITEM picks the info text and
 * BUNDLE_ARTICLE_ID_KEY names the article to play. Either button acts through the activity's
 * MediaControllerCompat and then dismisses the dialog.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.R;

public class QueueEndedFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener {
    public static final String PLAYER_QUEUE_ENDED_TAG = "playerQueueEndedDialog";

    /**
     * Boolean argument; true selects the previous-item text, while false or absent selects the
     * next-item text.
     */
    public static final String BUNDLE_PREVIOUS_ITEM = "bundlePreviousItem";
    /**
     * String argument holding the media id that the continue button plays.
     */
    public static final String BUNDLE_ARTICLE_ID_KEY = "bundlePlayerMobileDataUsageArticleId";

    private View mRootView;
    private View mCancelButton;
    private View mContinueButton;
    private TextView mInfoTextView;

    /**
     * Returning false leaves the back key to the dialog's default handling; a subclass can return
     * true to consume it.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelButton) {
            // Cancel pauses playback; with no controller nothing is paused, but the dialog still
            // closes.
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                mediaController.getTransportControls().pause();
            }
        } else if (v == mContinueButton) {
            if (getArguments() != null) {
                String articleId = getArguments().getString(BUNDLE_ARTICLE_ID_KEY);
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                if (mediaController != null && articleId != null) {
                    // Passes the whole arguments bundle as extras to playFromMediaId. Missing
                    // arguments, id or controller skip playback without stopping the dismiss.
                    mediaController.getTransportControls().playFromMediaId(articleId, getArguments());
                }
            }
        } else {
            // Clicks from any other view leave the dialog open.
            return;
        }
        dismiss();
    }

    /**
     * Set only once a bottom sheet is shown; it stays null for the plain dialog.
     */
    protected BottomSheetBehavior mBottomSheetBehavior;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean useBottomSheet = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);
        // use bottom sheet or normal dialog depending on the configured resource
        Dialog dialog;
        if (useBottomSheet) {
            // Built with this fragment's theme.
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        if (useBottomSheet) {
            // expand the bottom sheet fully once it is shown
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                    // get the bottom sheet view
                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(
                            com.google.android.material.R.id.design_bottom_sheet);
                    // init the behavior of the bottom sheet
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // Opening expanded, skipping the collapsed state and refusing to hide leaves
                    // the sheet either fully open or dismissed, so it cannot be dragged down out
                    // of view.
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mBottomSheetBehavior.setSkipCollapsed(true);
                    mBottomSheetBehavior.setHideable(false);
                }
            });
        }

        // The listener receives both key down and key up events. For back, both return
        // handleBackPressed, so a true result consumes the whole press.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return handleBackPressed();
                } else {
                    return false;
                }
            }
        });


        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_queue_ended, container, false);

        mCancelButton = mRootView.findViewById(R.id.p4p_audio_queueEnded_CancelButton);
        mCancelButton.setOnClickListener(this);

        mContinueButton = mRootView.findViewById(R.id.p4p_audio_queueEnded_ContinueButton);
        mContinueButton.setOnClickListener(this);

        // Its text is set in onResume from the arguments, not here.
        mInfoTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_queueEnded_infoTextView);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Missing arguments fall back to the next-item text.
        if (getArguments() != null && getArguments().getBoolean(BUNDLE_PREVIOUS_ITEM, false)) {
            mInfoTextView.setText(R.string.p4p_audio_queue_ended_info_previous);
        } else {
            mInfoTextView.setText(R.string.p4p_audio_queue_ended_info_next);
        }
    }
}
