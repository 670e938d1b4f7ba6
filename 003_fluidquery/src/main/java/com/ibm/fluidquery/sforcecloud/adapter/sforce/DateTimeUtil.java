/*
 * Writes an instant as a UTC datetime literal with milliseconds, independent of the JVM's time
 * zone.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats instants as SOQL and SOAP datetime literals in UTC.
 */
final class DateTimeUtil
{
    private DateTimeUtil()
    {
    }

    /** For example 0 gives 1970-01-01T00:00:00.000Z. */
    static String formatMillis(long millis)
    {
        // A new formatter per call, since a SimpleDateFormat instance must not be shared between
        // threads without locking.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
