/*
 * Tests the play queue as an outside client of the media session does, through a
 * MediaControllerCompat bound to the media service's session token. Setup marks four items as
 * downloaded, each with a URL on the test server, a title and docId 1301. It then plays A with a
 * playlist extra of all four and parentId 1301, and waits until playback has advanced. Two helpers
 * read state from opposite sides: queue() gives what the session publishes, and timeline() gives
 * what ExoPlayer will play from its current item on. The tests drive the controller or the full
 * player's dialogs, then advance the clock with run or poll with runUntil.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.audio.R;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;
import com.obnomex.audio.gui.MobileDataUsageFragment;
import com.obnomex.audio.gui.PlayerSpeedFragment;
import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.munchenmerkur.audio.MMFullPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the play queue (AudioPlayer, MediaSessionCallbackHandler) as a client of the media
 * session uses them - the full player's add, drag and drop, remove - the end of the queue, the
 * playback speed and the hint before playing over mobile data.
 * A playlist of four audio articles (stand-in WAVs of issue 1301 and others, parent 1301) plays
 * from its first one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends AppHost {

	/**
	 * The first four characters of each ID pick the issue directory in its URL, e.g. "1302-1"
	 * gives /issues/1302/audio/1302-1.wav. All four items still get docId 1301.
	 */
	private static final String A = "1301-1", B = "1301-2", C = "1302-1", D = "1101-1";
	private MediaControllerCompat controller;

	@Before
	public void playFirstOfFour() throws Exception {
		// Services must be bound before mediaService.get() is used below.
		bindServices();
		for (String id : List.of(A, B, C, D)) {
			JSONObject json = new JSONObject().put("url", server.baseUrl() + "/issues/" + id.substring(0, 4) + "/audio/" + id + ".wav")
					.put("title", "Artikel " + id).put("docId", 1301).put("articleIds", new JSONArray().put(id));
			// Every item is registered with the content manager before any playback is requested,
			// because playFromMediaId and addQueueItem refer to these IDs.
			mediaService.get().getContentManager().markItemAsDownloaded(new P4PAudioItem(json), true, false);
		}
		// Every transport action in these tests goes through this controller, so it reaches the
		// service's session callback as any client's would.
		controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), mediaService.get().getSessionToken());
		controller.getTransportControls().playFromMediaId(A, playlistExtras());
		// Waiting for the position to move past 0, for up to 5 s, ensures that each test starts
		// with A actually playing.
		assertTrue(runUntil(() -> player().getPosition() > 0, 5000));
	}

	/** The playlist the player is given with the first article (as the reader gives its issue's). */
	private static Bundle playlistExtras() {
		Bundle extras = new Bundle();
		extras.putStringArrayList("playlist", new ArrayList<>(List.of(A, B, C, D)));
		// 1301 is the key the queue is stored under; the tests read it back with
		// getPlaylistStorage().getPlaylist(1301).
		extras.putInt("parentId", 1301);
		return extras;
	}

	private static AudioPlayer player() {
		return BaseMediaBrowserService.getPlayer();
	}

	/** The articles the player will play, in order, from the current one. */
	private static List<String> timeline() {
		List<String> ids = new ArrayList<>();
		// Starting at the current window leaves out items already played; with D playing, the
		// result is just [D].
		for (int i = player().mExoPlayer.getCurrentWindowIndex(); i < player().mExoPlayer.getMediaItemCount(); i++)
			ids.add(player().mExoPlayer.getMediaItemAt(i).mediaId);
		return ids;
	}

	private List<String> queue() {
		List<String> ids = new ArrayList<>();
		// getQueue() can return null before any queue is set, which is read here as an empty
		// queue.
		for (MediaSessionCompat.QueueItem item : controller.getQueue() == null ? List.<MediaSessionCompat.QueueItem>of() : controller.getQueue())
			ids.add(item.getDescription().getMediaId());
		return ids;
	}

	private static MediaDescriptionCompat article(String id) {
		// The description carries only the media ID, so the session has to find the item by that
		// ID.
		return new MediaDescriptionCompat.Builder().setMediaId(id).build();
	}

	@Test
	public void queuedArticlesPlayNextThePlaylistGoesOnAfterTheLastOfThemAndTheQueueIsKeptForTheIssue() throws Exception {
		// Queued items go right after the current one, and the playlist keeps its own copies.
		// After C and then B are added, the timeline is A, then the queue C, B, then the rest of
		// the playlist B, C, D.
		controller.addQueueItem(article(C));
		controller.addQueueItem(article(B));
		run(300);
		assertEquals(List.of(C, B), queue());
		assertEquals(List.of(A, C, B, B, C, D), timeline());
		assertEquals(List.of(C, B), mediaService.get().getPlaylistStorage().getPlaylist(1301));

		// dropped at the top of the queue (the full player's drag and drop)
		controller.addQueueItem(article(B), 0);
		// Adding B at index 0 moves the queued B to the front instead of adding a second B: the
		// queue becomes [B, C]. The timeline collapses to A, B, C, D.
		run(300);
		assertEquals(List.of(B, C), queue());
		assertEquals(List.of(A, B, C, D), timeline());

		// After C is removed, the queue is [B], but the timeline still holds C because the
		// playlist's own C remains. The stored queue for 1301 follows the session's queue.
		controller.removeQueueItem(article(C));
		run(300);
		assertEquals(List.of(B), queue());
		assertEquals(List.of(A, B, C, D), timeline());
		assertEquals(List.of(B), mediaService.get().getPlaylistStorage().getPlaylist(1301));

		// the player is closed; when the issue's audio plays again, its queue comes back
		controller.getTransportControls().stop();
		// Stopping empties the session's queue, while the stored queue for 1301 keeps [B]. Playing
		// again with parentId 1301 then restores it.
		run(300);
		assertTrue(queue().isEmpty());
		controller.getTransportControls().playFromMediaId(A, playlistExtras());
		run(500);
		assertEquals(List.of(B), queue());
	}

	@Test
	public void anArticleQueuedTwiceStillLetsTheIssuePlayAgainWithItsQueue() throws Exception {
		controller.addQueueItem(article(C));
		controller.addQueueItem(article(C));
		// The queue accepts the same article twice and shows it as [C, C].
		run(300);
		assertEquals(List.of(C, C), queue());

		// the player is closed and the issue's audio is played again from its stored queue
		controller.getTransportControls().stop();
		run(300);
		controller.getTransportControls().playFromMediaId(A, playlistExtras());
		// Waiting until A plays again shows that the duplicate in the stored queue does not
		// prevent restarting the issue.
		assertTrue(runUntil(() -> A.equals(player().getCurrentGuid()) && player().getPosition() > 0, 3000));
		assertTrue(queue().contains(C));
	}

	@Test
	public void anArticleQueuedWhileTheLastOneOfThePlaylistPlaysFollowsIt() throws Exception {
		// D is the last item of the playlist, so the timeline has nothing after it.
		controller.getTransportControls().playFromMediaId(D, playlistExtras());
		assertTrue(runUntil(() -> D.equals(player().getCurrentGuid()) && player().getPosition() > 0, 3000));
		assertEquals(List.of(D), timeline());

		controller.addQueueItem(article(B));
		run(300);
		// Adding to the queue does not interrupt the current item: D keeps playing and B becomes
		// next.
		assertEquals(D, player().getCurrentGuid());
		assertEquals(B, timeline().get(1));
		assertEquals(List.of(B), queue());
	}

	@Test
	public void theEndOfTheQueuePausesAndAsksWhetherToGoOn() throws Exception {
		controller.addQueueItem(article(C));
		// The activity is created before the skip, so its fragment manager is there to show the
		// end-of-queue dialog.
		MMFullPlayerActivity screen = Robolectric.buildActivity(MMFullPlayerActivity.class).setup().get();
		controller.getTransportControls().skipToNext();
		assertTrue(runUntil(() -> C.equals(player().getCurrentGuid()) && player().getDuration() > 0, 3000));
		// Seeking to 300 ms before the end makes the queued item finish within the wait below.
		controller.getTransportControls().seekTo(player().getDuration() - 300);

		// the queued article ends: the player stops before the playlist's next one and asks
		assertTrue(runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("playerQueueEndedDialog") != null, 3000));
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("playerQueueEndedDialog");
		assertEquals(screen.getString(R.string.p4p_audio_queue_ended_info_next),
				((TextView) dialog.requireView().findViewById(R.id.p4p_audio_queueEnded_infoTextView)).getText().toString());
		// Playback is paused on the boundary between the queue and the playlist: C is still
		// current and D comes next.
		assertTrue(player().isPaused());
		assertEquals(List.of(C, D), timeline());

		dialog.requireView().findViewById(R.id.p4p_audio_queueEnded_ContinueButton).performClick();
		// Continue resumes playback, and the session reports STATE_PLAYING to its clients.
		assertTrue(runUntil(() -> !player().isPaused() && player().getPosition() > 0, 3000));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
	}

	@Test
	public void theSpeedChosenInTheFullPlayerPlaysFaster() throws Exception {
		MMFullPlayerActivity screen = Robolectric.buildActivity(MMFullPlayerActivity.class).setup().get();
		run(500);
		screen.findViewById(R.id.p4p_audio_playbackRateButton).performClick();
		run(300);
		PlayerSpeedFragment speed = (PlayerSpeedFragment) screen.getSupportFragmentManager().findFragmentByTag("playerSpeedDialog");
		SeekBar bar = speed.requireView().findViewById(R.id.p4p_audio_playerSpeed_seekBar);
		// The speed dialog opens with the bar at 1; per the step below, 3 stands for 1.5x.
		assertEquals(1, bar.getProgress());

		// the reader moves the bar to 1.5x and lets go
		bar.setProgress(3);
		// setProgress from code does not call onStopTrackingTouch, and the speed is applied only
		// when the reader lets go, so the listener is called directly.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(1.5f, player().getPlaybackRate(), 0f);
		controller.getTransportControls().seekTo(0);
		run(500);
		long start = player().getPosition();
		run(2000);
		// At 1.5x, 2000 ms of clock should move the position about 3000 ms; the 2500 ms threshold
		// leaves room for timing slack.
		assertTrue(player().getPosition() - start > 2500);
		// The label is written with a decimal comma.
		assertEquals("1,5x", ((TextView) screen.findViewById(R.id.p4p_audio_playbackRateValueTextView)).getText().toString());
	}

	@Test
	public void overMobileDataTheHintAsksOnceADayAndContinuePlaysTheArticle() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected mobile-type network, which is the condition under
		// which the hint applies.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		MobileDataUsageManager hint = new MobileDataUsageManager(RuntimeEnvironment.getApplication());
		// A fresh manager with no record of a shown hint says it is due.
		assertTrue(hint.shouldShowMobileDataUsageFragment());

		// as the article view asks before it plays an article's audio over mobile data
		MMFullPlayerActivity screen = Robolectric.buildActivity(MMFullPlayerActivity.class).setup().get();
		MobileDataUsageFragment dialog = new MobileDataUsageFragment();
		Bundle args = new Bundle();
		args.putString("bundlePlayerMobileDataUsageArticleId", B);
		dialog.setArguments(args);
		dialog.show(screen.getSupportFragmentManager(), "playerMobileDataUsageDialog");
		run(300);
		assertFalse(hint.shouldShowMobileDataUsageFragment());	// shown: not again within 24 hours

		((CompoundButton) dialog.requireView().findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox)).setChecked(true);
		dialog.requireView().findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton).performClick();
		assertTrue(runUntil(() -> B.equals(player().getCurrentGuid()) && player().getPosition() > 0, 3000));
		assertFalse(hint.shouldShowMobileDataUsageFragment());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
				.getBoolean("prefs_mobile_data_usage_hint_enabled", true));
	}
}
