package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.standin.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static com.obnomex.munchenmerkur.HomeSteps.appJson;
import static com.obnomex.munchenmerkur.HomeSteps.docIds;
import static com.obnomex.munchenmerkur.HomeSteps.imageWidth;
import static com.obnomex.munchenmerkur.HomeSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, start and home, and the outcomes of the app's init (ok, cached, no network, forced update). */
@RunWith(RobolectricTestRunner.class)
public class AppInitTest extends AppHost {

	@Test
	public void startShowsNewestCoversSupplementsAndHelloMessage() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		assertEquals(AppState.INIT_OK, App.get().getState().getStatusCode());

		// the region's issues, newest first, with their large cover images from the server
		RecyclerView covers = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		assertTrue(runUntil(() -> docIds(covers).size() == 4, 5000));
		assertEquals(Arrays.asList(1101L, 1102L, 1103L, 1104L), docIds(covers));
		// A first-cover image width of 600 shows that the large cover from the server has loaded.
		assertTrue(runUntil(() -> imageWidth(covers.getChildAt(0), R.id.itemHomeMainCoverImg) == 600, 10000));
		RecyclerView supplements = activity.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		assertEquals(Arrays.asList(1301L), docIds(supplements));
		assertTrue(runUntil(() -> imageWidth(supplements.getChildAt(0), R.id.itemHomeSupplementsCoverImg) > 0, 10000));
		assertEquals(View.GONE, activity.findViewById(R.id.homeFragmentLeafletSectionTitle).getVisibility());

		menu(activity, R.id.settMainHelloMsgBtn);
		WebView page = activity.getCurrentFullscreenFragment().getView().findViewById(R.id.webView);
		assertEquals("Willkommen beim Tagblatt E-Paper!", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void serverGoneAfterFirstInitUsesCachedData() throws Exception {
		MainActivity activity = startMain();
		assertEquals(AppState.INIT_OK, App.get().getState().getStatusCode());
		// This is the static @AfterClass method called directly. The matching startServer in
		// finally starts a new server on a free port (port 0) and points the base URL property at
		// it, so the class's @AfterClass still has a server to stop.
		stopServer();
		try {
			// Init runs again with the server gone, so the state can only reach INIT_OK_CACHED
			// from what the first init stored.
			App.get().initApp(true);
			assertTrue(runUntil(() -> App.get().getState().getStatusCode() == AppState.INIT_OK_CACHED, 10000));
			assertEquals(3, App.get().getState().getPdfPlaces().getGroups().size());
			assertEquals(activity.getString(R.string.appLoadedFromCache), dialogMessage());
		} finally {
			startServer();
		}
	}

	@Test
	public void noNetworkAtFirstStartStopsWithMessage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = startMain();
		assertEquals(AppState.INIT_ERROR_NO_NETWORK, App.get().getState().getStatusCode());
		assertEquals(activity.getString(R.string.errorLoadingAppNoNetwork), dialogMessage());
		assertNull(activity.getCurrentFragment());
	}

	@Test
	public void newerMinimumVersionForcesUpdate() throws Exception {
		Map<String, Object> minVersion = appJson(server, "appSettings", "Android", "minVersion");
		// The served app settings are changed in place; the old value is kept so finally can put
		// it back.
		Object before = minVersion.put("default", "99.0");
		try {
			MainActivity activity = startMain();
			assertEquals(AppState.FORCED_UPDATE, App.get().getState().getStatusCode());
			assertNull(App.get().getState().getPdfPlaces());
			assertEquals(activity.getString(R.string.forcedUpdateMessage), dialogMessage());
			// The dialog's positive button must open the store page for this package and finish
			// the activity.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run(200);
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
			assertTrue(activity.isFinishing());
		} finally {
			minVersion.put("default", before);
			// the app ends its process when this activity is destroyed: the host only stops it
			main.pause().stop();
			// Clearing main makes AppHost's closeApp skip destroying this activity.
			main = null;
		}
	}
}
