/*
 * Downloads audio files for playable items and tracks each item's download state. Each item gets a
 * DownloadInfo entry in mCurrentDownloads, made on first lookup with its status read from the file
 * on disk. startDownload queues a resumable request that writes to a .temp file in a .zips folder
 * on primary storage. The request's listener finds the entry by download id; on success it renames
 * the temp file and marks the item downloaded through the ContentManager, and on failure it resets
 * the entry. Status changes go out as multi-process events, and storage-change events cancel
 * active work and move the base folder.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadManager;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class P4PAudioContentDownloadManager extends ContentDownloadManager implements EvReceiver {

    private final static String DBG_TAG = "DownloadManager";
    private final static boolean DBG = false;

    private static ContentDownloadManager mSingleton;
    private static ScheduledExecutorService DOWNLOAD_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private File mBaseDir;
    /**
     * One entry per item. Listener callbacks search it by download id through
     * getDownloadInfo(int).
     */
    private List<DownloadInfo> mCurrentDownloads = new ArrayList<>();
    private DownloadManager mDownloadManager;

    public static ScheduledExecutorService getDownloadTaskExecutor() {
        return DOWNLOAD_TASK_EXECUTOR;
    }

    @Override
    public synchronized void cancelDownload(PlayableItem item) {
        if (item == null)
            return;

        // This lookup adds an entry for an unknown item instead of returning null.
        DownloadInfo info = getDownloadInfo(item);

        if (info==null)
            return;

        if (info.isActive()) {
            // Cancels the queued request; refreshStatus then reads the new status back from the
            // manager and posts a status event.
            mDownloadManager.cancel(DownloadInfo.getDownloadIdOf(info));
            info.refreshStatus();
        }
    }

    @Override
    public synchronized boolean cancelDownloadeds(List<? extends PlayableItem> items) {
        if (items == null || items.size() == 0)
            return false;

        for (PlayableItem item : items) {
            cancelDownload(item);
        }

        return true;
    }

    @Override
    public void cancelDownloads() {
        mDownloadManager.pauseAll();
        mDownloadManager.cancelAll();
        // Drops the entries without resetting them. Later callbacks for their ids find no entry
        // and do nothing, and the next lookup rebuilds each entry from disk.
        mCurrentDownloads.clear();
    }

    @Override
    public synchronized boolean removeDownloadedItem(PlayableItem item) {
        DownloadInfo info = getDownloadInfo(item);
        if (info==null)
            return false;

        // Deletes the final and temp files, cancels any request and drops the entry. Unlike the
        // batch variant, this passes persist as true and calls neither save nor onItemsRemoved.
        info.resetDownload(true);
        mCurrentDownloads.remove(info);
        mContentManager.markItemAsDownloaded(info.getItem(), false, true);

        EV.postMultiProcess("ev_downloads_changed", item.getGuid());
        return true;
    }

    @Override
    public synchronized boolean removeDownloadedItems(List<? extends PlayableItem> items) {
        if (items==null||items.size()==0)
            return false;

        List<PlayableItem> playableItems = new ArrayList<>();

        // Each item is marked with persist false, and one save and one onItemsRemoved follow the
        // loop. Lookup creates missing entries, so only null items are skipped. Any non-empty list
        // returns true.
        boolean removed = false;
        for (PlayableItem item : items) {
            DownloadInfo info = getDownloadInfo(item);
            if (info==null)
                continue;

            removed = true;

            info.resetDownload(true);
            mCurrentDownloads.remove(info);
            mContentManager.markItemAsDownloaded(info.getItem(), false, false);

            EV.postMultiProcess("ev_downloads_changed", info.getItem().getGuid());
            playableItems.add(item);
        }

        if (removed) {
            mContentManager.save();
            mContentManager.onItemsRemoved(playableItems);
        }
        return true;
    }

    @Override
    public synchronized void startDownload(final PlayableItem item) {
        if (item == null)
            return;

        // An item that is already downloaded is fetched again only when isUpdated is true.
        if (item.isDownloaded() && !item.isUpdated())
            return;

        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return;
        // An active entry already has a request queued or running, so a second one is not added.
        if (info.isActive()) {
            return;
        }


        Uri uri = item.getContentUrl();
        Uri file = getTempFileUri(item);

        // The request writes to the temp path, keeps partial data so it can resume, and deletes
        // the destination on failure. The final file appears only when finishDownload renames the
        // temp file.
        DownloadRequest request = new DownloadRequest(uri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(file)
                .setPriority(DownloadRequest.Priority.NORMAL)
                .setDownloadContext(item)
                .setDeleteDestinationFileOnFailure(true)
                .setDownloadResumable(true)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest t) {
                        // Callbacks find the entry by download id, so they do nothing for an entry
                        // dropped by cancelDownloads or a storage change.
                        DownloadInfo info = getDownloadInfoById(P4PAudioContentDownloadManager.this, t.getDownloadId());

                        if (info != null) {
                            info.finishDownload();

                            mContentManager.markItemAsDownloaded(
                                    info.getItem(),
                                    true,
                                    true);

                            EV.postMultiProcess("ev_downloads_changed", info.getItem().getGuid());
                        }
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest t, int errorCode, String errorMessage) {
                        DownloadInfo info = getDownloadInfoById(P4PAudioContentDownloadManager.this, t.getDownloadId());
                        if (info != null) {
                            // a cancelled download keeps its temp file
                            info.resetDownload(errorCode != 1008);

                            EV.postMultiProcess("ev_downloads_changed", info.getItem().getGuid());
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest t, long totalBytes, long downloadedBytes, int progress) {
                        DownloadInfo info = getDownloadInfoById(P4PAudioContentDownloadManager.this, t.getDownloadId());
                        if (info != null) {
                            info.updateProgress(downloadedBytes, totalBytes);
                        }


                    }
                });

        // The returned id links the callbacks back to this entry. setDownloadId also asks the
        // manager for the new status and posts a status event.
        int id = mDownloadManager.add(request);
        info.setDownloadId(id);

        EV.postMultiProcess("ev_downloads_changed", item.getGuid());
    }

    static DownloadManager getDownloadManager(P4PAudioContentDownloadManager pas){return pas.mDownloadManager;}
    static DownloadInfo getDownloadInfoById(P4PAudioContentDownloadManager pas, int id){return pas.getDownloadInfo(id);}

    /**
     * Linear search; an entry with no request holds -1 and matches only an id of -1.
     */
    private synchronized DownloadInfo getDownloadInfo(int id) {
        for (DownloadInfo i : mCurrentDownloads) {
            if (id==DownloadInfo.getDownloadIdOf(i))
                return i;
        }

        return null;
    }

    private synchronized DownloadInfo getDownloadInfo(PlayableItem item) {
        if (item==null)
            return null;
        for (DownloadInfo i : mCurrentDownloads) {
            if (item.equals(i.getItem()))
                return i;
        }

        // A missing entry is made, its status read from the local file, and it is kept in the
        // list, so lookup never returns null for a non-null item.
        DownloadInfo i = new DownloadInfo(item);
        mCurrentDownloads.add(i);
        return i;
    }

    Uri getFileUri(final PlayableItem item) {
        // Built from the current mBaseDir each time, so paths follow the base folder after a
        // storage change.
        return Uri.parse("file://" + new File(mBaseDir, item.getFilename()).getAbsolutePath());
    }

    Uri getTempFileUri(final PlayableItem item) {
        // Same folder and filename plus .temp, which lets finishDownload rename it into place.
        return Uri.parse("file://" + new File(mBaseDir, item.getFilename() + ".temp").getAbsolutePath());
    }

    /**
     * Download state for one item. downloadId is -1 when no request is tracked, and status -1
     * means not yet resolved, to be read from the local file by refreshStatus.
     */
    private class DownloadInfo {
        private PlayableItem item;
        private int status;
        private int downloadId;
        private long totalBytes,downloadedBytes;
        private File file;

        static PlayableItem getItemOf(DownloadInfo info){return info.item;}
        static int getDownloadIdOf(DownloadInfo info){return info.downloadId;}

        /**
         * Caches the final file once it has been seen to exist; until then it returns null while
         * no file is on disk.
         */
        private File getLocalFile() {
            if (file != null)
                return file;

            Uri uri = getFileUri(item);
            if (uri == null || uri.getPath() == null)
                return null;

            File localFile = new File(uri.getPath());

            if (!localFile.exists())
                return null;
            file = localFile;
            return file;
        }

        void resetDownload(boolean deleteTempFile) {
            File localFile = getLocalFile();
            if (localFile != null && localFile.exists()) {
                localFile.delete();
            }
            if (deleteTempFile) {
                Uri tempUri = getTempFileUri(item);
                if (tempUri != null && tempUri.getPath() != null) {
                    File tmpFile = new File(tempUri.getPath());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
            // Cancels a request that is still tracked before its id is forgotten.
            if (downloadId != -1)
                getDownloadManager(P4PAudioContentDownloadManager.this).cancel(downloadId);
            this.downloadId = -1;
            // not found
            this.status = 64;
            this.totalBytes = this.downloadedBytes = 0L;
            EV.postMultiProcess("ev_download_status_changed", getItem().getGuid());
        }

        public PlayableItem getItem() {
            return item;
        }

        /**
         * Downloaded part of the file, scaled to max.
         */
        int getProgressPercent(int max){
            // Multiplies before dividing, in long arithmetic: 300 of 1200 bytes with max 50 gives
            // 300*50/1200 = 12. An unknown total of 0 gives 0.
            if(totalBytes > 0) {
                return (int) ((downloadedBytes * max)/totalBytes);
            }
            return 0;
        }

        /**
         * Check if this item is active (downloading or queued)
         */
        boolean isActive() {
            return status == 1
                   || status == 2
                   || status == 4
                   || status == 8;

        }

        void finishDownload() {
            File file = null;
            File tmpFile = null;
            Uri fileUri = getFileUri(item);
            if (fileUri != null && fileUri.getPath() != null) {
                file = new File(fileUri.getPath());
                if(file.exists()){
                    // delete previously downloaded content
                    file.delete();
                }
            }
            Uri tempUri = getTempFileUri(item);
            if (tempUri != null && tempUri.getPath() != null) {
                tmpFile = new File(tempUri.getPath());
                if (!tmpFile.exists() || !tmpFile.canRead())
                    tmpFile = null;
            }
            // If the temp file is missing or unreadable, or the rename fails, there is no final
            // file, and refreshStatus below sets the not-found status.
            if(tmpFile!=null && file!=null ){
                // rename temp file to file
                tmpFile.renameTo(file);
            }
            // Clearing the id and setting status -1 makes refreshStatus read the result from disk
            // instead of from the manager.
            this.downloadId = -1;
            // unknown, resolved from the local file
            this.status = -1;
            this.totalBytes = this.downloadedBytes = 0L;
            refreshStatus();
        }

        void setDownloadId(int id) {
            this.downloadId = id;
            refreshStatus();
        }

        void updateProgress(long downloadedBytes, long totalBytes) {
            if(this.totalBytes != totalBytes ||
                    this.downloadedBytes != downloadedBytes) {
                // Progress is compared in 50 steps, so an event fires only when a 2% boundary is
                // crossed. With 1000 total bytes, going from 19 to 21 bytes moves from step 0 to
                // step 1 and posts one event.
                int oldProgress = getProgressPercent(50);
                this.totalBytes = totalBytes;
                this.downloadedBytes = downloadedBytes;
                int newProgress = getProgressPercent(50);

                // The status is queried again on every byte change, even when no event follows.
                if (downloadId != -1)
                    this.status = getDownloadManager(P4PAudioContentDownloadManager.this).query(downloadId);

                if(oldProgress != newProgress)
                    EV.postMultiProcess("ev_download_status_changed", getItem().getGuid());
            }
        }

        void refreshStatus() {
            // With a request tracked, the manager gives the status. Otherwise only an unresolved
            // status of -1 is read from disk, and any other status is left unchanged with no
            // event.
            if (downloadId != -1) {
                status = getDownloadManager(P4PAudioContentDownloadManager.this).query(downloadId);

                EV.postMultiProcess("ev_download_status_changed", getItem().getGuid());

            }
            else if (status == -1) {
                File file = getLocalFile();
                // A zero-length or unreadable file counts as not downloaded.
                if (file != null && file.exists() && file.canRead() && file.length() > 0) {
                    // successful
                    status = 16;
                    totalBytes = file.length();
                    this.downloadedBytes = file.length();
                } else {
                    // not found
                    status = 64;
                    this.totalBytes = this.downloadedBytes = 0L;
                }

                EV.postMultiProcess("ev_download_status_changed", getItem().getGuid());

            }
        }

        DownloadInfo(PlayableItem item) {
            this.item = item;
            this.status = -1;
            this.downloadId = -1;
            this.totalBytes = this.downloadedBytes = 0L;
            // Reads the starting status from disk, which also posts a status event for this item.
            refreshStatus();
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    protected P4PAudioContentDownloadManager(Context context, ContentManager contentManager) {
        super (context, contentManager);
        // The base folder is the .zips directory under the primary storage root; it is created if
        // absent.
        P4PStorageManager.Storage primary = P4PStorageManager.get().getPrimaryStorage(true);

        mBaseDir = new File(primary.getRootDir(), ".zips");
        if (!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }

        EV.register("evP4PStoragePrimaryStorageChanged", this);
        EV.register("evP4PStoragePrimaryStorageWillChange", this);
        // Made with a thread pool size of one, so requests run one at a time.
        mDownloadManager = new ThinDownloadManager(1);
    }

    @Override
    public boolean uiEvent(String evName, Object params) {
        if (evName != null && evName.equals("evP4PStoragePrimaryStorageWillChange")) {

            // cancelDownload finds the existing entry, so it does not add to the list while the
            // list is iterated. All entries are dropped afterwards, so later callbacks are
            // ignored.
            for (DownloadInfo info : mCurrentDownloads) {
                if (info.isActive())
                    cancelDownload(DownloadInfo.getItemOf(info));
            }

            mCurrentDownloads.clear();

            // stop play
            MediaControllerCompat.getMediaController(App.get().getCurrActivity()).getTransportControls().stop();

        } else if (evName != null && evName.equals("evP4PStoragePrimaryStorageChanged")) {
            P4PStorageManager.Storage primary = P4PStorageManager.get().getPrimaryStorage(true);

            // Only the folder changes here. The will-change event already cleared the entries, so
            // later lookups read status from the new folder.
            mBaseDir = new File(primary.getRootDir(), ".zips");
            if (!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }

            EV.postMultiProcess("ev_downloads_changed", null);
        }

        return true;
    }
}
