package com.ibm.fluidquery.jdbc.sparksql.buffered;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.sparksqlutil.ByteChunk;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Buffered input that reads its data from the stream opened on a ByteChunk,
 * so that protocol data elements can be read out of a local buffer.
 */
public class BufferedInput extends PacketReader {
    public ByteChunk chunk;
 

    public BufferedInput(SocketConnection connection, int size) {
        // Mode 1 marks chunk-backed input, which SessionProtocol.processResponse drains through
        // the connection's reader instead of parsing packets.
        mode = 1;

        /* inherit connection from PacketReader */
        super.connection = connection;

        chunk = new ByteChunk();

        // The buffer is never smaller than 4096 bytes: a size of 1000 still allocates 4096, while
        // 16384 allocates 16384.
        buffer = new byte[(1024 * 4) > size ? (1024 * 4) : size];
    }


    /**
     * Unread bytes move to the front first, so `required` counts total bytes wanted in the buffer.
     * With 10 left over and 24 required, at least 14 more are read.
     */
    @Override
    public void ensureAvailable(int required) throws SQLException {
        /* Compact the buffer */
        int size = limit - position;
        if (0 < size) {
            System.arraycopy(buffer, position, buffer, 0, size);
            limit = size;
            position = 0;
            required -= size;
        } else {
            limit = 0;
            position = 0;
        }
                         
        if (null == input) {
            try {
                // The stream is opened on the first fill only. Marking with Integer.MAX_VALUE
                // keeps the whole stream resettable from its start.
                input = chunk.open();
                input.mark(Integer.MAX_VALUE);
            }
            catch (Exception e) {
                // empty
            }
        }

        while (0 < required) {
            try {
                int retval = input.read(buffer, limit, buffer.length - limit);
                // the parked rows are all read: nothing more can come
                if (-1 == retval)
                    throw new IOException();
                required -= retval;
                limit += retval;
                super.connection.bytesTransferred+=retval;
            } catch (IOException e) {
                throw super.connection.errors.create(6017, "HY000");
            }
        }
    }
}
