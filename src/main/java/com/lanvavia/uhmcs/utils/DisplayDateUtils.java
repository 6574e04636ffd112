/*
 * Formats and parses dates for display (day first) and for the API (year first), and works out the
 * business day for the logged-in user's region. businessDayApiDate reads the regional cutoff time
 * and timezone through regionalOrNull, moves back one calendar day when the instant is before the
 * cutoff, and formats in that zone; todayApiDate and todayDisplayDate feed the current time
 * through it. apiDateToDisplay and formatCheckoutTime normalise incoming strings by trying a list
 * of formats and hand back the trimmed input when none fits. Every helper builds a new
 * SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.LoginBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时区规则：
 * 1) 业务日按区域时区（regional.timezone，缺省为设备时区）计算；
 * 2) 「当前业务日」按日切算法计算：
 *    若当前时间早于当日 <b>dayCutoff</b>（HH:mm），业务日为<b>前一自然日</b>；
 *    到 dayCutoff 起算进入当日新班次。
 */
public final class DisplayDateUtils {

    public static final String DATE = "dd/MM/yyyy";
    public static final String DATETIME = "dd/MM/yyyy HH:mm:ss";
    public static final String API_DATE = "yyyy-MM-dd";

    private DisplayDateUtils() {
    }

    /**
     * No timezone is set on these formatters, so they format and parse in the device default zone.
     */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat(DATE, Locale.US);
    }

    public static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat(DATETIME, Locale.US);
    }

    public static SimpleDateFormat apiDateFormat() {
        return new SimpleDateFormat(API_DATE, Locale.US);
    }

    public static String formatDate(long timeMillis) {
        return dateFormat().format(new Date(timeMillis));
    }

    /**
     * A null date formats the current time instead of failing.
     */
    public static String formatDate(Date date) {
        return dateFormat().format(date == null ? new Date() : date);
    }

    public static String formatDateTime(long timeMillis) {
        return dateTimeFormat().format(new Date(timeMillis));
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat().format(date == null ? new Date() : date);
    }

    public static String formatDateTimeNow() {
        return formatDateTime(new Date());
    }

    /**
     * 当前业务日（yyyy-MM-dd）。
     * 日切按 userinfo.regional.dayCutoff（如 00:00）；timezone 由 regional.timezone 指定。
     */
    public static String todayApiDate() {
        return businessDayApiDate(System.currentTimeMillis());
    }

    public static String todayDisplayDate() {
        return apiDateToDisplay(todayApiDate());
    }

    /**
     * 业务日 yyyy-MM-dd。
     * 当前时间早于当日 dayCutoff（HH:mm）时取前一自然日。
     * 无 regional / dayCutoff 时按 00:00。
     */
    public static String businessDayApiDate(long instantMillis) {
        LoginBase.DataBean.RegionalBean regional = regionalOrNull();
        // With no regional data these defaults apply: device zone and a 00:00 cutoff, so the
        // business day equals the local calendar date.
        TimeZone tz = TimeZone.getDefault();
        String dayCutoff = "00:00";
        if (regional != null) {
            if (!TextUtils.isEmpty(regional.getDayCutoff())) {
                dayCutoff = regional.getDayCutoff().trim();
            }
            if (!TextUtils.isEmpty(regional.getTimezone())) {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise rather than
                // null, so such an ID selects GMT instead of keeping the device zone.
                TimeZone parsed = TimeZone.getTimeZone(regional.getTimezone().trim());
                if (parsed != null && !TextUtils.isEmpty(regional.getTimezone().trim())) {
                    tz = parsed;
                }
            }
        }

        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(instantMillis);

        // Example: "07:30" gives hour 7 and minute 30, "7" gives hour 7 and minute 0; a
        // non-numeric part resets both to 0, while an out-of-range part resets only itself, so
        // "25:30" gives 00:30.
        String[] hhmm = dayCutoff.split(":");
        int cutoffHour = 0;
        int cutoffMinute = 0;
        try {
            if (hhmm.length >= 1 && !TextUtils.isEmpty(hhmm[0])) {
                cutoffHour = Integer.parseInt(hhmm[0].trim());
            }
            if (hhmm.length >= 2 && !TextUtils.isEmpty(hhmm[1])) {
                cutoffMinute = Integer.parseInt(hhmm[1].trim());
            }
        } catch (NumberFormatException ignored) {
            cutoffHour = 0;
            cutoffMinute = 0;
        }
        if (cutoffHour < 0 || cutoffHour > 23) {
            cutoffHour = 0;
        }
        if (cutoffMinute < 0 || cutoffMinute > 59) {
            cutoffMinute = 0;
        }

        // Worked case: with cutoff 06:00, a local time of 05:59 is before sod and counts toward
        // the previous calendar day, while 06:00 exactly is not before it and stays on the current
        // day.
        Calendar sod = (Calendar) cal.clone();
        sod.set(Calendar.HOUR_OF_DAY, cutoffHour);
        sod.set(Calendar.MINUTE, cutoffMinute);
        sod.set(Calendar.SECOND, 0);
        sod.set(Calendar.MILLISECOND, 0);
        if (cal.before(sod)) {
            cal.add(Calendar.DATE, -1);
        }

        SimpleDateFormat sdf = apiDateFormat();
        // The formatter must use the calendar's zone; in the device zone the same instant could
        // print as a different date.
        sdf.setTimeZone(tz);
        return sdf.format(cal.getTime());
    }

    /**
     * Gives null when the login data, its data block or userinfo is missing, and any exception
     * from the user store is swallowed and treated the same way.
     */
    private static LoginBase.DataBean.RegionalBean regionalOrNull() {
        try {
            LoginBase loginBase = UserUtils.getInstance().getLoginBase();
            if (loginBase != null && loginBase.getData() != null && loginBase.getData().getUserinfo() != null) {
                return loginBase.getData().getUserinfo().getRegional();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Accepts yyyy-MM-dd or an already displayed dd/MM/yyyy and outputs dd/MM/yyyy; blank input
     * gives "". These parsers are lenient, so out-of-range fields roll over instead of failing.
     */
    public static String apiDateToDisplay(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        String value = date.trim();
        try {
            Date parsed = apiDateFormat().parse(value);
            if (parsed != null) {
                return formatDate(parsed);
            }
        } catch (ParseException ignored) {
        }
        try {
            Date parsed = dateFormat().parse(value);
            if (parsed != null) {
                return formatDate(parsed);
            }
        } catch (ParseException ignored) {
        }
        return value;
    }

    /**
     * 结账展示时间，统一为 dd/MM/yyyy HH:mm:ss（仅日期的输入为 dd/MM/yyyy）。
     */
    public static String formatCheckoutTime(String value, String fallback) {
        if (TextUtils.isEmpty(value)) {
            // An empty value yields the fallback, or the current date-time when the fallback is
            // empty too.
            return TextUtils.isEmpty(fallback) ? formatDateTimeNow() : fallback;
        }
        String normalized = value.trim();

        try {
            // Ten digits are read as epoch seconds and multiplied by 1000, e.g. 1000000000 becomes
            // 1000000000000 ms; 11 to 13 digits are taken as milliseconds already.
            if (normalized.matches("\\d{10,13}")) {
                long numeric = Long.parseLong(normalized);
                long epochMillis = normalized.length() <= 10 ? numeric * 1000L : numeric;
                return formatDateTime(epochMillis);
            }
        } catch (Exception ignored) {
        }

        // parse(String) need not consume the whole text, so each pattern with a time is listed
        // before its date-only form; otherwise a value with a time would match the date pattern
        // and lose the time.
        String[] patterns = new String[]{
                DATETIME,
                DATE,
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                API_DATE,
                "yyyy/MM/dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                // Strict, so a year-first pattern refuses a day-first date instead of rolling it over.
                parser.setLenient(false);
                Date parsed = parser.parse(normalized);
                if (parsed != null) {
                    // Patterns without a time of day give dd/MM/yyyy output; all others give the
                    // full dd/MM/yyyy HH:mm:ss.
                    if (pattern.equals(DATE)
                            || pattern.equals(API_DATE)
                            || pattern.equals("yyyy/MM/dd")
                            || pattern.equals("dd-MM-yyyy")) {
                        return formatDate(parsed);
                    }
                    return formatDateTime(parsed);
                }
            } catch (ParseException ignored) {
            }
        }
        return normalized;
    }
}
