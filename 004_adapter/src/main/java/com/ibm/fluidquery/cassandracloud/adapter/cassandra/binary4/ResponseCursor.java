/*
 * Parses a version 4 response header. It checks the version byte, rejects unknown flags and reads
 * a two-byte stream id. It then skips any tracing id, warnings and custom payload, so the frame
 * position lands where the version 3 body reading expects to start.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

/**
 * Reads protocol version 4 response headers. A response may carry a tracing id, a custom payload
 * or warnings ahead of its body; they are read past, so the body reads as in version 3.
 */
public class ResponseCursor extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ResponseCursor {

    static final byte VERSION_FLAG = (byte) 0x84;
    private static final int FLAG_TRACING = 0x02;
    private static final int FLAG_CUSTOM_PAYLOAD = 0x04;
    private static final int FLAG_WARNING = 0x08;

    public ResponseCursor(CassandraMessage message) {
        super(message);
        setVersionFlag(VERSION_FLAG);
    }

    @Override
    public int readKind(int expectedStream) {
        if (frame.readByte() != versionFlag) {
            throwError();
        }
        int flags = frame.readByte();
        // Any flag besides tracing, custom payload and warning leaves the header layout unknown,
        // so it fails.
        if ((flags & ~(FLAG_TRACING | FLAG_CUSTOM_PAYLOAD | FLAG_WARNING)) != 0) {
            throwError();
        }
        // Stream ids take two bytes here, which makes the header 9 bytes long.
        int streamNumber = frame.readShort();
        byte kind = frame.readByte();
        // The body length plus the 9 header bytes gives the body end, so a 20-byte body ends at
        // 29. The body end includes the skipped extras, because they lie inside the counted
        // length.
        bodyEnd = frame.readInt() + 9;
        if ((flags & FLAG_TRACING) != 0) {
            // The tracing id is a 16-byte uuid.
            frame.skip(16);
        }
        if ((flags & FLAG_WARNING) != 0) {
            // A short count of [string] warnings, read and discarded before any custom payload.
            for (int n = frame.readShort(); n > 0; n--) {
                frame.readString();
            }
        }
        if ((flags & FLAG_CUSTOM_PAYLOAD) != 0) {
            for (int n = frame.readShort(); n > 0; n--) {
                frame.readString();
                // Each payload entry is a [string] key and a [bytes] value, both discarded.
                frame.readValueBytes();
            }
        }
        if (kind == 0) {
            readErrorBody();
        }
        if (expectedStream != streamNumber) {
            throwError();
        }
        return kind;
    }
}
