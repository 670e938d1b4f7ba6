/*
 * Decodes a decimal value whose first four bytes are a big-endian scale and whose remaining bytes
 * are the two's-complement unscaled integer. An empty value reads as null, and the toString form
 * is the CQL literal.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An [int] scale followed by a varint unscaled value.
 */
public class DecimalCodecV2 extends ScalarCodec {

    public static DecimalCodecV2 INSTANCE = new DecimalCodecV2(SHORT_LENGTHS);

    protected DecimalCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        if (value.length == 0) {
            return null;
        }
        // Example: bytes 00 00 00 02 04 D2 give unscaled 1234 and scale 2, so 12.34. The int cast
        // keeps the low 32 bits, so a negative scale keeps its sign.
        return new BigDecimal(new BigInteger(Arrays.copyOfRange(value, 4, value.length)), (int) toLong(Arrays.copyOf(value, 4)));
    }

    @Override
    protected void appendLiteral(Object value, StringBuilder cql) {
        cql.append(((java.math.BigDecimal) value).toString());
    }
}
