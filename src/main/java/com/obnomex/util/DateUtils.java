package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day based date helpers in the device's time zone.
 */
public class DateUtils {

	/** Sets the calendar to 00:00:00.000 of its day, in place, and returns it. */
	public static Calendar normalizeToDayStart(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** Sets the calendar to 23:59:59.999 of its day, in place, and returns it. */
	public static Calendar normalizeToDayEnd(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal;
	}

	/** A new date at 00:00:00.000 of the given date's day. */
	public static Date normalizeToDayStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return normalizeToDayStart(cal).getTime();
	}

	/** A new date at 23:59:59.999 of the given date's day. */
	public static Date normalizeToDayEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return normalizeToDayEnd(cal).getTime();
	}

	/** True when both dates fall on the same calendar day; false when either is null. */
	public static boolean isSameDay(Date d1, Date d2) {
		if (d1 == null || d2 == null) return false;
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		return c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
