package com.obnomex.util;

import android.content.Context;
import android.provider.Settings.Secure;

import com.obnomex.p4p.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted key/value storage in one file: strings and binary blobs under int keys. The file is
 * AES-256-GCM encrypted; the AES key is the SHA-256 of the key bytes the owner gives, and with
 * hardware encryption (the default) also of the device's ANDROID_ID, so such a file opens only on
 * the device that wrote it. A file written with another key does not load.
 *
 * File layout: magic "CST1", 12 byte IV, ciphertext (with GCM tag) of: int n, n x (int key, int
 * len, UTF-8 bytes), int m, m x (int key, int len, bytes).
 */
public class CryptedStorage {

	private static final byte[] MAGIC = { 'C', 'S', 'T', '1' };
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;

	private final File mFile;
	private final byte[] mKey;
	private final Context mContext;
	private boolean mHardwareEnc = true;

	private final HashMap<Integer, String> mStrings = new HashMap<>();
	private final HashMap<Integer, byte[]> mBins = new HashMap<>();

	/** Storage in the file at the given path. */
	public CryptedStorage(String path, byte[] key) {
		mFile = new File(path);
		mKey = key;
		mContext = null;
	}

	/** Storage in the app's private files directory, under the given file name. */
	public CryptedStorage(Context ctx, String fileName, byte[] key) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mFile = new File(mContext.getFilesDir(), fileName);
		mKey = key;
	}

	/**
	 * With hardware encryption on, the device's ANDROID_ID goes into the AES key. Must be set
	 * before the first load/save.
	 */
	public synchronized void setHardwareEnc(boolean hardwareEnc) {
		mHardwareEnc = hardwareEnc;
	}

	// ---- persistence

	/**
	 * Replaces the content with the file's. Returns false, keeping the content, when the file is
	 * missing, damaged or written with another key.
	 */
	public synchronized boolean load() {
		if (!mFile.isFile()) return false;
		try {
			byte[] raw = readFile(mFile);
			if (raw.length < MAGIC.length + IV_LEN) return false;
			for (int i = 0; i < MAGIC.length; i++) {
				if (raw[i] != MAGIC[i]) return false;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey(),
					new GCMParameterSpec(TAG_BITS, raw, MAGIC.length, IV_LEN));
			byte[] plain = cipher.doFinal(raw, MAGIC.length + IV_LEN, raw.length - MAGIC.length - IV_LEN);

			HashMap<Integer, String> strings = new HashMap<>();
			HashMap<Integer, byte[]> bins = new HashMap<>();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plain));
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				int key = dis.readInt();
				byte[] b = new byte[dis.readInt()];
				dis.readFully(b);
				strings.put(key, new String(b, StandardCharsets.UTF_8));
			}
			int m = dis.readInt();
			for (int i = 0; i < m; i++) {
				int key = dis.readInt();
				byte[] b = new byte[dis.readInt()];
				dis.readFully(b);
				bins.put(key, b);
			}
			mStrings.clear();
			mStrings.putAll(strings);
			mBins.clear();
			mBins.putAll(bins);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Writes the whole content encrypted; the file is replaced only when writing succeeded. */
	public synchronized boolean save() {
		File tmp = new File(mFile.getAbsolutePath() + ".tmp");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(mStrings.size());
			for (Map.Entry<Integer, String> e : mStrings.entrySet()) {
				byte[] b = e.getValue().getBytes(StandardCharsets.UTF_8);
				dos.writeInt(e.getKey());
				dos.writeInt(b.length);
				dos.write(b);
			}
			dos.writeInt(mBins.size());
			for (Map.Entry<Integer, byte[]> e : mBins.entrySet()) {
				dos.writeInt(e.getKey());
				dos.writeInt(e.getValue().length);
				dos.write(e.getValue());
			}
			dos.flush();

			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = cipher.doFinal(bos.toByteArray());

			if (mFile.getParentFile() != null) mFile.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				fos.write(MAGIC);
				fos.write(iv);
				fos.write(enc);
				fos.getFD().sync();
			} finally {
				fos.close();
			}
			if (mFile.exists() && !mFile.delete()) return false;
			return tmp.renameTo(mFile);
		} catch (Throwable t) {
			tmp.delete();
			return false;
		}
	}

	/**
	 * Takes over the whole content of another (already loaded) storage, e.g. one read from an
	 * older location. Returns false when there is none.
	 */
	public synchronized boolean loadFrom(CryptedStorage other) {
		if (other == null) return false;
		HashMap<Integer, String> strings;
		HashMap<Integer, byte[]> bins;
		synchronized (other) {
			strings = new HashMap<>(other.mStrings);
			bins = new HashMap<>(other.mBins);
		}
		mStrings.clear();
		mStrings.putAll(strings);
		mBins.clear();
		mBins.putAll(bins);
		return true;
	}

	/** Empties the content in memory; the file changes with the next save. */
	public synchronized void clear() {
		mStrings.clear();
		mBins.clear();
	}

	public synchronized boolean isEmpty() {
		return mStrings.isEmpty() && mBins.isEmpty();
	}

	// ---- strings

	public synchronized String getString(int key) {
		return mStrings.get(key);
	}

	public synchronized String getString(int key, String defValue) {
		String s = mStrings.get(key);
		return s != null ? s : defValue;
	}

	/** A null value removes the key. */
	public synchronized void setString(int key, String value) {
		if (value == null) mStrings.remove(key);
		else mStrings.put(key, value);
	}

	public synchronized void unsetString(int key) {
		mStrings.remove(key);
	}

	public synchronized boolean isSetString(int key) {
		return mStrings.containsKey(key);
	}

	// ---- binary blobs

	public synchronized byte[] getBin(int key) {
		return mBins.get(key);
	}

	/** The blob as a stream, null when it is not set. */
	public synchronized DataInputStream getBinAsStream(int key) {
		byte[] b = mBins.get(key);
		return b != null ? new DataInputStream(new ByteArrayInputStream(b)) : null;
	}

	/** A null value removes the key. */
	public synchronized void setBin(int key, byte[] value) {
		if (value == null) mBins.remove(key);
		else mBins.put(key, value);
	}

	public synchronized void unsetBin(int key) {
		mBins.remove(key);
	}

	public synchronized boolean isSetBin(int key) {
		return mBins.containsKey(key);
	}

	// ---- internals

	private SecretKeySpec secretKey() throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(mKey);
		if (mHardwareEnc) {
			String deviceId = deviceId();
			if (deviceId != null) md.update(deviceId.getBytes(StandardCharsets.UTF_8));
		}
		return new SecretKeySpec(md.digest(), "AES");
	}

	private String deviceId() {
		Context ctx = mContext;
		if (ctx == null && App.get() != null) ctx = App.get().getApplicationContext();
		if (ctx == null) return null;
		return Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
	}

	private static byte[] readFile(File f) throws IOException {
		FileInputStream fis = new FileInputStream(f);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			fis.close();
		}
	}
}
