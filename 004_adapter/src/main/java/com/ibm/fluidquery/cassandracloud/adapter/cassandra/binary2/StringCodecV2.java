/*
 * Decodes text values from UTF-8 bytes and writes them back as single-quoted CQL strings with
 * embedded quotes doubled. No size check is made, so an empty value decodes to the empty string
 * rather than null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text, also used for ascii.
 */
public class StringCodecV2 extends ScalarCodec {

    public static StringCodecV2 INSTANCE = new StringCodecV2(SHORT_LENGTHS);

    protected StringCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    @Override
    protected void appendLiteral(Object value, StringBuilder cql) {
        appendQuoted((String) value, cql);
    }
}
