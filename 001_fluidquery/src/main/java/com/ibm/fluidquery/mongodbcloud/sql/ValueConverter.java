/*
 * Converts a text timestamp into a TimestampValue of epoch seconds and nanoseconds, and reports
 * bad text as an engine error.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;
import com.ibm.fluidquery.mongodbcloud.sql.types.TimestampValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/** Parses the text forms of values. */
public final class ValueConverter {

    private ValueConverter() {
    }

    /** Reads "yyyy-mm-dd[ hh:mm:ss[.fffffffff]]" (or with 'T') as a UTC timestamp. */
    public static TimestampValue parseTimestamp(String text) throws SqlException {
        // Every space becomes 'T', so a date and a time separated by one space reach
        // LocalDateTime.parse in ISO form. text must not be null.
        String value = text.trim().replace(' ', 'T');
        try {
            // Text without 'T' is a bare date and becomes midnight. The local time is then read as
            // UTC.
            LocalDateTime time = value.indexOf('T') < 0 ? LocalDate.parse(value).atStartOfDay()
                    : LocalDateTime.parse(value);
            return new TimestampValue(time.toEpochSecond(ZoneOffset.UTC), time.getNano());
        } catch (DateTimeParseException e) {
            // The message becomes "Invalid value for the option TIMESTAMP", followed by ": " and
            // the parser's message.
            throw ErrorCodes.wrap(e, 9553, "TIMESTAMP");
        }
    }
}
