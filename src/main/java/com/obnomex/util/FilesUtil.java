package com.obnomex.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * File helpers: stream reading, zip unpacking, downloads, modification times and the XOR-masked
 * cache streams.
 */
public class FilesUtil {

	private static OkHttpClient mDownloadClient;

	/**
	 * Reads from the stream until the buffer is full or the stream ends. Returns the number of
	 * bytes read, or -1 when the stream was already at its end.
	 */
	public static int readStreamToFillBuffer(InputStream is, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int read = is.read(buffer, total, buffer.length - total);
			if (read < 0) break;
			total += read;
		}
		return (total == 0 && buffer.length > 0) ? -1 : total;
	}

	/**
	 * Unpacks every entry of the zip file into the target directory, keeping the entries' paths.
	 * Entries that would land outside the target directory are refused. The zip file is deleted
	 * afterwards when deleteZip is set. Returns false when unpacking failed.
	 */
	public static boolean zipFileUnpack(File zip, File targetDir, boolean deleteZip) {
		ZipFile zipFile = null;
		byte[] buffer = new byte[32 * 1024];
		try {
			zipFile = new ZipFile(zip);
			String targetPath = targetDir.getCanonicalPath();
			targetDir.mkdirs();
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(targetDir, entry.getName());
				String entryPath = f.getCanonicalPath();
				if (!entryPath.equals(targetPath) && !entryPath.startsWith(
						targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator)) {
					throw new SecurityException("zip entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if (!f.getParentFile().isDirectory()) f.getParentFile().mkdirs();
				InputStream is = zipFile.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				try {
					int read;
					while ((read = is.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					is.close();
				}
			}
			zipFile.close();
			zipFile = null;
			if (deleteZip) zip.delete();
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			try {
				if (zipFile != null) zipFile.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Downloads the URL into the file, through a temporary file next to it that replaces the
	 * target only when the download is complete. An existing target is kept and true returned
	 * unless overwrite is set. Returns false on any HTTP or I/O failure.
	 */
	public static boolean downloadFileSync(String url, File target, boolean overwrite) {
		if (target.exists() && !overwrite) return true;
		File tmp = new File(target.getAbsolutePath() + ".part");
		Response response = null;
		try {
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			response = downloadClient().newCall(new Request.Builder().url(url).build()).execute();
			if (!response.isSuccessful()) return false;
			InputStream is = response.body().byteStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[32 * 1024];
				int read;
				while ((read = is.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				is.close();
			}
			if (target.exists() && !target.delete()) return false;
			return tmp.renameTo(target);
		} catch (Throwable t) {
			tmp.delete();
			return false;
		} finally {
			if (response != null) response.close();
		}
	}

	private static synchronized OkHttpClient downloadClient() {
		if (mDownloadClient == null) mDownloadClient = new OkHttpClient();
		return mDownloadClient;
	}

	public static boolean setLastModified(File f, long time) {
		return f.setLastModified(time);
	}

	/** Modification time in milliseconds, 0 when the file does not exist. */
	public static long getLastModified(File f) {
		return f.lastModified();
	}

	/**
	 * Opens the file for reading, unmasking every byte with the key: byte i of the file is XOR-ed
	 * with key[i % key.length].
	 */
	public static InputStream openXorFileInputStream(File f, byte[] key) throws FileNotFoundException {
		return new XorInputStream(new FileInputStream(f), key);
	}

	/** Opens the file for writing (replacing its content), masking every byte as the reader expects. */
	public static OutputStream openXorFileOutputStream(File f, byte[] key) throws FileNotFoundException {
		return new XorOutputStream(new FileOutputStream(f), key);
	}

	static class XorInputStream extends FilterInputStream {
		private final byte[] mKey;
		private long mPos = 0;

		XorInputStream(InputStream in, byte[] key) {
			super(in);
			mKey = key;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b < 0) return b;
			return (b ^ mKey[(int) (mPos++ % mKey.length)]) & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			for (int i = 0; i < n; i++) {
				b[off + i] ^= mKey[(int) (mPos++ % mKey.length)];
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = in.skip(n);
			mPos += skipped;
			return skipped;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}

	static class XorOutputStream extends FilterOutputStream {
		private final byte[] mKey;
		private long mPos = 0;

		XorOutputStream(OutputStream out, byte[] key) {
			super(out);
			mKey = key;
		}

		@Override
		public void write(int b) throws IOException {
			out.write((b ^ mKey[(int) (mPos++ % mKey.length)]) & 0xff);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			byte[] masked = new byte[len];
			for (int i = 0; i < len; i++) {
				masked[i] = (byte) (b[off + i] ^ mKey[(int) (mPos++ % mKey.length)]);
			}
			out.write(masked, 0, len);
		}
	}
}
