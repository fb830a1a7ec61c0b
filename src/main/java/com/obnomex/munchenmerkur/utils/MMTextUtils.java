package com.obnomex.munchenmerkur.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * German date and size texts of the cover items (home, downloads, buy screen). A null date gives
 * an empty text.
 */
public class MMTextUtils {

	private static final Locale DE = Locale.GERMANY;

	/**
	 * Weekday, e.g. "Montag".
	 */
	public static String formatDateForMainCoverItemDayName(Date date) {
		return format("EEEE", date);
	}

	/**
	 * Day and month, e.g. "14. Mai".
	 */
	public static String formatDateForMainCoverItemDayMonth(Date date) {
		return format("d. MMMM", date);
	}

	/**
	 * Year, e.g. "2024".
	 */
	public static String formatDateForMainCoverItemDayYear(Date date) {
		return format("yyyy", date);
	}

	/**
	 * Full date, e.g. "14.05.2024".
	 */
	public static String formatDateForSupplementCoverItem(Date date) {
		return format("dd.MM.yyyy", date);
	}

	/**
	 * Date range of a multi-day issue, e.g. "14.05. - 20.05.2024"; the start keeps its year when
	 * the two years differ. Without an end date only the release date is given.
	 */
	public static String formatDateForMagazineItem(Date release, Date end) {
		if (end == null)
			return formatDateForSupplementCoverItem(release);
		String start = sameYear(release, end) ? format("dd.MM.", release) : format("dd.MM.yyyy", release);
		return start + " - " + format("dd.MM.yyyy", end);
	}

	/**
	 * Short range without years for small items, e.g. "14.05. - 20.05.". Without an end date only
	 * the release day, e.g. "14.05.".
	 */
	public static String formatSmallDateForMagazineItem(Date release, Date end) {
		if (end == null)
			return format("dd.MM.", release);
		return format("dd.MM.", release) + " - " + format("dd.MM.", end);
	}

	/**
	 * Size in megabytes with one decimal, e.g. 12900000 bytes gives "12,3 MB".
	 */
	public static String formatSizeToMBForCoverItem(long sizeBytes) {
		return String.format(DE, "%.1f MB", sizeBytes / (1024.0 * 1024.0));
	}

	private static String format(String pattern, Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern, DE).format(date);
	}

	private static boolean sameYear(Date a, Date b) {
		if (a == null || b == null)
			return false;
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
	}
}
