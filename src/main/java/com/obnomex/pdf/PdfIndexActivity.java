/*
 * Shows the raw pages of the document open in the running reader as a grid built in code, each
 * cell an image above a label. The adapter reuses cells through a ThumbHolder kept in each cell's
 * tag. Binding a holder sets the label, shows any thumb the reader's tile manager already has, and
 * registers the holder for a later one, which is posted to the main thread and dropped if the cell
 * shows another page by then.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Grid of the thumbs of all pages of the open document. Tapping one closes the grid with the
 * result code raw page index plus 1, which makes the reader open that page.
 */
public class PdfIndexActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	protected GridView mGrid;
	/**
	 * Taken once in onCreate; adapter position n is always mPages[n].
	 */
	protected PdfRawPage[] mPages;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PdfReaderActivity reader = PdfReaderActivity.get();
		// Without a reader, its pdf library or a page array, the activity finishes before any
		// layout is set.
		mPages = reader != null && reader.getPdfLib() != null ? reader.getAllPdfRawPages() : null;
		if (mPages == null) {
			finish();
			return;
		}
		float dp = getResources().getDisplayMetrics().density;
		mGrid = new GridView(this);
		mGrid.setNumColumns(GridView.AUTO_FIT);
		// AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many 110dp columns as the width allows, then
		// widens them to fill it; at density 2.0 the base width is 220 px.
		mGrid.setColumnWidth((int) (110 * dp));
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGrid.setVerticalSpacing((int) (8 * dp));
		mGrid.setHorizontalSpacing((int) (8 * dp));
		int pad = (int) (8 * dp);
		mGrid.setPadding(pad, pad, pad, pad);
		mGrid.setBackgroundColor(0xFF303030);
		mGrid.setAdapter(new ThumbsAdapter());
		mGrid.setOnItemClickListener(this);
		setContentView(mGrid);
		int[] curr = reader.getCurrRawPageIdx();
		// Scrolls to the first shown raw page; when two pages are shown, only the first index is
		// used.
		if (curr != null && curr.length > 0) {
			mGrid.setSelection(curr[0]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position n gives result code n+1, so page 0 returns 1 and never equals RESULT_CANCELED,
		// which is 0.
		setResult(position + 1);
		finish();
	}

	/**
	 * Index 4 with no logical number gives "Seite 5"; otherwise the overlay controller formats the
	 * numbers, or else two numbers give "Seiten 12-13" and one gives "Seite 12".
	 */
	protected String pageLabel(PdfRawPage page) {
		int[] no = page.getLogicalPageNumber();
		if (no == null) {
			return "Seite " + (page.getIdx() + 1);
		}
		PdfReaderActivity reader = PdfReaderActivity.get();
		if (reader != null && reader.getOverlayController() != null) {
			return reader.getOverlayController().formatThumbPageIdxText(no);
		}
		return no.length > 1 ? "Seiten " + no[0] + "-" + no[1] : "Seite " + no[0];
	}

	protected class ThumbsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public Object getItem(int position) {
			return mPages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThumbHolder holder;
			if (convertView == null) {
				float dp = getResources().getDisplayMetrics().density;
				LinearLayout item = new LinearLayout(PdfIndexActivity.this);
				item.setOrientation(LinearLayout.VERTICAL);
				item.setGravity(Gravity.CENTER_HORIZONTAL);
				ImageView img = new ImageView(PdfIndexActivity.this);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				item.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (140 * dp)));
				TextView label = new TextView(PdfIndexActivity.this);
				label.setTextColor(0xFFFFFFFF);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				item.addView(label);
				holder = new ThumbHolder(img, label);
				item.setTag(holder);
				convertView = item;
			} else {
				holder = (ThumbHolder) convertView.getTag();
			}
			holder.setup(mPages[position]);
			return convertView;
		}
	}

	protected class ThumbHolder implements PdfTileListener {
		final ImageView mImage;
		final TextView mLabel;
		/**
		 * The page bound now; onTileAvailable checks it because a reused cell may have moved to
		 * another page.
		 */
		PdfRawPage mPage;

		ThumbHolder(ImageView image, TextView label) {
			mImage = image;
			mLabel = label;
		}

		void setup(PdfRawPage page) {
			mPage = page;
			mLabel.setText(pageLabel(page));
			// Cleared so a reused cell does not keep the previous page's thumb while this one is
			// pending.
			mImage.setImageBitmap(null);
			PdfReaderActivity reader = PdfReaderActivity.get();
			PdfTileManager tm = reader != null ? reader.getTileManager() : null;
			if (tm != null) {
				// A returned tile with a bitmap shows at once; otherwise the image stays empty
				// until onTileAvailable.
				PdfTileManager.Tile t = tm.requestThumbTile(page.getIdx(), this);
				if (t != null && t.getBitmap() != null) {
					mImage.setImageBitmap(t.getBitmap());
				}
			}
		}

		@Override
		public void onTileAvailable(final PdfTileManager.Tile tile, boolean fullPage) {
			final Bitmap bm = tile.getBitmap();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPage != null && mPage.getIdx() == tile.getRawPageIdx()) {
						mImage.setImageBitmap(bm);
					}
				}
			});
		}
	}
}
