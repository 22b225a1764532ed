package com.cyralor.trademail.lib.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for printing dates.
 */
public interface DatePrinter {


    /**
     * Formats a millisecond {@code long} value.
     *
     * @param millis the millisecond value to format
     * @return the formatted string
     */
    public String format(long millis);

    /**
     * Formats a {@code Date} object.
     *
     * @param date the date to format
     * @return the formatted string
     */
    public String format(Date date);

    /**
     * Formats a {@code Calendar} object.
     *
     * @param calendar the calendar to format
     * @return the formatted string
     */
    public String format(Calendar calendar);

    /**
     * Formats a millisecond {@code long} value into the
     * supplied {@code StringBuffer}.
     *
     * @param millis the millisecond value to format
     * @param buf    the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(long millis, StringBuffer buf);

    /**
     * Formats a {@code Date} object into the
     * supplied {@code StringBuffer}.
     *
     * @param date the date to format
     * @param buf  the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(Date date, StringBuffer buf);

    /**
     * Formats a {@code Calendar} object into the
     * supplied {@code StringBuffer}.
     *
     * @param calendar the calendar to format
     * @param buf      the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(Calendar calendar, StringBuffer buf);

    // Accessors
    // -----------------------------------------------------------------------
    /**
     * Gets the pattern used by this formatter implementation.
     *
     * @return the pattern.
     */
    public String getPattern();

    /**
     * Gets the time zone used by this formatter implementation.
     *
     * @return the time zone.
     */
    public TimeZone getTimeZone();

    /**
     * Gets the locale used by this formatter implementation.
     *
     * @return the locale.
     */
    public Locale getLocale();

    /**
     * Formats a {@code Object} object into the
     * supplied {@code StringBuffer}.
     *
     * @param obj the object to format
     * @param toAppendTo the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
