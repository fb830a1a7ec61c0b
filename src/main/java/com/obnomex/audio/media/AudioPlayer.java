/*
 * Drives one ExoPlayer for a list of PlayableItem objects and layers a play queue over that list.
 * mAllItems keeps the full playlist. The player's windows hold the current item, then any queued
 * items tagged with an unconsumed QueueTag, then playlist items re-appended behind the queue.
 * prepare, addItemToQueue, removeItemFromQueue and changeItemInQueue rewrite that window list, and
 * the listener reacts to player callbacks: it tracks queue playback, pauses when a queue runs out,
 * collects ID3 chapters and hands the EV_AUDIO_PLAYER_* names to EV. Progress goes to the owning
 * BaseMediaBrowserService, held through a weak reference, from a Handler loop that reschedules
 * itself while the player is active.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.audio.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered in the constructor for "ev_downloads_changed", which uiEvent handles; other event
 * types are ignored, and every path of uiEvent returns true.
 */
public class AudioPlayer implements EvReceiver {
    public static final String TAG = "AudioPlayer";
    private static final boolean DBG = true;
    public static final String PLAYLIST_KEY = "playlist";
    public static final java.lang.String PARENT_ID_KEY = "parentId";
    /**
     * In this class STATE_CHANGED, TRACK_ENDED, QUEUE_CHANGED, PLAYLIST_CHANGED and
     * PLAYBACK_CHANGED go to EV.postMultiProcess with null data. ITEM_CHANGED, QUEUE_ENDED_NEXT
     * and ERROR carry a guid, which may be null. CHAPTERS_CHANGED goes to EV.post with a list of
     * PodcastChapter.
     */
    public static final String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public static final String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public static final String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public static final String EV_AUDIO_PLAYER_QUEUE_CHANGED = "evAudioPlayerQueueChanged";
    public static final String EV_AUDIO_PLAYER_PLAYLIST_CHANGED = "evAudioPlayerPlaylistChanged";
    public static final String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public static final String EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT = "evAudioPlayerQueueEndedNext";
    public static final String EV_AUDIO_PLAYER_QUEUE_ENDED_PREVIOUS = "evAudioPlayerQueueEndedPrevious";
    public static final String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";
    public static final String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";
    /**
     * Extras keys read by prepare. PLAYBACK_AUTOPLAY defaults to true. PLAYBACK_POSITION is a
     * long, and a negative value means no start position. PLAYBACK_CLEAR_FROM_QUEUE is read only
     * by the single-item prepare and defaults to false.
     */
    public static final String PLAYBACK_AUTOPLAY = "playback_autoplay";
    public static final String PLAYBACK_POSITION = "playback_position";
    public static final String PLAYBACK_CLEAR_FROM_QUEUE = "playback_clear_from_queue";
    /**
     * Static caches filled by the first call that has a Context. SUPPORTED_SPEEDS stays null and
     * DEFAULT_SPEED_INDEX stays -1 until then, and all AudioPlayer instances share them.
     */
    private static float[] SUPPORTED_SPEEDS;
    private static int DEFAULT_SPEED_INDEX = -1;

    /**
     * Last state seen by onPlaybackStateChanged. Integer.MIN_VALUE before any callback, so the
     * first real state counts as a change. Both prepare overloads treat STATE_ENDED or STATE_IDLE
     * here as a reason to reload even an equal playlist.
     */
    private int mPrevState = Integer.MIN_VALUE;
    /**
     * True while the current window is a queued item. The listener sets it when a QueueTag item
     * starts and clears it on the next transition to an item that is not an unconsumed queued one.
     */
    private boolean mPlayingQueue = false;

    /**
     * Returns true for a null controller, for NONE, STOPPED or PAUSED, and for PLAYING without
     * metadata. BUFFERING, or PLAYING with metadata, returns false.
     */
    public static boolean shouldPreparePlayer(MediaControllerCompat controller) {
        if (controller == null) {
            return true;
        }
        final int state = controller.getPlaybackState().getState();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (state == PlaybackStateCompat.STATE_NONE ||
                state == PlaybackStateCompat.STATE_STOPPED ||
                state == PlaybackStateCompat.STATE_PAUSED ||
                (state == PlaybackStateCompat.STATE_PLAYING &&
                metadata == null)) {
            return true;
        }
        return false;
    }

    /**
     * A state cannot equal both PAUSED and PLAYING, so at least one of the two inequalities holds.
     * The result is therefore true exactly when the controller is non-null and reports no
     * metadata.
     */
    public static boolean shouldHidePlayer(MediaControllerCompat controller) {
        if (controller == null) {
            return false;
        }
        final int state = controller.getPlaybackState().getState();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (
                (state != PlaybackStateCompat.STATE_PAUSED &&
                        metadata == null) ||
                (state != PlaybackStateCompat.STATE_PLAYING &&
                        metadata == null)) {
            return true;
        }

        return false;
    }

