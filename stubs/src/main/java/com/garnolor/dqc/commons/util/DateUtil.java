// Stands in for the maker's commons library, which cannot be had: date text conversion.
package com.garnolor.dqc.commons.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as US-style text, "MM/dd/yyyy HH:mm:ss.SSS Z" (e.g. "03/14/2024 09:05:07.042 +0100"), in
 * the default time zone. The offset makes the text name one instant, so a date formats and parses
 * back equal, to the millisecond, even across a daylight saving change.
 */
public class DateUtil {

    private static final DateTimeFormatter US_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SSS[ Z]", Locale.US);

    /**
     * Formats the date with its offset; null gives null.
     */
    public static String formatUsDate(Date date) {
        if (date == null) {
            return null;
        }
        // getTime, not toInstant: java.sql.Date does not support toInstant.
        return US_FORMAT.format(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
    }

    /**
     * Parses what formatUsDate writes. Text without the offset is read in the default time zone.
     * Null gives null; malformed text throws DateTimeParseException.
     */
    public static Date parseUsDate(String text) {
        if (text == null) {
            return null;
        }
        TemporalAccessor parsed = US_FORMAT.parse(text.trim());
        LocalDateTime local = LocalDateTime.from(parsed);
        Instant instant;
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            instant = local.toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)));
        } else {
            instant = local.atZone(ZoneId.systemDefault()).toInstant();
        }
        return new Date(instant.toEpochMilli());
    }
}
