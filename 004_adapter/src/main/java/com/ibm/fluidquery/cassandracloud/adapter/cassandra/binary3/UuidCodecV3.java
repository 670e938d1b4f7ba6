/*
 * Keeps UuidCodecV2's decoding unchanged but supplies a ProtocolV3Reader for four-byte signed
 * element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.UuidCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class UuidCodecV3 extends UuidCodecV2 {

    public static UuidCodecV3 INSTANCE = new UuidCodecV3();

    protected UuidCodecV3() {
        super(new ProtocolV3Reader());
    }
}
