/*
 * Builds, off the main thread, an HTML snippet of free space per available file storage, one row
 * per storage ending in <br/>, and posts it as EV_STORAGE_CALCULATIONS_DONE. The activity is held
 * weakly, only to read string templates; if it is gone, finishing or destroyed, or if a step
 * throws, the posted summary is an empty string.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.TextUtils;

import java.lang.ref.WeakReference;

public class LeftStorageCalculationAsyncTask extends AsyncTask<Void, Void, Void> {


    public static final String EV_STORAGE_CALCULATIONS_DONE = "evStorageCalculationsDone";
    private final WeakReference<Activity> mActivity;
    private static final String TAG = "LeftStorageCalculation";

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    String storageSummary;

    public LeftStorageCalculationAsyncTask(final Activity activity) {
        mActivity = new WeakReference<>(activity);

    }

    @Override
    protected Void doInBackground(final Void... voids) {

        try {
            // free spaces
            storageSummary = "";

            final Activity activity = mActivity.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                final String templateInternal = activity.getResources().getString(R.string.feedbackMailBodyFreeInternalSpaceTemplate);
                final String templateExternal = activity.getResources().getString(R.string.feedbackMailBodyFreeExternalSpaceTemplate);
                final String displayedInternalSDCardName = activity.getResources().getString(R.string.p4pstorageInternalSdcardName);

                P4PStorageManager.Storage[] stores = P4PStorageManager.get().getAvailableFileStorages(false);
                if (stores == null) return null;

                StringBuilder storageRows = new StringBuilder();

                for (int i = 0; i < stores.length; i++) {

                    final P4PStorageManager.Storage storage = stores[i];

                    final String displayName = storage.getDisplayedName();
                    final String avail = TextUtils.formatSizeToMB(stores[i].getAvailSize());

                    // The internal template is used when a storage's display name equals the
                    // internal SD card name, ignoring case; every other storage uses the external
                    // template.
                    final String formatted = displayedInternalSDCardName.equalsIgnoreCase(displayName)
                            ? String.format(templateInternal, avail)
                            : String.format(templateExternal, avail);
                    storageRows.append(formatted);
                    storageRows.append("<br/>");

                }

                storageSummary = storageRows.toString();
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        // Fires whether or not any rows were built, so listeners also receive an empty summary.
        EV.post(EV_STORAGE_CALCULATIONS_DONE, storageSummary);
    }

}
