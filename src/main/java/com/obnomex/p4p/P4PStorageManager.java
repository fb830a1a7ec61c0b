/*
 * Manages where the app keeps its data. The main storage comes from the app's external files dir.
 * The primary storage is the root path saved in preferences, picked from the external files dirs,
 * and falls back to main when no path is saved. Static checks post unmount events, and each
 * activity's ActivityStorageMonitor turns those into a blocking failover dialog that closes the
 * activity or opens the storage picker. Applying a new storage in the picker starts a
 * PrimaryStorageMigrationLogic task. It asks whether to move, delete or leave the old ".zips"
 * folder, stops PDF and zip work, switches the stored path in the background, and reports progress
 * in a MigrationProgressDialog fed by file-operation events.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Singleton obtained through get(); it caches the main storage from its constructor on and the
 * primary storage once resolved, while the failover dialog and the running migration are kept in
 * static fields shared by every caller.
 */
public class P4PStorageManager
{

    /**
     * Holds the absolute root path of the chosen primary storage; while the key is absent,
     * getPrimaryStorage returns the main storage.
     */
    public static final String              PREF_PRIMARY_STORAGE_PATH      = "prefP4PStoragePrimaryStoragePath";

    /**
     * Posted with null data by fireMainStorageNotMounted; started monitors answer it with a dialog
     * that offers only to close the activity.
     */
    public static final String              EV_MAIN_STORAGE_UNMOUNTED      = "evP4PStorageMainStorageUnmounted";
    /**
     * Posted from the background task with the new Storage as data, after a move, delete or leave
     * finished successfully.
     */
    public static final String              EV_PRIMARY_STORAGE_CHANGED     = "evP4PStoragePrimaryStorageChanged";
    /**
     * Posted by proceedWithMigration with the migration logic as data, just before the background
     * task is started.
     */
    public static final String              EV_PRIMARY_STORAGE_WILL_CHANGE = "evP4PStoragePrimaryStorageWillChange";
    /**
     * Posted with null data by firePrimaryStorageNotMounted; monitors answer it with a dialog that
     * also offers a change of storage.
     */
    public static final String              EV_PRIMARY_STORAGE_UNMOUNTED   = "evP4PStoragePrimaryStorageUnmounted";

    //

    public static class ActivityStorageMonitor implements EvReceiver
    {

        /**
         * Weak so the monitor does not keep a finished activity alive; uiEvent returns false once
         * it is gone.
         */
        protected WeakReference<Activity>   mActivity;
        /**
         * Set in onStart and cleared in onStop; events that arrive while it is false are ignored
         * and reported as not handled.
         */
        protected boolean                   mStarted;

        /**
         * When null, the matching string resource is used instead; each of the four custom texts
         * works this way.
         */
        protected String                    mCustomMainMsgText;
        protected String                    mCustomPrimaryMsgText;
        protected String                    mCustomCloseBtnText;
        protected String                    mCustomChangeStorageText;

        /**
         * Protected; callers obtain instances through P4PStorageManager.createMonitor.
         */
        protected ActivityStorageMonitor(Activity activity)
        {
            super();
            mActivity = new WeakReference<Activity>(activity);
        }

