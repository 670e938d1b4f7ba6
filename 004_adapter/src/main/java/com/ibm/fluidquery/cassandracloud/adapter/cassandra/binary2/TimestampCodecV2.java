/*
 * Decodes a timestamp from eight big-endian bytes of epoch milliseconds into a TimestampValue of
 * seconds and nanoseconds. The value is written back as a quoted UTC literal with millisecond
 * precision, and an empty value reads as null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.sql.types.TimestampValue;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Milliseconds since the epoch; written in CQL as a quoted UTC timestamp.
 */
public class TimestampCodecV2 extends ScalarCodec {

    public static TimestampCodecV2 INSTANCE = new TimestampCodecV2(SHORT_LENGTHS);

    /**
     * Zoned to UTC, so Z always prints +0000 and SSS keeps exactly three fraction digits.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

    protected TimestampCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        if (!sized(value, 8)) {
            return null;
        }
        long millis = toLong(value);
        // floorDiv and floorMod keep the nanoseconds non-negative before the epoch: -1500 ms gives
        // -2 seconds and 500000000 nanoseconds, not -1 and -500000000.
        return new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000);
    }

    @Override
    protected void appendLiteral(Object value, StringBuilder cql) {
        TimestampValue ts = (TimestampValue) value;
        Instant instant = Instant.ofEpochSecond(ts.getSeconds(), ts.getNanos());
        cql.append('\'').append(FORMAT.format(instant)).append('\'');
    }
}
