package com.cyralor.trademail.lib.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for date parsing objects.
 */
public interface DateParser {

    /**
     * Parses a text string to produce a {@code Date}.
     *
     * @param source the text string to parse
     * @return the parsed value
     * @throws ParseException if the beginning of the specified string
     *                        cannot be parsed.
     */
    public Date parse(String source) throws ParseException;

    /**
     * Parses a text string to produce a {@code Date}.
     *
     * @param source the text string to parse
     * @param pos    the parse position
     * @return the parsed value
     */
    public Date parse(String source, ParsePosition pos);

    /**
     * Gets the pattern used by this parser implementation.
     *
     * @return the pattern.
     */
    public String getPattern();

    /**
     * Gets the time zone used by this parser implementation.
     *
     * @return the time zone.
     */
    public TimeZone getTimeZone();

    /**
     * Gets the locale used by this parser implementation.
     *
     * @return the locale.
     */
    public Locale getLocale();

    /**
     * Parses a text string to produce a {@code Object}.
     *
     * @param source the text string to parse
     * @return the parsed value
     * @throws ParseException if the beginning of the specified string
     *                        cannot be parsed.
     */
    public Object parseObject(String source) throws ParseException;

    /**
     * Parses a text string to produce a {@code Object}.
     *
     * @param source the text string to parse
     * @param pos    the parse position
     * @return the parsed value
     */
    public Object parseObject(String source, ParsePosition pos);
}
