/*
 * Stand-in for ExoPlayer's media session extension, artifact
 * com.google.android.exoplayer:extension-mediasession 2.14.x, class
 * com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector. That extension is not
 * served at 2.14 (only 2.19.1, which does not fit ExoPlayer 2.14.2). Only the members the app calls
 * are here (the constructor and setPlayer), and they do the real work: the connector keeps the
 * MediaSessionCompat's playback state and metadata in step with the player (a Player.Listener),
 * and passes the session's transport controls (play, pause, seek, fast forward, rewind, skip to
 * next/previous, stop, repeat, shuffle, speed) to the player. Custom actions, queue navigation,
 * ratings and preparers of the original are not part of it, as nothing in the app uses them.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

public final class MediaSessionConnector {

    /** Extras key of the playback state: the player's speed, also while paused. */
    public static final String EXTRAS_SPEED = "EXO_SPEED";

    private static final long FAST_FORWARD_MS = 15000;
    private static final long REWIND_MS = 5000;
    /** Within this time from the start, "previous" goes to the previous item, else to 0. */
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    private final MediaSessionCompat mediaSession;
    private final Looper looper;
    private final ComponentListener componentListener;

    @Nullable
    private Player player;

    /**
     * Takes over the session's callback: from now on its transport controls reach the player set
     * with setPlayer.
     */
    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        looper = Util.getCurrentOrMainLooper();
        componentListener = new ComponentListener();
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(componentListener, new Handler(looper));
    }

    /**
     * Connects the player (or none, with null): its state and metadata are published to the
     * session at once and after every change. The player must run on the looper the connector was
     * created on.
     */
    public void setPlayer(@Nullable Player player) {
        if (player != null && player.getApplicationLooper() != looper) {
            throw new IllegalArgumentException("The player must use the looper of the connector");
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionMetadata();
    }

    private void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        Player player = this.player;
        if (player == null) {
            builder.setActions(0)
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0, SystemClock.elapsedRealtime());
            mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
            mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
            mediaSession.setPlaybackState(builder.build());
            return;
        }

        ExoPlaybackException error = player.getPlayerError();
        int sessionState;
        if (error != null) {
            sessionState = PlaybackStateCompat.STATE_ERROR;
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.getMessage());
        } else {
            sessionState = getSessionPlaybackState(player.getPlaybackState(), player.getPlayWhenReady());
        }

        float speed = player.getPlaybackParameters().speed;
        Bundle extras = new Bundle();
        extras.putFloat(EXTRAS_SPEED, speed);
        // The session extrapolates the position with the speed, so it is 0 unless playing.
        float sessionSpeed = player.isPlaying() ? speed : 0f;

        builder.setActions(getPlaybackActions(player))
                .setActiveQueueItemId(MediaSessionCompat.QueueItem.UNKNOWN_ID)
                .setBufferedPosition(player.getBufferedPosition())
                .setState(sessionState, player.getCurrentPosition(), sessionSpeed, SystemClock.elapsedRealtime())
                .setExtras(extras);

        int repeatMode = player.getRepeatMode();
        mediaSession.setRepeatMode(repeatMode == Player.REPEAT_MODE_ONE
                ? PlaybackStateCompat.REPEAT_MODE_ONE
                : repeatMode == Player.REPEAT_MODE_ALL
                ? PlaybackStateCompat.REPEAT_MODE_ALL
                : PlaybackStateCompat.REPEAT_MODE_NONE);
        mediaSession.setShuffleMode(player.getShuffleModeEnabled()
                ? PlaybackStateCompat.SHUFFLE_MODE_ALL
                : PlaybackStateCompat.SHUFFLE_MODE_NONE);
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * The current item's media id, duration and, when the media carries them, its title and
     * artist. No item (or no player) clears the metadata.
     */
    private void invalidateMediaSessionMetadata() {
        Player player = this.player;
        MediaItem item = player != null ? player.getCurrentMediaItem() : null;
        if (item == null) {
            mediaSession.setMetadata(null);
            return;
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.mediaId);
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        MediaMetadata mediaMetadata = player.getMediaMetadata();
        if (mediaMetadata.title != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, mediaMetadata.title);
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mediaMetadata.title);
        }
        if (mediaMetadata.artist != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaMetadata.artist);
        }
        mediaSession.setMetadata(builder.build());
    }

    private static int getSessionPlaybackState(int exoPlayerPlaybackState, boolean playWhenReady) {
        switch (exoPlayerPlaybackState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            case Player.STATE_IDLE:
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private static long getPlaybackActions(Player player) {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
        // Skip actions are offered here from the player's own hasPrevious and hasNext. The
        // library's connector adds skip actions only through a QueueNavigator and offers none when
        // no navigator is set.
        if (!player.getCurrentTimeline().isEmpty() && !player.isPlayingAd()) {
            if (player.isCurrentWindowSeekable()) {
                actions |= PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            } else if (player.hasPrevious()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if (player.hasNext()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }
        return actions;
    }

    private void seekTo(Player player, long positionMs) {
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, duration);
        }
        player.seekTo(player.getCurrentWindowIndex(), Math.max(positionMs, 0));
    }

    private class ComponentListener extends MediaSessionCompat.Callback implements Player.Listener {

        // Player.Listener

        @Override
        public void onEvents(Player player, Player.Events events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_PLAYER_ERROR)) {
                invalidateMediaSessionPlaybackState();
            }
            if (events.containsAny(
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_MEDIA_METADATA_CHANGED)) {
                invalidateMediaSessionMetadata();
            }
        }

        // MediaSessionCompat.Callback

        @Override
        public void onPlay() {
            Player player = MediaSessionConnector.this.player;
            if (player == null)
                return;
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            if (player != null)
                player.setPlayWhenReady(false);
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null)
                seekTo(player, positionMs);
        }

        @Override
        public void onFastForward() {
            if (player != null)
                seekTo(player, player.getCurrentPosition() + FAST_FORWARD_MS);
        }

        @Override
        public void onRewind() {
            if (player != null)
                seekTo(player, player.getCurrentPosition() - REWIND_MS);
        }

        /**
         * Skipping is handled here directly. The library's connector passes skip to next and skip
         * to previous to its QueueNavigator and ignores both when none is set. Next goes to the
         * following item, or restarts a dynamic last item at its default position. Previous goes
         * to the earlier item only within the first 3000 ms; later, or with no earlier item, it
         * seeks to 0. For example, at 2500 ms with an earlier item it goes back one item, and at
         * 4000 ms it restarts the current one.
         */
        @Override
        public void onSkipToNext() {
            Player player = MediaSessionConnector.this.player;
            if (player == null)
                return;
            if (player.hasNext()) {
                player.next();
            } else if (player.isCurrentWindowDynamic()) {
                player.seekTo(player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
        }

        @Override
        public void onSkipToPrevious() {
            Player player = MediaSessionConnector.this.player;
            if (player == null)
                return;
            if (player.hasPrevious() && player.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
                player.previous();
            } else {
                player.seekTo(player.getCurrentWindowIndex(), 0);
            }
        }

        /**
         * Stops playback and drops the items, as the original does.
         */
        @Override
        public void onStop() {
            Player player = MediaSessionConnector.this.player;
            if (player == null)
                return;
            player.stop();
            player.clearMediaItems();
        }

        @Override
        public void onSetRepeatMode(int mediaSessionRepeatMode) {
            Player player = MediaSessionConnector.this.player;
            if (player == null)
                return;
            int repeatMode;
            switch (mediaSessionRepeatMode) {
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    repeatMode = Player.REPEAT_MODE_ALL;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    repeatMode = Player.REPEAT_MODE_ONE;
                    break;
                default:
                    repeatMode = Player.REPEAT_MODE_OFF;
                    break;
            }
            player.setRepeatMode(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            if (player != null)
                player.setShuffleModeEnabled(shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
                        || shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_GROUP);
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            if (player != null && speed > 0)
                player.setPlaybackParameters(player.getPlaybackParameters().withSpeed(speed));
        }
    }
}
