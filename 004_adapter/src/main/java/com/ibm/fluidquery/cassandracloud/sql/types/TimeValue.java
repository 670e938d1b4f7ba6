/*
 * Holds a time of day as seconds since midnight, nanoseconds and a zone offset in seconds,
 * comparing all three.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * A time of day as seconds since midnight plus nanoseconds, with the zone offset in seconds.
 */
public class TimeValue {

    private final int secondOfDay;
    private final int nanos;
    private final int zoneOffset;

    public TimeValue(int secondOfDay, int nanos, int zoneOffset) {
        this.secondOfDay = secondOfDay;
        this.nanos = nanos;
        this.zoneOffset = zoneOffset;
    }

    public int getSecondOfDay() {
        return secondOfDay;
    }

    public int getNanos() {
        return nanos;
    }

    public int getZoneOffset() {
        return zoneOffset;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeValue && secondOfDay == ((TimeValue) other).secondOfDay
                && nanos == ((TimeValue) other).nanos && zoneOffset == ((TimeValue) other).zoneOffset;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields, matching equals.
        return (secondOfDay * 31 + nanos) * 31 + zoneOffset;
    }

    @Override
    public String toString() {
        // Leaves out the zone offset; LocalTime rejects seconds outside 0 to 86399 and nanoseconds
        // outside 0 to 999,999,999, so 3661 seconds prints as 01:01:01.
        return java.time.LocalTime.ofSecondOfDay(secondOfDay).withNano(nanos).toString();
    }
}
