/*
 * Holds an instant as seconds plus nanoseconds. Two values are equal only when both parts match,
 * and the value prints as an ISO date-time in UTC without an offset.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A timestamp as seconds since 1970-01-01 00:00 UTC and the nanoseconds within that second. */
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

    @Override
    public boolean equals(Object other) {
        return other instanceof TimestampValue && ((TimestampValue) other).seconds == seconds
                && ((TimestampValue) other).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanos;
    }

    @Override
    public String toString() {
        // toString needs nanos within 0 to 999999999, because ofEpochSecond throws
        // DateTimeException otherwise, although the constructor accepts any int.
        return java.time.LocalDateTime.ofEpochSecond(seconds, nanos, java.time.ZoneOffset.UTC).toString();
    }
}
