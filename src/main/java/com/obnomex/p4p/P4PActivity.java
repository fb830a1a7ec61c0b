/*
 * Base activity for the app's screens. It keeps a static stack of its instances, shared by all of
 * them, and reports the top one to App as the current activity as onResume, onStop and onDestroy
 * fire. It builds PDF and HTML reader openers for an issue from that issue's zip directory,
 * picking the start page from an explicit index, the local last-read page or a cloud bookmark, and
 * the open* methods launch them. It also shows the app's dialogs: loading progress, init-error
 * alerts, one issue-update popup shared by all issues, hello and in-app message fragments, and
 * self-dismissing toast dialogs. UI work is either posted to the window's decor view or run after
 * a sleep on a helper thread.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/**
 * Implementing App.AppInitListener lets init results arrive through onApplicationInitDone.
 * Implementing ProgressDialogProvider is served by the showBlockingProgressDialog and
 * hideBlockingProgressDialog pair, which both drive mProgressDialog.
 */
public class P4PActivity extends AppCompatActivity implements App.AppInitListener, ProgressDialogProvider {

	public static final String TAG = P4PActivity.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance in the process. onResume removes an instance
	 * before pushing it, so the same instance is never on the stack twice, and the top is the most
	 * recently resumed instance that has not yet stopped.
	 */
	private static final Stack<P4PActivity> mP4PActivityStack = new Stack<P4PActivity>();

	/**
	 * A UITask subtype with an mState field that subclasses can use. In this class doTask does
	 * nothing.
	 */
	public class OnApplicationInitDoneUITask extends UITask {

		protected AppState mState;

		@Override
		protected void doTask() {
		}


		public OnApplicationInitDoneUITask( AppState state ) {

		}
	}

	/**
	 * Key in the C.DEFAULT_PREFERENCES store. The onShow listener in showSaveAppIdDialog writes
	 * true here, and later non-forced calls return early when it is set.
	 */
	private static final String SAVE_APP_ID_DIALOG_SHOWN_PREF = "SaveAppIdDialogShown";

	private ProgressDialog mProgressDialog;
	/**
	 * Built once in onCreate and reused for every issue. The issue the user is asked about is
	 * given by mUpdateIssuePopupPdfDocument and mUpdateIssuePopupTag, which are set just before
	 * each show.
	 */
	private AlertDialog mUpdateIssuePopup;
	private InputMethodManager mInputMethodManager;
	private AlertDialog mSaveAppIdDialog;
	private PdfDocument mUpdateIssuePopupPdfDocument;
	/**
	 * The last dialog created by showToastDialog. Its timer thread clears this field only if the
	 * field still holds that same dialog. onDestroy dismisses it if it is showing, so the dialog
	 * does not outlive the activity.
	 */
	protected AlertDialog mToastDialog = null;
	private Object mUpdateIssuePopupTag;
	/**
	 * When non-null, the popup's click handler forwards update and open to this fragment instead
	 * of to this activity's methods. It is reset to null after an update or open is handled.
	 */
	private P4PFragment mUpdateIssuePopupOriginFragment;
	/**
	 * Filled once by initDisplayMetricsIfNeeded. Later calls reuse the same values, because
	 * nothing in this class refreshes them.
	 */
	DisplayMetrics displayMetrics;
	/**
	 * Set only when an in-app dialog is shown as a floating dialog, that is with no container id.
	 * layoutShowNewInappMessages dismisses it before it builds a new one.
	 */
	protected InAppMessageDialogFragment mCurrentlyShownInappMessagesDialogFragment = null;

	/**
	 * Created in onCreate. onStart and onStop forward to it, so it must exist before the first
	 * onStart, which the activity lifecycle guarantees.
	 */
	protected P4PStorageManager.ActivityStorageMonitor  mStorageMonitor;

	/**
	 * Empty hook for subclasses. It is reached through postApplicationInitDone, which only calls
	 * it on the UI thread and only with a non-null state.
	 */
	@Override
	public void onApplicationInitDone( final AppState state ) {
	}

	/**
	 * Calls {@code onApplicationInitDone()} on the UI thread if a state is given.
	 */
	final void postApplicationInitDone( final AppState state ) {
		// Posting to the decor view runs the check and the call on the UI thread, whatever thread
		// the caller is on. A null state is dropped, so overrides never receive null.
		postOnMainView(new UITask() {
			@Override
			protected void doTask() {
				if( state != null )
					onApplicationInitDone(state);
			}
		});
	}

