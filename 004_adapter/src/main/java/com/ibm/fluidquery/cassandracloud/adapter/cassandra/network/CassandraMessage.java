/*
 * Opens a socket to the configured server as soon as it is built, and keeps a growable byte array
 * in which a request frame is written big-endian at a moving position. send pushes bytes 0 to
 * position out in one write and a flush but leaves position unchanged, so the caller calls
 * reset(0) before starting the next frame. Replies are read separately from getInputStream, and
 * setTimeout governs how long those reads may block.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.network;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.ibm.fluidquery.cassandracloud.sql.CassandraException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.TimeZone;

/**
 * One connection to the server in one protocol version, with the buffer in which a request frame
 * is built before it is sent. Responses are read from getInputStream, a frame at a time.
 */
public class CassandraMessage {

    /**
     * Milliseconds the socket connect may take before it fails.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    public final int protocol;
    public final SessionContext sessionContext;
    private final Connection connection;
    private byte[] buffer;
    private int position;

    public CassandraMessage(StatementSettings settings, int protocol, int bufferSize) {
        this.protocol = protocol;
        // Session values are always interpreted in UTC here, whatever the JVM's default zone is.
        this.sessionContext = new SessionContext(protocol, TimeZone.getTimeZone("UTC"));
        this.buffer = new byte[bufferSize];
        CassandraConnectionProperties options = settings.getSessionOptions();
        try {
            connection = new Connection(options.getServerName(), options.getPortNumber(), CONNECT_TIMEOUT,
                    options.getTcpSocketLinger());
        } catch (IOException e) {
            // A failed connect leaves no usable object; the error mapper turns the IOException
            // into the exception that is thrown.
            throw settings.getErrorMapper().ioException(e, true);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public InputStream getInputStream() {
        return connection.getInput();
    }

    public void setTimeout(int millis) throws SocketException {
        connection.setTimeout(millis);
    }

    public void close() {
        try {
            connection.close();
        } catch (IOException e) {
            throw new CassandraException(e, e.getMessage(), "08S01", 11000);
        }
    }

    /** Moves the write position, e.g. to 0 to start a new frame. */
    public void reset(int newPosition) {
        position = newPosition;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int newPosition) {
        position = newPosition;
    }

    private void room(int count) {
        // Grows to double the size, or to exactly what is needed when that is more: 16 bytes with
        // position 14 and count 4 gives max(32, 18) = 32.
        if (position + count > buffer.length) {
            buffer = java.util.Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + count));
        }
    }

    public void writeByte(byte value) {
        room(1);
        buffer[position++] = value;
    }

    public void writeShort(short value) {
        room(2);
        // High byte first: 0x1234 is stored as 0x12 and then 0x34.
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public void writeInt(int value) {
        putInt(value);
    }

    /** Writes a big-endian int at the current position, over what may be there. */
    public void putInt(int value) {
        room(4);
        // Shifts of 24, 16, 8 and 0 store 0x01020304 as 01 02 03 04.
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public void writeBytes(byte[] bytes, int offset, int length) {
        room(length);
        System.arraycopy(bytes, offset, buffer, position, length);
        position += length;
    }

    /** Sends the bytes written so far. */
    public void send() {
        try {
            // position is the frame length; nothing beyond it is sent, even when the buffer is
            // larger.
            connection.getOutput().write(buffer, 0, position);
            connection.getOutput().flush();
        } catch (IOException e) {
            throw new CassandraException(e, e.getMessage(), "08S01", 11000);
        }
    }
}
