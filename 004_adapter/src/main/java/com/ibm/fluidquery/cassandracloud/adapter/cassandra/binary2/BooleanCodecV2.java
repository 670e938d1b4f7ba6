/*
 * Decodes a boolean column value from its single byte. Any nonzero byte reads as true, an empty
 * value reads as null, and any other length raises a protocol error.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * A one-byte boolean.
 */
public class BooleanCodecV2 extends ScalarCodec {

    public static BooleanCodecV2 INSTANCE = new BooleanCodecV2(SHORT_LENGTHS);

    protected BooleanCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 1) ? Boolean.valueOf(value[0] != 0) : null;
    }
}
