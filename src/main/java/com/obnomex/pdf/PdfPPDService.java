package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.download.zip.ZipDownloadListener;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page-by-page (PPD) documents: the issue directory holds a pages map, and every page's pdf comes
 * in a zip of its own from the page url template ("%d" = page number). This service checks which
 * page files are present, downloads the missing ones one after another (pages the reader shows
 * first) through the zip download manager, moves each page's files into the issue directory and
 * tells the registered readers with a broadcast which pages are ready.
 * <p>
 * Verification runs on a background thread; downloads are started and finished on the main
 * thread.
 */
public class PdfPPDService {

	public static final String ACTION_PPD_PAGES_READY = "com.obnomex.pdf.PPD_PAGES_READY";
	public static final String EXTRA_PDF_DIR = "ppdPdfDir";
	public static final String EXTRA_READY_MAP = "ppdReadyMap";

	/**
	 * Suffix of the download directory of one page's zip: "&lt;issue&gt;.ppd.&lt;page number&gt;".
	 */
	protected static final String PART_DIR_INFIX = ".ppd.";

	protected static PdfPPDPagesMapFactory sPagesMapFactory = new PdfPPDPagesMapFactory();
	protected static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	protected static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	protected static final HashMap<String, IssueState> sIssues = new HashMap<String, IssueState>();

	/**
	 * Told which pages of a document are ready.
	 */
	public interface PPDListener {
		void ppdPagePdfReady(int currReadyCount, int totalCount, boolean[] readyMap);
	}

	/**
	 * Download state of one issue directory.
	 */
	protected static class IssueState {
		File dir;
		Context appContext;
		PPDPagesMap map;
		String urlTemplate;
		String akamaiUrlTemplate;
		boolean secure;
		final LinkedList<Integer> queue = new LinkedList<Integer>();
		PPDPartsDownload current;
	}

