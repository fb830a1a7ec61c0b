/*
 * Compact player bar that mirrors the media session's state and metadata and sends transport
 * commands when clicked. The inner MediaControllerCompat.Callback drives what is shown: playback
 * state sets the progress bar, the play/pause toggle and the error view, and metadata sets the
 * title, the ressort and whether the bar is visible at all. The callback is registered through
 * AudioActivityCompat in onResume, removed in onPause, and seeded with current values in
 * onMediaControllerCreated. Subclasses decide what opening the full player or the playlist does,
 * and queue-ended events show a QueueEndedFragment dialog.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.Utils;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

public abstract class MiniPlayerFragment extends Fragment
        implements View.OnClickListener,
                    AudioActivityCompat.AudioActivityCompatListener,
                    EvReceiver {

    /**
     * All views are looked up in onCreateView; the callback and the click handling assume that has
     * run.
     */
    private View mRootView;
    private ProgressBar mPlaybackProgressBar;
    private View mCloseButton;
    private View mOpenButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private View mPlaylistButton;
    private View mErrorView;
    private View mTextView;
    private TextView mRessortTextView;
    private TextView mTitleTextView;


    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null && state.getExtras() != null) {
                long position = state.getExtras().getLong("playbackPosition", 0);
                // Duration defaults to 1000 so a missing extra still gives a usable divisor.
                long duration = state.getExtras().getLong("playbackDuration", 1000);
                
                // Scales position to the bar's maximum, multiplying before dividing to keep
                // integer precision: position 30 000, duration 120 000 and max 100 give 25.
                long percent = position * mPlaybackProgressBar.getMax() / duration;
                mPlaybackProgressBar.setProgress((int) percent);
            } else {
                // Without extras the bar is reset to 0 only when the state reports a positive
                // position; otherwise progress is left as it was.
                if (state != null && state.getPosition() > 0) {
                    mPlaybackProgressBar.setProgress(0);
                }
            }

            // An error shows the error view with the play button; playing shows pause and returns
            // early; every other state, null included, falls through to show play.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {
                showErrorView();
            } else {
                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    hideErrorView();

                    mPlayButton.setVisibility(View.INVISIBLE);
                    mPauseButton.setVisibility(View.VISIBLE);
                    return;
                } else {
                    hideErrorView();
                }
            }

            // Reached for every state that is not playing.
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // No metadata hides the whole bar, so the mini player appears only while an item is
            // loaded.
            if (metadata == null || metadata.getDescription() == null) {
                mRootView.setVisibility(View.GONE);

                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);

                mRessortTextView.setText(null);
                mRessortTextView.setVisibility(View.GONE);
            } else {
                mRootView.setVisibility(View.VISIBLE);

                CharSequence title = metadata.getDescription().getTitle();
                if (title == null || title.length() == 0) {
                    // Falls back to the display-title key when the description title is missing or
                    // empty.
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }
                if (title == null || title.length() == 0) {
                    mTitleTextView.setText(null);
                    mTitleTextView.setVisibility(View.GONE);
                } else {
                    // The title is parsed as HTML, so markup renders as styled text instead of raw
                    // tags.
                    mTitleTextView.setText(Html.fromHtml(title.toString()));
                    mTitleTextView.setVisibility(View.VISIBLE);
                }

                // The ressort comes from a custom metadata key; when it is empty or missing, its
                // line is hidden.
                CharSequence ressort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                if (ressort == null || ressort.length() == 0) {
                    mRessortTextView.setText(null);
                    mRessortTextView.setVisibility(View.GONE);
                } else {
                    mRessortTextView.setText(ressort);
                    mRessortTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void showErrorView() {
        // Greys the play button with a theme colour while the error shows; hideErrorView removes
        // the filter.
        mPlayButton.setColorFilter(Utils.getAttrColor(getContext(), R.attr.color_p4pAudio_miniPlayer_disabled));

        mErrorView.setVisibility(View.VISIBLE);
        // The error layout takes the place of the texts and the open button; INVISIBLE keeps their
        // space in the layout.
        mTextView.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);
    }

    private void hideErrorView() {
        mPlayButton.setColorFilter(null);

        mErrorView.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mOpenButton.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);

        mPlaybackProgressBar = mRootView.findViewById(R.id.p4p_audio_progressBar);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mOpenButton = mRootView.findViewById(R.id.p4p_audio_openButton);
        mOpenButton.setOnClickListener(this);

        mPlayButton = mRootView.findViewById(R.id.p4p_audio_playButton);
        mPlayButton.setOnClickListener(this);

        mPauseButton = mRootView.findViewById(R.id.p4p_audio_pauseButton);
        mPauseButton.setOnClickListener(this);

        mPlaylistButton = mRootView.findViewById(R.id.p4p_audio_playlistButton);
        mPlaylistButton.setOnClickListener(this);

        mErrorView = mRootView.findViewById(R.id.p4p_audio_errorLayout);
        mTextView = mRootView.findViewById(R.id.p4p_audio_textsLayout);
        mRessortTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_ressortTextView);
        mTitleTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_titleTextView);

        // The bar stays hidden until metadata arrives.
        mRootView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity; stop, pause and play go through the transport
        // controls of the host activity's media controller.
        if (v == mCloseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        } else if (v == mOpenButton) {
            openFullScreenPlayer();
        } else if (v == mPauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        } else if (v == mPlayButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        } else if (v == mPlaylistButton) {
            openPlaylist();
        }
    }

    public abstract void openFullScreenPlayer();
    public abstract void openPlaylist();

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Pushes the current state and metadata into the callback so the bar reflects playback
        // that is already running.
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());


    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public boolean uiEvent(String event, Object eventData) {
        // Ignored unless the fragment is added, visible and resumed, so only a mini player on
        // screen opens the dialog.
        if (!isAdded() || !isVisible() || !isResumed()) {
            return false;
        }


        if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || event.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {

            QueueEndedFragment fragment = new QueueEndedFragment();

            Bundle args = new Bundle();
            if (eventData instanceof String) {
                args.putString("bundlePlayerMobileDataUsageArticleId", (String) eventData);
            }
            if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
                args.putBoolean("bundlePreviousItem", true);
            }
            fragment.setArguments(args);

            // The dialog uses the activity's fragment manager, not this fragment's child manager.
            fragment.show(getActivity().getSupportFragmentManager(), "playerQueueEndedDialog");
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The error view is reset on every resume, before fresh state arrives.
        hideErrorView();

        if (getActivity() != null) {
            // The callback is registered only while the fragment is attached to an activity.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }

        //EV management
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        EV.register("evAudioPlayerQueueEndedNext", this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The callback is removed on pause, so the bar receives no updates while it is not
        // resumed.
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);
    }
}