	/**
	 * issueUpdatePopupInit can be overridden and may return null; issueUpdatePopupShow checks for
	 * that. The progress dialog is indeterminate and is not dismissed by touches outside it. The
	 * launch intent goes to processPushOpen so that a push notification that started the activity
	 * is handled.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mUpdateIssuePopup = issueUpdatePopupInit();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mStorageMonitor = P4PStorageManager.createMonitor(this);


		P4PLife.get().processPushOpen(this, getIntent() );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remove returns true only if the instance was still on the stack. If onStop already
		// popped it, the current activity was reset there and is not touched again here.
		if( mP4PActivityStack.remove(this) )
			App.get().setCurrentActivity( mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek() );

		if( mToastDialog != null && mToastDialog.isShowing() )
			mToastDialog.dismiss();

		// Set by finishWithProcessShutdownOnDestroy and by launchForcedUpdateDialog.
		// System.exit(0) runs after super.onDestroy and ends the whole process, including any
		// other activities.
		if( mKillProcessOnDestroy )
			System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);


		// Called when a running instance receives a new intent. Push-open handling therefore
		// covers both a fresh start (onCreate) and delivery to an existing instance.
		P4PLife.get().processPushOpen(this, intent );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read through isResumedAux. It is true only between onResume and onPause.
		mIsResumed = false;
		if( P4PPopupRatingManager.get() != null )
			P4PPopupRatingManager.get().onApplicationPause(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PermissionHandler is asked first. The framework's default handling runs only when it
		// reports that it did not consume the result.
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
		// Remove-then-push moves this instance to the top without duplicating it. For example,
		// stack [A, B] becomes [B, A] when A resumes.
		mP4PActivityStack.remove( this );
		mP4PActivityStack.push( this );
		App.get().setCurrentActivity(this);
		if( P4PPopupRatingManager.get() != null )
			P4PPopupRatingManager.get().onApplicationResume(this);
	}

	@Override
	public boolean onSearchRequested() {
		//Disable search HW button
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.componentStart(this);
		mStorageMonitor.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
		// The pop happens only when this instance is on top. When activity A starts B, B.onResume
		// pushes B first, giving [A, B]. A.onStop then sees B on top, so A stays below until it
		// resumes again or onDestroy removes it.
		if( mP4PActivityStack.size() > 0 && mP4PActivityStack.peek() == this ){
			mP4PActivityStack.pop();
			App.get().setCurrentActivity( mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek() );
		}
		mStorageMonitor.onStop();
	}


	/**
	 * There is no handler check. If no app can view the URL, startActivity throws
	 * ActivityNotFoundException back to the caller.
	 */
	public void openUrlInBrowser(String url) {


		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * The task is bound to this activity, then queued on the decor view's handler. A false post
	 * result, which is logged, means the task was not queued. A redraw is requested 10 ms after
	 * the task's slot, so the view repaints after the task has run.
	 */
	public void postDelayedOnMainView( final UITask task, final int delayMillis ) {
		task.setActivity(this);
		boolean postResult = getWindow().getDecorView().postDelayed( task, delayMillis );
		Log.i(TAG, "postDelayedOnMainView( " + task.toString() + ", "+delayMillis+" ): " + postResult );
		getWindow().getDecorView().postInvalidateDelayed( delayMillis + 10 );
	}

	/**
	 * Same as postDelayedOnMainView with no delay. postInvalidate queues a redraw behind the task.
	 */
	public void postOnMainView( final UITask task ) {
		task.setActivity(this);
		getWindow().getDecorView().post(task);
		getWindow().getDecorView().postInvalidate();
	}

	/**
	 * Reflects mIsResumed, which onResume sets and onPause clears.
	 */
	protected boolean isResumedAux() {
		return mIsResumed;
	}

	private boolean mIsResumed = false;

	/**
	 * Each overload funnels into the four-argument form. A null parent means the ids are looked up
	 * in the activity's content view.
	 */
	public void setupHelloMessageBtnVisibility(int btnId, int hiddenVisibility) {
		setupHelloMessageBtnVisibility(new int[]{btnId}, hiddenVisibility);
	}

	public void setupHelloMessageBtnVisibility(View parent, int btnId, int hiddenVisibility) {
		setupHelloMessageBtnVisibility(parent, new int[]{btnId}, hiddenVisibility);
	}

	public void setupHelloMessageBtnVisibility(int[] btnIds, int hiddenVisibility) {
		setupHelloMessageBtnVisibility(null, btnIds, hiddenVisibility);
	}

	/**
	 * Visibility is computed once for all ids. Ids that are not found are skipped.
	 * hiddenVisibility is applied exactly as given, for example View.GONE or View.INVISIBLE.
	 */
	public void setupHelloMessageBtnVisibility(View parent, int[] btnIds, int hiddenVisibility) {
		boolean visible = getHelloMessageBtnVisibility();
		for( int i=0; i<btnIds.length; i++ ){
			View btn = parent == null ? findViewById(btnIds[i]) : parent.findViewById(btnIds[i]);
			if( btn != null ){
				if( visible )
					btn.setVisibility(View.VISIBLE);
				else
					btn.setVisibility(hiddenVisibility);
			}
		}
	}

	public void setupInappMessageBtnVisibility(int btnId, int hiddenVisibility) {
		setupInappMessageBtnVisibility(new int[]{btnId}, hiddenVisibility);
	}

	public void setupInappMessageBtnVisibility(View parent, int btnId, int hiddenVisibility) {
		setupInappMessageBtnVisibility(parent, new int[]{btnId}, hiddenVisibility);
	}

	public void setupInappMessageBtnVisibility(int[] btnIds, int hiddenVisibility) {
		setupInappMessageBtnVisibility(null, btnIds, hiddenVisibility);
	}

	/**
	 * Same pattern as the hello-message variant, but driven by getInappMessageBtnVisibility.
	 */
	public void setupInappMessageBtnVisibility(View parent, int[] btnIds, int hiddenVisibility) {
		boolean visible = getInappMessageBtnVisibility();
		for( int i=0; i<btnIds.length; i++ ){
			View btn = parent == null ? findViewById(btnIds[i]) : parent.findViewById(btnIds[i]);
			if( btn != null ){
				if( visible )
					btn.setVisibility(View.VISIBLE);
				else
					btn.setVisibility(hiddenVisibility);
			}
		}
	}

	/**
	 * Returns null in preview mode when the group allows no preview pages. A startPageIdx of -1
	 * means "resume": the local last-read page is applied first and then the cloud one, so the
	 * cloud value wins when both are non-negative. With local 4 and cloud 7, the reader starts at
	 * 7. Other negative values leave the reader's default start page.
	 */
	public HtmlReader.Opener prepareHtmlOpener(final PdfDocument doc, final int startPageIdx, final boolean previewMode) {
		PdfGroup group = doc.getGroup();
		
		boolean preview = previewMode;
		// A pagesReview of 0 means no preview. Returning null makes openHtml return false.
		if (preview && group.getProperties().getPagesReview() == 0) {
			return null;
		}
		
		App app = App.get();
		// Preview and full reads use separate zip directories from App.
		ZipDir dir = preview? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
		HtmlReader.Opener opener = HtmlReader.opener( this, dir.getDir() );
		opener.setPdfDocument(doc);
		// The bookmark prefix combines group id, issue id and release time in milliseconds, so
		// bookmarks are tied to that exact release.
		opener.setHtmlBookmarksPreffix( BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()) );
		
		if( startPageIdx == -1 ){
			int pageIdx = 0;
			if( C.USES_LOCAL_LAST_READ_PAGE ) {
				pageIdx = HtmlReader.get().getLastReadPageIdx(doc.getId(), 0);
				if( pageIdx >= 0 )
					opener.setHtmlStartPageIdx( pageIdx );
			}
			
			// Runs after the local lookup, so a valid cloud position overrides the local one.
			if( C.USES_CLOUD_BOOKMARKS ){
				pageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx( doc.getId() );
				if( pageIdx >= 0 )
					opener.setHtmlStartPageIdx( pageIdx );
			}
			
		}else if( startPageIdx >= 0 ){

			opener.setHtmlStartPageIdx( startPageIdx );
		}
		
		// pagesReview here is non-zero, because 0 returned earlier. A positive value caps the
		// preview, so 3 gives three pages. Any other value, such as -1, opens the full HTML
		// preview.
		if( preview ){
			int maxPages = group.getProperties().getPagesReview();
			if( maxPages > 0 )
				opener.setHtmlPreviewModeMaxPages( maxPages );
			else
				opener.setHtmlPreviewModeFullHtml();
		}
		
		// Lets the reader identify the issue through the intent.
		opener.getIntent().putExtra("HTML_GROUP_ID", doc.getGroupId());
		opener.getIntent().putExtra("HTML_RELEASE_DATE", doc.getReleaseDateFull().getTime());
		opener.getIntent().putExtra("HTML_ISSUE_ID", doc.getId());
		final boolean secureDownload = App.get().isSecureDownload();
		// Page-by-page download settings are added only for full reads where the document flag,
		// the group flag and C.USES_PAGE_BY_PAGE_PDF are all true. The second URL template is
		// added only when doc.isOnAkamai() returns true.
		if( !preview && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF  ){
			opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			if( doc.isOnAkamai() )
				opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
		}
		return opener;
	}