    /**
     * A null Context before the cache is filled returns 0 without caching, so a later call with a
     * Context still reads the resource. The result indexes the array from getSupportedSpeed.
     */
    public static int getDefaultSpeedIndex(@Nullable Context context) {
        if (DEFAULT_SPEED_INDEX < 0) {
            if (context == null) {
                return 0;
            }
            DEFAULT_SPEED_INDEX = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return DEFAULT_SPEED_INDEX;
    }

    /**
     * A null Context, or a missing or empty resource array, returns a fresh {1f} and leaves the
     * cache empty, so a later call tries again. Entries that cannot be read as floats become 1f
     * through getFloat's default. Once loaded, callers get the cached array object itself.
     */
    public static float[] getSupportedSpeed(@Nullable Context context) {
        if (SUPPORTED_SPEEDS == null) {
            if (context == null) {
                return new float[]{1f};
            }
            TypedArray speedArray = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            if (speedArray == null || speedArray.length() == 0) {
                return new float[]{1f};
            }
            SUPPORTED_SPEEDS = new float[speedArray.length()];
            for (int i = 0; i < speedArray.length(); i++) {
                SUPPORTED_SPEEDS[i] = speedArray.getFloat(i, 1f);
            }
        }
        return SUPPORTED_SPEEDS;
    }

    protected Context mContext;
    protected MediaSessionConnector mMediaSessionConnector;
    /**
     * Playlist from the last reload by either prepare overload; the single-item prepare stores the
     * caller's list object, possibly with the played item inserted at its front. Null until then
     * and after stop(true). getCurrentGuid returns null while it is null, and guid lookups search
     * it.
     */
    protected List<PlayableItem> mAllItems;
    /**
     * Weak, so this player does not keep the service alive; getMediaService returns null once it
     * is collected.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    protected ExoPlayer mExoPlayer;
    /**
     * Mirror of the player's speed, written by setPlaybackRate and by the listener when the player
     * reports a different speed.
     */
    protected float playbackSpeed;

    // Tag of a media item that was added to the play queue; cleared once the item starts playing.
    private class QueueTag {
        /**
         * Starts true when addItemToQueue creates the tag. onMediaItemTransition sets it false
         * once the item becomes current, and from then on the queue scans treat that window as an
         * ordinary playlist item.
         */
        public boolean queued = true;
    }

    private final Player.EventListener mExoPlayerEventListener =
            new Player.EventListener() {

                // Last playWhenReady value seen, so STATE_CHANGED is posted only when the flag
                // flips.
                boolean playWhenReady = false;
                // Set to true on seek adjustments; otherwise it is only written to the log in
                // onMediaItemTransition.
                boolean manualTrackChange = true;

                // Window index at the previous transition. It tells a forward seek from a backward
                // one when leaving the queue.
                int lastWindowIndex = C.INDEX_UNSET;

                // Runs on every change of the current item. It reports the new guid, switches
                // queue mode on or off, and tells the service that playback of the new item
                // started.
                @Override
                public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                    Log.d(TAG, "onMediaItemTransition reason " + reason
                            + " mManualTrackChange " + manualTrackChange
                            + " mPlayingQueue " + mPlayingQueue);

                    String guid = null;
                    if (mediaItem != null) {
                        guid = mediaItem.mediaId;
                    }
                    // Posted for each transition, with a null guid when the transition has no
                    // media item.
                    EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, guid);

                    int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
                    Object tag = mediaItem != null ? mediaItem.playbackProperties.tag : null;
                    // A queued item becoming current is consumed: its flag is cleared, queue mode
                    // is entered, and the service gets the remaining queued items.
                    if (tag instanceof QueueTag && ((QueueTag) tag).queued) {
                        mPlayingQueue = true;
                        ((QueueTag) mediaItem.playbackProperties.tag).queued = false;
                        getMediaService().updateCurrentPlaylists(getQueuedItems());
                        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
                    } else if (mPlayingQueue) {
                        mPlayingQueue = false;
                        boolean rewindAfterEnd = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
                                && currentWindowIndex > lastWindowIndex);
                        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                                rewindAfterEnd) {
                            pause();
                            EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT, guid);
                        }
                    }
                    // Stored after the comparison above, so the next transition compares against
                    // this one.
                    lastWindowIndex = currentWindowIndex;

                    // The last argument is 1 for an automatic advance and 0 for seeks and other
                    // reasons.
                    if (mService != null && mService.get() != null) {
                        long currentPosition = mExoPlayer.getCurrentPosition();
                        mService.get().trackPlaybackStart(getCurrentItem(),
                                currentPosition, (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) ? 1 : 0);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Log.d(TAG, "onPositionDiscontinuity " + reason);

                    switch (reason) {
                        case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                            break;
                        case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                            manualTrackChange = true;
                            break;
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.d(TAG, "onPlaybackParametersChanged " + playbackParameters.speed);

                    // Posting only on a real difference means a change made through
                    // setPlaybackRate, which updates playbackSpeed first, is not announced a
                    // second time from this callback.
                    if (playbackSpeed != playbackParameters.speed) {
                        playbackSpeed = playbackParameters.speed;
                        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady,
                                                   int playbackState) {
                    Log.d(TAG, "onPlayWhenReadyChanged " + playWhenReady);

                    // The local copy starts false, so the first change to true posts
                    // STATE_CHANGED.
                    if (playWhenReady != this.playWhenReady)
                        EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);

                    this.playWhenReady = playWhenReady;
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Log.d(TAG, "onPlaybackStateChanged " + playbackState);

                    String evType = null;

                    // STATE_ENDED posts TRACK_ENDED each time it is reported, even twice in a row.
                    // Other states post STATE_CHANGED only when they differ from mPrevState.
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            evType = EV_AUDIO_PLAYER_TRACK_ENDED;
                            break;
                        default: {
                            if (mPrevState != playbackState) {
                                evType = EV_AUDIO_PLAYER_STATE_CHANGED;
                            }
                        }
                    }


                    if (evType != null) {
                        EV.postMultiProcess(evType, null);
                    }

                    // mPrevState is stored before updateProgressBar, which also restarts the
                    // periodic progress updates when the player becomes ready or buffering.
                    mPrevState = playbackState;
                    updateProgressBar();

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                    // Reports the failing item's guid, or null when no current item is found in
                    // mAllItems.
                    PlayableItem item = null;
                    if (getCurrentItem() != null) {
                        item = getCurrentItem();
                    }

                    String guid = null;
                    if (item != null) {
                        guid = item.getGuid();
                    }
                    EV.postMultiProcess(EV_AUDIO_PLAYER_ERROR, guid);
                }

                // Collects every ID3 ChapterFrame from the metadata of every format in every track
                // group, so a file without chapters yields an empty list, which is still posted.
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    Log.d(TAG, "onTracksChanged");
                    List<PodcastChapter> chapters = new ArrayList<>();
                    for (int i = 0; i < trackGroups.length; i++) {
                        TrackGroup trackGroup = trackGroups.get(i);

                        for (int j = 0; j < trackGroup.length; j++) {
                            Metadata metadata = trackGroup.getFormat(j).metadata;

                            if (metadata != null) {
                                for (int k = 0; k < metadata.length(); k++) {
                                    Metadata.Entry metadataEntry = metadata.get(k);

                                    if (metadataEntry instanceof ChapterFrame) {
                                        chapters.add(new PodcastChapter((ChapterFrame) metadataEntry));
                                    }
                                }
                            }
                        }
                    }
                    // After sorting into PodcastChapter's natural order, each chapter ends where
                    // the next begins. Example: starts 0, 60000 and 120000 give the first two ends
                    // 60000 and 120000, while the last chapter keeps its own end time.
                    Collections.sort(chapters);
                    for (int i = 0; i < chapters.size() - 1; i++) {
                        chapters.get(i).updateEndTime(chapters.get(i + 1).getStartTime());
                    }
                    EV.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, chapters);

                    // Set by uiEvent when the download state of another playlist item changed;
                    // reloadPlaylist clears the flag.
                    if (mNeedsReloadPlaylistAfterChangeItem) {
                        reloadPlaylist();
                    }
                }
            };

    /**
     * Views attached through attachUi, held weakly; addPlayerControlView skips a view that is
     * already listed.
     */
    protected List<WeakReference<PlayerControlView>> mPlayerControls =
            new ArrayList<>();

    /**
     * Plays playable within playlist. When an equal playlist is already loaded and the player is
     * neither ended nor idle, the existing window list is edited in place and the queue is kept.
     * Otherwise everything is reloaded through loadPlaylist and PLAYLIST_CHANGED is posted.
     */
    protected void prepare(PlayableItem playable,
                           List<PlayableItem> playlist,
                           Bundle extras) {
        // The caller's list is changed: a missing item is inserted at index 0, so indexOf below
        // finds it there.
        if (playlist != null &&
                playable != null &&
                !playlist.contains(playable)) {
            playlist.add(0, playable);
        }

        // C.TIME_UNSET tells the player to use the item's default start position.
        long startPosition = C.TIME_UNSET;

        if (extras != null &&
                extras.containsKey(PLAYBACK_POSITION)) {
            startPosition = extras.getLong(PLAYBACK_POSITION);

            if (startPosition < 0) {
                startPosition = C.TIME_UNSET;
            }
        }

        // List.equals compares elements with equals, unlike the guid comparison in the other
        // overload.
        if (mAllItems != null &&
                mAllItems.equals(playlist) &&
                mPrevState != Player.STATE_ENDED &&
                mPrevState != Player.STATE_IDLE) {

            PlayableItem currentItem = getCurrentItem();

            // Same item again. A positive position seeks within it. Otherwise, with
            // PLAYBACK_CLEAR_FROM_QUEUE, a queued copy of the item is moved to play next and the
            // player jumps to it.
            if (currentItem != null && currentItem.equals(playable)) {
                if (startPosition > 0) {
                    mExoPlayer.seekTo(
                            startPosition);
                } else if (extras != null && extras.getBoolean(PLAYBACK_CLEAR_FROM_QUEUE, false)) {
                    if (changeItemInQueue(playable, 0)) {
                        final int nextWindowIndex = mExoPlayer.getNextWindowIndex();
                        mExoPlayer.seekTo(nextWindowIndex, startPosition);
                    }
                }
            } else {
                // A different item. If the next window is an unconsumed queued item, the requested
                // item is played from that slot so the rest of the queue is kept behind it.
                final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
                int nextWindowIndex = mExoPlayer.getNextWindowIndex();
                final int lastIndex = currentTimeline.getLastWindowIndex(false);

                if (nextWindowIndex != C.INDEX_UNSET) {
                    final MediaItem mediaItem = mExoPlayer.getMediaItemAt(nextWindowIndex);

                    if (mediaItem != null) {
                        final Object mediaTag = mediaItem.playbackProperties.tag;
                        if (mediaTag instanceof QueueTag) {
                            if (((QueueTag) mediaTag).queued) {
                                // The requested item is not that queued one. With
                                // PLAYBACK_CLEAR_FROM_QUEUE a queued copy is moved to the front
                                // and played. Otherwise a new untagged item is inserted at the
                                // slot, pushing the queue back by one.
                                if (!mediaItem.mediaId.equalsIgnoreCase(playable.getGuid())) {
                                    if (extras != null && extras.getBoolean(PLAYBACK_CLEAR_FROM_QUEUE, false)) {
                                        if (changeItemInQueue(playable, 0)) {
                                            mExoPlayer.seekTo(nextWindowIndex, startPosition);
                                            return;
                                        }
                                    }

                                    MediaItem nextItem = createMediaItem(playable, null);

                                    mExoPlayer.addMediaItem(nextWindowIndex, nextItem);
                                }

                                mExoPlayer.seekTo(nextWindowIndex, startPosition);

                                return;
                            }
                        }
                    }
                }


                // No next window, for example at the last item, so the slot after the current
                // window is used.
                if (nextWindowIndex == C.INDEX_UNSET) {
                    nextWindowIndex = mExoPlayer.getCurrentWindowIndex() + 1;
                }

                // Drops every window after the current one. removeMediaItems takes an exclusive
                // end, hence lastIndex + 1.
                if (nextWindowIndex >= 0 &&
                        nextWindowIndex <= lastIndex) {
                    mExoPlayer.removeMediaItems(
                            nextWindowIndex,
                            lastIndex + 1);
                }

                // Re-adds the playlist from the requested item onward and plays it from 0.
                // Example: mAllItems [A,B,C,D] with A current and C requested: windows 1 to 3 are
                // removed, C and D are added at 1, and the result is [A,C,D] with C playing.
                List<MediaItem> newList = new ArrayList<>();

                int startIndex = mAllItems.indexOf(playable);

                for (int i = startIndex; i < mAllItems.size(); i++) {
                    newList.add(
                            createMediaItem(mAllItems.get(i), null));
                }

                if (nextWindowIndex >= 0) {
                    mExoPlayer.addMediaItems(nextWindowIndex, newList);

                    mExoPlayer.seekTo(nextWindowIndex, 0);
                }
            }

            return;
        }

        // No playlist given and none loaded: an empty list is used, so playlist.indexOf below is
        // -1.
        if (playlist == null) {
            playlist = new ArrayList<>();
        }

        // The list object itself is stored, so later changes by the caller show up in mAllItems.
        mAllItems = playlist;

        boolean autoPlay = true;

        if (extras != null) {
            autoPlay = extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        }

        // preserveState is passed as true.
        loadPlaylist(
                playlist,
                playlist.indexOf(playable),
                true,
                autoPlay,
                startPosition);

        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * Replaces the loaded playlist unless the guids match pairwise, ignoring case, and the player
     * is neither ended nor idle.
     */
    protected void prepare(List<PlayableItem> playlist,
                           Bundle extras) {
        long startPosition = C.TIME_UNSET;

        if (extras != null &&
                extras.containsKey(PLAYBACK_POSITION)) {
            startPosition = extras.getLong(PLAYBACK_POSITION);

            if (startPosition < 0) {
                startPosition = C.TIME_UNSET;
            }
        }

        if (mAllItems != null &&
                checkPlaylistEquality(
                        mAllItems,
                        playlist) &&
                (mPrevState != Player.STATE_ENDED &&
                        mPrevState != Player.STATE_IDLE)) {
            return;
        }

        // Stored before loading, so the getCurrentItem calls made during the player's callbacks
        // resolve against the new list.
        mAllItems = playlist;

        boolean autoPlay = true;

        if (extras != null) {
            autoPlay = extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        }

		// The new playlist is started at the current player's next window index, or at its first
		// item when that index lies beyond the new playlist.
		int nextIndex = mExoPlayer.getNextWindowIndex();
        if (nextIndex >= playlist.size()) {
            nextIndex = 0;
        }

        loadPlaylist(
                playlist,
                nextIndex,
                true,
                autoPlay,
                startPosition);

        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * The context and service are stored before initializePlayer, which reads both through
     * getContext and getMediaService.
     */
    public AudioPlayer(Context context,
                       BaseMediaBrowserService service) {
        mContext = context;

        mService = new WeakReference<>(service);

        initializePlayer();

        // Registered after the player exists, because uiEvent reads mExoPlayer.
        EV.register("ev_downloads_changed", this);
    }

    /**
     * Built with the Looper of the constructing thread; updateProgressAction runs there.
     */
    private final Handler handler = new Handler();

    private BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * Compares views by identity. References whose views were collected stay in the list.
     */
    private void addPlayerControlView(PlayerControlView playerControlView) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            WeakReference<PlayerControlView> contolViewWeakReference = mPlayerControls.get(i);
            if (contolViewWeakReference.get() == playerControlView) {
                return;
            }
        }

        mPlayerControls.add(new WeakReference(playerControlView));
    }

    /**
     * Removes the first reference that points to the given view.
     */
    private void removePlayerControlView(PlayerControlView playerControlView) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            WeakReference<PlayerControlView> contolViewWeakReference = mPlayerControls.get(i);
            if (contolViewWeakReference.get() == playerControlView) {
                mPlayerControls.remove(i);
                return;
            }
        }
    }

    /**
     * Ignores null and any view that is not a PlayerControlView. The control dispatcher comes from
     * the service, so UI presses go through it rather than straight to the player.
     */
    public void attachUi(View view) {
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }

        PlayerControlView playerControlView = (PlayerControlView) view;
        playerControlView.setPlayer(mExoPlayer);
        playerControlView.setControlDispatcher(getMediaService().getControlDispatcher());
        // A timeout of zero or less keeps PlayerControlView from hiding itself.
        playerControlView.setShowTimeoutMs(-1);
        playerControlView.show();

        addPlayerControlView(playerControlView);
    }

    public void detachUi(View view) {
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }

        PlayerControlView playerControlView = (PlayerControlView) view;

        playerControlView.setShowTimeoutMs(-1);
        playerControlView.setPlayer(null);

        removePlayerControlView(playerControlView);
    }

    /**
     * Returns the last ExoPlayer playback state seen, or Integer.MIN_VALUE before the first
     * callback.
     */
    public int getState() {
        return mPrevState;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * With clearItems, the playlist is forgotten and the service is told before the player stops.
     * The position passed to trackPlaybackStop is therefore read while the player still holds its
     * items.
     */
    public void stop(boolean clearItems, int reason) {
        if (clearItems) {
            mAllItems = null;
            getMediaService().updateCurrentPlaylists(null);

            EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

            if (mService != null && mService.get() != null) {
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), reason);
            }

            EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
        }

        mExoPlayer.stop(clearItems);
    }

    /**
     * Null when there is no current item or its guid is not in mAllItems.
     */
    public PlayableItem getCurrentItem() {
        String guid = getCurrentGuid();
        return getItem(guid);
    }

    /**
     * Returns null while mAllItems is null even if the player holds an item, so getItem is not
     * reached with a null list through this path.
     */
    public String getCurrentGuid() {
        if (mExoPlayer.getCurrentMediaItem() != null &&
                mAllItems != null) {
            return mExoPlayer.getCurrentMediaItem().mediaId;
        }

        return null;
    }

    public List<PlayableItem> getAllItems() {
        return mAllItems;
    }

    /**
     * First item whose guid matches ignoring case. It iterates mAllItems, which must be non-null
     * when guid is non-null.
     */
    private PlayableItem getItem(String guid) {
        if (guid == null) {
            return null;
        }

        for (PlayableItem playable : mAllItems) {
            if (guid.equalsIgnoreCase(playable.getGuid())) {
                return playable;
            }
        }

        return null;
    }

    /**
     * Returns false for an empty timeline. Otherwise it returns true after one of the two seeks
     * below.
     */
    public boolean goToPrevTrack() {
        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();

        if (currentTimeline.isEmpty()) {
            Log.d(TAG, "goToPrevTrack currentTimeline.isEmpty()");
            return false;
        }
        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
        Log.d(TAG, "goToPrevTrack " + currentWindowIndex + " window count " + currentTimeline.getWindowCount() +
                " position " + mExoPlayer.getCurrentPosition());

        // Goes back one item only when there is one and playback is still near the start. Example:
        // with a limit of 3000 and a position of 2000 on window 2, window 1 starts at its default
        // position; at 5000, window 2 restarts from 0.
        if (
                currentWindowIndex > 0 &&
                        mExoPlayer.getCurrentPosition() <=
                                getMediaService().getMaxPositionForSeekToPrevious()) {
            mExoPlayer.seekTo(currentWindowIndex - 1, C.TIME_UNSET);
        } else {
            mExoPlayer.seekTo(0);
        }

        return true;
    }


    /**
     * Checks only the window index, not the position limit used by goToPrevTrack. On window 0 this
     * is false, even though goToPrevTrack would restart the item.
     */
    public boolean canGoToPrevTrack() {
        if (mExoPlayer.getCurrentTimeline().isEmpty()) {
            return false;
        }
        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
        if (currentWindowIndex > 0) {
            return true;
        }

        return false;
    }

    public boolean goToNextTrack() {
        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();

        if (currentTimeline.isEmpty()) {
            Log.d(TAG, "goToNextTrack currentTimeline.isEmpty()");
            return false;
        }
        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
        Log.d(TAG, "goToNextTrack " + currentWindowIndex + " window count " + currentTimeline.getWindowCount());

        // Before the last window it moves to the next one; on the last window it seeks the current
        // window back to its default position.
        if (currentWindowIndex < currentTimeline.getWindowCount() - 1) {
            mExoPlayer.seekTo(currentWindowIndex + 1, C.TIME_UNSET);
        } else {
            mExoPlayer.seekTo(currentWindowIndex, C.TIME_UNSET);
        }

        return false;
    }

    /**
     * True when the current window is not the last one of a non-empty timeline.
     */
    public boolean canGoToNextTrack() {
        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();

        if (currentTimeline.isEmpty()) {
            return false;
        }

        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();

        if (currentWindowIndex < currentTimeline.getWindowCount() - 1) {
            return true;
        }

        return false;
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    /**
     * The service hears about the pause before playWhenReady is cleared.
     */
    public void pause() {
        mService.get().trackPlaybackPause(getCurrentItem());
        mExoPlayer.setPlayWhenReady(false);
    }

    /**
     * Playback is started before the service is told about the resume.
     */
    public boolean play() {
        mExoPlayer.play();
        mService.get().trackPlaybackResume(getCurrentItem());

        return true;
    }

    /**
     * Builds the player with default renderers, track selection and load control. The service's
     * stats listener is attached when it provides one, and this class's listener is added.
     */
    private void initializePlayer() {

        SimpleExoPlayer player =
                new SimpleExoPlayer.Builder(
                        getContext(),
                        new DefaultRenderersFactory(getContext()))
                        .setTrackSelector(
                                new DefaultTrackSelector(getContext()))
                        .setLoadControl(new DefaultLoadControl())
                        .build();

        PlaybackStatsListener playbackStatsListener = getMediaService().getPlaybackStatsListener();

        if (playbackStatsListener != null) {
            player.addAnalyticsListener(playbackStatsListener);
        }

        mExoPlayer = player;

        // playWhenReady starts true; loadPlaylist clears it again when preserveState is true or
        // autoPlay is false.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);

        // Example: speeds {0.5, 1, 1.5, 2} with default index 1 give 1.0.
        playbackSpeed = AudioPlayer.getSupportedSpeed(getContext())[getDefaultSpeedIndex(getContext())];
        final PlaybackParameters playbackParameters = new PlaybackParameters(playbackSpeed);
        mExoPlayer.setPlaybackParameters(playbackParameters);

        mExoPlayer.setShuffleModeEnabled(false);
    }

    public void seekTo(long position) {
        mExoPlayer.seekTo(position);
    }

    /**
     * The mediaId is the guid, which getItem, prepare and the queue methods match on. A QueueTag
     * tag marks a queued entry, and null marks a plain playlist entry.
     */
    private MediaItem createMediaItem(PlayableItem playable, Object tag) {
        // A downloaded copy is preferred over the remote URL. uiEvent relies on the same choice to
        // notice a change.
        Uri uri =
                playable.isDownloaded() ?
                        playable.getDownloadedUrl() : playable.getContentUrl();

        MediaItem mediaItem =
                new MediaItem.Builder()
                        .setUri(uri)
                        .setMediaId(playable.getGuid())
                        .setTag(tag)
                        .build();

        return mediaItem;
    }

    /**
     * Replaces all windows with untagged items, so any queue is dropped. playWhenReady is cleared
     * when preserveState is true or autoPlay is false; only preserveState false with autoPlay true
     * starts playback.
     */
    private void loadPlaylist(List<PlayableItem> playlist,
                              int startIndex,
                              boolean preserveState,
                              boolean autoPlay,
                              long startPosition) {

        List<MediaItem> newList = new ArrayList<>();

        for (PlayableItem item : playlist) {
            newList.add(
                    createMediaItem(item, null));
        }

        // C.TIME_UNSET as startPosition starts the item at its default position.
        mExoPlayer.setMediaItems(newList, startIndex, startPosition);

        mExoPlayer.prepare();

        if (preserveState || !autoPlay) {
            mExoPlayer.setPlayWhenReady(false);
        } else {
            mExoPlayer.play();
        }

        EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
    }

    /**
     * True when both lists are non-null, the same size, and the guids match pairwise ignoring
     * case.
     */
    protected boolean checkPlaylistEquality(List<PlayableItem> itemList1,
                                            List<PlayableItem> itemList2) {

        if (itemList1 == null ||
                itemList2 == null) {
            return false;
        }

        if (itemList1.size() != itemList2.size()) {
            return false;
        }

        // Any exception during the comparison, such as from a null item or guid, counts as not
        // equal.
        try {
            for (int i = 0; i < itemList1.size(); i++) {
                PlayableItem item1 = itemList1.get(i);
                PlayableItem item2 = itemList2.get(i);

                if (item1.getGuid().equalsIgnoreCase(item2.getGuid())) {
                    continue;
                }

                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Each call creates a new connector bound to the current player.
     */
    public void connectToMediaSession(MediaSessionCompat mediaSession) {
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        mMediaSessionConnector.setPlayer(
                mExoPlayer);
    }

    /**
     * Also true when playWhenReady is set but the player is still buffering or not yet prepared.
     */
    public boolean isPlaying() {
        return mExoPlayer.isPlaying() || mExoPlayer.getPlayWhenReady();
    }

    /**
     * False while buffering or idle, even if playWhenReady is false.
     */
    public boolean isPaused() {
        return mExoPlayer.getPlaybackState() ==
                Player.STATE_READY && !mExoPlayer.getPlayWhenReady();
    }

    public boolean isLoading() {
        return mExoPlayer.getPlaybackState() ==
                Player.STATE_BUFFERING;
    }

    /**
     * Reports progress, then schedules its next run. The chain keeps going while the player is
     * buffering or ready and the service is alive.
     */
    private void updateProgressBar() {

        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();

        // Progress is sent only when the duration is known and positive. Example: position 30000
        // and duration 120000 give 0.25.
        if (duration > 0 && getMediaService() != null &&
                getMediaService().getContentManager() != null) {
            getMediaService().getContentManager().setPlaybackProgress(
                    getCurrentItem(), position / (float) duration, duration);
        }

        // Removing the pending run first keeps a single update chain, even when the state listener
        // calls this method as well.
        handler.removeCallbacks(updateProgressAction);
        // A missing or destroyed service counts as idle, which stops the chain.
        int playbackState =
                getMediaService() == null || getMediaService().isDestroyed() ?
                        Player.STATE_IDLE : mExoPlayer == null ?
                        Player.STATE_IDLE :
                        mExoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // align the next update with the next full second of playback
                delayMs = 1000 - (position % 1000);
                // Keeps at least 200 between updates. Example: position 12300 gives 700, while
                // 12850 gives 150, which becomes 1150.
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                // While paused or buffering the timing cannot follow playback, so a fixed 1000 is
                // used.
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }

        // The service position and PLAYBACK_CHANGED are updated on every run, even when the chain
        // is stopping.
        if (getMediaService() != null) {
            getMediaService().updateCurrentPosition(position, duration);
        }

        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    /**
     * Kept in one field so removeCallbacks can cancel the pending run.
     */
    private final Runnable updateProgressAction =
            new Runnable() {
                @Override
                public void run() {
                    updateProgressBar();
                }
            };

    /**
     * Unconsumed queued items from the next window onward. The list is empty for an empty timeline
     * or when there is no next window.
     */
    public List<MediaItem> getQueuedItems() {
        List<MediaItem> items = new ArrayList<>();
        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();

        if (currentTimeline.isEmpty()) {
            return items;
        }
        if (mExoPlayer.getNextWindowIndex() ==
                C.INDEX_UNSET) {
            return items;
        }

        final int lastIndex =
                currentTimeline.getLastWindowIndex(false);

        // The scan runs up to, but not including, the last window.
        for (int i = mExoPlayer.getNextWindowIndex(); i < lastIndex; i++) {
            final MediaItem mediaItem = mExoPlayer.getMediaItemAt(i);

            Object tag = mediaItem.playbackProperties.tag;
            if (tag instanceof QueueTag &&
                    ((QueueTag) tag).queued) {
                items.add(mediaItem);
            }
        }

        return items;
    }

    public boolean isInQueue() {
        return mPlayingQueue;
    }

    /**
     * Looks at the run of unconsumed queued windows right after the current one. If the item is
     * found there, it is removed and the service and listeners are told; otherwise nothing
     * changes.
     */
    public void removeItemFromQueue(PlayableItem item) {
        final Timeline currentTimeline =
                mExoPlayer.getCurrentTimeline();
        final int lastIndex =
                currentTimeline.getLastWindowIndex(false);
        final int nextWindowIndex = mExoPlayer.getCurrentWindowIndex();
        int returnIndex = C.INDEX_UNSET;
        int queueEnd = -1;

        // returnIndex keeps the last match in the run, and queueEnd the last queued index; the
        // scan stops at the first plain window.
        for (int i = nextWindowIndex + 1; i < lastIndex; i++) {
            final MediaItem mediaItem = mExoPlayer.getMediaItemAt(i);

            Object mediaTag = mediaItem.playbackProperties.tag;
            if (mediaTag instanceof QueueTag &&
                    ((QueueTag) mediaTag).queued) {
                if (mediaItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    returnIndex = i;
                }

                queueEnd = i;
            } else {
                break;
            }
        }

        // A match before the end of the queue is removed on its own, leaving the trailing playlist
        // in place.
        if (returnIndex != C.INDEX_UNSET) {
            if (returnIndex < queueEnd) {
                mExoPlayer.removeMediaItem(returnIndex);
            } else if (returnIndex == queueEnd) {
                // the last queued item was removed: rebuild the rest of the playlist after the queue
                mExoPlayer.removeMediaItems(returnIndex, lastIndex + 1);

                // After removal, returnIndex - 1 is the queued item before it, or the current
                // window. Example: windows [A, X(queued), B, C] with mAllItems [A,B,C]: removing X
                // clears windows 1 to 3, and the playlist after A is re-added as [A,B,C].
                PlayableItem lastItem =
                        getItem(mExoPlayer.getMediaItemAt(returnIndex - 1).mediaId);

                if (lastItem != null) {
                    int i = mAllItems.indexOf(lastItem);

                    // indexOf's -1 equals C.INDEX_UNSET, so an item missing from mAllItems adds
                    // nothing.
                    if (i != C.INDEX_UNSET) {
                        List<MediaItem> branches = new ArrayList<>();
                        for (int j = i + 1; j < mAllItems.size(); j++) {
                            PlayableItem item1 = mAllItems.get(j);
                            branches.add(createMediaItem(item1, null));
                        }

                        mExoPlayer.addMediaItems(branches);
                    }
                }
            }

            // The service and listeners see the shortened queue.
            getMediaService().updateCurrentPlaylists(getQueuedItems());

            EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
        }
    }

    /**
     * Finds the first unconsumed queued item by reference and moves it, and every window after it
     * up to but not including the last, to just after the current window. Nothing happens when the
     * queue is empty or the item is not found.
     */
    public void moveQueueToCurrentItem() {
        List<MediaItem> queuedItems = getQueuedItems();

        if (queuedItems.isEmpty()) {
            return;
        }

        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        final int lastIndex = currentTimeline.getLastWindowIndex(false);
        final int nextWindowIndex = mExoPlayer.getCurrentWindowIndex() + 1;
        MediaItem mediaItem = queuedItems.get(0);
        int itemIndex = -1;
        for (int i = nextWindowIndex; i < lastIndex; i++) {
            if (mExoPlayer.getMediaItemAt(i) == mediaItem) {
                itemIndex = i;
                break;
            }
        }
        if (itemIndex != -1) {
            mExoPlayer.moveMediaItems(itemIndex,
                    lastIndex,
                    nextWindowIndex);
        }
    }

    /**
     * With no playlist loaded, the item is simply played through prepare. Otherwise a QueueTag
     * copy goes behind any queued items, and the playlist behind it is rebuilt from the item's own
     * position in mAllItems.
     */
    public void addItemToQueue(final PlayableItem item,
                               Bundle extras) {
        if (mAllItems == null) {
            prepare(item, null, extras);

            return;
        }

        MediaItem newMediaItem = createMediaItem(item, new QueueTag());

        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        final int lastIndex = currentTimeline.getLastWindowIndex(false);
        // Used when the scan below finds no plain window: after the current window, or at the last
        // index when that is larger.
        int nextWindowIndex = Math.max(lastIndex, mExoPlayer.getCurrentWindowIndex() + 1);

        // the new item goes after the items already queued behind the current one
        for (int i = mExoPlayer.getCurrentWindowIndex() + 1; i < lastIndex; i++) {
            final MediaItem mediaItem = mExoPlayer.getMediaItemAt(i);

            Object mediaTag = mediaItem.playbackProperties.tag;
            if (!(mediaTag instanceof QueueTag &&
                    ((QueueTag) mediaTag).queued)) {
                nextWindowIndex = i;
                break;
            }
        }

        // Example: mAllItems [A,B,C,D] with windows [A,B,C,D] and A current. Queuing C inserts the
        // queued copy at 1, and everything after it is removed, leaving [A, C(queued)].
        mExoPlayer.addMediaItem(nextWindowIndex, newMediaItem);

        final int newLastIndex = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false);
        if (nextWindowIndex + 1 <= newLastIndex) {
            mExoPlayer.removeMediaItems(nextWindowIndex + 1, newLastIndex + 1);
        }

        List<MediaItem> branches = new ArrayList<>();
        int branchFrom = -1;

        // The item is located in mAllItems by content URL, ignoring case. Continuing the example,
        // C is found at 2 and C, D are appended, giving [A, C(queued), C, D].
        for (int i = 0; i < mAllItems.size(); i++) {
            if (item.getContentUrl().toString().equalsIgnoreCase(
                    mAllItems.get(i).getContentUrl().toString())) {
                branchFrom = i;
                break;
            }
        }

        // An item not in mAllItems leaves branchFrom at -1, so nothing is appended and the queued
        // item becomes the last window.
        if (branchFrom != C.INDEX_UNSET) {
            for (int i = branchFrom; i < mAllItems.size(); i++) {
                PlayableItem item1 = mAllItems.get(i);

                branches.add(
                        createMediaItem(item1, null));
            }
        }

        // Inserted directly behind the queued item; the windows after it were removed above.
        mExoPlayer.addMediaItems(nextWindowIndex + 1, branches);

        getMediaService().updateCurrentPlaylists(getQueuedItems());

        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);

        mService.get().trackAddToPlaylist(getCurrentItem());
    }

    /**
     * Moves the first unconsumed queued copy of item to position places after the current window,
     * where 0 means play next. Returns true when a move happened. With no playlist loaded, the
     * item is prepared instead and false is returned.
     */
    public boolean changeItemInQueue(final PlayableItem item,
                                     int position) {
        boolean changed = false;
        if (mAllItems == null) {
            prepare(item, null, null);

            return changed;
        }

        final Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        final int lastIndex = currentTimeline.getLastWindowIndex(false);
        final int nextWindowIndex = mExoPlayer.getCurrentWindowIndex() + 1;

        int moveToIndex = C.INDEX_UNSET;
        int moveFromIndex = C.INDEX_UNSET;
        int lastQueuedIndex = C.INDEX_UNSET;
        // Unlike getQueuedItems, this scan includes the last window. It continues over the list as
        // changed by the move.
        for (int i = nextWindowIndex; i <= lastIndex; i++) {
            final MediaItem mediaItem = mExoPlayer.getMediaItemAt(i);
            Object mediaTag = mediaItem.playbackProperties.tag;
            if (mediaTag instanceof QueueTag &&
                    ((QueueTag) mediaTag).queued) {
                // The -1 check limits the move to the first match.
                if (moveToIndex == -1 &&
                        mediaItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    moveToIndex = nextWindowIndex + position;
                    moveFromIndex = i;

                    mExoPlayer.moveMediaItem(moveFromIndex,
                            moveToIndex);
                }

                // After the loop this is the last index of the contiguous queued run, counted on
                // the list after the move.
                lastQueuedIndex = i;
            } else {
                break;
            }
        }

        if (moveToIndex != C.INDEX_UNSET) {
            changed = true;

            // When the moved item starts or ends at the end of the queue, the trailing playlist is
            // rebuilt behind the new last queued item. Example: [A, Q1, Q2, B] moving Q2 to 0
            // gives [A, Q2, Q1, B]; B is removed, and mAllItems after Q1's position is appended.
            if (moveToIndex == lastQueuedIndex ||
                    moveFromIndex == lastQueuedIndex) {
                mExoPlayer.removeMediaItems(lastQueuedIndex + 1, lastIndex + 1);

                // The playlist resumes after the new last queued item's place in mAllItems;
                // nothing is appended when that item is not in the list.
                PlayableItem lastItem = getItem(
                        mExoPlayer.getMediaItemAt(lastQueuedIndex).mediaId);

                if (lastItem != null) {
                    int lastItemIndex = mAllItems.indexOf(lastItem);

                    if (lastItemIndex != C.INDEX_UNSET) {
                        List<MediaItem> branches = new ArrayList<>();
                        for (int i = lastItemIndex + 1; i < mAllItems.size(); i++) {
                            branches.add(
                                    createMediaItem(mAllItems.get(i), null));
                        }

                        mExoPlayer.addMediaItems(branches);
                    }
                }
            }

            getMediaService().updateCurrentPlaylists(getQueuedItems());

            EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
        }

        return changed;
    }

    private void reloadPlaylist() {
        Log.d(TAG, "reloadPlaylist isPlaying() " + isPlaying());
        Log.d(TAG, "reloadPlaylist mNeedsReloadPlaylistAfterChangeItem " +
                mNeedsReloadPlaylistAfterChangeItem);

        mNeedsReloadPlaylistAfterChangeItem = false;
    }

    /**
     * Set by uiEvent when the download state of a playlist item other than the current one
     * changes. onTracksChanged checks it and calls reloadPlaylist, which resets it.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;

    /**
     * Handles only "ev_downloads_changed", and only while there is a current item. Data that is
     * neither null nor a PlayableItem is ignored.
     */
    @Override
    public boolean uiEvent(String type, Object evData) {
        if (type.equals("ev_downloads_changed")) {
            PlayableItem currentItem = getCurrentItem();
            if (currentItem == null) {
                return true;
            }

            if (evData != null &&
                    !(evData instanceof PlayableItem)) {
                return true;
            }

            Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED " + evData);

            boolean shouldChangePlaylist = false;

            // Null data means the change is not tied to one item, so reloadPlaylist is called.
            if (evData == null) {
                Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED shouldChangePlaylist1");
                shouldChangePlaylist = true;
            } else {

                // For the current item, the URI the player holds is compared with the one
                // createMediaItem would choose now. reloadPlaylist runs only when a download or
                // its removal changed that URI.
                if (currentItem.equals(evData)) {
                    Uri oldUri = mExoPlayer.getCurrentMediaItem().playbackProperties.uri;
                    Uri newUri = currentItem.isDownloaded() ?
                            currentItem.getDownloadedUrl() : currentItem.getContentUrl();

                    Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED newUri " + newUri);
                    Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED oldUri " + oldUri);


                    if (!newUri.equals(oldUri)) {
                        Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED shouldChangePlaylist2");

                        shouldChangePlaylist = true;
                    } else {
                        return true;
                    }
                } else {

                    // Another item in the playlist: the work is deferred to onTracksChanged
                    // through the flag.
                    if (mAllItems != null &&
                            mAllItems.contains(evData)) {
                        mNeedsReloadPlaylistAfterChangeItem = true;

                        Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED mNeedsReloadPlaylistAfterChangeItem");

                        return true;
                    }
                }
            }

            if (shouldChangePlaylist) {
                reloadPlaylist();
            }
        }

        return true;
    }

    public void setShuffleModeEnabled(final boolean shuffleModeEnabled) {
        mExoPlayer.setShuffleModeEnabled(shuffleModeEnabled);
    }

    public void setPlaybackRate(final float rate) {
        PlaybackParameters playbackParameters = new PlaybackParameters(rate);

        // The mirror is updated before the player, so onPlaybackParametersChanged sees no
        // difference and this method's own post is the only PLAYBACK_CHANGED.
        playbackSpeed = rate;

        mExoPlayer.setPlaybackParameters(playbackParameters);

        getMediaService().updateCurrentPlaybackSpeed(
                rate);

        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }
}
