package com.obnomex.util;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache of web texts (HTML pages such as imprint, privacy and tutorial) by URL, in memory and in
 * the app's cache directory, so that they can be shown without network.
 */
public class WebTextCache {

	public interface Callback {
		/** Called on a background thread; text is null when the page could not be loaded. */
		void onWebTextCacheLoaded(String url, String text);
	}

	private static WebTextCache mSingleton;

	private final HashMap<String, String> mMemory = new HashMap<>();
	private final File mDir;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized WebTextCache get() {
		if (mSingleton == null) {
			mSingleton = new WebTextCache(new File(App.get().getCacheDir(), "webtextcache"));
		}
		return mSingleton;
	}

	WebTextCache(File dir) {
		mDir = dir;
	}

	public synchronized boolean hasCachedUrl(String url) {
		if (url == null) return false;
		return mMemory.containsKey(url) || fileFor(url).isFile();
	}

	/**
	 * Loads the page from the server and caches it; on failure the cached copy is returned, or
	 * null. Blocks: call it off the main thread.
	 */
	public String get(String url) {
		if (url == null || url.length() == 0) return null;
		HttpHelper.Response<String> resp = HttpHelper.RequestGet(url);
		if (resp.httpOK() && resp.getContent() != null) {
			put(url, resp.getContent());
			return resp.getContent();
		}
		return getCached(url);
	}

	/**
	 * Returns the cached text at once when there is one. Otherwise returns null and loads the
	 * page in the background, handing the result (null on failure) to the callback.
	 */
	public String get(final String url, final Callback callback) {
		String cached = getCached(url);
		if (cached != null) return cached;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String text = get(url);
				if (callback != null) callback.onWebTextCacheLoaded(url, text);
			}
		});
		return null;
	}

	private synchronized String getCached(String url) {
		if (url == null) return null;
		String text = mMemory.get(url);
		if (text == null) {
			File f = fileFor(url);
			if (f.isFile()) {
				text = TextUtils.loadTextFile(f);
				if (text != null) mMemory.put(url, text);
			}
		}
		return text;
	}

	private synchronized void put(String url, String text) {
		mMemory.put(url, text);
		mDir.mkdirs();
		File f = fileFor(url);
		File tmp = new File(f.getAbsolutePath() + ".tmp");
		try {
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				fos.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				fos.close();
			}
			if (!tmp.renameTo(f)) tmp.delete();
		} catch (Throwable t) {
			tmp.delete();
		}
	}

	private File fileFor(String url) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			return new File(mDir, sb.toString());
		} catch (Exception e) {
			return new File(mDir, Integer.toHexString(url.hashCode()));
		}
	}
}
