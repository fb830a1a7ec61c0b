/*
 * Shows a playlist overlay with add and remove buttons for one media item, and keeps it visible
 * only while that item is set and playback is playing. The current item id arrives through EV
 * events. Playback state and queue come from a MediaControllerCompat callback registered in
 * onResume, and both paths feed the same update methods. The queue decides which button shows:
 * remove if the item is already queued, add otherwise. Clicks send add or remove requests to the
 * controller, and the buttons change only when the resulting queue change comes back.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.Iterator;
import java.util.List;

public class PlaylistOverlayFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener, EvReceiver {
    /**
     * Event name posted through EV to set the current item; the payload is expected to be its
     * media id as a String.
     */
    public static final String EV_CURRENT_ITEM_CHANGED = "PlaylistOverlayItemChanged";
    /**
     * Media id of the item the overlay acts on, compared case-insensitively with queue ids; null
     * keeps the overlay hidden and the add button shown.
     */
    private String mCurrentGuid = null;
    private View mRootView;
    private View mPlaylistAddButton;
    private View mPlaylistRemoveButton;
    /**
     * True only for STATE_PLAYING, so paused, buffering or stopped states all hide the overlay.
     */
    private boolean mIsPlaying = false;

    // Receive callbacks from the MediaController and update the playback state
    // and the add/remove buttons for the current queue.
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            uppdatePlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            updateQueueState(queue);
        }
    };

    /**
     * Shows remove when any queue item's media id equals mCurrentGuid ignoring case, else shows
     * add; for example, queue ids abc and XYZ with current id xyz show remove. Items without a
     * description or id are skipped, and a null current id never matches.
     */
    private void updateQueueState(List<MediaSessionCompat.QueueItem> queue) {
        if (queue != null) {
            for (MediaSessionCompat.QueueItem item : queue) {
                if (item.getDescription() != null
                        && item.getDescription().getMediaId() != null
                        && item.getDescription().getMediaId().equalsIgnoreCase(mCurrentGuid)) {
                    mPlaylistAddButton.setVisibility(View.INVISIBLE);
                    mPlaylistRemoveButton.setVisibility(View.VISIBLE);
                    return;
                }
            }
            mPlaylistAddButton.setVisibility(View.VISIBLE);
            mPlaylistRemoveButton.setVisibility(View.INVISIBLE);
        } else {
            mPlaylistAddButton.setVisibility(View.VISIBLE);
            mPlaylistRemoveButton.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Uses GONE rather than INVISIBLE so the hidden overlay takes no layout space.
     */
    private void updateRootState() {
        if (mCurrentGuid != null && mIsPlaying) {
            mRootView.setVisibility(View.VISIBLE);
        } else {
            mRootView.setVisibility(View.GONE);
        }
    }

    /**
     * A null state counts as not playing.
     */
    private void uppdatePlaybackState(PlaybackStateCompat playbackState) {
        if (playbackState != null) {
            mIsPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        } else {
            mIsPlaying = false;
        }
        updateRootState();
    }

    @Override
    public void onClick(View v) {
        // Both branches send a description carrying only the media id; the buttons swap later,
        // when the controller reports the queue change through onQueueChanged.
        if (v == mPlaylistAddButton) {
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(mCurrentGuid).build();
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this.getActivity());
            // Without a controller on the activity the click does nothing.
            if (mediaController != null) {
                mediaController.addQueueItem(desc);
            }
        } else if (v == mPlaylistRemoveButton) {
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(mCurrentGuid).build();
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this.getActivity());
            if (mediaController != null) {
                mediaController.removeQueueItem(desc);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_playlist_overlay, container, false);

        mPlaylistAddButton = mRootView.findViewById(R.id.p4p_audio_playlist_addButton);
        mPlaylistAddButton.setOnClickListener(this);

        mPlaylistRemoveButton = mRootView.findViewById(R.id.p4p_audio_playlist_removeButton);
        mPlaylistRemoveButton.setOnClickListener(this);

        // Starts hidden until both an item id and a playing state are known.
        mRootView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Pushes the controller's current state and queue through the callback, so the overlay is
        // in sync at once instead of waiting for the next change.
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onQueueChanged(mediaController.getQueue());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // Only the buttons are reset to the add state; mIsPlaying and the root visibility keep
        // their last values.
        mPlaybackCallback.onQueueChanged(null);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Resets to not playing and an empty queue first, so the overlay stays hidden until fresh
        // state arrives.
        uppdatePlaybackState(null);
        updateQueueState(null);

        if (getActivity() != null) {
            // Registration is skipped when the fragment is not attached to an activity.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }
        EV.register(EV_CURRENT_ITEM_CHANGED, this);

    }


    @Override
    public boolean uiEvent(String s, Object o) {
        // Returns false, leaving the event unhandled, while the fragment is detached, being
        // removed or not resumed.
        if (!isAdded() || isRemoving()|| !isResumed()) {
            return false; //NOT MY JOB
        }
        if (s.equalsIgnoreCase(EV_CURRENT_ITEM_CHANGED)) {
            // Any non-String payload, including null, clears the current item.
            if (o instanceof String) {
                mCurrentGuid = (String) o;
            } else {
                mCurrentGuid = null;
            }
            updateRootState();

            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this.getActivity());
            // With no controller, the buttons keep their previous state.
            if (mediaController != null) {
                updateQueueState(mediaController.getQueue());
            }
        }
        // Any other event name is also reported as handled.
        return true;
    }
}
