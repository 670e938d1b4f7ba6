/*
 * Keeps FloatCodecV2's decoding unchanged but supplies a ProtocolV3Reader for four-byte signed
 * element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.FloatCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class FloatCodecV3 extends FloatCodecV2 {

    public static FloatCodecV3 INSTANCE = new FloatCodecV3();

    protected FloatCodecV3() {
        super(new ProtocolV3Reader());
    }
}
