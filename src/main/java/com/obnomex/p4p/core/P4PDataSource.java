/*
 * Loads one keyed data object from a server request or from a local cache, and keeps two
 * alternating raw cache files whose modification times decide which one is current. A server load
 * parses the response body while a tee copies the raw bytes into the non-current file. On success
 * that file is stamped with the expected date and the files are re-picked; on failure it is
 * stamped zero. A cache load first tries an optional optimized dump, then re-parses the current
 * raw file. The status field rejects overlapping loads, and asynchronous completion is announced
 * with the "evP4PDataSourceLoaded" event.
 */
package com.obnomex.p4p.core;

import android.os.Environment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class P4PDataSource<T extends P4PDataSource.DataSourceObject> implements EvReceiver {

	public static final String TAG = "P4PDataSource";

	/**
	 * UNKNOWN until the first load; each accepted load sets LOADING and ends in one of the LOADED
	 * or FAILED values.
	 */
	public static enum STATUS {
		UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE
	}

	protected P4PHttp.Request mCurrLoadRequest;
	protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;

	protected String mKey;
	protected Date mCurrLastModified, mCacheLastModified;
	/**
	 * The current file has the newer timestamp, and the other receives the next download, so a
	 * failed download does not overwrite the file being read from.
	 */
	protected File mCacheFile0, mCacheFile1, mCurrDataCacheFile, mNewDataCacheFile, mOptimizedCacheFile;
	/**
	 * Taken from the object passed to a load; the no-argument overloads instantiate it
	 * reflectively, so they only work after a load with an explicit object.
	 */
	protected Class mObjectClass;

	protected T mData;

	/**
	 * Volatile because executor runs of a cache load write it while other threads may poll
	 * getStatus.
	 */
	protected volatile STATUS mStatus = STATUS.UNKNOWN;

	protected int mCacheLoadTrials = 0, mServerLoadTrials = 0;

	public P4PDataSource(String key, String urlRelative, Date currLastModified) {
		this(key, App.get().p4pHttp().p4pGET(urlRelative), currLastModified);
	}

	public P4PDataSource(String key, P4PHttp.RequestBuilder reqBuilder, Date currLastModified) {
		super();

		mKey = key;
		mCurrLoadRequestBuilder = reqBuilder;
		// Truncated to whole seconds, e.g. 1500123 ms becomes 1500000 ms; this value is later
		// written as a file's modification time and compared with it in isUpToDate.
		mCurrLastModified = new Date((currLastModified.getTime() / 1000L) * 1000L);

		File p4pCacheBaseDir = new File(useInternalStorage() ? App.get().getCacheDir() : App.get().getExternalCacheDir(), "tmgs");
		if (!p4pCacheBaseDir.isDirectory() || !p4pCacheBaseDir.exists()) {
			p4pCacheBaseDir.mkdirs();
		}

		// For key "news" the files are "news-opt-0", "news-0" and "news-1".
		mOptimizedCacheFile = new File(p4pCacheBaseDir, mKey + "-opt-0");
		mCacheFile0 = new File(p4pCacheBaseDir, mKey + "-0");
		mCacheFile1 = new File(p4pCacheBaseDir, mKey + "-1");

		// Must run after the file fields are set, since it reads their timestamps.
		setupFilesAndDates();

	}

	public boolean loadFromCache(Executor exe) {
		T newObj = null;
		try {
			// If mObjectClass is still null or instantiation fails, newObj stays null and the
			// overload returns false without loading.
			newObj = (T) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadFromCache(newObj, exe);
	}

	public boolean loadFromCache(final T dataObject, final Executor exe) {
		// False means the load was not started; true only means it was started, so callers check
		// getStatus or wait for the event.
		if (mStatus == STATUS.LOADING || dataObject == null) {
			return false;
		}
		mStatus = STATUS.LOADING;
		mObjectClass = dataObject.getClass();
		mCacheLoadTrials++;

		try {

			mData = dataObject;
			mData.mIsLoadedFromCache = true;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Keeps LOADING while the attempts run, so every failed or skipped optimized attempt
					// leaves a status other than LOADED_CACHE and triggers the fallback below.
					mStatus = STATUS.LOADING;
					long now = System.currentTimeMillis();
					// A missing file has length 0, so this path runs only for a non-empty
					// optimized dump.
					if (mOptimizedCacheFile != null && mOptimizedCacheFile.length() > 0) {
						InputStream optStream = null;
						try {
							optStream = optimizedCacheStream(P4PDataSource.this);
							mData.readStateFromCacheStream(mOptimizedCacheFile.length(), optStream);
							mStatus = STATUS.LOADED_CACHE;
							mData.mStatus = mStatus;
						} catch (Throwable t) {
							// Any failure, including the default reader's exception, falls through
							// to the raw cache file.
							mStatus = STATUS.LOADING;
						}
						finally {
							try { optStream.close(); } catch (Throwable t2) {}
						}
					}

					if (mStatus != STATUS.LOADED_CACHE) {
						InputStream stream = null;
						try {
							stream = currentCacheStream(P4PDataSource.this);
							mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), stream);
							mStatus = STATUS.LOADED_CACHE;
							mData.mStatus = mStatus;

						} catch (Throwable t) {
							mData = null;
							mStatus = STATUS.FAILED_CACHE;
							// reset modification time so the invalid cache file
							// is no longer preferred as the current one
							FilesUtil.setLastModified(mCurrDataCacheFile, 0);
							// With the bad file now at time 0, the other file becomes current and
							// mCacheLastModified drops to its time.
							setupFilesAndDates();
						}
						finally {
							try { stream.close(); } catch (Throwable t) {}
						}
					}

					// The event is posted only for executor runs; synchronous callers read the
					// status after return.
					if (exe != null) {
						EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
					}
				}
			};

			if (exe == null) {
				r.run();
			} else {
				exe.execute(r);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	public boolean loadFromServer(T dataObject, boolean async) {
		if (mStatus == STATUS.LOADING || dataObject == null) {
			return false;
		}
		mStatus = STATUS.LOADING;

		mObjectClass = dataObject.getClass();
		mServerLoadTrials++;

		try {

			mData = dataObject;
			mData.mLoadingFromServerStartTime = System.currentTimeMillis();
			mData.mIsLoadedFromCache = false;
			mData.mKey = mKey;

			// The output stream is opened only when the response is processed, and targets the
			// non-current file chosen at that moment.
			mData.setCacheSupplier(new OutputStreamSupplier() {
				@Override
				public OutputStream openStream() throws IOException {
					return newCacheStream(P4PDataSource.this);
				}
			});
			// The same builder is reused for every server load, each time with the new data object
			// as response processor.
			mCurrLoadRequest = mCurrLoadRequestBuilder.processResponseWith(mData).build();

			if (async) {
				// Completion arrives through uiEvent, which matches the request by identity.
				EV.register("P4PHttp_asyncReqDone", this);
				mCurrLoadRequest.execAsync();
			} else {
				P4PHttp.Response r = mCurrLoadRequest.execSync();
				boolean loaded = r.success();
				// Runs before copying the status so the object receives the final LOADED_SERVER or
				// FAILED_SERVER value.
				newDataLoaded(loaded);
				if (loaded) {
					mData.mStatus = mStatus;
				} else {
					mData = null;
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	public boolean loadFromServer(boolean async) {
		T newObj = null;
		try {
			newObj = (T) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadFromServer(newObj, async);
	}

	/**
	 * Linear search for the first source whose last loaded object has exactly this class;
	 * subclasses do not match, and null is returned if none does.
	 */
	public static <T> P4PDataSource getByClass(List<P4PDataSource> pool, Class<T> cls) {
		for (int i = 0; i < pool.size(); i++) {
			P4PDataSource ds = pool.get(i);
			if (ds.mObjectClass.equals(cls)) {
				return ds;
			}
		}
		return null;
	}

	/**
	 * When the expected date is later than the other file's time, re-picking makes the freshly
	 * written file current.
	 */
	private void newDataLoaded(boolean loaded) {
		if (loaded) {
			FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
			setupFilesAndDates();
			mStatus = STATUS.LOADED_SERVER;
		} else {
			// reset modification time so the invalid cache file
			// is not preferred as the current one
			FilesUtil.setLastModified(mNewDataCacheFile, 0);
			mStatus = STATUS.FAILED_SERVER;
		}
	}

	private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
		if (mCurrDataCacheFile != null && mCurrDataCacheFile.exists()) {
			// Cache files are XOR-encoded with a key from C; every open here uses the same key for
			// reading and writing.
			return FilesUtil.openXorFileInputStream(mCurrDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
		}
		return null;
	}

	private OutputStream openNewDataCacheOutputStream() throws IOException {
		if (mNewDataCacheFile == null) {
			return null;
		}
		if (!mNewDataCacheFile.exists()) {
			mNewDataCacheFile.createNewFile();
		}
		return FilesUtil.openXorFileOutputStream(mNewDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
	}

	private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
		if (mOptimizedCacheFile != null && mOptimizedCacheFile.exists()) {
			return FilesUtil.openXorFileInputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
		}
		return null;
	}

	private OutputStream openOptimizedCacheOutputStream() throws IOException {
		if (mOptimizedCacheFile == null) {
			return null;
		}
		if (!mOptimizedCacheFile.exists()) {
			mOptimizedCacheFile.createNewFile();
		}
		return FilesUtil.openXorFileOutputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
	}

	/**
	 * These static helpers are the entry points the load runnables and the cache supplier use to
	 * reach the private openers.
	 */
	static InputStream currentCacheStream(P4PDataSource ds) throws FileNotFoundException, UnsupportedEncodingException {
		return ds.openCurrentDataCacheInputStream();
	}

	static OutputStream newCacheStream(P4PDataSource ds) throws IOException {
		return ds.openNewDataCacheOutputStream();
	}

	static InputStream optimizedCacheStream(P4PDataSource ds) throws FileNotFoundException, UnsupportedEncodingException {
		return ds.openOptimizedCacheInputStream();
	}

	static OutputStream newOptimizedCacheStream(P4PDataSource ds) throws IOException {
		return ds.openOptimizedCacheOutputStream();
	}

	/**
	 * Ties, including both files missing (0 and 0), make file1 current and file0 the next target.
	 * Example: file0 at 2000 and file1 at 1000 make file0 current, file1 the download target, and
	 * mCacheLastModified 2000.
	 */
	private void setupFilesAndDates() {
		long lastModFile0 = 0;
		long lastModFile1 = 0;
		if (mCacheFile0.exists()) {
			lastModFile0 = FilesUtil.getLastModified(mCacheFile0);
		}
		if (mCacheFile1.exists()) {
			lastModFile1 = FilesUtil.getLastModified(mCacheFile1);
		}

		if (lastModFile0 > lastModFile1) {
			mCacheLastModified = new Date(lastModFile0);
			mCurrDataCacheFile = mCacheFile0;
			mNewDataCacheFile = mCacheFile1;
		} else {
			mCacheLastModified = new Date(lastModFile1);
			mCurrDataCacheFile = mCacheFile1;
			mNewDataCacheFile = mCacheFile0;
		}
	}

	/**
	 * Writes mData's own serialized form to the optimized file, on the executor if one is given;
	 * the default writer writes nothing and any error is ignored.
	 */
	public void dumpOptimizedCache(ScheduledExecutorService exe) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				OutputStream optOutput = null;
				try {
					optOutput = newOptimizedCacheStream(P4PDataSource.this);
					mData.writeStateToCacheStream(optOutput);

				} catch (Throwable t) {
				}

				try {
					optOutput.flush();
					optOutput.close();
				} catch (Throwable t) {
				}
			}
		};

		if (exe == null) {
			r.run();
		} else {
			exe.execute(r);
		}
	}

	public int getCacheLoadTrials() {
		return mCacheLoadTrials;
	}

	public Date getCachedDate() {
		return mCacheLastModified;
	}

	public T getData() {
		return mData;
	}

	public String getKey() {
		return mKey;
	}

	public int getServerLoadTrials() {
		return mServerLoadTrials;
	}

	public STATUS getStatus() {
		return mStatus;
	}

	/**
	 * A missing file, or one reset to 0 after a failed load, counts as no cache.
	 */
	public boolean isCacheAvailable() {
		return mCacheLastModified != null && mCacheLastModified.getTime() > 0;
	}

	/**
	 * Equal dates count as current, e.g. cache 1500000 and expected 1500000 give true.
	 */
	public boolean isUpToDate() {
		return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
	}

	@Override
	public String toString() {
		return "P4PDataSource{" + mObjectClass.getSimpleName() + "-" + getStatus().name() + "-" + (isUpToDate() ? "-UpToDate" : "Old") + '}';
	}

	@Override
	public boolean uiEvent(String evt, Object src) {
		// Handles only the completion of this source's own request, returning false after handling
		// it and true for other events.
		if (src != null && src == mCurrLoadRequest) {
			P4PHttp.Response loadResp = mCurrLoadRequest.getLastResponse();
			boolean loaded = loadResp.success();
			newDataLoaded(loaded);

			if (loaded) {
				mData.mStatus = mStatus;
			} else {
				mData = null;
			}
			EV.post("evP4PDataSourceLoaded", this);
			return false;
		}
		return true;
	}

	public boolean useInternalStorage() {
		return Environment.isExternalStorageEmulated();
	}

	/**
	 * Subclasses parse the raw response in loadStateFromOriginalStream, which also re-parses the
	 * raw cache file, so it must accept exactly the bytes the server sent.
	 */
	public static abstract class DataSourceObject implements P4PHttp.ResponseProcessor {
		protected STATUS mStatus;
		protected boolean mIsLoadedFromCache = false;
		protected long mLoadingFromServerStartTime = 0;

		protected String mKey;
		OutputStreamSupplier cacheSupplier;
		OutputStream cacheOutput;

		void setCacheSupplier(OutputStreamSupplier supplier) {
			cacheSupplier = supplier;
		}

		public STATUS getStatus() {
			return mStatus;
		}

		public boolean isLoadedFromCache() {
			return mIsLoadedFromCache;
		}

		public abstract void loadStateFromOriginalStream(long streamLength, InputStream stream) throws IOException, ParseException;

		/**
		 * Throws by default so loadFromCache falls back to the raw file unless a subclass provides
		 * an optimized reader.
		 */
		public void readStateFromCacheStream(long streamLength, InputStream stream) throws Exception {
			throw new Exception();
		}

		public void writeStateToCacheStream(OutputStream optOutput) {
		}

		@Override
		public final P4PHttp.Response processResponse(P4PHttp.Response response) {

			try {
				P4PHttp.Response boundRes = response;
				long now = System.currentTimeMillis();
				// OkHttp reports -1 here when the length is unknown, and that value is passed on
				// to the parser.
				long clen = boundRes.getOkHttpResponse().body().contentLength();
				InputStream stream = boundRes.getOkHttpResponse().body().byteStream();
				if (cacheSupplier != null) {
					cacheOutput = cacheSupplier.openStream();
				}
				if (cacheOutput != null) {
					stream = new TeeInputStream(stream, cacheOutput);
				}
				loadStateFromOriginalStream(clen, stream);
				now = System.currentTimeMillis();
			} catch (Throwable e) {
				response.setProcessingError(e);
			} finally {
				response.getOkHttpResponse().body().close();
				if (cacheOutput != null) {
					try {
						cacheOutput.close();
					} catch (Throwable thw) {

					}
				}
			}

			return response;
		}
	}

	// Buffered stream that copies everything read into the given output stream
	private static class TeeInputStream extends BufferedInputStream {
		/**
		 * Cleared after the first end of stream so the output is flushed and closed only once.
		 */
		protected OutputStream teeOutput;

		TeeInputStream(InputStream source, OutputStream output) {
			// Only bytes handed to the caller are copied, so an unread remainder of the body never
			// reaches the cache file.
			super(source, 16 * 1024);
			teeOutput = output;
		}

		@Override
		public int read() throws IOException {
			int ret = super.read();
			if (teeOutput != null) {
				if (ret < 0) {
					teeOutput.flush();
					teeOutput.close();
					teeOutput = null;
				} else {
					teeOutput.write(ret);
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// The three-argument super call is needed because the inherited one-argument read
			// calls this class's three-argument override, which would copy each byte twice.
			int ret = super.read(buffer, 0, buffer.length);
			if (teeOutput != null) {
				if (ret < 0) {
					teeOutput.flush();
					teeOutput.close();
					teeOutput = null;
				} else {
					teeOutput.write(buffer, 0, ret);
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buffer, int offset, int len) throws IOException {
			int ret = super.read(buffer, offset, len);
			if (teeOutput != null) {
				if (ret < 0) {
					teeOutput.flush();
					teeOutput.close();
					teeOutput = null;
				} else {
					teeOutput.write(buffer, offset, ret);
				}
			}
			return ret;
		}

		@Override
		public void close() throws IOException {
			super.close();
			// A body closed before its end still closes the output, leaving a partial cache file.
			if (teeOutput != null) {
				teeOutput.flush();
				teeOutput.close();
			}
		}

		@Override
		public boolean markSupported() {
			// Disabled because bytes re-read after a reset would be copied to the output a second
			// time.
			return false;
		}
	}

}
