/*
 * Keeps one owner's key/values and file index in memory, stores them as JSON files in a per-owner
 * directory, and synchronizes them with the server on one background thread. putKV and putFile
 * save locally and schedule a delayed sync; scheduleSync lets at most one run wait at a time. A
 * sync first pushes changed values, then file deletions and uploads, then takes over the server's
 * values and file index. Entries still needing sync win over server data, and synced entries the
 * server no longer lists are dropped. The instance lock guards both maps, while network calls run
 * outside it.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's cloud storage: string key/values and small files with metadata, kept on the device
 * and synchronized with the server (values and file index both ways, file contents downloaded on
 * demand). One instance per owner (the signed-in user, else the device), created by init.
 * Posts "evCloudManagerInitialized" (the manager) and after every synchronization
 * "evCloudManagerSync" (a CloudSync).
 */
public class CloudManager
{
    public static final String TAG = "CloudManager";

    /**
     * Server paths; each is appended to C.get.getBaseUrl().
     */
    public static final String PATH_VALUES = "/cloud/values";
    public static final String PATH_FILES = "/cloud/files";
    public static final String PATH_FILE = "/cloud/file";
    public static final String PATH_FILE_PUT = "/cloud/file/put";
    public static final String PATH_FILE_DELETE = "/cloud/file/delete";

    /**
     * Both JSON files live in mDir; each holds an array of the entries' toJSONObject output.
     */
    private static final String VALUES_FILE = "values.json";
    private static final String FILE_INDEX_FILE = "files.json";
    /**
     * Used to parse the server's lastModified; an unparseable date becomes the current time.
     */
    private static final String INDEX_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Changes are sent this long after the last one, so several changes go in one request.
     */
    private static final long SYNC_DELAY_MS = 1000;

    /**
     * Replaced only inside the synchronized init.
     */
    private static CloudManager sInstance;
    private static CloudManagerFactory sFactory = new CloudManagerFactory();

    /**
     * Kept as the application context when one exists; init compares it by identity.
     */
    protected final Context mCtx;
    protected final String mOwnerId;
    /**
     * files/cloud/<MD5 of owner id>, so each owner gets its own directory.
     */
    protected final File mDir;
    protected final File mFilesDir;
    /**
     * Insertion order is kept, which is the order entries are saved and sent. Deleted entries stay
     * here until the server confirms them.
     */
    protected final LinkedHashMap<String, CloudKV> mValues = new LinkedHashMap<String, CloudKV>();
    protected final LinkedHashMap<String, CloudFile> mFiles = new LinkedHashMap<String, CloudFile>();
    /**
     * A single thread, so two syncs never run at the same time.
     */
    protected final ScheduledExecutorService mSyncExecutor = Executors.newSingleThreadScheduledExecutor();
    protected final ExecutorService mDownloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this instance's lock.
     */
    private boolean mSyncScheduled = false;

    protected CloudManager(Context ctx, String ownerId)
    {
        mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mOwnerId = ownerId;
        // mkdirs below creates the cloud, owner and files directories in one call.
        mDir = new File(new File(mCtx.getFilesDir(), "cloud"), Settings.calculateMD5(ownerId));
        mFilesDir = new File(mDir, "files");
        mFilesDir.mkdirs();
    }

    public static void setFactory(CloudManagerFactory factory)
    {
        sFactory = factory;
    }

    /**
     * Opens the cloud of an owner (the signed-in user's id, else the device id) and starts a
     * synchronization. Calling it again for the same owner (in the same application) keeps the
     * current instance.
     */
    public static synchronized void init(Context ctx, String ownerId)
    {
        // Same owner and same application context keep the current instance, so nothing is
        // reloaded and no sync starts.
        if (sInstance != null && sInstance.mOwnerId.equals(ownerId) && sInstance.mCtx == ctx.getApplicationContext())
            return;
        // Local state is loaded before the instance is published, so listeners of the init event
        // already see the stored values.
        CloudManager cm = sFactory.createCloudManager(ctx, ownerId);
        cm.loadLocal();
        // The old manager's executors stop accepting new work once the new instance takes over.
        if (sInstance != null)
        {
            sInstance.mSyncExecutor.shutdown();
            sInstance.mDownloadExecutor.shutdown();
        }
        sInstance = cm;
        EV.post("evCloudManagerInitialized", cm);
        // The first sync is scheduled with no delay.
        cm.syncSaveAndUpdate();
    }

