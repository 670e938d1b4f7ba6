/*
 * Reads collection element lengths as four-byte big-endian signed ints, with a header length of 4.
 * FF FF FF FF gives -1, while the two-byte reader in ScalarCodec never goes negative.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;

/**
 * Element lengths of protocol 3 and later: a signed [int], negative for null.
 */
public class ProtocolV3Reader implements LengthReader {

    @Override
    public int headerLength() {
        return 4;
    }

    @Override
    public int readLength(byte[] buffer, int offset) {
        return buffer[offset] << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8
                | buffer[offset + 3] & 0xFF;
    }
}
