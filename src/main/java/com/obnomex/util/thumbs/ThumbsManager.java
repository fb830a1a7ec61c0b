/*
 * A process-wide singleton, created by init and returned by get, that loads remote images through
 * Glide and keeps budgets for bitmap RAM and for a disk cache directory. The loadImage and
 * loadImageMaxQuality overloads pass straight to Glide, with the version string as the cache
 * signature. getThumb returns a Thumb at once; on a miss, Glide later supplies the bitmap, the
 * listener is notified, and the usage list and RAM budget are updated. The URL map, the
 * least-recently-used list and the counters are shared state guarded by the instance monitor. init
 * must run before get, and a second init shuts down the previous instance.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {
    public static final String DBG_TAG = "Thumbs";
    /**
     * Thumb copies this into its own static final when its class initializes, so later changes do
     * not reach Thumb.
     */
    public static boolean DBG;

    /**
     * The defaults below are in KB; init multiplies each by 1024.
     */
    public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;

    public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100 * 1000;
    public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15 * 1000;

    public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1 * 1024;
    public static int DEFAULT_MAX_WORKER_THREADS = 1;

    public static final String THUMBS_CACHE_DIR = ".thumbs";

    private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10 * 1000 * 1000;
    private static final int HTTP_READ_BUFFER_SIZE = 50000;
    private static final int HTTP_TIMEOUT_MS = 5000;
    private static final long HTTP_READ_LOOP_SLEEP_MS = 5;

    private Activity mAct = null;
    private ExecutorService mExecutor;

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private boolean mInitialized = false;

    private long mDiskSpaceInUse = 0;
    private long mMaxSdUseB, mNominalSdUseB;
    private long mMaxRamB;
    private int mRamInUse = 0;
    private int mMaxRamPerBitmap;
    private int mMaxSingleThumbFileSize;

    /**
     * Ordered oldest first; updateUsage moves a thumb to the tail, so eviction loops start from
     * the head.
     */
    private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>();
    /**
     * Cache files no Thumb is using, deleted first when disk space is needed; updateUsage removes
     * a thumb's file from here.
     */
    private HashSet<File> mUnusedFilesInCache = new HashSet<File>();
    private File mThumbsCacheDir;
    private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>();
    private static ThumbsManager smInstance = null;
    private static boolean smForceNoSD = false;

    private static Random smRandom = new Random();

    private Handler mHandler;

    public static void init(Context ctxt, File baseDirForThumbsCache) {
        init(ctxt, baseDirForThumbsCache, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);
    }

    /**
     * Recomputes mRamInUse from each listed thumb's live bitmap, then releases bitmaps from the
     * head (oldest) without recycling, stopping once ramNeeded fits in mMaxRamB - mRamInUse. With
     * the default 15,360,000-byte budget and ramNeeded 0, release stops once usage is at or below
     * 15,360,000. Released thumbs stay in the list without bitmaps.
     */
    synchronized void ensureFreeRam3(int ramNeeded) {
        mRamInUse = 0;
        for (int i = 0; i < mLastUsedThumbs.size(); ++i) {
            mRamInUse = mRamInUse + mLastUsedThumbs.get(i).memUsed();
        }

        // release bitmaps starting with the least recently used until enough RAM is free
        for (int i = 0; i < mLastUsedThumbs.size(); ++i) {
            if (ramNeeded > (mMaxRamB - mRamInUse)) {
                // releaseBitmap returns the stored estimate, which equals the 4*w*h counted above
                // once setup has run.
                int releasedWidth = mLastUsedThumbs.get(i).releaseBitmap();
                mRamInUse -= releasedWidth;
                if (DBG && releasedWidth > 0) {
                    Log.i(DBG_TAG, "ensureFreeRam(" + ramNeeded + ") >> RELEASED_Thumb(" + mLastUsedThumbs.get(i).hashCode() + ")_idx_(i=" + i + " of " + mLastUsedThumbs.size() + "): " + releasedWidth + " >> USED: " + mRamInUse);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns false when storage is not mounted or the file exceeds the per-file or total limit.
     * Otherwise it deletes unused cache files, then thumb files oldest first, until the file fits.
     * It returns true even if not enough space was freed.
     */
    synchronized boolean ensureFreeSdSpace(int fileSize) {
        if (!isSDCardAvailable()) {
            return false;
        }

        if (mMaxSingleThumbFileSize < fileSize) {
            return false;
        }
        if (mMaxSdUseB < fileSize) {
            return false;
        }

        // With the default limit of 102,400,000 bytes, 102,399,000 in use and a 2,000-byte file,
        // deletion runs until at least 1,000 bytes are freed.
        if (mMaxSdUseB < (mDiskSpaceInUse + fileSize)) {
            Iterator<File> iterator = mUnusedFilesInCache.iterator();
            while (iterator.hasNext() && mMaxSdUseB < (mDiskSpaceInUse + fileSize)) {
                File cachedFile = iterator.next();
                long cachedFileSize = cachedFile.length();
                if (cachedFile.delete()) {
                    mDiskSpaceInUse -= cachedFileSize;
                }
            }

            // Deleting a thumb's file leaves the Thumb and its in-memory bitmap in place.
            for (int i = 0; i < mLastUsedThumbs.size() && mMaxSdUseB < (mDiskSpaceInUse + fileSize) && !mLastUsedThumbs.isEmpty(); ++i) {
                File f = mLastUsedThumbs.get(i).getFile();
                long fSize = f.length();
                if (f.delete()) {
                    mDiskSpaceInUse -= fSize;
                }
            }
        }
        return true;
    }

    synchronized void addRamInUse(int memUsed) {
        mRamInUse += memUsed;
    }

    /**
     * The KB-to-byte products are computed in int, so KB values above 2,097,151 overflow before
     * they are widened to long.
     */
    public static void init(Context context, File baseThumbsDir, int maxBitmapMemKB, int maxAvailableSpaceOnSdKB, int maxThumbSizeKB, int maxWorkerThreads, int maxRAMPerBitmapKB) {
        if (context == null) {
            throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
        }

        if (DBG) {
            Log.i("Thumbs", "init(...)");
        }

        if (smInstance != null) {
            if (DBG) {
                Log.i("Thumbs", "clear old instance");
            }
            smInstance.shutDown();
            smInstance = null;
            System.gc();
        }
        // A null base directory leaves mThumbsCacheDir null.
        smForceNoSD = (baseThumbsDir == null);
        ThumbsManager temp = new ThumbsManager();
        temp.mContext = context;
        temp.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        temp.mHandler = new Handler(Looper.getMainLooper());
        temp.mThumbsCacheDir = (baseThumbsDir != null) ? new File(baseThumbsDir, THUMBS_CACHE_DIR) : null;
        temp.mMaxRamB = maxBitmapMemKB * 1024;
        temp.mMaxSdUseB = maxAvailableSpaceOnSdKB * 1024;
        temp.mMaxRamPerBitmap = maxRAMPerBitmapKB * 1024;
        temp.mMaxSingleThumbFileSize = maxThumbSizeKB * 1024;
        // The nominal use is 60% of the disk limit; the default 102,400,000 bytes gives
        // 61,440,000.
        temp.mNominalSdUseB = ((temp.mMaxSdUseB * 60L) / 100L);
        // mInitialized is still false here, so this wipes any existing cache directory whenever
        // storage is mounted.
        temp.mInitialized = temp.initializeFS();
        smInstance = temp;
    }

    private ThumbsManager() {

    }

    /**
     * Deletes the directory tree depth first. It returns true whenever the path existed as a
     * directory, even if some deletes failed, and false for a missing path, a plain file or a
     * thrown error.
     */
    private static boolean deleteDir(File dir) {
        try {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    final File[] children = dir.listFiles();
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            if (children[i].isDirectory()) {
                                deleteDir(children[i]);
                            } else {
                                children[i].delete();
                            }
                        }
                    }
                    dir.delete();
                    return true;
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Names the file by the hex URL hash and retries with "_" plus a random 0 to 999 suffix until
     * the name is free, which matches the parsing in Thumb's file constructor. Returns null if
     * storage cannot be initialized or the file cannot be created.
     */
    private synchronized File genFile(String urlName) {
        try {
            if (!mInitialized) {
                mInitialized = initializeFS();
                if (!mInitialized) {
                    return null;
                }
            }
            int hash = Thumb.urlHash(urlName);
            String fName = Integer.toHexString(hash);
            File f = new File(mThumbsCacheDir, fName);
            while (f.exists()) {
                f = new File(mThumbsCacheDir, fName + "_" + smRandom.nextInt(1000));
            }
            if (f.createNewFile()) {
                return f;
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    public static ThumbsManager get() {
        if (smInstance == null) {
            throw new IllegalStateException("ThumbsManager NOT initialized properly!");
        }
        return smInstance;
    }

    /**
     * Finds a size with the aspect ratio w:h whose area is about perBmpBytes/maxBitmaps. For w=4,
     * h=3, maxBitmaps=1 and perBmpBytes=1200, factor = sqrt(1600) = 40, so the result is 40x30 =
     * 1200.
     */
    private static Point getMaxBitmapSize(double w, double h, int maxBitmaps, int perBmpBytes) {
        double factor = Math.sqrt(((double) perBmpBytes * w / (double) (maxBitmaps * h)));
        int nw = (int) (Math.round(factor));
        int nh = (int) (Math.round(factor * h / w));
        return new Point(nw, nh);
    }

    private synchronized boolean hasNetwork() {
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without deleting anything when storage is unmounted or the cache is already
     * initialized. It returns true even when there was no directory to delete.
     */
    private boolean initializeFS() {

        if (!isSDCardAvailable() || mInitialized) {
            return false;
        }

        try {
            deleteDir(mThumbsCacheDir);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isSDCardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Static, so it works without an instance. It deletes the ".thumbs" subdirectory of the given
     * base directory.
     */
    public static boolean purge(File thumbsCacheBaseDir) {
        if (!isSDCardAvailable()) {
            return false;
        } else {
            return deleteDir(new File(thumbsCacheBaseDir, THUMBS_CACHE_DIR));
        }
    }

    /**
     * remove followed by add moves the thumb to the most-recent end. LinkedList.remove uses the
     * URL-based equals, so a different Thumb object for the same URL is the one taken out.
     */
    private synchronized void updateUsage(Thumb thumb) {
        mThumbs.put(thumb.getUrl(), thumb);
        mLastUsedThumbs.remove(thumb);
        mLastUsedThumbs.add(thumb);
        mUnusedFilesInCache.remove(thumb.getFile());
    }

    /**
     * The version is the Glide cache signature, so a new version skips earlier cached results.
     * DiskCacheStrategy.ALL keeps both the source data and the transformed data on disk.
     */
    public void loadImage(Fragment fragment, String url, String version, final ImageView targetImageView) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(fragment).load(url)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(targetImageView);
    }

    public void loadImage(Fragment fragment, String url, String version, final ImageView targetImageView, RequestListener<Drawable> listener) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(fragment).load(url)
                .listener(listener)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(targetImageView);
    }

    public void loadImageMaxQuality(Fragment fragment, String url, String version, final ImageView targetImageView) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + version + " >>");
        }
        // SIZE_ORIGINAL decodes at the source's own dimensions instead of sizing to the view.
        Glide.with(fragment).asBitmap().load(url)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(targetImageView);
    }

    public void loadImageMaxQuality(Fragment fragment, String url, String version, final ImageView targetImageView, RequestListener<Bitmap> listener) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(fragment).asBitmap().load(url)
                .listener(listener)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(targetImageView);
    }

    public void loadImage(Activity activity, String url, String version, final ImageView targetImageView) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(activity).load(url)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(targetImageView);
    }

    public void loadImage(Activity activity, String url, String version, final ImageView targetImageView, RequestListener<Drawable> listener) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(activity).load(url)
                .listener(listener)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(targetImageView);
    }

    public void loadImage(Context context, String url, String version, final ImageView targetImageView) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(context).load(url)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(targetImageView);
    }

    public void loadImageMaxQuality(Activity activity, String url, String version, final ImageView targetImageView) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(activity).asBitmap().load(url)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(targetImageView);
    }

    public void loadImageMaxQuality(Activity activity, String url, String version, final ImageView targetImageView, RequestListener<Bitmap> listener) {
        if (DBG) {
            Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + version + " >>");
        }
        Glide.with(activity).asBitmap().load(url)
                .listener(listener)
                .signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(targetImageView);
    }

    /**
     * A hit needs a matching tag and a loaded bitmap. A null version counts as "". On a miss, a
     * tag change replaces the map entry, and the returned Thumb may have no bitmap until Glide's
     * callback runs.
     */
    public synchronized Thumb getThumb(String urlName, String version, final ThumbListener listener) {
        if (DBG) {
            Log.i(DBG_TAG, "getThumb( url=" + urlName + "; tag=" + version + " >>");
        }

        Thumb t = mThumbs.get(urlName);
        version = (version == null) ? "" : version;
        if (t != null && t.isSameTag(version) && t.getBitmap() != null) {
            updateUsage(t);
            return t;
        }

        if (t == null || !t.isSameTag(version)) {
            t = new Thumb(urlName, version);
            mThumbs.put(urlName, t);
        }

        final String url = urlName;
        final String tag = version;

        // A request is issued on every miss, including when a same-tag entry exists whose bitmap
        // was released.
        Glide.with(App.get().getApplicationContext())
                .asBitmap().load(url).signature(new ObjectKey(version))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // Uses the current map entry, which may be a newer Thumb if getThumb ran
                        // again with another version.
                        Thumb t = mThumbs.get(url);
                        if (t == null) {
                            t = new Thumb(url, tag);
                        }
                        // No Future is set on these thumbs, so setup accepts the bitmap.
                        t.setup(bitmap);
                        listener.thumbAvailable(t);
                        addRamInUse(t.memUsed());
                        updateUsage(t);
                        // With ramNeeded 0, this trims until the total is within mMaxRamB; the new
                        // thumb sits at the tail, so it is released last.
                        ensureFreeRam3(0);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
        return t;
    }

    /**
     * Runs r on the registered activity's UI thread, or else through a handler on the main looper.
     */
    protected void post(Runnable r) {
        if (mAct != null) {
            mAct.runOnUiThread(r);
        } else {
            mHandler.post(r);
        }
    }

    public synchronized void setAct(Activity self) {
        mAct = self;
    }

    /**
     * Stops an executor only if one has been assigned; Glide requests already issued are not
     * cancelled here.
     */
    public void shutDown() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

}
