/*
 * Keeps TimestampCodecV2's decoding and UTC literals unchanged, but collection elements are
 * measured by a ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.TimestampCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class TimestampCodecV3 extends TimestampCodecV2 {

    public static TimestampCodecV3 INSTANCE = new TimestampCodecV3();

    protected TimestampCodecV3() {
        super(new ProtocolV3Reader());
    }
}
