/*
 * Holds an instant as epoch seconds plus nanoseconds and converts it to java.sql.Timestamp and ISO
 * text.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

import java.sql.Timestamp;

/**
 * An instant as seconds since 1970-01-01T00:00:00Z plus nanoseconds.
 */
public class TimestampValue {

    private final long seconds;
    private final int nanos;

    public TimestampValue(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public Timestamp toTimestamp() {
        // The milliseconds come only from whole seconds, so the setNanos that follows supplies the
        // whole fraction; setNanos rejects values outside 0 to 999,999,999.
        Timestamp ts = new Timestamp(seconds * 1000L);
        ts.setNanos(nanos);
        return ts;
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact same class, so a DateValue never equals a TimestampValue with the
        // same seconds.
        return other != null && other.getClass() == getClass() && seconds == ((TimestampValue) other).seconds
                && nanos == ((TimestampValue) other).nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanos;
    }

    @Override
    public String toString() {
        // Prints in ISO form in UTC, so seconds 0 with nanos 500,000,000 gives
        // 1970-01-01T00:00:00.500Z.
        return toTimestamp().toInstant().toString();
    }
}
