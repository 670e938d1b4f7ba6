/*
 * Decodes a double by reinterpreting exactly eight big-endian bytes as IEEE 754 bits; an empty
 * value reads as null and any other length raises a protocol error.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * An eight-byte IEEE 754 double.
 */
public class DoubleCodecV2 extends ScalarCodec {

    public static DoubleCodecV2 INSTANCE = new DoubleCodecV2(SHORT_LENGTHS);

    protected DoubleCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 8) ? Double.valueOf(Double.longBitsToDouble(toLong(value))) : null;
    }
}
