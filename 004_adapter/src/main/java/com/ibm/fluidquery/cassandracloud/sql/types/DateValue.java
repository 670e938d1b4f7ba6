/*
 * Holds a date as the TimestampValue of its midnight UTC with no nanoseconds.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

import java.time.LocalDate;

/**
 * A date: the instant of its midnight UTC, in seconds since 1970-01-01.
 */
public class DateValue extends TimestampValue {

    public DateValue(long seconds) {
        super(seconds, 0);
    }

    @Override
    public String toString() {
        // floorDiv rounds toward earlier days, so -1 seconds gives day -1, which prints as
        // 1969-12-31.
        return LocalDate.ofEpochDay(Math.floorDiv(getSeconds(), 86400L)).toString();
    }
}
