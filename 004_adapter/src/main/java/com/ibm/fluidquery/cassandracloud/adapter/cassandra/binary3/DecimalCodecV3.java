/*
 * Keeps DecimalCodecV2's decoding unchanged, but collection elements are measured by a
 * ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.DecimalCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class DecimalCodecV3 extends DecimalCodecV2 {

    public static DecimalCodecV3 INSTANCE = new DecimalCodecV3();

    protected DecimalCodecV3() {
        super(new ProtocolV3Reader());
    }
}
