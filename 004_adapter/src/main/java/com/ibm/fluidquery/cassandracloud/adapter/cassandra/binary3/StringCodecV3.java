/*
 * Keeps StringCodecV2's decoding and quoting unchanged, but collection elements are measured by a
 * ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.StringCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class StringCodecV3 extends StringCodecV2 {

    public static StringCodecV3 INSTANCE = new StringCodecV3();

    protected StringCodecV3() {
        super(new ProtocolV3Reader());
    }
}