    /**
     * Null before init.
     */
    public static CloudManager get()
    {
        return sInstance;
    }

    public static boolean isInitialized()
    {
        return sInstance != null;
    }

    public String getOwnerId()
    {
        return mOwnerId;
    }

    // ---- values

    /**
     * All values, including deleted ones not yet synchronized.
     */
    public synchronized List<CloudKV> getValues()
    {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<CloudKV>(mValues.values());
    }

    /**
     * @return the value (possibly marked deleted), null when there is none
     */
    public synchronized CloudKV getValue(String key)
    {
        return mValues.get(key);
    }

    public void putKV(CloudKV kv)
    {
        synchronized (this)
        {
            // The back-reference is set before the entry goes in the map. An entry with the same
            // key is replaced.
            kv.mCM = this;
            mValues.put(kv.key(), kv);
        }
        // Called after the lock is released; changed() saves and schedules on its own.
        changed();
    }

    /**
     * Sets a value; a deleted one is brought back.
     */
    public void putKV(String key, String val)
    {
        synchronized (this)
        {
            CloudKV kv = mValues.get(key);
            // Only a live value is updated in place. A missing or deleted one is replaced by a new
            // CloudKV, which brings a deleted key back.
            if (kv != null && !kv.isDeleted())
            {
                // An unchanged value returns early with no save and no sync. For example,
                // putKV("a","1") twice sends only once.
                if (val.equals(kv.val()))
                    return;
                kv.set(val);
            }
            else
                mValues.put(key, new CloudKV(this, key, val));
        }
        changed();
    }

    // ---- files

    /**
     * All files of the index, including deleted ones not yet removed on the server.
     */
    public synchronized List<CloudFile> getFiles()
    {
        return new ArrayList<CloudFile>(mFiles.values());
    }

    public synchronized CloudFile getFileByName(String name)
    {
        return mFiles.get(name);
    }

    /**
     * Adds a file (its content must be at getFileOnDisk(name)) for upload.
     */
    public void putFile(CloudFile file)
    {
        synchronized (this)
        {
            // The content file is not checked here; syncFiles skips the upload while it is
            // missing.
            file.mCM = this;
            mFiles.put(file.getName(), file);
        }
        changed();
    }

    public File getFileOnDisk(String name)
    {
        return new File(mFilesDir, name);
    }

    /**
     * Download url of a file's content.
     */
    public String getFileUrl(String name)
    {
        // Gives base + /cloud/file?owner=…&name=…, with both parameters encoded by the Uri
        // builder.
        return Uri.parse(C.get.getBaseUrl() + PATH_FILE).buildUpon()
                .appendQueryParameter("owner", mOwnerId)
                .appendQueryParameter("name", name)
                .build().toString();
    }

    public Executor getDownloadFilesExecutor()
    {
        return mDownloadExecutor;
    }

    // ---- local state

    private static void writeText(File f, String text) throws IOException
    {
        // Writes to a .tmp sibling and renames it over the target, so an interrupted write leaves
        // the old file in place. A failed rename throws, and the save methods log it.
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        OutputStream os = new FileOutputStream(tmp);
        try
        {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            os.close();
        }
        if (!tmp.renameTo(f))
            throw new IOException("can't replace " + f);
    }

