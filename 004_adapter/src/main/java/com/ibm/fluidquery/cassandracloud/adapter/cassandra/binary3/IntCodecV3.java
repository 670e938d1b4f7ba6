/*
 * Keeps IntCodecV2's decoding unchanged but supplies a ProtocolV3Reader for four-byte signed
 * element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.IntCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class IntCodecV3 extends IntCodecV2 {

    public static IntCodecV3 INSTANCE = new IntCodecV3();

    protected IntCodecV3() {
        super(new ProtocolV3Reader());
    }
}
