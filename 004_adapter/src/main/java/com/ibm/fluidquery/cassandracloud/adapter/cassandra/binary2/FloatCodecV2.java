/*
 * Decodes a float by reinterpreting exactly four big-endian bytes as IEEE 754 bits; an empty value
 * reads as null and any other length raises a protocol error.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * A four-byte IEEE 754 float.
 */
public class FloatCodecV2 extends ScalarCodec {

    public static FloatCodecV2 INSTANCE = new FloatCodecV2(SHORT_LENGTHS);

    protected FloatCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 4) ? Float.valueOf(Float.intBitsToFloat((int) toLong(value))) : null;
    }
}
