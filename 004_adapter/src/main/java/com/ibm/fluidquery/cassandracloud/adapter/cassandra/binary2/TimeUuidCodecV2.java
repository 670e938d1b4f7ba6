/*
 * Decodes timeuuid values exactly as UuidCodecV2 does, into the 36-character text form; the type
 * alone differs, not the decoding.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * A version 1 UUID, read as any UUID.
 */
public class TimeUuidCodecV2 extends UuidCodecV2 {

    public static TimeUuidCodecV2 INSTANCE = new TimeUuidCodecV2(SHORT_LENGTHS);

    protected TimeUuidCodecV2(LengthReader lengths) {
        super(lengths);
    }
}
