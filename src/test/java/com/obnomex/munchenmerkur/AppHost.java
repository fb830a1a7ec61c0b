package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.widget.TextView;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Settings;
import com.obnomex.standin.ContentServer;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDlManager;

import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start class and the tests: the content stand-in on a loopback port with
 * the app's server setting pointed at it (before Robolectric creates the application), the system's
 * part in binding and starting the app's media service and in media sessions (MediaSessionHost),
 * the device's audio output (AudioOutput), and the passing of time on the main looper.
 */
public abstract class AppHost {

	protected static ContentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/content"), 0);
		System.setProperty(Consts.BASE_URL_PROPERTY, server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Lets the main looper run for the given time; its clock moves on with the real time. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			deliverServiceStarts();
			MediaSessionHost.deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			audioOutput.advance(100);
			Thread.sleep(100);
		}
	}

	/** Runs (see run) until the condition holds, at most the given time; tells whether it holds. */
	public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		for (long t = 0; t < millis && !done.getAsBoolean(); t += 100)
			run(100);
		return done.getAsBoolean();
	}

	/** The latest message dialog that is showing (not a progress dialog), or null. */
	public static Dialog shownDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (!(d instanceof ProgressDialog) && d.isShowing())
				return d;
		}
		return null;
	}

	/** Message of the dialog shown, or null. */
	public static String dialogMessage() {
		Dialog d = shownDialog();
		if (d instanceof AlertDialog)
			return String.valueOf(shadowOf((AlertDialog) d).getMessage());
		TextView message = d == null ? null : d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private static final AudioOutput audioOutput = new AudioOutput();

	/** The app's media service while it runs (bound by bindServices). */
	protected static ServiceController<MMMediaBrowserService> mediaService;
	private static int deliveredStarts;

	/** Android's part in startService: hands the intents started for the media service to its onStartCommand. */
	static void deliverServiceStarts() {
		if (mediaService == null)
			return;
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		while (deliveredStarts < started.size()) {
			Intent intent = started.get(deliveredStarts++);
			if (intent.getComponent() != null && MMMediaBrowserService.class.getName().equals(intent.getComponent().getClassName())
					&& !MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction()))
				mediaService.withIntent(intent).startCommand(0, deliveredStarts);
		}
	}

	/**
	 * Android's part when the app's process ends: its media service is destroyed; the media router
	 * of the process (whose system side Robolectric resets after each test), the download and
	 * storage managers (which hold the process's issue folder; the next test's app has another,
	 * which its own media manager uses), the usage tracker (which holds the process's files and
	 * server) and the network monitor (whose receiver is on the process's app) are gone.
	 */
	@After
	public void destroyServices() {
		ShadowAudioTrack.removeAudioDataListener(audioOutput);
		if (mediaService != null)
			mediaService.destroy();
		mediaService = null;
		deliveredStarts = 0;
		ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
		if (ZipDlManager.get() != null)
			ZipDlManager.get().shutDown();
		ReflectionHelpers.setStaticField(ZipDlManager.class, "smInstance", null);
		ReflectionHelpers.setStaticField(P4PStorageManager.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(NetworkMonitor.class, "mSingleton", null);
		if (P4PLifeTracker.get() != null)
			((ExecutorService) ReflectionHelpers.getField(P4PLifeTracker.get(), "mExecutor")).shutdownNow();
		ReflectionHelpers.setStaticField(P4PLifeTracker.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(TrackingManager.class, "mSingleton", null);
	}

	/**
	 * Android's part in bindService: creates the app's media browser service and hands its binder to
	 * the clients that bind it, as the system would.
	 */
	public static void bindServices() {
		ShadowAudioTrack.addAudioDataListener(audioOutput);
		mediaService = Robolectric.buildService(MMMediaBrowserService.class);
		MediaSessionHost.install(mediaService.get().getBaseContext());
		mediaService.create();
		MMMediaBrowserService service = mediaService.get();
		IBinder binder = service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MMMediaBrowserService.class), binder);
	}

	/**
	 * The device's part: its shared (external) storage is mounted, as on a phone. All paths count as on
	 * it: the app's process-wide singletons keep the folders of the test that ran first in this JVM.
	 */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(new File("/"), Environment.MEDIA_MOUNTED);
	}

	/** Starts MainActivity as the launcher does and runs until its init is done. */
	public static MainActivity startMain() throws InterruptedException {
		mountStorage();
		bindServices();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run(5000);
		return main.get();
	}

	/**
	 * Last after each test (after the @After methods): the settings the app loaded for its user
	 * (login, App-Id) are dropped, as with the end of the process; the next test's app loads its own.
	 */
	@Rule
	public final ExternalResource newProcessSettings = new ExternalResource() {
		@Override
		protected void after() {
			ReflectionHelpers.setStaticField(Settings.class, "smSingleton", null);
		}
	};

	/** The last MainActivity startMain() started (for pause/resume as the system does). */
	protected static ActivityController<MainActivity> main;

	/**
	 * After each test the reader leaves the app (its activity is closed, so the app counts as inactive
	 * again) and the app's files and downloads are removed, so that the next test starts as a fresh
	 * install although the JVM, and with it the app's singletons (and the folders they hold), live on.
	 */
	@After
	public void closeApp() {
		if (main != null) {
			try {
				main.pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
			}
			main = null;
		}
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File[] children = files == null ? null : files.listFiles();
		for (File child : children == null ? new File[0] : children)
			deleteTree(child);
		if (ZipDlManager.get() != null && ZipDlManager.get().getBaseDir() != null)
			deleteTree(ZipDlManager.get().getBaseDir());
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (File child : children == null ? new File[0] : children)
			deleteTree(child);
		f.delete();
	}

	/** Clicks the first of the buttons that is shown (a boarding screen's next button). */
	static void clickShown(MainActivity activity, int[] ids) {
		for (int id : ids) {
			View button = activity.findViewById(id);
			if (button != null && button.isShown()) {
				button.performClick();
				return;
			}
		}
	}

	/**
	 * A first start shows the boarding (login, tutorial, region, push settings): goes on as a reader
	 * would, with each screen's next button, until the boarding is done.
	 */
	public static void passBoarding(MainActivity activity) throws InterruptedException {
		int[] next = {R.id.login_btn_next, R.id.tutorial_btn_next, R.id.region_btn_next, R.id.push_btn_next};
		for (int i = 0; i < 30 && !MMApp.get().isBoardingDone(); i++) {
			clickShown(activity, next);
			run(1000);
		}
	}
}
