package com.obnomex.munchenmerkur;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.View;

import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.standin.ContentServer;
import com.obnomex.util.download.zip.ZipDlManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start class and the tests: the content stand-in on a loopback port with
 * the app's server setting pointed at it (before Robolectric creates the application), the system's
 * part in binding the app's media service, and the passing of time on the main looper.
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Android's part in bindService: creates the app's media browser service and hands its binder to
	 * the clients that bind it, as the system would.
	 */
	public static void bindServices() {
		MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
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

	/**
	 * A first start shows the boarding (login, tutorial, region, push settings): goes on as a reader
	 * would, with each screen's next button, until the boarding is done.
	 */
	public static void passBoarding(MainActivity activity) throws InterruptedException {
		int[] next = {R.id.login_btn_next, R.id.tutorial_btn_next, R.id.region_btn_next, R.id.push_btn_next};
		for (int i = 0; i < 30 && !MMApp.get().isBoardingDone(); i++) {
			for (int id : next) {
				View button = activity.findViewById(id);
				if (button != null && button.isShown()) {
					button.performClick();
					break;
				}
			}
			run(1000);
		}
	}
}
