package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * An eight-byte signed integer, also used for counter.
 */
public class LongCodecV2 extends ScalarCodec {

    public static LongCodecV2 INSTANCE = new LongCodecV2(SHORT_LENGTHS);

    protected LongCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 8) ? Long.valueOf(toLong(value)) : null;
    }
}
