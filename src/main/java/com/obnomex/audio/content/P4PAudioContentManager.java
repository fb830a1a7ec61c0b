/*
 * Keeps a list of audio items for each PDF document id, plus a separate list of items marked as
 * downloaded, and persists both as two blobs through the encrypted storage base class. update()
 * starts a background task that fetches a document's item list from a remote service and builds
 * the items with a resolver for that document's media. The task then sorts the items, stores them
 * in the shared map, refreshes matching archived entries, saves, and broadcasts a short JSON form
 * to receivers. load() rebuilds both lists from the stored blobs, finding each document through
 * the app state, then the archive, and then a reload for the stored user id. Marking an item as
 * downloaded or not can also grant or revoke local access to its parent document.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.obnomex.audio.content.search.LocalSearchTask;
import com.obnomex.audio.content.search.SearchTask;
import com.obnomex.audio.content.search.TMGSSearchTask;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentManager extends ContentManager
{
    /**
     * Posted across processes when a background content update begins and ends.
     */
    public static final String EV_CONTENT_UPDATE_STARTED = "ContentUpdateStarted";
    public static final String EV_CONTENT_UPDATE_FINISHED = "ContentUpdateFinished";
    private static final String TAG = "P4PAudioContentManager";

    /**
     * Concurrent map because the download task writes it on a background thread while other
     * callers read it.
     */
    private Map<Integer, List<P4PAudioItem>> mData;
    /**
     * Null until an item is first marked or blob 2 is loaded; kept in insertion order, not grouped
     * by document.
     */
    private List<PlayableItem> mArchivedItems;
    private ContentStorage mStorage;
    /**
     * Used as the prefix of the broadcast action, so each application's receivers match only its
     * own broadcasts.
     */
    private String mApplicationId;

    public P4PAudioContentManager(Context ctx, String applicationId, String baseDir, byte[] encryptionKey)
    {
        super(ctx);
        this.mApplicationId = applicationId;

        mData = new ConcurrentHashMap<>();

        // The storage is an inner class and reads and writes mData and mArchivedItems directly.
        mStorage = new ContentStorage(baseDir, encryptionKey);
    }

    private void log(String msg)
    {
    }

    @Override
    public boolean load()
    {
        return mStorage.load();
    }

    @Override
    public boolean save()
    {
        return mStorage.save();
    }

    /**
     * Returns the stored list itself, or null when no items are known for the document.
     */
    public List<P4PAudioItem> getItems(int documentId)
    {
        List<P4PAudioItem> ret = mData.get(documentId);
        log("getItems | documentId: " + documentId + " | items: " + (ret != null ? ret.size() : null));

        return ret;
    }

    /**
     * Searches the per-document lists first, matching the article id and, when docId is given, the
     * parent id. It then searches the archive by guid (case-insensitive) or article id, and
     * ignores docId there. For example, findItem("a1", 7) skips a map item of document 8 with
     * article a1, but can still return an archived item of document 8.
     */
    @Override
    public PlayableItem findItem(String articleId, @Nullable Integer docId)
    {
        if (articleId == null || articleId.length() == 0)
            return null;

        for (Integer key : mData.keySet())
        {
            for (P4PAudioItem item : mData.get(key))
            {
                if (item.hasArticleId(articleId) && (docId == null || docId.equals(item.getParentId())))
                    return item;
            }
        }

        if (mArchivedItems != null)
        {
            for (PlayableItem item : mArchivedItems)
            {
                if (articleId.equalsIgnoreCase(item.getGuid()))
                    return item;
                else if (item instanceof P4PAudioItem && ((P4PAudioItem) item).hasArticleId(articleId))
                    return item;
            }
        }

        return null;
    }

    /**
     * Search runs through the TMGS task when its manager exists and over local content otherwise;
     * getSearchTaskExecutor makes the same choice for the executor.
     */
    @Override
    protected SearchTask createSearchTask()
    {
        if (TMGSManager.get() != null)
            return new TMGSSearchTask(this);
        else
            return new LocalSearchTask(this);
    }

    @Override
    public Executor getSearchTaskExecutor()
    {
        if (TMGSManager.get() != null)
            return TMGSManager.get().getExecutor();
        else
            return App.getP4PTaskExecutor();
    }

    /**
     * Items already in the archive (by equals) are not added again and cause no save. When
     * applyImmediately is false, only the in-memory list changes, and neither saving nor any
     * access change happens.
     */
    @Override
    public void markItemAsDownloaded(PlayableItem item, boolean markAsDownloaded, boolean applyImmediately)
    {
        if (item == null)
            return;

        if (markAsDownloaded)
        {
            if (mArchivedItems == null)
                mArchivedItems = new ArrayList<>();

            if (!mArchivedItems.contains(item))
            {
                mArchivedItems.add(item);
                if (applyImmediately)
                {
                    save();
                    // The access change follows the save, so it is applied only after the archive
                    // has been written.
                    addLocalAccess(item.getParent());
                }
            }
        }
        else
        {
            if (mArchivedItems != null)
            {
                mArchivedItems.remove(item);
                if (applyImmediately)
                {
                    save();
                    removeLocalAccess(item.getParent());
                }
            }
        }
    }

    /**
     * Grants local access only when it is not already held and the user has temporary access or a
     * valid print subscription for the document's group at the current settings time. The document
     * is added to the archive whether or not access was granted. Objects that are not a
     * PdfDocument are ignored.
     */
    @Override
    protected void addLocalAccess(Object obj)
    {
        if (obj instanceof PdfDocument)
        {
            AboModel abo = App.get().abo();
            if (abo != null)
            {
                PdfDocument doc = (PdfDocument) obj;
                if (abo != null && !abo.hasLocalDocAccess(doc))
                {
                    if (abo.hasTmpDocAccess(doc) || abo.hasValidPrintAbo(doc.getGroup(), Settings.get().getTime()))
                    {
                        abo.addLocalDocAccess(doc);
                    }
                }
            }

            ArchiveModel archive = App.get().archive();
            if (archive != null)
                archive.addDocument((PdfDocument) obj, false);
        }
    }

    /**
     * Revokes local access only for a document that holds it and whose files are not kept, as
     * decided by shouldKeepLocalDocument.
     */
    @Override
    protected void removeLocalAccess(Object obj)
    {
        if (obj instanceof PdfDocument)
        {
            AboModel abo = App.get().abo();
            PdfDocument doc = (PdfDocument) obj;
            if (abo != null && abo.hasLocalDocAccess(doc))
            {
                if (!shouldKeepLocalDocument(doc))
                    abo.revokeLocalDocAccess(doc);
            }
        }
    }

    /**
     * True when no zip directory is known or its status is anything other than NOT_PRESENT; a null
     * document gives false.
     */
    private boolean shouldKeepLocalDocument(@Nullable PdfDocument doc)
    {
        if (doc == null)
            return false;

        ZipDir dir = App.get().getZipDirForDoc(doc);
        return dir == null || dir.getStatus() != ZipDir.NOT_PRESENT;
    }

    /**
     * Document lists are scanned before the archive, so their order comes first. Equal items are
     * dropped with a linear contains check, which makes the cost quadratic in the result size.
     */
    @Override
    public List<PlayableItem> getDownloadeditems()
    {
        List<PlayableItem> ret = new ArrayList<>();
        for (Integer docId : mData.keySet())
        {
            for (P4PAudioItem item : mData.get(docId))
                if (item.isDownloaded() && !ret.contains(item))
                    ret.add(item);
        }

        if (mArchivedItems != null)
        {
            for (PlayableItem item : mArchivedItems)
            {
                if (item.isDownloaded() && !ret.contains(item))
                    ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Runs asynchronously on the shared task executor; a null resolver is built from the
     * document's media once the list request succeeds.
     */
    public void update(PdfDocument document, @Nullable P4PAudioItemContentResolver resolver)
    {
        new ContentDownloadTask(resolver).executeOnExecutor(App.getP4PTaskExecutor(), document);
    }

    /**
     * Replaces an archived entry in place when the fresh list holds an equal item whose content
     * differs, and posts a downloads-changed event only if at least one entry was replaced. For
     * example, archive [A(old)] with items [B, A(new)]: indexOf gives 1, the contents differ, and
     * the archive becomes [A(new)].
     */
    private void updateArchivedItems(List<P4PAudioItem> items)
    {
        if (mArchivedItems != null)
        {
            boolean didUpdate = false;
            for (int archiveIdx = 0; archiveIdx < mArchivedItems.size(); ++archiveIdx)
            {
                final PlayableItem archItem = mArchivedItems.get(archiveIdx);
                int idx = items.indexOf(archItem);
                if (idx != -1)
                {
                    final P4PAudioItem newItem = items.get(idx);
                    if (!newItem.equalsContent(archItem))
                    {
                        mArchivedItems.set(archiveIdx, newItem);
                        didUpdate = true;
                    }
                }
            }

            if (didUpdate)
                EV.postMultiProcess("ev_downloads_changed", null);
        }
    }

    /**
     * Blob 1 holds the user id, the document count, then each document id with its item count and
     * item JSON strings. Blob 2 holds the archived count and then JSON strings. Both are written
     * with data streams, so load must read the fields in exactly this order.
     */
    class ContentStorage extends CryptedStorage
    {
        public ContentStorage(String baseDir, byte[] encryptionKey)
        {
            super(baseDir, encryptionKey);
        }

        @Override
        public synchronized boolean load()
        {
            final boolean superLoaded = super.load();
            log("load | superLoaded: " + superLoaded);
            // If the base load fails, nothing in memory is touched.
            if (!superLoaded)
                return false;

            try
            {
                byte[] content = getBin(1);
                if (content != null)
                {
                    // The map is cleared only when blob 1 exists; without it, the current entries
                    // stay.
                    mData.clear();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));
                    String currentUserId = dis.readUTF();
                    log("load | currentUserId: " + currentUserId);
                    int k = dis.readInt();
                    for (int i = 0; i < k; i++)
                    {
                        int docId = dis.readInt();
                        PdfDocument document = null;
                        PdfMedia media = null;
                        // The document is looked up in the app state's PDF places first and then
                        // in the archive.
                        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
                        {
                            document = App.get().getState().getPdfPlaces().findDocumentById(docId);
                            log("load | document from pdfPlaces");
                        }

                        if (document == null && App.get().archive() != null)
                        {
                            log("load | document from archive");
                            document = App.get().archive().getDocument(docId);
                        }

                        // Only when no app state exists and a user id was saved is that user's
                        // stored state loaded and the archive lookup tried again; an empty id
                        // skips this.
                        if (document == null && App.get().getState() == null && !currentUserId.isEmpty())
                        {
                            log("load | reload archive");
                            App.get().loadSS(currentUserId);
                            log("load | archive: " + App.get().archive());
                            document = App.get().archive().getDocument(docId);
                        }

                        log("load | document: " + document);
                        // Media errors are swallowed, so the items still load, just without a
                        // resolver.
                        try
                        {
                            if (PdfMediaManager.get() == null)
                                PdfMediaManager.init(ZipDlManager.get().getBaseDir());

                            media = PdfMediaManager.get().getMedia(document);
                        }
                        catch (Throwable e)
                        {
                            log("load | loadMedia error: " + e);
                        }

                        // When there is no media, the items are built with a null resolver.
                        P4PAudioItemContentResolver resolver = media != null ? new P4PAudioItemContentResolver(media, document.getId()) : null;
                        List<P4PAudioItem> items = new ArrayList<>();
                        int l = dis.readInt();
                        for (int j = 0; j < l; j++)
                        {
                            JSONObject obj = new JSONObject(dis.readUTF());
                            items.add(new P4PAudioItem(obj, document, resolver));
                        }

                        // Empty lists are not stored, so a document saved with zero items is
                        // absent after load.
                        if (items.size() > 0)
                            mData.put(docId, items);
                    }
                }

                content = getBin(2);
                if (content != null)
                {
                    // Archived items are rebuilt from their JSON alone, with no document or
                    // resolver attached.
                    mArchivedItems = new ArrayList<>();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));
                    int k = dis.readInt();
                    for (int i = 0; i < k; i++)
                    {
                        JSONObject obj = new JSONObject(dis.readUTF());
                        P4PAudioItem item = new P4PAudioItem(obj);
                        mArchivedItems.add(item);
                    }
                }

                log("load | loaded");
                return true;
            }
            catch (Throwable t)
            {
                log("load | failed: " + t);
                return false;
            }
        }

        /**
         * Synchronized with load, so a save never interleaves with a reload of the same storage.
         */
        @Override
        public synchronized boolean save()
        {
            log("save");
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                //userId
                String userId = "";
                try
                {
                    // If the user id cannot be read, an empty string is written, and load then
                    // skips the state reload.
                    userId = PayLib.get().getCurrentUserId();
                }
                catch (Throwable t)
                {
                    log("save | failed getting userId | error: " + t);
                }

                log("save | userId: " + userId);
                // writeUTF rejects strings longer than 65535 encoded bytes by throwing, which
                // makes the whole save return false, including for large item JSON.
                dos.writeUTF(userId);
                dos.writeInt(mData.size());
                for (int id : mData.keySet())
                {
                    dos.writeInt(id);
                    List<P4PAudioItem> items = mData.get(id);
                    if (items == null || items.size() == 0)
                    {
                        // A zero count is still written, so that load reads the document id and
                        // count pair for every key.
                        dos.writeInt(0);
                    }
                    else
                    {
                        dos.writeInt(items.size());
                        for (P4PAudioItem item : items)
                        {
                            JSONObject obj = item.toJSONObject();
                            dos.writeUTF(obj.toString());
                        }
                    }
                }

                // Each blob is built in its own fresh buffer and then handed to the base class by
                // id before the base save writes them.
                setBin((byte) 1, baos.toByteArray());

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                if (mArchivedItems == null || mArchivedItems.size() == 0)
                {
                    dos.writeInt(0);
                }
                else
                {
                    dos.writeInt(mArchivedItems.size());
                    for (PlayableItem item : mArchivedItems)
                    {
                        JSONObject obj = item.toJSONObject();
                        dos.writeUTF(obj.toString());
                    }
                }
                setBin((byte) 2, baos.toByteArray());

                boolean success = super.save();
                log("save | success: " + success);

                return success;
            }
            catch (Throwable t)
            {
                log("save | failed: " + t);
                return false;
            }
        }
    }

    /**
     * The progress type carries one item list for each document that was fetched.
     */
    private class ContentDownloadTask extends AsyncTask<PdfDocument, List, Void>
    {
        private P4PAudioItemContentResolver resolver;

        public ContentDownloadTask(P4PAudioItemContentResolver resolver)
        {
            this.resolver = resolver;
        }

        @Override
        protected Void doInBackground(PdfDocument... documents)
        {
            return downloadItems(documents);
        }

        /**
         * For each document, the service base comes from the p4pAudio parameter of the main JSON.
         * A missing state or empty base ends the whole task and skips the remaining documents. For
         * a base B and document 42, the request goes to B + "download/list_v2/" + company app id +
         * "/42".
         */
        protected Void downloadItems(PdfDocument... documents)
        {
            if (documents == null)
                return null;

            for (PdfDocument document : documents)
            {
                try
                {
                    final int docId = document.getId();
                    if (App.get().getState() != null && App.get().getState().getMainJSON() != null)
                    {
                        String p4paudio_base = App.get().getState().getMainJSON().getParameter("p4pAudio");
                        if (p4paudio_base == null || p4paudio_base.length() == 0)
                            return null;

                        String download_url = p4paudio_base + "download/list_v2/" + C.get.getCompanyAppId() + "/" + document.getId();

                        List<P4PAudioItem> items = new ArrayList<>();

                        HttpHelper.Response<String> response = HttpHelper.RequestGet(download_url);
                        if (response != null && response.httpOK())
                        {
                            // Built lazily from the first document whose request succeeds, then
                            // reused for any later documents in the same task.
                            if (resolver == null)
                            {
                                PdfMedia media = null;
                                try
                                {
                                    if (PdfMediaManager.get() == null)
                                        PdfMediaManager.init(ZipDlManager.get().getBaseDir());

                                    media = PdfMediaManager.get().getMedia(document);
                                }
                                catch (Throwable t)
                                {
                                }

                                resolver = new P4PAudioItemContentResolver(media, document.getId());
                            }

                            JSONArray array = new JSONArray(response.getContent());
                            for (int i = 0; i < array.length(); ++i)
                            {
                                JSONObject obj = array.optJSONObject(i);
                                items.add(new P4PAudioItem(obj, document, resolver));
                            }

                            // Sorting happens before storing, so the stored, archived and
                            // broadcast lists all follow the resolver's order.
                            resolver.sort(items);

                            mData.put(docId, items);

                            updateArchivedItems(items);

                            // Saves once for each fetched document, so earlier results persist
                            // even if a later document fails.
                            save();

                            // Hands the list to onProgressUpdate, which runs on the main thread.
                            publishProgress(items);
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (Throwable t)
                { }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before the background work starts.
            EV.postMultiProcess(EV_CONTENT_UPDATE_STARTED, null);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            onDownloadFinished(aVoid);
        }

        /**
         * Posts the finished event even when nothing was fetched, then unloads the resolver, which
         * is null if no request succeeded and none was passed in.
         */
        protected void onDownloadFinished(Void aVoid)
        {
            super.onPostExecute(aVoid);

            EV.postMultiProcess(EV_CONTENT_UPDATE_FINISHED, null);
            P4PMediaBrowserService.unloadContentResolver(resolver);
        }

        @Override
        protected void onProgressUpdate(List... values)
        {
            broadcastItems(values);
        }

        /**
         * Each list is sent as a short JSON array in a broadcast whose action is the application
         * id plus the received suffix. A failure while sending one list skips only that list.
         */
        protected void broadcastItems(List... values)
        {
            super.onProgressUpdate(values);

            if (values != null)
            {
                for (List data : values)
                {
                    try
                    {
                        JSONArray array = new JSONArray();
                        for (Object obj : data)
                        {
                            P4PAudioItem item = (P4PAudioItem) obj;
                            array.put(item.toShortJSONObject());
                        }

                        Intent intent = new Intent(mApplicationId + P4PAudioContentReceiver.P4P_AUDIO_CONTENT_RECEIVED);
                        intent.putExtra(P4PAudioContentReceiver.EXTRAS_P4P_AUDIO_JSON_CONTENT, array.toString());

                        mContext.sendBroadcast(intent);
                    }
                    catch (Throwable t)
                    { }
                }
            }
        }
    }
}
