package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * A four-byte signed integer.
 */
public class IntCodecV2 extends ScalarCodec {

    public static IntCodecV2 INSTANCE = new IntCodecV2(SHORT_LENGTHS);

    protected IntCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 4) ? Integer.valueOf((int) toLong(value)) : null;
    }
}
