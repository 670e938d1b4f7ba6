/*
 * Decodes a varint from big-endian two's-complement bytes into a BigDecimal of scale 0, so FF 38
 * gives -200. An empty value reads as null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An arbitrary-precision two's-complement integer, given as a decimal of scale 0.
 */
public class VarintCodecV2 extends ScalarCodec {

    public static VarintCodecV2 INSTANCE = new VarintCodecV2(SHORT_LENGTHS);

    protected VarintCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return value.length == 0 ? null : new BigDecimal(new BigInteger(value));
    }
}
