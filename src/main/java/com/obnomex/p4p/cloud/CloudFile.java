/*
 * Represents one file in cloud storage: its name, last-modified date, JSON metadata, and flags for
 * deleted, downloaded and synced. The local path and URL are resolved by name through the
 * CloudManager. A download runs run() on the manager's executor: it fetches the file, marks it
 * downloaded, saves the manager's local index, then posts evCloudManagerFileReady. Download
 * failures go to CloudError. Changing metadata marks the file unsynced, and toJSONObject and
 * fromJSON carry the flags and metadata as JSON.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements Runnable {

    public static final String LAST_MODIFIED = "lastModified";

    public static final String IS_SYNC = "isSync";

    public static final String IS_DELETED = "isDeleted";

    public static final String IS_DOWNLOADED = "isDownloaded";

    public static final String METADATA = "metadata";

    public static final String NAME = "name";

    public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected CloudManager mCM;
    protected String mName;
    protected Date mLastModified;
    protected JSONObject mMetaData;
    protected boolean mDeleted;
    protected boolean mDownloaded;
    protected boolean mSync;



    /**
     * A new file always starts not downloaded and not deleted. The sync flag comes from the
     * caller.
     */
    public CloudFile(CloudManager cm, String name, Date lastModified, JSONObject metadata, boolean sync) {
        this.mCM = cm;
        this.mName = name;
        this.mLastModified = lastModified;
        this.mMetaData = metadata;
        this.mDownloaded = false;
        this.mSync = sync;

    }

    /**
     * All six keys are required, and any missing one returns null. lastModified is parsed with
     * CLOUD_FILE_DATE_FORMAT in the default time zone. A deleted flag is restored by calling
     * delete(), which also removes any local copy.
     */
    public static CloudFile fromJSON ( JSONObject json ) {

        if ( json == null )
            return null;

        try {
            SimpleDateFormat df = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
            CloudFile file = new CloudFile(CloudManager.get(), json.getString("name"), df.parse(json.getString("lastModified")), json.getJSONObject("metadata"), json.getBoolean("isSync"));
            file.setDownloaded(json.getBoolean(IS_DOWNLOADED));
            boolean deleted = json.getBoolean(IS_DELETED);
            if ( deleted )
                file.delete();
            return file;

        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The file is marked unsynced even if the key was absent.
     */
    public void clearMeta ( String key ) {
        mMetaData.remove(key);
        setSync(false);
    }

    /**
     * With no local copy, the file counts as deleted. If the copy exists but cannot be removed,
     * this returns false and mDeleted becomes false. The sync flag is left unchanged.
     */
    public boolean delete() {
        boolean del = true;
        if ( this.getFile().exists() )
            del = this.getFile().delete();

        mDeleted = del;
        if ( mDeleted )
            mDownloaded = false;
        return del;

    }

    /**
     * The downloaded flag is set only after a successful run, so calling this twice before the
     * first run finishes queues two runs.
     */
    public void downloadAsync () {
        if ( this.isDownloaded() )
            return;
        mCM.getDownloadFilesExecutor().execute(this);
    }

    /**
     * force redownload file
     */
    public void forceDownloadAsync() {
        mDownloaded = false;
        mCM.getDownloadFilesExecutor().execute(this);
    }

    public File getFile() {
        return mCM.getFileOnDisk(this.mName);
    }

    public String getFileUrl () { return mCM.getFileUrl(this.mName); }

    public Date getLastModified() {
        return mLastModified;
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public String getMeta ( String key, String defaultValue ) {
        return mMetaData.optString(key, defaultValue);
    }

    public JSONObject getMetadataObj () {
        return this.mMetaData;
    }

    public String getName() {
        return mName;
    }

    public boolean isDeleted () {
        return this.mDeleted;
    }

    public boolean isDownloaded() {
        return this.mDownloaded;
    }

    public boolean isSync () {
        return this.mSync;
    }

    public boolean needsSync() {
        return !mSync;
    }

    /**
     * Being synchronized, concurrent runs on the same instance execute one after another.
     */
    @Override
    public synchronized void run() {
        try {
            Log.e("CloudFile.run()", "downloading: "+this.getFile().getName());
            // A false result is turned into an exception so that it takes the same error path as a
            // thrown failure.
            if ( !FilesUtil.downloadFileSync(this.getFileUrl(), this.getFile(), true) )
                throw new Exception("File not downloaded");
            this.setDownloaded(true);

            // itt kéne a locális fájl index fájlba frissíteni
            mCM.saveFileIndexLocal();

            // The event is posted only after the index is saved, so listeners see the updated
            // index.
            EV.post("evCloudManagerFileReady", this);
        }
        catch ( Throwable ex ) {
            Log.e("CloudFile.run()", "error", ex);
            CloudError.downloadFileError(mCM, this, ex);
        }
    }

    public synchronized void setDownloaded ( boolean downloaded ) {
        this.mDownloaded = downloaded;
    }

    public void setLastModified(Date lastModified) {
        this.mLastModified = lastModified;
    }

    /**
     * The key is validated first, so an invalid key throws IllegalArgumentException before the
     * metadata or the sync flag changes.
     */
    public void setMeta(String key, String value) {
        verifyMetaName(key);
        try {
            this.mMetaData.put(key, value);
            setSync(false);
        }
        catch ( JSONException jEx ) {
            jEx.printStackTrace();
        }
    }

    public void setSync ( boolean sync ) {
        this.mSync = sync;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", this.mName);
            SimpleDateFormat df = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
            json.put("lastModified", df.format(new Date()));
            json.put("metadata", this.mMetaData);
            json.put(IS_SYNC, mSync);
            json.put(IS_DELETED, mDeleted);
            json.put(IS_DOWNLOADED, mDownloaded);

            return json;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            // On failure this returns an empty object rather than null.
            return new JSONObject();
        }
    }

    private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";

    /**
     * The first character must not be lowercase and no later character may be uppercase, while
     * digits and symbols pass. "Type" and "Issueid" pass, but "type" and "TyPe" fail. An empty key
     * throws StringIndexOutOfBoundsException from charAt(0).
     */
    public String verifyMetaName ( String key ) {
        if (Character.isLowerCase(key.charAt(0)))
            throw new IllegalArgumentException(BAD_META_NAME);
        for (int i = 1; i < key.length(); i++)
            if (Character.isUpperCase(key.charAt(i)))
                throw new IllegalArgumentException(BAD_META_NAME);

        return key;
    }


}
