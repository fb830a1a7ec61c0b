package com.obnomex.audio.media;

import android.support.v4.media.session.MediaControllerCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.lang.ref.WeakReference;

/**
 * The ControlDispatcher of the player views (AudioPlayer.attachUi). Play, pause, seek, skip,
 * rewind, fast forward, stop and speed from the views go through the service's media session, so
 * MediaSessionCallbackHandler handles them exactly like commands from the notification or a
 * controller (audio focus, noisy receiver, foreground, session state and metadata). Without a
 * session (service gone) a command is refused and false is returned.
 */
public class BaseControlDispatcher implements ControlDispatcher {

    private final WeakReference<BaseMediaBrowserService> mService;

    public BaseControlDispatcher(BaseMediaBrowserService service) {
        mService = new WeakReference<>(service);
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        BaseMediaBrowserService service = mService.get();
        if (service == null || service.getMediaSession() == null
                || service.getMediaSession().getController() == null) {
            return null;
        }
        return service.getMediaSession().getController().getTransportControls();
    }

    /**
     * Called by the views before play when the player is idle (after a stop or an error): the
     * player loads its items again, the following play goes through the session.
     */
    @Override
    public boolean dispatchPrepare(Player player) {
        player.prepare();
        return true;
    }

    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        if (playWhenReady)
            controls.play();
        else
            controls.pause();
        return true;
    }

    /**
     * A seek inside the current item goes through the session; a seek into another item of the
     * timeline is done on the player, and the item change then updates the session metadata.
     */
    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
        if (windowIndex != player.getCurrentWindowIndex()) {
            player.seekTo(windowIndex, positionMs);
            return true;
        }

        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.seekTo(positionMs);
        return true;
    }

    @Override
    public boolean dispatchPrevious(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.skipToPrevious();
        return true;
    }

    @Override
    public boolean dispatchNext(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.skipToNext();
        return true;
    }

    @Override
    public boolean dispatchRewind(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.rewind();
        return true;
    }

    @Override
    public boolean dispatchFastForward(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.fastForward();
        return true;
    }

    /**
     * The session handler keeps no repeat mode, so it is set on the player itself.
     */
    @Override
    public boolean dispatchSetRepeatMode(Player player, int repeatMode) {
        player.setRepeatMode(repeatMode);
        return true;
    }

    @Override
    public boolean dispatchSetShuffleModeEnabled(Player player, boolean shuffleModeEnabled) {
        player.setShuffleModeEnabled(shuffleModeEnabled);
        return true;
    }

    /**
     * Stops through the session, which saves the progress and resets the playlist as the service
     * decides (shouldResetOnPlaylistEnd); reset is decided there.
     */
    @Override
    public boolean dispatchStop(Player player, boolean reset) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.stop();
        return true;
    }

    /**
     * Only the speed is passed on; AudioPlayer keeps the pitch unchanged.
     */
    @Override
    public boolean dispatchSetPlaybackParameters(Player player, PlaybackParameters playbackParameters) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null)
            return false;

        controls.setPlaybackSpeed(playbackParameters.speed);
        return true;
    }

    @Override
    public boolean isRewindEnabled() {
        BaseMediaBrowserService service = mService.get();
        return service != null && service.getRewindMillis() > 0;
    }

    @Override
    public boolean isFastForwardEnabled() {
        BaseMediaBrowserService service = mService.get();
        return service != null && service.getFastForwardMillis() > 0;
    }
}
