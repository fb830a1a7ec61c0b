/*
 * Downloads one zip archive for a ZipDir as a background task, resuming from the bytes already on
 * disk, and then unpacks it, including any nested zip archives, into the ZipDir's directory.
 * doInBackground runs the stages in order: wait for a suitable network, pick a working URL, stream
 * the body with ranged reconnects, extract, and return a status code (3 done, 1 cancelled, -1
 * unknown, -2 network, -3 storage). Progress goes into the shared field mCurrProgress, which
 * onProgressUpdate and onPostExecute forward to one fixed listener, weakly held listeners and the
 * event bus. Network fitness arrives through uiEvent and wakes the worker blocked in
 * blockOnNetworkConditions.
 */
package com.obnomex.util.download.zip;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements 
			ZipDownload, EvReceiver {
	
	/**
	 * Progress runs on a fixed scale of 1000 units: the first 900 cover the download and the last
	 * 100 cover unzipping.
	 */
	private static final int	MAX_PROGRESS = 1000;
	private static final int	MAX_PROGRESS_DOWNLOAD_ZIP = 900;
	private static final int	MAX_PROGRESS_UNZIP = MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP;
	
	private ZipDlManager		mZipDlManager;
	private ZipDir				mZipDir;
	
	/**
	 * Length of the archive file already on disk when the task started; with mFinalFileRange it
	 * gives the byte count logged in onPostExecute.
	 */
	private long				mInitialFileRange;
	private long				mFinalFileRange;
	private long				mStartDownloadTime;
	private ZipDownloadListener	mListener;
	/**
	 * Set by cancel() and cleared by stop(); the download loop treats it like a normal
	 * cancellation.
	 */
	private boolean				mCanceledWithPurge = false;
	/**
	 * Chooses in startDownload between the manager's queue and direct execution.
	 */
	private boolean				mQueued = true;
	private int					mCurrProgress;
	/**
	 * Set once extraction starts; from then on stop() does nothing, so a half-written extraction
	 * is never abandoned through stop().
	 */
	private AtomicBoolean		mUnzipInProgress = new AtomicBoolean(false);
	
	/**
	 * Written by uiEvent on the event thread and read by the worker, hence atomic; false blocks
	 * the worker in blockOnNetworkConditions and aborts a running read.
	 */
	private AtomicBoolean		mNetworkProperForDownload = new AtomicBoolean(false);
	/**
	 * Last value sent to listeners, so onProgressUpdate can drop repeats.
	 */
	protected int				mLastReportedProgress = -1;
	
	/**
	 * Keys are held weakly, so a listener that nobody else references drops out without calling
	 * removeListener.
	 */
	private WeakHashMap<ZipDownloadListener, Void>	mListeners = new WeakHashMap<ZipDownloadListener, Void>();
	/**
	 * PdfPPDService.PPDPartsDownload listeners are stored with themselves as the value, which
	 * keeps them strongly reachable inside the WeakHashMap; all other listeners are held weakly.
	 */
	private WeakHashMap<ZipDownloadCompletedListener, Object>	mDownloadCompletedListeners = new WeakHashMap<ZipDownloadCompletedListener, Object>();
	
	/**
	 * Runs on the worker thread. When the file on disk already covers the known archive size, the
	 * download part is skipped and it goes straight to extraction.
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		FileOutputStream	out	= null;
		InputStream			is = null;
		ZipFile				zipFile	= null;

		// Waits until the network is fit for downloading before any request is made.
		blockOnNetworkConditions();

		// A failed read attempt that gained more than 128 KiB resets the zero-progress counter;
		// otherwise at most three retries are allowed in a row.
		long minPartSize = 131072;					//least progress for a failed try to reset the retry counter
		int zeroProgressRetryCount = 0;
		
		byte[] 			buffer = new byte[128*1024];
		int 			read;
		File zipFinalFile = mZipDir.getZipFile();
		// The existing file length is the resume point; with an unknown archive size (0) the
		// download starts from byte 0 instead.
		mInitialFileRange = zipFinalFile.length();
		
		int 			status;
		
		String urlBase;
		String cUrl = null;
		int selectedUrl = 0;
		String url1 = null;
		long startRange;
		long fileRange;
		long contentLength;
		String finalDlUrl = null;

		mStartDownloadTime = System.currentTimeMillis();
		
		contentLength = mZipDir.getZipSize();
		startRange = contentLength==0?0:mInitialFileRange;
		
		// For a 10,000,000-byte archive the step is 50,000 bytes. If the size is unknown here the
		// step is 0, so only the 333 ms throttle limits updates.
		long progressStep = (contentLength*5) / 1000; //progress is published after each 0.5% downloaded
		
		fileRange = 0;
		
		boolean downloadRetry = true;
		long lastReceivedTs;
		byte[] zipBuffer = buffer;
		
		Integer retError = -1;
		// The recorded error names the stage reached; it is replaced at each later stage and
		// cleared only on success.
		mZipDir.setLastDownloadError("DOWNLOAD FAILED");
		
		if (startRange < contentLength || contentLength == 0) {
			
			boolean fixHttpsUrl = false;
			// Without alternative URLs the list holds just the ZipDir's own URL, so the loop below
			// makes one attempt.
			String[] multipleUrls = mZipDir.getMultipleUrls();

			if (multipleUrls == null) 
				multipleUrls = new String[] {mZipDir.getUrl()};
			
			try {
			  urlBase = mZipDir.getUrl();
			  
			  do {
				try {
					// selectUrl switches the ZipDir to the candidate at this index, and the info
					// file is rewritten so the choice is stored alongside the download.
					mZipDir.selectUrl(selectedUrl);
					
					url1 = mZipDir.getUrl();
					mZipDir.writeInfoFile();
					
					if (!zipFinalFile.exists()) {
						zipFinalFile.createNewFile();
					}
					
					cUrl = url1;

					// Secure downloads use https and append UDID, APPID and SSOID query
					// parameters, choosing "?" or "&" depending on what the URL already ends with;
					// an absent SSO id gives an empty value.
					if (mZipDir.isSecureDownload()) {
						cUrl = url1.replace("http://", "https://");
						String udidparam = "UDID";
						String udidval = Settings.get().getUDID();
						String appidparam = "APPID";
						String appidval = Settings.get().getAppId();
						String sso = Settings.get().getP4PSsoId();
						
						if (!cUrl.contains("?")) {
							cUrl = cUrl + "?" + udidparam + "=" + udidval;
						} else {
							if (cUrl.endsWith("?") || cUrl.endsWith("&")) {
								cUrl = cUrl + udidparam + "=" + udidval;
							} else {
								cUrl = cUrl + "&" + udidparam + "=" + udidval;
							}
						}

						cUrl = cUrl + "&" + appidparam + "=" + appidval;
						
						cUrl = cUrl + "&SSOID=" + (sso==null?"":sso);
						
						// Set after a failed secure attempt, so the same URL is tried once more
						// with an extra flag parameter.
						if (fixHttpsUrl) {
							cUrl += "&AKAMAIFAILED=1";
						}
					}

					finalDlUrl = cUrl;
					mZipDir.setFinalDownloadUrl(finalDlUrl);
					
					Request.Builder req = new Request.Builder().url(cUrl);
					req.header("User-Agent", C.get.getHttpUserAgent());

					if (startRange > 0) {
						if (ZipDlManager.DBG) {
							Log.d("DlManager", "Starting download with range from " + startRange + " for:\n" + zipFinalFile.getParentFile().getName());
						}
						req.header("Range", "bytes=" + startRange + "-");
					} else {
						if (ZipDlManager.DBG) {
							Log.d("DlManager", "Starting download for:\n" + zipFinalFile.getParentFile().getName());
						}
					}
					Request r = req.build();

					OkHttpClient c = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);


					// A second wait, because the network may have become unfit while the request
					// was being built.
					blockOnNetworkConditions();

					Response response = c.newCall(r).execute();

					status = response.code();

					// For a secure download an HTTP 204 ends the search with no stream, which
					// leads to the -1 or -2 return below.
					if (mZipDir.isSecureDownload() && status == 204) {
						// no further URL is tried
						selectedUrl = multipleUrls.length;
						break;
					}
					
					if (status < 400) {
						
						// Keeps the URL after any redirects, so reconnects in the retry loop go
						// straight to the final location.
						cUrl = response.request().url().toString();
						
						// The archive size comes from the response only when the ZipDir did not
						// know it; a length the server does not report falls back to 10 MiB.
						if (contentLength==0) {
							contentLength = response.body().contentLength();
						
						}
						
						if (contentLength < 0) {
							contentLength = 10*1024*1024;
						}
						
						if (ZipDlManager.DBG) {
							Log.d("DlManager", "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + zipFinalFile.getParentFile().getName());
						}
						// A server that ignores the range sends the whole file, which then starts anew.
						if (status != 206)
							startRange = 0;
						is = response.body().byteStream();
						break;
					} else {
						// The first failure of a secure download steps the index back, so after
						// the increment below the same URL is tried again with fixHttpsUrl set;
						// later failures move on.
						if (!fixHttpsUrl && mZipDir.isSecureDownload()) {
							selectedUrl--;
							fixHttpsUrl = true;
						}
						
						response.body().close();
						throw new Exception("Bad HTTP response-" + status + " " + response.message());
					}
				} catch (Exception e1) {
					if (ZipDlManager.DBG) {
						Log.e("DlManager", "Error in URL selecting loop(" +selectedUrl+")" , e1);
					}
				}
				// Reached after any exception, including the thrown bad-status one, so the next
				// candidate URL is tried.
				selectedUrl++;
			  } while (is == null && selectedUrl < multipleUrls.length);
				
				// No usable stream from any URL: the result depends only on whether the manager
				// still sees a network.
				if (is == null) {
					if (mZipDlManager.isNetworkAvailable()) {
						return -1; //Unknown error
					} else {
						return -2; //NetworkError
					}
				}
				
				// Initial progress from the resume point, e.g. 450,000 of 1,000,000 bytes gives
				// 450 * 900 / 1000 = 405.
				mCurrProgress = calcProgress(startRange, contentLength, 0, 1, false); 
				publishProgress(mCurrProgress);
				lastReceivedTs = System.currentTimeMillis();
				EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
				
				// Append mode only when resuming, so that new bytes follow the resumed range.
				out = new FileOutputStream(zipFinalFile, startRange > 0);
				
				fileRange = startRange;
				long lastStartRange = 0;
				long progressSize = 0;
				
				// Each pass reads until the stream ends; an exception either rethrows (cancel, or
				// too many retries without progress) or reconnects with a Range header from the
				// current byte and loops again.
				while (downloadRetry) {
					
					if (ZipDlManager.DBG) {
						Log.d("DlManager", "Start dl-loop with startRange:" + lastStartRange + " fileRange: " + fileRange);
					}
					
					// Bytes gained in this pass are measured from here to decide whether the
					// failure counts as zero progress.
					long tryStartRange = fileRange;
					
					try {
						downloadRetry = false;
						
						read = is.read(zipBuffer);
						while (read > 0) {
							
							out.write(zipBuffer, 0, read);
							fileRange += read;
							progressSize += read;
							
							// Progress is published when a step's worth of bytes or the final byte
							// has arrived, but at most once every 333 ms.
							if ((progressSize > progressStep || fileRange == contentLength)
									&& System.currentTimeMillis() - lastReceivedTs > 333) {
								lastReceivedTs = System.currentTimeMillis();
								mCurrProgress = calcProgress(fileRange, contentLength, 0, 1, false); 
								publishProgress(mCurrProgress);
								progressSize = 0;
							}
							try	{ Thread.sleep(5); } catch (Exception e) {}
							
							// Cancellation throws a plain Exception, which the catch below
							// rethrows; an unfit network throws an IOException that goes through
							// the retry path and then waits in blockOnNetworkConditions.
							if ((isCancelled() || isCancelledWithPurge()) || !mNetworkProperForDownload.get()) {
								if (mNetworkProperForDownload.get())
									throw new Exception();
								else
									throw new IOException("break on network conditions");
							}
							
							read = FilesUtil.readStreamToFillBuffer(is, zipBuffer);
						}
					} catch (Exception e) {
						
						// Cancellation is rethrown to the outer catch, which returns 1 without
						// reconnecting.
						if ((isCancelled()) || isCancelledWithPurge()) {
							throw new Exception();
						}
						
						// Example: a pass that fails after 200,000 new bytes resets the counter
						// and retries; a pass that gains only 10,000 bytes uses one of three
						// zero-progress retries.
						if ((fileRange - tryStartRange) > minPartSize) {
							zeroProgressRetryCount = 0;
							downloadRetry = true;
						} else if (zeroProgressRetryCount < 3) {
							zeroProgressRetryCount++;
							downloadRetry = true;
						}
						
						if (ZipDlManager.DBG) {
							Log.e("DlManager", "Ex in dl-loop; retry=" + downloadRetry + " zeroProgressRetryCount=" + zeroProgressRetryCount, e);
						}
						
						try {
							is.close();
						} catch (Exception ii) {}

						// Out of retries: the exception propagates to the outer catch, which maps
						// it to -1, -2 or -3.
						if (!downloadRetry) {
							throw e;
						}
						
						is = null;
						
						long now = System.currentTimeMillis();
						boolean network = NetworkMonitor.get().isNetworkActive();
						
						// Polls every 2 seconds for up to 120 seconds until the network monitor
						// reports an active network; afterwards it waits 2 more seconds either
						// way.
						while (!network && (System.currentTimeMillis() - now) < 1000*120) {
							if (ZipDlManager.DBG) {
								Log.d("DlManager", "No network..");
							}
							try {
								Thread.sleep(2000);
							} catch (Exception e1) {}
							network = NetworkMonitor.get().isNetworkActive();
						}
						
						try	{ Thread.sleep(2000);} catch (Exception e1) {}
						
						// at least one reconnect attempt, then until a response arrives or the time is up
						status = 0;
						Response response = null;
						// Any response code ends this loop; exceptions sleep 2 seconds and retry
						// until 120 seconds have passed since the network wait began.
						do {
							blockOnNetworkConditions();
							
							if (isCancelled()) {
								throw new IOException("cancelled");
							}
							try {
								Request.Builder req = new Request.Builder().url(cUrl);
								req.header("User-Agent", C.get.getHttpUserAgent());

								if (ZipDlManager.DBG) {
									Log.d("DlManager", "Retry download after " + (fileRange-tryStartRange)/minPartSize + " min parts downloaded at last try, range: " + fileRange + " for:\n" + zipFinalFile.getParentFile().getName() + "");
								}

								req.header("Range", "bytes=" + fileRange + "-");
								Request r = req.build();

								OkHttpClient c = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);

								response = c.newCall(r).execute();

								status = response.code();
							} catch (Exception e2) {
								if (ZipDlManager.DBG) {
									Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis()-now), e2);
								}
								try {
									Thread.sleep(2000);
								} catch (Exception e1) {}
							}	
						} while (status < 100 && (System.currentTimeMillis() - now) < 1000*120);
						
						// A success or redirect status supplies a new stream for the next pass; a
						// status of 400 or above ends the download through the outer catch.
						if (status < 400) {
							if (ZipDlManager.DBG) {
								Log.d("DlManager", "Retry status:" + status + " " + response.message() + " for:\n" + zipFinalFile.getParentFile().getName());
							}
							is = response.body().byteStream();
							// Without a 206 the body starts at byte zero, so the file is reopened
							// without append and the byte count resets to match.
							if (status != 206 && fileRange > 0) {
								out.close();
								out = new FileOutputStream(zipFinalFile, false);
								fileRange = 0;
							}
						} else {
							throw new Exception("Bad HTTP response-" + status + " " + response.message());
						}
					}
					
					lastStartRange = tryStartRange;
				} //retry loop
				
				try {
					out.close();
				} catch (Exception c1) {}
				try {
					
					if (is != null) {
						is.close();
					}
				} catch (Exception c1) {}
				
				
				// Reached only when the download loop ended normally; the value feeds the size
				// logged in onPostExecute.
				mFinalFileRange = fileRange;
			} catch (Exception e2) {
				if (ZipDlManager.DBG) {
					Log.e("DlManager", "Error downloading zip", e2);
				}
				
				// On failure the ZipDir lets go of this task before the result code is chosen.
				mZipDir.releaseDownloadTask();
				
				if ((isCancelled())) {
					return 1; //Cancelled
				} else {
					if (!ZipDlManager.isExternalStorageMounted()) {
						return  -3; //SDCARD
					} else {
						if (mZipDlManager.isNetworkAvailable()) {
							return -1; //Unknown error
						} else {
							return -2; //NetworkError
						}
					}
				}
			} finally {
				try {
					out.close();
				} catch (Exception c1) {}
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception c1) {}
			}
		}
		
		// Reached both after a finished download and when the file on disk was already complete.
		mZipDir.setLastDownloadError("OPEN ZIP FILE");
		
		// From here on stop() is ignored.
		mUnzipInProgress.set(true);
		

		Vector<String> zipsToUnzip = new Vector<String>(5);
		Vector<ZipFile> subzips = new Vector<ZipFile>(5);
		Enumeration entries;
		ZipEntry zipEntry;
		File file;
		
		try {
		
			zipFile = new ZipFile(zipFinalFile);
			
			long totalSize = 0;
			long totalSizeWrite = 0;
			long lastProgressTs;
			Enumeration<? extends ZipEntry> enumer = null;
			
			mZipDir.setLastDownloadError("UNZIP FILE");
			
			enumer = zipFile.entries();
			lastProgressTs = 0;
			
			// First pass: creates directories, collects entries ending in .zip for the second
			// stage and sums the uncompressed sizes for progress.
			while(enumer.hasMoreElements()){
			     ZipEntry ze = (ZipEntry)enumer.nextElement();
			     
			     if (ze.isDirectory()) {
			    	file = new File(mZipDir.getDir(), ze.getName());
			    	
			    	// Each entry's canonical path must lie inside the ZipDir's directory; an entry
			    	// whose path leads outside aborts extraction with a SecurityException.
			    	if(!(file.getCanonicalPath() + File.separator).startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)){
			    		throw new SecurityException("zt");
			    	}else{
				    	if (!file.isDirectory())
							file.mkdirs();
			    	}
			    	continue;
			     }
			     if(ze.getName().endsWith(".zip")){
			    	 zipsToUnzip.add(ze.getName());
			     }
			     totalSize += ze.getSize();
			}
			
			entries = zipFile.entries();
			lastProgressTs = 0;
			
		    // Second pass writes every file entry, stopping between entries and between buffers
		    // when the task is cancelled.
		    while(entries.hasMoreElements() && !isCancelled()){
		         zipEntry = (ZipEntry)entries.nextElement();
		         
		         if (zipEntry.isDirectory())
		        	 continue;
		         
		         file = new File(mZipDir.getDir(), zipEntry.getName());
		         
		         if(!file.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)){
		        	 throw new SecurityException("zt");
		         }

		         if (!file.getParentFile().isDirectory())
		        	 file.getParentFile().mkdirs();
		     
		         out = new FileOutputStream(file);
		         is = zipFile.getInputStream(zipEntry);
		         read = is.read(zipBuffer);
		         while (read > 0 && !isCancelled())
		         {
		        	 out.write(zipBuffer, 0, read);
		        	 totalSizeWrite+=read;

		        	// With nested zips, this stage fills only 900 to 950, leaving 950 to 1000 for
		        	// them; e.g. half the bytes written gives 900 + 50 / 2 = 925.
		        	boolean half = !zipsToUnzip.isEmpty();
		 			mCurrProgress = calcProgress(1, 1, totalSizeWrite, totalSize, half);
		        	if (System.currentTimeMillis() - lastProgressTs > 100) {
		        		publishProgress(mCurrProgress);
		        		lastProgressTs = System.currentTimeMillis();
		        	}
		        	
		        	read = is.read(zipBuffer);
		         }
		         
		         out.close();
		    }
			
		    zipFile.close();
		    
			// Nested archives are extracted into the same directory in two passes as well: sizes
			// are summed first, then entries are written and progress is computed by
			// calcSubZipsProgres.
			if (!zipsToUnzip.isEmpty()) {
				Iterator<String> iterator = zipsToUnzip.iterator();
				totalSize = 0;
				totalSizeWrite = 0;
				while(iterator.hasNext()){
				    file = new File(mZipDir.getDir(), iterator.next());
				    ZipFile z = new ZipFile(file);
				    subzips.add(z);
				    enumer = z.entries();
				    while(enumer.hasMoreElements()){
				       ZipEntry zipEntry1 = (ZipEntry)enumer.nextElement();
				       if (zipEntry1.isDirectory()) {
				    	   File f = new File(mZipDir.getDir(), zipEntry1.getName());
				    	   
				    	   if(!(f.getCanonicalPath() + File.separator).startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)){
				    		   throw new SecurityException("zt");
				    	   }else{
						    	if (!f.isDirectory())
									f.mkdirs();
							}
				    	   continue;
				       }
				       totalSize += zipEntry1.getSize();
				    } 
				}
				
				Iterator<ZipFile> zipIterator = subzips.iterator();
				
				while(zipIterator.hasNext()){
				       ZipFile z = zipIterator.next();
				       ZipEntry zipEntry1;
				       File f;
				       enumer = z.entries();
				       
				       while(enumer.hasMoreElements() && !isCancelled()){
				    	   zipEntry1 = (ZipEntry)enumer.nextElement();
					         
					     if (zipEntry1.isDirectory())
					    	 continue;
					         
					     f = new File(mZipDir.getDir(), zipEntry1.getName());
				         
				         if(!f.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)){
				        	 throw new SecurityException("zt");
				         }
				         
				         if (!f.getParentFile().isDirectory())
				        	 f.getParentFile().mkdirs();
				         
				         out = new FileOutputStream(f);
				         
				         is = z.getInputStream(zipEntry1);
				         read = is.read(zipBuffer);
				         while (read > 0 && !isCancelled())
				         {
				        	 out.write(zipBuffer, 0, read);
				        	 totalSizeWrite+=read;
				        	 
				        	 mCurrProgress = calcSubZipsProgres(totalSizeWrite, totalSize);
				        	 if (System.currentTimeMillis() - lastProgressTs > 100) {
					        	publishProgress(mCurrProgress);
				        		lastProgressTs = System.currentTimeMillis();
					         }
				        	 
				        	 read = is.read(zipBuffer);
				         }
				         
				         out.close();
				         
				         // A zip found inside a nested archive is unpacked into a directory named
				         // after the file with dots replaced by underscores, e.g. "a.zip" becomes
				         // "a_zip".
				         if (f.getName().endsWith(".zip"))
				        	 FilesUtil.zipFileUnpack(f, new File(mZipDir.getDir(), f.getName().replace('.', '_')), true);
				    } 
				       
				       z.close();
				}
				
				 // The nested archive files are deleted once their contents have been extracted.
				 Iterator<String> pathIterator = zipsToUnzip.iterator();
			     
			     while(pathIterator.hasNext()){
			    	 file = new File(mZipDir.getDir(), pathIterator.next());
			    	 file.delete();
			     }
			}  
			
			// The downloaded archive is deleted only after a complete, uncancelled extraction, so
			// a cancelled run leaves it on disk.
			if (!isCancelled()) {
				zipFinalFile.delete();
				
				mZipDir.setLastDownloadError(null);
				return 3;
			} else {
				return 1; //cancelled
			}

		} catch (Exception e) {
			
			// An extraction failure with storage still mounted deletes the whole parent directory
			// of the archive before returning -1; storage problems return -3 and keep the files.
			if (isCancelled()) {
				retError = 1;
			} else if (!ZipDlManager.isExternalStorageMounted()) {
				if (ZipDlManager.DBG) {
		    		Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
				}
				retError = -3;
		    } else {
				if (ZipDlManager.DBG) {
		    		Log.e("DlManager", "Error unpacking zip", e);
				}

	
				try {
					ZipDlManager.deleteDir(zipFinalFile.getParentFile());
				} catch (Exception c1) {}
				retError = -1;
			}
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception c1) {}
			try {
				if (is != null) is.close();
			} catch (Exception c1) {}
			try {
				if (zipFile != null) zipFile.close();
			} catch (Exception c1) {}
			for (ZipFile z : subzips) {
				try {
					z.close();
				} catch (Exception c1) {}
			}
		}
		
		return retError;
	}
	
	/**
	 * Runs on the main thread with the code from doInBackground; negative codes go to error
	 * callbacks and events, anything else marks the ZipDir as status 3 and notifies completion.
	 * Either way the manager is told the task has finished.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		
		long downloadSize = (mFinalFileRange - mInitialFileRange);
		long downloadTime = System.currentTimeMillis() - mStartDownloadTime;
		Log.i("DlManager", TextUtils.formatSizeToMB(downloadSize) + " downloaded(" + (result<0? "INCOMPLETE":"COMPLETE") + ") in " + downloadTime + "ms");
		
		if (result < 0) {
			
			if (mListener != null) {
				mListener.onZipDownloadError(this, result);
			}
		
			// Keys are copied before the callbacks run, so a listener that removes itself during
			// its callback does not change the map being iterated.
			synchronized (mListeners) {
				List<ZipDownloadListener> copy = new ArrayList<ZipDownloadListener>();
				for (ZipDownloadListener l: mListeners.keySet()) {
					copy.add(l);
				}
				
				for (ZipDownloadListener l: copy) {
					l.onZipDownloadError(this, result);
				}
			}
			
			EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
			EV.post("evZipDirDlError", mZipDir);
		} else {
			
			// The final progress value is sent once more before the completed listeners run.
			mZipDir.setLastDownloadError(null);
			mZipDir.setStatus(3);

			
			if (mListener != null) {
				mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
			}
		
			synchronized (mListeners) {
				
				List<ZipDownloadListener> copy = new ArrayList<ZipDownloadListener>();
				for (ZipDownloadListener l: mListeners.keySet()) {
					copy.add(l);
				}
				
				for (ZipDownloadListener l: copy) {
					l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
				}
			}
			
			synchronized (mDownloadCompletedListeners) {
				List<ZipDownloadCompletedListener> copy = new ArrayList<ZipDownloadCompletedListener>();
				for (ZipDownloadCompletedListener l: mDownloadCompletedListeners.keySet()) {
					copy.add(l);
				}
				
				for (ZipDownloadCompletedListener l: copy) {
					l.onZipDownloadCompleted(this);
				}
			}
			
			EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
			EV.post("evZipDirReady", mZipDir);
			
		}
		
		mZipDlManager.finishDownload(this);
	}
	
	/**
	 * The published value is not used; listeners always get mCurrProgress, which may already be
	 * newer than the value that was posted.
	 */
	@Override
	protected synchronized void onProgressUpdate(Integer... progress) {
		
		if (progress.length > 0) {
			progress[0].intValue();
		}
		
		if (mCurrProgress == mLastReportedProgress) 
			return;
		
		mLastReportedProgress = mCurrProgress;
		
		if (mListener != null) {
			mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
		}
		
		synchronized (mListeners) {
			List<ZipDownloadListener> copy = new ArrayList<ZipDownloadListener>();
			for (ZipDownloadListener l: mListeners.keySet()) {
				copy.add(l);
			}
			
			for (ZipDownloadListener l: copy) {
				l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
			}
		}
		
		EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
	}
	
	/**
	 * Starting progress is taken from the ZipDir on the 0 to 900 download scale, so a resumed
	 * download does not show zero.
	 */
	ZipDownloadTask(ZipDlManager zipDlManager, ZipDir zipDir, boolean queued) {
		mZipDlManager = zipDlManager;
		mZipDir = zipDir;
		mQueued = queued;
		mCurrProgress = mZipDir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
	}
	
	/**
	 * Below the full archive size the result is the download share, e.g. 300 of 600 bytes gives
	 * 450; otherwise it is 900 plus the unzip share, scaled to 50 with nested zips or to 100
	 * without.
	 */
	private int calcProgress(long zipCurrent, long zipTotal, long unzipCurrent, long unzipTotal, boolean hasSubZips) {
		if (zipCurrent < zipTotal) {
			return (int) (zipCurrent * MAX_PROGRESS_DOWNLOAD_ZIP / zipTotal);
		} else {
			return (int) (MAX_PROGRESS_DOWNLOAD_ZIP + unzipCurrent * (hasSubZips?50:MAX_PROGRESS_UNZIP)/ unzipTotal);
		}
	}
	
	/**
	 * Maps nested-archive bytes onto 950 to 1000, e.g. 1 of 4 MB written gives 900 + 50 + 50 / 4 =
	 * 962.
	 */
	private int calcSubZipsProgres(long zipCurrent, long zipTotal) {
		return (int) (MAX_PROGRESS_DOWNLOAD_ZIP + MAX_PROGRESS_UNZIP/2 + zipCurrent * (MAX_PROGRESS_UNZIP/2)/ zipTotal);
	}

	@Override
	public int getProgress() {
		return mCurrProgress;
	}

	@Override
	public int getProgressMax() {
		return MAX_PROGRESS;
	}

	@Override
	public ZipDir getZipDir() {
		return mZipDir;
	}

	/**
	 * Cancels and interrupts the worker; an interrupt ends a wait in blockOnNetworkConditions, and
	 * the purge flag makes the download loop stop.
	 */
	@Override
	public void cancel() {
		mCanceledWithPurge = true;
		cancel(true);
	}
	
	public boolean isCancelledWithPurge() {
		return mCanceledWithPurge;
	}

	/**
	 * Unlike cancel, this resets the ZipDir to status 0 and tells the manager right away rather
	 * than waiting for onPostExecute.
	 */
	@Override
	public void stop() {
		
		if (mUnzipInProgress.get())
			return;
		
		mCanceledWithPurge = false;
		cancel(true);
		
		mZipDir.setStatus(0);
		EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
		
		mZipDlManager.finishDownload(this);
	}
	
	/**
	 * Registers for network status events and reads the current fitness before the worker starts,
	 * so the first blockOnNetworkConditions call sees a real value.
	 */
	@Override
	protected void onPreExecute() {
		EV.register("evNetworkMonitorStatusUpdate", this);
		
		mNetworkProperForDownload.set(NetworkMonitor.get().isNetworkProperForDownload());
		
		if (mListener != null) {
			mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
		}
		
		synchronized (mListeners) {
			List<ZipDownloadListener> copy = new ArrayList<ZipDownloadListener>();
			for (ZipDownloadListener l: mListeners.keySet()) {
				copy.add(l);
			}
			
			for (ZipDownloadListener l: copy) {
				l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
			}
		}
	}

	@Override
	public synchronized void setListener(ZipDownloadListener listener) {
		mListener = listener;
	}

	@Override
	public synchronized void addListener(ZipDownloadListener listener) {
		synchronized (mListeners) {
			mListeners.put(listener, null);
		}
	}

	@Override
	public void removeListener(ZipDownloadListener listener) {
		synchronized (mListeners) {
			if (mListeners.keySet().contains(listener)) mListeners.remove(listener);
		}
	}
	
	@Override
	public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
		if (listener == null) return;
		
		synchronized (mDownloadCompletedListeners) {
			// Only this listener type is stored with itself as the value, which keeps it from
			// being collected while registered.
			if (listener instanceof PdfPPDService.PPDPartsDownload) {
				mDownloadCompletedListeners.put(listener,  listener);
			} else {
				mDownloadCompletedListeners.put(listener,  null);
			}
		}
	}

	@Override
	public void removeDownloadCompletedListener(ZipDownloadCompletedListener listener) {
		if (listener == null) return;
		
		synchronized (mDownloadCompletedListeners) {
			if (mDownloadCompletedListeners.keySet().contains(listener)) mDownloadCompletedListeners.remove(listener);
		}
	}

	/**
	 * Returns false when the task is cancelled or there is no network or mounted storage. Queued
	 * tasks run on the manager's executor only at queue position 0 and status 2 marks them as
	 * waiting; direct tasks run at once via execute.
	 */
	@Override
	public synchronized boolean startDownload() {
		
		if (isCancelled()) {
			EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
			return false;
		}
		if (mZipDir.getStatus() == ZipDir.DOWNLOADING) {
			EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
			return true;
		}
		
		if (mZipDlManager.isNetworkAvailable() && ZipDlManager.isExternalStorageMounted()) {
			
			if (mQueued) {
				if (ZipDlManager.DBG) {
					Log.d("DlManager", "Start queued download of " + mZipDir.getUrl());
				}
				int pos = mZipDlManager.enqueue(mZipDir);
				
				if (pos == 0 && getStatus() == Status.PENDING) {
					mZipDir.setStatus(1);
					executeOnExecutor(ZipDlManager.taskExecutor, (Void)null);
				} else {
					mZipDir.setStatus(2);
				}
				
			} else {
				if (ZipDlManager.DBG) {
					Log.d("DlManager", "Start direct download of " + mZipDir.getUrl());
				}
				
				// A direct task that has already run and whose ZipDir is no longer downloading is
				// cancelled, since an AsyncTask can be executed only once.
				if (getStatus() == Status.PENDING) {
					mZipDir.setStatus(1);
					mZipDlManager.setCurrDownload(mZipDir);
					execute((Void)null);
				} else if (mZipDir.getStatus() != ZipDir.DOWNLOADING) {
					cancel();
				}
			}
			
			EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * After the task has finished, events are no longer handled.
	 */
	@Override
	public boolean uiEvent(String event, Object param) {
		
		if (getStatus() == Status.FINISHED) {
			return false;
		}
		
		if (event.equals("evNetworkMonitorStatusUpdate")) {
			
			boolean prevStatus = mNetworkProperForDownload.get();
			boolean proper = NetworkMonitor.get().isNetworkProperForDownload();
			mNetworkProperForDownload.set(proper);

			Log.e("DlManager", "ZipDownload - new network state proper for download: " + proper);
			
			// Only a change from unfit to fit wakes the worker; other changes take effect through
			// the flag alone.
			if (!prevStatus && proper) {
				synchronized(this) {
					this.notify();
				}
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Holds the task's monitor while waiting, so uiEvent's notify reaches it. The 5 second timeout
	 * re-checks the flag even without a notify, and an interrupt ends the wait because the catch
	 * is outside the loop.
	 */
	protected synchronized void blockOnNetworkConditions() {
		Log.e("DlManager", "blockOnNetworkConditions - enter");
		try {
			while (!mNetworkProperForDownload.get()) {
				this.wait(5000L);
			}
		} catch (Throwable t) {
		}
		Log.e("DlManager", "blockOnNetworkConditions - exit");
	}
}
