/*
 * Reuses the version 3 writer unchanged except for the version byte, which setProtocolVersion sets
 * to 4 for every request header written afterwards.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

/**
 * Writes protocol version 4 frames, laid out as those of version 3.
 */
public class ProtocolWriter extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolWriter {

    public ProtocolWriter(CassandraMessage message) {
        super(message);
        setProtocolVersion((byte) 4);
    }
}
