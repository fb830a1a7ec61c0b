/*
 * Loads image files into bitmaps through one shared, lazily created manager and keeps decoded
 * images in an LRU cache keyed by absolute path. init must run before get returns anything but
 * null. fromFile either reuses a cached bitmap, or creates a FileImage, registers a receiver for
 * its event name and runs it on the disk-loading executor. FileImage.run decodes the file, caches
 * the image only when decoding succeeded and posts the event either way, so waiting views and
 * receivers learn of the result.
 */
package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class ImageManager {
	protected static ImageManager mSingleton;
	protected static ImageManagerFactory mFactory = new ImageManagerFactory();
	
	protected LruCache<String, Image> mCache;
	protected File mCacheDir;
	protected ExecutorService mLoadFromDiskExecutor;
	protected ExecutorService mDownloadExecutor;
	
	public Image fromFile(File f, final ImageView iv){
		Image i = mCache.get(f.getAbsolutePath());
		// A cached entry whose bitmap is null is treated like a miss, so the file is decoded
		// again.
		if(i == null || i.getBitmap() == null){
			i = this.createImageFromFile(f);
			ImageViewSetter ivs = new ImageViewSetter(i, iv);
			EV.register(i.getEvQueueEvent(), ivs);
			mLoadFromDiskExecutor.execute(i);
		} else {
			final Bitmap b = i.getBitmap();
			// Posting to the main looper lets callers on any thread use this, because the view is
			// only touched on the UI thread.
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {
					iv.setImageBitmap(b);
					iv.postInvalidateDelayed(200);
				}
			});
		}
		
		
		return i;
	}
	
	public Image fromFile(File f, EvReceiver er){
		Image i = mCache.get(f.getAbsolutePath());
		// Unlike the ImageView variant, a cache hit is returned without notifying er, and a cached
		// entry is reused even if its bitmap is null.
		if(i == null){
			i = this.createImageFromFile(f);
			if(er != null) EV.register(i.getEvQueueEvent(), er);
			mLoadFromDiskExecutor.execute(i);
		}
		
		
		return i;
	}
	
	public static ImageManager get(){
		return mSingleton;
	}
	
	public static void init(Context ctx, File cacheDir){
		// Only the first call creates the manager; later calls with another directory are ignored.
		if(mSingleton == null){
			mSingleton = mFactory.createImageManager(ctx, cacheDir);
		}
	}
	
	protected Image createImageFromFile(File f){
		Image i = new FileImage();
		i.mFile = f;
		return i;
	}
	
	public ExecutorService getDownloadExecutor() {
		return mDownloadExecutor;
	}
	
	public ExecutorService getLoadFromDiskExecutor() {
		return mLoadFromDiskExecutor;
	}
	
	public static class FileImage extends Image{
		@Override
		public String getEvQueueEvent() {
			return "evImageFile:"+this.getFile().getAbsolutePath();
		}
		
		@Override
		public void run() {
			try {
				Bitmap b = BitmapFactory.decodeFile(mFile.getAbsolutePath());
				
				mBitmap = b;
				
				// Failed decodes are not cached, so the next fromFile call for the same path tries
				// the file again.
				if(b != null){
					ImageManager.get().mCache.put(this.getFile().getAbsolutePath(), this);
				}
				EV.post(getEvQueueEvent(), this);
				
			} catch(Throwable t){
				t.printStackTrace();
			}
		}
	}
}
