package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings a group's article-view HTML template up to date in the background. The template is a zip
 * at the group's template url; it is unpacked into the group's template directory
 * ({@link PdfReader#getArticleViewHtmlTemplateDir(int)}). The url and the server's Last-Modified
 * of the unpacked version are kept in the directory, so the zip is only fetched again when the url
 * changes or the server has a newer one (If-Modified-Since). Groups without a template url are
 * left alone.
 */
public class AvHtmlTemplateUpdateTask extends Thread {

	public static final String TAG = "AvHtmlTemplateUpdate";
	public static final String VERSION_FILE = ".templateVersion";

	/**
	 * Groups whose update is running; a second task for the same group ends at once.
	 */
	private static final HashSet<Integer> mRunning = new HashSet<Integer>();

	private final PdfGroup mGroup;

	public AvHtmlTemplateUpdateTask(PdfGroup group) {
		super("AvHtmlTemplateUpdateTask");
		mGroup = group;
	}

	@Override
	public void run() {
		if (mGroup == null || mGroup.getAvTemplateUrl() == null)
			return;
		final int groupId = mGroup.getParentGroupIdOrSelfId();
		synchronized (mRunning) {
			if (!mRunning.add(groupId))
				return;
		}
		try {
			update(mGroup.getAvTemplateUrl(), PdfReader.getArticleViewHtmlTemplateDir(groupId));
		} catch (Throwable t) {
			FLog.log(TAG, "template update failed for group " + groupId, t);
		} finally {
			synchronized (mRunning) {
				mRunning.remove(groupId);
			}
		}
	}

	protected void update(String url, File dir) throws IOException {
		String[] version = readVersion(dir);
		File zip = new File(dir.getParentFile(), dir.getName() + ".download.zip");
		P4PHttp.RequestBuilder rb = App.get().p4pHttp().GET(url).saveResponseAsFile(zip);
		if (version != null && url.equals(version[0]) && version[1] != null && dir.isDirectory())
			rb.addHeader("If-Modified-Since", version[1]);
		P4PHttp.Response resp = rb.execSync();
		try {
			if (resp == null || !resp.success() || resp.code() != 200)
				return; // 304: the unpacked template is current; anything else: keep what we have

			File tmpDir = new File(dir.getParentFile(), dir.getName() + ".new");
			deleteRecursive(tmpDir);
			unzip(zip, tmpDir);
			String lastModified = resp.headers() != null ? resp.headers().get(P4PHttp.HTTP_LAST_MODIFIED) : null;
			writeVersion(tmpDir, url, lastModified);

			deleteRecursive(dir);
			if (!tmpDir.renameTo(dir))
				throw new IOException("cannot move template to " + dir);
		} finally {
			zip.delete();
		}
	}

	private static String[] readVersion(File dir) {
		File f = new File(dir, VERSION_FILE);
		if (!f.exists())
			return null;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String url = r.readLine();
			String lastModified = r.readLine();
			return new String[]{url, lastModified};
		} catch (IOException e) {
			return null;
		}
	}

	private static void writeVersion(File dir, String url, String lastModified) throws IOException {
		try (FileWriter w = new FileWriter(new File(dir, VERSION_FILE))) {
			w.write(url);
			w.write('\n');
			if (lastModified != null)
				w.write(lastModified);
		}
	}

	private static void unzip(File zip, File targetDir) throws IOException {
		if (!targetDir.mkdirs() && !targetDir.isDirectory())
			throw new IOException("cannot create " + targetDir);
		String root = targetDir.getCanonicalPath() + File.separator;
		byte[] buf = new byte[32 * 1024];
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				File out = new File(targetDir, e.getName());
				if (!out.getCanonicalPath().startsWith(root))
					throw new IOException("zip entry outside the template: " + e.getName());
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(zis, os, buf);
				}
			}
		}
	}

	private static void copy(InputStream is, OutputStream os, byte[] buf) throws IOException {
		int n;
		while ((n = is.read(buf)) > 0)
			os.write(buf, 0, n);
	}

	private static void deleteRecursive(File f) {
		if (f == null || !f.exists())
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteRecursive(c);
		f.delete();
	}
}
