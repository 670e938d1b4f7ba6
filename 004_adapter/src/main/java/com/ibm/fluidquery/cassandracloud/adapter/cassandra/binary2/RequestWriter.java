/*
 * Builds a request frame in the connection's message buffer. writeHeader starts the frame with a
 * zero length placeholder, the notation writers append the body, and finishFrame patches the real
 * body length in. Calls must follow that order, because finishFrame measures from the current
 * position. Subclasses change only the version byte.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes request frames of protocol version 2: an 8-byte header (version, flags, one-byte stream
 * id, opcode, body length) and the body's notations.
 */
public class RequestWriter {

    private static final int HEADER_LENGTH = 8;

    protected final CassandraMessage connection;
    /**
     * Version byte of every request header; subclasses raise it through setProtocolVersion.
     */
    protected byte version = 2;

    public RequestWriter(CassandraMessage message) {
        this.connection = message;
    }

    protected void setProtocolVersion(byte protocolVersion) {
        version = protocolVersion;
    }

    protected void writeHeader(byte opcode, int stream) {
        // Resetting to 0 makes the header start the buffer, which finishFrame relies on when it
        // patches offset 4.
        connection.reset(0);
        connection.writeByte(version);
        connection.writeByte((byte) 0);
        // Only the low 8 bits of the stream id are written.
        connection.writeByte((byte) stream);
        connection.writeByte(opcode);
        // Placeholder for the body length, overwritten by finishFrame.
        connection.writeInt(0);
    }

    /** Sets the body length in the header. */
    public void finishFrame() {
        int end = connection.getPosition();
        connection.setPosition(4);
        // The body length excludes the 8 header bytes, so a frame ending at 50 records 42. The
        // position is then restored so that more bytes could follow.
        connection.putInt(end - HEADER_LENGTH);
        connection.setPosition(end);
    }

    /** [string]: an unsigned short length and UTF-8 bytes. */
    void writeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        connection.writeShort((short) bytes.length);
        connection.writeBytes(bytes, 0, bytes.length);
    }

    /** [long string]: an int length and UTF-8 bytes. */
    void writeLongString(String text) {
        writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** [bytes]: an int length and the bytes. */
    void writeBytes(byte[] bytes) {
        connection.writeInt(bytes.length);
        connection.writeBytes(bytes, 0, bytes.length);
    }

    void writeStringMap(Map<String, String> map) {
        // An entry count as a short, then each key and value as a [string].
        connection.writeShort((short) map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writeString(entry.getKey());
            writeString(entry.getValue());
        }
    }
}
