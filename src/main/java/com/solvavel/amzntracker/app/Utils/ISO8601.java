package com.solvavel.amzntracker.app.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the seller API's form, ISO 8601 in UTC: 2017-02-20T19:49:35Z.
 */
public final class ISO8601 {

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Writes the calendar's instant in UTC. */
    public static String fromCalendar(final Calendar calendar) {
        return utcFormat().format(calendar.getTime());
    }

    /** The current instant. */
    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    /** Reads a date written with a Z or with an offset such as +00:00; fractions of a second are dropped. */
    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        String s = iso8601string.trim().replace("Z", "+00:00").replaceFirst("\\.\\d+", "");
        if (s.length() != 25) {
            throw new ParseException("Not an ISO 8601 date: " + iso8601string, 0);
        }
        s = s.substring(0, 22) + s.substring(23);
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
