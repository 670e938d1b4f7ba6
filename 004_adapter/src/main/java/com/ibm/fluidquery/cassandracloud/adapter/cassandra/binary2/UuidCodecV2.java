/*
 * Decodes a 16-byte uuid into its 36-character text form. The first eight bytes are the most
 * significant bits and the last eight the least. An empty value reads as null, and any other
 * length raises a protocol error.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import java.util.UUID;

/**
 * A 16-byte UUID, given as its 36-character text.
 */
public class UuidCodecV2 extends ScalarCodec {

    public static UuidCodecV2 INSTANCE = new UuidCodecV2(SHORT_LENGTHS);

    protected UuidCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return sized(value, 16) ? new UUID(toLong(java.util.Arrays.copyOf(value, 8)), toLong(java.util.Arrays.copyOfRange(value, 8, 16))).toString() : null;
    }
}
