/*
 * Runs the app's main screen: a drawer holding the settings fragment, a top bar with the screen
 * title, search and login buttons, and three stacked containers (main, full-screen and high
 * full-screen) into which kiosk, favourites, downloads, login, buy, web-view and onboarding
 * fragments are swapped. Opening a document builds a reader intent through preparePdfOpener, tells
 * the media browser service which document is current, and starts the reader for a result that can
 * set mGotoHomeOnResume. Once app state is loaded, onApplicationInitDone chooses between
 * onboarding login and the home screen. mLastUsedFragment records whether login or search was on
 * the full-screen container before another fragment covered it, so hideFullscreenFragment can
 * bring it back. Deep links on the configured app-link hosts whose path holds a configured segment
 * open in a web view.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.munchenmerkur.utils.FirebaseAnalyticsUtils;
import com.obnomex.munchenmerkur.utils.PopupRatingManager;
import com.obnomex.munchenmerkur.utils.PushUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.TextUtils;
import com.obnomex.util.WebTextCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class MainActivity extends P4PActivity implements View.OnClickListener, EvReceiver, DrawerLayout.DrawerListener {
	/**
	 * Bundle key under which onSaveInstanceState stores lastSettingsViewController and onCreate
	 * reads it back.
	 */
	public static final String STATE_LAST_SETTINGS_CONTROLLER = "stateLastController";
	/**
	 * Bundle key for mLastUsedFragment, which is stored as a Serializable enum value or null.
	 */
	private static final String LAST_FRAGMENT_BUNDLE_KEY = "bundle_last_fragment_key";
	/**
	 * Tag for fragments shown as popup dialogs on tablets.
	 */
	private static final String BIG_POPUP_FRAGMENT_TAG = "bigPopup";
	/**
	 * Request code for the reader; onActivityResult consumes results with this code and does not
	 * pass them to the base class.
	 */
	public static final int READER_REQUEST_CODE = 4321;
	/**
	 * Splash view; showSplash and hideSplash change only its visibility and tolerate null.
	 */
	protected View mSplash;
	protected ViewGroup mMainContainer;
	protected DrawerLayout mDrawer;
	protected ViewGroup mDrawerMenuContainer;
	protected View mBurgerMenuBtn;
	protected TextView mCurrentScreenText;
	protected View mTopNavSearch;
	protected View mSmartphoneLoginContainer;
	protected TextView mTopNavLogin;
	/**
	 * Fragment instances below are created lazily by their getters and then reused for the life of
	 * the activity.
	 */
	protected HomeFragment mHomeFragment;
	protected FavFragment mFavFragment;
	protected DownloadsFragment mDownloadsFragment; // v2
	protected TutorialFragment mTutorialFragment;
	protected SettingsFragment mSettingsFragment;
	protected PushSettingsFragment mPushSettingsFragment;
	protected RegionsFragment mRegionsFragment;
	protected RegionsDialogFragment mRegionsDialogFragment;
	/**
	 * Set through the public setter and carried across recreation via
	 * STATE_LAST_SETTINGS_CONTROLLER.
	 */
	protected String lastSettingsViewController = null;
	/**
	 * Written by saveLastUsedFragment, read by showLastFragment, and reset to null whenever a PDF
	 * is opened.
	 */
	protected LAST_FRAGMENT mLastUsedFragment = null;
	/**
	 * Non-null while a user-info update is running, which stops updateSSOUserInfo from starting a
	 * second one until evSsoUserInfoUpdated clears it.
	 */
	private UpdateSSOUserInfo mUpdateSsoUserInfo = null;
	/**
	 * Set on the first drawer state change and cleared when the drawer closes.
	 */
	private boolean hasUpdatedNavDrawerButtons = false;
	/**
	 * Set when the reader returns RESULT_OK; onResume reads it once and clears it.
	 */
	protected boolean mGotoHomeOnResume = false;

  protected enum LAST_FRAGMENT {LOGIN_FRAGMENT, GLOBAL_SEARCH;}


  /**
   * Single-article and audio bookmarks open at their article id through openPdf(doc, String).
   * Every other bookmark type goes to the base implementation after the audio service has been
   * pointed at the document.
   */
  @Override
  public boolean openPdf(CloudBookmark bookmark) {
    mLastUsedFragment = null;
    if (bookmark.getType().equals("av_bookmark") || bookmark.getType().equals("text_article")) { // SingleArticle oder AudioBookmark
      return openPdf(bookmark.getPdfDocument(), bookmark.getArticleId());
    }
    prepareP4PAudio(bookmark.getPdfDocument());
    return super.openPdf(bookmark);
  }

  /**
   * Buy mode 1 with no article id.
   */
  public void showBuyFragment(PdfDocument doc) {
    showBuyFragment(doc, null, 1);
  }

  /**
   * Passing no bookmark makes the download button register auto-open by document and article id.
   */
  protected void showDocumentMissingDialog(final PdfDocument doc, final String articleId) {
    showDocumentMissingDialog(doc, articleId, null);
  }

  public void showInAppWebView(String url) {
    showInAppWebView(url, R.id.main_full_screen_container);
  }

  /**
   * A null URL does nothing. The current full-screen fragment is recorded first so that hiding the
   * web view can restore login or search. Tablets show the fragment as a popup dialog; phones
   * replace the given container and add a back-stack entry, so the back button pops it.
   */
  private void showInAppWebView(String url, int layoutId) {
    if (url == null) {
      return;
    }
    InAppWebViewDialogFragment fragment = new InAppWebViewDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("urlBundle", url);
    fragment.setArguments(bundle);
    saveLastUsedFragment();
    if (isTablet()) {
      fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
    } else {
      getSupportFragmentManager().beginTransaction().replace(layoutId, fragment).addToBackStack(InAppWebViewDialogFragment.class.getName()).commit();
    }
  }

  /**
   * Returns false without starting anything when the base class gives no opener; otherwise it
   * updates the media service and posts evOpenedReader before starting the reader with
   * READER_REQUEST_CODE.
   */
  @Override // P4PActivity
  public boolean openPdf(PdfDocument doc, int initialPageIndex, boolean keepSlidesView) {
    mLastUsedFragment = null;
    PdfReader.Opener opener = preparePdfOpener(doc, initialPageIndex, keepSlidesView);
    if (opener == null) {
      return false;
    }
    prepareP4PAudio(doc);
    EV.post("evOpenedReader", null);
    return opener.openForResult(this, READER_REQUEST_CODE);
  }

  public void showBuyFragment(PdfDocument doc, String articleStringId) {
    showBuyFragment(doc, articleStringId, 1);
  }

  /**
   * Offers to download a document that is not on the device. Confirming starts the download,
   * registers an auto-open and opens the buy fragment in mode 3; cancelling only dismisses.
   */
  protected void showDocumentMissingDialog(final PdfDocument doc, final String articleId, final CloudBookmark cloudBookmark) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.favDocumentMissingDialogMsg);
    builder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        App.get().downloadDoc(doc);
        // A non-null bookmark of any type other than text_article or av_bookmark is auto-opened as
        // a whole bookmark; a null bookmark or those two types fall back to document plus article
        // id.
        if (cloudBookmark != null && !cloudBookmark.getType().equals("text_article") && !cloudBookmark.getType().equals("av_bookmark")) {
          MMApp.get().setupAutoOpenCloudBookmark(cloudBookmark);
        } else {
          MMApp.get().setupAutoOpenArticle(doc, articleId);
        }
        showBuyFragment(doc, articleId, 3);
      }
    });
    builder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Opens the reader at page index -1 and passes the article id in the extra_pdf_article_id_tag
   * extra, so the reader can jump to that article.
   */
  public boolean openPdf(PdfDocument doc, String articleStringId) {
    mLastUsedFragment = null;
    PdfReader.Opener opener = preparePdfOpener(doc, -1, true, false);
    opener.getIntent().putExtra("extra_pdf_article_id_tag", articleStringId);
    prepareP4PAudio(doc);
    EV.post("evOpenedReader", null);
    return opener.openForResult(this, READER_REQUEST_CODE);
  }

  /**
   * Puts the issue id, the optional article id and buyMode into the arguments, then replaces the
   * full-screen container with a back-stack entry named after BuyFragment. commitAllowingStateLoss
   * lets this run after the state has been saved, but the transaction can then be lost if the
   * activity is recreated.
   */
  public void showBuyFragment(PdfDocument doc, String articleStringId, int buyMode) {
    saveLastUsedFragment();
    BuyFragment buyFragment = getBuyFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("buyArgMainIssueId", doc.getId());
    if (articleStringId != null) {
      bundle.putString("buyArgArticleStringId", articleStringId);
    }
    bundle.putInt("buyArgModeKey", buyMode);
    buyFragment.setArguments(bundle);
    getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, buyFragment).addToBackStack(BuyFragment.class.getName()).commitAllowingStateLoss();
  }

  /**
   * Builds the set of path segments that open inside the app. A non-empty server parameter
   * deeplinkPaths, itself a JSON array string, replaces the built-in two-entry list, and any error
   * while reading it keeps the built-in list. If the chosen JSON cannot be parsed, the result is
   * an empty set, and handleDeepLink then ignores the link.
   */
  private Set<String> getDeepLinkInAppPaths() {
    try {
      Set<String> pathSet = new HashSet<>();
      String pathJson = "[\"kontobestaetigung\",\"passwort-zuruecksetzen\"]";
      try {
        String fromServer = (String) App.get().getState().getMainJSON().getParameters().get("deeplinkPaths");
        if (fromServer != null && !fromServer.isEmpty()) {
          pathJson = fromServer;
        }
      } catch (Throwable t) {
      }
      JSONArray jsonArray = new JSONArray(pathJson);
      for (int i = 0; i < jsonArray.length(); i++) {
        pathSet.add(jsonArray.getString(i));
      }
      return pathSet;
    } catch (Throwable t) {
      return new HashSet<>();
    }
  }

  /**
   * Acts only on intents whose data host equals the staging or the production app-link host
   * string. Each path segment is checked against getDeepLinkInAppPaths, and the first match opens
   * the whole URI in the deep-link web view and stops the loop. For example, with the built-in
   * list, a production-host link with path /konto/kontobestaetigung opens in the app, while a path
   * with no listed segment does nothing.
   */
  private void handleDeepLink(Intent intent) {
    Uri m_uri = intent.getData();
    log("handleDeepLink | data: " + m_uri);
    if (m_uri == null) {
      return;
    }
    log("handleDeepLink | dataHost: " + m_uri.getHost());
    String stagingHost = getString(R.string.app_link_host_staging);
    log("handleDeepLink | staHost: " + stagingHost);
    String prodHost = getString(R.string.app_link_host);
    log("handleDeepLink | prodHost: " + prodHost);
    if (!stagingHost.equals(m_uri.getHost()) && !prodHost.equals(m_uri.getHost())) {
      return;
    }
    List<String> pathSegmentList = m_uri.getPathSegments();
    log("handleDeepLink | pathSegments: " + pathSegmentList);
    if (pathSegmentList.isEmpty()) {
      return;
    }
    Set<String> inAppPaths = getDeepLinkInAppPaths();
    log("handleDeepLink | inAppPaths: " + inAppPaths);
    if (inAppPaths.isEmpty()) {
      return;
    }
    for (String path : pathSegmentList) {
      if (inAppPaths.contains(path)) {
        log("handleDeepLink | contains!");
        showDeeplinkWebView(m_uri.toString());
        break;
      }
    }
  }

	/**
	 * Builds the feedback mail for the overridden flow, with storageStats taken from the
	 * evStorageCalculationsDone event. The recipient is the server's address for the current
	 * country, then the one for the default country, then the app default when the value is still
	 * null or empty. The method returns silently when there is no state, no main JSON or no mail
	 * app.
	 */
	private void launchOverriddenFeedbackEmail(String storageStats) {
		if (App.get().getState() == null)
			return;
		// Get email address from server settings
		// Alternatively, use default email address if none found
		MainJSON mainJSON = App.get().getState().getMainJSON();
		if (mainJSON == null)
			return;
		String emailAddress = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if (emailAddress == null)
			emailAddress = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		if (emailAddress == null || emailAddress.length() == 0)
			emailAddress = App.get().getDefaultFeedbackEmail();
		// Construct body from template values
		String userId = Settings.get().getUDIDForFeedback();
		CharSequence template;
		String bodyString;
		String appIdString = "";
		if (C.USE_APPID) {
			appIdString = getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
		}
		template = getResources().getText(R.string.feedbackMailBodyTemplate);
		// The positional arguments are, in order: full app version, OS version, hardware name, app
		// id text, storage stats and user id. The placeholders in the body template must follow
		// this order.
		bodyString = String.format(template.toString(), App.get().getAppVersionFull(), C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(),
			appIdString, storageStats, userId);
		String subject = getString(R.string.feedbackMailSubject, Settings.get().getAppId());
		// Opens an email app
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps, and the
		// recipient travels in EXTRA_EMAIL.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
		if (!(subject.isEmpty())) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// The template is HTML, so fromHtml followed by toString turns the body into plain text
		// for the mail.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyString).toString());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

  private void log(String string) {
  }

  /**
   * Sends the media browser service its document-update action with the document id and
   * unloadPlayer set to true. A null document sends nothing.
   */
  private void prepareP4PAudio(PdfDocument doc) {
    if (doc != null) {
      Intent intent = new Intent(this, MMMediaBrowserService.class);
      intent.setAction("de.cominto.blaetterkatalog.customer.hna.p4pmediabrowser.action.UPDATE_DOCUMENT");
      String extraDocId = "documentId";
      intent.putExtra(extraDocId, doc.getId());
      String extraUnloadPlayer = "unloadPlayer";
      intent.putExtra(extraUnloadPlayer, true);
      startService(intent);
    }
  }

  /**
   * Works like showInAppWebView, but it does not record the last fragment. On phones it uses the
   * high full-screen container, which onBackPressed handles before the ordinary full-screen one.
   */
  private void showDeeplinkWebView(String url) {
    if (url == null) {
      return;
    }
    DeeplinkWebViewDialogFragment fragment = new DeeplinkWebViewDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("urlBundle", url);
    fragment.setArguments(bundle);
    if (isTablet()) {
      fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
    } else {
      getSupportFragmentManager().beginTransaction().replace(R.id.high_full_screen_container, fragment).addToBackStack(InAppWebViewDialogFragment.class.getName()).commit();
    }
  }

  /**
   * HTML messages show the URL of their downloaded file, and PLAIN messages are wrapped into a
   * centred HTML page. Any other type is not shown and returns false, which callers use to skip
   * confirming the message.
   */
  private boolean showInappMessage(InappMessage message) {
    String messageString;
    if (message.getType().equals("HTML")) {
      messageString = message.getDownloadedHtmlMsgFileUrl();
    } else if (message.getType().equals("PLAIN")) {
      messageString = TextUtils.generateSimpleHtmlWithCenteredText(message.getMessgeText());
    } else {
      return false;
    }
    showInAppWebView(messageString);
    return true;
  }

  public void closeDrawerMenu() {
    mDrawer.closeDrawer(Gravity.LEFT);
  }

  public BuyFragment getBuyFragment() {
    return new BuyFragment();
  }

  /**
   * Casts whatever sits in the main container, so only P4PFragment subclasses may be placed there.
   */
  public P4PFragment getCurrentFragment() {
    return (P4PFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
  }

  public Fragment getCurrentFullscreenFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
  }

  public Fragment getCurrentHighFullscreenFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.high_full_screen_container);
  }

  /**
   * The downloads and home getters create the V2 subclasses.
   */
  public DownloadsFragment getDownloadsFragment() {
    if (mDownloadsFragment == null) {
      mDownloadsFragment = new DownloadsFragmentV2();
    }
    return mDownloadsFragment;
  }

  public FavFragment getFavFragment() {
    if (mFavFragment == null) {
      mFavFragment = new FavFragment();
    }
    return mFavFragment;
  }

  public HomeFragment getHomeFragment() {
    if (mHomeFragment == null) {
      mHomeFragment = new HomeFragmentV2();
    }
    return mHomeFragment;
  }

  public String getLastSettingsViewController() {
    return lastSettingsViewController;
  }

  public LoginFragment getLoginFragment() {
    return new LoginFragment();
  }

  public PushSettingsFragment getPushSettingsFragment() {
    if (mPushSettingsFragment == null) {
      mPushSettingsFragment = new PushSettingsFragment();
    }
    return mPushSettingsFragment;
  }

  public RegionsDialogFragment getRegionsDialogFragment() {
    if (mRegionsDialogFragment == null) {
      mRegionsDialogFragment = new RegionsDialogFragment();
    }
    return mRegionsDialogFragment;
  }

  public RegionsFragment getRegionsFragment() {
    if (mRegionsFragment == null) {
      mRegionsFragment = new RegionsFragment();
    }
    return mRegionsFragment;
  }

  /**
   * Created once. On phones it lives inside the drawer, so dialog display and cancelling are
   * turned off; on tablets the dialog defaults stay, so showSettingsPopup can show it.
   */
  public SettingsFragment getSettingsFragment() {
    if (mSettingsFragment == null) {
      mSettingsFragment = new SettingsFragment();
      if (isSmartphone()) {
        mSettingsFragment.setShowsDialog(false);
        mSettingsFragment.setCancelable(false);
      }
    }
    return mSettingsFragment;
  }

  public TutorialFragment getTutorialFragment() {
    if (mTutorialFragment == null) {
      mTutorialFragment = new TutorialFragment();
    }
    return mTutorialFragment;
  }

  /**
   * Resets the temporary region and swaps downloads into the main container unless it is already
   * there. The tab argument applies only when switching, and the title is updated either way.
   */
  public void gotoDownloadsFragment(DownloadsFragment.TAB whichTab) {
    MMApp.get().resetTmpRegion();
    if (!(getCurrentFragment() instanceof DownloadsFragment)) {
      if (whichTab != null) {
        Bundle args = new Bundle();
        args.putSerializable("tab_bundle_key", whichTab);
        getDownloadsFragment().setArguments(args);
      }
      getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getDownloadsFragment()).commit();
    }
    mCurrentScreenText.setText(R.string.downloads);
  }

  public void gotoFavFragment() {
    MMApp.get().resetTmpRegion();
    if (!(getCurrentFragment() instanceof FavFragment)) {
      getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getFavFragment()).commit();
    }
    mCurrentScreenText.setText(R.string.favoriten);
  }

  /**
   * When an EditText is given, its text becomes the search term, after which the field is cleared
   * and the keyboard hidden. The current full-screen fragment is recorded, then the topic
   * manager's callback shows search in the full-screen container. With a null editText, search
   * opens with a null term.
   */
  public void gotoGlobalSearchFragment(EditText editText) {
    hideKeyboard(mMainContainer);
    MMApp.get().resetTmpRegion();
    String searchTerm = null;
    if (editText != null) {
      searchTerm = editText.getText().toString();
      hideKeyboard(editText);
      editText.setText("");
    }
    saveLastUsedFragment();
	  TMGSManager.get().getAppCallback().showSearchFragment(this, R.id.main_full_screen_container, false, searchTerm);
  }

  public void gotoHomeFragment() {
    MMApp.get().resetTmpRegion();
    if (!(getCurrentFragment() instanceof HomeFragment)) {
      getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getHomeFragment()).commit();
    }
    mCurrentScreenText.setText(R.string.kiosk);
  }

  /**
   * Unlike the other goto methods, this one delegates without checking which fragment is current.
   */
  public void gotoThemenFragment() {
    MMApp.get().resetTmpRegion();
    mCurrentScreenText.setText(R.string.themenagent);
    TMGSManager.get().getAppCallback().showTopicMonitorFragment(this, R.id.main_container);
  }

  /**
   * Pops the back stack when it has entries. Otherwise it tries to restore login or search from
   * saveLastUsedFragment. When that does not return true, it removes the current full-screen
   * fragment directly. Direct removal is the only way to close fragments added without a
   * back-stack entry, such as boarding login, push settings, regions and tutorial.
   */
  public void hideFullscreenFragment() {
    // The full screen container can hold any fragment, not only a dedicated one.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
    } else if (showLastFragment()) {
      return;
    } else {
      Fragment tmp = getCurrentFullscreenFragment();
      if (tmp != null) {
        getSupportFragmentManager().beginTransaction().remove(tmp).commitAllowingStateLoss();
      }
    }
  }

  /**
   * Same as hideFullscreenFragment, but with no attempt to restore a last fragment.
   */
  public void hideHighFullscreenFragment() {
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
    } else {
      Fragment tmp = getCurrentHighFullscreenFragment();
      if (tmp != null) {
        getSupportFragmentManager().beginTransaction().remove(tmp).commitAllowingStateLoss();
      }
    }
  }

  public void hideSplash() {
    // runOnUiThread lets callers on other threads, such as event handlers, hide the splash.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mSplash != null) {
          mSplash.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  public void hideSplashWithDelay() {
    // Hides the splash after 1000 ms through a Handler on the calling thread's looper.
    new Handler().postDelayed(() -> {
      if (mSplash != null) {
        mSplash.setVisibility(View.INVISIBLE);
      }
    }, 1000);
  }

  public boolean isDrawerOpened() {
    if (mDrawer == null) {
      return false;
    }
    return mDrawer.isDrawerOpen(Gravity.LEFT);
  }

  public boolean isSmartphone() {
    return MMApp.get().isSmartphone();
  }

  public boolean isTablet() {
    return MMApp.get().isTablet();
  }

  @Override
  public boolean issueUpdatePopupShow(PdfDocument doc, Object options) {
    return super.issueUpdatePopupShow(doc, options);
  }

  /**
   * With an overridden feedback address, it registers for evStorageCalculationsDone and starts an
   * async storage calculation; uiEvent later builds the mail from the result. Otherwise it uses
   * the app name, subject and body resources directly.
   */
  public void launchFeedbackEmail() {
    if (MMApp.get().shouldOverrideFeedbackEmail()) {
      EV.register("evStorageCalculationsDone", this);
      new LeftStorageCalculationAsyncTask(this).execute();
    } else {
      launchFeedbackEmailActivity2(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
    }
  }

	@Override
	protected boolean launchFeedbackEmailActivity2(int appNameId, int subjectId, int bodyTemplateId) {
		if (App.get().getState() == null)
			return false;
		// Get email address from server settings
		// Alternatively, use default email address if none found
		MainJSON mainJSON = App.get().getState().getMainJSON();
		if (mainJSON == null)
			return true; // lie and tell everything's fine
		String emailAddress = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if (emailAddress == null)
			emailAddress = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		if (emailAddress == null || emailAddress.length() == 0)
			emailAddress = App.get().getDefaultFeedbackEmail();
		// Construct body from template values
		CharSequence template;
		String bodyString = "";
		if (bodyTemplateId != 0) {
			String userId = Settings.get().getUDIDForFeedback();
			String appIdString = "";
			if (C.USE_APPID) {
				appIdString = getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
			}
			template = getResources().getText(bodyTemplateId);
			bodyString = String.format(template.toString(), App.get().getAppVersionFull(),
        C.get.getAndroidOsVersion(),
        C.get.getAndroidHardwareName(),
        userId,
				getString(appNameId),
        appIdString);
		}
		String subject = "";
		if (subjectId != 0) {
			subject = getString(subjectId, Settings.get().getAppId());
		}
		// Opens an email app
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		if (!(subject.isEmpty())) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyString).toString());
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

  @Override
  public void layoutShowAllHelloMessages(View view) {
    AppState appState = App.get().getState();
    if (appState != null && appState.isValid()) {
      MainJSON mainJSON = App.get().getState().getMainJSON();
      HelloMessage helloMessage = mainJSON.getHelloMessageObject();
      if (helloMessage != null) {
        showInAppWebView(helloMessage.getNormalMessage());
        helloMessage.setNormalMessageShowed();
      }
    }
  }

  @Override
  public void layoutShowAllInappMessages(View view) {
    AppState appState = App.get().getState();
    if (appState != null && appState.isValid()) {
      ArrayList<InappMessage> msgArray = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();
      if (msgArray != null && msgArray.size() > 0) {
        showInappMessage(msgArray.get(0));
      }
    }
  }

	@Override
  public void layoutShowNewHelloMessages(View view) {
  }

	@Override
  public void layoutShowNewInappMessages(View view) {
    AppState appState = App.get().getState();
    if (appState != null && appState.isValid()) {
      ArrayList<InappMessage> msgArray = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();
      Iterator<InappMessage> iterator = msgArray.iterator();
      while (iterator.hasNext()) {
        InappMessage msg = iterator.next();
        if (msg.getType().equals("COUPON")) {
          iterator.remove();
        }
      }
      if (msgArray.size() > 0) {
        InappMessage msg = msgArray.get(0);
        if (showInappMessage(msg)) {
          InappMsgService.get().confirmMessage(null, msg);
        }
      }
    }
  }

  /**
   * Returns true and shows a dialog when there is no network, so callers can stop early.
   */
  public boolean noNetwork() {
    if (!Settings.hasNetwork()) {
      showMsgOkDialog(0, R.string.noInternetConnection, R.string.OK, null);
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == READER_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        mGotoHomeOnResume = true;
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onApplicationInitDone(final AppState appState) {
    if (!isResumedAux()) { // only process if Activity already resumed
      return;
    }
    // Direct Push
    DirectPushManager.init(appState);
    // Weekli
    WeekliManager.get().init(this, appState.getMainJSON());
  	// SSO
  	updateSSOUserInfo();
    boolean ssoLoginInProgress = false;
    if (MMApp.get().isBoardingDone()) {
      PushUtils.INSTANCE.synchronizePushChannels();
    } else {
      Fragment tmp = getCurrentFullscreenFragment();
      // don't show if some of those fragments are present
      if (!(tmp instanceof LoginFragment) && !(tmp instanceof TutorialFragment) && !(tmp instanceof RegionsFragment) && !(tmp instanceof PushSettingsFragment) && !(tmp instanceof DeeplinkWebViewDialogFragment)) {
        String[] array = MMApp.get().getSSOCredentialFromOldApp();
        String username = array[0];
        String password = array[1];
        if (!username.isEmpty() && !password.isEmpty() && App.get().sso().login(username, password)) {
          ssoLoginInProgress = true;
        } else {
          showLoginFragment(true);
        }
      }
    }
    // An empty main container, as on a fresh start, falls back to the kiosk home.
    if (getCurrentFragment() == null) {
      gotoHomeFragment();
    }
    // keep the splash while the login with the old app's credentials runs
    if (!ssoLoginInProgress) {
      hideSplashWithDelay();
    }
		// For status code 1, the impressum, privacy and tutorial URLs are fetched on the
		// background executor when they are not already cached.
		if (appState.getStatusCode() == 1) {
			// Put the impressum, privacy and tutorial pages into the cache
			new P4PAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
						WebTextCache webTextCache = WebTextCache.get();
						String impressumURL = appState.getMainJSON().getParameter("impressum");
						if (!webTextCache.hasCachedUrl(impressumURL)) {
							webTextCache.get(impressumURL);
						}
						String privacyURL = appState.getMainJSON().getParameter("privacy");
						if (!webTextCache.hasCachedUrl(privacyURL)) {
							webTextCache.get(privacyURL);
						}
						String tutorialURL = appState.getMainJSON().getParameter("TutorialUrl");
						if (!webTextCache.hasCachedUrl(tutorialURL)) {
							webTextCache.get(tutorialURL);
						}
					return null;
				}
			}.executeOnP4PExecutor();
		}
	  // Monetization: Play Store Ratings App
	  if (MMApp.get().useRatingPopup()) {
		  try {
			  // The rating popup threshold comes from the ratePopupTimer server parameter.
			  PopupRatingManager.INSTANCE.setShowThresholdTime(appState.getMainJSON().getParameter("ratePopupTimer"));
			  PopupRatingManager.INSTANCE.onApplicationResume(this);
		  } catch (Exception ex) {
			  // Dont bother if this has any effect, its not essential
		  }
	  }
	  // Firebase Analytics opt-out
	  FirebaseAnalyticsUtils.updateAppOptOutStatus();
  }

  @Override
  public void onBackPressed() {
    Fragment tmp = getCurrentHighFullscreenFragment();
    if (tmp != null) {
      if (tmp instanceof MMFragment) {
        if (((MMFragment) tmp).handleBackPressed()) return;
      } else if (tmp instanceof MMDialogFragment) {
        if (((MMDialogFragment) tmp).handleBackPressed()) return;
      }
      hideHighFullscreenFragment();
      return;
    }
    tmp = getCurrentFullscreenFragment();
    if (tmp != null) {
      if (tmp instanceof MMFragment) {
        if (((MMFragment) tmp).handleBackPressed()) return;
      } else if (tmp instanceof MMDialogFragment) {
        if (((MMDialogFragment) tmp).handleBackPressed()) return;
      }
      hideFullscreenFragment();
      return;
    }
    if (isSmartphone() && isDrawerOpened()) {
      // The settings fragment inside the drawer may consume back before the drawer closes.
      if (getSettingsFragment().handleBackPressed()) return;
      closeDrawerMenu();
      return;
		}
    new androidx.appcompat.app.AlertDialog.Builder(this)
        .setMessage(getString(R.string.exitConfirmationDialog))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .setNegativeButton(getString(R.string.no), null)
        .show();
  }

	@Override
  public void onClick(View view) {
    if (view == mBurgerMenuBtn) {
      if (isDrawerOpened()) {
        closeDrawerMenu();
      } else {
        openDrawerMenu();
      }
    } else if (view == mTopNavSearch) {
      gotoGlobalSearchFragment(null);
    } else if (view == mTopNavLogin) {
      showLoginFragment(false);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    App.get().mainActivityOnCreate(this);
    if (isSmartphone()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.main_activity);
    mMainContainer = findViewById(R.id.main_container);
    mSplash = findViewById(R.id.mainSplash);
    mDrawer = findViewById(R.id.main_drawer);
    // A scrim colour of 0 leaves the content undimmed while the drawer is open.
    mDrawer.setScrimColor(0);
    mDrawer.setDrawerListener(this);
    mDrawerMenuContainer = findViewById(R.id.drawer_menu_container);
    mCurrentScreenText = findViewById(R.id.nav_currscreen_text);
    mBurgerMenuBtn = findViewById(R.id.nav_burger_menu);
    mBurgerMenuBtn.setOnClickListener(this);
    mTopNavSearch = findViewById(R.id.top_nav_btn_search);
    mTopNavSearch.setOnClickListener(this);
    // Search is hidden when XML articles are disabled.
    if (!MMApp.get().useXmlArticles()) {
      mTopNavSearch.setVisibility(View.GONE);
    }
    mTopNavLogin = findViewById(R.id.top_nav_btn_login);
    mTopNavLogin.setOnClickListener(this);
    mSmartphoneLoginContainer = findViewById(R.id.main_login_btn_container);
    getSupportFragmentManager().beginTransaction().replace(R.id.drawer_menu_container, getSettingsFragment()).commit();
    if (savedInstanceState != null) {
      mLastUsedFragment = (LAST_FRAGMENT) savedInstanceState.get(LAST_FRAGMENT_BUNDLE_KEY);
      lastSettingsViewController = savedInstanceState.getString(STATE_LAST_SETTINGS_CONTROLLER);
    }
    // Firebase Analytics
    FirebaseAnalyticsUtils.init(this, FirebaseAnalytics.getInstance(this));
    AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, MMMediaBrowserService.class);
    handleDeepLink(getIntent());
  }

  @Override
  public void onDrawerClosed(View view) {
    // Restores the closed state: the burger is inactive, the settings fragment is reset and the
    // title is fully visible.
    mBurgerMenuBtn.setActivated(false);
    getSettingsFragment().reset();
    mCurrentScreenText.setAlpha(1);
    hasUpdatedNavDrawerButtons = false;
  }

  @Override
  public void onDrawerOpened(View view) {
    mBurgerMenuBtn.setActivated(true);
    mCurrentScreenText.setAlpha(0);
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
    hideKeyboard(drawerView);
    mBurgerMenuBtn.setActivated(slideOffset > 0.1f);
    // min
    slideOffset = 0.25f - slideOffset;
    if (slideOffset < 0) slideOffset = 0;
    slideOffset *= 4;
    mCurrentScreenText.setAlpha(slideOffset);
  }

  @Override
  public void onDrawerStateChanged(int newState) {
    if (!hasUpdatedNavDrawerButtons) {
      hasUpdatedNavDrawerButtons = true;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleDeepLink(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    GCMIntentService.setAppIsActive(false);
		if (MMApp.get().useRatingPopup()) {
			PopupRatingManager.INSTANCE.onApplicationPause(this);
		}
  }

  @Override
  protected void onResume() {
    super.onResume();
    EV.register("evDocAccessUpdated", this);
    EV.register("evTrialAboActivated", this);
    EV.register("evSsoStateChanged", this);
    EV.register("evSsoIdChanged", this);
    EV.register("evSsoUserInfoUpdated", this);
    EV.register("evWeekliOpenDocumentViewer", this);
    if (App.get().initApp(false)) showSplash();
    GCMIntentService.setAppIsActive(true);
    if (mGotoHomeOnResume) {
      mGotoHomeOnResume = false;
      if (getCurrentFullscreenFragment() instanceof TMGSSearchFragment) { // do nothing
      } else {
        hideFullscreenFragment();
      }
      // Only makes sure the home instance exists; it does not navigate.
      getHomeFragment();
    } else {
      MMApp.get().trialAboCheck();
    }
    updateTopNavLoginBtnState();
    // PlayStore Ratings App
	  if (MMApp.get().useRatingPopup()) {
		  PopupRatingManager.INSTANCE.onApplicationResume(this);
	  }
    AudioActivityCompat.onResumeAudioActivity(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(LAST_FRAGMENT_BUNDLE_KEY, mLastUsedFragment);
    outState.putString(STATE_LAST_SETTINGS_CONTROLLER, lastSettingsViewController);
  }

  @Override
  protected void onStart() {
    super.onStart();
    AudioActivityCompat.onStartAudioActivity(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AudioActivityCompat.onStopAudioActivity(this);
  }

  public void openDrawerMenu() {
    mDrawer.openDrawer(Gravity.LEFT);
  }

  @Override
  public PdfReader.Opener preparePdfOpener(PdfDocument doc, int initialPageIndex, boolean keepSlidesView, boolean openAtLastPosition) {
    PdfReader.Opener opener = super.preparePdfOpener(doc, initialPageIndex, keepSlidesView, openAtLastPosition);
    opener.getIntent().putExtra("extra_pdf_document_name", doc.getName());
    opener.getIntent().putExtra("extra_pdf_group_name", doc.getGroup().getName());
    opener.getIntent().putExtra("extra_pdf_cover_url", doc.getCoverUrl(true));
    opener.getIntent().putExtra("extra_pdf_cover_tag", Long.toString(doc.getPdfUpdate().getTime()));
    ArrayList<String> prefixes = new ArrayList<>(MMApp.get().getHtmlExternalBrowseeUrlPreffixes()); // ArrayList -> Serializable
    opener.getIntent().putExtra("extraHtmlExternalBrowseeUrlPreffixes", prefixes);
    return opener;
  }

  /**
   * Closes the current full-screen layer, then reopens the buy fragment in default mode 1.
   */
  public void reloadBuyFragment(PdfDocument doc) {
    hideFullscreenFragment();
    showBuyFragment(doc);
  }

  /**
   * Records login or search when either is on the full-screen container, and clears the record for
   * any other fragment. An empty container leaves the previous value untouched.
   */
  public void saveLastUsedFragment() {
    if (getCurrentFullscreenFragment() == null) {
      return;
    } else if (getCurrentFullscreenFragment() instanceof LoginFragment) {
      mLastUsedFragment = LAST_FRAGMENT.LOGIN_FRAGMENT;
    } else if (getCurrentFullscreenFragment() instanceof TMGSSearchFragment) {
      mLastUsedFragment = LAST_FRAGMENT.GLOBAL_SEARCH;
    } else {
      mLastUsedFragment = null;
    }
  }

  /**
   * Only downloads and favourites change the title; other fragments leave it as it is.
   */
  public void selectNavBtn(Fragment fragment) {
    try {
      int id = 0;
      if (fragment instanceof DownloadsFragment) {
        id = R.string.downloads;
      } else if (fragment instanceof FavFragment) {
        id = R.string.favoriten;
      }
      if (id == 0) {
        return;
      }
      mCurrentScreenText.setText(id);
    } catch (Exception e) {
    }
  }

  public void setLastSettingsViewController(String lastSettingsViewController) {
    this.lastSettingsViewController = lastSettingsViewController;
  }

	@Override
	public void setupHelloMessageBtnVisibility(View helloMessageBtn, int[] imageIds, int textId) {
	}

  /**
   * Returns true only after reopening login, in boarding mode when onboarding is not done.
   * GLOBAL_SEARCH reopens search but returns false, so hideFullscreenFragment goes on to remove
   * the full-screen fragment that is present at that moment.
   */
  public boolean showLastFragment() {
    if (mLastUsedFragment == null) {
      return false;
    }
    switch (mLastUsedFragment) {
      case LOGIN_FRAGMENT:
        showLoginFragment(!MMApp.get().isBoardingDone());
        return true;
      case GLOBAL_SEARCH:
        gotoGlobalSearchFragment(null);
        return false;
    }
    return false;
  }

  /**
   * Outside boarding, having no network shows a dialog and aborts. Boarding login replaces the
   * full-screen container without a back-stack entry, while normal login adds one, so back pops
   * it. A new LoginFragment is created each time.
   */
  public void showLoginFragment(boolean fromBoarding) {
    if (!fromBoarding) {
      if (noNetwork()) return;
    }
    saveLastUsedFragment();
    if (fromBoarding) {
      LoginFragment loginFragment = getLoginFragment();
      loginFragment.setBoardingMode(true);
      getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, loginFragment).commit();
    } else {
      LoginFragment loginFragment = getLoginFragment();
      loginFragment.setBoardingMode(false);
      getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, loginFragment).addToBackStack(LoginFragment.class.getName()).commit();
    }
  }

  /**
   * Onboarding screens are committed without back-stack entries, so they close through the direct
   * removal in hideFullscreenFragment or by being replaced.
   */
  public void showPushSettings(boolean boardingMode, boolean fromRegionsFragm) {
    PushSettingsFragment fragment = getPushSettingsFragment();
    fragment.setBoardingMode(boardingMode);
    fragment.setSkippedRegionsFragment(fromRegionsFragm);
    getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, fragment).commit();
  }

  public void showRegionsFragment(boolean boardingMode) {
    RegionsFragment regionsFragment = getRegionsFragment();
    regionsFragment.setBoardingMode(boardingMode);
    getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, regionsFragment).commit();
  }

  /**
   * The isAdded check stops the settings popup from being shown twice.
   */
  public void showSettingsPopup() {
    if (!getSettingsFragment().isAdded()) {
      getSettingsFragment().show(getSupportFragmentManager(), "bigPopup");
    }
  }

  public void showSplash() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mSplash != null) {
          mSplash.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public void showTutorialFragment(boolean boardingMode, int mode) {
    TutorialFragment fragment = getTutorialFragment();
    fragment.setBoardingMode(boardingMode);
    Bundle args = new Bundle();
    args.putInt("mode_bundle_key", mode);
    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, fragment).commit();
  }

  @Override
  public boolean uiEvent(String eventType, Object data) {
    if (!isResumedAux()) { // only process if Activity already resumed
      return false;
    }
    if (eventType.equals("evDocAccessUpdated")) {
      updateTopNavLoginBtnState();
    } else if (eventType.equals("evSsoStateChanged")) {
      if (Settings.get().getP4PSsoId() != null) {
        if (Settings.get().getUserSsoToken() == null) {
          MMApp.get().sso().logout();
        } else {
          updateSSOUserInfo();
          if (MMApp.get().isBoardingDone() || getCurrentFullscreenFragment() instanceof TutorialFragment) {
            MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
          } else {
            MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
            showPushSettings(true, true);
            hideSplash();
          }
        }
      } else if (!MMApp.get().isBoardingDone() && !(getCurrentFullscreenFragment() instanceof TutorialFragment)) {
        MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
        showPushSettings(true, true);
        hideSplash();
      }
      updateTopNavLoginBtnState();
    } else if (eventType.equals("evSsoUserInfoUpdated")) {
      updateTopNavLoginBtnState();
      // Clearing the reference lets the next updateSSOUserInfo start a new update.
      mUpdateSsoUserInfo = null;
    } else if (eventType.equals("evStorageCalculationsDone")) {
    	String data_String = (String) data;
		  launchOverriddenFeedbackEmail(data_String);
		  return false;
    } else if (eventType.equals("evWeekliOpenDocumentViewer")) {
      // Offline, the Weekli viewer request is ignored.
      if (Settings.hasNetwork()) {
        String postParam = (String) data;
        WeekliWebViewFragment weekliFragment = WeekliWebViewFragment.newInstance(postParam);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, weekliFragment).addToBackStack(weekliFragment.getClass().getName()).commit();
      }
    }
    return true;
  }

  public void updateSSOUserInfo() {
    // Allows at most one user-info update at a time; evSsoUserInfoUpdated clears the guard.
    if (mUpdateSsoUserInfo != null) return;

    mUpdateSsoUserInfo = new UpdateSSOUserInfo(MMApp.getGlobalCoroutineScope());
    mUpdateSsoUserInfo.invoke();
  }

  /**
   * Tablets toggle the top-bar login button, and phones toggle the login container; either is
   * visible only while not logged in.
   */
  public void updateTopNavLoginBtnState() {
    if (isTablet()) {
      if (!MMApp.get().ssoLoggedIn()) {
        mTopNavLogin.setVisibility(View.VISIBLE);
      } else {
        mTopNavLogin.setVisibility(View.GONE);
      }
    } else {
      if (!MMApp.get().ssoLoggedIn()) {
        mSmartphoneLoginContainer.setVisibility(View.VISIBLE);
      } else {
        mSmartphoneLoginContainer.setVisibility(View.GONE);
      }
    }
  }
}
