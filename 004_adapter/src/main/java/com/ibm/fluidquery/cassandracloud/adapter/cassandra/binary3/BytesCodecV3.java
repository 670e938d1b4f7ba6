/*
 * Keeps BytesCodecV2's decoding and hex literals, but supplies a ProtocolV3Reader for four-byte
 * signed element lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.BytesCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class BytesCodecV3 extends BytesCodecV2 {

    public static BytesCodecV3 INSTANCE = new BytesCodecV3();

    protected BytesCodecV3() {
        super(new ProtocolV3Reader());
    }
}
