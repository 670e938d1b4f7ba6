package com.ibm.fluidquery.jdbc.sparksql.buffered;

import com.ibm.fluidquery.jdbc.sparksql.BaseBuffer;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.sparksqlutil.ByteChunk;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Buffered input that reads its data from the stream opened on a ByteChunk,
 * so that protocol data elements can be read out of a local buffer.
 */
public class BufferedInput extends BaseBuffer {
    public ByteChunk stats;
 

    public BufferedInput(SocketConnection connection, int size) {
        // Mode 1 marks chunk-backed input, which SessionProtocol.processResponse drains through
        // the connection's reader instead of parsing packets.
        mode = 1;

        /* inherit connection from BaseBuffer */
        super.connection = connection;

        stats = new ByteChunk();

        // The buffer is never smaller than 4096 bytes: a size of 1000 still allocates 4096, while
        // 16384 allocates 16384.
        data = new byte[(1024 * 4) > size ? (1024 * 4) : size];
    }


    /**
     * Unread bytes move to the front first, so `required` counts total bytes wanted in the buffer.
     * With 10 left over and 24 required, at least 14 more are read.
     */
    @Override
    public void fill(int required) throws SQLException {
        /* Compact the buffer */
        int size = end - pos;
        if (0 < size) {
            System.arraycopy(data, pos, data, 0, size);
            end = size;
            pos = 0;
            required -= size;
        } else {
            end = 0;
            pos = 0;
        }
                         
        if (null == input) {
            try {
                // The stream is opened on the first fill only. Marking with Integer.MAX_VALUE
                // keeps the whole stream resettable from its start.
                input = stats.open();
                input.mark(Integer.MAX_VALUE);
            }
            catch (Exception e) {
                // empty
            }
        }

        while (0 < required) {
            try {
                int retval = input.read(data, end, data.length - end);
                required -= retval;
                end += retval;
                super.connection.bytesTransferred+=retval;
            } catch (IOException e) {
                throw super.connection.errors.create(6017, "HY000");
            }
        }
    }
}
