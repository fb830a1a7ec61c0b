/*
 * Tracks how long the app stays in the foreground across sessions. Once that total passes a
 * threshold, it walks the user through a chain of non-cancelable dialogs asking for a store rating
 * or email feedback. onApplicationResume stamps the session start and decides whether to show a
 * dialog, while onApplicationPause adds the session length to counters kept in a private
 * SharedPreferences file, so the two must be called in resume-then-pause pairs. The start dialog
 * leads either to the rating dialog or to the feedback dialog, and each dialog's click listener
 * writes flags that stop or restart the counting. GenericAlertDialog renders all three dialogs
 * and, after being recreated, finds its listener again through its fragment tag.
 */
package com.obnomex.munchenmerkur.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.munchenmerkur.R;
import com.obnomex.p4p.P4PActivity;

public enum PopupRatingManager {

    /**
     * The single enum constant holds all shared state; GenericAlertDialog reaches the listeners
     * through it when a fragment is rebuilt.
     */
    INSTANCE;
    private static final boolean DEBUG = false;
    public static final String TAG = PopupRatingManager.class.getSimpleName();
    public static final String P4P_PARAM_SHOW_THRESHOLD = "ratePopupTimer";
    private static final String SP_NAME = "spPopRatingManager";
    /**
     * Read with default true, so a fresh install counts foreground time toward the first prompt
     * until a dialog click writes false.
     */
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    /**
     * Read with default false; only the rating dialog's neutral button turns the second counter
     * on.
     */
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    /**
     * Accumulated foreground milliseconds, grown on each pause only while SP_NEED_TO_SHOW is true.
     */
    private static final String SP_TIME_FROM_START = "spTimeFromStart";
    /**
     * Foreground milliseconds since the remind click, which resets it to 0.
     */
    private static final String SP_TIME_TO_REMIND = "spTimeToRemind";
    private static final String GP_LINK = "market://details?id=";
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";
    private static final String KINDLE_LINK = "amzn://apps/android?p=";
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";

    private static final String DIALOG_TAG_START = "startDialog";
    private static final String DIALOG_TAG_RATING = "ratingDialog";
    private static final String DIALOG_TAG_CANCEL = "cancelDialog";

    private static final int SHOW_THRESHOLD_DEFAULT = 600000; /* 10 minutes */
    /**
     * Both thresholds live in statics rather than in preferences, so a value set through
     * setShowThresholdTime lasts only as long as the process; both start at 600000 ms.
     */
    private static int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private static int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT;

    /**
     * Static flag set after each show; it blocks a second dialog on resume and is cleared by any
     * button click or by onApplicationPause.
     */
    private static boolean mIsDialogActive = false;

    private MainActivity mainActivity;
    private FragmentManager mFm;
    private SharedPreferences mSp;
    /**
     * mStartTS is stamped on resume and subtracted from mCloseTS on pause, giving the session
     * length.
     */
    private long mStartTS, mCloseTS;

