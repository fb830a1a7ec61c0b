/*
 * Shows the article texts of a PDF edition one per page in a pager, grouped by section (Resort) in
 * an expandable side list, with controls for bookmarks, mail sharing, printing, font size and
 * audio playback. onCreateSpec wires the views, and reloadArticlesAndResorts rebuilds mArticles by
 * grouping every article of the reader's pages by section and flattening the groups, so pager
 * index and section order match. Each page change runs onPageSelected, which updates
 * mCurrentArticle, the section list, the bookmark button and the audio button. Audio items arrive
 * through a receiver registered in onResume and are sorted into article order. Media controller
 * callbacks track what is playing, and updateAudioButton reconciles both. MMArticleFragment
 * injects the article's fields and images into its WebView by JavaScript once a page has loaded.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;
import com.obnomex.audio.gui.MobileDataUsageFragment;
import com.obnomex.audio.gui.PlaylistOverlayCallbackHandler;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.adapters.ResortsExpandableListViewAdapter;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.gui.PageControl;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfAVActivity extends PdfArticleViewActivity
        implements View.OnClickListener,
        P4PAudioContentReceiver.P4PAudioContentReceived,
        AudioActivityCompat.AudioActivityCompatListener
{

    public static final boolean DBG = false;

    public static final String TAG = "MM_" + PdfAVActivity.class.getSimpleName();
    public static final int TOAST_TIMEOUT = 3000;

    /**
     * Built in onCreateSpec from a string resource; only the print branch of onClick uses it, to
     * append the release date to the printed document name.
     */
    SimpleDateFormat shareDateFormat;

    protected View mBackBtn;
    protected FixedViewPager mArticlePager;
    protected View mPrintBtn;
    protected View mMerkBtn;
    protected View mShareBtn;

    protected View mPdfArticleFontMax;
    protected View mPdfArticleFontMin;

    protected SimpleDateFormat mSdf = new SimpleDateFormat("EEEE dd.MM.yyyy");
    /**
     * Section groups in order of first appearance; mArticles is the concatenation of their article
     * lists, so a pager position maps to one section and one child index.
     */
    private List<Resort> mResorts;
    private ResortsExpandableListViewAdapter mResortsAdapter;
    /**
     * Article currently shown. onPageSelected, showArticle and reloadArticlesAndResorts keep it in
     * step with the pager; updateAudioButton and onBackPressed read it.
     */
    private PdfArticleJson mCurrentArticle;

    protected View mRessortContainer;
    protected View mPdfArticleResortsBtn;
    protected ImageView mArticleRessortCoverImage;
    protected ExpandableListView mArticleRessortExpandableListView;
    protected ImageButton mPlayButton;
    protected View mPauseButton;

    private ImageButton pdfArticleMoreBtn;
    private View pdfArticleMoreToolbar;

    protected String mCoverImgUrl;
    protected String mCoverImgTag;
    protected String mGroupName;
    /**
     * Static so that the static MMArticleFragment's WebViewClient can read it without an instance;
     * it is set from the launching intent and replaced with "" when null before injection.
     */
    protected static String mDocName;

    protected P4PAudioContentReceiver mAudioContentReceiver;

    private final boolean noResortsContainerMode = false;

    /**
     * Stays null until the first onContentReceived; once set, it holds the items sorted into the
     * order of mArticles.
     */
    private List<P4PAudioItem> mAudioItems = null;
    /**
     * Audio item whose article id matches the metadata last reported by the media controller; null
     * when there is no metadata or no article id.
     */
    private P4PAudioItem mCurrentAudioItem = null;
    /**
     * Starts at STATE_NONE; onPlaybackStateChanged refreshes the buttons only when this value
     * actually changes.
     */
    private int mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;

    /**
     * Created on the first call to getTimeTracker and reused afterwards.
     */
    PdfMediaItemArticleTimeTracker mTimeTracker = null;

    /**
     * Fourteen size steps, indexes 0 to 13. Index 2 is "100%", so a new instance starts at normal
     * size and stores that index through saveFontSize.
     */
    public PdfAVActivity() {
        mArticleJsonHtmlTemplateFontSizes = new String[]{"73%", "86%", "100%", "113%", "126%", "140%", "153%", "166%",
                "180%", "193%", "206%", "220%", "233%", "246%"};
        mSize = 2;
        saveFontSize(2);
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {

        // Locks smartphones to portrait before the base setup runs.
        if (MMApp.get().isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreateSpec(savedInstanceState);

        mBackBtn = findViewById(R.id.pdfArticleBackButton);
        mBackBtn.setOnClickListener(this);

        shareDateFormat = new SimpleDateFormat(getString(R.string.avShareDateFormat));

        mArticlePager = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

        mPrintBtn = findViewById(R.id.pdfOverlayPrintOptionBtn);
        // When printing is unavailable, the print button is removed from the layout (GONE) instead
        // of being left visible and inert.
        if (PrintUtils.isPrintingAvailable()) {
            mPrintBtn.setOnClickListener(this);
        } else {
            mPrintBtn.setVisibility(View.GONE);
        }
        mMerkBtn = findViewById(R.id.pdfOverlayBookmarkBtn);
        mMerkBtn.setOnClickListener(this);

        mShareBtn = findViewById(R.id.pdfOverlayShareBtn);
        mShareBtn.setOnClickListener(this);

        mPdfArticleFontMax = findViewById(R.id.pdfArticleFontMax);
        mPdfArticleFontMin = findViewById(R.id.pdfArticleFontMin);
        // Disables the button that would leave the valid range: a stored index of 13 disables
        // enlarging, an index of 0 disables shrinking.
        if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mPdfArticleFontMax.setEnabled(false);
        } else if (loadFontSize() == 0) {
            mPdfArticleFontMin.setEnabled(false);
        }

        pdfArticleMoreBtn = ((ImageButton) findViewById(R.id.pdfArticleMoreBtn));
        pdfArticleMoreToolbar = findViewById(R.id.pdfArticleMoreToolbar);
        pdfArticleMoreBtn.setOnClickListener(this);

        mRessortContainer = findViewById(R.id.articleRessortContainer);
        mRessortContainer.setOnClickListener(this);

        mPdfArticleResortsBtn = findViewById(R.id.pdfArticleRessortToggleBtn);
        mPdfArticleResortsBtn.setOnClickListener(this);

        mArticleRessortCoverImage = (ImageView) findViewById(R.id.articleRessortCoverImage);
        mArticleRessortExpandableListView = (ExpandableListView) findViewById(R.id.articleRessortExpandableListView);

        // The ObjectKey signature built from mCoverImgTag is part of Glide's cache key, so a new
        // tag loads a fresh cover even when the URL is unchanged.
        Glide.
                with(this).
                load(mCoverImgUrl).
                signature(new ObjectKey(mCoverImgTag)).
                diskCacheStrategy(DiskCacheStrategy.ALL).
                into(mArticleRessortCoverImage);

        // Must come after the expandable list view is found above, because the reload sets its
        // adapter and click listeners on that view.
        reloadArticlesAndResorts();

        mPlayButton = (ImageButton) findViewById(R.id.pdfOverlaySpeechPlayBtn);
        mPlayButton.setOnClickListener(this);

        mPauseButton = findViewById(R.id.pdfOverlaySpeechPauseBtn);
        mPauseButton.setOnClickListener(this);

        // When the audio playlist is enabled both buttons start visible; updateAudioButton then
        // hides one of them to match the playback state.
        if (!MMApp.get().useAudioPlaylist()) {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
        } else {
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
        }

        // A page control is pointless with fewer than two articles, so it is hidden but keeps its
        // space (INVISIBLE).
        if (getArticleCount() < 2) {
            mPageCtrl.setVisibility(View.INVISIBLE);
        }

        // Runs the same per-page setup for the starting index that a swipe would trigger: bookmark
        // state, section list, screen tracking and audio button.
        onPageSelected(mSelectedArticleIdx);


        // Firebase setup failures are swallowed so that missing or broken configuration does not
        // stop the article view from opening.
        try {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            FirebaseAnalyticsUtils.init(this,  FirebaseAnalytics.getInstance(this));
        } catch (Exception e) {
        }


        // Hands this activity, the browser service class and mPlaybackCallback to the audio
        // helper; onMediaControllerCreated is this activity's listener method for when a
        // controller becomes available.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, MMMediaBrowserService.class, this, mPlaybackCallback);
    }

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        mDocName = getIntent().getStringExtra("extra_pdf_document_name");
        mGroupName = getIntent().getStringExtra("extra_pdf_group_name");
        mCoverImgUrl = getIntent().getStringExtra("extra_pdf_cover_url");
        mCoverImgTag = getIntent().getStringExtra("extra_pdf_cover_tag");
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra("extra_pdf_document_name", mDocName);
        intent.putExtra("extra_pdf_group_name", mGroupName);
        intent.putExtra("extra_pdf_cover_url", mCoverImgUrl);
        intent.putExtra("extra_pdf_cover_tag", mCoverImgTag);
    }

    /**
     * Synchronized, like onContentReceived, so the scan over mAudioItems never runs while the
     * receiver swaps that list in. It looks for the audio item of the current article and picks
     * one of three states: no match greys out and disables play and hides pause; a match that is
     * the item now playing shows pause; any other match shows an enabled play button.
     */
    private synchronized void updateAudioButton() {

        if (!MMApp.get().useAudioPlaylist()) {
            return;
        }


        // has audio?
        PdfMedia.PdfArticleJson pdfArticle = null;
        P4PAudioItem audioItem = null;

        // Needs a non-empty audio list and a current article with a string id; otherwise both
        // locals stay null and the disabled branch runs.
        if (mAudioItems != null && mAudioItems.size() > 0 &&
            mCurrentArticle != null && mCurrentArticle.getArticleStringId() != null)
        {
            for (P4PAudioItem itm : mAudioItems) {
                if (itm.hasArticleId(mCurrentArticle.getArticleStringId())) {
                    audioItem = itm;
                    pdfArticle = mCurrentArticle;
                    break;
                }
            }
        }


        if (pdfArticle != null) {
            mPlayButton.setEnabled(true);

            mPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.pdfOverlaySpeechPlayBtn));
            mPauseButton.setEnabled(true);

            // audioItem is non-null here because it is assigned together with pdfArticle. Pause is
            // shown only when the media controller's current item belongs to this article and the
            // state is exactly STATE_PLAYING; buffering or paused states show play.
            if ((mCurrentAudioItem != null) &&
                audioItem.hasArticleId(mCurrentAudioItem.getGuid()) &&
                (mCurrentAudioPlaybackState ==PlaybackStateCompat.STATE_PLAYING ))
            {
                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);
            } else {

                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
            }

        } else {
            mPlayButton.setVisibility(View.VISIBLE);
            mPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.grey));
            mPlayButton.setEnabled(false);

            mPauseButton.setVisibility(View.INVISIBLE);

            mPauseButton.setEnabled(false);
        }

    }

    /**
     * A named section with its articles in page order. The constructor takes the first article, so
     * no group built by setupRessorts is ever empty; later articles are appended to mArticles
     * directly.
     */
    public static class Resort {

        protected String mName = "";
        protected List<PdfArticleJson> mArticles = new ArrayList<>();

        public Resort(String name, PdfArticleJson article) {
            super();
            mName = name;
            mArticles.add(article);
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns the live list, not a copy; setupArticles reads it to flatten the sections.
         */
        public List<PdfArticleJson> getRessortArticles() {
            return mArticles;
        }
    }

    /**
     * Convenience form: groups the reader's articles by section, then flattens the groups into
     * pager order.
     */
    public static List<PdfMediaItem> setupArticles(PdfReaderActivity act) {
        List<Resort> resorts = setupRessorts(act);
        return setupArticles(resorts);
    }

    /**
     * Flattens section by section. For sections A with articles a1 and a3 and B with a2, the
     * result is a1, a3, a2, so pager order can differ from page order when sections interleave.
     */
    public static List<PdfMediaItem> setupArticles(List<Resort> resorts) {
        List<PdfMediaItem> articles = new ArrayList<>();
        for (Resort ressort : resorts) {
            for (PdfArticleJson article : ressort.getRessortArticles()) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * Rebuilds mArticles in place with clear and addAll, keeping the same list object that the
     * pager adapter and other holders already use. The rebuilt list can hold new article objects,
     * so the current article is then found again by raw page index and article string id, and
     * mSelectedArticleIdx is moved to its new position.
     */
    void reloadArticlesAndResorts() {

        // Before anything is selected, takes entry 0 of getArticles() ahead of the clear below so
        // that it can be matched again in the rebuilt list.
        if (null == this.mCurrentArticle && mSelectedArticleIdx <= 0) {
            this.mCurrentArticle = (PdfArticleJson)getArticles().get(0);
        }
        this.mArticles.clear();
        this.mResorts = setupRessorts(PdfReaderActivity.get());
        this.mArticles.addAll(setupArticles(mResorts));

        if (null != this.mCurrentArticle) {
            for(PdfMediaItem menuItem : this.mArticles) {
                if(menuItem instanceof PdfArticleJson)
                {
                    PdfArticleJson articleJson = ((PdfArticleJson)menuItem);
                    if (
                            (articleJson.getRawPageIdx() == this.mCurrentArticle.getRawPageIdx()) &&
                             articleJson.getArticleStringId().equals(this.mCurrentArticle.getArticleStringId()))
                    {
                        this.mCurrentArticle = articleJson;
                        this.mSelectedArticleIdx = this.mArticles.indexOf(articleJson);
                        break;
                    }
                }
            }
        }

        // Reached when no article was chosen before, or the one chosen was not found. It falls
        // back to the saved index, and if that index is out of range or is not an article, to the
        // first entry.
        if (null == this.mCurrentArticle) {
            try {
                this.mCurrentArticle = ((PdfArticleJson) this.mArticles.get(this.mSelectedArticleIdx));
            }catch (Exception e) {
                this.mCurrentArticle = (PdfArticleJson) getArticles().get(0);
            }

        }

        // A new adapter is made on every reload; it also serves as the child and group click
        // listener of the list.
        this.mResortsAdapter = new ResortsExpandableListViewAdapter(this, this.mResorts);
        this.mArticleRessortExpandableListView.setAdapter(mResortsAdapter);
        this.mArticleRessortExpandableListView.setOnChildClickListener(this.mResortsAdapter);
        this.mArticleRessortExpandableListView.setOnGroupClickListener(this.mResortsAdapter);

        // Comes after the adapter is set, because setupRessortListForArticle reads and writes the
        // adapter's current section index.
        setupRessortListForArticle(this.mCurrentArticle);
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks the article up by identity. If it is not in mArticles the pager stays where it is, but
     * mCurrentArticle still changes. An open section panel is closed.
     */
    public void showArticle(PdfArticleJson article) {
        int idx = getArticleIdx(article);
        if (idx >= 0) {
            mPager.setCurrentItem(idx);
        }
        this.mCurrentArticle = article;
        if (this.mRessortContainer.getVisibility() == View.VISIBLE) {
            changeResortVisibility();
        }
    }

    /**
     * Walks every raw page of the reader, keeps only PdfArticleJson items with a non-empty body,
     * and groups them by section name. The Hashtable finds an existing group in constant time,
     * while the list keeps the groups in the order they first appear. A null activity yields an
     * empty list, and articles without a section name share the group named "".
     */
    static public List<Resort> setupRessorts(
            PdfReaderActivity act) {

        List<Resort> resorts = new ArrayList<>();
        if (act == null) return resorts;

        Hashtable<String, Resort> ht = new Hashtable<>();

        int tlp = act.getAllPdfRawPages().length;

        for (int i=0; i<tlp; ++i) {

            List<PdfMedia.PdfMediaItem> items  = act.getPdfMediaForPage(i);
            if (items == null)
                continue;
            for (final PdfMedia.PdfMediaItem item : items) {
                if (!(item instanceof PdfArticleJson))
                    continue;

                final PdfMedia.PdfArticleJson articleJson = ((PdfMedia.PdfArticleJson) item);

                // not for empty html entries
                String htmlContent = articleJson.getContent().optString("body", "");
                if(htmlContent.isEmpty()){
                    continue;
                }

                final String ressort = getArticleResortName(articleJson);
                Resort ra = ht.get(ressort);
                if (ra == null) {
                    Resort ri = new Resort(ressort, articleJson);
                    ht.put(ressort, ri);
                    resorts.add(ri);
                }
                else
                    ra.mArticles.add(articleJson);
            }
        }
        return resorts;
    }

    /**
     * Opens this activity for one selected item. The extras carry the media JSON of the item's raw
     * page, its index, the media directory and the raw page index. Request code 8922 pairs with
     * the result set in onBackPressed. Any failure is logged and reported as false instead of
     * being thrown.
     */
    public static boolean showArticle(Activity act, PdfMedia.PdfMediaItem selItem, PdfMedia marker) {
        boolean ok = true;
        try {

            Intent intent = new Intent(act,PdfAVActivity.class);
            JSONObject obj = marker.getPageMediaJSON(selItem.getRawPageIdx());
            intent.putExtra("pdfMediaJson", obj.toString());
            intent.putExtra("pdfSelectedMediaIdx", selItem.getIdx());
            intent.putExtra("pdfMediaDirPath", marker.getMediaDir().getAbsolutePath());
            intent.putExtra("pdfRawPageIdx", selItem.getRawPageIdx());

            act.startActivityForResult(intent, 8922);
            act.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);


        } catch (Throwable e) {
            Log.e("PDF", "Error launching article", e);
            ok = false;
        }
        return ok;
    }

    /**
     * Prefers the article's own section field and falls back to the "resort" entry of its content.
     * optString with a "" default means the result is never null, so equals calls on it are safe.
     */
    protected static String getArticleResortName(PdfMedia.PdfArticleJson articleJson) {
        String ressort = articleJson.getResort();
        if (ressort == null || ressort.length() == 0)
            ressort = articleJson.getContent().optString("resort", "");
        return ressort;
    }

    @Override
    public void onBackPressed() {
        // The result code is the raw page index plus one: page 0 gives 1, which stays apart from
        // RESULT_CANCELED (0), so the caller can return to the page last read.
        if(null != mCurrentArticle) setResult(mCurrentArticle.getRawPageIdx()+1);
        super.onBackPressed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Asks MMMediaBrowserService to load the audio items for this issue. onResume runs before
        // onPostResume, so mAudioContentReceiver is already registered when this request goes out.
        Intent intent = new Intent(this, MMMediaBrowserService.class);
        intent.setAction("de.cominto.blaetterkatalog.customer.hna.p4pmediabrowser.action.GET_ITEMS");
        intent.putExtra("documentId", getPdfIssueId());
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioActivityCompat.onResumeAudioActivity(this);
        // A new receiver is created on each resume and unregistered in onPause, so registrations
        // stay paired one to one.
        mAudioContentReceiver = new P4PAudioContentReceiver(this, getPdfMedia(), getPdfIssueId());
        // Registered as exported, which lets the content-received broadcast reach it from outside
        // this app's own process as well.
        AppsUtil.registerReceiver(this, mAudioContentReceiver,
                new IntentFilter("de.cominto.blaetterkatalog.customer.hna.p4paudio.CONTENT_RECEIVED"),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mAudioContentReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pager index under "artIdx" next to whatever the base class saves.
        outState.putInt("artIdx", mSelectedArticleIdx);
    }

    @Override
    public ArticlePagerAdapter createArticlePagerAdapter() {
        // Supplies the pager adapter that reloads fragments in place; see MMArticlePagerAdapter.
        return new MMArticlePagerAdapter(getSupportFragmentManager());
    }

    @Override
    public ArticleFragment createArticleFragment() {
        return new MMArticleFragment();
    }

    /**
     * Created lazily so that it is built from mArticles and the issue id once both exist.
     */
    @Override
    public ArticleTimeTracker getTimeTracker() {
        if (mTimeTracker == null) {
            mTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
        }
        return mTimeTracker;
    }

    /**
     * Reads index "pdfAvFontSize" from the "pdfAV" preferences. With nothing stored, the default
     * is length / 2 = 14 / 2 = 7, which selects "166%". If reading throws, index 2 ("100%") is
     * used.
     */
    @Override
    protected int loadFontSize() {
        int size = 2;
        try {
            size = getSharedPreferences("pdfAV", MODE_PRIVATE).getInt("pdfAvFontSize", mArticleJsonHtmlTemplateFontSizes.length / 2);
        } catch (Throwable t) {
        }
        return size;
    }

    /**
     * Removes the current article's cloud bookmark off the UI thread. The ids it uses are stored
     * in fields during doInBackground and read again in onPostExecute. removeBookmark returns
     * false on every path, so the confirmation dialog in onBookmarkRemoved does not appear.
     */
    class RemoveBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
        private int articleIdx = -1;
        private int groupId = -1;
        private int issueId = -1;
        private String articleId = "";

        /**
         * positions[0] is a pager index into mArticles. Any exception, such as a bad index, a
         * non-article item or a cloud error, is swallowed and leaves the fields at their defaults.
         */
        protected Boolean removeBookmark(Integer... positions) {
            if (C.USES_CLOUD_BOOKMARKS) {
                try {
                    articleIdx = positions[0];
                    PdfArticleJson article = (PdfArticleJson) mArticles.get(articleIdx);
                    groupId = getPdfGroupId();
                    issueId = getPdfIssueId();
                    articleId = article.getArticleStringId();
                    CloudBookmarksManager.get().unsetAvBookmark(groupId, issueId, articleId);
                } catch (Throwable t) {
                    // ignore here
                }
            }
            return false;
        }

        /**
         * Resets the button to the bookmark state the cloud manager now reports, overriding the
         * optimistic toggle set in onClick. If removeBookmark failed early, the lookup uses the
         * defaults -1, -1 and "".
         */
        protected void onBookmarkRemoved(Boolean result) {
            if (C.USES_CLOUD_BOOKMARKS) {
                mMerkBtn.setActivated(CloudBookmarksManager.get().hasAvBookmark(
                        groupId,
                        issueId,
                        articleId));

            }

            if (result) {
                showMsgOkDialog(0, R.string.pdf_merk_removed, 0, null);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return removeBookmark(integers);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            onBookmarkRemoved(bool);
        }
    }

    /**
     * Adds the current article's cloud bookmark off the UI thread, mirroring RemoveBookmarkTask.
     * The ids set in the background are reused on the UI thread to re-read the state afterwards.
     */
    class AddBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
        private int articleIdx = -1;
        private int groupId = -1;
        private int issueId = -1;
        private String articleId = "";

        /**
         * Does nothing while cloud bookmarks are disabled; in that case the button keeps the state
         * onClick set. Errors are swallowed, and every path returns false.
         */
        protected Boolean addBookmark(Integer... positions) {
            if (C.USES_CLOUD_BOOKMARKS) {
                try {
                    articleIdx = positions[0];
                    PdfArticleJson article = (PdfArticleJson) mArticles.get(articleIdx);
                    groupId = getPdfGroupId();
                    issueId = getPdfIssueId();
                    articleId = article.getArticleStringId();
                    CloudBookmarksManager.get().setAvBookmark(groupId, issueId, articleId);
                } catch (Throwable t) {
                    // ignore here
                }
            }
            return false;
        }

        /**
         * Sets the button from the bookmark state reported after the add, so a failed add clears
         * the activated look again.
         */
        protected void onBookmarkAdded(Boolean result) {
            if (C.USES_CLOUD_BOOKMARKS) {
                mMerkBtn.setActivated(CloudBookmarksManager.get().hasAvBookmark(
                        groupId,
                        issueId,
                        articleId));

            }

            if (result) {
                showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return addBookmark(integers);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            onBookmarkAdded(bool);
        }
    }

    public PdfArticleJson getCurrArticle() {
        return this.mCurrentArticle;
    }

    private void hideMoreToolbar() {
        pdfArticleMoreBtn.setActivated(false);
        pdfArticleMoreToolbar.setVisibility(View.GONE);
    }

    private void showMoreToolbar() {
        pdfArticleMoreBtn.setActivated(true);
        pdfArticleMoreToolbar.setVisibility(View.VISIBLE);
    }

    public void layoutOnCloseMoreToolbar(View v) {
        hideMoreToolbar();
    }

    /**
     * The base class changes the size first. After that, reaching the last index (13) disables
     * enlarging, and shrinking becomes possible again. notifyDataSetChanged makes the pager call
     * getItemPosition, which reloads every live fragment at the new size.
     */
    @Override
    public void layoutOnIncFontSize(View v) {
        super.layoutOnIncFontSize(v);
        if (this.mSize == this.mArticleJsonHtmlTemplateFontSizes.length - 1) {
            this.mPdfArticleFontMax.setEnabled(false);
        }

        if (!this.mPdfArticleFontMin.isEnabled()) {
            this.mPdfArticleFontMin.setEnabled(true);
        }
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void layoutOnDecFontSize(View v) {
        // Mirror of layoutOnIncFontSize: reaching index 0 disables shrinking, enlarging is
        // re-enabled, and the articles reload.
        super.layoutOnDecFontSize(v);
        if (this.mSize == 0) {
            this.mPdfArticleFontMin.setEnabled(false);
        }

        if (!this.mPdfArticleFontMax.isEnabled()) {
            this.mPdfArticleFontMax.setEnabled(true);
        }
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(int position) {
        // The bookmark lookup runs in the background while the rest of this method updates the
        // view on the UI thread.
        super.onPageSelected(position);
        new FetchBookmarkStateTask().execute(position);

        String title = null;
        if (mArticles != null) {
            // The title is taken from the content's HTML with the tags removed and is used only
            // for screen tracking; a missing title gives "".
            title = Html.fromHtml(((PdfArticleJson) getArticles().get(position)).getContent().optString("title", "")).toString();

            mCurrentArticle = (PdfArticleJson) mArticles.get(position);
            setupRessortListForArticle(mCurrentArticle);
        }

        mSelectedArticleIdx = position;

        if ( title != null ){
            FirebaseAnalyticsUtils.trackScreen(this, "ArticleView - " + title);
        }


        // Runs last because it matches audio against mCurrentArticle, which is set just above.
        this.updateAudioButton();
    }

    /**
     * Reads whether the article at the given pager index is bookmarked in the cloud. It reports
     * false when cloud bookmarks are disabled or on any error, and applies the result to the
     * bookmark button on the UI thread.
     */
    class FetchBookmarkStateTask extends AsyncTask<Integer, Void, Boolean> {
        private int articleIdx = -1;
        private int groupId = -1;
        private int issueId = -1;
        private String articleId = "";

        protected Boolean checkBookmarkState(Integer... positions) {
            if (C.USES_CLOUD_BOOKMARKS) {
                try {
                    articleIdx = positions[0];
                    PdfArticleJson article = (PdfArticleJson) mArticles.get(articleIdx);
                    groupId = getPdfGroupId();
                    issueId = getPdfIssueId();
                    articleId = article.getArticleStringId();
                    return CloudBookmarksManager.get().hasAvBookmark(
                            groupId,
                            issueId,
                            articleId);
                } catch (Throwable t) {
                    // ignore here
                }
            }
            return false;
        }

        protected void applyBookmarkState(Boolean state) {
            mMerkBtn.setActivated(state);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Check bookmark state
            return checkBookmarkState(integers);
        }

        @Override
        protected void onPostExecute(Boolean state) {
            applyBookmarkState(state);
        }

    }


    /**
     * Finds the section group index ri of the article and its child index ai, both by identity. An
     * unknown section falls back to group 0 and an article missing from its group to child 0, so
     * at least one section must exist. The method then collapses the previously current group,
     * resizes the page control, expands the new group and scrolls to the child.
     */
    public void setupRessortListForArticle(PdfArticleJson art) {
        Resort ra = null;
        int ri;
        for(ri=0;ri<mResorts.size();++ri) {
            ra = mResorts.get(ri);
            if (ra.getName().equals(getArticleResortName(art))) {
                break;
            }
        }
        // no matching resort: fall back to the first group index
        if (ri >= mResorts.size()) {
            ri = 0;
            ra = mResorts.get(0);
        }

        int ai;
        for(ai=0;ai<ra.mArticles.size(); ++ai) {
            if (ra.mArticles.get(ai) == art)
                break;
        }
        if (ai >= ra.mArticles.size()) {
            ai = 0;
        }

        if(this.mResortsAdapter.getCurrRessortIdx() != ri){
            this.mArticleRessortExpandableListView.collapseGroup(this.mResortsAdapter.getCurrRessortIdx());
        }
        // The page control counts articles of the current section, not of the whole issue. Moving
        // from a section of 5 articles to one of 3 rebuilds it with 3 dots and selects ai.
        if(null==mPageCtrl || mPageCtrl.getCount() != ra.mArticles.size()){
            this.mPageCtrl = new PageControl(mPageCtrlContainer, this, ra.mArticles.size());
        }
        this.mPageCtrl.select(ai, false);

        this.mResortsAdapter.setCurrRessortIdx(ri);

        final int rii = ri;
        // Expansion is posted to the UI thread, and an error there is swallowed so that it cannot
        // break the page change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PdfAVActivity.this.mArticleRessortExpandableListView.expandGroup(rii);
                }
                catch(Throwable t) {

                }
            }
        });

        final int vii = ai;
        // Scrolls 500 ms later, after the expand and notifyDataSetChanged have had time to change
        // the list rows.
        mArticleRessortExpandableListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Flat scroll position is child index plus group index plus two; for group 1 and
                // child 3 it scrolls to position 6.
                PdfAVActivity.this.mArticleRessortExpandableListView.smoothScrollToPosition(vii+rii+2);
            }
        }, 500);

        this.mResortsAdapter.notifyDataSetChanged();
    }

    /**
     * Compares by identity, not by equals, so an article object from before a reload is not found.
     * idx counts in step with ai, and -1 means absent.
     */
    public int getArticleIdx(PdfArticleJson art) {
        int idx = 0;
        for(int ai=0;ai<mArticles.size(); ++ai) {
            if (mArticles.get(ai) == art)
                return idx;
            else
                ++idx;
        }
        return -1;
    }

    /**
     * Toggles the section panel and the button's activated look together. Opening also marks a
     * child as selected and resyncs the list to the current article, since the list may have been
     * scrolled while hidden.
     */
    private void changeResortVisibility() {
        if (this.mRessortContainer.getVisibility() == View.VISIBLE) {
            this.mRessortContainer.setVisibility(View.INVISIBLE);
            mPdfArticleResortsBtn.setActivated(false);
        } else {
            this.mResortsAdapter.setChildSelected(true);
            this.mRessortContainer.setVisibility(View.VISIBLE);
            mPdfArticleResortsBtn.setActivated(true);
            setupRessortListForArticle(this.mCurrentArticle);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == this.mBackBtn) {
            hideMoreToolbar();
            onBackPressed();
        } else if (v == this.mMerkBtn) {
            hideMoreToolbar();
            int currentPosition = mArticlePager.getCurrentItem();
            // The button is toggled at once for feedback; the task then sets it again from the
            // cloud state once it has finished.
            if (mMerkBtn.isActivated()) {
                // Remove bookmark
                mMerkBtn.setActivated(false);

                new RemoveBookmarkTask().execute(currentPosition);
            } else {
                // Add bookmark
                mMerkBtn.setActivated(true);

                new AddBookmarkTask().execute(currentPosition);
            }
        } else if (v == this.mShareBtn) {
            hideMoreToolbar();
            try {
                int currentPosition = mArticlePager.getCurrentItem();

                PdfMedia.PdfArticleJson currArticle = (PdfMedia.PdfArticleJson) this.mArticles.get(currentPosition);

                // Each part present is followed by two line breaks, and then the body, whose line
                // breaks become <br/>. With topline "X", title "Y", no subtitle or teaser, and
                // body "a" then "b" on two lines, the content is "X<br/><br/>Y<br/><br/>a<br/>b".
                String topline = TextUtils.removeHtmlTags(currArticle.getContent().optString("topline", null));
                String title = TextUtils.removeHtmlTags(currArticle.getContent().optString("title", null));
                String subtitle = TextUtils.removeHtmlTags(currArticle.getContent().optString("subtitle", null));
                String teaser = TextUtils.removeHtmlTags(currArticle.getContent().optString("teaser", null));
                String text = Html.fromHtml(currArticle.getContent().optString("body", "")).toString();
                text = text.replaceAll("\n", "<br/>").trim();

                String content = "";
                if (topline != null) content += topline+"<br/><br/>";
                if (title != null) content += title+"<br/><br/>";
                if (subtitle != null) content += subtitle+"<br/><br/>";
                if (teaser != null) content += teaser+"<br/><br/>";
                if (text != null) content += text;

                Date releaseDate = getPdfReleaseDate();
                String releaseDateString = (releaseDate != null) ? new SimpleDateFormat("dd.MM.yyyy").format(releaseDate) : "";
                String pageNo = String.valueOf(currArticle.getPageNo());
                // The mail body template receives the content, the document name, the release date
                // as dd.MM.yyyy (or "" when unknown) and the page number.
                String sharingText = getString(R.string.avShareMailBodyTemplate, content, mDocName, releaseDateString, pageNo);
                getArticleJsonLoader().getCachedArticleByUniqueId(currArticle.getUniqueKey());

                // The subject uses the trimmed title, or the trimmed subtitle when the title is
                // null or empty, or "" when both are missing.
                String title2 = null;
                if (title != null) title2 = title.trim();
                if (title2 == null || title2.length() == 0) { if (subtitle != null) title2 = subtitle.trim(); }
                if (title2 == null) title2 = "";

                String emailSubject = getString(R.string.avShareSubjectFormat, title2);
                emailSubject = emailSubject.replace("\n", "").trim();  // remove line breaks and surrounding spaces

                // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. When none
                // is installed, or any earlier step throws, the no-email-app dialog is shown.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sharingText));
                startActivity(intent);
                FirebaseAnalyticsUtils.trackEvent("Artikel-Detail", "Sharing", title2);

            } catch (Throwable t) {
                showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
            }

        } else if (v == this.mPrintBtn) {

            hideMoreToolbar();
            try {

                // Builds the print document name from the title, then "_" and the release date
                // when known. Line breaks are then removed and spaces turned into underscores, so
                // "Neue Brücke" without a date becomes "Neue_Brücke". The current fragment's
                // WebView is printed, and errors are only logged.
                int cp = mArticlePager.getCurrentItem();

                PdfArticleJson printArticle = (PdfArticleJson) this.mArticles.get(cp);

                String doc = printArticle.getContent("title");

                Date docDate = getPdfReleaseDate();
                if((docDate != null)) doc+=("_" + shareDateFormat.format(docDate));

                doc = doc.replace("\n", "").trim();  // remove line breaks and surrounding spaces
                doc = doc.replace(" ", "_").trim();

                PrintUtils.printHTMLContent(doc, PdfAVActivity.this, mCurrArticleFragment.getArticleWebView());
                FirebaseAnalyticsUtils.trackEvent("Teilen (Drucken)", "pdf-edition", mGroupName);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (v == this.mPdfArticleResortsBtn) {
            hideMoreToolbar();
            changeResortVisibility();
        } else if (this.pdfArticleMoreBtn == v) {
            if (pdfArticleMoreToolbar.getVisibility() == View.VISIBLE) {
                hideMoreToolbar();
            } else {
                showMoreToolbar();
            }
        } else if (mPlayButton == v) {
            hideMoreToolbar();
            int articlePos = mArticlePager.getCurrentItem();
            PdfArticleJson article = (PdfArticleJson) mArticles.get(articlePos);


            P4PAudioItem articleAudioItem = null;
            if (mAudioItems != null && mAudioItems.size() > 0 &&
                article != null && article.getArticleStringId() != null)
            {
                for (P4PAudioItem itm : mAudioItems) {
                    if (itm.hasArticleId(article.getArticleStringId())) {
                        articleAudioItem = itm;
                        break;
                    }
                }
            }

            MobileDataUsageManager mobileDataUsageManager = new MobileDataUsageManager(getApplicationContext());

            Bundle bundle = BaseMediaBrowserService.createPlaybackBundle(this.mAudioItems, -2L, true);
            if (mobileDataUsageManager.shouldShowMobileDataUsageFragment()) {
                MobileDataUsageFragment mobileDataUsageFragment = new MobileDataUsageFragment();
                if (articleAudioItem != null) {
                    bundle.putString("bundlePlayerMobileDataUsageArticleId", articleAudioItem.getGuid());
                }
                mobileDataUsageFragment.setArguments(bundle);
                mobileDataUsageFragment.show(getSupportFragmentManager(), "playerMobileDataUsageDialog");
            } else {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
                if (controller != null && articleAudioItem != null) {
                    bundle.putInt("parentId", articleAudioItem.getParentId());
                    controller.getTransportControls().playFromMediaId(articleAudioItem.getGuid(), bundle);
                }
            }
        } else if (mPauseButton == v) {
            hideMoreToolbar();
            // Stops playback rather than pausing it; the resulting state change reaches
            // mPlaybackCallback, which refreshes the buttons.
            MediaControllerCompat.getMediaController(this).getTransportControls().stop();
        }
    }

    /**
     * Keeps mCurrentAudioItem and mCurrentAudioPlaybackState in step with the media session. Both
     * handlers end in updateAudioButton, except where nothing changed or the metadata is null.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null) {
                mCurrentAudioItem = null;
            } else {
                // Maps the session's article id back to one of mAudioItems. When the id matches no
                // item, mCurrentAudioItem keeps its previous value.
                final String articleId = metadata.getString("android.media.metadata.ARTICLE_ID");
                P4PAudioItem audioItem = null;
                if (articleId != null) {
                    if (mAudioItems != null) {
                        for (P4PAudioItem itm : mAudioItems) {
                            if (itm.hasArticleId(articleId)) {
                                audioItem = itm;
                                mCurrentAudioItem = audioItem;
                                break;
                            }
                        }
                    }
                } else {
                    mCurrentAudioItem = null;
                }

                updateAudioButton();

            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            if (playbackState != null) {
                if (PdfAVActivity.this.mCurrentAudioPlaybackState == playbackState.getState()) {
                    return;
                }

                PdfAVActivity.this.mCurrentAudioPlaybackState = playbackState.getState();
            } else {
                if (PdfAVActivity.this.mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_NONE) {
                    return;
                }

                PdfAVActivity.this.mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;
            }

            PdfAVActivity.this.updateAudioButton();
        }
    };

    @Override
    public synchronized void onContentReceived(List<P4PAudioItem> audioItems) {
        sort(audioItems, mArticles);
        this.mAudioItems = audioItems;
        updateAudioButton();
    }

    /**
     * Orders audio items by the position of their article in articles. Items for articles at
     * indexes 4 and 1 plus one unmatched item end up as unmatched (-1), then 1, then 4. Each
     * comparison scans the list, and the subtraction cannot overflow because both values lie
     * between -1 and the list size.
     */
    public static void sort(List<P4PAudioItem> audioItems, List<PdfMediaItem> articles) {
        Collections.sort(audioItems, new Comparator<P4PAudioItem>() {

            private int indexOfArticle(P4PAudioItem audioItem) {
                for (PdfMediaItem item : articles) {
                    if (item instanceof PdfArticleJson) {
                        if (audioItem.hasArticleId(((PdfArticleJson) item).getArticleStringId())) {
                            return articles.indexOf(item);
                        }
                    }
                }

                return -1;
            }

            @Override
            public int compare(P4PAudioItem p1, P4PAudioItem p2) {
                return compareItemsByArticleIndex(p1, p2);
            }

            public int compareItemsByArticleIndex(P4PAudioItem p1, P4PAudioItem p2) {
                return indexOfArticle(p1) - indexOfArticle(p2);
            }
        });
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        this.mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        this.mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
        updateAudioButton();
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }


    // --------------------- local class - MMArticleFragment ------------------------
    public static class MMArticleFragment extends ArticleFragment {

        protected boolean mArticleLoaded = false;
        protected WebViewClient mWebViewClient;

        protected int getIdx() {
            return this.mIdx;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Allows inspecting the WebView with remote debugging on builds that are not live.
            if(!C.IS_LIVE_BUILD){
                WebView.setWebContentsDebuggingEnabled(true);
            }

            mWebView = (WebView) super.onCreateView(inflater, container, savedInstanceState);

            mWebViewClient = new ArticleWebViewClient(mWebView);
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);

            return mWebView;
        }

        @Override
        protected void reloadArticle(int idx) {
            super.reloadArticle(idx);
        }

        /**
         * Forwards page events to the playlist overlay handler. After each load it builds one
         * javascript: URL that hands the article's data to the page's WebViewApp object and then
         * starts it.
         */
        private class ArticleWebViewClient extends WebViewClient {

            private final PlaylistOverlayCallbackHandler overlayHandler;

            public ArticleWebViewClient(WebView webView) {
                overlayHandler = new PlaylistOverlayCallbackHandler(MMArticleFragment.this.getActivity(), webView, false);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                overlayHandler.onPageFinished(view, url);
                // When the fragment is detached the activity is null and nothing is injected.
                PdfArticleViewActivity act = (PdfArticleViewActivity) MMArticleFragment.this.getActivity();
                if (MMArticleFragment.this.mWebView != null) {
                    if (act != null) {
                        PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson) act.getArticles().get(MMArticleFragment.this.mIdx);
                        try {
                            overlayHandler.setCurrentGuid(articleJson.getArticleStringId());
                            StringBuilder b = new StringBuilder();
                            b.append("javascript:");

                            PdfAVActivity pdfAVActivity = (PdfAVActivity)act;

                            if(null == PdfAVActivity.mDocName){
                                PdfAVActivity.mDocName = "";
                            }

                            // Backslashes are escaped before quotes, so the backslashes added for
                            // quotes are not doubled again: a'b becomes a\'b, and a\b becomes
                            // a\\b.
                            b.append("WebViewApp.setAVDataField('docTitle', '" +  PdfAVActivity.mDocName.replace("\\", "\\\\").replace("'", "\\'") + "');\n");
                            // Passes the release date in seconds since the epoch, not
                            // milliseconds.
                            if(null != pdfAVActivity.getPdfReleaseDate()){
                                // seconds since epoch
                                b.append("WebViewApp.setAVDataField('releaseDate', '" +  pdfAVActivity.getPdfReleaseDate().getTime()/1000 + "');\n");
                            }


                            // The "content" entry holds JSON as a string, so it is parsed a second
                            // time here.
                            JSONObject contentJson = new JSONObject(articleJson.getItemJsonObject().getString("content"));
                            Iterator<String> jsonKeys = contentJson.keys();

                            boolean hasImage = false;
                            boolean hasGallery = false;
                            // Every non-empty content field except "image" and "images" is sent as
                            // a data field; those two only set flags for the image handling below.
                            while(jsonKeys.hasNext()){
                                String key = jsonKeys.next();
                                String value = contentJson.getString(key);

                                if(null == value || value.isEmpty()){
                                    continue;
                                }

                                if(key.equals("image")){
                                    hasImage = true;
                                }
                                else if(key.equals("images")) {
                                    hasGallery = true;
                                }
                                else{
                                    b.append("WebViewApp.setAVDataField('"+key+"', '"+ value.replace("\\", "\\\\").replace("'", "\\'") +"');\n");
                                }
                            }

                            // A gallery takes precedence over a single image. Only files that
                            // exist in the media directory are added; descriptions are escaped,
                            // file paths are not.
                            if(hasGallery) {
                                String galleryJsonString = contentJson.getString("images");
                                JSONArray gallery = new JSONArray(galleryJsonString);
                                for (int g = 0; g < gallery.length(); g++) {
                                    JSONObject current = (JSONObject) gallery.get(g);
                                    String currImageFileName = current.optString("src", "");
                                    String currImageDescription = current.optString("desc", "");

                                    File currImage = new File(pdfAVActivity.getMediaDir(), currImageFileName);
                                    if (currImage.exists()) {
                                        String currImageFilePath = "file://" + currImage.getAbsolutePath();
                                        b.append("WebViewApp.addGalleryImage('" + currImageFilePath + "', '" + currImageDescription.replace("\\", "\\\\").replace("'", "\\'") + "');\n");
                                    }
                                }
                            }
                            else if(hasImage){
                                String currImageFileName = contentJson.getString("image");
                                String currImageDescription = contentJson.optString("image_description", "");

                                File currImage = new File(pdfAVActivity.getMediaDir(), currImageFileName);
                                if (currImage.exists()) {
                                    String currImageFilePath = "file://" + currImage.getAbsolutePath();
                                    b.append("WebViewApp.addGalleryImage('" + currImageFilePath + "', '" + currImageDescription.replace("\\", "\\\\").replace("'", "\\'") +"');\n");
                                }
                            }


                            b.append("WebViewApp.enableHyphenator();\n");
                            b.append("WebViewApp.setOS('Android');\n");

                            // The overlay handler's current state is appended before run, so the
                            // page starts with the current playlist state.
                            b.append(overlayHandler.getCurrentStateJS());
                            b.append("WebViewApp.run();\n");

                            // Loading a javascript: URL runs the whole script inside the page
                            // already shown.
                            view.loadUrl(b.toString());

                            // Set only once the script has been sent; onPageStarted clears it
                            // again. Any exception above skips the injection silently and leaves
                            // it false.
                            mArticleLoaded = true;
                            overlayHandler.onOverlayUpdated();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                overlayHandler.onPageStarted(view, url);
                mArticleLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The overlay handler gets the first chance to consume a URL; everything else
                // falls through to the default handling.
                if ( overlayHandler.shouldOverrideUrlLoading(view, url) ){
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

        }
    }

    // ------------------ local class - MMArticlePagerAdapter

    protected class MMArticlePagerAdapter extends ArticlePagerAdapter {

        public MMArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            MMArticleFragment arf = (MMArticleFragment) object;
            arf.reloadArticle(arf.getIdx());
            return POSITION_UNCHANGED;
        }
    }
}
