/*
 * Parses the header of a version 2 response from the shared CassandraFrame, and also the error
 * code and message when the opcode is 0 (ERROR). readKind checks the version byte and the flags
 * byte, records where the body ends in bodyEnd, and leaves errorCode and errorMessage for the
 * caller to map. Subclasses keep this flow and change only the expected version byte through
 * setVersionFlag.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

/**
 * Reads response frames of protocol version 2: the 8-byte header, and the code and message of an
 * ERROR body. versionFlag holds the version byte that responses must carry.
 */
public class FrameReader extends AbstractFrameReader {

    /**
     * Version 2 with the high response bit set.
     */
    static final byte VERSION_FLAG = (byte) 0x82;

    protected byte versionFlag;
    /** The frame position at which the body of the current response ends. */
    public int bodyEnd;
    public int errorCode;
    public String errorMessage;

    public FrameReader(CassandraMessage message) {
        super(new CassandraFrame(message.getInputStream(), message.sessionContext));
        setVersionFlag(VERSION_FLAG);
    }

    protected void setVersionFlag(byte versionFlag) {
        this.versionFlag = versionFlag;
    }

    /** Reads the header of a response to the request of the given stream, returning its opcode. */
    public int readKind(int stream) {
        if (frame.readByte() != versionFlag) {
            throwError();
        }
        if (frame.readByte() != 0) {
            throwError();
        }
        // The stream id is read as a signed byte; requests use ids 0 to 127, which fit without a
        // sign change.
        int streamNumber = frame.readByte();
        byte kind = frame.readByte();
        // The length counts only the body, so adding the 8 header bytes gives the frame position
        // where the body ends; a 20-byte body ends at 28.
        bodyEnd = frame.readInt() + 8;
        if (kind == 0) {
            // The error body is read before the stream check, so the code and message are recorded
            // even when the stream then fails to match.
            readErrorBody();
        }
        if (stream != streamNumber) {
            throwError();
        }
        return kind;
    }

    protected void throwError() {
        throw CassandraErrorMapper.protocolError();
    }

    protected void readErrorBody() {
        errorCode = frame.readInt();
        errorMessage = frame.readString();
    }
}
