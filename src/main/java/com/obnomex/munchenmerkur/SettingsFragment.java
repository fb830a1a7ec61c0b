/*
 * Builds the settings screen as a stack of views inside a NavigationViewContainer, with a main
 * menu view at the root and sub-views for coupon redemption, push settings, auto-removal of old
 * issues, app ID handling and active subscriptions pushed on demand. The main view creates each
 * sub-view on first use and reuses it after that. Three sub-views record their key on the main
 * activity when they appear, so onCreateView can push the same one again after the fragment is
 * rebuilt; going back clears that key. Restore, coupon and app ID tasks report back through
 * listener callbacks, which show result dialogs and call fireDocAccessUpdated on success.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.uilib.clouddialog.ViewContainter;
import com.obnomex.util.LicencesDialog;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class SettingsFragment extends MMDialogFragment implements P4PRestoreTask.P4PRestoreTaskListener, RedeemCouponTask.CouponRedeemResultListener, View.OnKeyListener {
    /**
     * These three keys are the values passed to setLastSettingsViewController and matched in
     * showLastViewController. The push, coupon and auto-delete sub-views each store their own key
     * in viewWillAppear.
     */
    public static final String STATE_VIEW_CONTROLLER_CODE_REDEEM_VIEW = "stateCodeRedeemView";
    public static final String STATE_VIEW_CONTROLLER_AUTO_DELETE_OLD_ISSUES_VIEW = "stateAutoDeleteOldIssuesView";
    public static final String STATE_VIEW_CONTROLLER_PUSH_SETTINGS_VIEW = "statePushSettingsView";

    /**
     * The navigation stack. After onCreateView its bottom entry is mainView, and reset and the
     * back handling rely on that.
     */
    NavigationViewContainer navigationContainer;
    SettingsMainView mainView;

    /**
     * Pops without animation until only the root main view is left, and clears the remembered
     * sub-view key on each pop so a later onCreateView does not restore it. For a stack of main
     * view plus coupon view the loop runs once; with only the main view it does nothing.
     */
    public void reset() {
        while (navigationContainer.getViewControllers().size() > 1) {
            navigationContainer.popViewController(false);
            getMainActivity().setLastSettingsViewController(null);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // When the container handles the back press itself, the remembered key is cleared so the
        // closed sub-view is not restored later. Otherwise the parent fragment decides.
        if (navigationContainer.onBackPressed()) {
            getMainActivity().setLastSettingsViewController(null);
            return true;
        }
        return super.handleBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // On smartphones the root view sends key events to onKey, which turns a back key press
        // into handleBackPressed.
        if (isSmartphone()) rootView.setOnKeyListener(this);
        navigationContainer = rootView.findViewById(R.id.settingsMainContainer);
        // The main view is pushed first, so any restored sub-view sits above it and back returns
        // to the menu.
        mainView = new SettingsMainView(getMainActivity());
        navigationContainer.pushViewController(mainView, false);
        // A key left by a sub-view from before the rebuild (push, coupon or auto-delete) is
        // restored here. The null check matters because a Java switch on a null String throws
        // NullPointerException.
        if (getMainActivity().getLastSettingsViewController() != null) {
            showLastViewController();
        }
        return rootView;
    }

    private void showLastViewController() {
        String lastViewController = getMainActivity().getLastSettingsViewController();
        // A key that matches no case leaves only the main view on the stack.
        switch (lastViewController) {
            case STATE_VIEW_CONTROLLER_PUSH_SETTINGS_VIEW:
                // Each show method builds its sub-view on first call and returns the same instance
                // afterwards. The pushed view's viewWillAppear then stores the same key again.
                navigationContainer.pushViewController(mainView.showPushSettings(), false);
                break;
            case STATE_VIEW_CONTROLLER_CODE_REDEEM_VIEW:
                navigationContainer.pushViewController(mainView.showCodeRedeem(), false);
                break;
            case STATE_VIEW_CONTROLLER_AUTO_DELETE_OLD_ISSUES_VIEW:
                navigationContainer.pushViewController(mainView.showAutoRemoveOldIssues(), false);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so a down/up pair causes one back step. Other keys return
        // false and go on to normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return handleBackPressed();
        }
        return false;
    }

    /**
     * Root view of the stack. It inflates settings_main, sends every button to the single onClick
     * below, hides items based on device type and app flags, and keeps the login area and badge
     * current through uiEvent.
     */
    class SettingsMainView extends ViewContainter implements View.OnClickListener, EvReceiver, NestedScrollView.OnScrollChangeListener {
        View mainLayout;

        TextView loginButton;
        TextView deleteAccountButton;
        View couponButton, regionButton, activeAbosButton, pushButton, autoRemoveButton, appIdButton, restoreButton;
        View helpButton, impressumButton, privacyButton, termsButton, contactButton, helloMsgButton, inappMsgButton, licensesButton;

        /**
         * Sub-views built on first use and kept for the life of this main view, so their widget
         * state survives between pushes unless a caller resets it (as the coupon branch does).
         */
        ActiveAbosView activeAbosView;
        CodeRedeemView codeRedeemView;
        PushSettingsView pushView;
        AutoRemoveOldIssuesView autoRemoveView;
        AppIdView appIdView;
        TextView kioskButton, downloadsButton, pfalzTickerButton;

        View themenagentButton;
        TextView themenagentIndicator;

        TextView loginStateInfo;
        View lastDivider, arrowBottomContainer;
        View settingsLogo;

        NestedScrollView scrollView;

        /**
         * Created on the first scroll and reused as the output rectangle for getHitRect and
         * getLocalVisibleRect.
         */
        Rect hitRect = null;

        /**
         * Unlike the other show methods, this one rebuilds the list adapter on every call, so the
         * list reflects the subscriptions and documents known at that moment.
         */
        protected ViewContainter showActiveAbos() {
            if (activeAbosView == null) activeAbosView = new ActiveAbosView(getContext());
            activeAbosView.loadAbos();
            return activeAbosView;
        }

        protected ViewContainter showCodeRedeem() {
            if (codeRedeemView == null) codeRedeemView = new CodeRedeemView(getContext());
            return codeRedeemView;
        }

        protected ViewContainter showPushSettings() {
            if (pushView == null) pushView = new PushSettingsView(getContext());
            return pushView;
        }

        protected ViewContainter showAutoRemoveOldIssues() {
            if (autoRemoveView == null) autoRemoveView = new AutoRemoveOldIssuesView(getContext());
            return autoRemoveView;
        }

        protected ViewContainter showAppId() {
            if (appIdView == null) appIdView = new AppIdView(getContext());
            // The shown ID is read from Settings again on each call because register and
            // unregister can change it.
            appIdView.appIdText.setText(Settings.get().getAppId());
            return appIdView;
        }

        public SettingsMainView(Activity _a) {
            super(_a);
            LayoutInflater _i = LayoutInflater.from(_a);
            // Inflated without a parent, so the layout_ attributes on the XML root are not applied
            // here. The container places this view through getMainView.
            mainLayout = _i.inflate(R.layout.settings_main, null);
            loginButton = (TextView) mainLayout.findViewById(R.id.settMainLoginBtn);
            loginButton.setOnClickListener(this);
            deleteAccountButton = (TextView) mainLayout.findViewById(R.id.settDeleteAccountBtn);
            deleteAccountButton.setOnClickListener(this);
            couponButton = mainLayout.findViewById(R.id.settMainCouponBtn);
            couponButton.setOnClickListener(this);
            regionButton = mainLayout.findViewById(R.id.settMainRegionBtn);
            regionButton.setOnClickListener(this);
            // The region picker is hidden when the app serves a single region.
            if (MMApp.get().singleRegion()) regionButton.setVisibility(View.GONE);
            activeAbosButton = mainLayout.findViewById(R.id.settMainActiveAbosBtn);
            activeAbosButton.setOnClickListener(this);
            pushButton = mainLayout.findViewById(R.id.settMainPushBtn);
            pushButton.setOnClickListener(this);
            autoRemoveButton = mainLayout.findViewById(R.id.settMainAutoremoveOldIssuesBtn);
            autoRemoveButton.setOnClickListener(this);
            appIdButton = mainLayout.findViewById(R.id.settMainAppIdBtn);
            appIdButton.setOnClickListener(this);
            appIdButton.setVisibility(View.GONE);
            restoreButton = mainLayout.findViewById(R.id.settMainRestoreBtn);
            restoreButton.setOnClickListener(this);
            helpButton = mainLayout.findViewById(R.id.settMainHelpBtn);
            helpButton.setOnClickListener(this);
            impressumButton = mainLayout.findViewById(R.id.settMainImpressumBtn);
            impressumButton.setOnClickListener(this);
            privacyButton = mainLayout.findViewById(R.id.settMainDatenschutzBtn);
            privacyButton.setOnClickListener(this);
            termsButton = mainLayout.findViewById(R.id.settMainAGBBtn);
            termsButton.setOnClickListener(this);
            contactButton = mainLayout.findViewById(R.id.settMainKontaktBtn);
            contactButton.setOnClickListener(this);

            if (App.get().AMAZON_KINDLE()) {
                pushButton.setVisibility(View.GONE);
            } else {
                pushButton.setOnClickListener(this);
            }

            helloMsgButton = mainLayout.findViewById(R.id.settMainHelloMsgBtn);
            helloMsgButton.setOnClickListener(this);
            // Hidden by default. setupHelloMessageBtnVisibility, called at the end of the
            // constructor, in viewWillAppear and on evAppInitDone, decides the final visibility
            // and uses View.GONE as the hidden state.
            helloMsgButton.setVisibility(View.GONE);

            inappMsgButton = mainLayout.findViewById(R.id.settMainInappMsgBtn);
            inappMsgButton.setOnClickListener(this);

            licensesButton = mainLayout.findViewById(R.id.settLicensesBtn);
            licensesButton.setOnClickListener(this);

            kioskButton = (TextView) mainLayout.findViewById(R.id.menu_btn_kiosk);
            kioskButton.setOnClickListener(this);

            downloadsButton = (TextView) mainLayout.findViewById(R.id.menu_btn_donwloads);
            downloadsButton.setOnClickListener(this);

            pfalzTickerButton = (TextView) mainLayout.findViewById(R.id.menu_btn_pfalzticker);
            pfalzTickerButton.setOnClickListener(this);

            themenagentButton = mainLayout.findViewById(R.id.menu_btn_themenagent);
            themenagentButton.setOnClickListener(this);
            themenagentIndicator = (TextView) mainLayout.findViewById(R.id.menu_btn_themenagent_indicator);
            // The themenagent button and its count badge appear only when useXmlArticles is true.
            // Otherwise both stay GONE, whatever updateLoginState writes to the badge later.
            if (!MMApp.get().useXmlArticles()) {
                themenagentButton.setVisibility(View.GONE);
                themenagentIndicator.setVisibility(View.GONE);
            }

            loginStateInfo = (TextView) mainLayout.findViewById(R.id.settMainLoginStateInfo);
            loginStateInfo.setOnClickListener(this);
            lastDivider = mainLayout.findViewById(R.id.settLastDivider);

            settingsLogo = mainLayout.findViewById(R.id.menu_settings_logo);
            // On smartphones the logo is hidden. On other devices it is clickable and leads to the
            // home fragment.
            if(isSmartphone()){
                settingsLogo.setVisibility(View.GONE);
            } else {
                settingsLogo.setOnClickListener(this);
            }

            arrowBottomContainer = mainLayout.findViewById(R.id.menu_arrow_bottom_container);
            scrollView = (NestedScrollView)mainLayout.findViewById(R.id.menu_scrollview);
            // On tablets the bottom arrow is hidden and no scroll listener is set. On other
            // devices onScrollChange shows or hides the arrow.
            if(isTablet()){
                arrowBottomContainer.setVisibility(View.GONE);
            } else {
                scrollView.setOnScrollChangeListener(this);
            }

            // These names must match the strings compared in uiEvent, which handles each of them.
            EV.register("evDocAccessUpdated", this);
            EV.register("evAppInitDone", this);
            EV.register("evSsoUserInfoUpdated", this);
            EV.register("evSsoStateChanged", this);
            EV.register("EV_NEW_TM_HITS_COUNT", this);

            updateLoginState();
            // Exceptions from the message-button setup are swallowed so the constructor always
            // finishes.
            try {
                getMainActivity().setupHelloMessageBtnVisibility(mainLayout, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mainLayout, R.id.settMainInappMsgBtn, View.GONE);
            } catch (Throwable e) {
            }
        }

        @Override
        public View getMainView() {
            return mainLayout;
        }

        /**
         * When signed in, shows the logout and delete-account buttons and an HTML info line with
         * the stored email. When signed out, hides both buttons and turns the info line into a
         * login prompt with a right arrow (onClick opens login from there). hideLoginOptions
         * overrides both cases. Returns at once while the fragment is detached, because getString
         * would then throw IllegalStateException.
         */
        protected void updateLoginState() {
            if (loginButton == null || !isAdded())
                return;
            // Any exception in the login part is swallowed, so the themenagent badge below is
            // still updated.
            try {
                if (!MMApp.get().ssoLoggedIn()) {
                    loginButton.setVisibility(View.GONE);
                    deleteAccountButton.setVisibility(View.GONE);
                    loginStateInfo.setText(R.string.extAboLogin);
                    loginStateInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_grey_right, 0);
                } else {
                    loginButton.setVisibility(View.VISIBLE);
                    deleteAccountButton.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.extAboLogout);
                    if(loginStateInfo != null) {
                        // A missing email gives an empty string, which is placed into the resource
                        // as its format argument and rendered as HTML.
                        String email = App.getPreferences().getString("prefSsoUserEmail", "");
                        loginStateInfo.setText(Html.fromHtml(getString(R.string.extAboStateInfo, email)));
                        loginStateInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                if(MMApp.get().hideLoginOptions()){
                    loginButton.setVisibility(View.GONE);
                    loginStateInfo.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
            }


            // themenagent visibility
            if (TMGSManager.get() != null) {
                final int thNewHitsCount = TMGSManager.get().getTmNewHitsCount();
                // Zero or a negative count makes the badge INVISIBLE, keeping its layout space. A
                // count of 3 shows the text "3".
                if (thNewHitsCount <= 0) {
                    themenagentIndicator.setVisibility(View.INVISIBLE);
                } else {
                    themenagentIndicator.setText(Integer.toString(thNewHitsCount));
                    themenagentIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Finds the source view by identity against the stored fields. Each branch pushes a
         * sub-view onto this view's navigation controller, asks the main activity to open another
         * screen, or starts a background task.
         */
        public void onClick(View v) {
            if (v == loginButton) {
                // Logout needs confirmation. Only the positive button calls logout, and cancel
                // just closes the dialog.
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.logoutConfirmationDialogTitle)
                        .setMessage(getString(R.string.logoutConfirmationDialog))
                        .setPositiveButton(getString(R.string.logoutConfirmationDialogConfirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MMApp.get().sso().logout();
                            }
                        })
                        .setNegativeButton(getString(R.string.logoutConfirmationDialogCancel), null)
                        .show();
            } else if (v == loginStateInfo) {
                // The info line acts only while signed out, when it serves as the login prompt.
                if (!MMApp.get().sso().isLoggedIn())
                    getMainActivity().showLoginFragment(false);
            } else if (v == couponButton) {
                // Redeeming requires login. Without it a warning appears and the menu stays on
                // top.
                if(!MMApp.get().sso().isLoggedIn()) {
                    getMainActivity().showMsgOkDialog(null, getString(R.string.codeRedeemWithoutLoginWarning), getString(R.string.ok), null);
                    return;
                }
                ((CodeRedeemView)showCodeRedeem()).codeEdit.setText("");
                getNavigationController().pushViewController(showCodeRedeem(), true);
            } else if (v == regionButton) {
                getMainActivity().showRegionsFragment(false);
            } else if (v == activeAbosButton) {
                getNavigationController().pushViewController(showActiveAbos(), true);
            } else if (v == pushButton) {
                getNavigationController().pushViewController(showPushSettings(), true);
            } else if (v == autoRemoveButton) {
                getNavigationController().pushViewController(showAutoRemoveOldIssues(), true);
            } else if (v == appIdButton) {
                getNavigationController().pushViewController(showAppId(), true);
            } else if (v == restoreButton) {
                // Stops when noNetwork() reports true. The task reports its result to
                // p4pRestoreDone on the fragment.
                if (getMainActivity().noNetwork()) return;
                P4PRestoreTask _task = new P4PRestoreTask(SettingsFragment.this, getMainActivity());
                _task.execute(new Boolean[]{Boolean.TRUE});
            } else if (v == helpButton) {
                // Each of these buttons passes a fixed key to showInAppWebView.
                getMainActivity().showInAppWebView("TutorialUrl");
            } else if (v == impressumButton) {
                getMainActivity().showInAppWebView("impressum");
            } else if (v == privacyButton) {
                getMainActivity().showInAppWebView("privacy");
            } else if (v == termsButton) {
                getMainActivity().showInAppWebView("termsOfUse");
            } else if (v == contactButton) {
                getMainActivity().launchFeedbackEmail();
            } else if (v == helloMsgButton) {
                getMainActivity().layoutShowAllHelloMessages(helloMsgButton);
            } else if (v == inappMsgButton) {
                getMainActivity().layoutShowAllInappMessages(inappMsgButton);
            } else if (v == licensesButton) {
                LicencesDialog.showLicences(getMainActivity());
            } else if (v == kioskButton) {
                getMainActivity().gotoHomeFragment();
                getMainActivity().closeDrawerMenu();
            } else if (v == downloadsButton) {
                getMainActivity().gotoDownloadsFragment(null);
                getMainActivity().closeDrawerMenu();
            } else if (v == pfalzTickerButton) {
                getMainActivity().closeDrawerMenu();
            } else if (v == themenagentButton) {
                getMainActivity().gotoThemenFragment();
                getMainActivity().closeDrawerMenu();
            } else if (v == settingsLogo) {
                getMainActivity().gotoHomeFragment();
                getMainActivity().closeDrawerMenu();
            }else if (v == deleteAccountButton) {
                getMainActivity().showInAppWebView("deleteAccount");
            }

        }

        @Override
        public boolean uiEvent(String evType, Object evData) {
            // Returns false without any work while the fragment is detached, because
            // updateLoginState and getMainActivity need it attached.
            if (!isAdded())
                return false;
            if (evType.equalsIgnoreCase("evDocAccessUpdated")) {
                updateLoginState();
            } else if (evType.equalsIgnoreCase("evAppInitDone")) {
                getMainActivity().setupHelloMessageBtnVisibility(mainLayout, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mainLayout, R.id.settMainInappMsgBtn, View.GONE);
            } else if (evType.equalsIgnoreCase("evSsoUserInfoUpdated") || evType.equals("evSsoStateChanged")) {
                updateLoginState();
            } else if (evType.equalsIgnoreCase("EV_NEW_TM_HITS_COUNT")) {
                updateLoginState();
            }
            return isAdded();
        }

        /**
         * Refreshes every time the main view comes back on top, because sub-views (coupon,
         * restore, app ID) may have changed access or login state meanwhile.
         */
        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            try {
                getMainActivity().setupHelloMessageBtnVisibility(mainLayout, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mainLayout, R.id.settMainInappMsgBtn, View.GONE);
            } catch (Throwable e) {
            }
            updateLoginState();
        }

        /**
         * Shows the bottom arrow until the last menu entry is on screen. That entry is the login
         * button while it is visible, otherwise the licenses button. getLocalVisibleRect returns
         * false when the view lies fully outside the visible area, so the arrow stays shown; once
         * any part appears, the arrow is hidden.
         */
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            if (v != scrollView)
                return;

            // Filled once from the login button's hit rect. Later getLocalVisibleRect calls
            // overwrite it.
            if(hitRect == null) {
                hitRect = new Rect();
                loginButton.getHitRect(hitRect);
            }

            if(loginButton != null && loginButton.getVisibility() == View.VISIBLE) {
                if (loginButton.getLocalVisibleRect(hitRect)) {
                    // Visible height minus full height: 0 when fully shown, negative when clipped.
                    // For example, 30 visible pixels of a 48-pixel button give -18.
                    final int overhang;
                    if (loginButton.getLocalVisibleRect(hitRect)) {
                        overhang = hitRect.height() - loginButton.getHeight();
                    } else {
                        overhang = 0;
                    }
                    arrowBottomContainer.setVisibility(View.GONE);
                } else {
                    arrowBottomContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (licensesButton.getLocalVisibleRect(hitRect)) {
                    final int overhang;
                    if (licensesButton.getLocalVisibleRect(hitRect)) {
                        overhang = hitRect.height() - licensesButton.getHeight();
                    } else {
                        overhang = 0;
                    }
                    arrowBottomContainer.setVisibility(View.GONE);
                } else {
                    arrowBottomContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Takes a coupon code. The send button and the keyboard's send action both call the fragment's
     * sendRedeemCoupon, and the result arrives in couponRedeemTaskDone, which pops this view on
     * success.
     */
    class CodeRedeemView extends ViewContainter implements View.OnClickListener, TextView.OnEditorActionListener {
        View view, backButton, sendButton;
        EditText codeEdit;

        public CodeRedeemView(Context _c) {
            super(_c);
            LayoutInflater _i = LayoutInflater.from(_c);
            view = _i.inflate(R.layout.sett_redeem_coupon, null);
            backButton = view.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);

            codeEdit = (EditText) view.findViewById(R.id.couponRedeemAboCodeEdit);
            codeEdit.setOnEditorActionListener(this);

            sendButton = view.findViewById(R.id.couponRedeemSendButton);
            sendButton.setOnClickListener(this);
        }

        @Override
        public View getMainView() {
            return view;
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            getMainActivity().setLastSettingsViewController(STATE_VIEW_CONTROLLER_CODE_REDEEM_VIEW);
        }

        public void onClick(View v) {
            if (v == backButton) {
                // Going back clears the remembered key so this view is not restored, and hides the
                // keyboard the code field may have opened.
                getNavigationController().popViewController(true);
                getMainActivity().setLastSettingsViewController(null);
                getMainActivity().hideKeyboard(view);
            } else if (v == sendButton) {
                if (getMainActivity().noNetwork()) return;
                sendRedeemCoupon(v);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Consumes only the IME send action. Other actions return false and keep their default
            // behaviour.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendRedeemCoupon(v);
                return true;
            }
            return false;
        }
    }

    /**
     * Checks login again, since it may have changed while the view was open, and then pops the
     * view through handleBackPressed. The code is read as typed, without trimming, and anything
     * shorter than 8 characters is rejected before any network call: "1234567" is refused,
     * "12345678" is sent. The task reports to couponRedeemTaskDone on this fragment.
     */
    public void sendRedeemCoupon(View v) {
        if (!MMApp.get().sso().isLoggedIn()) {
            getMainActivity().showMsgOkDialog(null, getString(R.string.codeRedeemWithoutLoginWarning), getString(R.string.ok), null);
            handleBackPressed();
            return;
        }

        // v may be the send button or the code field. Both lie in the same hierarchy, so the
        // lookup from the root view finds the field either way.
        EditText e = (EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit);
        String code = e.getText().toString();

        if (code.length() < 8) {
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
            return;
        }

        RedeemCouponTask task = new RedeemCouponTask(getMainActivity(), this);
        task.execute(new String[]{code});
    }

    public void setup() {
    }

    /**
     * The new-issue switch mirrors DirectPushManager channel subscriptions. The news switch
     * mirrors the in-app switch state that P4PLife loads and saves asynchronously. This view also
     * serves as the ProgressDialogProvider, so a loading overlay covers it during those calls.
     */
    class PushSettingsView extends ViewContainter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, P4PLife.SwitchesStateListener, ProgressDialogProvider {

        View view;
        View backButton;

        protected SwitchCompat newIssueSwitch,  newsSwitch;

        P4PLife.SwitchesState switchesState;

        /**
         * While positive, each onCheckedChanged call is swallowed and decrements it. At 0, switch
         * changes are applied.
         */
        protected int suppressCount = 0;

        /**
         * Writes the news toggle into switchesState and saves it, with this view as both listener
         * and progress provider. Toggles are ignored until the first state has loaded, while
         * switchesState is still null.
         */
        private CompoundButton.OnCheckedChangeListener newsSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (PushSettingsView.this.switchesState == null) {
                    return;
                }
                PushSettingsView.this.switchesState.setState_INAPP(isChecked)
                        .saveState(PushSettingsView.this, PushSettingsView.this);
            }
        };

        private String screenName;

        private View loadingView;

        public PushSettingsView(Context _c) {
            super(_c);
            LayoutInflater _i = LayoutInflater.from(_c);
            this.view = _i.inflate(R.layout.sett_push, null);

            // back..
            this.backButton = this.view.findViewById(R.id.backBtn);
            this.backButton.setOnClickListener(this);

            loadingView = this.view.findViewById(R.id.loadingView);

            // Its listener is attached only in viewDidAppear after setChecked, so the first time
            // the switch is set to the current subscription no channel change is triggered.
            newIssueSwitch = (SwitchCompat) this.getMainView().findViewById(R.id.pushNewIssueSwitch);

            newsSwitch = (SwitchCompat) this.getMainView().findViewById(R.id.pushNewsSwitch);
            // p4pLifeSwitchesStateUpdate detaches this listener around its own setChecked, so
            // loading state does not cause a save.
            newsSwitch.setOnCheckedChangeListener(newsSwitchListener);
        }

        public View getMainView() {
            return this.view;
        }

        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popViewController(true);
                getMainActivity().setLastSettingsViewController(null);
            }
        }

        @Override
        public void viewDidAppear() {
            super.viewDidAppear();

            // The result arrives in p4pLifeSwitchesStateUpdate, and this view's overlay is shown
            // while the request runs.
            P4PLife.get().getSwitchesState(this, this);

            newIssueSwitch.setEnabled(true);

            boolean newIssueSubscribed = DirectPushManager.get().getChannel(MMApp.get().getChannelNewIssue()).isSubscribed();
            boolean newsSubscribed = DirectPushManager.get().getChannel(MMApp.get().getChannelNews()).isSubscribed();

            // On the first appearance no listener is attached yet, so this call does not reach
            // onCheckedChanged.
            newIssueSwitch.setChecked(newIssueSubscribed);

            newIssueSwitch.setOnCheckedChangeListener(this);

            screenName = "Einstellungen";

            // The preference flag makes this initial tracking happen once per install. commit
            // writes the flag synchronously.
            if (!App.getPreferences().getBoolean(
                    "shared_pref_InitialPushTracked", false)) {
                trackPushSetting(newIssueSwitch.isChecked());
                App.editPreferences()
                        .putBoolean("shared_pref_InitialPushTracked", true)
                        .commit();
            }
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();

            getMainActivity().setLastSettingsViewController(STATE_VIEW_CONTROLLER_PUSH_SETTINGS_VIEW);
        }

        @Override
        public void viewWillDisappear() {
            super.viewWillDisappear();

            // syncChanges
            DirectPushManager.get().requestSync();

        }

        /**
         * The new-issue switch updates two channels: the fixed new-issue channel, and a channel
         * named after the selected region's PDF group ID. For example, group ID 12 gives channel
         * "12".
         */
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            if (this.suppressCount > 0) {
                --this.suppressCount;
                return;
            }

            if (v == newIssueSwitch) {
                String reg = String.valueOf(MMApp.get().getSelectedRegionPdfGroup().getGroupId());

                trackPushSetting(isChecked);

                DirectPushManager.get().getChannel(MMApp.get().getChannelNewIssue()).setSubscribed(isChecked);

                DirectPushManager.get().getChannel(reg).setSubscribed(isChecked);
            }
        }

        private void trackPushSetting(boolean val) {
        }

        @Override
        public void p4pLifeSwitchesStateUpdate(P4PLife.SwitchesState state) {
            this.switchesState = state;

            newsSwitch.setOnCheckedChangeListener(null);
            newsSwitch.setChecked(state.getState_INAPP() == 1);
            newsSwitch.setOnCheckedChangeListener(newsSwitchListener);

            if (!state.statusOk()) {
                getMainActivity().showMsgOkDialog(0, R.string.popPushSettingFailedOnConnection, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newsSwitch.setEnabled(state.getState_INAPP() != -1);
                    }
                });
            }
        }

        @Override
        public void showBlockingProgressDialog() {
            this.loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideBlockingProgressDialog() {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Every change is stored at once through MMApp, with no separate save step. The plus and minus
     * controls are enabled only while auto-delete is on.
     */
    class AutoRemoveOldIssuesView extends ViewContainter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        View view, backButton;
        SwitchCompat autoRemoveSwitch, excludeBookmarkedSwitch;

        View daySettingsLayout;
        View plusButton, minusButton;
        TextView daysText;

        boolean daysChanged;

        public AutoRemoveOldIssuesView(Context _c) {
            super(_c);
            LayoutInflater _i = LayoutInflater.from(_c);
            view = _i.inflate(R.layout.sett_auto_remove_old_issues, null);
            backButton = view.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            autoRemoveSwitch = (SwitchCompat) view.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
            // The stored value is set before the listener is attached, so loading it does not
            // write it back.
            autoRemoveSwitch.setChecked(MMApp.get().oldIssuesAutoDeleteEnabled());
            autoRemoveSwitch.setOnCheckedChangeListener(this);
            excludeBookmarkedSwitch = (SwitchCompat) view.findViewById(R.id.settAutoRemoveOldIssuesExcludeBookmarkedSwitch);
            excludeBookmarkedSwitch.setChecked(MMApp.get().oldIssuesAutoDeleteExludeBookmarkedEnabled());
            excludeBookmarkedSwitch.setOnCheckedChangeListener(this);
            daySettingsLayout = view.findViewById(R.id.settAutoRemoveOldIssuesDaySettingsLayout);
            daySettingsLayout.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            plusButton = view.findViewById(R.id.settAutoRemoveOldIssuesPlus);
            plusButton.setOnClickListener(this);
            plusButton.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            minusButton = view.findViewById(R.id.settAutoRemoveOldIssuesMinus);
            minusButton.setOnClickListener(this);
            minusButton.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            daysText = (TextView) view.findViewById(R.id.settAutoRemoveOldIssuesDays);
            daysText.setText(Integer.toString(MMApp.get().getOldIssuesAutoDeleteDays()));
        }

        @Override
        public View getMainView() {
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popViewController(true);
                getMainActivity().setLastSettingsViewController(null);
            } else if (v == plusButton) {
                // The view displays the value returned by setOldIssuesAutoDeleteDays, not the
                // requested one, so any adjustment the setter makes is what appears. For example,
                // 7 stored requests 8 for plus and 6 for minus.
                daysText.setText(Integer.toString(MMApp.get().setOldIssuesAutoDeleteDays(MMApp.get().getOldIssuesAutoDeleteDays() + 1)));
                daysChanged = true;
            } else if (v == minusButton) {
                daysText.setText(Integer.toString(MMApp.get().setOldIssuesAutoDeleteDays(MMApp.get().getOldIssuesAutoDeleteDays() - 1)));
                daysChanged = true;
            }
        }

        @Override
        public void viewWillDisappear() {
            super.viewWillDisappear();
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            daysChanged = false;

            getMainActivity().setLastSettingsViewController(STATE_VIEW_CONTROLLER_AUTO_DELETE_OLD_ISSUES_VIEW);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning auto-delete off disables the day controls at once, and turning it on enables
            // them.
            if (buttonView == autoRemoveSwitch) {
                daySettingsLayout.setEnabled(isChecked);
                plusButton.setEnabled(isChecked);
                minusButton.setEnabled(isChecked);

                MMApp.get().setOldIssuesAutoDeleteEnabled(isChecked);
            } else if (buttonView == excludeBookmarkedSwitch) {
                MMApp.get().setOldIssuesAutoDeleteExludeBookmarkedEnabled(isChecked);
            }
        }
    }

    /**
     * Handles device registration by app ID. Register, unregister and unregister-all each show the
     * main activity's blocking progress dialog before starting their task, and the matching
     * callback below hides it.
     */
    class AppIdView extends ViewContainter implements View.OnClickListener, AppIdRegisterTask.AppIdRegisterTaskListener, AppIdUnregisterTask.AppIdUnregisterTaskListener, AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener {
        View view, backButton;
        TextView appIdText;
        EditText appIdEdit;
        View registerButton;
        View sendByMailButton;
        View unregisterButton;
        View unregisterAllButton;

        public AppIdView(Context _c) {
            super(_c);
            LayoutInflater _i = LayoutInflater.from(_c);
            view = _i.inflate(R.layout.sett_appid, null);
            backButton = view.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);

            appIdText = (TextView) view.findViewById(R.id.settAppIdCurrAppIdTextView);
            appIdEdit = (EditText) view.findViewById(R.id.settAppIdEdit);

            registerButton = view.findViewById(R.id.settAppIdRegisterButton);
            registerButton.setOnClickListener(this);
            sendByMailButton = view.findViewById(R.id.settAppIdSendByMailButton);
            sendByMailButton.setOnClickListener(this);
            unregisterButton = view.findViewById(R.id.settAppIdUnregisterButton);
            unregisterButton.setOnClickListener(this);
            unregisterAllButton = view.findViewById(R.id.settAppIdUnregisterAllButton);
            unregisterAllButton.setOnClickListener(this);
        }

        @Override
        public View getMainView() {
            return this.view;
        }

        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popViewController(true);
                // This view stores no remembered key, so going back only pops it and hides the
                // keyboard.
                getMainActivity().hideKeyboard(view);
            } else if (v == sendByMailButton) {
                String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
                String body = getMainActivity().getString(R.string.settAppIdSendByMailBody, Settings.get().getAppId());

                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. When none
                // is installed, startActivity throws ActivityNotFoundException and a dialog is
                // shown.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, body);

                try {
                    getMainActivity().startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                }
            } else if (v == registerButton) {
                if (getMainActivity().noNetwork()) return;
                String appId = appIdEdit.getText().toString();
                // IDs shorter than 10 characters are refused before any task starts. A 9-character
                // ID gets the too-short message.
                if (appId.length() < 10) {
                    getMainActivity().showMsgOkDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
                    return;
                }
                getMainActivity().showBlockingProgressDialog();
                AppIdRegisterTask t = new AppIdRegisterTask(appId, this);
                t.execute(new Void[]{null});
            } else if (v == unregisterButton) {
                if (getMainActivity().noNetwork()) return;
                AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
                b.setMessage(R.string.settAppIdSureUnregisterDevice);
                // Both unregister actions ask for confirmation. Only "yes" shows the progress
                // dialog and starts the task with the current ID from Settings.
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        AppIdUnregisterTask t = new AppIdUnregisterTask(Settings.get().getAppId(), AppIdView.this);
                        t.execute(new Void[]{null});
                    }
                });
                b.setNegativeButton(R.string.no, null);
                b.create().show();
            } else if (v == unregisterAllButton) {
                if (getMainActivity().noNetwork()) return;
                AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
                b.setMessage(R.string.settAppIdSureUnregisterAllDevices);
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        AppIdUnregisterAllTask t = new AppIdUnregisterAllTask(Settings.get().getAppId(), AppIdView.this);
                        t.execute(new Void[]{null});
                    }
                });
                b.setNegativeButton(R.string.no, null);
                b.create().show();
            }
        }

        @Override
        public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult r) {
            getMainActivity().hideBlockingProgressDialog();
            if (r == null)
                getMainActivity().showMsgOkDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
            else if (!r.status)
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
            else {
                appIdEdit.clearComposingText();
                appIdEdit.setText("");
                appIdText.setText(r.appId);
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
                App.get().fireDocAccessUpdated();
            }
        }

        @Override
        public void appIdUnregisterCompleted(boolean status) {
            getMainActivity().hideBlockingProgressDialog();
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            if (status) {
                appIdText.setText(Settings.get().getAppId());
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
                App.get().fireDocAccessUpdated();
            }
        }

        @Override
        public void appIdUnregisterAllCompleted(boolean status) {
            getMainActivity().hideBlockingProgressDialog();
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            if (status) {
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
            }
        }
    }

    class ActiveAbosView extends ViewContainter implements View.OnClickListener {
        View view, backButton;
        ListView abosListView;

        public ActiveAbosView(Context _c) {
            super(_c);
            LayoutInflater _i = LayoutInflater.from(_c);
            view = _i.inflate(R.layout.sett_active_abos, null);
            backButton = view.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);


            abosListView = (ListView) view.findViewById(R.id.settActiveAbosListView);
        }

        @Override
        public View getMainView() {
            return this.view;
        }

        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popViewController(true);
            }
        }

        public void loadAbos() {
            // A new adapter is built on each call, so the rows are worked out again every time the
            // view is shown.
            ActiveAbosAdapter _adapter = new ActiveAbosAdapter(getContext(), R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate);
            abosListView.setAdapter(_adapter);
        }
    }

    /**
     * Builds all rows once, in the constructor. First come HTML descriptions of active
     * subscriptions, then one row per accessible single document in ascending ID order. Rows are
     * stored as the Spanned results of Html.fromHtml.
     */
    class ActiveAbosAdapter extends BaseAdapter {
        private List items = new ArrayList();
        private Context context;
        private String activeTemplate;
        private String singleIssueTemplate;
        private int layoutRes;

        public ActiveAbosAdapter(Context _c, int _layoutRes, int _activeAboTemplate, int _singleIssueTemplate) {
            this.context = _c;
            this.activeTemplate = _c.getString(_activeAboTemplate);
            this.singleIssueTemplate = _c.getString(_singleIssueTemplate);
            this.layoutRes = _layoutRes;

            PdfPlaces places = App.get().getState().getPdfPlaces();
            AboModel abo = App.get().abo();

            List<ExternalAbo> active = ExternalAbo.getValidAbos();
            List<PdfDocument> allowedDocs = places.getAllDocs();

            // Keyed by document ID, so a document found both through the subscription filter and
            // through single purchases appears once.
            SparseArray<PdfDocument> _allowedSingleDocuments = new SparseArray<PdfDocument>();

            filter:
            {
                // Only the first valid external subscription is used as the access filter, and
                // only when the list is non-empty and the documents are known.
                if (active != null && active.size() > 0 && allowedDocs != null) {
                    // filter for allowed docs
                    DocAccessFilter filter = active.get(0);
                    for (PdfDocument doc : allowedDocs) {
                        if (filter.hasDocAccess(doc)) {
                            _allowedSingleDocuments.put(doc.getId(), doc);
                        }
                    }
                }

                // Single documents the user owns are added even without an external subscription.
                // IDs not found in places are skipped.
                List<AboModel.DocItem> singleDocs = abo.getAllSingleDocs();

                for (AboModel.DocItem di : singleDocs) {
                    PdfDocument doc = places.findDocumentById(di.getIssueId());
                    if (doc != null) {
                        _allowedSingleDocuments.put(doc.getId(), doc);
                    }
                }
            } // filter:

            // The keys are copied out and sorted, so rows follow ascending document ID: IDs 40,
            // 12, 27 appear as 12, 27, 40.
            int sz = _allowedSingleDocuments.size();
            int[] allowedSingleDocumentsRefs = new int[sz];
            for (int i = 0; i < sz; i++) {
                allowedSingleDocumentsRefs[i] = _allowedSingleDocuments.keyAt(i);
            }
            Arrays.sort(allowedSingleDocumentsRefs);

            // Subscription descriptions are built for the current time from Settings, with dates
            // in the pattern dd.MM.yyyy.
            List<String> vActiveAlts = abo.getActiveAbosDesc(Settings.get().getTime(), this.activeTemplate, null, null, "dd.MM.yyyy");
            // filter html
            for (String alt : vActiveAlts) {
                this.items.add(Html.fromHtml(alt));
            }

            DateFormat gui = new SimpleDateFormat("dd.MM.yyyy");

            for (int idx = 0; idx < sz; idx++) {
                int id = allowedSingleDocumentsRefs[idx];
                PdfDocument doc = _allowedSingleDocuments.get(id);

                // Documents for which isBeilagen or isProspekte is true are left out of the
                // single-document rows.
                if (MMApp.get().isBeilagen(doc) || MMApp.get().isProspekte(doc))
                    continue;

                String rd = gui.format(doc.getReleaseDateFull());
                // The template receives the document name as the first argument and the formatted
                // release date as the second.
                String svc = String.format(this.singleIssueTemplate, doc.getName(), rd);

                this.items.add(Html.fromHtml(svc));
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when available. Either way the row's layout root must be a
            // TextView for these casts.
            TextView vItem = (TextView) convertView;
            if (vItem == null) {
                vItem = (TextView) LayoutInflater.from(this.context).inflate(this.layoutRes, parent, false);
            }
            CharSequence _t = (CharSequence) this.items.get(position);
            // SPANNABLE keeps the spans produced by Html.fromHtml.
            vItem.setText(_t, TextView.BufferType.SPANNABLE);

            return vItem;
        }
    }

    @Override
    public void p4pRestoreDone(boolean succ) {
        AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
        b.setMessage(succ ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
        b.setPositiveButton(android.R.string.ok, null);
        b.create().show();

        if (succ)
            App.get().fireDocAccessUpdated();
    }

    @Override
    public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {
        // Success needs both a completed communication and at least one result entry. Closing the
        // success dialog pops the coupon view and clears its remembered key.
        if (result.comStatus && result.result.size() > 0) {
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close window
                    navigationContainer.popViewController(true);
                    getMainActivity().setLastSettingsViewController(null);
                }
            });

            App.get().fireDocAccessUpdated();
        } else {
            // comStatus separates a server that rejected the code from a network failure.
            getMainActivity().showMsgOkDialog(0,
                    result.comStatus ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
        }

        // The keyboard is hidden after success and after failure. Exceptions are ignored, for
        // example when the fragment no longer has a view.
        try {
            getMainActivity().hideKeyboard(this.getView());
        } catch (Throwable ignore) {
        }
    }
}
