/*
 * Keeps VarintCodecV2's decoding unchanged, but collection elements are measured by a
 * ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.VarintCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class VarintCodecV3 extends VarintCodecV2 {

    public static VarintCodecV3 INSTANCE = new VarintCodecV3();

    protected VarintCodecV3() {
        super(new ProtocolV3Reader());
    }
}