	public PdfReader.Opener preparePdfOpener(final PdfDocument doc, final int startPageIdx, final boolean previewMode ) {
		return preparePdfOpener(doc, startPageIdx, false, previewMode);
	}

	/**
	 * AvHtmlTemplateUpdateTask starts before any check, so it runs even when null is returned. The
	 * opener targets the whole directory in page-by-page mode, a single "<id>.pdf" file, or the
	 * directory when PagesMap.json is present. Null is returned if none of these applies.
	 */
	public PdfReader.Opener preparePdfOpener(final PdfDocument doc, final int startPageIdx, final boolean startPageIdxIsRaw, final boolean previewMode ) {
		PdfGroup group = doc.getGroup();

		// sync AvTemplate with newer version
		new AvHtmlTemplateUpdateTask(group.getParentGroupOrSelf()).start();

		boolean preview = previewMode;
		if (preview && group.getProperties().getPagesReview() == 0) {
			return null;
		}
		PdfReader.Opener opener = null;
		App app = App.get();
		ZipDir dir = preview? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
		boolean secureDownload = App.get().isSecureDownload();

		// pdfDirContainsPagesMapFile comes last in the condition, so the directory is listed only
		// after all the flags have passed.
		if( !preview && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF  && pdfDirContainsPagesMapFile(dir) ){
			opener = PdfReader.opener( this, dir.getDir() );
			opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			if( doc.isOnAkamai() )
				opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
		}else{
			// For issue id 123 the loop looks for "123.pdf". If both that file and PagesMap.json
			// exist, whichever comes first in the listing order wins.
			for( File f : dir.listFiles() ){
				if( f.getName().equals( Integer.toString(doc.getId()) + ".pdf" ) ){
					opener = PdfReader.opener( this, f );
					break;
				}else if( f.getName().equals( "PagesMap.json" ) ){
					opener = PdfReader.opener( this, dir.getDir() );
					opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
					if( doc.isOnAkamai() )
						opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
					opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
					break;
				}
			}
		}
		// Reached when the directory holds neither file. openPdf then returns false.
		if( opener == null )
			return null;

		opener.setPdfDocument( doc );
		opener.setPdfPortrait50Zoom( doc.getGroup().getProperties().getFlagPdfPortrait50Zoom() );
		opener.setPdfLandscape50Zoom( doc.getGroup().getProperties().getFlagPdfLandscape50Zoom() );
		opener.setPdfHasMedia( doc.getFlagHasMedia() );
		opener.setPdfSendPageByEmail(doc.getGroup().getProperties().getFlagSendPageViaEmail());
		opener.setPdfBookmarksPreffix( BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()) );

		// The local index is applied as a logical page and the cloud index as a raw page. When
		// both are available, both setters are called on the same opener.
		if( startPageIdx == -1 ){
			int pageIdx = 0;
			if( C.USES_LOCAL_LAST_READ_PAGE ) {
				pageIdx = PdfReader.get().getLastReadPageIdx(doc.getId(), 0);
				if( pageIdx >= 0 ) {
					opener.setPdfStartLogicalPageIdx( pageIdx );
				}
			}

			if( C.USES_CLOUD_BOOKMARKS ){
				pageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx( doc.getId() );
				if( pageIdx >= 0 ) {
					opener.setPdfStartRawPageIdx( pageIdx );
				}
			}

		}else if( startPageIdx >= 0 ){
			// startPageIdxIsRaw picks the setter. The CloudBookmark overload of openPdf passes
			// true, because bookmarks store raw indexes.
			if( !startPageIdxIsRaw )
				opener.setPdfStartLogicalPageIdx( startPageIdx );
			else
				opener.setPdfStartRawPageIdx( startPageIdx );
		}

		if( preview ){
			int maxPages = group.getProperties().getPagesReview();
			if( maxPages > 0 )
				opener.setPdfPreviewModeMaxPages(maxPages);
			else
				opener.setPdfPreviewModeFullPdf();
		}

