package com.obnomex.util.download.zip;

import java.io.File;

class EmptyZipDir extends ZipDir {

	/**
	 * getName is overridden to return this, so getPdfId, isPreviewZip and the event key all read
	 * it.
	 */
	String zipName;
	
	EmptyZipDir(ZipDlManager dm, File baseDir, String name, String url, String contentHash, long size) {
		super(dm, baseDir, name, url, contentHash, size);
		this.zipName = name;
	}

	EmptyZipDir(ZipDlManager dm, File baseDir, String name, String[] urls, String contentHash, long size){
		super(dm, baseDir, name, urls, contentHash, size);
		this.zipName = name;
	}
	
	@Override
	void setStatus(int status) {

	}

	@Override
	public File[] listFiles(String prefix, String suffix) {
		return new File[]{};
	}

	@Override
	public int getPdfId() {
		int pdfId = -1;
		try {
			// A plain numeric name such as "1234" yields 1234 here.
			pdfId = Integer.parseInt(this.getName());
		} catch (Throwable t) {
			// Fallback trace: "42.preview.zip" loses its last 12 characters and yields 42; a name
			// shorter than 12 characters or with a non-numeric stem ends in the inner catch with
			// -1.
			try {
				String n = this.getName();
				// strip the 12-character suffix from the name
				pdfId = Integer.parseInt(n.substring(0, n.length()-12));
			} catch (Throwable t2) {
				pdfId = -1;
			}
		}
		return pdfId;
	}
	
	public static String getEvQueueZipDirEvent(int pdfId) {
		return "pdfZipEvent-"+pdfId;
	}
	
	@Override
	public String getEvQueueZipDirEvent() {
		// Pdf id 42 gives "pdfZipEvent-42"; an unparsable name gives "pdfZipEvent--1".
		return getEvQueueZipDirEvent(getPdfId());
	}
	
	@Override
	public boolean isPreviewZip() {
		String name = getName();
		return name.endsWith(".preview.zip");
	}
	
	@Override
	public void selectUrl(int urlIdx) {
		
	}

	@Override
	public File getPdfCacheDir() {
		return null;
	}

	@Override
	public synchronized boolean delete() {
		return true;
	}

	@Override
	public synchronized int getDownloadProgress(int slot) {
		return 0;
	}

	@Override
	public synchronized ZipDownload getDownloadTask() {
		return null;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public String getName() {
		return zipName;
	}
	
	@Override
	public File[] listFiles() {
		return new File[]{};
	}
	
	@Override
	public synchronized ZipDownload download(boolean relocatePreviewFile) {
		
		// A fresh inert task per call; because startDownload returns false,
		// ZipDlManager.finishDownload discards this entry from the queue head and moves on to the
		// next.
		return new ZipDownload() {
			
			@Override
			public void setListener(ZipDownloadListener listener) {
				
			}
			
			@Override
			public void removeListener(ZipDownloadListener listener) {
				
			}
			
			@Override
			public void removeDownloadCompletedListener(
					ZipDownloadCompletedListener listener) {
				
			}
			
			@Override
			public void stop() {
				
			}
			
			@Override
			public boolean startDownload() {
				return false;
			}
			
			@Override
			public int getProgressMax() {
				// Reports the manager's full scale while getProgress stays 0, so callers see 0 of
				// 1000.
				return ZipDlManager.MAX_DOWNLOAD_PROGRESS;
			}
			
			@Override
			public int getProgress() {
				return 0;
			}
			
			@Override
			public ZipDir getZipDir() {
				return EmptyZipDir.this;
			}
			
			@Override
			public void cancel() {
				
			}
			
			@Override
			public void addListener(ZipDownloadListener listener) {
				
			}
			
			@Override
			public void addDownloadCompletedListener(
					ZipDownloadCompletedListener listener) {
				
			}
		};
	}

}
