// Stand-in for ThinDownloadManager's com.thin.downloadmanager.ThinDownloadManager (library not served by any
// registry here): downloads each queued URL to its destination file on worker threads, with retries, resumable
// range requests, and progress / completion / failure callbacks on the main thread (Handler on the main looper).
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ThinDownloadManager implements DownloadManager {

    private static final int BUFFER_SIZE = 8 * 1024;
    /** Progress of a download without known length is reported every this many bytes. */
    private static final long UNKNOWN_LENGTH_PROGRESS_STEP = 64 * 1024;

    private final PriorityBlockingQueue<DownloadRequest> mQueue = new PriorityBlockingQueue<>(11,
            (a, b) -> (a.getPriority() != b.getPriority())
                    ? b.getPriority().ordinal() - a.getPriority().ordinal()
                    : Long.compare(a.getSequence(), b.getSequence()));
    /** Queued and running requests by id; a request leaves when it ends. */
    private final Map<Integer, DownloadRequest> mRequests = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(0);
    private final AtomicLong mNextSequence = new AtomicLong(0);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Ends a transfer that was cancelled or paused while running. */
    private static class StoppedException extends Exception {
    }

    /** An HTTP answer other than 200/206 (or 416 for a complete resumable file). */
    private static class HttpCodeException extends Exception {
        final int mCode;

        HttpCodeException(int code) {
            super("Unhandled HTTP response: " + code);
            mCode = code;
        }
    }

    /** The destination file could not be opened for writing. */
    private static class FileErrorException extends Exception {
        FileErrorException(String message) {
            super(message);
        }
    }

    /**
     * threadPoolSize downloads run at the same time (at least one).
     */
    public ThinDownloadManager(int threadPoolSize) {
        int threads = Math.max(1, threadPoolSize);
        for (int i = 0; i < threads; i++) {
            // Each worker is a daemon thread that loops on the queue until the process ends. This
            // stub has no release() to stop these threads, unlike the library's
            // ThinDownloadManager, whose release() ends its dispatcher threads.
            Thread worker = new Thread(this::workLoop, "ThinDownloadManager-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    @Override
    public int add(DownloadRequest request) {
        int id = mNextId.incrementAndGet();
        request.setDownloadId(id, mNextSequence.incrementAndGet());
        request.mStatus = STATUS_PENDING;
        mRequests.put(id, request);
        mQueue.add(request);
        return id;
    }

    @Override
    public int cancel(int downloadId) {
        DownloadRequest request = mRequests.get(downloadId);
        if (request == null)
            return 0;
        request.mCancelled = true;
        // A queued request ends here; a running one ends in its worker at the next buffer.
        if (mQueue.remove(request))
            finishFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
        return 1;
    }

    @Override
    public void cancelAll() {
        for (Integer id : new ArrayList<>(mRequests.keySet()))
            cancel(id);
    }

    @Override
    public void pauseAll() {
        for (DownloadRequest request : new ArrayList<>(mRequests.values())) {
            request.mPaused = true;
            mQueue.remove(request);
            mRequests.remove(request.getDownloadId());
        }
    }

    @Override
    public int query(int downloadId) {
        DownloadRequest request = mRequests.get(downloadId);
        return (request == null) ? STATUS_NOT_FOUND : request.mStatus;
    }

    private void workLoop() {
        while (true) {
            DownloadRequest request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (request.mPaused)
                continue;
            // cancelled between being taken here and cancel() looking into the queue
            if (request.mCancelled) {
                finishFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                continue;
            }
            process(request);
        }
    }

    /**
     * Runs one download; a connection or transfer error is tried again as long as the retry policy allows, each
     * try continuing the partial file when the request is resumable.
     */
    private void process(DownloadRequest request) {
        request.mStatus = STATUS_STARTED;
        DefaultRetryPolicy policy = (request.getRetryPolicy() != null) ? request.getRetryPolicy() : new DefaultRetryPolicy();
        File dest = destinationFile(request);
        if (dest == null) {
            finishFailed(request, ERROR_FILE_ERROR, "No destination file");
            return;
        }

        while (true) {
            try {
                transfer(request, dest, policy.getCurrentTimeout());
                request.mStatus = STATUS_SUCCESSFUL;
                mRequests.remove(request.getDownloadId());
                postComplete(request);
                return;
            } catch (StoppedException e) {
                if (request.mCancelled && !request.mPaused)
                    finishFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                return;
            } catch (HttpCodeException e) {
                finishFailed(request, ERROR_UNHANDLED_HTTP_CODE, e.getMessage());
                return;
            } catch (FileErrorException e) {
                finishFailed(request, ERROR_FILE_ERROR, e.getMessage());
                return;
            } catch (IOException e) {
                if (request.mCancelled || request.mPaused) {
                    if (request.mCancelled && !request.mPaused)
                        finishFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    return;
                }
                if (!policy.retry()) {
                    finishFailed(request, ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, "Failed after retries: " + e);
                    return;
                }
                request.mStatus = STATUS_RETRYING;
            }
        }
    }

    private static File destinationFile(DownloadRequest request) {
        if (request.getDestinationUri() == null || request.getDestinationUri().getPath() == null)
            return null;
        return new File(request.getDestinationUri().getPath());
    }

    private void transfer(DownloadRequest request, File dest, int timeoutMs)
            throws IOException, StoppedException, HttpCodeException, FileErrorException {
        request.mStatus = STATUS_CONNECTING;

        File dir = dest.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        long existing = (request.isDownloadResumable() && dest.exists()) ? dest.length() : 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            if (existing > 0)
                conn.setRequestProperty("Range", "bytes=" + existing + "-");

            int code = conn.getResponseCode();
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                existing = 0;
            } else if (code == 416 && existing > 0) {
                // the partial file is already the whole resource
                postProgress(request, existing, existing, 100);
                return;
            } else {
                throw new HttpCodeException(code);
            }

            long length = conn.getContentLengthLong();
            long total = (length >= 0) ? existing + length : -1;
            long done = existing;
            request.mStatus = STATUS_RUNNING;

            OutputStream out;
            try {
                out = new FileOutputStream(dest, append);
            } catch (FileNotFoundException e) {
                throw new FileErrorException("Cannot write " + dest + ": " + e.getMessage());
            }

            try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int lastPercent = -1;
                long lastReported = done;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.mCancelled || request.mPaused)
                        throw new StoppedException();
                    o.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            postProgress(request, total, done, percent);
                        }
                    } else if (done - lastReported >= UNKNOWN_LENGTH_PROGRESS_STEP) {
                        lastReported = done;
                        postProgress(request, total, done, 0);
                    }
                }
            }

            if (total >= 0 && done < total)
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Ends the request as failed: it leaves the queue, the destination file is deleted when the request asks for it
     * (a cancelled resumable download keeps its bytes), and the listener hears of it on the main thread.
     */
    private void finishFailed(final DownloadRequest request, final int errorCode, final String message) {
        request.mStatus = STATUS_FAILED;
        mRequests.remove(request.getDownloadId());

        boolean keepPartial = errorCode == ERROR_DOWNLOAD_CANCELLED && request.isDownloadResumable();
        if (request.getDeleteDestinationFileOnFailure() && !keepPartial) {
            File dest = destinationFile(request);
            if (dest != null && dest.exists())
                dest.delete();
        }

        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null)
            mMainHandler.post(() -> listener.onDownloadFailed(request, errorCode, message));
    }

    private void postComplete(final DownloadRequest request) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null)
            mMainHandler.post(() -> listener.onDownloadComplete(request));
    }

    private void postProgress(final DownloadRequest request, final long total, final long done, final int percent) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null)
            mMainHandler.post(() -> listener.onProgress(request, total, done, percent));
    }
}
