package com.obnomex.munchenmerkur.audio;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.munchenmerkur.PdfActivity;
import com.obnomex.munchenmerkur.R;
import com.obnomex.standin.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: the audio of an issue, from the app's start: the reader's playlist button opens the full
 * player with the issue's audio articles, a tap plays one, the mini player follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJobTest extends AppHost {

	/** The values of the start_tts events the stand-in received. */
	@SuppressWarnings("unchecked")
	static List<List<Object>> trackedStarts() {
		List<List<Object>> l = new ArrayList<>();
		for (java.util.Map<String, Object> e : server.store().trackingEvents())
			if ("start_tts".equals(e.get("type")))
				l.add((List<Object>) e.get("values"));
		return l;
	}

	/** The rows of a list, laid out at a phone's width. */
	static List<View> rows(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** The texts of the rows' TextViews with the given id, in row order. */
	static List<String> texts(RecyclerView list, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(list))
			if (row.findViewById(id) instanceof TextView)
				texts.add(((TextView) row.findViewById(id)).getText().toString());
		return texts;
	}

	/** The first row that has a view with the given id (with the given text, unless null). */
	static View row(RecyclerView list, int id, String text) {
		for (View row : rows(list)) {
			View v = row.findViewById(id);
			if (v != null && (text == null || text.equals(((TextView) v).getText().toString())))
				return row;
		}
		throw new AssertionError("no row with " + text);
	}

	/** From the home screen: downloads the first supplement (tapping its cover) and opens it in the reader. */
	static ActivityController<PdfActivity> openSupplement(ActivityController<MainActivity> main) throws InterruptedException {
		RecyclerView supplements = main.get().findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertTrue(runUntil(() -> supplements.getChildCount() > 0, 10000));
		Intent intent = null;
		for (int i = 0; i < 40 && intent == null; i++) {
			supplements.getChildAt(0).performClick();
			run(500);
			intent = shadowOf(main.get()).getNextStartedActivity();
		}
		main.pause().stop();
		return Robolectric.buildActivity(PdfActivity.class, intent).setup();
	}

	/** Opens the full player with the reader's playlist button (once the issue's audio list is loaded). */
	static ActivityController<MMFullPlayerActivity> openFullPlayer(ActivityController<PdfActivity> reader) throws InterruptedException {
		View playlistButton = reader.get().findViewById(R.id.pdfOverlayPlaylistBtn);
		assertTrue(runUntil(playlistButton::isEnabled, 5000));
		playlistButton.performClick();
		run(300);
		Intent intent = shadowOf(reader.get()).getNextStartedActivity();
		reader.pause().stop();
		ActivityController<MMFullPlayerActivity> player = Robolectric.buildActivity(MMFullPlayerActivity.class, intent).setup();
		run(1000);
		return player;
	}

	@Test
	public void listsTheOnlyAudioArticleOfAnIssue() throws Exception {
		// the server's newest supplement has audio for its first article alone
		Content.Article second = server.content().issue(1301).article("1301-2");
		second.mAudio = false;
		try {
			passBoarding(startMain());
			ActivityController<MMFullPlayerActivity> player = openFullPlayer(openSupplement(main));
			RecyclerView rows = player.get().findViewById(R.id.p4p_audio_contentRecyclerView);
			assertEquals(List.of("Wandern an der Küste"), texts(rows, R.id.p4p_audio_item_titleTextView));
			player.pause().stop().destroy();
		} finally {
			second.mAudio = true;
		}
	}

	@Test
	public void playsAnArticleOfTheIssueAndShowsItInTheMiniPlayer() throws Exception {
		passBoarding(startMain());
		ActivityController<PdfActivity> reader = openSupplement(main);
		// the reader's playlist button opens the full player with the issue's audio articles
		ActivityController<MMFullPlayerActivity> player = openFullPlayer(reader);
		RecyclerView rows = player.get().findViewById(R.id.p4p_audio_contentRecyclerView);
		assertEquals(List.of("Wandern an der Küste", "Fischbrötchen selbst gemacht"), texts(rows, R.id.p4p_audio_item_titleTextView));

		// a tap on the first article plays it; the full player shows it with its player
		row(rows, R.id.p4p_audio_item_titleTextView, "Wandern an der Küste").performClick();
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(player.get());
		assertTrue(runUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 3000));
		assertEquals("1301-1", BaseMediaBrowserService.getPlayer().getCurrentGuid());
		assertTrue(runUntil(() -> texts(rows, R.id.p4p_audio_titleTextView).contains("Wandern an der Küste"), 2000));
		assertEquals(View.VISIBLE, row(rows, R.id.p4p_audio_playbackRateButton, null).findViewById(R.id.p4p_audio_pauseButton).getVisibility());
		// the start of listening reaches the platform's usage tracking
		assertTrue(runUntil(() -> !trackedStarts().isEmpty(), 3000));
		assertEquals(List.of("1301-1", 1301L, 0L, "Wandern an der Küste", "Reise"), trackedStarts().get(0).subList(0, 5));

		// back in the app (full player closed, reader left): the mini player shows the article
		player.get().findViewById(R.id.p4p_audio_closeButton).performClick();
		player.pause().stop().destroy();
		reader.restart().resume();
		run(300);
		reader.get().onBackPressed();
		reader.pause().stop();	// not destroyed: PdfReaderActivity.onDestroy ends the process (System.exit) when it has no lib open
		main.restart().resume();
		View mini = main.get().getSupportFragmentManager().findFragmentById(R.id.main_mini_player).requireView();
		assertTrue(runUntil(mini::isShown, 3000));
		assertEquals("Wandern an der Küste", ((TextView) mini.findViewById(R.id.p4p_audio_titleTextView)).getText().toString());
		assertEquals(View.VISIBLE, mini.findViewById(R.id.p4p_audio_pauseButton).getVisibility());
		ProgressBar progress = mini.findViewById(R.id.p4p_audio_progressBar);
		assertTrue(runUntil(() -> progress.getProgress() > 0, 3000));

		// the playlist goes on with the second article; at its end the player stops and the mini player hides
		assertTrue(runUntil(() -> "1301-2".equals(BaseMediaBrowserService.getPlayer().getCurrentGuid()), 10000));
		assertTrue(runUntil(() -> !mini.isShown(), 10000));
		assertEquals(PlaybackStateCompat.STATE_STOPPED, MediaControllerCompat.getMediaController(main.get()).getPlaybackState().getState());
		ContentManager content = mediaService.get().getContentManager();
		assertTrue(content.getPlaybackProgress(content.findItem("1301-1"), 100) > 90);
	}
}
