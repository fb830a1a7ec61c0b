package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the newspaper app as Android would, under Robolectric: the content stand-in on a loopback
 * port, the app's server setting pointed at it, CloneApp (the manifest's application) and the
 * launcher MainActivity; the main looper runs until the home screen has its issues, and the window
 * is written to target/start-app.png. Not a test: run with
 * {@code mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

	/** The Weekli widget's key setting (no real key: the content stand-in serves the widget). */
	@BeforeClass
	public static void setWeekliKey() {
		System.setProperty(Consts.WEEKLI_API_KEY_PROPERTY, "standin-key");
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// a phone's screen, 1080 x 1920 pixels, as the PNG shows it
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		MainActivity activity = startMain();
		passBoarding(activity);
		run(10000);
		writePng(activity.getWindow().getDecorView(), new File("target/start-app.png"));
	}

	/** Lays the window out at a phone's size and draws it into a PNG. */
	static void writePng(View window, File file) throws Exception {
		window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
