package com.lanvavia.uhmcs.utils;

import java.util.Calendar;

/**
 * Calendar helpers for the "near expiry" warning.
 * All comparisons are made at whole-day granularity, with both dates taken at
 * midnight local time.
 */
public final class NearExpiry {

    /** Default warning window: anything expiring within this many days of "today". */
    public static final int DEFAULT_WARN_DAYS = 30;

    /** Upper bound we will accept from user input (~10 years). */
    private static final int MAX_WARN_DAYS = 3650;

    /**
     * Static helpers only; never instantiated.
     */
    private NearExpiry() {
    }

    /**
     * Returns true when {@code dateString} (YYYY-MM-DD) is on or before
     * {@code today + warnDays} evaluated at midnight local time. Already expired
     * dates also return true; null, short or malformed dates return false.
     */
    public static boolean isNear(String dateString, int warnDays) {
        if (dateString == null) return false;
        String trimmed = dateString.trim();
        if (trimmed.length() < 10) return false;

        // Only the first ten characters are read, so any trailing time part is ignored.
        String[] parts = trimmed.substring(0, 10).split("-");
        if (parts.length < 3) return false;

        int year;
        int month;
        int day;
        try {
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            day = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ex) {
            return false;
        }

        // Reject out-of-range month/day values before Calendar normalizes them.
        if (month < 1 || month > 12 || day < 1 || day > 31) return false;

        Calendar expiry = Calendar.getInstance();
        expiry.set(Calendar.YEAR, year);
        expiry.set(Calendar.MONTH, month - 1);
        expiry.set(Calendar.DAY_OF_MONTH, day);
        // Both calendars start from the current instant, so their time fields are zeroed;
        // otherwise the result would shift with the time of day.
        expiry.set(Calendar.HOUR_OF_DAY, 0);
        expiry.set(Calendar.MINUTE, 0);
        expiry.set(Calendar.SECOND, 0);
        expiry.set(Calendar.MILLISECOND, 0);

        Calendar horizon = Calendar.getInstance();
        horizon.set(Calendar.HOUR_OF_DAY, 0);
        horizon.set(Calendar.MINUTE, 0);
        horizon.set(Calendar.SECOND, 0);
        horizon.set(Calendar.MILLISECOND, 0);
        // A warnDays of 0 gives a 30-day window and 5000 gives 3650. The add carries across month
        // and year ends.
        horizon.add(Calendar.DAY_OF_YEAR, normalizeWarnDays(warnDays));

        // Equal counts as near: an expiry on the horizon day returns true, and so does any past
        // date, since it lies before the horizon.
        return !expiry.after(horizon);
    }

    /**
     * Clamps user-supplied window to a sane range. Zero or negative collapses to
     * {@link #DEFAULT_WARN_DAYS}; very large values cap at {@code MAX_WARN_DAYS}.
     */
    public static int normalizeWarnDays(int warnDays) {
        if (warnDays < 1) return DEFAULT_WARN_DAYS;
        if (warnDays > MAX_WARN_DAYS) return MAX_WARN_DAYS;
        return warnDays;
    }
}
