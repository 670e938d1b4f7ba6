/*
 * Collects request bytes in a fixed-capacity array and sends them to the socket's output stream on
 * flush. Each write method first flushes if the value would not fit, then stores the value
 * big-endian. A byte array longer than the whole capacity bypasses the buffer through writeDirect,
 * after any pending bytes are sent. Every send sets the shared bytesTransferred counter back to
 * zero before writing. A write timeout becomes driver error 1018 carrying message 1033; other
 * write failures become errors with state 08S01.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The output buffer collects high level protocol data elements and writes the
 * results to the socket.
 * */
public class SocketOutputBuffer

{
    @SuppressWarnings("unused")
    private static String revision = "$Revision: #1 $";

    private OutputStream output;
    byte[] buffer;
    int count;
    int capacity;
    public byte[] scratch;
    public SocketConnection connection;
    byte[] auxBuffer;

    public SocketOutputBuffer(SocketConnection connection, int capacity) {
        this.capacity = capacity;
        buffer = new byte[capacity];
        auxBuffer = new byte[4096 / 2];
        this.connection = connection;
        try {
            output = connection.socket.getOutputStream();
        } catch (Exception ignored) {
        }
    }

    public void writeByte(byte ch) throws SQLException {
        if ((capacity - count) < 1) {
            flush();
        }

        // The room check before each write keeps count within capacity.
        buffer[count++] = ch;
    }

    public void writeShort(short s) throws SQLException {
        if ((capacity - count) < 2) {
            flush();
        }

        // Big-endian order: 0x0102 is stored as 0x01 then 0x02.
        buffer[count] = (byte) (s >> 8);
        buffer[count + 1] = (byte) s;
        count += 2;
    }

    public void writeInt(int s) throws SQLException {
        if ((capacity - count) < 4) {
            flush();
        }

        buffer[count] = (byte) (s >> 24);
        buffer[count + 1] = (byte) (s >> 16);
        buffer[count + 2] = (byte) (s >> 8);
        buffer[count + 3] = (byte) s;
        count += 4;
    }

    public void writeSequence() throws SQLException {
        writeInt(connection.sequence);
    }

    public void writeBytes(int length, byte[] bytes) throws SQLException {
        // An empty buffer is never flushed here. With capacity 65536, count 65000 and length 1000,
        // the buffer is sent first and the bytes are copied at index 0. Only arrays longer than
        // the whole capacity go out directly.
        if (0 < count) {
            if ((capacity - count) < length) flush();
        }

        if (capacity < length)
            writeDirect(bytes, 0, length);
        else {
            System.arraycopy(bytes, 0, buffer, count, length);
            count += length;
        }
    }

    /**
     * Packs type code 8, the 2-byte tag and the 4-byte value as one 7-byte field. This matches
     * writeByte, writeShort and writeInt called in turn.
     */
    public void writeTaggedInt(short tag, int i) throws SQLException {
        if ((capacity - count) < 7) {
            flush();
        }

        buffer[count] = (byte) 8;
        buffer[count + 1] = (byte) (tag >> 8);
        buffer[count + 2] = (byte) tag;
        buffer[count + 3] = (byte) (i >> 24);
        buffer[count + 4] = (byte) (i >> 16);
        buffer[count + 5] = (byte) (i >> 8);
        buffer[count + 6] = (byte) i;
        count += 7;
    }

    /**
     * Same layout with type code 10 and an 8-byte value, 11 bytes in all.
     */
    public void writeTaggedLong(short tag, long l) throws SQLException {
        if ((capacity - count) < 11) {
            flush();
        }

        buffer[count] = (byte) 10;
        buffer[count + 1] = (byte) (tag >> 8);
        buffer[count + 2] = (byte) tag;
        buffer[count + 3] = (byte) (l >> 56);
        buffer[count + 4] = (byte) (l >> 48);
        buffer[count + 5] = (byte) (l >> 40);
        buffer[count + 6] = (byte) (l >> 32);
        buffer[count + 7] = (byte) (l >> 24);
        buffer[count + 8] = (byte) (l >> 16);
        buffer[count + 9] = (byte) (l >> 8);
        buffer[count + 10] = (byte) l;
        count += 11;
    }

    public void flush() throws SQLException {

        // With nothing buffered, nothing is sent and bytesTransferred keeps its value.
        if (count == 0) return;

        try {
            // The counter starts again at zero on each send, so afterwards it counts only the
            // bytes read since this request.
            connection.bytesTransferred = 0;
            output.write(buffer, 0, count);
            output.flush();
        } catch (InterruptedIOException timeout) {
            /* Message: Timeout expired. */
            String msg = ErrorMessage.format(1033, (String) null);
            throw connection.errors.create(1018, msg);
        } catch (IOException failure) {
            throw connection.errors.create(failure, "08S01");
        }

        count = 0;
    }

    public void writeDirect(byte[] bytes, int offset, int capacity)
            throws SQLException {

        // Sending pending bytes first keeps them ahead of the direct bytes on the wire. Here
        // capacity is the number of bytes to send from offset.
        if (0 != count) {
            flush();
        }

        if (capacity == 0) return;


        try {

            connection.bytesTransferred = 0;
            output.write(bytes, offset, capacity);
            output.flush();
        } catch (InterruptedIOException timeout) {
            /* Message: Timeout expired. */
            String msg = ErrorMessage.format(1033, (String) null);
            throw connection.errors.create(1018, msg);
        } catch (IOException ignored) {
            throw connection.errors.create(1018, "08S01");
        }

        count = 0;

    }
}
