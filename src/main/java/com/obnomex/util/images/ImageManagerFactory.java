package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Builds the ImageManager: a memory cache of an eighth of the heap (by bitmap bytes), one thread
 * for loading from disk and two for downloads.
 */
public class ImageManagerFactory {

	public ImageManager createImageManager(Context ctx, File cacheDir) {
		ImageManager m = new ImageManager();
		int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		m.mCache = new LruCache<String, Image>(maxBytes) {
			@Override
			protected int sizeOf(String key, Image value) {
				Bitmap b = value.getBitmap();
				return b != null ? b.getByteCount() : 1;
			}
		};
		m.mCacheDir = cacheDir;
		if (cacheDir != null) cacheDir.mkdirs();
		m.mLoadFromDiskExecutor = Executors.newSingleThreadExecutor();
		m.mDownloadExecutor = Executors.newFixedThreadPool(2);
		return m;
	}
}
