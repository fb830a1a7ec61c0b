/*
 * Turns a comma-separated list of date-range codes into options, each of which computes its own
 * start date, end date and display label. Each option keeps the search bounds it was created with,
 * and the all-dates option uses them as its range. Relative ranges count back from the day start
 * of TMGSManager's current timestamp rather than the device clock, using the default Calendar.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMGSDateOption {

    public static final boolean DBG = false;

    /**
     * mNum is used only by the XDAYS, XWEEKS, XMONTHS and XYEARS types; the other types are built
     * with 0.
     */
    public enum TYPE {
        ALL_VALID_DATES, // 0
        TODAY, // 0d
        YESTERDAY, // 1d
        XDAYS, // Xd
        XWEEKS, // Xw
        XMONTHS, // Xm
        XYEARS // Xy
    }



    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;
    protected TYPE mType;
    protected int mNum;

    protected TMGSDateOption(TYPE type, int num, Date minSearchDate, Date maxSearchDate) {
        this.mType = type;
        this.mNum = num;
        this.mMinSearchDate = minSearchDate;
        this.mMaxSearchDate = maxSearchDate;
    }

    /**
     * Worked example at 14:30 on a Wednesday: TODAY gives Wednesday 00:00 and YESTERDAY gives
     * Tuesday 00:00. 7d adds 1 - 7 = -6 days and gives the previous Thursday 00:00, so the range
     * covers seven calendar days including today. 2w gives the Wednesday two weeks earlier at
     * 00:00.
     */
    public Date getStartDate() {
        switch (mType) {
            case TODAY: { //...d
                Date curr = new Date(TMGSManager.get().getTimestampMillis());
                // set current day BEGIN
                return DateUtils.normalizeToDayStart(curr);
            }
            case YESTERDAY: { //...d
                Calendar curr = Calendar.getInstance();
                curr.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(curr);
                // switch to yesterday
                curr.add(Calendar.DAY_OF_YEAR, -1);
                return curr.getTime();
            }
            case XDAYS: { //...d
                Calendar curr = Calendar.getInstance();
                curr.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                // set current day BEGIN
                DateUtils.normalizeToDayStart(curr);
                // switch to first/min date
                curr.add(Calendar.DAY_OF_YEAR, 1 - this.mNum);
                return curr.getTime();
            } case XWEEKS: { //...w
                Date curr = new Date(TMGSManager.get().getTimestampMillis());
                // set current day BEGIN
                curr = DateUtils.normalizeToDayStart(curr);
                // switch to first/min date
                Calendar calFirst = Calendar.getInstance();
                calFirst.setTime(curr);
                calFirst.add(Calendar.WEEK_OF_YEAR, -this.mNum);
                return calFirst.getTime();
            }
            case XMONTHS: { //...m
                Date curr = new Date(TMGSManager.get().getTimestampMillis());
                // set current day BEGIN
                curr = DateUtils.normalizeToDayStart(curr);
                // switch to first/min date
                Calendar calFirst = Calendar.getInstance();
                calFirst.setTime(curr);
                // Weeks, months and years are subtracted whole from today's start, so today is not
                // counted as one of them. A month step from the 31st into a shorter month is
                // clamped by Calendar to that month's last day.
                calFirst.add(Calendar.MONTH, -this.mNum);
                return calFirst.getTime();
            } case XYEARS: { //...y
                Date curr = new Date(TMGSManager.get().getTimestampMillis());
                // set current day BEGIN
                curr = DateUtils.normalizeToDayStart(curr);
                // switch to first/min date
                Calendar calFirst = Calendar.getInstance();
                calFirst.setTime(curr);
                calFirst.add(Calendar.YEAR, -this.mNum);
                return calFirst.getTime();
            }
            // ALL_VALID_DATES and any other type start at the minimum search date passed in at
            // parse time.
            case ALL_VALID_DATES:
            default:
                return this.mMinSearchDate;
        }
    }

    /**
     * Tokens are matched exactly, with no trimming: "7d" gives XDAYS 7, but " 7d" is malformed
     * because of the space, and tokens with any other ending are dropped silently. The exact "0d"
     * and "1d" tests come before the d-suffix test, so those tokens become TODAY and YESTERDAY
     * rather than XDAYS. A null input is caught by the outer catch and yields an empty list; the
     * order of the tokens is kept.
     */
    public static List<TMGSDateOption> parseOptions(String searchOptions, Date minSearchDate, Date maxSearchDate) {
        List<TMGSDateOption> out = new ArrayList<>();
        try {
            String[] toks = searchOptions.split(",");
            for (int i=0; i<toks.length; i++) {
                String tok = toks[i];
                // a malformed count skips only its own token
                if (tok.equals("0")) {
                    out.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minSearchDate, maxSearchDate));
                    continue;
                } else if (tok.equals("0d")) {
                    out.add(new TMGSDateOption(TYPE.TODAY, 0, minSearchDate, maxSearchDate));
                    continue;
                } else if (tok.equals("1d")) {
                    out.add(new TMGSDateOption(TYPE.YESTERDAY, 0, minSearchDate, maxSearchDate));
                    continue;
                } else if (tok.endsWith("d")) {
                    try {
                        int days = Integer.parseInt(tok.substring(0, tok.length() - 1));
                        out.add(new TMGSDateOption(TYPE.XDAYS, days, minSearchDate, maxSearchDate));
                    } catch (Throwable ignored) { }
                    continue;
                } else if (tok.endsWith("w")) {
                    try {
                        int weeks = Integer.parseInt(tok.substring(0, tok.length() - 1));
                        out.add(new TMGSDateOption(TYPE.XWEEKS, weeks, minSearchDate, maxSearchDate));
                    } catch (Throwable ignored) { }
                    continue;
                } else if (tok.endsWith("m")) {
                    try {
                        int months = Integer.parseInt(tok.substring(0, tok.length() - 1));
                        out.add(new TMGSDateOption(TYPE.XMONTHS, months, minSearchDate, maxSearchDate));
                    } catch (Throwable ignored) { }
                    continue;
                } else if (tok.endsWith("y")) {
                    try {
                        int years = Integer.parseInt(tok.substring(0, tok.length() - 1));
                        out.add(new TMGSDateOption(TYPE.XYEARS, years, minSearchDate, maxSearchDate));
                    } catch (Throwable ignored) { }
                    continue;
                }
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Every relative type ends at today's start. YESTERDAY ends at yesterday's start, the same
     * instant as its start date. ALL_VALID_DATES ends at the maximum search date given at parse
     * time.
     */
    public Date getEndDate() {
        switch (mType) {
            case TODAY:
            case XDAYS:
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
            case YESTERDAY:
                Calendar curr = Calendar.getInstance();
                curr.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(curr);
                curr.add(Calendar.DAY_OF_YEAR, -1);
                DateUtils.normalizeToDayStart(curr);
                return curr.getTime();
            case ALL_VALID_DATES:
            default:
                return this.mMaxSearchDate;
        }
    }

    /**
     * Weeks, months and years use a separate singular string when the count is 1, while days
     * always use the counted string; the count is passed as the format argument.
     */
    public String getOptionText(Context ctx) {
        switch (mType) {
            case TODAY: {
                return ctx.getString(R.string.p4p_tmgs_date_opt_today);
            }
            case YESTERDAY: {
                return ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
            }
            case XDAYS: {
                return ctx.getString(R.string.p4p_tmgs_date_opt_xdays, this.mNum);
            }
            case XWEEKS: {
                if (this.mNum == 1) {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1week);
                } else {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, this.mNum);
                }
            }
            case XMONTHS: {
                if (this.mNum == 1) {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1month);
                } else {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, this.mNum);
                }
            }
            case XYEARS: {
                if (this.mNum == 1) {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1year);
                } else {
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xyears, this.mNum);
                }
            }
            case ALL_VALID_DATES:
                return ctx.getString(R.string.p4p_tmgs_date_opt_all);
            default:
                return "";
        }
    }



}
