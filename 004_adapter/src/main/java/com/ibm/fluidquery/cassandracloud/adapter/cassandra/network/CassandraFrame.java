/*
 * Buffers one response frame, reading lazily from the input stream. Every read first calls load
 * for the bytes it needs, which grows the buffer and reads exactly the missing count, so no byte
 * past the requested position is consumed. start must be called before each frame, since positions
 * count from the frame's first byte. Earlier bytes stay buffered until then, so setPosition can
 * move back.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.network;

import com.ibm.fluidquery.cassandracloud.sql.CassandraException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The bytes of one response frame. Bytes are taken from the stream only as they are read, so a
 * frame never takes bytes of the next one; once taken they stay until start, so a reader may go
 * back to an earlier position of the frame.
 */
public class CassandraFrame {

    /**
     * Session context stored for users of the frame; nothing in this class reads it.
     */
    public final SessionContext clock;
    private final InputStream input;
    private byte[] buffer = new byte[256];
    /**
     * Number of frame bytes taken from the stream so far; reads never go past it, because load
     * raises it first.
     */
    private int limit;
    private int position;

    public CassandraFrame(InputStream input, SessionContext clock) {
        this.input = input;
        this.clock = clock;
    }

    /** Starts a new frame, dropping the bytes of the last one. */
    public void start() {
        limit = 0;
        position = 0;
    }

    /** Takes from the stream the bytes up to the given position of the frame. */
    public void load(int end) {
        if (end > limit) {
            if (end > buffer.length) {
                // Growth at least doubles: loading 300 into 256 bytes gives a 512-byte buffer, and
                // loading 2000 gives exactly 2000.
                buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
            }
            try {
                // readNBytes blocks until the count is read or the stream ends, so a short count
                // can only mean end of stream.
                int read = input.readNBytes(buffer, limit, end - limit);
                limit += read;
            } catch (IOException e) {
                throw new CassandraException(e, e.getMessage(), "08S01", 11000);
            }
            // A stream that ends mid-frame is a connection error with SQL state 08S01, never a
            // partial frame.
            if (limit < end) {
                throw new CassandraException(null, "No more data available to read", "08S01", 11000);
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int newPosition) {
        // Loading first means a position past the end of the stream fails before it is set.
        load(newPosition);
        position = newPosition;
    }

    public void skip(int count) {
        setPosition(position + count);
    }

    public byte readByte() {
        load(position + 1);
        return buffer[position++];
    }

    public short readShort() {
        load(position + 2);
        // The result is signed; callers that need an unsigned value mask it with 0xFFFF, as
        // readString does.
        return (short) ((buffer[position++] << 8) | (buffer[position++] & 0xFF));
    }

    public int readInt() {
        load(position + 4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }

    public long readLong() {
        // Java evaluates operands left to right, so the first int becomes the high half; the mask
        // stops the low half from sign-extending.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public void readBytes(byte[] target, int offset, int length) {
        load(position + length);
        System.arraycopy(buffer, position, target, offset, length);
        position += length;
    }

    /** A [string]: an unsigned short length and UTF-8 bytes. */
    public String readString() {
        int length = readShort() & 0xFFFF;
        load(position + length);
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /** A [bytes] value: an int length, negative for null, and the bytes. */
    public byte[] readValueBytes() {
        int length = readInt();
        // Any negative length is null, while 0 gives an empty array; the codecs then decide what
        // an empty value means.
        if (length < 0) {
            return null;
        }
        byte[] value = new byte[length];
        readBytes(value, 0, length);
        return value;
    }
}
