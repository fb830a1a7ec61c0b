package com.obnomex.munchenmerkur;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's audio output: Robolectric's AudioTrack counts every written frame as played at
 * once, so a player would run through its audio in no time. Here the play head of a playing track
 * moves on with the clock and stays behind what was written, as a real output's does.
 */
class AudioOutput implements ShadowAudioTrack.OnAudioDataWrittenListener {

	/** track -> {bytes written, bytes played} */
	private final Map<AudioTrack, long[]> tracks = new WeakHashMap<>();

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		long[] t = tracks.computeIfAbsent(track, k -> new long[2]);
		t[0] += data.length;
		setPlayed(track, t[1]);
	}

	/** The clock moved on by the given time: the playing tracks played that much of what they were given. */
	synchronized void advance(long millis) {
		for (Map.Entry<AudioTrack, long[]> e : tracks.entrySet()) {
			AudioTrack track = e.getKey();
			long[] t = e.getValue();
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				t[1] = Math.min(t[0], t[1] + millis * track.getSampleRate() * track.getChannelCount() * 2 / 1000);
				setPlayed(track, t[1]);
			}
		}
	}

	/** Robolectric's play head is the count of bytes it received. */
	private static void setPlayed(AudioTrack track, long bytes) {
		ReflectionHelpers.setField(Shadow.extract(track), "numBytesReceived", (int) bytes);
	}
}