    /**
     * Each file is read in its own try, so an unreadable values file still lets the file index
     * load. Entries for which fromJSON returns null are skipped.
     */
    protected synchronized void loadLocal()
    {
        try
        {
            File vf = new File(mDir, VALUES_FILE);
            if (vf.exists())
            {
                JSONArray arr = new JSONArray(TextUtils.loadTextFile(vf));
                for (int i = 0; i < arr.length(); i++)
                {
                    CloudKV kv = CloudKV.fromJSON(arr.getJSONObject(i));
                    if (kv != null)
                    {
                        kv.mCM = this;
                        mValues.put(kv.key(), kv);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "local values not readable", t);
        }
        try
        {
            File ff = new File(mDir, FILE_INDEX_FILE);
            if (ff.exists())
            {
                JSONArray arr = new JSONArray(TextUtils.loadTextFile(ff));
                for (int i = 0; i < arr.length(); i++)
                {
                    CloudFile f = CloudFile.fromJSON(arr.getJSONObject(i));
                    if (f != null)
                    {
                        f.mCM = this;
                        mFiles.put(f.getName(), f);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "local file index not readable", t);
        }
    }

    /**
     * Deleted entries are written too, so a deletion survives a restart until it is synced.
     */
    protected synchronized void saveValuesLocal()
    {
        try
        {
            JSONArray arr = new JSONArray();
            for (CloudKV kv : mValues.values())
                arr.put(kv.toJSONObject());
            writeText(new File(mDir, VALUES_FILE), arr.toString());
        }
        catch (Throwable t)
        {
            Log.w(TAG, "saving values failed", t);
        }
    }

    public synchronized void saveFileIndexLocal()
    {
        try
        {
            JSONArray arr = new JSONArray();
            for (CloudFile f : mFiles.values())
                arr.put(f.toJSONObject());
            writeText(new File(mDir, FILE_INDEX_FILE), arr.toString());
        }
        catch (Throwable t)
        {
            Log.w(TAG, "saving file index failed", t);
        }
    }

    // ---- synchronization

    /**
     * Stores the local state and synchronizes a moment later.
     */
    void changed()
    {
        // Both stores are written before the sync is queued, so a change is on disk even if the
        // sync never runs.
        saveValuesLocal();
        saveFileIndexLocal();
        scheduleSync(SYNC_DELAY_MS);
    }

    /**
     * Stores the local state and synchronizes with the server in the background now.
     */
    public void syncSaveAndUpdate()
    {
        saveValuesLocal();
        saveFileIndexLocal();
        scheduleSync(0);
    }

    private synchronized void scheduleSync(long delayMs)
    {
        // A pending run is not pushed back. Changes at 0 ms and 500 ms both go out in the run
        // scheduled for 1000 ms, and a later call with delay 0 does not bring that run forward.
        if (mSyncScheduled)
            return;
        mSyncScheduled = true;
        mSyncExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (CloudManager.this)
                {
                    // Cleared before sync() starts, so a change made during the sync schedules
                    // another run.
                    mSyncScheduled = false;
                }
                try
                {
                    sync();
                }
                catch (Throwable t)
                {
                    // The failure is only logged; the next change or init schedules a new run.
                    Log.w(TAG, "sync failed", t);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private P4PHttp http()
    {
        return App.get().p4pHttp();
    }

    protected void sync()
    {
        // Values go before files. Both stores are then saved, and the event carries which of them
        // the server changed.
        boolean valuesChanged = syncValues();
        boolean indexChanged = syncFiles();
        saveValuesLocal();
        saveFileIndexLocal();
        EV.post("evCloudManagerSync", new CloudSync(valuesChanged, indexChanged));
    }

    /**
     * Sends the changed values and takes over the server's set.
     *
     * @return true when the local values changed
     */
    protected boolean syncValues()
    {
        // The sent value and deleted flag of each entry are recorded so that later edits can be
        // told apart from the values that were confirmed.
        JSONArray changes = new JSONArray();
        Map<CloudKV, String> sentVals = new HashMap<CloudKV, String>();
        Map<CloudKV, Boolean> sentDeleted = new HashMap<CloudKV, Boolean>();
        try
        {
            synchronized (this)
            {
                for (CloudKV kv : mValues.values())
                {
                    if (!kv.needsSync())
                        continue;
                    JSONObject c = new JSONObject();
                    c.put("key", kv.key());
                    c.put("val", kv.val());
                    c.put("deleted", kv.isDeleted());
                    changes.put(c);
                    sentVals.put(kv, kv.val());
                    sentDeleted.put(kv, kv.isDeleted());
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("owner", mOwnerId);
            params.put("changes", changes.toString());
            // The request runs outside the lock, so putKV is not blocked by the network.
            P4PHttp.Response resp = http().POST(C.get.getBaseUrl() + PATH_VALUES).postParams(params).execSync();
            // On any failure the entries keep needing sync and are sent again next time.
            if (resp == null || !resp.success() || resp.code() != 200)
                return false;
            JSONObject answer = new JSONObject(resp.getContentStr());
            if (!"ok".equalsIgnoreCase(answer.optString("status")))
                return false;
            // The server answers with its full value set, not only the changed keys.
            JSONArray vals = answer.getJSONArray("values");
            Map<String, String> server = new LinkedHashMap<String, String>();
            for (int i = 0; i < vals.length(); i++)
            {
                JSONObject v = vals.getJSONObject(i);
                server.put(v.getString("key"), v.getString("val"));
            }

            boolean changed = false;
            synchronized (this)
            {
                // what was sent and not changed since is in sync now
                for (Map.Entry<CloudKV, String> e : sentVals.entrySet())
                {
                    CloudKV kv = e.getKey();
                    // Skipped when the map now holds a different object for the key, for example
                    // after putKV(kv) replaced it.
                    if (mValues.get(kv.key()) != kv)
                        continue;
                    // If the value or the deleted flag changed after sending, the entry keeps
                    // needing sync.
                    boolean same = (kv.val() == null ? e.getValue() == null : kv.val().equals(e.getValue()))
                            && kv.isDeleted() == sentDeleted.get(kv);
                    if (!same)
                        continue;
                    // A confirmed deletion drops the entry entirely.
                    if (kv.isDeleted())
                        mValues.remove(kv.key());
                    else
                        kv.setSync(true);
                }
                // A server value is taken over for an unknown key, or when the local entry is
                // synced and differs. An unsynced local edit wins: local a=1 unsynced against
                // server a=2 keeps 1 and sends it next time.
                for (Map.Entry<String, String> e : server.entrySet())
                {
                    CloudKV local = mValues.get(e.getKey());
                    if (local == null)
                    {
                        mValues.put(e.getKey(), new CloudKV(this, e.getKey(), e.getValue(), true));
                        changed = true;
                    }
                    else if (!local.needsSync() && !e.getValue().equals(local.val()))
                    {
                        mValues.put(e.getKey(), new CloudKV(this, e.getKey(), e.getValue(), true));
                        changed = true;
                    }
                }
                // Synced entries the server no longer lists were deleted elsewhere and are
                // dropped.
                for (Iterator<Map.Entry<String, CloudKV>> it = mValues.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry<String, CloudKV> e = it.next();
                    if (!e.getValue().needsSync() && !server.containsKey(e.getKey()))
                    {
                        it.remove();
                        changed = true;
                    }
                }
            }
            // True only for server-driven changes; marking entries as synced does not count.
            return changed;
        }
        catch (Throwable t)
        {
            Log.w(TAG, "value sync failed", t);
            return false;
        }
    }

    /**
     * Uploads new files, removes deleted ones on the server and takes over the server's index;
     * files not on the device yet are downloaded.
     *
     * @return true when the local index changed
     */
    protected boolean syncFiles()
    {
        boolean changed = false;
        try
        {
            // getFiles returns a copy, so the uploads and deletions below run outside the lock.
            for (CloudFile f : getFiles())
            {
                if (f.isDeleted())
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("owner", mOwnerId);
                    params.put("name", f.getName());
                    P4PHttp.Response resp = http().POST(C.get.getBaseUrl() + PATH_FILE_DELETE).postParams(params).execSync();
                    // The index entry is removed only after the server confirms. On failure it
                    // stays marked deleted and is retried next sync.
                    if (resp != null && resp.success() && resp.code() == 200)
                    {
                        synchronized (this)
                        {
                            // An identity check, so a file put again under the same name in the
                            // meantime is kept.
                            if (mFiles.get(f.getName()) == f)
                                mFiles.remove(f.getName());
                        }
                    }
                }
                else if (f.needsSync())
                {
                    File data = getFileOnDisk(f.getName());
                    // With no content on disk the file keeps needing sync and is tried again
                    // later.
                    if (!data.exists())
                        continue;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("owner", mOwnerId);
                    params.put("name", f.getName());
                    params.put("metadata", f.getMetadataObj().toString());
                    // The whole file is read into memory and sent as one Base64 form field without
                    // line breaks.
                    params.put("data", Base64.encodeToString(readBytes(data), Base64.NO_WRAP));
                    P4PHttp.Response resp = http().POST(C.get.getBaseUrl() + PATH_FILE_PUT).postParams(params).execSync();
                    if (resp != null && resp.success() && resp.code() == 200)
                        f.setSync(true);
                }
            }

            Uri uri = Uri.parse(C.get.getBaseUrl() + PATH_FILES).buildUpon()
                    .appendQueryParameter("owner", mOwnerId).build();
            P4PHttp.Response resp = http().GET(uri).execSync();
            // A failed index fetch returns false even after uploads above succeeded.
            if (resp == null || !resp.success() || resp.code() != 200)
                return false;
            JSONArray files = new JSONObject(resp.getContentStr()).getJSONArray("files");
            // A new formatter each call, since SimpleDateFormat is not thread-safe. It parses in
            // the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat(INDEX_DATE_FORMAT);
            Map<String, JSONObject> server = new HashMap<String, JSONObject>();
            for (int i = 0; i < files.length(); i++)
            {
                JSONObject o = files.getJSONObject(i);
                server.put(o.getString("name"), o);
            }

            List<CloudFile> toDownload = new ArrayList<CloudFile>();
            synchronized (this)
            {
                for (Map.Entry<String, JSONObject> e : server.entrySet())
                {
                    CloudFile local = mFiles.get(e.getKey());
                    // A file known only to the server is added as synced; missing metadata becomes
                    // an empty object.
                    if (local == null)
                    {
                        Date lm;
                        try
                        {
                            lm = df.parse(e.getValue().optString("lastModified", ""));
                        }
                        catch (Throwable t)
                        {
                            lm = new Date();
                        }
                        JSONObject meta = e.getValue().optJSONObject("metadata");
                        local = new CloudFile(this, e.getKey(), lm, meta != null ? meta : new JSONObject(), true);
                        mFiles.put(e.getKey(), local);
                        changed = true;
                    }
                    // Queues every non-deleted, not-downloaded file the server lists, including
                    // known files whose earlier download did not complete.
                    if (!local.isDeleted() && !local.isDownloaded())
                        toDownload.add(local);
                }
                for (Iterator<Map.Entry<String, CloudFile>> it = mFiles.entrySet().iterator(); it.hasNext(); )
                {
                    CloudFile f = it.next().getValue();
                    // A synced file the server no longer lists is removed from the index and from
                    // disk. Unsynced local files are kept for upload.
                    if (f.isSync() && !f.isDeleted() && !server.containsKey(f.getName()))
                    {
                        it.remove();
                        getFileOnDisk(f.getName()).delete();
                        changed = true;
                    }
                }
            }
            // Downloads are started after the lock is released.
            for (CloudFile f : toDownload)
                f.downloadAsync();
        }
        catch (Throwable t)
        {
            Log.w(TAG, "file sync failed", t);
        }
        // True when entries were added or removed, even if a later step threw.
        return changed;
    }

    private static byte[] readBytes(File f) throws IOException
    {
        InputStream is = new FileInputStream(f);
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until read returns 0 or -1 and collects all bytes in memory.
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            return bos.toByteArray();
        }
        finally
        {
            is.close();
        }
    }
}