	public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory factory) {
		sPagesMapFactory = factory != null ? factory : new PdfPPDPagesMapFactory();
	}

	public static PdfPPDPagesMapFactory getPagesMapFactory() {
		return sPagesMapFactory;
	}

	/**
	 * Registers a receiver for the ready pages of the document in pdfDir. Unregister it with
	 * context.unregisterReceiver.
	 */
	public static PPDBroadcastReceiver registerPPDBroadcastReceiver(Context context, File pdfDir, PPDListener listener) {
		PPDBroadcastReceiver r = new PPDBroadcastReceiver(pdfDir, listener);
		IntentFilter filter = new IntentFilter(ACTION_PPD_PAGES_READY);
		AppsUtil.registerReceiver(context, r, filter, Context.RECEIVER_NOT_EXPORTED);
		return r;
	}

	/**
	 * Checks which page files of the document are present and tells the readers. With
	 * downloadMissing the missing pages are queued for download in page order.
	 */
	public static void requestVerifyAndDownloadPagePdfs(Context context, final File pdfDir, String akamaiUrlTemplate,
														String urlTemplate, boolean secureDownload, final boolean downloadMissing) {
		if (pdfDir == null) {
			return;
		}
		final IssueState state = getState(context, pdfDir, akamaiUrlTemplate, urlTemplate, secureDownload);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// the files are checked as they are now: a page verified before keeps its
				// ready flag in the map even when its file has gone since
				PPDPagesMap freshMap = sPagesMapFactory.loadPagesMap(state.dir);
				if (freshMap == null) {
					return;
				}
				synchronized (state) {
					state.map = freshMap;
				}
				state.map.updateDownloadState(-1);
				broadcast(state);
				if (downloadMissing) {
					synchronized (state) {
						boolean[] ready = state.map.getPagesAvailable();
						for (int i = 0; i < state.map.getPageCount(); i++) {
							int pageNo = state.map.getPageAt(i).getPageNo();
							if (!ready[i] && !state.queue.contains(pageNo) && !isCurrent(state, pageNo)) {
								state.queue.add(pageNo);
							}
						}
					}
					startNextOnMain(state);
				}
			}
		});
	}

	/**
	 * Moves the given pages (page numbers, -1 entries are skipped) to the front of the download
	 * queue, the first one first.
	 */
	public static void requestDownloadCurrentPages(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate,
												   boolean secureDownload, final int[] pageNumbers) {
		if (pdfDir == null || pageNumbers == null) {
			return;
		}
		final IssueState state = getState(context, pdfDir, akamaiUrlTemplate, urlTemplate, secureDownload);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!loadMap(state)) {
					return;
				}
				// the reader asks for pages it does not know as ready: tell it which are (a reader
				// that was still loading missed the broadcast of the verification)
				broadcast(state);
				synchronized (state) {
					for (int k = pageNumbers.length - 1; k >= 0; k--) {
						int pageNo = pageNumbers[k];
						if (pageNo < 0 || isCurrent(state, pageNo) || isReady(state, pageNo)) {
							continue;
						}
						state.queue.remove(Integer.valueOf(pageNo));
						state.queue.addFirst(pageNo);
					}
				}
				startNextOnMain(state);
			}
		});
	}

	/**
	 * Forgets every queued page download, e.g. before the storage moves. Running zip downloads are
	 * stopped by the zip download manager.
	 */
	public static void requestCancelAllTasks(Context context) {
		synchronized (sIssues) {
			for (IssueState s : sIssues.values()) {
				synchronized (s) {
					s.queue.clear();
					s.current = null;
				}
			}
		}
	}

	// ------------------------------------------------------------------ internals

	protected static IssueState getState(Context context, File dir, String akamaiUrlTemplate, String urlTemplate, boolean secure) {
		synchronized (sIssues) {
			IssueState s = sIssues.get(dir.getAbsolutePath());
			if (s == null) {
				s = new IssueState();
				s.dir = dir;
				sIssues.put(dir.getAbsolutePath(), s);
			}
			s.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			if (urlTemplate != null) {
				s.urlTemplate = urlTemplate;
			}
			s.akamaiUrlTemplate = akamaiUrlTemplate;
			s.secure = secure;
			return s;
		}
	}

	protected static boolean loadMap(IssueState state) {
		synchronized (state) {
			if (state.map == null) {
				state.map = sPagesMapFactory.loadPagesMap(state.dir);
			}
			return state.map != null;
		}
	}

	protected static boolean isCurrent(IssueState state, int pageNo) {
		return state.current != null && state.current.mPageNo == pageNo;
	}

	protected static boolean isReady(IssueState state, int pageNo) {
		for (int i = 0; i < state.map.getPageCount(); i++) {
			if (state.map.getPageAt(i).getPageNo() == pageNo) {
				return state.map.getPagesAvailable()[i];
			}
		}
		return false;
	}

	protected static void broadcast(IssueState state) {
		boolean[] ready = state.map.getPagesAvailable().clone();
		Intent intent = new Intent(ACTION_PPD_PAGES_READY);
		intent.setPackage(state.appContext.getPackageName());
		intent.putExtra(EXTRA_PDF_DIR, state.dir.getAbsolutePath());
		intent.putExtra(EXTRA_READY_MAP, ready);
		AppsUtil.putSenderToken(state.appContext, intent);
		state.appContext.sendBroadcast(intent);
	}

	protected static void startNextOnMain(final IssueState state) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				startNext(state);
			}
		});
	}

	/**
	 * Starts the download of the next queued page not ready yet; one page at a time per issue.
	 */
	protected static void startNext(IssueState state) {
		synchronized (state) {
			if (state.current != null || state.urlTemplate == null || ZipDlManager.get() == null) {
				return;
			}
			while (!state.queue.isEmpty()) {
				int pageNo = state.queue.poll();
				if (isReady(state, pageNo)) {
					continue;
				}
				String name = state.dir.getName() + PART_DIR_INFIX + pageNo;
				String url = String.format(Locale.US, state.urlTemplate, pageNo);
				String[] urls = state.akamaiUrlTemplate != null
						? new String[]{String.format(Locale.US, state.akamaiUrlTemplate, pageNo), url}
						: new String[]{url};
				ZipDir zipDir = ZipDlManager.get().getZipDir(name, urls, "ppd", 0);
				if (zipDir == null) {
					continue;
				}
				zipDir.setSecureDownload(state.secure);
				PPDPartsDownload part = new PPDPartsDownload(state, pageNo, zipDir);
				ZipDownload dl = zipDir.download(true);
				dl.addDownloadCompletedListener(part);
				dl.addListener(part);
				state.current = part;
				if (!dl.startDownload()) {
					// no network or storage now: the next verify request queues it again
					dl.removeDownloadCompletedListener(part);
					dl.removeListener(part);
					state.current = null;
					state.queue.clear();
				}
				return;
			}
		}
	}

	/**
	 * Receives the ready pages of one document and hands them to its listener.
	 */
	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		protected final String mPdfDirPath;
		protected final PPDListener mListener;

		public PPDBroadcastReceiver(File pdfDir, PPDListener listener) {
			mPdfDirPath = pdfDir != null ? pdfDir.getAbsolutePath() : null;
			mListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mPdfDirPath == null || !mPdfDirPath.equals(intent.getStringExtra(EXTRA_PDF_DIR))) {
				return;
			}
			// only broadcasts created by this package are handed on
			if (!AppsUtil.isSentByThisPackage(context, intent)) {
				return;
			}
			boolean[] ready = intent.getBooleanArrayExtra(EXTRA_READY_MAP);
			if (ready == null) {
				return;
			}
			int count = 0;
			for (boolean b : ready) {
				if (b) {
					count++;
				}
			}
			mListener.ppdPagePdfReady(count, ready.length, ready);
		}
	}

	/**
	 * The download of one page's zip. When it completes the page's files move into the issue
	 * directory, the page is verified, the readers are told and the next page starts.
	 */
	public static class PPDPartsDownload implements ZipDownloadCompletedListener, ZipDownloadListener {
		protected final IssueState mState;
		protected final int mPageNo;
		protected final ZipDir mZipDir;

		protected PPDPartsDownload(IssueState state, int pageNo, ZipDir zipDir) {
			mState = state;
			mPageNo = pageNo;
			mZipDir = zipDir;
		}

		public int getPageNo() {
			return mPageNo;
		}

		@Override
		public void onZipDownloadCompleted(ZipDownload download) {
			final File partDir = mZipDir.getDir();
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					moveFiles(partDir, mState.dir);
					ZipDlManager m = ZipDlManager.get();
					if (m != null) {
						m.purgeZipDir(mZipDir.getName());
					}
					if (loadMap(mState)) {
						mState.map.updateDownloadState(mPageNo);
						broadcast(mState);
					}
					finished();
				}
			});
		}

		@Override
		public void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max) {
		}

		@Override
		public void onZipDownloadError(ZipDownload download, int error) {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ZipDlManager m = ZipDlManager.get();
					if (m != null) {
						m.purgeZipDir(mZipDir.getName());
					}
					finished();
				}
			});
		}

		protected void finished() {
			synchronized (mState) {
				if (mState.current == this) {
					mState.current = null;
				}
			}
			startNextOnMain(mState);
		}

		/**
		 * Moves the unpacked files (not the download's own bookkeeping files, which start with "_")
		 * into the issue directory.
		 */
		protected static void moveFiles(File from, File to) {
			File[] files = from != null ? from.listFiles() : null;
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isFile() && !f.getName().startsWith("_")) {
					File target = new File(to, f.getName());
					if (target.exists()) {
						target.delete();
					}
					f.renameTo(target);
				}
			}
		}
	}
}
