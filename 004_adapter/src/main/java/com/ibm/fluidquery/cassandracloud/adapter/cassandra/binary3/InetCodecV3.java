/*
 * Keeps InetCodecV2's decoding and quoting but supplies a ProtocolV3Reader for four-byte signed
 * element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.InetCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class InetCodecV3 extends InetCodecV2 {

    public static InetCodecV3 INSTANCE = new InetCodecV3();

    protected InetCodecV3() {
        super(new ProtocolV3Reader());
    }
}
