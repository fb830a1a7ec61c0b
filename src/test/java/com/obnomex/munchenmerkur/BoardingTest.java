/*
 * Drives the app's start-up against the test content server: a first start walked through the
 * boarding screens until the app marks boarding done, a browsable link that opens a deep-link page
 * only for a known path, and the rating popup that comes up on a return to the app once its timer
 * parameter is "0". Each test builds MainActivity through the host's helpers and waits with run or
 * runUntil between steps, so the app's delayed work and server replies land before the asserts.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.obnomex.munchenmerkur.HomeSteps.appJson;
import static com.obnomex.munchenmerkur.HomeSteps.docIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the boarding of a first start, deep links into the app and the rating popup. */
@RunWith(RobolectricTestRunner.class)
public class BoardingTest extends AppHost {

	@Test
	public void firstStartLeadsThroughBoardingToHome() throws Exception {
		MainActivity activity = startMain();
		// The loop hands all four next buttons to clickShown on every step, so it needs no
		// knowledge of which boarding screen comes next.
		int[] next = {R.id.login_btn_next, R.id.tutorial_btn_next, R.id.region_btn_next, R.id.push_btn_next};
		List<String> steps = new ArrayList<>();
		List<String> pages = new ArrayList<>();
		// At most ten rounds, so a boarding that never finishes ends here and fails on the list
		// assert below; five screens are expected.
		for (int i = 0; i < 10 && !MMApp.get().isBoardingDone(); i++) {
			Fragment step = activity.getCurrentFullscreenFragment();
			steps.add(step.getClass().getSimpleName());
			if (step instanceof TutorialFragment) {
				// A tutorial page is either HTML loaded as data with a base URL or a plain URL;
				// whichever of the two was loaded is recorded.
				ShadowWebView web = shadowOf((WebView) step.getView().findViewById(R.id.tutorialWebView));
				pages.add(web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl());
			}
			clickShown(activity, next);
			run(1000);
		}
		// The tutorial shows twice: once after login, and again as the last step after the push
		// settings.
		assertEquals(Arrays.asList("LoginFragment", "TutorialFragment", "RegionsFragment", "PushSettingsFragment", "TutorialFragment"), steps);
		// first the hello message of the main JSON, at the end the tutorial page
		assertEquals(Arrays.asList("Willkommen beim Tagblatt E-Paper!", server.baseUrl() + "/pages/tutorial.html"), pages);
		// Once boarding is done no fullscreen step is left over the home screen.
		assertNull(activity.getCurrentFullscreenFragment());
		RecyclerView covers = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		// Home must list four covers within five seconds of the boarding's end.
		assertTrue(runUntil(() -> docIds(covers).size() == 4, 5000));
	}

	@Test
	public void deepLinkOpensItsPageOnlyForKnownPaths() throws Exception {
		// The query stays on the link because the whole data string, query included, is expected
		// as the WebView's loaded URL.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://epaper.example/passwort-zuruecksetzen?code=42"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		// The platform must resolve the browsable VIEW intent to MainActivity; otherwise launching
		// it below would test nothing, and an empty result fails on get(0).
		List<ResolveInfo> handlers = App.get().getPackageManager().queryIntentActivities(link, 0);
		assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);

		bindServices();
		// Built by hand with the link as its launch intent rather than through startMain; the
		// controller is also stored in the host's main field.
		ActivityController<MainActivity> controller = main = Robolectric.buildActivity(MainActivity.class, link).setup();
		run(3000);
		Fragment page = controller.get().getCurrentHighFullscreenFragment();
		assertTrue(page instanceof DeeplinkWebViewDialogFragment);
		assertEquals(link.getDataString(), shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());

		// Back closes the page, then a second link reaches the running activity through newIntent;
		// its path is not a known one, so no page opens.
		controller.get().onBackPressed();
		run(500);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://epaper.example/ausgabe/1101")));
		run(500);
		assertNull(controller.get().getCurrentHighFullscreenFragment());
	}

	@Test
	public void ratingPopupAfterUsageTimeLeadsToStore() throws Exception {
		// The test edits the map appJson returns and puts the old value back in finally, so a
		// failure here still leaves the parameter as it was for other tests.
		Map<String, Object> params = appJson(server, "parameters");
		Object before = params.put("ratePopupTimer", "0");
		try {
			MainActivity activity = startMain();
			ActivityController<MainActivity> controller = main;
			passBoarding(activity);
			// No dialog may show right after boarding; the popup waits for a return to the app.
			assertNull(dialogMessage());

			// the reader leaves the app and comes back
			controller.pause().stop();
			run(300);
			controller.restart().resume();
			run(500);
			assertEquals(activity.getString(R.string.ratingDialog1Title), dialogMessage());
			// The first dialog's positive button leads to a second dialog, whose positive button
			// must start the store page for this app's own package.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run(500);
			AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.ratingDialog2Title), String.valueOf(shadowOf(rating).getTitle()));
			rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run(500);
			assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

			// rated once, asked never again
			controller.pause().stop();
			run(300);
			controller.restart().resume();
			run(500);
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// The default true means a missing key also fails, so the preference has to be written
			// false after rating.
			assertFalse(activity.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).getBoolean("spNeedToShow", true));
		} finally {
			params.put("ratePopupTimer", before);
		}
	}
}
