package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Text helpers: file loading, size and percent formatting, HTML tag stripping, string sorting
 * and fonts from the assets.
 */
public class TextUtils {

	private static final HashMap<String, Typeface> mFontCache = new HashMap<>();

	/**
	 * Reads the whole file as UTF-8 text. Returns null when the file cannot be read.
	 */
	public static String loadTextFile(File f) {
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Throwable t) {
			}
		}
	}

	/** Size in bytes as megabytes with one decimal, e.g. 1572864 gives "1,5 MB". */
	public static String formatSizeToMB(long size) {
		return String.format(Locale.GERMANY, "%.1f MB", size / (1024.0 * 1024.0));
	}

	/** Size in bytes in the largest unit that keeps the value at least 1: B, KB, MB or GB. */
	public static String formatSizeSmart(long size) {
		if (size < 1024L) return size + " B";
		if (size < 1024L * 1024L) return String.format(Locale.GERMANY, "%.1f KB", size / 1024.0);
		if (size < 1024L * 1024L * 1024L) return String.format(Locale.GERMANY, "%.1f MB", size / (1024.0 * 1024.0));
		return String.format(Locale.GERMANY, "%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
	}

	/** Whole percent of progress out of max, e.g. 250 of 1000 gives "25%". A max of 0 gives "0%". */
	public static String getPercent(int progress, int max) {
		int percent = max > 0 ? (int) ((long) progress * 100L / max) : 0;
		return percent + "%";
	}

	/** Removes every HTML tag, keeping the text between them. Null stays null. */
	public static String removeHtmlTags(String s) {
		if (s == null) return null;
		return s.replaceAll("<[^>]*>", "");
	}

	/** Collapses runs of whitespace characters into one space. */
	public static String reduceWhiteSpaceChars(String s) {
		if (s == null) return null;
		return s.replaceAll("\\s{2,}", " ");
	}

	/** A locale-aware collator of the device's default locale, ignoring case differences. */
	public static Collator getDefaultCollator() {
		Collator c = Collator.getInstance(Locale.getDefault());
		c.setStrength(Collator.SECONDARY);
		return c;
	}

	/** Comparator sorting strings alphabetically by the default collator. */
	public static Comparator<String> createStringComparator() {
		final Collator collator = getDefaultCollator();
		return new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return collator.compare(lhs, rhs);
			}
		};
	}

	/** A minimal HTML page showing the text centered horizontally and vertically. */
	public static String generateSimpleHtmlWithCenteredText(String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>html,body{height:100%;margin:0;}"
				+ "body{display:flex;align-items:center;justify-content:center;text-align:center;"
				+ "font-family:sans-serif;padding:0 16px;box-sizing:border-box;}</style>"
				+ "</head><body><div>" + (text != null ? text : "") + "</div></body></html>";
	}

	/** Loads a font from the app's assets, once per path. Returns null when it cannot be loaded. */
	public static Typeface getFontFromAsset(Context context, String fontPath) {
		synchronized (mFontCache) {
			Typeface tf = mFontCache.get(fontPath);
			if (tf == null) {
				try {
					tf = Typeface.createFromAsset(context.getAssets(), fontPath);
					mFontCache.put(fontPath, tf);
				} catch (Throwable t) {
					return null;
				}
			}
			return tf;
		}
	}
}
