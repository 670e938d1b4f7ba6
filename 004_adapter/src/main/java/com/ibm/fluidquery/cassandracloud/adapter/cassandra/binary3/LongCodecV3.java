/*
 * Keeps LongCodecV2's decoding unchanged but supplies a ProtocolV3Reader for four-byte signed
 * element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.LongCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class LongCodecV3 extends LongCodecV2 {

    public static LongCodecV3 INSTANCE = new LongCodecV3();

    protected LongCodecV3() {
        super(new ProtocolV3Reader());
    }
}