    /**
     * Start dialog: yes leads to the rating dialog and no to the feedback offer, each closing this
     * dialog before opening the next.
     */
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mIsDialogActive = false;
            switch (i) {
                case AlertDialog.BUTTON_POSITIVE:
                    closeDialog(dialogInterface);
                    showRatingPopupImpl();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    closeDialog(dialogInterface);
                    showCancelPopupImpl();
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    if (mSp != null) {
                        final SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_SHOW, false);
                        editor.commit();
                    }
                    break;
            }
        }
    };

    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Any button clears the remind flag first; only the neutral case below sets it back to
            // true.
            if (mSp != null) {
                final SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_REMIND, false);
                editor.commit();
            }
            mIsDialogActive = false;
            switch (i) {
                case AlertDialog.BUTTON_POSITIVE:
                    closeDialog(dialogInterface);
                    launchRateTheApp();
                    if (mSp != null) {
                        final SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_SHOW, false);
                        editor.commit();
                    }
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    closeDialog(dialogInterface);
                    if (mSp != null) {
                        final SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_SHOW, false);
                        editor.commit();
                    }
                    break;
                // Remind later stops the start counter and restarts the remind counter at 0. The
                // rating dialog therefore returns once more than REMIND_THRESHOLD of foreground
                // time has built up again.
                case AlertDialog.BUTTON_NEUTRAL:
                    if (mSp != null) {
                        final SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND, true);
                        editor.putBoolean(SP_NEED_TO_SHOW, false);
                        editor.putLong(SP_TIME_TO_REMIND, 0);
                        editor.commit();
                    }
                    closeDialog(dialogInterface);
                    break;
            }
        }
    };

    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mIsDialogActive = false;
            // Both answers end the first-prompt counting; yes also opens the feedback email.
            if (mSp != null) {
                final SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_SHOW, false);
                editor.commit();
            }
            switch (i) {
                case AlertDialog.BUTTON_POSITIVE:
                    closeDialog(dialogInterface);
                    launchMailFeedback();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    closeDialog(dialogInterface);
                    break;
            }
        }
    };

    /**
     * Adds this session's length, the pause time minus the last resume stamp, to each counter
     * whose flag is on. Example: sessions of 4 and 7 minutes bring SP_TIME_FROM_START from 0 to
     * 240000 and then to 660000.
     */
    public void onApplicationPause(final P4PActivity p4PActivity) {
        // Cleared so the next resume evaluates the thresholds again.
        if (mIsDialogActive) mIsDialogActive = false;
        if (p4PActivity == null) return;
        mCloseTS = System.currentTimeMillis();
        final long elapsedTime = mCloseTS - mStartTS;
        // Re-read from the activity passed in here rather than relying on the field set at resume.
        mSp = p4PActivity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (mSp.getBoolean(SP_NEED_TO_SHOW, true)) {
            long timeFromStart = mSp.getLong(SP_TIME_FROM_START, 0);
            final SharedPreferences.Editor editor = mSp.edit();
            timeFromStart += elapsedTime;
            editor.putLong(SP_TIME_FROM_START, timeFromStart);
            editor.commit();
        }

        if (mSp.getBoolean(SP_NEED_TO_REMIND, false)) {
            long timeToRemind = mSp.getLong(SP_TIME_TO_REMIND, 0);
            final SharedPreferences.Editor editor = mSp.edit();
            timeToRemind += elapsedTime;
            editor.putLong(SP_TIME_TO_REMIND, timeToRemind);
            editor.commit();
        }
    }

    /**
     * Stamps the session start before the null check, so timing runs even without an activity. The
     * start dialog takes priority, and the early return means at most one dialog opens per resume.
     * Continuing the example, 660000 > 600000 opens the start dialog; exactly 600000 would not,
     * since the test is strict.
     */
    public void onApplicationResume(final MainActivity main) {
        mStartTS = System.currentTimeMillis();
        this.mainActivity = main;
        if (mainActivity == null) return;
        mFm = mainActivity.getSupportFragmentManager();
        mSp = mainActivity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final boolean needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);

        long simulTimeFromStart = mSp.getLong(SP_TIME_FROM_START, 0);
        if (mIsDialogActive == false && needToShow && simulTimeFromStart > SHOW_THRESHOLD) {
            showStartPopupImpl();
            return;
        }

        final boolean needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        final long simulTimeToRemind = mSp.getLong(SP_TIME_TO_REMIND, 0);

        // Reached only when the start dialog was not shown, for example after the remind button
        // cleared SP_NEED_TO_SHOW.
        if (mIsDialogActive == false && needToRemind && simulTimeToRemind > REMIND_THRESHOLD) {
            showRatingPopupImpl();
        }
    }

    /**
     * Takes a whole number of minutes as text and converts it to milliseconds: "15" gives 900000
     * for both thresholds. A null leaves them unchanged, non-numeric text throws
     * NumberFormatException from parseInt, and values above 35791 exceed the int range after
     * multiplying.
     */
    public void setShowThresholdTime(final String p4pParamValue) {
        if (p4pParamValue == null) return;
        SHOW_THRESHOLD = Integer.parseInt(p4pParamValue) * 60000;
        REMIND_THRESHOLD = SHOW_THRESHOLD;
    }

    /**
     * The public show methods bind the activity and fragment manager themselves, so they work
     * without a prior resume; they bypass the counters and the mIsDialogActive check.
     */
    public void showCancelPopup(final MainActivity main) {
        if (main == null) return;
        this.mainActivity = main;
        mFm = mainActivity.getSupportFragmentManager();
        showCancelPopupImpl();
    }

    public void showRatingPopup(final MainActivity main) {
        if (main == null) return;
        this.mainActivity = main;
        mFm = mainActivity.getSupportFragmentManager();
        showRatingPopupImpl();
    }

    public void showStartPopup(final MainActivity main) {
        if (main == null) return;
        this.mainActivity = main;
        mFm = mainActivity.getSupportFragmentManager();
        showStartPopupImpl();
    }

    private void closeDialog(final DialogInterface dialog) {
        if (dialog == null) return;
        dialog.dismiss();
    }

    /**
     * Any exception from the activity's feedback launcher is swallowed, so a button click cannot
     * crash the dialog flow.
     */
    private void launchMailFeedback() {
        if (mainActivity == null) return;
        try {
            mainActivity.launchFeedbackEmail();
        } catch (final Exception e) {
        }
    }

    /**
     * Opens the store app by market URI for this package, and on ActivityNotFoundException opens
     * the same listing as a web page. The outer catch swallows any other failure, including a null
     * mainActivity.
     */
    private void launchRateTheApp() {
        try {
            final Uri uri = Uri.parse(GP_LINK + mainActivity.getPackageName());
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_DOCUMENT with MULTIPLE_TASK opens the store in its own task, and NO_HISTORY
            // keeps it off the back stack once the user leaves it.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                mainActivity.startActivity(marketIntent);
            } catch (final ActivityNotFoundException anfe) {
                // no store app installed, fall back to the web page
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(GP_HTTP_LINK + mainActivity.getPackageName())));
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Each show method does nothing unless both mainActivity and mFm are set. The dialog is
     * non-cancelable, so only a button click, and with it the listener, can close it.
     */
    private void showCancelPopupImpl() {
        if (mainActivity != null && mFm != null) {
            final Resources res = mainActivity.getResources();
            final GenericAlertDialog cancelDialog = GenericAlertDialog.getInstance(mCancelDialogListener);
            cancelDialog.setMessage(res.getString(R.string.ratingDialog3Title));
            cancelDialog.setPositiveBtnName(res.getString(R.string.ratingDialogYes));
            cancelDialog.setNegativeBtnName(res.getString(R.string.ratingDialogNO));
            cancelDialog.setIsCancelable(false);
            cancelDialog.show(mFm, DIALOG_TAG_CANCEL);
            mIsDialogActive = true;
        }
    }

    /**
     * Uses all three buttons; its listener tells rate, no and remind apart by button id.
     */
    private void showRatingPopupImpl() {
        if (mainActivity != null && mFm != null) {
            final Resources res = mainActivity.getResources();
            final GenericAlertDialog dialog = GenericAlertDialog.getInstance(mRatingDialogListener);
            dialog.setTitle(res.getString(R.string.ratingDialog2Title));
            dialog.setMessage(res.getString(R.string.ratingDialog2Msg));
            dialog.setPositiveBtnName(res.getString(R.string.ratingDialogRateBtnLabel));
            dialog.setNeutralBtnName(res.getString(R.string.ratingDialogRemindBtnLabel));
            dialog.setNegativeBtnName(res.getString(R.string.ratingDialogNoBtnLabel));
            dialog.setIsCancelable(false);
            dialog.show(mFm, DIALOG_TAG_RATING);
            mIsDialogActive = true;
        }
    }

    /**
     * Has only yes and no buttons and no title.
     */
    private void showStartPopupImpl() {
        if (mainActivity != null && mFm != null) {
            final Resources res = mainActivity.getResources();
            final GenericAlertDialog dialog = GenericAlertDialog.getInstance(mStartDialogListener);
            dialog.setMessage(res.getString(R.string.ratingDialog1Title));
            dialog.setPositiveBtnName(res.getString(R.string.ratingDialogYes));
            dialog.setNegativeBtnName(res.getString(R.string.ratingDialogNO));
            dialog.setIsCancelable(false);
            dialog.show(mFm, DIALOG_TAG_START);
            mIsDialogActive = true;
        }
    }

    /**
     * DialogFragment whose text and buttons are filled in through setters before show. A button is
     * added only when its name is non-null, and every button shares one click listener that
     * switches on the button id.
     */
    public static class GenericAlertDialog extends DialogFragment {

        public static final String TAG = "GenericAlertDialog";
        private static final String KEY_CANCELABLE = "cancelable";
        private static final String KEY_TITLE = "title";
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_POSITIVE = "positive";
        private static final String KEY_NEUTRAL = "neutral";
        private static final String KEY_NEGATIVE = "negative";

        private boolean mIsCancelable = true;
        private String mTitle = null, mMessage = null, mPositiveBtnName = null,
                mNeutralBtnName = null, mNegativeBtnName = null;
        private DialogInterface.OnClickListener mClickListener;

        /**
         * Fragments recreated by the system go through the no-argument constructor, so the
         * listener set here is lost then and restored in onCreateDialog.
         */
        public static GenericAlertDialog getInstance(final DialogInterface.OnClickListener listener) {
            final GenericAlertDialog alertInstance = new GenericAlertDialog();
            alertInstance.setClickListener(listener);
            return alertInstance;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Restores from the bundle written in onSaveInstanceState. The listener cannot be put
            // in a Bundle, so it is looked up by the tag the dialog was shown with.
            if (savedInstanceState != null) {
                mIsCancelable = savedInstanceState.getBoolean(KEY_CANCELABLE, true);
                mTitle = savedInstanceState.getString(KEY_TITLE);
                mMessage = savedInstanceState.getString(KEY_MESSAGE);
                mPositiveBtnName = savedInstanceState.getString(KEY_POSITIVE);
                mNeutralBtnName = savedInstanceState.getString(KEY_NEUTRAL);
                mNegativeBtnName = savedInstanceState.getString(KEY_NEGATIVE);
                if (mClickListener == null) mClickListener = listenerForTag(getTag());
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (mPositiveBtnName != null) builder.setPositiveButton(mPositiveBtnName, mClickListener);
            if (mNegativeBtnName != null) builder.setNegativeButton(mNegativeBtnName, mClickListener);
            if (mNeutralBtnName != null) builder.setNeutralButton(mNeutralBtnName, mClickListener);
            if (mMessage != null) builder.setMessage(mMessage);
            if (mTitle != null) builder.setTitle(mTitle);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Applied to the Dialog in onStart, after onCreateDialog has built it; with false, the
            // back key and outside touches do not dismiss it.
            this.getDialog().setCancelable(mIsCancelable);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(KEY_CANCELABLE, mIsCancelable);
            outState.putString(KEY_TITLE, mTitle);
            outState.putString(KEY_MESSAGE, mMessage);
            outState.putString(KEY_POSITIVE, mPositiveBtnName);
            outState.putString(KEY_NEUTRAL, mNeutralBtnName);
            outState.putString(KEY_NEGATIVE, mNegativeBtnName);
        }

        /**
         * Maps the three show tags to the singleton's listeners; an unknown tag yields null,
         * leaving the buttons without a listener.
         */
        private static DialogInterface.OnClickListener listenerForTag(final String tag) {
            if (DIALOG_TAG_START.equals(tag)) return INSTANCE.mStartDialogListener;
            if (DIALOG_TAG_RATING.equals(tag)) return INSTANCE.mRatingDialogListener;
            if (DIALOG_TAG_CANCEL.equals(tag)) return INSTANCE.mCancelDialogListener;
            return null;
        }

        public void setClickListener(DialogInterface.OnClickListener mClickListener) {
            this.mClickListener = mClickListener;
        }

        public void setIsCancelable(boolean mIsCancelable) {
            this.mIsCancelable = mIsCancelable;
        }

        public void setMessage(String mMessage) {
            this.mMessage = mMessage;
        }

        public void setNegativeBtnName(String mNegativeBtnName) {
            this.mNegativeBtnName = mNegativeBtnName;
        }

        public void setNeutralBtnName(String mNeutralBtnName) {
            this.mNeutralBtnName = mNeutralBtnName;
        }

        public void setPositiveBtnName(String mPositiveBtnName) {
            this.mPositiveBtnName = mPositiveBtnName;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }
}
