/*
 * Keeps DoubleCodecV2's decoding unchanged, but collection elements are measured by a
 * ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.DoubleCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class DoubleCodecV3 extends DoubleCodecV2 {

    public static DoubleCodecV3 INSTANCE = new DoubleCodecV3();

    protected DoubleCodecV3() {
        super(new ProtocolV3Reader());
    }
}
