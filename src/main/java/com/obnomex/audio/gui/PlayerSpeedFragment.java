/*
 * Shows a playback-speed picker whose seek bar positions are indexes into
 * AudioPlayer.getSupportedSpeed. When the user lifts the thumb, the speed at that index is applied
 * directly to the service's player. Between onResume and onPause a controller callback is
 * registered, so each playback state change moves the bar to the index of the current speed.
 * Without a controller or playback state, the bar is disabled and parked on the default speed
 * index. Resume dismisses the dialog when the service has no player.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class PlayerSpeedFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener, OnSeekChangeListener, AudioActivityCompat.AudioActivityCompatListener {

    public static final String PLAYER_SPEED_TAG = "playerSpeedDialog";

    private View mRootView;
    private View mCloseButton;
    private IndicatorSeekBar mSpeedSeekBar;

    protected BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Reads the controller from the activity again on each change rather than keeping a reference
     * to it.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateSpeed(MediaControllerCompat.getMediaController(getActivity()));
        }
    };

    /**
     * Syncs the seek bar from the controller; it is called from the playback callback,
     * onHiddenChanged and onMediaControllerCreated.
     */
    private void updateSpeed(MediaControllerCompat controller) {
        if (controller == null || controller.getPlaybackState() == null) {
            mSpeedSeekBar.setEnabled(false);
            mSpeedSeekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));
            return;
        }

        mSpeedSeekBar.setEnabled(true);

        float speed = controller.getPlaybackState().getPlaybackSpeed();
        float[] speedArr = AudioPlayer.getSupportedSpeed(getContext());
        // Uses exact float equality, so a speed not in the array leaves the progress where it was;
        // if an entry repeats, the last match wins. Example: speed 1.5 with {1.0, 1.25, 1.5} gives
        // progress 2.
        for (int i = 0; i < speedArr.length; i++) {
            if (speedArr[i] == speed)
                mSpeedSeekBar.setProgress(i);
        }
    }

    /**
     * Returning false leaves the back key to the dialog's default handling; subclasses can
     * override this.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        final boolean showFromBottom = getResources()
                .getBoolean(R.bool.p4p_audio_playerSpeed_showFromBottom);
        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        // The sheet opens fully expanded and skips the collapsed state; unlike hideable sheets set
        // to false, it can still be swiped down.
        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    final BottomSheetDialog d = (BottomSheetDialog) dialog;
                    FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mBottomSheetBehavior.setSkipCollapsed(true);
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_player_speed, container, false);
        mCloseButton = mRootView.findViewById(R.id.p4p_audio_playerSpeed_CloseButton);
        mCloseButton.setOnClickListener(this);
        mSpeedSeekBar = mRootView.findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        mSpeedSeekBar.setOnSeekChangeListener(this);
        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes when the fragment becomes visible again, since the callback may not have fired
        // while it was hidden.
        if (!hidden)
            updateSpeed(MediaControllerCompat.getMediaController(getActivity()));
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        // Syncs as soon as a controller exists, covering a dialog opened before the session
        // connected.
        updateSpeed(controller);
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public void onPause() {
        super.onPause();
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is dismissed when there is no player; the callback is still registered if an
        // activity exists, and onPause unregisters it.
        if (BaseMediaBrowserService.getPlayer() == null)
            dismiss();
        if (getActivity() != null)
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
    }

    @Override
    public void onSeeking(SeekParams seekParams) {
        // ignored
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
        // ignored
    }

    /**
     * Only the final position is applied, so dragging through the bar does not change the rate
     * step by step.
     */
    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
        // Progress is used as the array index, so the bar's range must run from 0 to the array
        // length minus one; the player is used without a null check.
        BaseMediaBrowserService.getPlayer().setPlaybackRate(AudioPlayer.getSupportedSpeed(getContext())[seekBar.getProgress()]);
    }

}
