package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.standin.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the topic monitor (Themenagent): a search phrase kept as a topic, its hits, switched off
 * and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicMonitorTest extends ArticleHost {

	/** Saves the phrase as a topic from the search screen, then opens the Themenagent from the menu. */
	static RecyclerView addTopicAndOpenMonitor(MainActivity main, String phrase) throws InterruptedException {
		// The search must run before the add-topic button is pressed, because the topic takes its
		// phrase from the last search.
		SearchFilterTest.openSearch(main);
		SearchFilterTest.search(main, phrase);
		main.findViewById(R.id.tmgs_search_add_topic_btn).performClick();
		run(1500);
		// This toast is the app's confirmation that the topic was saved.
		assertEquals("Das Thema wurde zum Themenagent hinzugefügt.", ShadowToast.getTextOfLatestToast());
		// Going back closes the search screen, so that the drawer can be opened from home.
		main.findViewById(R.id.tmgs_search_back_btn).performClick();
		run(500);
		main.openDrawerMenu();
		run(500);
		main.findViewById(R.id.menu_btn_themenagent).performClick();
		run(1000);
		RecyclerView folders = main.findViewById(R.id.tmgs_tm_folders_recycler);
		// Waits for exactly one folder and for the end of loading, so monitorHits afterwards reads
		// a finished query.
		assertTrue(runUntil(() -> folders.getChildCount() == 1 && !main.findViewById(R.id.tmgs_progress).isShown(), 5000));
		return folders;
	}

	static List<String> monitorHits() {
		List<String> ids = new ArrayList<>();
		// This reads the monitor's own last query, not the search screen's last query.
		TMGSQuery query = TMGSManager.get().getLastTopicMonitorQuery();
		for (TMGSItem item : query.getReponse().getArticleItems())
			ids.add(item.getArticle().getArticleId());
		// Sorting makes the check independent of the server's order; for "Nordhafen" it gives
		// 1101-1, 1101-4, 1102-1.
		Collections.sort(ids);
		return ids;
	}

	static List<Store.Topic> topics() {
		// Copies the topics while holding the store's lock, so the copy is not taken in the middle
		// of a change made by code that locks the same store.
		synchronized (server.store()) {
			List<Store.Topic> all = new ArrayList<>();
			// mTopics maps keys to collections of topics; all of them are merged into one flat
			// list.
			server.store().mTopics.values().forEach(all::addAll);
			return all;
		}
	}

	@Test
	public void searchKeptAsTopicListsItsHits() throws Exception {
		MainActivity main = startHome();
		RecyclerView folders = addTopicAndOpenMonitor(main, "Nordhafen");
		assertEquals("Nordhafen", ((TextView) folders.getChildAt(0).findViewById(R.id.tmgs_tm_folder_phrase)).getText().toString());
		// An activated folder row marks a topic that is switched on.
		assertTrue(folders.getChildAt(0).isActivated());
		assertEquals(List.of("1101-1", "1101-4", "1102-1"), monitorHits());
		assertTrue(main.findViewById(R.id.tmgsRecyclerView).isShown());
	}

	/** A topic switched off brings no hits; a deleted topic leaves the monitor and the server. */
	@Test
	public void topicSwitchedOffAndDeleted() throws Exception {
		MainActivity main = startHome();
		RecyclerView folders = addTopicAndOpenMonitor(main, "Nordhafen");

		// A click on the folder row switches the topic off; an inactive topic brings no hits.
		folders.getChildAt(0).performClick();
		assertTrue(runUntil(() -> main.findViewById(R.id.p4p_tmgs_no_results_text).isShown(), 5000));
		assertFalse(folders.getChildAt(0).isActivated());
		assertEquals(List.of(), monitorHits());
		assertFalse(topics().get(0).mActive);

		folders.getChildAt(0).findViewById(R.id.tmgs_tm_folder_delete_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(() -> main.findViewById(R.id.tmgs_tm_empty_text).isShown(), 5000));
		// Once deleted, the topic is gone from the server's store as well as from the screen.
		assertEquals(List.of(), topics());
	}
}
