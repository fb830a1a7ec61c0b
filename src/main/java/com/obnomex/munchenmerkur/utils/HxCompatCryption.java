package com.obnomex.munchenmerkur.utils;

import android.util.Base64;

import com.obnomex.p4p.App;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads values the older app of this package stored encrypted in its preferences (e.g. the login
 * password). Stored form: Base64 (no wrap) of a 16 byte IV followed by the AES/CBC/PKCS5 cipher
 * text; the 128 bit key is the first half of SHA-256 over the package name, which both app
 * generations share.
 */
public class HxCompatCryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int KEY_LENGTH = 16;

	private final byte[] mKey;

	public HxCompatCryption() {
		mKey = deriveKey(App.get().getPackageName());
	}

	/**
	 * @param stored the stored text's bytes (Base64 of IV plus cipher text)
	 * @return the plain bytes; empty for empty input and for anything that does not decrypt, so a
	 * missing or damaged value reads as "no value"
	 */
	public byte[] decrypt(byte[] stored) {
		if (stored == null || stored.length == 0)
			return new byte[0];
		try {
			byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
			if (raw.length <= IV_LENGTH)
				return new byte[0];
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(raw, 0, IV_LENGTH));
			return cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
		} catch (Throwable t) {
			return new byte[0];
		}
	}

	private static byte[] deriveKey(String packageName) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(packageName.getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(digest, KEY_LENGTH);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