		// The title is the group name, a space, then the release date formatted with
		// C.SDF_dd_dot_MM_dot_yyyy.
		opener.setPdfTitle( group.getName() + " " + C.SDF_dd_dot_MM_dot_yyyy.format( doc.getReleaseDateFull() ) );
		opener.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
		opener.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDateFull().getTime());
		opener.getIntent().putExtra("PDF_ISSUE_ID", doc.getId());


		// The template path uses the parent group id (or the group's own id), the same group whose
		// template AvHtmlTemplateUpdateTask refreshed above.
		if (group.getAvTemplateUrl()!= null) {
			//set extra in Intend for AvTemplatePath
			//get template path
			File templateDir = PdfReader.getArticleViewHtmlTemplateDir(group.getParentGroupIdOrSelfId());
			opener.getIntent().putExtra("pdfAVCustomTemplatePath", templateDir.getAbsolutePath());
		}

		return opener;
	}

	/**
	 * Linear scan of the directory listing by exact file name.
	 */
	private boolean pdfDirContainsPagesMapFile( ZipDir dir ){
		File[] files = dir.listFiles();
		for( int i=0; i<files.length; i++){
			if( files[i].getName().equals( "PagesMap.json" ) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on document type. It returns false for a null document or a type that is neither
	 * PDF nor HTML.
	 */
	public boolean openReader( final PdfDocument doc, final int startPageIdx, final boolean previewMode ){
		if( doc == null )
			return false;

		if( doc.isTypePdf() ){
			return openPdf(doc, startPageIdx, previewMode);
		}else if( doc.isTypeHtml() ){
			return openHtml(doc, startPageIdx, previewMode);
		}
		return false;
	}

	/**
	 * The flag must be set before finish so that onDestroy sees it and exits the process.
	 */
	public void finishWithProcessShutdownOnDestroy() {
		mKillProcessOnDestroy = true;
		finish();
	}

	/**
	 * Returns true if a normal or update message exists. Otherwise an EOL message counts only when
	 * a subscription that is valid at Settings time (an AboItem or PrintAboItem) belongs to an EOL
	 * group. Any exception during that check leaves the result false.
	 */
	public boolean getHelloMessageBtnVisibility() {
		boolean visible = false;
		HelloMessage msg = App.get().getState().getMainJSON().getHelloMessageObject();

		if(msg!=null) {
			boolean hasSomethingToShow = false;

			if(msg.getNormalMessage()!=null || msg.getUpdateMessage()!=null)
				hasSomethingToShow = true;

			if(!hasSomethingToShow && msg.getEolMessage()!=null) {
				try {
					Collection<AboModel.Item> items = App.get().abo().getAllValidAbos(Settings.get().getTime());
					// The loop runs to the end even after a match; the result stays the same.
					for (Iterator<AboModel.Item> i = items.iterator(); i.hasNext();) {
						AboModel.Item item = i.next();
						if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) {
							hasSomethingToShow = true;
						}
					}
				} catch (Throwable e) {
					//
				}
			}

			visible = hasSomethingToShow;
		}

		return visible;
	}

	/**
	 * Short-circuit evaluation means InappMsgService.get() is only called when the service is
	 * enabled.
	 */
	public boolean getInappMessageBtnVisibility() {
		return InappMsgService.isEnabled() && InappMsgService.get().getAllMessages().size() > 0;
	}

	public ProgressDialog getLoadingProgressDialog(){
		return mProgressDialog;
	}

	/**
	 * Both getters share the cached metrics from the first call.
	 */
	public int getScreenHeightPx() {
		initDisplayMetricsIfNeeded();
		return displayMetrics.heightPixels;
	}

	public int getScreenWidthPx() {
		initDisplayMetricsIfNeeded();
		return displayMetrics.widthPixels;
	}

	/**
	 * Handle INIT ERROR event in activity specific way.
	 * 
	 * Base implementation just shows an alert with given message.
	 * 
	 * Custom implementations may do other specific stuff like logout from application. 
	 */
	protected void handleINIT_ERROR() {
		// Both the OK button and cancel end in finishWithProcessShutdownOnDestroy, so the process
		// exits. Any Throwable while building or showing the alert is swallowed.
		try {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.appLoadingError);
			ab.setNegativeButton(R.string.ok, new OnClickListener() {
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					finishWithProcessShutdownOnDestroy();
				}
			});
			ab.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
					finishWithProcessShutdownOnDestroy();
                }
            });
			ab.create().show();
		} catch (Throwable t) {
			//
		}
	}

	/**
	 * Handle INIT ERROR NO AMAZON ENV event in activity specific way.
	 *
	 * Base implementation just shows an alert with given message.
	 *
	 * Custom implementations may do other specific stuff like logout from application.
	 */
	protected void handleINIT_ERROR_AMAZON_ENV_MISSING() {
		// Unlike the other init-error handlers, OK and cancel only call finish, so the process
		// keeps running.
		try {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.appLoadingErrorNoAmazonEnv);
			ab.setNegativeButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			ab.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});
			ab.create().show();
		} catch (Throwable t) {
			//
		}
	}

	/**
	 * Handle INIT_ERROR_NO_NETWORK event in activity specific way.
	 *
	 * Base implementation just shows an alert with given message.
	 *
	 * Custom implementations may do other specific stuff like logout from application.
	 */
	protected void handleINIT_ERROR_NO_NETWORK() {
		// The button label is the literal "Ok" rather than a resource. Both the button and cancel
		// end the process.
		try {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
			ab.setNegativeButton("Ok", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishWithProcessShutdownOnDestroy();
				}
			});
			ab.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finishWithProcessShutdownOnDestroy();
				}
			});
			ab.create().show();
		} catch (Throwable t) {
			//
		}
	}

	/**
	 * Handles event INIT_OK_CACHED in activity specific way.
	 *
	 * This implementation shows an alert (only once) telling that the app was loaded from the cache.
	 */
	protected void handleINIT_OK_CACHED() {
		// mShouldShowLoadedFromCacheMsg is static, so the message appears at most once per process
		// across all activities. The flag is cleared only after showMsgOkDialog returns; if it
		// throws, the flag stays true and the next call tries again.
		try {
			if( mShouldShowLoadedFromCacheMsg ) {
				showMsgOkDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
				mShouldShowLoadedFromCacheMsg = false;
			}
		} catch (Throwable t) {
			//
		}
	}

	/**
	 * Full screen is chosen purely by comparing the configured layout id.
	 */
	protected boolean helloMessageDialogShouldBeFullScreen() {
		return C.HELLO_MESSAGE_DIALOG_LAYOUT == R.layout.hello_message_dialog_fullscreen;
	}

    /**
     * Safe before onCreate and when the dialog is already hidden.
     */
    @Override
    public void hideBlockingProgressDialog() {
        if( mProgressDialog == null )
            return;
        if( mProgressDialog.isShowing() )
            mProgressDialog.dismiss();
    }

	/**
	 * Any view attached to the window can supply the token.
	 */
	public void hideKeyboard(View keyboardView) {
		mInputMethodManager.hideSoftInputFromWindow(keyboardView.getApplicationWindowToken(), 0);
	}

	/**
	 * Initializes popup dialog which can be later used in {@code issueUpdatePopupShow()}
	 * method.
	 */
	protected AlertDialog issueUpdatePopupInit() {
		// Item 0 is update and item 1 is open, matching the case labels. With no network, update
		// shows a toast and returns without clearing the origin fragment; the default case returns
		// the same way.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case 0: // update
						if (Settings.hasNetwork()) {
							if( getUpdateIssuePopupOriginFragment(P4PActivity.this) == null )
								issueUpdatePopupOnUpdate( getUpdateIssuePopupPdfDocument(P4PActivity.this), getUpdateIssuePopupTag(P4PActivity.this) );
							else
								getUpdateIssuePopupOriginFragment(P4PActivity.this).issueUpdatePopupOnUpdate(getUpdateIssuePopupPdfDocument(P4PActivity.this), getUpdateIssuePopupTag(P4PActivity.this));
						}
						else {
							Toast.makeText(getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
							return;
						}
						break;
					case 1: // open
						if( getUpdateIssuePopupOriginFragment(P4PActivity.this) == null )
							issueUpdatePopupOnOpen( getUpdateIssuePopupPdfDocument(P4PActivity.this), getUpdateIssuePopupTag(P4PActivity.this) );
						else
							getUpdateIssuePopupOriginFragment(P4PActivity.this).issueUpdatePopupOnOpen(getUpdateIssuePopupPdfDocument(P4PActivity.this), getUpdateIssuePopupTag(P4PActivity.this));
						break;
					default:
						return;
				}
				// Clearing the fragment stops a later popup raised by the activity itself from
				// being forwarded to a stale fragment.
				setUpdateIssuePopupOriginFragment(P4PActivity.this, null);
			}
		});
		builder.setTitle(R.string.updateIssuePopupMessage);

		return builder.create();
	}

	//Static conveniece wrapper
	static P4PFragment getUpdateIssuePopupOriginFragment(P4PActivity act) { return act.mUpdateIssuePopupOriginFragment; }

	//Static conveniece wrapper
	static PdfDocument getUpdateIssuePopupPdfDocument(P4PActivity act) { return act.mUpdateIssuePopupPdfDocument; }

	//Static conveniece wrapper
	static Object getUpdateIssuePopupTag(P4PActivity act) { return act.mUpdateIssuePopupTag; }

	//Static conveniece wrapper
	static void setUpdateIssuePopupOriginFragment(P4PActivity act, P4PFragment f) { act.mUpdateIssuePopupOriginFragment = f; }

	/**
	 * Opens the given issue.
	 *
	 * By default it is called when user selects OPEN option in update popup dialog displayed
	 * by {@code issueUpdatePopupShow()} method, or when there is no network.
	 *
 	 * Override this method in subclass if custom handling is required.
	 */
	protected void issueUpdatePopupOnOpen( PdfDocument doc, Object tag) {
		// Start index 0 is an explicit first page, not -1, so the last-read page is not restored.
		if( doc.isTypePdf() )
			openPdf(doc, 0, false);
		else
			openHtml(doc, 0, false);
	}

	protected boolean issueUpdatePopupShow( PdfDocument pdfDocument, Object tag ) {
		return issueUpdatePopupShow(null, pdfDocument, tag);
	}

	/**
	 * With no network the issue opens directly and false is returned. With a READY zip the shared
	 * popup is shown and true is returned, unless it is null or already showing, which returns
	 * false and leaves the tag and document unchanged. Any other zip status wipes the issue and
	 * starts a new download. Exceptions are logged and false is returned.
	 */
	protected boolean issueUpdatePopupShow( P4PFragment fragment, PdfDocument pdfDocument, Object tag ) {
		mUpdateIssuePopupOriginFragment = fragment;
		try {
			if (!Settings.hasNetwork()) {
				issueUpdatePopupOnOpen(pdfDocument, tag);
				return false;
			}

			ZipDir zd = App.get().getZipDirForDoc(pdfDocument);
			if (zd.getStatus() == ZipDir.READY) {
				if( mUpdateIssuePopup != null && !mUpdateIssuePopup.isShowing() ){
					//only one popup for all magazines,
					//the tag and document indicate which pdf is updated
					mUpdateIssuePopupTag = tag; //update issue popup listener will play with this tag
					mUpdateIssuePopupPdfDocument = pdfDocument;

					mUpdateIssuePopup.show();

					return true;
				}
			} else {
					// The same wipe-and-download sequence as issueUpdatePopupOnUpdate, without
					// markUpdateDone.
					App.get().archive().removeDocument(pdfDocument);
					App.get().archive().destroyAllCache();
					App.get().getZipDirForDoc(pdfDocument).delete();
					if( BookmarksManager.get() != null )
						BookmarksManager.get().removeBookmarksForDoc(pdfDocument.getId());
					App.get().downloadDoc(pdfDocument);
			}
		} catch (Throwable t) {
			Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", t);
		}

		return false;
	}

	/**
	 * Executes issue update procedure.
	 *
	 * By default it is called when user selects UPDATE option in update popup dialog displyed
	 * by {@code issueUpdatePopupShow()} method.
	 *
 	 * Override this method in subclass if custom handling of update procedure is required.
	 */
	protected void issueUpdatePopupOnUpdate( PdfDocument doc, Object tag ) {
		try {
			// The order is: remove the archive entry, clear the archive cache, delete the zip
			// directory, drop bookmarks, then queue the download. The fresh download therefore
			// starts with nothing left of the old copy.
			App.get().archive().removeDocument(doc);
			App.get().archive().destroyAllCache();
			App.get().getZipDirForDoc(doc).delete();
			if( BookmarksManager.get() != null )
				BookmarksManager.get().removeBookmarksForDoc( doc.getId() );
			App.get().downloadDoc(doc);

			// Only archived documents carry the update-done mark.
			if (doc instanceof PdfDocumentArchived) {
				((PdfDocumentArchived) doc).markUpdateDone();
			}
		} catch (Throwable t) {
			Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
		}
	}

	/**
	 * Launches feedback e-mail activity with given subject there are also sent some additional data.
	 *
	 * @param bodyRid - string resource inserted into the additional data template
	 * @param subjectRid - subject string resource, 0 for none
	 * @param additionalDataRid - template string resource for the mail text, 0 for empty text
	 * @return false if there is no app state or no mail app was found
	 */
	public boolean launchFeedbackEmailActivity(final int bodyRid, final int subjectRid, final int additionalDataRid) {

		if(App.get().getState()==null) {
			return false;
		}

		MainJSON mainJSON = App.get().getState().getMainJSON();
		if(mainJSON == null) {
			return true;
		}
		// The recipient is looked up by country code first. A null result tries
		// DEFAULT_COUNTRY_CODE, and a null or empty result then falls back to the app default. If
		// the country entry is "", the default-country lookup is skipped, because the value is not
		// null, and the app default is used.
		String toMailAddress = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if(toMailAddress == null) {
			toMailAddress = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		}
		if(toMailAddress == null || toMailAddress.length()== 0){
			toMailAddress = App.get().getDefaultFeedbackEmail();
		}

		String description = "";
		if( additionalDataRid != 0 ) {
			String udid = Settings.get().getUDIDForFeedback();

			//if enviroment requires both UDID and AppId
			if( C.USE_APPID )
				//append separator
				udid += " / " + Settings.get().getAppId();

			// The arguments are passed in this order: version, OS version, hardware name, UDID
			// (with " / " and the app id appended when C.USE_APPID is set), the body string, and
			// an empty string. The template's placeholders consume them in that order.
			description = String.format(getResources().getText(additionalDataRid).toString(),
					App.get().getAppVersionFull(),
					C.get.getAndroidOsVersion(),
					C.get.getAndroidHardwareName(),
					udid,
					getString(bodyRid),
					"");
		}

		// ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The address goes in
		// EXTRA_EMAIL.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toMailAddress});
		if( subjectRid != 0 )
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectRid));
		intent.putExtra(Intent.EXTRA_TEXT, description);

		try {
			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns true if email app opens succefully
	 */
	protected boolean launchFeedbackEmailActivity2(final int bodyRid, final int subjectRid, final int additionalDataRid) {

		if(App.get().getState()==null){
			return false;
		}

		MainJSON mainJSON = App.get().getState().getMainJSON();
		if(mainJSON == null) {
			return true;
		}
		String toMailAddress = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if(toMailAddress == null) {
			toMailAddress = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		}
		if(toMailAddress == null || toMailAddress.length()== 0){
			toMailAddress = App.get().getDefaultFeedbackEmail();
		}

		String description = "";
		if( additionalDataRid != 0 ) {
			String udid = Settings.get().getUDIDForFeedback();

			// add app id to additdata
			String additData = "";

			//if enviroment requires both UDID and AppId
			if( C.USE_APPID )
				additData += getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());

			// Unlike launchFeedbackEmailActivity, the app id is formatted through
			// feedbackMailAppIdTemplate into the sixth argument rather than appended to the UDID.
			description = String.format(getResources().getText(additionalDataRid).toString(),
					App.get().getAppVersionFull(),
					C.get.getAndroidOsVersion(),
					C.get.getAndroidHardwareName(),
					udid,
					getString(bodyRid),
					additData);
		}

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toMailAddress});
		if( subjectRid != 0 )
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectRid));
		intent.putExtra(Intent.EXTRA_TEXT, description);

		try {
			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e) {//no app installed.
			return false;
		}
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out. With a non-empty URL, OK opens it
	 * in a new task and then finishes; otherwise OK only finishes.
	 */
	protected void launchForcedUpdateDialog( String title, String message, final String url) {
		try {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			if( title != null )
				ab.setTitle(title);
			ab.setMessage(message);
			ab.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( url != null && url.length() > 0 ){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						P4PActivity.this.startActivity(intent);
						finish();
						
					}else if( url == null || url.length() == 0 ){
						finish();
					}
					
				}
			});

			ab.setCancelable(false);
			ab.create().show();
			
		} catch (Throwable t) {
			//ignore
		}

		// Set even if showing the dialog threw, so the process exits when this activity is
		// destroyed whatever happened above.
		mKillProcessOnDestroy = true; //the process is killed when this activity is destroyed
	}


    /**
     * Shows all current hello, update and EOL texts whatever their shown state, and marks the
     * normal and update messages as shown even when they are null. The EOL text is kept only when
     * the same subscription check as getHelloMessageBtnVisibility passes.
     */
    public void layoutShowAllHelloMessages(View clickedView) {

		if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0) {
			return;
		}

		AppState appState = App.get().getState();
		if (appState != null && appState.isValid()) {
			HelloMessage msg = App.get().getState().getMainJSON().getHelloMessageObject();
			if (msg != null) {


				String helloMessageText = msg.getNormalMessage();
				msg.setNormalMessageShowed();

				String updateMessageText = msg.getUpdateMessage();
				msg.setUpdateMessageShowed();

				String eolMessageText = msg.getEolMessage();
				if (eolMessageText != null) {
					boolean eolShouldBeShown = false;

					try {
						Collection<AboModel.Item> items = App.get().abo().getAllValidAbos(Settings.get().getTime());
						for (Iterator<AboModel.Item> i = items.iterator(); i.hasNext(); ) {
							AboModel.Item item = i.next();
							if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) {
								eolShouldBeShown = true;
							}
						}
					} catch (Throwable e) {
						//
					}

					if (eolShouldBeShown) {
						msg.setEolMessageShowed();
					} else {
						eolMessageText = null;
					}
				}

				if (updateMessageText != null || helloMessageText != null || eolMessageText != null) {
					InAppMessageDialogFragment dlg = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);
					Bundle b = new Bundle();
					b.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
					b.putString("updateMessageString", updateMessageText);
					b.putString("helloMessageString", helloMessageText);
					b.putString("eolMessageString", eolMessageText);

					boolean shouldBeFullScreen = helloMessageDialogShouldBeFullScreen();
					if (shouldBeFullScreen) {
						b.putBoolean("shouldDialogBeFullScreen", true);
					}
					dlg.setArguments(b);
					dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
					int containerId = C.HELLO_MESSAGE_CONTAINER_ID;
					// A non-zero container embeds the dialog with replace, swapping out whatever
					// is in the container. Otherwise it is shown as a floating dialog with an
					// empty tag.
					if (containerId != 0) {
						getSupportFragmentManager()
								.beginTransaction()
								.replace(containerId, dlg)
								.commit();
					} else {
						dlg.show(getSupportFragmentManager(), "");
					}
				}
			}
		}
    }


	/**
	 * Lists every message, not only pending ones. The cast requires getAllMessages to return an
	 * ArrayList, because putParcelableArrayList needs one; any other collection type throws
	 * ClassCastException.
	 */
	public void layoutShowAllInappMessages(final View btn) {

		if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0)
			return;

		AppState appState = App.get().getState();
		if (appState == null || !appState.isValid())
			return;

		ArrayList<InappMessage> inAppMessages = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();

		if(inAppMessages!= null && !inAppMessages.isEmpty()) {
			InAppMessageDialogFragment dlg = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);
			Bundle b = new Bundle();
			b.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
			b.putParcelableArrayList("pendingMessages", inAppMessages);
			boolean shouldBeFullScreen = inAppDialogShouldBeFullScreen();
			if(shouldBeFullScreen) {
				b.putBoolean("shouldDialogBeFullScreen", true);
			}
			dlg.setArguments(b);
			dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
			int containerId = C.INAPP_MESSAGE_CONTAINER_ID;
			// add rather than replace, so the fragment is stacked on any existing fragments in the
			// container.
			if(containerId!=0) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(containerId, dlg)
						.commit();
			}
			else {
				dlg.show(getSupportFragmentManager(), "");
			}
		}
	}


	/**
	 * Shows only messages still due. On the first app start, the first-start text takes precedence
	 * over the normal message. Either choice marks the normal message as shown. EOL must pass
	 * shouldShowEolMessage and then the subscription check, and the update message must pass
	 * shouldShowUpdateMessage.
	 */
	public void layoutShowNewHelloMessages(View clickedView) {

		if(C.HELLO_MESSAGE_DIALOG_LAYOUT ==0)
			return;

		AppState appState = App.get().getState();
		if(appState == null || !appState.isValid())
			return;

		HelloMessage msg = appState.getMainJSON().getHelloMessageObject();
		if (msg !=null ) {

			String helloMessageText = null;
			String firstStartMessage = msg.getFirstStartMessage();
			if(firstStartMessage!=null && App.get().isAppFirstStart()) {//1st start
				helloMessageText = msg.getFirstStartMessage();
				msg.setNormalMessageShowed();
			}
			else if(msg.shouldShowNormalMessage()){
				helloMessageText = msg.getNormalMessage();
				msg.setNormalMessageShowed();
			}


			boolean eolShouldBeShown = false;
			String eolMessageText = null;
			if(msg.shouldShowEolMessage()) {
				eolMessageText = msg.getEolMessage();
				if(eolMessageText!=null) {
					try {
						Collection<AboModel.Item> items = App.get().abo().getAllValidAbos(Settings.get().getTime());
						for (Iterator<AboModel.Item> i = items.iterator(); i.hasNext(); ) {
							AboModel.Item item = i.next();
							if( (item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null){
								eolShouldBeShown = true;
							}
						}
					} catch (Throwable e) {
						//
					}
					// The EOL message is marked shown only when it is actually going to be
					// displayed. Otherwise it is dropped from this dialog and stays eligible for
					// later calls.
					if(eolShouldBeShown) {
						msg.setEolMessageShowed();
					}
					else {
						eolMessageText = null;
					}
				}
			}

			String updateMessageText = null;
			if(msg.shouldShowUpdateMessage()){
				updateMessageText = msg.getUpdateMessage();
				msg.setUpdateMessageShowed();
			}



			if (updateMessageText != null || helloMessageText != null || eolMessageText != null) {
				InAppMessageDialogFragment dlg = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);
				Bundle b = new Bundle();
				b.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
				b.putString("updateMessageString", updateMessageText);
				b.putString("helloMessageString", helloMessageText);
				b.putString("eolMessageString", eolMessageText);
				boolean shouldBeFullScreen = helloMessageDialogShouldBeFullScreen();
				if(shouldBeFullScreen) {
					b.putBoolean("shouldDialogBeFullScreen", true);
				}
				dlg.setArguments(b);
				dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle );
				int containerId = C.HELLO_MESSAGE_CONTAINER_ID;
				if (containerId !=0) {
					getSupportFragmentManager()
							.beginTransaction()
							.add(containerId, dlg)
							.commit();
				}
				else {
					dlg.show(getSupportFragmentManager(), "");
				}
			}
		}
	}


	/**
	 * The previous floating dialog is dismissed before the state check, so it closes even when
	 * nothing new is shown.
	 */
	public void layoutShowNewInappMessages(final View btn) {

		if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0)
			return;

		if(mCurrentlyShownInappMessagesDialogFragment != null && mCurrentlyShownInappMessagesDialogFragment.isAdded()) {
			mCurrentlyShownInappMessagesDialogFragment.dismiss();
			mCurrentlyShownInappMessagesDialogFragment = null;
		}
		AppState appState = App.get().getState();
		if (appState == null || !appState.isValid())
			return;

		ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();

        // coupon messages are not shown here
        for (Iterator<InappMessage> iterator = pendingMessages.iterator(); iterator.hasNext(); ) {
            InappMessage inappMessage = iterator.next();

            if (inappMessage.getType().equals(("COUPON")))
                iterator.remove();

        }

		if(pendingMessages.size()>0) {
			InAppMessageDialogFragment dlg = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);
			Bundle b = new Bundle();
			b.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
			b.putParcelableArrayList("pendingMessages", pendingMessages);
			boolean shouldBeFullScreen = inAppDialogShouldBeFullScreen();
			if(shouldBeFullScreen) {
				b.putBoolean("shouldDialogBeFullScreen", true);
			}
			dlg.setArguments(b);
			dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
			int containerId = C.INAPP_MESSAGE_CONTAINER_ID;
			if(containerId!=0) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(containerId, dlg)
						.commit();
			}
			else {
				dlg.show(getSupportFragmentManager(), "");
				// Only the floating case is tracked, so the next call can dismiss it. The
				// container case relies on replace instead.
				mCurrentlyShownInappMessagesDialogFragment = dlg;
			}
		}
	}

	/**
	 * Hook for subclasses. The base version ignores the layout id and always returns a plain
	 * InAppMessageDialogFragment.
	 */
	protected InAppMessageDialogFragment createInAppMessageDialogFragment(int dialogLayoutResId) {
		return new InAppMessageDialogFragment();
	}

	/**
	 * Same layout-id comparison as helloMessageDialogShouldBeFullScreen, for the in-app dialog.
	 */
	private boolean inAppDialogShouldBeFullScreen() {
		return C.INAPP_MESSAGE_DIALOG_LAYOUT == R.layout.in_app_message_dialog_fullscreen;
	}

	private void setDialogFullScreen(InAppMessageDialogFragment dlg) {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //If PayLib has already processed this call, stop propagating it!
        if (PayLib.get().handleOnActivityResult(requestCode, resultCode, intent))
            return;

        super.onActivityResult(requestCode, resultCode, intent);

    }

	private void initDisplayMetricsIfNeeded() {
		if(displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			// Reads the default display's metrics once; later calls reuse them.
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
	}

	public boolean openHtml( final CloudBookmark cloudBookmark ){
		// The bookmark's raw page index is passed as the HTML start page, and the full bookmark
		// goes along as JSON in an extra.
		HtmlReader.Opener htmlOpener = prepareHtmlOpener(cloudBookmark.getPdfDocument(), cloudBookmark.getRawPageIdx(), false);
		htmlOpener.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", cloudBookmark.toJSONObject().toString());
		return htmlOpener.open();
	}

	public boolean openPdf( final CloudBookmark cloudBookmark ){
		// The raw bookmark index is passed with startPageIdxIsRaw set, never in preview mode.
		PdfReader.Opener pdfOpener = preparePdfOpener(cloudBookmark.getPdfDocument(), cloudBookmark.getRawPageIdx(), true, false);
		if( pdfOpener == null )
			return false;
		return pdfOpener.open();
	}

	public boolean openReader(final CloudBookmark cloudBookmark) {
		// Dispatches on the bookmark's document type. It returns false when that document is null
		// or of an unknown type.
		PdfDocument doc = cloudBookmark.getPdfDocument();
		if( doc == null )
			return false;

		if( doc.isTypePdf() ){
			return openPdf(cloudBookmark);
		}else if( doc.isTypeHtml() ){
			return openHtml(cloudBookmark);
		}
		return false;
	}

	public boolean openHtml( final PdfDocument doc, final int startPageIdx, final boolean previewMode ) {
		HtmlReader.Opener htmlOpener = prepareHtmlOpener(doc, startPageIdx, previewMode);
		if( htmlOpener == null )
			return false;
		return htmlOpener.open();
	}

	public boolean openPdf( final PdfDocument doc, final int startPageIdx, final boolean previewMode ) {
		PdfReader.Opener pdfOpener = preparePdfOpener(doc, startPageIdx, previewMode);
		if( pdfOpener == null )
			return false;
		return pdfOpener.open();
	}

	/**
	 * Each call starts a new thread that sleeps and then hands the task to runOnUiThread. If the
	 * sleep throws, the exception is swallowed and the task never runs.
	 */
	public void runOnUIThreadDelayed(final UITask task, final int millis) {
		task.setActivity(this);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(millis);
					runOnUiThread(task);
				} catch (Throwable e){
					//
				}
			}
		});
		thread.start();
	}


	/**
	 * Static, so it is shared across instances; handleINIT_OK_CACHED clears it once the message
	 * has been shown.
	 */
	protected static boolean mShouldShowLoadedFromCacheMsg = true;
	private boolean mKillProcessOnDestroy = false;

	public void setUiNightMode( final boolean enable ){
		// Delegates to App, so the mode is set there rather than per activity.
		App.get().setUiNightMode(enable);
	}

	/**
     * Shows standard cycle progress dialog.
     */
	@Override
    public void showBlockingProgressDialog() {
        if( mProgressDialog == null )
            return;
        // Resets the text to the default, because the caption overload may have changed it.
        mProgressDialog.setMessage( getText( R.string.app_loading ) );
        mProgressDialog.show();
    }

	/**
     * Shows standard cycle progress dialog with message specified as {@code caption} string.
     */
    public void showBlockingProgressDialog(final String caption) {
        if( mProgressDialog == null )
            return;
        mProgressDialog.setMessage(caption);
        mProgressDialog.show();
    }

    /**
     * A zero title or message resource is omitted, and a zero button resource falls back to the
     * system OK label. The dialog is shown and returned, so callers can dismiss it.
     */
    public AlertDialog showMsgOkDialog( final int titleResId, final int messageResId, final int okButtonResId, final DialogInterface.OnClickListener listener ){
        AlertDialog.Builder ab = new AlertDialog.Builder( this );
        if( titleResId != 0 )
            ab.setTitle(titleResId);
        if( messageResId != 0 )
            ab.setMessage(messageResId);
        if( okButtonResId == 0 )
            ab.setPositiveButton(android.R.string.ok, listener);
        else
            ab.setPositiveButton(okButtonResId, listener);
        AlertDialog ad = ab.create();
        ad.show();

        return ad;
    }

	public AlertDialog showMsgInsufficientDiskSpaceDialog( final String title, String message, String okButtonCaption, final DialogInterface.OnClickListener listener ){
		// Only forwards to the string version of showMsgOkDialog.
		return showMsgOkDialog( title, message, okButtonCaption, listener );
	}

	/**
	 * Null strings are omitted, and a null button caption falls back to the system OK label.
	 */
	public AlertDialog showMsgOkDialog( final String title, String message, String okButtonCaption, final DialogInterface.OnClickListener listener ){
		AlertDialog.Builder ab = new AlertDialog.Builder( this );
		if( title != null )
			ab.setTitle(title);
		if( message != null )
			ab.setMessage(message);
		if( okButtonCaption == null )
			ab.setPositiveButton(android.R.string.ok, listener);
		else
			ab.setPositiveButton(okButtonCaption, listener);
		AlertDialog ad = ab.create();
		ad.show();

		return ad;
	}


    /**
     * This method shows a dialog with proposal to user to send mail preconfigured with his App-Id.
     *
     * If a dialog was ever shown, method will do nothing unless {@code force} parameter is set to {@code true}
     *
     * NOTE: This method works only if enable use of App-Id in C.
     */
	public void showSaveAppIdDialog(boolean force) {
        if(!C.USE_APPID) {
            // Callers must check C.USE_APPID first; otherwise this throws IllegalStateException.
            throw new IllegalStateException("App does not use App-ID");
        }

        // force bypasses the shown-once preference.
        if(!force && getSharedPreferences(C.DEFAULT_PREFERENCES, 0).getBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, false)) {
            return;
        }

        // The built dialog is cached and reused. Its onShow listener rewrites the preference on
        // every show.
        if(mSaveAppIdDialog !=null) {
            mSaveAppIdDialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.saveAppIdPopupTitle);
        builder.setMessage(R.string.saveAppIdPopupMsg);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setPositiveButton(R.string.saveAppIdPopupSaveBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String subject = getString(R.string.saveAppIdMailSubject);
				String text = getString(R.string.saveAppIdMailBody, Settings.get().getAppId());

				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				// The recipient list is an empty address, so the user types their own.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, text);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// Falls back to an alert when no app handles the mailto intent.
					showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
				}
			}
		});
			mSaveAppIdDialog = builder.create();
			mSaveAppIdDialog.setCanceledOnTouchOutside(false);

			mSaveAppIdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					SharedPreferences p = getSharedPreferences(C.DEFAULT_PREFERENCES, 0);
					// commit writes synchronously, so the flag is stored by the time onShow
					// returns.
					p.edit().putBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, true).commit();
				}
			});
			mSaveAppIdDialog.show();
    }

	/**
	 * Creates and shows toast dialog which is dismissed automatically.
	 *
	 * @param titleResId - title string resource, 0 for none
	 * @param messageResId - message string resource, 0 for none
	 * @param durationMillis - time to wait until dialog will be dismissed automatically
	 * @return - the newly created and shown dialog
	 */
	public AlertDialog showToastDialog(int titleResId, int messageResId, final int durationMillis) {
		// The dialog has no buttons and closes on its own. The listener fires on each show, so
		// each show starts a thread that sleeps durationMillis, for example 2000 ms, and then
		// dismisses the dialog on the UI thread.
		AlertDialog.Builder ab = new AlertDialog.Builder( this );
		if( titleResId != 0 )
			ab.setTitle(titleResId);
		if( messageResId != 0 )
			ab.setMessage(messageResId);

		mToastDialog = ab.create();
		mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow( final DialogInterface dialog ) {
				// A helper thread sleeps for durationMillis, then dismisses this dialog on the UI
				// thread and clears mToastDialog if it still holds this dialog.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(durationMillis);
						} catch (Throwable e) {
							//
						}

						runOnUiThread(new Runnable() {
							public void run() {
								dialog.dismiss();
								// If a newer toast dialog has already replaced mToastDialog, that
								// newer one is left in place.
								if( mToastDialog == dialog )
									mToastDialog = null;
							}
                        });
                    }
                }.start();
            }
        });
        mToastDialog.show();

        return mToastDialog;
    }

	/**
	 * Performs {@code android.widget.Toast.makeText( context, message, Toast.LENGTH_SHORT ).show();}
	 * on UI handler thread.
	 *
	 * @param message - message to be be displayed
	 */
	public void toastShort(final CharSequence message) {
		// Going through postOnMainView makes this callable from any thread; the toast uses the
		// base context.
		postOnMainView(new UITask() {

			@Override
			protected void doTask() {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
