/*
 * Walks one supplement download end to end: a click on the first supplement cover on home, its
 * progress layer shown, the zip of document 1301 unpacked to READY with its page files on disk and
 * the reader started, then the downloads list's supplements tab showing it and the delete flow
 * removing it from the archive and the disk. Each wait is a loop with a bounded number of tries,
 * so a step that never happens fails on the assert after it.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: a reader downloads the supplement from the home screen (progress on its cover, the pages
 * unpacked, the issue opened), finds it in the downloads list and deletes it there.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends AppHost {

	@Test
	public void downloadListAndDeleteAnIssue() throws Exception {
		MainActivity activity = startMain();
		passBoarding(activity);
		RecyclerView supplements = activity.findViewById(R.id.homeFragmentBeilagenRecyclerView);
		// Up to 50 waits of 200 ms for the supplement covers to be bound.
		for (int i = 0; i < 50 && supplements.getChildCount() == 0; i++)
			run(200);
		View cover = supplements.getChildAt(0);
		View progress = cover.findViewById(R.id.itemHomeSupplementsDownloadLayer);
		cover.performClick();
		// the cover's own updates, one main-looper task at a time: the first shows the progress
		for (int i = 0; i < 20 && progress.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Single tasks are run here because the same layer is INVISIBLE again once the download is
		// done.
		assertEquals(View.VISIBLE, progress.getVisibility());

		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(1301);
		for (int i = 0; i < 50 && App.get().getZipDirForDoc(doc).getStatus() != ZipDir.READY; i++)
			run(200);
		// The directory is kept to check after the delete that its files are gone.
		File dir = App.get().getZipDirForDoc(doc).getDir();
		assertTrue(new File(dir, "PagesMap.json").exists());
		assertTrue(new File(dir, "1301.1.pdf").exists());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.nav_burger_menu).performClick();
		run(500);
		activity.findViewById(R.id.menu_btn_donwloads).performClick();
		run(1000);
		activity.findViewById(R.id.dlTabBeilagen).performClick();
		run(1000);
		RecyclerView grid = activity.findViewById(R.id.dlGrid);
		// Only the one downloaded supplement is listed, under its name.
		assertEquals(1, grid.getChildCount());
		assertEquals("Wochenend-Journal", ((TextView) grid.getChildAt(0).findViewById(R.id.dlItemPdfNameText)).getText().toString());

		// Delete mode: the delete button, the item, confirm, then the dialog's positive button.
		activity.findViewById(R.id.tmgsFilterBtnDelete).performClick();
		grid.getChildAt(0).performClick();
		activity.findViewById(R.id.p4p_tmgs_options_delete_confirm).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 20 && !App.get().archive().getDocuments().isEmpty(); i++)
			run(200);
		assertTrue(App.get().archive().getDocuments().isEmpty());
		// The issue is gone from the archive, its zip status is NOT_PRESENT and the unpacked files
		// are removed.
		assertEquals(ZipDir.NOT_PRESENT, App.get().getZipDirForDoc(doc).getStatus());
		assertFalse(new File(dir, "PagesMap.json").exists());
	}
}
