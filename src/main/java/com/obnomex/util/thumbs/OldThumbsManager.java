/*
 * Keeps a two-level thumbnail cache: decoded bitmaps in memory, held to a byte budget and released
 * oldest first, and image files in a directory on external storage, trimmed when their total size
 * passes a limit. getThumb looks up the URL in the map and, when there is no thumb, the tag
 * differs or the bitmap was released, submits a ThumbTask to the executor. That task downloads,
 * scales and saves, or reloads from the file, on a worker thread, then posts itself to the main
 * thread to call the listener. init must run before get, and each init replaces the previous
 * instance.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OldThumbsManager
{
	/**
	 * Gates every log call and stack trace in this class.
	 */
	public static boolean DBG = false;
	public final static String DBG_TAG = "Thumbs";
	
	/*  	DEFAULTS	*/
	
	/**Maximum in main memory.*/
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	
	
	/**
	 * Cap on one decoded bitmap at 4 bytes per pixel; downloaded images above it are scaled down
	 * before saving.
	 */
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;

	/**Note: apps should leave some room for system cache use. */
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;
	
	/** Sanity check file size during downloads. */
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024; 
	
	/**
	 * 1 gives a single-thread executor, a larger value gives a fixed pool, and init rejects values
	 * below 1.
	 */
	public static int DEFAULT_MAX_WORKER_THREADS = 1;      

	private static final int HTTP_READ_BUFFER_SIZE = 50000;
	private static final long HTTP_READ_LOOP_SLEEP_MS = 5L;
	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000L;
	private static final int HTTP_TIMEOUT_MS = 5000;

	private Activity mAct = null;
	
	/**
	 * Both branches run the runnable on the main thread; the activity is used only after setAct
	 * has given one.
	 */
	protected void post(Runnable runnable)
	{
		if (mAct != null)
		{
			mAct.runOnUiThread(runnable);
		}
		else
			mHandler.post(runnable);
		
	}
	
	/**Actual parameters decided by various init(...) methods.*/

	private long mMaxRamB;

	private long mMaxSdUseB;


	/**
	 * Sum of cache file lengths, rebuilt by initializeFS and grown or trimmed by addDiskInUse.
	 */
	private long mDiskSpaceInUse = 0;

	/**
	 * Running estimate that ensureFreeRam2 rebuilds from the recency list before it evicts.
	 */
	private int mRamInUse = 0;



	private int mMaxSingleThumbFileSize;
	/**
	 * Level that trimming brings disk use down to; with the defaults the limit is 102,400,000
	 * bytes and this is 61,440,000.
	 */
	private long mNominalSdUseB;
	private int mMaxRamPerBitmap;
	
	private Handler mHandler;

	
	/**May be NULL if ThumbsManager.init(...) parameter cacheDir is NULL*/
	private File mThumbsCacheDir;
	
	private ConnectivityManager mConnectivityManager;
	
	private boolean mInitialized = false;
	
	private Context mContext;
	
	public static final String THUMBS_CACHE_DIR = ".thumbs";

	private ExecutorService mExecutor;	
	
	private static OldThumbsManager smInstance;
	
	/**has been forced from app init to use RAM cache only (i.e. no SDCARD files)*/
	private static boolean smForceNoSD = false;
	
	
	
	public static void init(Context c, File cacheDir)
	{
		init(c, cacheDir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB,
				DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB,
				DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, 
				DEFAULT_MAX_WORKER_THREADS,
				DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	/**
	 * The KB arguments are multiplied by 1024 in int arithmetic, so each must stay below 2,097,152
	 * to keep a positive byte count.
	 */
	public static void init(Context c, File cacheDir, 
			int maxRamCacheSizeKB, 
			int maxSDCacheSizeKB,
			int maxSingleThumbSizeKB, 
			int maxNumWorkerThreads,
			int maxRamPerBitmapKB)
	{
		if (c == null) throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		
		if (DBG) Log.i(DBG_TAG, "init(...)");
		
		if (smInstance != null)
		{
			if (DBG) Log.i(DBG_TAG, "clear old instance");
			
			// shutdown stops new submissions to the old executor, but tasks already queued there
			// still run.
			smInstance.shutDown();
			
			smInstance = null;
			
			System.gc();
		}
		
		if (cacheDir==null) smForceNoSD = true; else smForceNoSD = false;
		
		OldThumbsManager instance = new OldThumbsManager();
		instance.mContext  = c;
		instance.mConnectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		instance.mHandler = new Handler(Looper.getMainLooper());
		// With a null directory, initializeFS throws inside its try and returns false, so
		// createThumbFile yields no file.
		instance.mThumbsCacheDir=(cacheDir!=null) ? new File(cacheDir, THUMBS_CACHE_DIR) : null;
		instance.mMaxRamB = maxRamCacheSizeKB * 1024;
		instance.mMaxSdUseB = maxSDCacheSizeKB * 1024;
		
		instance.mMaxRamPerBitmap = maxRamPerBitmapKB*1024;
		instance.mMaxSingleThumbFileSize = maxSingleThumbSizeKB * 1024;
		
		instance.mNominalSdUseB = (instance.mMaxSdUseB * 60) / 100; //60% of maximum
		
		// Loads the sizes and URLs of files left by earlier runs, so those thumbs can be reloaded
		// instead of downloaded.
		instance.mInitialized = instance.initializeFS();
		
		instance.mExecutor = null;
		
		if (maxNumWorkerThreads == 1)
			instance.mExecutor = Executors.newSingleThreadExecutor();
		else
		{
			if (maxNumWorkerThreads <= 1)
				throw new IllegalArgumentException("ThumbsManager.init(...): maxWorkerThreads must be >= 1");
			else 
				instance.mExecutor = Executors.newFixedThreadPool(maxNumWorkerThreads);
		}
			
		smInstance = instance;
	}
	

	private OldThumbsManager()
	{
	};
	
	/**Get rid of all cached files.*/
	private static boolean deleteDir(File dir)
	{
		try
		{
			if (dir.exists() && dir.isDirectory())
			{
				File[] children = dir.listFiles();
				
				if (children != null)
					for (int i = 0; i < children.length; i++) 
					{
						if (children[i].isDirectory())
							deleteDir(children[i]);
						else
						{
							children[i].delete();
						}
					}
	
				dir.delete();
				return true;
			}
		}
		catch (Throwable t)
		{
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Retries initializeFS lazily, for the case where storage was not mounted at init.
	 */
	private synchronized File createThumbFile(String url)
	{
		try
		{
			if (!mInitialized) mInitialized = initializeFS();
			
			if (!mInitialized) return null;
			
			// The name is the hex form of the URL hash; an existing name gets "_" and a random
			// 0–999 suffix until it is free, so hash 255 gives "ff", then perhaps "ff_42".
			String prefix = Integer.toHexString(Thumb.urlHash(url));
			
			File newFile = new File(mThumbsCacheDir, prefix);
			
			while (newFile.exists())
				newFile = new File(mThumbsCacheDir, prefix + "_" + smRandom.nextInt(1000));
			
			if (newFile.createNewFile())
				return newFile;
		} 
		catch (Throwable t)
		{
		}
		
		return null;
	}
	
	
	public static OldThumbsManager get() 
	{
		if (smInstance == null) throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		
		return smInstance;
	}
	
	/**Size keeping the aspect ratio so that width*height*bytesPerPixel is about maxBytes.*/
	private static Point scaledBitmapSize(double width, double height, int bytesPerPixel, int maxBytes)
	{
		// Solves w*h*bpp = maxBytes with h = w*height/width; for 1000x500, 4 bytes and 716,800,
		// dWidth = sqrt(358,400) ≈ 598.7, giving 599x299 and about 716,400 bytes.
		double dWidth = Math.sqrt(maxBytes * width / (bytesPerPixel * height));
		
		int w = (int)Math.round(dWidth);
		int h = (int)Math.round(height * dWidth /width); 
		
		return new Point(w, h);
	}
	
	
	/**Synchronize conn manager access*/
	private synchronized boolean isNetworkAvailable()
	{
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
	
	
	/**Creates necessary directories for local files, 
	 * also loads in memory file names for locally cached images. */
	private boolean initializeFS()
	{
		// Returns false when storage is not mounted or the cache is already initialized, so a
		// second call never rescans the directory.
		if (!isSDCardAvailable() || mInitialized) return false;
		
		try
		{
			
			if (!mThumbsCacheDir.exists())
			{
				if (!mThumbsCacheDir.mkdirs()) return false;
			}
			
			mDiskSpaceInUse = 0;
			
			File[] dirFiles = mThumbsCacheDir.listFiles();
			
			for (int i = 0; i < dirFiles.length; i++)
			{
				mDiskSpaceInUse+=dirFiles[i].length();
				
				try
				{
					// Every file found starts as unused; a file whose Thumb cannot be built is
					// deleted and its length subtracted again.
					mUnusedFilesInCache.add(dirFiles[i]);
					Thumb entry = new Thumb(dirFiles[i]);
					mThumbs.put(entry.getUrl(), entry); 
				}
				catch(Throwable hashException)
				{
					if (DBG) Log.e(DBG_TAG, "initFSerror", hashException);
					
					mDiskSpaceInUse -= dirFiles[i].length();
					dirFiles[i].delete();
				}
				
			}
			
		}
		catch (Throwable t)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Recomputes RAM use from the recency list, then releases bitmaps from the oldest end until
	 * free budget covers bytesNeeded or the list runs out. Thumbs stay in the list and map; only
	 * their bitmaps go, so a later getThumb reloads them from file.
	 */
	synchronized void ensureFreeRam2(int bytesNeeded)
	{
		mRamInUse = 0;
		
		for (int i=0; i < mLastUsedThumbs.size(); i++)
			mRamInUse += mLastUsedThumbs.get(i).memUsed();
		
		// For example, with a limit of 15,360,000, 15,000,000 in use and 700,000 needed, the free
		// 360,000 is too small, so the oldest bitmaps are released until at least 700,000 is free.
		for (int i=0; i < mLastUsedThumbs.size() && bytesNeeded > (mMaxRamB - mRamInUse); i++)
		{
			int deltaMem = mLastUsedThumbs.get(i).releaseBitmap();
			
			mRamInUse -= deltaMem;
			
			if (DBG && deltaMem > 0)
				Log.i(DBG_TAG, "ensureFreeRam(" + bytesNeeded + ") >> RELEASED_Thumb(" + mLastUsedThumbs.get(i).hashCode() +")_idx_(i=" + i + " of " + mLastUsedThumbs.size() + "): " + deltaMem + " >> USED: " + mRamInUse);
		}
	}


	private static boolean isSDCardAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	
	/**Delete all files*/
	public static boolean purge(File thumbsRootDir)
	{
		if (!isSDCardAvailable()) return false;
		
		File thumbsDir = new File(thumbsRootDir, THUMBS_CACHE_DIR);
		
		return deleteDir(thumbsDir);
	}
	
	
    /**
     * Moves the thumb to the most-recent end of the list with a linear remove, so it is evicted
     * last. Clearing its file from the unused set keeps the first disk-trimming pass from deleting
     * it.
     */
    private synchronized void touchThumb(Thumb thumb)
    {
    	mThumbs.put(thumb.getUrl(), thumb);
    	mLastUsedThumbs.remove(thumb);
    	mLastUsedThumbs.add(thumb);
    	
    	mUnusedFilesInCache.remove(thumb.getFile());		
    }
    
    /**List of least recently used thumbs (most recently used is last). */
    private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>();

    /**
     * Files found at startup that no getThumb has touched yet; addDiskInUse deletes these first.
     */
    private HashSet<File> mUnusedFilesInCache = new HashSet<File>();
    private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>();

		
	/**
	 * Each task runs twice: first on a worker, where it does the operation, then on the main
	 * thread after posting itself, where it delivers resultCode. Codes: 0 success, -1 no network,
	 * -2 timeout, -3 decode error, -4 too large, -5 bad URL, -100 other.
	 */
	private class ThumbTask implements Runnable
	{
		final int OP_DOWNLOAD = 0;
		final int OP_LOAD     = 1;
		final int OP_UPDATE   = 2;

		int resultCode = 0;
		Thumb thumb;
		String tag;
		
		/**
		 * Weak, so a queued task does not keep the listener alive; if it has been collected, the
		 * result is dropped.
		 */
		WeakReference listenerRef;
		
		
		/**
		 * Used for URLs with no thumb yet; operation keeps its OP_DOWNLOAD default.
		 */
		public ThumbTask(Thumb thumb, ThumbListener listener)
		{
			this.thumb = thumb;
			
			tag = thumb.getTag();
			
			listenerRef = new WeakReference(listener);
		}
		
		
		/**
		 * Sets no tag; getThumb assigns task.tag after construction, and OP_UPDATE saves with that
		 * tag.
		 */
		public ThumbTask(Thumb thumb, boolean update, ThumbListener listener) 
		{
			if (update)
				operation = OP_UPDATE;
			else
				operation = OP_LOAD;

			this.thumb = thumb;
			
			listenerRef = new WeakReference(listener);
		}
		

		/**
		 * Returns the whole body, or null with resultCode set. With the default 1024 KB cap, the
		 * read stops with -4 once the total passes 1,048,576 bytes.
		 */
		private byte[] download()
		{
			
			long startTime = System.currentTimeMillis();
			
			InputStream inputStream = null;
			
			try
			{
				byte[] buffer = new byte[HTTP_READ_BUFFER_SIZE];
				
				URL url = new URL(thumb.getUrl());
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setConnectTimeout(HTTP_TIMEOUT_MS);
				urlConn.setReadTimeout(HTTP_TIMEOUT_MS);
				urlConn.setUseCaches(false);
				
				urlConn.connect();
				
				ByteArrayOutputStream thumbBuff = new ByteArrayOutputStream();
				
				inputStream = urlConn.getInputStream();
				
				int totalRead = 0;
				int bytesRead = inputStream.read(buffer);
				
				while(bytesRead > 0)
				{
					totalRead+=bytesRead;
					
					if (totalRead > mMaxSingleThumbFileSize)
					{
						resultCode = -4;
						return null;
					}
					
					thumbBuff.write(buffer, 0, bytesRead);
					
					bytesRead = inputStream.read(buffer);
				}
				
				try{Thread.sleep(HTTP_READ_LOOP_SLEEP_MS);}catch(Exception ignore){};
				
				byte[] bytes = thumbBuff.toByteArray();
				
				System.gc();
				
				return bytes;
			}
			catch(MalformedURLException mEx)
			{
				resultCode = -5;
				
				if (DBG) mEx.printStackTrace();
			}
			catch (IOException ioEx)
			{
				if (DBG) ioEx.printStackTrace();
				
				// The timeout check measures from the start of the method, so a failure after 5000
				// ms or more with a network counts as -2.
				if (isNetworkAvailable())
				{
					if (System.currentTimeMillis() - startTime >= HTTP_TIMEOUT_MS)
						resultCode = -2; //timeout
					else
						resultCode = -100;
				}
				else
					resultCode = -1; //no connectivity
			}
			catch (Throwable t)
			{
				resultCode = -100;
				
				if (DBG) t.printStackTrace();
			}
			finally
			{
				try{inputStream.close();}catch(Exception ignore){};
				inputStream = null;
			}
			
			return null;
		}
		
		
		/**
		 * Posting this same object makes the second run deliver the code, so the listener gets one
		 * callback per task.
		 */
		private void postResultCode(int code)
		{
			resultCode = code;
			
			post(ThumbTask.this);
		}
		
		private void postSuccess()
		{
			resultCode = 0;
			
			post(ThumbTask.this);
		}
		
		
		boolean firstRun = true;
		
		int operation = OP_DOWNLOAD;

		protected void runOperation()
		{
			switch(operation)
			{
				// The tag changed, so the image is downloaded again over the thumb's existing file
				// without scaling. ensureFreeRam2(1) then pulls RAM use back under the limit after
				// the new bitmap is counted.
				case OP_UPDATE:
				{
					
					if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_UPDATE");
					
					byte[] bytes = download();
					
					if (bytes != null)
					{
						Bitmap bmp = null;
						
						try
						{
							bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);	
						}
						catch(Exception decodeError)
						{
							if (DBG) Log.e(DBG_TAG, "DECODE_ERROR", decodeError);
							
							postResultCode(-3);
							
							return;
						}
						
						if (thumb.saveToFile(thumb.getFile(), bytes, bmp, tag))
						{
							touchThumb(thumb);
							
							addRamInUse(thumb.memUsed());
							
							ensureFreeRam2(1);
							
							postSuccess();
						}
					}
					else
					{
						postResultCode(resultCode);
					}
					
					break;
				}

				case OP_LOAD:
				{
					if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_LOAD: " + thumb.getTag());
					
					try
					{
						// Frees room for this thumb's size before its bitmap is read from file.
						ensureFreeRam2(thumb.getSizeBytes());
						
						thumb.loadBitmap();
						
						Bitmap bitmap = thumb.getBitmap();
						
						if (thumb.setup(bitmap))
						{
							addRamInUse(thumb.memUsed());
							postSuccess();
						}
					}
					catch(Throwable t)
					{
						if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_LOAD error: " + thumb.getTag(), t);
						
						File thumbFile = thumb.getFile();
						
						if (thumbFile != null) thumbFile.delete();

						// Any load failure deletes the file and downloads on this same thread and
						// task, so the listener still gets a single result.
						operation = OP_DOWNLOAD;
						
						runOperation();
					}
					
					break;
				}

				default: //DOWNLOAD
				{
					
					if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_DOWNLOAD");
					
					// When less than one bitmap's budget is free, clears room for ten; with
					// defaults that is 7,168,000 bytes.
					if ((mMaxRamB - mRamInUse) < mMaxRamPerBitmap) ensureFreeRam2(mMaxRamPerBitmap*10);
					
					byte[] bytes = download();
					
					
					if (bytes != null)
					{
						Bitmap bmp = null;
						
						try
						{
							boolean scaled = false;
							
							BitmapFactory.Options sizeOpts = new BitmapFactory.Options();
							
							sizeOpts.inJustDecodeBounds = true;
							
							// A bounds-only decode fills outWidth and outHeight without allocating
							// pixels.
							BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizeOpts);
							
							// decode at half size if the full image needs more than three times the per-bitmap budget
							if (sizeOpts.outWidth * sizeOpts.outHeight *4 > (mMaxRamPerBitmap * 3))
							{
								sizeOpts = new BitmapFactory.Options();
								sizeOpts.inSampleSize = 2; //half size reduces memory to 1/4!
								Bitmap scaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizeOpts);

								if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + thumb.hashCode() + ")[" + sizeOpts.outWidth + "x" + sizeOpts.outHeight +  "] pre-scaled to [" + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight() + "]");
								
								bmp = scaledBitmap;
								scaled = true;
							}
							else
								bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

							int w = bmp.getWidth(), h = bmp.getHeight();
							
							// For example, with a 716,800 cap, 1024x768 needs 3,145,728 bytes,
							// above 2,150,400, so it is decoded at 512x384. That is 786,432 bytes,
							// still above the cap, so it is scaled again here.
							if (w*h*4 > mMaxRamPerBitmap)
							{
								
								Point p = scaledBitmapSize(w, h, 4, mMaxRamPerBitmap);

								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, p.x, p.y, true);
								
								bmp.recycle();
								
								if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + thumb.hashCode() + ")[" + w + "x" + h +  "] scaled to [" + p.x + "x" + p.y + "]");
								
								bytes = null;
								bmp = scaledBitmap;
								scaled = true;
							}
							
							// Only scaled images are re-encoded as JPEG so the saved file matches
							// the held bitmap; unscaled ones keep the downloaded bytes.
							if (scaled)
							{
								ByteArrayOutputStream boas = new ByteArrayOutputStream();
								bmp.compress(Bitmap.CompressFormat.JPEG, 100, boas);
								bytes = boas.toByteArray();
								
								System.gc();
							}
						}
						catch(Exception decodeError)
						{
							if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_DOWNLOAD DECODE_ERROR", decodeError);
							
							postResultCode(-3);
							
							return;
						}
						
						File fThumb = createThumbFile(thumb.getUrl());
						
						if (thumb.saveToFile(fThumb, bytes, bmp, tag))
						{
							addRamInUse(thumb.memUsed());
							
							// Touched before the disk is counted, so this thumb is the most recent
							// and keeps its file if trimming follows.
							touchThumb(thumb);
							
							addDiskInUse(fThumb.length());
							
							postSuccess();
						}
					}
					else
					{
						postResultCode(resultCode);
					}
					
					break;
				}
			}
		}
		
		public void run()
		{
			// firstRun is cleared before the work, so the posted run takes the delivery branch.
			if (firstRun)
			{
				firstRun = false;
				
				try
				{
					runOperation();
				}
				catch (Throwable t)
				{
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground Error" , t );
					
					postResultCode(-100);
				}
			}
			// posted run: deliver the result to the listener
			else
			{
				if (resultCode < 0)
				{
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ") >> fireError( " + resultCode + " ) for url=" + thumb.getUrl() +
							"; tag=" + tag);
					
					if (listenerRef.get() != null)
						((ThumbListener)listenerRef.get()).thumbError(thumb, resultCode);
				}
				else
				{
					if (DBG && thumb.getBitmap()==null) 
							Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").mListener.thumbAvailable( NULL bitmap )");
					
					if (listenerRef.get() != null)
						((ThumbListener)listenerRef.get()).thumbAvailable(thumb);
				}
			}
		}
	}
	
	/**
	 * Returns the thumb at once, possibly without a bitmap; when a task is submitted, the listener
	 * is called later on the main thread. A thumb already loaded with the same tag is only
	 * touched, and the listener is not called.
	 */
	public synchronized Thumb getThumb(String url, String tag, ThumbListener listener)
	{
		if (DBG) Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");
		
		// A null tag becomes "", so it compares equal to a thumb stored with an empty tag.
		if (tag == null) tag = "";

		Thumb t = mThumbs.get(url);

		if (t == null || !t.isSameTag(tag) || t.getBitmap() == null)
		{
			if (t == null)
			{
				if (DBG) Log.i(DBG_TAG, ">> will download...");
				
				t = new Thumb(url, tag);
				
				mThumbs.put(url, t);
				
				t.setFuture(mExecutor.submit(new ThumbTask(t, listener)));
			}
			else
			{
				// A different tag means a fresh download; the same tag with a released bitmap
				// means a reload from file.
				boolean outdated = !t.isSameTag(tag);
				
				if (DBG) Log.i(DBG_TAG, ">> will load, update=" + outdated);
				
				ThumbTask task = new ThumbTask(t, outdated, listener);
				task.tag = tag;
				
				t.setFuture(mExecutor.submit(task));
				
				touchThumb(t);
			}
		}
		else
		{
			if (DBG) Log.i(DBG_TAG, ">> got it loaded...");
			
			touchThumb(t);
			
		}
		
		
		return t;
	}
	
	synchronized void addRamInUse(int memUse)
	{
		mRamInUse+=memUse;
	}
	
	/**
	 * Counts a new cache file. Past mMaxSdUseB, files that no thumb has used go first,
	 * then those of the least recently used thumbs, until use is down to mNominalSdUseB. The most
	 * recently used thumb keeps its file.
	 */
	private synchronized void addDiskInUse(long bytes)
	{
		mDiskSpaceInUse += bytes;
		
		if (mDiskSpaceInUse <= mMaxSdUseB) return;
		
		// The iterator removes each file it deletes and stops once use is at or below the nominal
		// level.
		for (Iterator<File> it = mUnusedFilesInCache.iterator(); it.hasNext() && mDiskSpaceInUse > mNominalSdUseB; it.remove())
		{
			File f = it.next();
			mDiskSpaceInUse -= f.length();
			f.delete();
		}
		
		// Evicted thumbs also leave the map, so the next getThumb for their URL downloads again.
		while (mLastUsedThumbs.size() > 1 && mDiskSpaceInUse > mNominalSdUseB)
		{
			Thumb t = mLastUsedThumbs.removeFirst();
			mThumbs.remove(t.getUrl());
			
			if (t.getFile() != null)
			{
				mDiskSpaceInUse -= t.getFile().length();
				t.getFile().delete();
			}
		}
	}

	
	private static Random smRandom = new Random();

	/**
	 * Once set, results are posted through runOnUiThread, which runs them at once when already on
	 * the UI thread.
	 */
	public synchronized void setAct(Activity act)
	{
		mAct = act;
	}
	
	public void shutDown()
	{
		// Tasks already queued still run; no new ones are accepted.
		mExecutor.shutdown();
	}

}
