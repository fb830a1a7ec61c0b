/*
 * Parses a span such as "20y" into a count and a calendar unit, then moves a date forward or back
 * by that span to cap how far apart a start and an end date may lie. getMaxEndDate and
 * getMinStartDate do the date arithmetic through one shared Calendar, and each call overwrites its
 * time. limitEndDate and limitStartDate build on them, keeping whichever of the shifted date and
 * the given bound is nearer. The constructor is protected, so outside code gets an instance from
 * parseParam.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

public class TMGSDateRangeLimit {
    public enum TYPE {
        DAYS, WEEKS, MONTHS, YEARS
    }

    protected int     mNumber;
    protected TYPE    mType;
    /**
     * Scratch calendar reused by every shift, so the returned Date is a snapshot and later calls
     * do not alter it.
     */
    protected Calendar mCalendar = Calendar.getInstance();
    protected TMGSDateRangeLimit() {}

    /**
     * Adds mNumber units of mType to startDate; Calendar.add keeps dates valid, e.g. 1m from Jan
     * 31 lands on the last day of February.
     */
    public Date getMaxEndDate(Date startDate) {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, mNumber);
                break;
            case WEEKS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, mNumber);
                break;
            case YEARS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.YEAR, mNumber);
                break;
            case MONTHS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.MONTH, mNumber);
                break;
            default:
                return startDate;
        }
        return mCalendar.getTime();
    }

    /**
     * Mirror of getMaxEndDate that subtracts the same span from endDate.
     */
    public Date getMinStartDate(Date endDate) {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, -mNumber);
                break;
            case WEEKS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, -mNumber);
                break;
            case YEARS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.YEAR, -mNumber);
                break;
            case MONTHS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.MONTH, -mNumber);
                break;
            default:
                return endDate;
        }
        return mCalendar.getTime();
    }

    /**
     * Returns the earlier of endDate and startDate plus the span, e.g. start Jan 1 with 10d gives
     * Jan 11, so an end of Mar 1 becomes Jan 11 while an end of Jan 5 is kept.
     */
    public Date limitEndDate(Date startDate, Date endDate) {
        Date newEndDate = getMaxEndDate(startDate);
        if (newEndDate.after(endDate))
            return endDate;
        return newEndDate;
    }

    /**
     * Returns the later of startDate and endDate minus the span, e.g. end Mar 1 with 10d gives Feb
     * 19 unless the start already lies after it.
     */
    public Date limitStartDate(Date startDate, Date endDate) {
        Date newStartDate = getMinStartDate(endDate);
        if (newStartDate.before(startDate))
            return startDate;
        return newStartDate;
    }

    /**
     * Returns an instance of {@link TMGSDateRangeLimit} from a string
     * @param str String format should be <number><type> e.g. 20y for 20 years,  10m for 10 months, 6w for 6 weeks, 10000d for 10000 days
     * @return The instance of {@link TMGSDateRangeLimit} on success, otherwise null
     */
    public static TMGSDateRangeLimit parseParam(String str) {
        if (str == null) return null;
        TMGSDateRangeLimit instance = new TMGSDateRangeLimit();
        try {
            // All but the last character is the count, so "10m" gives 10; for "" or a bare "y" the
            // substring or parse throws and the catch below returns null.
            instance.mNumber = Integer.parseInt(str.substring(0, str.length() - 1));
            if (instance.mNumber < 0)
                return null;
            // The unit comes from the last character only and is case-sensitive, so "6W" returns
            // null.
            if (str.endsWith("d"))
                instance.mType = TYPE.DAYS;
            else if (str.endsWith("w"))
                instance.mType = TYPE.WEEKS;
            else if (str.endsWith("m"))
                instance.mType = TYPE.MONTHS;
            else if (str.endsWith("y"))
                instance.mType = TYPE.YEARS;
            else
                return null;
        }  catch (Throwable e) {
            return null;
        }
        return instance;
    }
}
