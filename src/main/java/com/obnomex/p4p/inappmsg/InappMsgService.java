/*
 * Entry point to the in-app message system, a process-wide singleton wrapping an InappMsgLibrary.
 * init must succeed first: it builds the library over a storage file, creates the download
 * directory and sets the enabled flag. Every public operation returns early or gives an empty list
 * while disabled, and otherwise adds the UDID and company application id and delegates to the
 * library.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class InappMsgService {

    /**
     * Static, so it reflects the last successful init regardless of which instance get returns.
     */
    private static boolean mEnabled = false;
    private static InappMsgService singleton;
    private InappMsgLibrary inappMsgLib;
    private File mDownloadedContentDir;

    /**
     * Client carrying the in-app message HTTP credentials, used by ConfirmMessageTask for its
     * POST.
     */
    static OkHttpClient createHttpClient() {
        return HttpHelper.getAuthorizedHttpClient(P4PConsts.get.INAPP_MSG_HTTP_USER, P4PConsts.get.INAPP_MSG_HTTP_PASS);
    }

    public void confirmMessage(InappMsgListener listener, InappMessage msg) {
        confirmMessage(listener, msg, false);
    }

    public void confirmMessage(InappMsgListener listener, InappMessage msg, boolean corruptedHtml) {
        if (!mEnabled)
            return;
        String udid = Settings.get().getUDID();
        String applicationId = C.get.getCompanyAppId();
        inappMsgLib.confirmMessage(listener, applicationId, udid, msg, corruptedHtml);
    }

    private InappMsgService() {
    }

    /**
     * Before init this creates an instance with no library and no download directory; the enabled
     * checks keep the library from being used then.
     */
    public static InappMsgService get() {
        if (singleton == null)
            singleton = new InappMsgService();
        return singleton;
    }

    /**
     * Both URIs must be non-empty, or nothing changes and false is returned. The storage file name
     * is the MD5 of the UDID plus ".iamsg" under the base storage directory, and whether it
     * already exists is passed to the library. The singleton is replaced, and mEnabled is set
     * before syncConfirmedMessages, which would otherwise return at once.
     */
    public static boolean init(String inappMsgServiceUri, String inappMsgStorageUri, int initialDelaySeconds) {
        if (!TextUtils.isEmpty(inappMsgServiceUri) && !TextUtils.isEmpty(inappMsgStorageUri)) {
            String micro = Settings.calculateMD5(Settings.get().getUDID() + ".iamsg");
            File binStorage = new File(App.get().getBaseStorageDir(), micro);
            InappMsgLibrary lib = new InappMsgLibrary(binStorage.getAbsolutePath(), C.get.SS_SETTINGS_SK(Settings.get().getUDID()),
                    inappMsgServiceUri, inappMsgStorageUri, binStorage.exists(), initialDelaySeconds);
            singleton = new InappMsgService();
            singleton.inappMsgLib = lib;
            singleton.mDownloadedContentDir = new File(App.get().getBaseStorageDir(), ".inappmsgs");
            if (!singleton.mDownloadedContentDir.isDirectory()) {
                singleton.mDownloadedContentDir.mkdirs();
            }
            mEnabled = true;
            singleton.syncConfirmedMessages(null);
            return true;
        } else
            return false;

    }

    public static boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Syncs confirmed messages before reading the list.
     */
    public List<InappMessage> getAllMessages() {
        if (!mEnabled)
            return new ArrayList<InappMessage>(1);
        syncConfirmedMessages(null);
        List<InappMessage> r = inappMsgLib.getAllMessages();
        return r;
    }

    /**
     * Null until init succeeds.
     */
    public File getDownloadedMsgContentDir() {
        return mDownloadedContentDir;
    }

    public List<InappMessage> getPendingMessages() {
        if (!mEnabled)
            return new ArrayList<InappMessage>(1);
        return inappMsgLib.getPendingMessages();
    }

    public void loadNewMessage(InappMsgListener listener, boolean useNotify) {
        if (!mEnabled)
            return;
        String UDID = Settings.get().getUDID();
        String applicationId = C.get.getCompanyAppId();
        inappMsgLib.loadNewMessage(listener, applicationId, UDID, useNotify);
    }

    /**
     * Loads with no listener and notifications turned on.
     */
    public void loadPendingMessagesAtStartup() {
        if (!mEnabled)
            return;
        loadNewMessage(null, true);
    }

    public void syncConfirmedMessages(InappMsgListener listener) {
        if (!mEnabled)
            return;
        String UDID = Settings.get().getUDID();
        String applicationId = C.get.getCompanyAppId();
        inappMsgLib.syncConfirmedMessages(listener, applicationId, UDID);
    }

}
