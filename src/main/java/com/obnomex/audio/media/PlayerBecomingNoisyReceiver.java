package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Pauses playback when the audio output is about to become noisy (headphones unplugged, Bluetooth
 * headset disconnected), so the audio does not suddenly come out of the speaker. Registered with
 * INTENT_FILTER by the media session handler while playing.
 */
public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {

    public static final IntentFilter INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final AudioPlayer mPlayer;

    public PlayerBecomingNoisyReceiver(AudioPlayer player) {
        mPlayer = player;
    }

    /**
     * Registered by the media service, the pause goes through its session, so state, notification
     * and receiver registration follow as for any other pause; otherwise the player is paused
     * directly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
            return;

        if (mPlayer == null || !mPlayer.isPlaying())
            return;

        if (context instanceof BaseMediaBrowserService
                && ((BaseMediaBrowserService) context).getMediaSession() != null) {
            ((BaseMediaBrowserService) context).getMediaSession().getController().getTransportControls().pause();
        } else {
            mPlayer.pause();
        }
    }
}
