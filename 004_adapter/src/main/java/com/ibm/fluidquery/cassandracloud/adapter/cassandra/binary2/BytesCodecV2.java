/*
 * Decodes a blob value into a BytesValue that wraps its raw bytes, and writes it back as a CQL hex
 * literal. An empty value gives a zero-length BytesValue rather than null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.sql.types.BytesValue;

/**
 * A blob, written in CQL as 0x followed by hex digits.
 */
public class BytesCodecV2 extends ScalarCodec {

    public static BytesCodecV2 INSTANCE = new BytesCodecV2(SHORT_LENGTHS);

    protected BytesCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return new BytesValue(value);
    }

    @Override
    protected void appendLiteral(Object value, StringBuilder cql) {
        cql.append("0x");
        for (byte b : ((BytesValue) value).getBytes()) {
            // Each byte gives two lowercase hex digits, high nibble first; masking after the shift
            // drops the sign bits, so byte 0xAB (-85) gives a then b.
            cql.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
    }
}
