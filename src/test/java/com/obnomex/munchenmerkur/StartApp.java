package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import android.content.ComponentName;
import android.service.media.MediaBrowserService;

import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.standin.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the newspaper app as Android would, under Robolectric: the content stand-in on a loopback
 * port, the app's server setting pointed at it, CloneApp (the manifest's application) and the
 * launcher MainActivity; the main looper runs until the home screen has its issues, and the window
 * is written to target/start-app.png. Not a test: run with
 * {@code mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static ContentServer server;

	/** Runs before Robolectric creates the application, whose setupConfig() reads the server setting. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/content"), 0);
		System.setProperty(Consts.BASE_URL_PROPERTY, server.baseUrl());
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		try {
			bindServices();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			View window = activity.getWindow().getDecorView();
			run(5000);
			// a first start shows the boarding (login, tutorial, region, push settings): go on as a
			// reader would, with each screen's next button
			int[] next = {R.id.login_btn_next, R.id.tutorial_btn_next, R.id.region_btn_next, R.id.push_btn_next};
			for (int i = 0; i < 30 && !MMApp.get().isBoardingDone(); i++) {
				for (int id : next) {
					View button = activity.findViewById(id);
					if (button != null && button.isShown()) {
						System.out.println("Boarding: " + activity.getResources().getResourceEntryName(id));
						button.performClick();
						break;
					}
				}
				run(1000);
			}
			run(10000);
			writePng(window, new File("target/start-app.png"));
		} finally {
			server.stop();
		}
	}

	/** Lets the main looper run for the given time; its clock moves on with the real time. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Android's part in bindService: creates the app's media browser service and hands its binder to
	 * the clients that bind it, as the system would.
	 */
	static void bindServices() {
		MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
		android.os.IBinder binder = service.onBind(new android.content.Intent(MediaBrowserService.SERVICE_INTERFACE));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MMMediaBrowserService.class), binder);
	}

	/** Lays the window out at a phone's size and draws it into a PNG. */
	static void writePng(View window, File file) throws Exception {
		window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
