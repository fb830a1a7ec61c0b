/*
 * Base for an external subscription that grants document access: subclasses supply the remote
 * check, expiry date, user id and their own serialized data, while this class keeps the check
 * timestamps, retries, storage and a shared registry. An instance that loads stored state or
 * passes check() is put into the static smAbosById by id and added as temporary doc access on the
 * AboModel; remove() undoes both and clears its stored record. Each record sits in an AboModel
 * binary slot as the valid-check time, the failed-check time (0 meaning none) and then the
 * subclass data, written by save() and read back by load() in that order. isValid() and
 * needsCheck() decide from those two timestamps whether the abo still counts and whether check()
 * must run again.
 */
package com.obnomex.p4p.model;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter{
    public static final String TAG = "ExtAbo";

    private int mId;
    /**
     * Time of the last VALID check result; null until one succeeds, and stored as 0 while null.
     */
    private Date mValidCheckDate;
    /**
     * Set by the first failed or overdue check after a valid one and cleared by the next VALID
     * result; it starts the grace window that isValid() measures.
     */
    private Date mFailedCheckDate;

    protected String mLastCheckErrorMessage;

    /**
     * When true, the constructor neither loads nor registers, automatic logouts are not tracked,
     * and trackLogin() passes true to the login event once before resetting it.
     */
    protected boolean mTrackNewManualLoginEvent;

    protected abstract boolean deserialize(DataInput di);

    public String getAboDescription() { return null; }
    public List<String> getAboMultipleDescriptions() {return null;}

    /**
     * Default 24 hours in milliseconds; past this age a valid check no longer counts on its own
     * and needsCheck() returns true.
     */
    public long getCheckIntervalMillis() {
        return 1000l*60*60*24;
    }

    protected abstract Date getExpireDate();

    protected abstract String getExternalAboUid();

    /**
     * With the 5000 ms interval below, check() makes at most 3 attempts and sleeps after each
     * failed one, so a check that keeps failing blocks the calling thread for about 15 seconds.
     */
    public int getFailedToCheckMaxRetryCount() {
        return 3;
    }

    public int getFailedToCheckRetryIntervalMillis() {
        return 5000;
    }

    public String getLastCheckErrorMsg() {
        return mLastCheckErrorMessage;
    }

    /**
     * Seven days: how long isValid() keeps accepting an abo after its first recorded failed or
     * overdue check.
     */
    public long getMaxFailedCheckIntervalMillis() {
        return 1000l*60*60*24*7;
    }

    /**
     * Moves the id into its own range of the AboModel binary store, e.g. id 3 is kept in slot
     * 10003.
     */
    private int getAboSaveSlotId() {
        return mId+10000;
    }

    public enum EXT_ABO_STATUS
    {
        VALID,
        INVALID,
        FAILED_TO_CHECK
    }

    /**
     * Copies the registry under its lock so callers can iterate without holding it; entries come
     * in ascending id order because SparseArray keeps its keys sorted.
     */
    public static List<ExternalAbo> getAllAbos() {
        ArrayList<ExternalAbo> aboList = new ArrayList<ExternalAbo>();

        synchronized (smAbosById) {
            for (int i=0; i<smAbosById.size(); i++) {
                aboList.add(smAbosById.get(smAbosById.keyAt(i)));
            }
        }

        return aboList;
    }

    /**
     * Returns the valid abo with the lowest id, or null; isValid() may call save() while the
     * registry lock is held.
     */
    public static ExternalAbo getFirstValidAbo() {
        ArrayList<ExternalAbo> aboList = new ArrayList<ExternalAbo>();

        synchronized (smAbosById) {
            for (int i=0; i<smAbosById.size(); i++) {
                ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
                if(abo.isValid())
                {
                    return abo;
                }
            }
        }
        return null;
    }

    public static List<ExternalAbo> getValidAbos() {
        ArrayList<ExternalAbo> aboList = new ArrayList<ExternalAbo>();

        synchronized (smAbosById) {
            for (int i=0; i<smAbosById.size(); i++) {
                ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
                if (abo.isValid()) aboList.add(abo);
            }
        }

        return aboList;
    }

    /**
     * Example with the defaults: valid check at T, asked at T+25h, no failure stamp, so the stamp
     * is set to now and true is returned; asked again eight days later, that stamp is over 7 days
     * old and the result is false.
     */
    public boolean isValid()
    {
        if ((mValidCheckDate != null))
        {
            // A zero or negative difference does not count as recent and goes to the grace branch.
            long diff = currTime().getTime() - mValidCheckDate.getTime();
            if ((diff > 0)&&(diff < getCheckIntervalMillis()))
            {
                // Last check was valid and it was not too long ago
                return true;
            }
            else
            {
                // Last check was valid, but too long ago.
                // Accept the abo as valid - but only if there was no failed check after the last valid check.
                // (In this case: trust the abo status and set the failed check timestamp.)
                if ((mFailedCheckDate == null))
                {
                    // Starts the grace window now and stores it, so the 7-day limit also holds
                    // after a restart.
                    mFailedCheckDate = currTime();
                    save();
                    return true;
                }
                else
                {
                    // Check if the last failed check was too long ago to be reliable...
                    long diff2=currTime().getTime()-mFailedCheckDate.getTime();
                    if ((diff2>0)&&(diff2<getMaxFailedCheckIntervalMillis()))
                    {
                        return true;
                    }
                    else return false;
                }
            }
        }
        return false;
    }

    /**
     * Registry of live abos by id; every read or change of it in this class synchronizes on the
     * array.
     */
    public static final SparseArray<ExternalAbo> smAbosById = new SparseArray<ExternalAbo>();

    /**
     * Gives the model temporary doc access for each currently valid abo; returns false and adds
     * nothing when none is valid.
     */
    public static boolean addValidAbos(AboModel aboModel) {

        List<ExternalAbo> validAbos = getValidAbos();
        if (validAbos.isEmpty()) return false;
        for (ExternalAbo extAbo : validAbos) {
            aboModel.addTmpDocAccess(extAbo);
        }
        return true;
    }

    /**
     * Posts device, app and subscription status for the given place ids to the external abo server
     * URL from the main JSON; returns whether the response status is OK, and false when anything
     * throws.
     */
    public static boolean reportAboStatusToP4P(int[] pdfPlaceIds, String appId, boolean aboStatus) {
        try {

            String udid = Settings.get().getUDID();
            String appName=Settings.get().getAppId();
            String appVersion= C.get.APP_VERSION;
            String osVersion = (App.get().AMAZON_KINDLE()?"Amazon":"Android")+"-"+C.get.getAndroidOsVersion();
            if (osVersion.length()>16) osVersion = osVersion.substring(0, 16); // Limit OS version

            String screenProps = ";"+C.get.getScreenProps();
            // Fits the device field into 32 characters. E.g. screen props of 11 characters give a
            // 12-character suffix and 20 characters for the model; a 7-character model makes 19,
            // leaving 13, so a 6-character manufacturer is prepended whole for 26 in total.
            int maxDevNameLen = 32 - screenProps.length();
            String device;
            if (Build.MODEL.length()<maxDevNameLen) {
                device = Build.MODEL + screenProps;
                int freeSpace = 32-(device.length());
                if (freeSpace > Build.MANUFACTURER.length()) {
                    device = Build.MANUFACTURER+";"+device;
                } else if (freeSpace > 3) {
                    // Cuts the manufacturer so manufacturer, ';' and device make exactly 32
                    // characters, e.g. a 19-character device keeps 12 manufacturer characters;
                    // with 3 or fewer free characters no manufacturer is added.
                    device = Build.MANUFACTURER.substring(0,31-device.length())+";"+device;
                }
            } else {
                // A model that does not fit is cut so model plus screen props make exactly 32
                // characters.
                device = Build.MODEL.substring(0,maxDevNameLen) + screenProps;
            }

            String lang = Locale.getDefault().toString();
            String country = Settings.get().getCountryCode();
            String appType = C.get.getCompanyAppId();
            HashMap<String,String> reportValues = new HashMap<String,String>();
            reportValues.put("udid", udid);
            reportValues.put("country", country);
            reportValues.put("language", lang);
            reportValues.put("device", device);
            reportValues.put("os", osVersion);
            reportValues.put("app", appVersion);
            reportValues.put("application_id", appType);
            reportValues.put("sys", C.get.getOsName());
            if (appName!=null) reportValues.put("appid", appName);
            JSONArray ja = new JSONArray();
            for (int i=0; i<pdfPlaceIds.length; i++) {
                ja.put(pdfPlaceIds[i]);
            }

            // All place ids travel as one JSON array string, e.g. [12,34].
            reportValues.put("pdf_place_id", ja.toString());
            // The abo type is limited to its first 12 characters.
            if (appId!=null) reportValues.put("abotype", appId.length()>12 ? (appId.substring(0,12)) :appId);
            reportValues.put("status", aboStatus ? "1" : "0");
            final String reportUrl = App.get().getState().getMainJSON().getExternalAboServerUrl();
            return HttpHelper.RequestPost(reportUrl, reportValues).commStatusOk();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Negative ids are rejected with IllegalArgumentException.
     */
    public ExternalAbo(int id, boolean trackNewManualLogin)
    {
        super();
        mValidCheckDate=null;
        mFailedCheckDate=null;

        mId=0;
        mLastCheckErrorMessage=null;

        if (id<0) throw new IllegalArgumentException("supplied id must be >= 0!");
        mId=id;
        mTrackNewManualLoginEvent=trackNewManualLogin;

        // On a successful load this instance takes the registry slot for its id, replacing any
        // other instance there and moving the temporary doc access to itself. load() runs the
        // subclass deserialize() before the subclass constructor body and field initializers.
        if ((!mTrackNewManualLoginEvent)&&(load()))
        {
            synchronized (smAbosById) {
                final ExternalAbo registeredAbo = smAbosById.get(mId);
                if (registeredAbo == null) {
                    smAbosById.put(mId, this);
                    final AboModel model = App.get().abo();
                    model.addTmpDocAccess(this);
                } else if (registeredAbo != this) {
                    smAbosById.remove(mId);
                    smAbosById.put(mId, this);
                    App.get().abo().removeTmpDocAccess(registeredAbo);
                    final AboModel model = App.get().abo();
                    model.addTmpDocAccess(this);
                }
            }
        }
    }


    protected abstract ExternalAbo.EXT_ABO_STATUS performCheck();

    protected Date currTime()
    {
        return Settings.get().getTime();
    }

    public ExternalAbo.EXT_ABO_STATUS check()
    {
        // The message is reset before the first attempt so a stale error from an earlier check is
        // not reported.
        mLastCheckErrorMessage=null;
        ExternalAbo.EXT_ABO_STATUS result=ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        int nRetry=0;
        while (nRetry<getFailedToCheckMaxRetryCount())
        {
            result=performCheck();
            // Stops at the first definite VALID or INVALID answer.
            if (result!=ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) break;
            try
            {
                // Also sleeps after the last failed attempt; an interrupt only cuts that wait
                // short.
                Thread.sleep(getFailedToCheckRetryIntervalMillis());
            }
            catch (Throwable e)
            {
                // We'll get there if we get interrupted while sleeping, but we can safely ignore that
            }
            nRetry++;
            Log.e(TAG, "check retry " + Integer.toString(nRetry));

        }

        switch (result)
        {
            case VALID:

                mValidCheckDate=currTime();
                // Clearing the failure stamp ends any grace window, so isValid() again measures
                // from this check.
                mFailedCheckDate=null;

                synchronized (smAbosById) {
                    // (Re)register this abo
                    final ExternalAbo registeredAbo = smAbosById.get(mId);
                    if (registeredAbo == null) {
                        smAbosById.put(mId, this);
                    } else if (registeredAbo != this) {
                        smAbosById.remove(mId);
                        smAbosById.put(mId, this);
                        App.get().abo().removeTmpDocAccess(registeredAbo);
                    }
                    // Called even when this instance was already registered.
                    App.get().abo().addTmpDocAccess(this);
                }

                // Save check result
                save();
                App.get().fireDocAccessUpdated();
                trackLogin();
                break;

            case INVALID:

                // Drops the registry entry, its doc access and the stored record; an INVALID
                // result is never saved.
                remove();
                App.get().fireDocAccessUpdated();
                trackAutomaticLogout();
                break;

            case FAILED_TO_CHECK:

                // Only the first failure after a valid check is stamped, so repeated failures do
                // not extend the 7-day grace window; without an earlier valid check nothing is
                // stored.
                if ((mValidCheckDate!=null)&&(mFailedCheckDate==null))
                {
                    mFailedCheckDate=currTime();
                    save();
                }
                break;
        }

        return result;
    }

    /**
     * Reads the layout written by save(). Returns false when the slot is empty or anything throws;
     * timestamps already read before a failure stay set.
     */
    public final synchronized boolean load()
    {
        boolean result=false;
        try
        {
            final int aboId = getAboSaveSlotId();
            final AboModel model = App.get().abo();
            byte[] bin = model.getBin(aboId);
            if (bin!=null)
            {
                DataInputStream di;
                di=new DataInputStream(new ByteArrayInputStream(bin));

                long t=di.readLong();
                if (t==0)
                {
                    mValidCheckDate=null;
                }
                else
                {
                    mValidCheckDate=new Date(t);
                }
                t=di.readLong();
                if (t==0)
                {
                    mFailedCheckDate=null;
                }
                else
                {
                    mFailedCheckDate=new Date(t);
                }
                deserialize(di);
                result=true;
            }
        }
        catch (Throwable e)
        {
            result=false;
        }
        return result;
    }

    /**
     * A user logout removes the abo like an INVALID result but is tracked as manual.
     */
    public void logout() {
        remove();
        App.get().fireDocAccessUpdated();
        trackManualLogout();
    }

    /**
     * True whenever there is no valid check or a failure stamp exists; otherwise true once the
     * last valid check is older than the interval or lies in the future. E.g. a valid check 2
     * hours ago with the 24-hour default gives false.
     */
    public boolean needsCheck()
    {
        boolean result=true;
        if ((mValidCheckDate!=null)&&(mFailedCheckDate==null))
        {
            long diff = currTime().getTime() - mValidCheckDate.getTime();
            result =(diff<0)||(diff>getCheckIntervalMillis());
        }
        return result;
    }

    public void remove()
    {
        synchronized (smAbosById) {
            // Removes whatever instance is registered under this id, which may be a different
            // object from this one.
            final ExternalAbo registeredAbo = smAbosById.get(mId);
            smAbosById.remove(mId);
            if (registeredAbo != null) {
                App.get().abo().removeTmpDocAccess(registeredAbo);
            }

            // Remove from storage
            final AboModel model = App.get().abo();
            // Clears this id's stored record and saves the model at once.
            if (model != null) {
                model.unsetBin(getAboSaveSlotId());
                model.save();
            }
        }
    }

    /**
     * Writes both timestamps as longs, 0 for null, then the subclass data; the result is the
     * model's save result, or false if anything throws.
     */
    public final synchronized boolean save()
    {
        boolean result = false;
        try {
            AboModel model = App.get().abo();
            int aboId = getAboSaveSlotId();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream(bos);

            dout.writeLong(mValidCheckDate == null ? 0 : mValidCheckDate.getTime());
            dout.writeLong(mFailedCheckDate == null ? 0 : mFailedCheckDate.getTime());

            serialize(dout);

            model.setBin(aboId, bos.toByteArray());

            result = model.save();
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    protected abstract boolean serialize(DataOutput ho);

    protected void trackAutomaticLogout() {
        // Skipped for a new manual login instance.
        if (!mTrackNewManualLoginEvent) {
            App.get().p4pTracking().trackExternalAboLogout(false);
        }
    }

    protected void trackLogin() {
        // Collects the group ids whose latest document this abo grants access to.
        JSONArray docs = new JSONArray();

        try {
            for (PdfGroup g : App.get().getState().getPdfPlaces().getGroups()) {
                if (hasDocAccess(g.getLatestDoc())) {
                    docs.put(g.getGroupId());
                }
            }
        } catch (Throwable t) {
        }

        // Any error while collecting groups is ignored, so the login event is still sent with the
        // ids gathered so far.
        Date expire = getExpireDate();

        String username = getExternalAboUid();
        App.get().p4pTracking().trackExternalAboLogin(mTrackNewManualLoginEvent, docs, expire, username);

        // Later logins of this instance pass false as the first argument.
        mTrackNewManualLoginEvent = false;
    }

    protected void trackManualLogout() {
        App.get().p4pTracking().trackExternalAboLogout(true);
    }
}
