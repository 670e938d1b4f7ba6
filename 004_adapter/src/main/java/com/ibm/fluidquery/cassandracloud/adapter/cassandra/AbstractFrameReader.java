/*
 * Wraps a CassandraFrame so that codecs and statements share one read position; skipValue moves
 * past a value once its length prefix has been consumed.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;

/**
 * Reads values, each an [int] length and its bytes, from a response frame.
 */
public abstract class AbstractFrameReader {

    public CassandraFrame frame;

    protected AbstractFrameReader(CassandraFrame frame) {
        this.frame = frame;
    }

    /** Skips the bytes of the value whose length was just read. */
    public void skipValue() {
        // Rewinds over the 4-byte length just read so it can be read again. A null (negative) or
        // empty value has no bytes to skip, while a length of 5 skips 5 bytes.
        frame.setPosition(frame.getPosition() - 4);
        int length = frame.readInt();
        if (length > 0) {
            frame.skip(length);
        }
    }
}
