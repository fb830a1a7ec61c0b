/*
 * Typing into the search field is debounced on the main looper; startSearch then cancels any
 * earlier task and asks the provider for a new PdfTextSearchTask. The task's thread reports
 * through the listener methods, which copy its hits into mResults under this object's lock and
 * post a UI refresh. That refresh snapshots mResults and the indicator flag into mShownResults and
 * mShownIndicator, which the adapter methods read. The list shows those hits plus one trailing row
 * while mTask is set. A tap on a hit opens its page through the reader activity.
 */
package com.obnomex.pdf.engine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's text search: it runs the search for the text typed into the search field, lists the
 * hits (plus one row telling the scan progress, or the hit count once done) and, when a hit is
 * tapped, opens its page and marks it there.
 */
public class PdfTextSearchController extends BaseAdapter implements PdfTextSearchListener, AdapterView.OnItemClickListener,
		TextWatcher, TextView.OnEditorActionListener {

	/**
	 * Checked on the trimmed text both in afterTextChanged and in startSearch; a shorter phrase
	 * clears the results instead of searching.
	 */
	protected static final int MIN_SEARCH_PHRASE_LEN = 3;
	/**
	 * Typing pauses this long before the search starts.
	 */
	protected static final long SEARCH_DELAY_MS = 600;

	/**
	 * Row views are found by these tags in ItemViewHolder, so createItemView must set the same
	 * tags.
	 */
	protected static final String TAG_TITLE = "pdfSearchItemTitle";
	protected static final String TAG_TEXT = "pdfSearchItemText";
	protected static final String TAG_THUMB = "pdfSearchItemThumb";
	protected static final String TAG_THUMB_DOUBLE = "pdfSearchItemThumbDouble";

	protected final PdfTextSearchProvider mProvider;
	/**
	 * Bound to the main looper: the debounced search start, list refreshes and thumbnail updates
	 * all run on the UI thread through it.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	protected EditText mSearchEdit;
	protected ListView mResultsListView;

	/**
	 * The current search, or null. While it is set, running or completed, the list shows the
	 * indicator row.
	 */
	protected PdfTextSearchTask mTask;
	/**
	 * Written from the search thread's callbacks under this object's lock. The list never reads it
	 * directly.
	 */
	protected List<PdfTextSearchResult> mResults = new ArrayList<PdfTextSearchResult>();
	/**
	 * What the list shows: the hits and whether the indicator row is shown, taken over from the
	 * search (which runs on its own thread) on the UI thread only, as the list requires.
	 */
	protected List<PdfTextSearchResult> mShownResults = new ArrayList<PdfTextSearchResult>();
	protected boolean mShownIndicator;
	protected PdfTextSearchResult mSelectedResult;

	/**
	 * %d receives the number of shown hits, e.g. 7 gives "7 Treffer".
	 */
	protected String mScanCompletedTextTemplate = "%d Treffer";
	/**
	 * Logical page numbers of the page the search last reported; null until the first page is
	 * reported.
	 */
	protected int[] mCurrentScanTargetLogicalPageNo;

	/**
	 * Reads the field's text when it runs, not when it is scheduled, so it always searches the
	 * latest input.
	 */
	protected final Runnable mStartSearchRunnable = new Runnable() {
		@Override
		public void run() {
			startSearch(mSearchEdit != null ? mSearchEdit.getText().toString() : null);
		}
	};

	public PdfTextSearchController(PdfTextSearchProvider provider) {
		mProvider = provider;
	}

	public void setSearchEdit(EditText edit) {
		// The previous field is detached so it no longer schedules searches or triggers
		// onEditorAction.
		if (mSearchEdit != null) {
			mSearchEdit.removeTextChangedListener(this);
			mSearchEdit.setOnEditorActionListener(null);
		}
		mSearchEdit = edit;
		if (mSearchEdit != null) {
			// With the search action, the keyboard's action key arrives in onEditorAction as
			// IME_ACTION_SEARCH.
			mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			mSearchEdit.setSingleLine(true);
			mSearchEdit.addTextChangedListener(this);
			mSearchEdit.setOnEditorActionListener(this);
		}
	}

	public void setResultsListView(ListView listView) {
		mResultsListView = listView;
		if (mResultsListView != null) {
			mResultsListView.setAdapter(this);
			mResultsListView.setOnItemClickListener(this);
		}
	}

	public int getMinSearchPhraseLen() {
		return MIN_SEARCH_PHRASE_LEN;
	}

	public PdfTextSearchResult getSelectedResult() {
		return mSelectedResult;
	}

	public synchronized List<PdfTextSearchResult> getResults() {
		// A copy, so callers are unaffected when a search callback later replaces or changes
		// mResults.
		return new ArrayList<PdfTextSearchResult>(mResults);
	}

	/**
	 * Starts a new search; a running one is cancelled. Phrases shorter than the minimum only clear
	 * the results.
	 */
	public synchronized void startSearch(String phrase) {
		// After this mTask is null, so late callbacks from the old task fail the identity check in
		// the listener methods and are dropped.
		cancelTask();
		mResults.clear();
		mSelectedResult = null;
		mCurrentScanTargetLogicalPageNo = null;
		String term = phrase == null ? "" : phrase.trim();
		// E.g. "ab " trims to "ab" (2 < 3): no task is started, mTask stays null, and the posted
		// refresh empties the list and hides the indicator row.
		if (term.length() >= getMinSearchPhraseLen()) {
			// May be null when the provider cannot search; then no indicator row is shown.
			mTask = mProvider.searchText(term, this);
		}
		notifyOnUiThread();
	}

	protected synchronized void cancelTask() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	/**
	 * Stops a running search. The hits found so far stay listed.
	 */
	public synchronized void cancel() {
		// A pending debounced search is dropped too, so it cannot restart the search.
		mHandler.removeCallbacks(mStartSearchRunnable);
		// A completed task stays in mTask so its hit-count row stays visible; only an unfinished
		// task is cancelled and cleared, which removes the indicator row.
		if (mTask != null && !mTask.isCompleted()) {
			mTask.cancel();
			mTask = null;
			notifyOnUiThread();
		}
	}

	/**
	 * The list may only see changed data on the UI thread, so the shown fields are replaced in a
	 * posted runnable rather than by the search thread.
	 */
	protected void notifyOnUiThread() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Locked so the hit snapshot and the indicator flag come from the same moment of
				// state.
				synchronized (PdfTextSearchController.this) {
					mShownResults = new ArrayList<PdfTextSearchResult>(mResults);
					mShownIndicator = isIndicatorShown();
				}
				// Called outside the lock; the list then calls getCount and getView, which take
				// the lock again.
				notifyDataSetChanged();
			}
		});
	}

	protected boolean isIndicatorShown() {
		// True for a running or a completed task; cancel and startSearch clear mTask to hide the
		// row.
		return mTask != null;
	}

	// ---------------- PdfTextSearchListener

	@Override
	public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List results, List searchResults) {
		// Drops callbacks from a task that was cancelled or replaced; such a task can still finish
		// the page it was scanning.
		if (task != mTask) {
			return;
		}
		// The task passes all hits so far, so the list is replaced, not appended to.
		mResults = new ArrayList<PdfTextSearchResult>(searchResults);
		// Feeds the "Suche läuft…" row with the page the task is scanning.
		mCurrentScanTargetLogicalPageNo = logicalPageNoOf(task.getCurrentPageIdx());
		notifyOnUiThread();
	}

	@Override
	public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List searchResults) {
		if (task != mTask) {
			return;
		}
		mResults = new ArrayList<PdfTextSearchResult>(searchResults);
		notifyOnUiThread();
	}

	/**
	 * Falls back to the 1-based raw number: raw index 4 with no logical number, no library or an
	 * index out of range gives {5}; -1 gives {0}.
	 */
	protected int[] logicalPageNoOf(int rawPageIdx) {
		PdfLib lib = PdfReaderActivity.getLib();
		PdfRawPage page = lib != null && rawPageIdx >= 0 && rawPageIdx < lib.getPageCount() ? lib.getPage(rawPageIdx) : null;
		if (page != null && page.getLogicalPageNumber() != null) {
			return page.getLogicalPageNumber();
		}
		return new int[]{rawPageIdx + 1};
	}

	// ---------------- adapter

	@Override
	public synchronized int getCount() {
		// E.g. 3 shown hits plus the indicator row gives 4 rows.
		return mShownResults.size() + (mShownIndicator ? 1 : 0);
	}

	@Override
	public synchronized Object getItem(int position) {
		// The indicator row has no item and yields null.
		return position < mShownResults.size() ? mShownResults.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// Rows are recycled: a new view gets its holder in the view's tag, and a recycled view
		// hands it back.
		if (convertView == null) {
			convertView = createItemView(parent.getContext());
			holder = createItemViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		if (position < mShownResults.size()) {
			holder.setup(mShownResults.get(position));
		} else if (mTask != null && mTask.isCompleted()) {
			// Cleared so a pending thumbnail callback for the hit this row showed before no longer
			// paints into it.
			holder.mResult = null;
			holder.setupAsScanCompletedIndicator(mShownResults.size());
		} else {
			holder.mResult = null;
			holder.setupAsScannedPageIndicator(mCurrentScanTargetLogicalPageNo != null ? mCurrentScanTargetLogicalPageNo : new int[]{1});
		}
		return convertView;
	}

	/**
	 * One row: the page thumb (single or double width) left, title and text right.
	 */
	protected View createItemView(Context ctx) {
		// Sizes are in dp and scaled by density, e.g. at density 2 the 48 dp thumb is 96 px wide.
		float dp = ctx.getResources().getDisplayMetrics().density;
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		int pad = (int) (8 * dp);
		row.setPadding(pad, pad, pad, pad);

		ImageView thumb = new ImageView(ctx);
		thumb.setTag(TAG_THUMB);
		thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(thumb, new LinearLayout.LayoutParams((int) (48 * dp), (int) (64 * dp)));

		// Both thumb views are added; setup hides whichever one the page does not use.
		ImageView thumbDouble = new ImageView(ctx);
		thumbDouble.setTag(TAG_THUMB_DOUBLE);
		thumbDouble.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(thumbDouble, new LinearLayout.LayoutParams((int) (96 * dp), (int) (64 * dp)));

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		TextView title = new TextView(ctx);
		title.setTag(TAG_TITLE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		texts.addView(title);
		TextView text = new TextView(ctx);
		text.setTag(TAG_TEXT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		texts.addView(text);
		// Width 0 with weight 1 gives the texts all the width the thumbs leave.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return row;
	}

	protected ItemViewHolder createItemViewHolder(View v) {
		return new ItemViewHolder(v);
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the indicator row are ignored.
		if (position >= mShownResults.size()) {
			return;
		}
		// Stored before the activity check, so getSelectedResult returns the tapped hit even when
		// no activity is running.
		mSelectedResult = mShownResults.get(position);
		PdfReaderActivity act = PdfReaderActivity.get();
		if (act == null) {
			return;
		}
		if (mSearchEdit != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
		}
		// Opens the hit's page as a one-element raw index array.
		act.selectRawPageIdx(new int[]{mSelectedResult.getRawPageIdx()}, false);
		if (act.getOverlayController() != null) {
			act.getOverlayController().hideClouds();
		}
		act.hideOverlay();
		// Redraws at once.
		act.postInvalidate(0);
	}

	// ---------------- search field

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each keystroke cancels the pending start and schedules a new one, so typing "Stadt"
		// quickly starts one search 600 ms after the last key.
		mHandler.removeCallbacks(mStartSearchRunnable);
		if (s.toString().trim().length() >= getMinSearchPhraseLen()) {
			mHandler.postDelayed(mStartSearchRunnable, SEARCH_DELAY_MS);
		} else {
			// Below the minimum the results are cleared at once, without waiting.
			startSearch(null);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Covers both the keyboard's search action and a hardware Enter key; event is null for
		// plain IME actions.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// The pending debounced start is removed so the same text is not searched twice.
			mHandler.removeCallbacks(mStartSearchRunnable);
			startSearch(v.getText().toString());
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			// Consumed, so the field does not handle the action or key itself.
			return true;
		}
		return false;
	}

	/**
	 * Views of one results row.
	 */
	public class ItemViewHolder implements PdfTileListener {
		/**
		 * The hit this row shows; null on indicator rows. Thumbnail callbacks check it to find out
		 * whether the row still shows their page.
		 */
		protected PdfTextSearchResult mResult;
		protected TextView mTitle;
		protected TextView mText;
		protected ImageView mThumbImg;
		protected ImageView mThumbDoubleImg;

		public ItemViewHolder(View v) {
			mTitle = (TextView) v.findViewWithTag(TAG_TITLE);
			mText = (TextView) v.findViewWithTag(TAG_TEXT);
			mThumbImg = (ImageView) v.findViewWithTag(TAG_THUMB);
			mThumbDoubleImg = (ImageView) v.findViewWithTag(TAG_THUMB_DOUBLE);
		}

		public void setup(PdfTextSearchResult result) {
			mResult = result;
			PdfRawPage page = result.getRawPage();
			mTitle.setVisibility(View.VISIBLE);
			mText.setVisibility(View.VISIBLE);
			mTitle.setText(formatPageNo(page.getLogicalPageNumber()));
			mText.setText(result.getResultText());
			boolean single = page.isSinglePage();
			// Single pages use the narrow thumb, double pages the wide one.
			ImageView img = single ? mThumbImg : mThumbDoubleImg;
			mThumbImg.setVisibility(single ? View.VISIBLE : View.GONE);
			mThumbDoubleImg.setVisibility(single ? View.GONE : View.VISIBLE);
			// The recycled row's old image is cleared before a new thumb is requested.
			img.setImageBitmap(null);
			PdfReaderActivity act = PdfReaderActivity.get();
			PdfTileManager tm = act != null ? act.getTileManager() : null;
			if (tm != null) {
				// If the tile already has a bitmap it is shown now; otherwise onTileAvailable
				// delivers it later.
				PdfTileManager.Tile tile = tm.requestThumbTile(page.getIdx(), this);
				if (tile != null && tile.getBitmap() != null) {
					img.setImageBitmap(tile.getBitmap());
				}
			}
		}

		protected String formatPageNo(int[] logicalPageNos) {
			PdfReaderActivity act = PdfReaderActivity.get();
			// Without logical page numbers the title stays empty.
			if (logicalPageNos == null) {
				return "";
			}
			if (act != null && act.getOverlayController() != null) {
				return act.getOverlayController().formatThumbPageIdxText(logicalPageNos);
			}
			// Without an overlay controller only the first number shows, e.g. {12, 13} gives
			// "Seite 12".
			return "Seite " + logicalPageNos[0];
		}

		public void setupAsScanCompletedIndicator(int count) {
			mThumbImg.setVisibility(View.GONE);
			mThumbDoubleImg.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
			mText.setVisibility(View.VISIBLE);
			mText.setText(String.format(mScanCompletedTextTemplate, count));
		}

		public void setupAsScannedPageIndicator(int[] logicalPageNos) {
			mThumbImg.setVisibility(View.GONE);
			mThumbDoubleImg.setVisibility(View.GONE);
			mTitle.setVisibility(View.VISIBLE);
			mText.setVisibility(View.VISIBLE);
			mTitle.setText("Suche läuft\u2026");
			mText.setText(formatPageNo(logicalPageNos));
		}

		@Override
		public void onTileAvailable(final PdfTileManager.Tile tile, boolean fullPage) {
			final PdfTextSearchResult result = mResult;
			// Tiles for a different page, or arriving after the row became an indicator, are
			// ignored.
			if (result == null || tile.getRawPageIdx() != result.getRawPageIdx()) {
				return;
			}
			final Bitmap bm = tile.getBitmap();
			// The image view is changed only from the main-looper handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the row may be recycled for another hit between the
					// post and the run.
					if (mResult == result) {
						(result.getRawPage().isSinglePage() ? mThumbImg : mThumbDoubleImg).setImageBitmap(bm);
					}
				}
			});
		}
	}
}