        /**
         * mStarted is set and both unmount events are registered before the storage check runs, so
         * events posted by that check already find this monitor listening. Whether the check
         * passes or fails, evAppInitDone is posted with the app state when one exists. The app
         * start path therefore completes in both cases, with or without usable storage.
         */
        public void onStart()
        {
            mStarted = true;
            EV.register(EV_MAIN_STORAGE_UNMOUNTED, this);
            EV.register(EV_PRIMARY_STORAGE_UNMOUNTED, this);

            // check on app start
            if (P4PStorageManager.runStorageCheck())
            {
                // ZipDlManager is set up only while it still holds the inactive placeholder, so
                // later onStart calls do not reinitialize it.
                if (ZipDlManager.get() instanceof InactiveZipDlManager)
                {
                    final Storage primStorage = P4PStorageManager.get().getPrimaryStorage(true);
                    ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), primStorage);
                    final AppState state = App.get().getState();
                    if (state != null) EV.post("evAppInitDone", state);
                }
                // Storage is usable again, so a failover dialog left from an earlier unmount is
                // dismissed.
                if (P4PStorageManager.getLastFailoverDialog() != null) P4PStorageManager.getLastFailoverDialog().dismiss();
            }
            else
            {
                // The check failed, so ZipDlManager is initialized with no primary storage; the
                // failover dialog itself comes from the unmount event the check posted.
                ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), null);
                final AppState state = App.get().getState();
                if (state != null) EV.post("evAppInitDone", state);
            }
        }

        /**
         * Only clears the flag; the event registrations stay, and uiEvent ignores events until the
         * next onStart.
         */
        public void onStop()
        {
            mStarted = false;
        }

        public void setmCustomChangeStorageText(String txt)
        {
            mCustomChangeStorageText = txt;
        }

        public void setmCustomCloseBtnText(String txt)
        {
            mCustomCloseBtnText = txt;
        }

        public void setmCustomMainMsgText(String txt)
        {
            mCustomMainMsgText = txt;
        }

        public void setmCustomPrimaryMsgText(String txt)
        {
            mCustomPrimaryMsgText = txt;
        }

        /**
         * Both events read texts from the activity, so a collected activity makes the event go
         * unhandled. The main-storage case passes a null second button, so its dialog has no
         * change-storage option, because with the main storage gone there is nothing to switch to.
         * When the monitor is started it returns true for any event name, including events it does
         * not handle.
         */
        @Override
        public boolean uiEvent( String eventName, Object data )
        {
            if (!mStarted) return false;

            if (eventName.equals(EV_MAIN_STORAGE_UNMOUNTED))
            {
                final Activity activity = mActivity.get();
                if (activity == null) return false;

                final String msg = mCustomMainMsgText != null ? mCustomMainMsgText : activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
                final String bnt1 = mCustomCloseBtnText != null ? mCustomCloseBtnText : activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                // A null second button tells showStorageUnavailableFailoverDialog to leave out the
                // neutral change-storage button.
                final String bnt2 = null;
                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, msg, bnt1, bnt2);
            }
            else if (eventName.equals(EV_PRIMARY_STORAGE_UNMOUNTED))
            {
                final Activity activity = mActivity.get();
                if (activity == null) return false;

                final String msg = mCustomPrimaryMsgText != null ? mCustomPrimaryMsgText : activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                final String bnt1 = mCustomCloseBtnText != null ? mCustomCloseBtnText : activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                final String bnt2 = mCustomChangeStorageText != null ? mCustomChangeStorageText : activity.getString(R.string.p4pstorageUnmountedChangeStorage);
                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, msg, bnt1, bnt2);
            }

            return mStarted;
        }
    }

    //

    private static AlertDialog mLastShownStorageUnavailableFailoverDialog;

    /**
     * Static so that at most one failover dialog is tracked across all monitors and activities;
     * its dismiss listener resets it to null.
     */
    static AlertDialog getLastFailoverDialog()
    {
        return mLastShownStorageUnavailableFailoverDialog;
    }

    static void setLastFailoverDialog( AlertDialog d )
    {
        mLastShownStorageUnavailableFailoverDialog = d;
    }

    /**
     * Only MEDIA_MOUNTED counts as usable, so a read-only or removed external storage both post
     * the event; returns true when the event was posted.
     */
    public static boolean fireMainStorageNotMounted()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    /**
     * Same check as fireMainStorageNotMounted, but applied to the storage state of the given
     * file's volume rather than the default external storage.
     */
    public static boolean firePrimaryStorageNotMounted( File file )
    {
        if (!EnvironmentCompat.getStorageState(file).equals(Environment.MEDIA_MOUNTED))
        {
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    /**
     * Created lazily by get(); the constructor resolves and caches the main storage right away.
     */
    protected static P4PStorageManager mSingleton;

    public static P4PStorageManager get()
    {
        if (mSingleton == null) mSingleton = new P4PStorageManager();
        return mSingleton;
    }

    /**
     * The caller must forward its activity's onStart and onStop to the returned monitor for the
     * monitor to react to events.
     */
    public static ActivityStorageMonitor createMonitor( Activity activity )
    {
        return new ActivityStorageMonitor(activity);
    }

    //

    public static class PrimaryStorageMigrationLogic extends com.obnomex.p4p.P4PAsyncTask<MigrationOption, Integer, MigrationStatus> implements EvReceiver,
        Application.ActivityLifecycleCallbacks
    {

        /**
         * Sentinel progress values passed to updateProgress: 0 switches the bar to indeterminate
         * and -1 hides it; any other value is a determinate position.
         */
        public static final int      INDETERMINATE_PROGRESS = 0;
        public static final int      MAX_PROGRESS           = 10000;
        public static final int      HIDE_PROGRESS          = -1;

        /**
         * Set by initMigration; mOld may be null when no primary storage could be resolved, which
         * getFormattedMsg and p4pStorageOnInitPrimaryStorageMigration both allow for.
         */
        protected Storage            mOld;
        protected Storage            mNew;
        /**
         * Built on the UI thread by setupProgressDialog and replaced each time it is called; it
         * stays null in the leave-untouched path.
         */
        protected MigrationProgressDialog mProgressDialog;
        /**
         * Filled from the FileOp totals after runStat and shown through getFormattedMsg in the
         * result and step messages.
         */
        protected long               mMigrationDataSize     = 0;
        protected int                mMigrationFilesCount   = 0;
        /**
         * Replaced by onActivityResumed and cleared by onActivityStopped, so the dialogs always
         * follow the activity currently in front.
         */
        private WeakReference<Activity> mActivity;

        /**
         * Volatile because onPostExecute writes it on the UI thread while file-op events may
         * arrive on other threads; once non-null, uiEvent drops any late progress events.
         */
        protected volatile MigrationStatus mMigrationStatus     = null;

        /**
         * The move or delete currently running, and the target of cancelAllChanges.
         */
        protected FileOp             mFileOp;
        /**
         * The last decoded file-op event; its raw data is replayed by onActivityResumed to rebuild
         * the dialog on a new activity.
         */
        protected FileOp.EventData         mFOP;

        /**
         * Kept free on the target so a move that would fill the target up to its last 10 MiB is
         * refused.
         */
        private static final long    TARGET_STORAGE_SIZE_MARGIN   = 10L * 1024L * 1024L;                   // 10 MBytes

        /**
         * Time of the last published determinate update, used by updateProgress to throttle.
         */
        private long                 mLastProgressUpdate          = 0;

        @Override
        protected void onPreExecute()
        {
        }

        /**
         * Determinate updates are published at most once per 50 ms, while the sentinels always go
         * through with a single argument, so onProgressUpdate reads progress[1] only for
         * determinate values. For example, calls at 0, 30 and 60 ms after a publish: the 30 ms
         * call is dropped and the 60 ms one is published. The first call always passes because
         * mLastProgressUpdate starts at 0.
         */
        private void updateProgress( int done, int size )
        {
            if (done != INDETERMINATE_PROGRESS && done != HIDE_PROGRESS)
            {
                final long nowTime = System.currentTimeMillis();
                if (nowTime - mLastProgressUpdate > 50L)
                {
                    publishProgress(done, size);
                    mLastProgressUpdate = nowTime;
                }
            }
            else publishProgress(done);
        }

        /**
         * Runs on the executor thread. The new storage is made primary, and its path persisted,
         * before any data is touched, so a refusal returns at once with nothing to undo. Success
         * reinitializes ZipDlManager on the new root and posts EV_PRIMARY_STORAGE_CHANGED.
         * Cancellation or low space switches the primary back to mOld; if mOld is null or no
         * longer mounted, setPrimaryStorage refuses it and the new storage stays selected.
         */
        @Override
        protected MigrationStatus doInBackground( MigrationOption... option )
        {
            final MigrationOption usrOpt = option[0];
            final P4PStorageManager storageMgr = P4PStorageManager.get();

            if (!storageMgr.setPrimaryStorage(mNew)) return MigrationStatus.NEW_STORAGE_COULD_NOT_BE_SELECTED;

            final MigrationStatus s = p4pStorageRunPrimaryStorageDataMigration(mOld, mNew, usrOpt);
            switch (s)
            {

                // OK
                case  MOVE_OK:
                case DELETE_OK:
                case LEAVE_OK:
                    // make sure ZipDlManager is updated
                    ZipDlManager.init(App.get().getApplicationContext(), mNew.getRootDir());

                    // notify
                    EV.post(EV_PRIMARY_STORAGE_CHANGED, mNew);
                    break;

                // CANCELED
                case CANCELED_CLEAN:
                case CANCELED_DIRTY:
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                    storageMgr.setPrimaryStorage(mOld);
                    break;
            }
            return s;
        }

        protected String getFormattedMsg( String base )
        {
            // Positional arguments for the message resources: the old name (empty when mOld is
            // null), the new name, the data size in readable form, and the file count.
            base = String.format(base, mOld != null ? mOld.getDisplayedName() : "", mNew.getDisplayedName(), TextUtils.formatSizeSmart(mMigrationDataSize), mMigrationFilesCount);
            return base;
        }

        protected String getFormattedMsg( int msgResId )
        {
            String base = App.get().getString(msgResId);
            return getFormattedMsg(base);
        }

        //

        @Override
        protected void onProgressUpdate( Integer... progress )
        {
            final int done = progress[0];
            try
            {
                if (done == HIDE_PROGRESS) mProgressDialog.hideProgressBar();
                else if (done == INDETERMINATE_PROGRESS)
                {
                    mProgressDialog.setIndeterminate();
                }
                else
                {
                    // Present only for determinate updates; updateProgress sends the sentinels
                    // with one argument.
                    final int max = progress[1];
                    mProgressDialog.setProgress(done, max);
                }
            }
            catch (Throwable t)
            {

            }
        }

        /**
         * Unregisters the lifecycle callbacks first, so a later resume no longer replays events.
         * It then records the result, which stops uiEvent from acting on late progress events,
         * before showing the outcome.
         */
        @Override
        protected void onPostExecute( MigrationStatus result )
        {
            App.get().unregisterActivityLifecycleCallbacks(this);
            mMigrationStatus = result;
            p4pStorageOnPrimaryStorageMigrationDone(mOld, mNew, result);
        }

        /**
         * With no host activity left, it returns before both the result dialog and the
         * evAppInitDone post. Otherwise the result dialog is built on the UI thread from the
         * status, after the progress dialog is closed. It is not cancelable and has a single Ok
         * button, and evAppInitDone is posted right after the dialog is scheduled.
         */
        public void p4pStorageOnPrimaryStorageMigrationDone( final Storage old, final Storage _new, final MigrationStatus status )
        {
            final Activity activity = getActivity();
            if (activity == null) return;

            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (mProgressDialog != null) mProgressDialog.dismissDialog();

                    final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setCancelable(false);

                    switch (status)
                    {
                        // OK status-s
                        case MOVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            break;
                        case DELETE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            break;
                        case LEAVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            break;

                        // FAILURE status-s
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;

                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;

                        case CANCELED_CLEAN:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            break;

                        case CANCELED_DIRTY:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                    }

                    b.setPositiveButton("Ok", null);
                    final AlertDialog d = b.create();
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            });

            //
            // notify, if any pending request, that things seem to be ready
            EV.post("evAppInitDone", App.get().getState());
        }

        /**
         * Runs on the executor thread. A move creates the new ".zips" folder, measures the old one
         * and runs only if the target's free space minus the 10 MiB margin covers the data. For
         * example, 500 MiB free leaves 490 MiB, so 400 MiB moves and 495 MiB is refused. A delete
         * measures and then removes the old ".zips". Measuring first fills mMigrationDataSize and
         * mMigrationFilesCount for the messages.
         */
        public MigrationStatus p4pStorageRunPrimaryStorageDataMigration( Storage old, Storage _new, MigrationOption option )
        {
            // --- LEAVE OLD
            if (option == MigrationOption.LEAVE_OLD_UNTOUCHED) return MigrationStatus.LEAVE_OK;

            // --- CREATE STUFF NEEDED
            updateProgress(INDETERMINATE_PROGRESS, 0);
            updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

            // --- MOVE OLD TO NEW
            if (option == MigrationOption.MOVE_OLD_TO_NEW)
            {
                final File oldZips = new File(old.getRootDir(), ".zips");
                final File newZips = new File(_new.getRootDir(), ".zips");
                newZips.mkdirs();
                mFileOp = FileOp.createMove(oldZips, newZips);
                // From here on, FileOp progress arrives in uiEvent, which drives the progress
                // dialog.
                EV.register("eventFileCopyStatuUpdate", this);

                // added safety margin to target
                final long TARGET_FREE = mNew.getAvailSize() - TARGET_STORAGE_SIZE_MARGIN;

                final boolean stat = mFileOp.runStat();
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();
                // A measuring step that failed because it was canceled maps straight to the clean
                // or dirty cancel status, and no data has been moved.
                if (!stat && mFileOp.isCanceled())
                {
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) return MigrationStatus.CANCELED_CLEAN;
                    else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) return MigrationStatus.CANCELED_DIRTY;
                }

                if (stat && TARGET_FREE >= mFileOp.getTotalSrcSize())
                {

                    mFileOp.setCancelTopLevelOnly(false);
                    // A move that failed without being canceled is reported as low space on the
                    // target.
                    if (mFileOp.runOp()) return MigrationStatus.MOVE_OK;
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) return MigrationStatus.CANCELED_CLEAN;
                    else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) return MigrationStatus.CANCELED_DIRTY;
                    return MigrationStatus.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }
                else return MigrationStatus.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;

            }
            // --- DELETE STUFF
            else if (option == MigrationOption.DELETE_OLD)
            {
                mFileOp = FileOp.createDelete(new File(old.getRootDir(), ".zips"));
                EV.register("eventFileCopyStatuUpdate", this);

                final boolean stat = mFileOp.runStat();
                if (!stat && mFileOp.isCanceled())
                {
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) return MigrationStatus.CANCELED_CLEAN;
                    else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) return MigrationStatus.CANCELED_DIRTY;
                }
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();

                // The delete runs with cancel limited to the top level, while the move above runs
                // with it turned off.
                mFileOp.setCancelTopLevelOnly(true);
                if (mFileOp.runOp()) return MigrationStatus.DELETE_OK;

                if (mFileOp.getState() == FileOp.STATE.CANCELED) return MigrationStatus.CANCELED_CLEAN;
                else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) return MigrationStatus.CANCELED_DIRTY;

            }

            // fall back - assume OK if we got here
            return MigrationStatus.LEAVE_OK;
        }

        /**
         * An old storage that is null or not mounted has nothing to move or delete, so the
         * migration goes straight on as leave-untouched without asking. Otherwise a three-way
         * choice is shown on the UI thread: the positive button moves, the negative deletes and
         * the neutral leaves the old data in place. Each button then calls proceedWithMigration.
         */
        public void p4pStorageOnInitPrimaryStorageMigration( final Storage old, final Storage _new )
        {
            final boolean oldStorageMounted = (old != null && old.isMounted());
            if (!oldStorageMounted)
            {
                proceedWithMigration(MigrationOption.LEAVE_OLD_UNTOUCHED);
                return;
            }

            App.get().postOnUIThread(new Runnable()
            {

                @Override
                public void run()
                {
                    final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(App.get().getString(R.string.p4pstorageChooseMigrationMode));
                    // The description resource is rendered through Html.fromHtml, with the old
                    // name as first argument and the new name as second.
                    b.setMessage(Html.fromHtml(String.format(App.get().getString(R.string.p4pstorageChooseMigrationModeDescription),
                                                             old.getDisplayedName(),
                                                             _new.getDisplayedName())));
                    b.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            proceedWithMigration(MigrationOption.MOVE_OLD_TO_NEW);
                            dialog.dismiss();
                        }
                    });

                    b.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            proceedWithMigration(MigrationOption.DELETE_OLD);
                            dialog.dismiss();
                        }
                    });
                    b.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            proceedWithMigration(MigrationOption.LEAVE_OLD_UNTOUCHED);
                            dialog.dismiss();
                        }
                    });
                    AlertDialog  d = b.create();
                    d.show();
                }
            });
        }

        //

        protected void proceedWithMigration( MigrationOption opt )
        {
            switch (opt)
            {
                case MOVE_OLD_TO_NEW:
                case DELETE_OLD:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
                    break;

                default:
                    break;
            }

            Context appCtx = App.get();
            // interrupt any PPD pending requests
            PdfPPDService.requestCancelAllTasks(appCtx);
            // stop all zip downloads
            ZipDlManager.get().stopAllTasks();
            // notify views/components
            EV.post(EV_PRIMARY_STORAGE_WILL_CHANGE, this);
    
            // run the task 
            executeOnZipDownloadExecutor(opt);
        }

        //

        @Override
        public boolean uiEvent( String eventName, Object data )
        {
            if (eventName.equals("eventFileCopyStatuUpdate"))
            {
                if (mMigrationStatus != null) return false;
                if (mActivity.get() == null) return true;

                // Built from the first event's data and then reused, decoding each following event
                // into the same object.
                if (mFOP == null) mFOP = new FileOp.EventData((Object[]) data);
                if (!mFOP.decode((Object[]) data)) return false;

                switch (mFOP.state)
                {
                    case CALCULATING:
                        mProgressDialog.show2();
                        if (mFOP.stateChanged) mProgressDialog.setIndeterminate();
                        mProgressDialog.setFilesProgress((int) mFOP.totalSize, mFOP.totalFiles);
                        return true;

                    case COPY:
                        mProgressDialog.show2();
                        if (mFOP.stateChanged) updateProgressMessage(this.getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                        mProgressDialog.setFilesProgress(mFOP.filesCopied, mFOP.totalFiles);
                        mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                        return true;

                    case DELETE:
                        mProgressDialog.show2();
                        if (mFOP.stateChanged)
                        {
                            updateProgressMessage(this.getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                            // Cancel stays enabled only for a plain delete; the delete phase of a
                            // move cannot be canceled from the dialog.
                            mProgressDialog.setCancelEnabled((mFOP.fileOp.getType() == FileOp.TYPE.DELETE));
                        }
                        mProgressDialog.setFilesProgress(mFOP.filesCopied, mFOP.totalFiles);
                        mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                        return true;

                    // copy back
                    case REVERT:
                        if (mFOP.stateChanged) setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false);
                        mProgressDialog.setFilesProgress(mFOP.totalFiles - mFOP.filesCopied,
                                                         mFOP.totalFiles);
                        // Unlike COPY and DELETE, the bar here tracks the file count, not the byte
                        // size.
                        mProgressDialog.setProgress(mFOP.totalFiles - mFOP.filesCopied,
                                                    mFOP.totalFiles);
                        return true;

                    default:
                        break;
                }
            }
            return false;
        }

        /**
         * Synchronized so two cancel requests do not overlap. If no FileOp exists yet, for example
         * during the prepare step, the resulting exception is swallowed and nothing is canceled.
         */
        public synchronized void cancelAllChanges()
        {
            try
            {
                mFileOp.cancel(true);
            }
            catch (Throwable e)
            {

            }
        }

        // 

        protected void setupProgressDialog( final String msg, final boolean showCancelOpt )
        {
            Activity activity = getActivity();
            if (activity == null) return;

            final Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = new MigrationProgressDialog(PrimaryStorageMigrationLogic.this, msg, showCancelOpt);
                    mProgressDialog.show2();
                }
            };
            activity.runOnUiThread(r);
        }

        /**
         * Relies on mProgressDialog existing when the runnable runs; proceedWithMigration builds
         * it on the same UI thread before the task can send step messages.
         */
        private void updateProgressMessage( final String message )
        {
            Activity activity = getActivity();
            if (activity == null) return;

            final Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog.setDescription(message);
                }
            };
            activity.runOnUiThread(r);
        }

        // 

        @Override
        public void onActivityStopped( Activity activity )
        {
            if (activity == mActivity.get())
            {
                if (mProgressDialog != null) mProgressDialog.dismissDialog();
                mActivity.clear();
            }
        }

        @Override
        public void onActivityResumed( Activity activity )
        {
            // Any resumed activity becomes the host. The last file-operation event is replayed to
            // restore the dialog state. mFOP is cleared first so uiEvent() rebuilds it from the
            // raw data. A dialog built for another activity is dropped so show2() rebuilds it.
            if (activity != mActivity.get() && mProgressDialog != null)
            {
                mProgressDialog.dismissDialog();
                mProgressDialog.mDialog = null;
            }
            mActivity = new WeakReference<Activity>(activity);
            // Before the first file-op event there is no state to restore.
            if (mFOP == null) return;
            final Object[] data = mFOP.data;
            mFOP = null;

            // re-init dialogs with last known values
            PrimaryStorageMigrationLogic.this.uiEvent("eventFileCopyStatuUpdate", data);
        }

        /**
         * This and the next four lifecycle callbacks need no action; only stop and resume change
         * the host activity.
         */
        @Override
        public void onActivitySaveInstanceState( Activity activity, Bundle outState )
        {
        }

        @Override
        public void onActivityDestroyed( Activity activity )
        {
            ;
        }

        @Override
        public void onActivityCreated( Activity activity, Bundle savedInstanceState )
        {
            ;
        }

        @Override
        public void onActivityStarted( Activity activity )
        {
            ;
        }

        @Override
        public void onActivityPaused( Activity activity )
        {
            ;
        }

        /**
         * May return null after the host was stopped or collected; callers check it before
         * building dialogs.
         */
        protected Activity getActivity()
        {
            return mActivity.get();
        }

        /**
         * Entry point after construction. Callbacks are registered here and removed in
         * onPostExecute, so dialogs move with the front activity for the whole migration. The
         * choice dialog is then started from here.
         */
        protected void initMigration( Activity activity, Storage old, Storage _new )
        {
            this.mOld = old;
            this.mNew = _new;
            mActivity = new WeakReference<Activity>(activity);
            App.get().registerActivityLifecycleCallbacks(this);
            p4pStorageOnInitPrimaryStorageMigration(mOld, mNew);
        }

    }

    /**
     * Wraps one AlertDialog with the migration progress layout. createDialog rebinds all view
     * fields, so the setters always act on the latest dialog. mCancelButton is known only after
     * the dialog has been shown, through onShow.
     */
    static class MigrationProgressDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener
    {
        protected AlertDialog                  mDialog;
        protected Button                       mCancelButton;
        protected ProgressBar                  mProgressBar;
        protected TextView                     mDescription;
        protected TextView                     mFilesProgress;
        protected PrimaryStorageMigrationLogic mLogic;
        protected String                       mMessage;
        protected boolean                      mShowCancelOpt;

        /**
         * The dialog is built here at once, from the logic's current activity, so that activity
         * must still exist; setupProgressDialog checks it first.
         */
        protected MigrationProgressDialog( PrimaryStorageMigrationLogic logic, String message, boolean showCancelOpt )
        {
            mLogic = logic;
            mMessage = message;
            mShowCancelOpt = showCancelOpt;
            createDialog();
        }

        /**
         * mDialog is kept, so show2 can show the same dialog again later.
         */
        public void dismissDialog()
        {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        }

        public void hideProgressBar()
        {
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * The layout is inflated against a throwaway FrameLayout with attachToRoot false, so its
         * layout params resolve without being attached. The dialog cannot be canceled by back or
         * outside touch; only the cancel button or code closes it.
         */
        protected void createDialog()
        {
            final View view = LayoutInflater.from(mLogic.getActivity()).inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(mLogic.getActivity()), false);
            mDescription = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogDescription);
            mDescription.setText(mMessage);
            mProgressBar = (ProgressBar) view.findViewById(R.id.p4pstorageMigrationDialogProgress);
            mFilesProgress = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogFiles);

            final AlertDialog.Builder b = new AlertDialog.Builder(mLogic.getActivity());
            b.setView(view);
            b.setTitle(R.string.p4pstorageMigrationScreenTitle);
            b.setCancelable(false);
            // Cancel uses the positive-button slot, which onClick and onShow both look up.
            if (mShowCancelOpt) b.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            b.setOnDismissListener(this);
            mDialog = b.create();
            mDialog.setOnShowListener(this);
            mDialog.setCanceledOnTouchOutside(false);
        }

        public void setCancelEnabled( boolean enabled )
        {
            mCancelButton.setEnabled(enabled);
        }

        public void setFilesProgress( int done, int total )
        {
            mFilesProgress.setText(mFilesProgress.getContext().getString(R.string.p4pstorageMigrationProgressFile, done, total));
        }

        public void setDescription( String text )
        {
            mDescription.setText(text);
        }

        /**
         * The max is set before the progress because ProgressBar clamps progress to the current
         * max. With an old max of 100, a new max of 5000 and progress 2500, setting progress first
         * would leave it at 100.
         */
        public void setProgress( int progress, int max )
        {
            mProgressBar.setMax(max);
            mProgressBar.setProgress(progress);
            mProgressBar.setIndeterminate(false);
            if (mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Rebuilds the dialog when onActivityResumed has dropped it, does nothing while it is
         * showing, and otherwise shows it.
         */
        public void show2()
        {
            if (mDialog != null)
            {
                if (mDialog.isShowing()) return;
            }
            else createDialog();
            mDialog.show();
        }

        public void setIndeterminate()
        {
            mProgressBar.setIndeterminate(true);
            if (mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Only the positive button exists, and it cancels the running FileOp.
            if (which == DialogInterface.BUTTON_POSITIVE) mLogic.cancelAllChanges();
        }

        @Override
        public void onDismiss( DialogInterface dialog )
        {
        }

        @Override
        public void onShow( DialogInterface dialog )
        {
            // Buttons exist only once the dialog is shown, so the cancel button is captured here
            // for setCancelEnabled.
            mCancelButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * The user's answer in the migration choice dialog; LEAVE_OLD_UNTOUCHED is also chosen without
     * asking when the old storage is not mounted.
     */
    enum MigrationOption
    {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }

    /**
     * Result of the background task. The three OK values keep the new storage and post
     * EV_PRIMARY_STORAGE_CHANGED; both cancel values and low space switch back to the old one.
     */
    enum MigrationStatus
    {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY
    }

    /**
     * The most recent migration, replaced each time a new storage is applied in the options
     * dialog.
     */
    protected static PrimaryStorageMigrationLogic mMigrationLogic;

    //

    public class StdSorageOptionsDialogView implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener
    {
        protected Context      mCtx;
        protected View         mView;

        /**
         * Captured at construction without firing events; the selection starts equal to it, so
         * Apply begins disabled.
         */
        protected Storage      mCurrPrimaryStorage;
        protected Storage      mSelectedStorage;

        protected RadioGroup   mRadioGroup;
        protected AlertDialog  mDialog;
        /**
         * Obtained in onShow, because dialog buttons exist only once the dialog is shown.
         */
        protected Button       mApplyButton;

        /**
         * The view is tagged with this object so code holding only the view can reach its state.
         */
        public StdSorageOptionsDialogView(Context ctx)
        {
            super();

            mCtx = ctx;
            mView = LayoutInflater.from(mCtx).inflate(R.layout.p4pstorage_manager_options_dialog, new FrameLayout(mCtx), false);
            mView.setTag(this);

            mRadioGroup = (RadioGroup) mView.findViewById(R.id.p4pstorageDialogRadioGroup);
            mSelectedStorage = mCurrPrimaryStorage = P4PStorageManager.this.getPrimaryStorage(false);
        }

        @Override
        public void onShow( DialogInterface dialog )
        {
            mApplyButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mApplyButton.setEnabled(false);
        }

        /**
         * The checked button is found by scanning all children and reading the Storage from its
         * tag, so every child must be a RadioButton. Apply is enabled only when the selection
         * differs from the current primary; with no current primary, any selection enables it.
         */
        @Override
        public void onCheckedChanged( RadioGroup group, @IdRes int checkedId )
        {
            for (int i = 0; i < group.getChildCount(); i++)
            {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                if (btn.isChecked())
                {
                    mSelectedStorage = (Storage) btn.getTag();
                }
            }

            if (mCurrPrimaryStorage != null && mCurrPrimaryStorage.equals(mSelectedStorage))
            {
                mApplyButton.setEnabled(false);
            }
            else mApplyButton.setEnabled(true);
        }

        public View getView()
        {
            return mView;
        }

        /**
         * Adds one radio button per storage. Its label is the name plus total and free sizes, and
         * " - ACTIVE" for the current primary, for example "Internal ( 32 GB total / 5 GB free ) -
         * ACTIVE". A storage that is not mounted or not readable and writable gets " ( NOT MOUNTED
         * )" and is disabled. The primary is pre-checked before the listener is attached, so that
         * first check does not reach onCheckedChanged while mApplyButton is still null.
         */
        public void setStorageOptions( Storage[] opts )
        {
            StringBuilder b = new StringBuilder();

            for (int i = 0; i < opts.length; i++)
            {
                final Storage s = opts[i];
                b.setLength(0);
                b.trimToSize();
                b.append(s.getDisplayedName());

                final RadioButton btn = new AppCompatRadioButton(mCtx);
                if (s.isMounted() && s.isAccessible())
                {
                    b.append(" ( ").append(TextUtils.formatSizeSmart(s.getTotalSize())).append(" total / ").append(TextUtils.formatSizeSmart(s.getAvailSize())).append(" free )");
                    if (s.equals(mCurrPrimaryStorage)) b.append(" - ACTIVE");
                    btn.setEnabled(true);
                }
                else
                {
                    b.append(" ( NOT MOUNTED )");
                    btn.setEnabled(false);
                }

                btn.setTag(s);
                btn.setText(b.toString());

                mRadioGroup.addView(btn);
                if (s.isPrimary()) btn.setChecked(true);
            }

            mRadioGroup.setOnCheckedChangeListener(this);
        }

        /**
         * Must be called before the dialog is shown so onShow can fetch the Apply button.
         */
        protected void setDialog( AlertDialog d )
        {
            mDialog = d;
            mDialog.setOnShowListener(this);
        }
    }

    /**
     * A storage location: root dir, matching cache dir and displayed name.
     */
    public class Storage
    {
        /**
         * May be null when the platform reports no directory for a volume; such a storage is never
         * mounted, accessible or equal to another instance.
         */
        File rootDir;
        String displayedName;
        /**
         * Set by setupMatchingCacheDir or, for the main storage, by getMainStorage; stays null
         * when no cache dir matches.
         */
        File cacheRootDir;

        protected Storage( File rootDir, String displayName )
        {
            this.rootDir = rootDir;
            this.displayedName = displayName;
        }

        public boolean isMounted()
        {
            if (rootDir == null) return false;
            return EnvironmentCompat.getStorageState(rootDir).equals(Environment.MEDIA_MOUNTED);
        }

        public boolean isAccessible()
        {
            if (rootDir == null) return false;
            return (rootDir.canRead() && rootDir.canWrite());
        }

        /**
         * Asks for the primary without posting unmount events and compares by root dir.
         */
        public boolean isPrimary()
        {
            return equals(getPrimaryStorage(false));
        }

        public File getCacheRootDir()
        {
            return cacheRootDir;
        }

        public File getRootDir()
        {
            return rootDir;
        }

        public String getDisplayedName()
        {
            return displayedName;
        }

        /**
         * Picks the cache dir that shares this root's parent, for example a files dir
         * ".../Android/data/pkg/files" pairs with ".../Android/data/pkg/cache". A root without a
         * parent borrows the main storage's cache dir. When nothing matches, the field is left as
         * it was.
         */
        public void setupMatchingCacheDir( File[] cacheDirs )
        {
            final File myParent = (this.rootDir == null) ? null : this.rootDir.getParentFile();

            if (myParent == null)
            {
                this.cacheRootDir = getMainStorage(false).getCacheRootDir();
                return;
            }

            for (int i = 0; i < cacheDirs.length; i++)
            {
                final File cdir = cacheDirs[i];
                if (cdir != null && cdir.getParentFile() != null && cdir.getParentFile().equals(myParent))
                {
                    this.cacheRootDir = cdir;
                    return;
                }
            }
        }

        /**
         * Returns -1 when the file system cannot be queried; see getAvailFsSize.
         */
        public long getAvailSize()
        {
            return getAvailFsSize(rootDir);
        }

        public long getTotalSize()
        {
            return getTotalFsSize(rootDir);
        }

        /**
         * Root dirs decide equality, so the fresh objects from getAvailableFileStorages compare
         * equal to cached ones; a null root equals only the same instance.
         */
        @Override
        public boolean equals( Object o )
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Storage storage = (Storage) o;

            return rootDir != null && rootDir.equals(storage.rootDir);
        }

        @Override
        public int hashCode()
        {
            // Matches equals: equal roots give equal hashes, and a null root gives 0.
            return rootDir == null ? 0 : rootDir.hashCode();
        }
    }

    /**
     * The main storage, based on the app's external files dir
     */
    protected Storage mDefaultStorage;

    /**
     * The primary storage, resolved from the stored primary storage path
     */
    protected Storage mPrimaryStorage;

    private Context getContext()
    {
        // The App singleton serves as the context for every resource and directory lookup.
        return App.get();
    }

    // protected constructor, use get() to obtain the singleton
    protected P4PStorageManager()
    {
        super();
        // Resolves and caches the main storage eagerly, without posting events.
        getMainStorage(false);
    }

    /**
     * Builds new Storage objects on every call, one per external files dir. The dir equal to the
     * main storage's root keeps the main storage's name, and the others get the numbered external
     * name with their index. For example, with two dirs where index 0 is main, the second is named
     * with 1. When check is true and the main storage is unmounted, the event is posted and every
     * entry gets a numbered name.
     */
    public Storage[] getAvailableFileStorages( boolean check )
    {
        final File[] cacheDirs = ContextCompat.getExternalCacheDirs(getContext());
        final File[] fileDirs = ContextCompat.getExternalFilesDirs(getContext(), null);

        final Storage[] out = new Storage[fileDirs.length];

        final Storage defStorage = getMainStorage(check);
        final File defDir = defStorage == null ? null : defStorage.getRootDir();

        for (int i = 0; i < fileDirs.length; i++)
        {
            final String name = defDir != null && defDir.equals(fileDirs[i]) ? defStorage.getDisplayedName() :
                                   getContext().getString(R.string.p4pstorageExternalSdcardName, i).trim();
            out[i] = new Storage(fileDirs[i], name);
            out[i].setupMatchingCacheDir(cacheDirs);
        }
        return out;
    }

    public boolean multipleFileStorageOptionsAvailable()
    {
        final Storage[] opts = getAvailableFileStorages(false);
        // Counts directories, not usable ones, so an unmounted second volume still counts.
        return (opts != null && opts.length > 1);
    }

    /**
     * Requires free space of at least 250% of the PDF size, built from shifts: a 10 MB PDF needs
     * 20 + 5 = 25 MB. It returns false when the primary is missing or inaccessible. A failed size
     * query gives -1 and so returns true.
     */
    public boolean insufficientDiskSpace( PdfDocument doc )
    {
        final Storage primary = getPrimaryStorage(true);
        if (primary != null && primary.isAccessible())
        {
            final long pdfSize = doc.getPdfSize();
            // require at least 250% of the pdf size to be available
            if (primary.getAvailSize() < ((pdfSize << 1) + (pdfSize >> 1))) return true;
        }
        return false;
    }

    /**
     * With fireIfUnmounted, an unmounted external storage posts the event and returns null even
     * when a storage is cached. Otherwise the first call builds and caches the storage, and later
     * calls return it. The name is the numbered external name with 0 when the platform reports
     * removable storage, and the internal name otherwise.
     */
    public Storage getMainStorage( boolean fireIfUnmounted )
    {
        if (fireIfUnmounted && fireMainStorageNotMounted()) return null;
        if (mDefaultStorage != null) return mDefaultStorage; // fast retrn
        final File rootDir = getContext().getExternalFilesDir(null);
        final File cacheRoot = getContext().getExternalCacheDir();
        final String name = Environment.isExternalStorageRemovable() ? getContext()
                .getString(R.string.p4pstorageExternalSdcardName, 0).trim()
                : getContext().getString(R.string.p4pstorageInternalSdcardName);
        mDefaultStorage = new Storage(rootDir, name);
        mDefaultStorage.cacheRootDir = cacheRoot;
        return mDefaultStorage;
    }

    /**
     * The preference is read on every call. With a saved path, the path's volume is checked first
     * when asked to. Then the cached primary is returned, or found among the available storages as
     * the mounted one with that root. When none matches, null is returned, and the search runs
     * again on the next call.
     */
    public Storage getPrimaryStorage(boolean fireIfUnmounted )
    {
        // init with the stored primary path
        final String primaryPath = App.getPreferences().getString(PREF_PRIMARY_STORAGE_PATH, null);
        if (primaryPath == null) return getMainStorage(fireIfUnmounted); // fast return 

        final File primaryDir = new File(primaryPath);

        // fire if not mounted
        if (fireIfUnmounted && firePrimaryStorageNotMounted(primaryDir)) return null;

        // if null search for the storage matching it
        if (mPrimaryStorage == null)
        {
            final Storage[] opts = getAvailableFileStorages(fireIfUnmounted);
            for (int i = 0; i < opts.length; i++)
            {
                final Storage s = opts[i];
                if (s != null && s.isMounted() && s.getRootDir().equals(primaryDir))
                {
                    mPrimaryStorage = s;
                    break;
                }
            }
        }
        return mPrimaryStorage;
    }

    /**
     * Refuses a null, unmounted or unreadable storage and leaves the current choice unchanged.
     * Otherwise it updates the cache and writes the path with commit, which writes synchronously,
     * so a later getPrimaryStorage sees the new path.
     */
    public boolean setPrimaryStorage( Storage s )
    {
        if (s == null || !s.isMounted() || !s.isAccessible()) return false;
        mPrimaryStorage = s;
        final String pth = s.getRootDir().getPath();
        App.editPreferences().putString(PREF_PRIMARY_STORAGE_PATH, pth).commit();
        return true;
    }

    /**
     * Cancel closes the picker and reruns the storage check, so a failover dialog comes back if
     * storage is still missing. Apply starts a new migration from the current primary to the
     * selected storage. setDialog is called before the options are filled and the dialog is shown,
     * so the Apply button is captured once it appears.
     */
    public void showStandardStorageOptionsDialog( final Activity activity )
    {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        final StdSorageOptionsDialogView optionsView = new StdSorageOptionsDialogView(activity);

        b.setView(optionsView.getView());
        b.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                runStorageCheck();
            }
        });
        b.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                mMigrationLogic = new PrimaryStorageMigrationLogic();
                mMigrationLogic.initMigration(activity, optionsView.mCurrPrimaryStorage, optionsView.mSelectedStorage);
            }
        });

        b.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog d = b.create();
        optionsView.setDialog(d);
        optionsView.setStorageOptions(getAvailableFileStorages(false));
        d.show();
    }

    /**
     * Checks the main storage before the primary, each with event posting, so an unmounted main
     * storage posts only its own event. It returns true only when both are mounted and readable
     * and writable. A mounted but unwritable storage fails the check without posting anything.
     */
    public static boolean runStorageCheck()
    {
        final Storage main = P4PStorageManager.get().getMainStorage(true);
        if (main == null || !main.isMounted() || !main.isAccessible()) return false;
        
        final Storage primary = P4PStorageManager.get().getPrimaryStorage(true);
        return ! (primary == null || !primary.isMounted() || !primary.isAccessible());
    }

    /**
     * Runs on the UI thread of the given activity. A failover dialog already showing for the same
     * activity is kept, so repeated events do not stack dialogs; one owned by another activity is
     * dismissed and replaced. The change-storage button appears only for a P4PActivity inside the
     * app process and only when btn2 is not null.
     */
    public static void showStorageUnavailableFailoverDialog( final Activity activity,
                                                             final String msg,
                                                             final String btn1,
                                                             final String btn2 )
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (getLastFailoverDialog() != null && getLastFailoverDialog().isShowing())
                    {
                        // The owner activity set on each dialog below is what this comparison
                        // relies on.
                        if (getLastFailoverDialog().getOwnerActivity() == activity) return;

                        getLastFailoverDialog().dismiss();
                    }

                }
                catch (Throwable ignore)
                {
                }

                final AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setCancelable(false);
                b.setMessage(msg);
                b.setPositiveButton(btn1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        activity.finish();
                    }
                });
                if (btn2 != null && activity instanceof P4PActivity && GlobalAppMonitor.isInAppProcess(activity))
                {
                    b.setNeutralButton(btn2, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            P4PStorageManager.get().showStandardStorageOptionsDialog(activity);
                        }
                    });
                }
                b.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss( DialogInterface dialog )
                    {
                        // Clears the shared reference only if it still points at this dialog, so
                        // dismissing an older dialog does not forget a newer one.
                        if (dialog == getLastFailoverDialog()) setLastFailoverDialog(null);
                    }
                });
                AlertDialog d = b.create();
                d.setOwnerActivity(activity);
                d.setCanceledOnTouchOutside(false);
                d.show();
                setLastFailoverDialog(d);
            }
        });
    }

    /**
     * Free bytes are available blocks times block size, in long arithmetic: 1,000,000 blocks of
     * 4096 bytes give 4,096,000,000, above the int limit. Any failure, including a null file,
     * returns -1.
     */
    public static long getAvailFsSize( File f )
    {
        try
        {
            StatFs s = new StatFs(f.getAbsolutePath());
            final long blockSize = s.getBlockSizeLong();
            final long blocks = s.getAvailableBlocksLong();
            return blocks * blockSize;
        }
        catch (Throwable t)
        {
            return -1;
        }
    }

    /**
     * Same as getAvailFsSize but with the total block count; returns -1 on any failure.
     */
    public static long getTotalFsSize( File f )
    {
        try
        {
            StatFs s = new StatFs(f.getAbsolutePath());
            final long blockSize = s.getBlockSizeLong();
            final long blocks = s.getBlockCountLong();
            return blocks * blockSize;
        }
        catch (Throwable t)
        {
            return -1;
        }
    }
}
