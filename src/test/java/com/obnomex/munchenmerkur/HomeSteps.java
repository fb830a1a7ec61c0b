package com.obnomex.munchenmerkur;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.standin.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Steps a reader takes, shared by the tests of start, regions, archive and boarding. */
final class HomeSteps {

	private HomeSteps() {
	}

	/** Opens the drawer menu with its burger button and taps the entry with the given id. */
	static void menu(MainActivity activity, int entryId) throws InterruptedException {
		activity.findViewById(R.id.nav_burger_menu).performClick();
		AppHost.run(300);
		activity.findViewById(entryId).performClick();
		AppHost.run(1000);
	}

	/** Ids of the documents a row of covers holds. */
	static List<Long> docIds(RecyclerView row) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < row.getAdapter().getItemCount(); i++)
			ids.add(row.getAdapter().getItemId(i));
		return ids;
	}

	/** Width of the bitmap the image view shows, 0 when it shows none. */
	static int imageWidth(View item, int imageId) {
		Drawable d = ((ImageView) item.findViewById(imageId)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	/**
	 * A part of the stand-in's app.json (the main JSON it serves), at the given key path; a test
	 * changes it to play a server with other settings.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> appJson(ContentServer server, String... path) {
		Map<String, Object> m = server.content().mApp;
		for (String key : path)
			m = (Map<String, Object>) m.get(key);
		return m;
	}
}
