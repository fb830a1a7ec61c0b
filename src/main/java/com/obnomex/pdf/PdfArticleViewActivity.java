/*
 * Shows the text articles of one reader page in a swipeable pager and returns the page of the
 * article left on. showArticle passes the tapped item's index, its raw page index and the media
 * directory in the intent. onCreate clamps the stored font size and rebuilds the article list from
 * the running reader activity, rotated so the tapped article is first, then onCreateSpec wires the
 * pager and the dots. Each ArticleFragment calls back into loadArticleInto with its position. Font
 * size buttons store the new index and refresh the adapter, whose POSITION_NONE makes every page
 * rebuild. The time tracker starts on resume and on each page change, and stops on pause.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Article view: the articles of the reader's issue as html pages in a pager, filled from the
 * article view template, with a page control and font size buttons. It starts at the tapped
 * article; the other articles of its page follow. The result code is the raw page index of the
 * article shown last plus 1 (the reader then opens that page).
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener,
		PageControl.PageControlDelegate {

	/**
	 * Base url of the article html: the template directory (true) or the media directory (false).
	 */
	public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

	/**
	 * Request code for startActivityForResult in showArticle; the result arrives under it together
	 * with the page number set in onBackPressed.
	 */
	public static final int REQUEST_CODE = 8922;

	public static final String EXTRA_MEDIA_JSON = "pdfMediaJson";
	public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
	public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
	public static final String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";

	protected static final String STATE_ARTICLE_IDX = "artIdx";
	protected static final String PREFS_NAME = "pdfAV";
	protected static final String PREF_FONT_SIZE = "pdfAvFontSize";

	/**
	 * Font sizes handed to the template; mSize indexes this array, so the default 2 is "100%".
	 */
	protected String[] mArticleJsonHtmlTemplateFontSizes = new String[]{"80%", "90%", "100%", "115%", "130%", "150%", "175%"};
	/**
	 * Stays within 0..length-1: onCreate clamps the stored value and the inc/dec buttons stop at
	 * the ends.
	 */
	protected int mSize = 2;

	/**
	 * Rotated copy of the page's articles, so pager position 0 is always the tapped article.
	 */
	protected List<PdfMedia.PdfMediaItem> mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
	protected int mSelectedArticleIdx = 0;

	protected ViewPager mPager;
	protected ArticlePagerAdapter mAdapter;
	/**
	 * Updated by the adapter's setPrimaryItem to the fragment currently in front.
	 */
	protected ArticleFragment mCurrArticleFragment;
	protected ViewGroup mPageCtrlContainer;
	protected PageControl mPageCtrl;

	protected PdfArticleJsonHtmlLoader mArticleJsonLoader;
	protected ArticleTimeTracker mArticleTimeTracker;

	/**
	 * Opens the article view for an article item of the reader.
	 *
	 * @return false if it could not be started
	 */
	public static boolean showArticle(Activity act, PdfMedia.PdfMediaItem selItem, PdfMedia media) {
		try {
			// A reader may register its own subclass; otherwise this class is started.
			Class<? extends Activity> cls = PdfReader.get().mArticleViewActivityClass;
			Intent intent = new Intent(act, cls != null ? cls : PdfArticleViewActivity.class);
			// Only a reader activity can copy its properties into the intent; other callers start
			// without them.
			if (act instanceof PdfReaderBaseActivity) {
				((PdfReaderBaseActivity) act).writePropertiesToIntent(intent);
			}
			intent.putExtra(EXTRA_MEDIA_JSON, media.getPageMediaJSON(selItem.getRawPageIdx()).toString());
			intent.putExtra(EXTRA_SELECTED_MEDIA_IDX, selItem.getIdx());
			intent.putExtra(EXTRA_MEDIA_DIR_PATH, media.getMediaDir().getAbsolutePath());
			// Lets setupArticlesFromIntent fetch the page's items from the running reader.
			intent.putExtra(EXTRA_RAW_PAGE_IDX, selItem.getRawPageIdx());
			act.startActivityForResult(intent, REQUEST_CODE);
			// Must follow the start call to apply the reader's show animation to this transition.
			act.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		// Example with 7 sizes: a stored 9 becomes 6 and a stored -1 becomes 0.
		mSize = Math.max(0, Math.min(mArticleJsonHtmlTemplateFontSizes.length - 1, loadFontSize()));
		setupArticlesFromIntent();
		// Nothing to show when the reader is gone or the page has no articles; returning skips the
		// pager setup.
		if (mArticles.isEmpty()) {
			finish();
			return;
		}
		if (savedInstanceState != null) {
			// Capped at the last article because the list is rebuilt from the live reader and may
			// be shorter now.
			mSelectedArticleIdx = Math.min(mArticles.size() - 1, savedInstanceState.getInt(STATE_ARTICLE_IDX, mSelectedArticleIdx));
		}
		onCreateSpec(savedInstanceState);
	}

	protected int getLayoutResId() {
		return R.layout.pdf_article_view_activity;
	}

	/**
	 * The articles of the tapped article's page, starting with the tapped one.
	 */
	protected void setupArticlesFromIntent() {
		mArticles.clear();
		// The -1 defaults make a missing extra skip the lookup below and match no item.
		int rawPageIdx = getIntent().getIntExtra(EXTRA_RAW_PAGE_IDX, -1);
		int selIdx = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, -1);
		PdfReaderActivity reader = PdfReaderActivity.get();
		// Items come from the running reader activity, not from the JSON in the intent; without a
		// reader the list stays empty and onCreate finishes.
		List<PdfMedia.PdfMediaItem> items = reader != null && rawPageIdx >= 0 ? reader.getPdfMediaForPage(rawPageIdx) : null;
		if (items == null) {
			return;
		}
		List<PdfMedia.PdfMediaItem> pageArticles = new ArrayList<PdfMedia.PdfMediaItem>();
		int start = 0;
		for (PdfMedia.PdfMediaItem item : items) {
			// Only JSON and HTML articles are shown; other media on the page are skipped.
			if (item instanceof PdfMedia.PdfArticleJson || item instanceof PdfMedia.PdfArticleHtml) {
				// If no item has the selected index, start stays 0 and the page order is kept.
				if (item.getIdx() == selIdx) {
					start = pageArticles.size();
				}
				pageArticles.add(item);
			}
		}
		for (int i = 0; i < pageArticles.size(); i++) {
			// Rotation example: articles A, B, C, D with C tapped (start 2) give C, D, A, B.
			mArticles.add(pageArticles.get((start + i) % pageArticles.size()));
		}
		mSelectedArticleIdx = 0;
	}

	/**
	 * Sets up the pager and the page control. Subclasses add their views after calling it.
	 */
	protected void onCreateSpec(Bundle savedInstanceState) {
		mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
		mPageCtrlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);
		mAdapter = createArticlePagerAdapter();
		mPager.setAdapter(mAdapter);
		// The listener keeps the selected index, the dots and the time tracking in step with
		// swipes.
		mPager.addOnPageChangeListener(this);
		if (mPageCtrlContainer != null) {
			// Optional: a layout without the container gets no dots, and mPageCtrl stays null.
			mPageCtrl = new PageControl(mPageCtrlContainer, this, mArticles.size());
			mPageCtrl.select(mSelectedArticleIdx, false);
		}
		// Position 0 on a fresh start, or the index restored in onCreate after recreation.
		mPager.setCurrentItem(mSelectedArticleIdx, false);
	}

	public List<PdfMedia.PdfMediaItem> getArticles() {
		return mArticles;
	}

	public int getArticleCount() {
		return mArticles.size();
	}

	/**
	 * Null when no reader activity is running.
	 */
	public PdfMedia getPdfMedia() {
		PdfReaderActivity reader = PdfReaderActivity.get();
		return reader != null ? reader.getPdfMedia() : null;
	}

	/**
	 * Directory of the issue's media (images of the articles).
	 */
	public File getMediaDir() {
		// The intent path wins; then the reader's media directory; then the PDF directory.
		String path = getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH);
		if (path != null) {
			return new File(path);
		}
		PdfMedia media = getPdfMedia();
		return media != null ? media.getMediaDir() : getPdfDir();
	}

	/**
	 * The group's template when the reader has one, else the default template.
	 */
	protected File getTemplateDir() {
		// A custom template is used only if it holds one of the loader's template files; otherwise
		// the default template applies.
		String custom = getAVCustomTemplatePath();
		if (custom != null) {
			File dir = new File(custom);
			if (new File(dir, PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME_INDEX).isFile()
					|| new File(dir, PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME).isFile()) {
				return dir;
			}
		}
		return PdfReader.getArticleViewHtmlTemplateDir();
	}

	public PdfArticleJsonHtmlLoader getArticleJsonLoader() {
		if (mArticleJsonLoader == null) {
			// Created once, with the template and media directories of the first call; later font
			// sizes are passed per load in loadArticleInto.
			mArticleJsonLoader = new PdfArticleJsonHtmlLoader(getTemplateDir(), getMediaDir(), mArticleJsonHtmlTemplateFontSizes, mSize);
		}
		return mArticleJsonLoader;
	}

	public ArticlePagerAdapter createArticlePagerAdapter() {
		return new ArticlePagerAdapter(getSupportFragmentManager());
	}

	public ArticleFragment createArticleFragment() {
		return new ArticleFragment();
	}

	public ArticleTimeTracker getTimeTracker() {
		if (mArticleTimeTracker == null) {
			// Built over mArticles itself, so the tracker's indexes are the pager positions.
			mArticleTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
		}
		return mArticleTimeTracker;
	}

	// ---------------- font size

	protected int loadFontSize() {
		try {
			// Falls back to 2 ("100%") when nothing is stored or the preferences can't be read.
			return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(PREF_FONT_SIZE, 2);
		} catch (Throwable t) {
			return 2;
		}
	}

	/**
	 * Sets and stores the font size index. Before the activity is attached only the field is set.
	 */
	protected void saveFontSize(int size) {
		// The field is set first, so the new size shows even if storing fails.
		mSize = size;
		try {
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_FONT_SIZE, size).apply();
		} catch (Throwable t) {
			// not attached yet
		}
	}

	public void layoutOnIncFontSize(View v) {
		if (mSize < mArticleJsonHtmlTemplateFontSizes.length - 1) {
			saveFontSize(mSize + 1);
			if (mAdapter != null) {
				// With getItemPosition returning POSITION_NONE, this makes the pager rebuild its
				// fragments, which reload their html at the new mSize.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void layoutOnDecFontSize(View v) {
		// Lower bound: stops at index 0 ("80%").
		if (mSize > 0) {
			saveFontSize(mSize - 1);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// ---------------- pager and page control

	/**
	 * Also moves the pager when called directly, so the shown article follows.
	 */
	@Override
	public void onPageSelected(int position) {
		mSelectedArticleIdx = position;
		// The check avoids setting the pager again when the pager itself reported the change.
		if (mPager != null && mPager.getCurrentItem() != position) {
			mPager.setCurrentItem(position, false);
		}
		if (mPageCtrl != null) {
			mPageCtrl.select(position, false);
		}
		// Starts timing the article at this position; tracking errors are swallowed so paging
		// never breaks.
		try {
			getTimeTracker().startReading(position);
		} catch (Throwable t) {
			// no tracking
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public View onPageControlRequestItemView(int position) {
		ImageView dot = new ImageView(this);
		StateListDrawable d = new StateListDrawable();
		Drawable selected = ContextCompat.getDrawable(this, R.drawable.pdf_media_dot_p);
		Drawable other = ContextCompat.getDrawable(this, R.drawable.pdf_media_dot_e);
		// the page control marks the current item by disabling it
		d.addState(new int[]{-android.R.attr.state_enabled}, selected);
		// The empty state set matches every state, so it must come after the disabled entry,
		// because the drawable uses the first state set that matches.
		d.addState(new int[]{}, other);
		dot.setImageDrawable(d);
		// 3 dp in pixels, e.g. 6 px at density 2.
		int pad = (int) (3 * getResources().getDisplayMetrics().density);
		dot.setPadding(pad, pad, pad, pad);
		return dot;
	}

	@Override
	public void onPageControlPageSelect(int position) {
		if (mPager != null && position >= 0 && position < mArticles.size()) {
			// Animated move; the pager then calls onPageSelected, which updates the dots and the
			// tracking.
			mPager.setCurrentItem(position, true);
		}
	}

	// ---------------- lifecycle

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Restarts timing for the article in front; pairs with stopReading in onPause.
			getTimeTracker().startReading(mSelectedArticleIdx);
		} catch (Throwable t) {
			// no tracking
		}
	}

	@Override
	protected void onPause() {
		try {
			// Timing stops before the activity pauses, so time spent in the background is not
			// counted.
			getTimeTracker().stopReading();
		} catch (Throwable t) {
			// no tracking
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate and capped there to the rebuilt list.
		outState.putInt(STATE_ARTICLE_IDX, mSelectedArticleIdx);
	}

	@Override
	public void onBackPressed() {
		if (mSelectedArticleIdx >= 0 && mSelectedArticleIdx < mArticles.size()) {
			// Example: raw page 4 gives result 5; raw page 0 gives 1, which differs from
			// RESULT_CANCELED (0).
			setResult(mArticles.get(mSelectedArticleIdx).getRawPageIdx() + 1);
		}
		super.onBackPressed();
	}

	/**
	 * The html of the article at an index, filled from the template.
	 */
	protected void loadArticleInto(WebView view, int idx) {
		// A destroyed fragment's null view or a stale index is ignored.
		if (view == null || idx < 0 || idx >= mArticles.size()) {
			return;
		}
		PdfMedia.PdfMediaItem item = mArticles.get(idx);
		if (item instanceof PdfMedia.PdfArticleJson) {
			final PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;
			// The anonymous provider forwards key and content lookups to the article; the template
			// is filled at the current mSize.
			getArticleJsonLoader().loadToWebView(new PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider() {
				@Override
				public Object getUniqueKey() {
					return article.getUniqueKey();
				}

				@Override
				public String getContent(String paramName) {
					return article.getContent(paramName);
				}
			}, view, mSize);
		} else {
			String url = item.getMediaUrl();
			if (url != null && !url.contains("://")) {
				url = "file://" + new File(getMediaDir(), url).getAbsolutePath();
			}
			if (url != null) {
				view.loadUrl(url);
			}
		}
	}

	/**
	 * Pager adapter creating one ArticleFragment per article.
	 */
	public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A hook, so subclasses can supply their own fragment; the position goes into the
			// arguments because FragmentStatePagerAdapter may recreate fragments from them.
			ArticleFragment f = createArticleFragment();
			Bundle args = new Bundle();
			args.putInt(ArticleFragment.ARG_IDX, position);
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}

		/**
		 * Pages are made anew on a change (e.g. of the font size).
		 */
		@Override
		public int getItemPosition(Object object) {
			// Every page counts as changed, so notifyDataSetChanged recreates all of them.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (object instanceof ArticleFragment) {
				mCurrArticleFragment = (ArticleFragment) object;
			}
		}
	}

	/**
	 * One article in a web view.
	 */
	public static class ArticleFragment extends Fragment {
		public static final String ARG_IDX = "articleIdx";

		protected int mIdx;
		protected WebView mWebView;

		public ArticleFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The position comes from the arguments set in getItem, defaulting to 0.
			mIdx = getArguments() != null ? getArguments().getInt(ARG_IDX, 0) : 0;
			// A new WebView on each view creation; onDestroyView destroys it.
			mWebView = new WebView(inflater.getContext());
			loadArticle();
			return mWebView;
		}

		@Override
		public void onDestroyView() {
			if (mWebView != null) {
				mWebView.destroy();
			}
			// Nulling the field makes a later reloadArticle pass null, which loadArticleInto
			// ignores.
			mWebView = null;
			super.onDestroyView();
		}

		protected void loadArticle() {
			// Loads only while attached to this activity or a subclass of it.
			if (getActivity() instanceof PdfArticleViewActivity) {
				((PdfArticleViewActivity) getActivity()).loadArticleInto(mWebView, mIdx);
			}
		}

		/**
		 * Shows the article at idx (again, e.g. with a new font size).
		 */
		protected void reloadArticle(int idx) {
			// Stores the index so a later view recreation loads the same article.
			mIdx = idx;
			loadArticle();
		}

		public WebView getArticleWebView() {
			return mWebView;
		}
	}
}
