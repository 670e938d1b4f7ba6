/*
 * Parses one reply from ConnectionContext as a sequence of TDS tokens. DONE status and ERROR and
 * INFO messages go into the shared ConnectionState, and a packet-size ENVCHANGE goes into the
 * shared ConnectionSettings, so the next request is split at the new size. Any token it does not
 * know, row data included, aborts the read. The first server error is thrown only after the whole
 * reply is parsed, so the tokens after it are still recorded.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.ConnectionState;
import com.ibm.fluidquery.sqlserverutil.SqlServerUtilException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a reply and records its tokens in the connection state.
 */
public class ResponseReader {

    static final int ENVCHANGE = 0xE3;

    static final int ERROR = 0xAA;

    static final int INFO = 0xAB;

    static final int DONE = 0xFD;

    static final int DONEPROC = 0xFE;

    static final int DONEINPROC = 0xFF;

    /** ENVCHANGE type of a new packet size */
    static final int ENV_PACKET_SIZE = 4;

    private final ConnectionContext connection;

    private final ConnectionSettings settings;

    private final ConnectionState state;

    public ResponseReader(ConnectionContext connection, ConnectionSettings settings, ConnectionState state) {
        this.connection = connection;
        this.settings = settings;
        this.state = state;
    }

    /** Reads the whole reply; its first ERROR token, if any, is then thrown. */
    public void readResponse() throws SqlServerUtilException {
        state.clear();
        ByteBuffer reply = ByteBuffer.wrap(connection.readReply()).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (reply.hasRemaining()) {
                int token = reply.get() & 0xFF;
                switch (token) {
                    case DONE, DONEPROC, DONEINPROC -> {
                        // Each DONE-family token overwrites the status, so after the loop it holds
                        // the last one's.
                        state.doneStatus = reply.getShort() & 0xFFFF;
                        reply.position(reply.position() + 10); // current command, row count
                    }
                    case ERROR, INFO -> {
                        // The end is computed before the fields are read, so the trailing fields
                        // can be skipped by position whatever their length.
                        int end = (reply.getShort() & 0xFFFF) + reply.position();
                        // The fields are read in the token's order: a 4-byte number, then one byte
                        // each for state and severity, then a text whose 2-byte length counts
                        // characters, not bytes.
                        ConnectionState.Message message = new ConnectionState.Message(reply.getInt(),
                                reply.get() & 0xFF, reply.get() & 0xFF, text(reply, reply.getShort() & 0xFFFF));
                        (token == ERROR ? state.errors : state.infos).add(message);
                        reply.position(end); // server, procedure, line
                    }
                    case ENVCHANGE -> {
                        int end = (reply.getShort() & 0xFFFF) + reply.position();
                        if (reply.get() == ENV_PACKET_SIZE) {
                            // The new size arrives as digits: "8192" sets packetSize to 8192, and
                            // the old value after it is skipped through end. Text that is not a
                            // number throws NumberFormatException, an IllegalArgumentException,
                            // which is reported below as a truncated reply.
                            settings.packetSize = Integer.parseInt(text(reply, reply.get() & 0xFF));
                        }
                        reply.position(end);
                    }
                    default -> throw new SqlServerUtilException("Unexpected token 0x" + Integer.toHexString(token), null);
                }
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new SqlServerUtilException("Truncated reply", e);
        }
        if (!state.errors.isEmpty()) {
            ConnectionState.Message error = state.errors.get(0);
            throw new SqlServerUtilException(error.text(), error.number(), error.state());
        }
    }

    /** Reads a string of the given number of UTF-16LE characters. */
    private static String text(ByteBuffer reply, int chars) {
        byte[] bytes = new byte[chars * 2];
        reply.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }
}
