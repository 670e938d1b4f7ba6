/*
 * Keeps TimeUuidCodecV2's uuid decoding unchanged, but collection elements are measured by a
 * ProtocolV3Reader with four-byte signed lengths.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.TimeUuidCodecV2;

/**
 * The protocol 2 codec with the [int] element lengths of protocol 3 and later.
 */
public class TimeUuidCodecV3 extends TimeUuidCodecV2 {

    public static TimeUuidCodecV3 INSTANCE = new TimeUuidCodecV3();

    protected TimeUuidCodecV3() {
        super(new ProtocolV3Reader());
    }
}
