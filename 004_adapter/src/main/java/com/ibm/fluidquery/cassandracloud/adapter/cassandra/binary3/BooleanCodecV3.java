/*
 * Keeps BooleanCodecV2's decoding unchanged but gives it a ProtocolV3Reader, so collection
 * elements carry four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.BooleanCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class BooleanCodecV3 extends BooleanCodecV2 {

    public static BooleanCodecV3 INSTANCE = new BooleanCodecV3();

    protected BooleanCodecV3() {
        super(new ProtocolV3Reader());
    }
}
