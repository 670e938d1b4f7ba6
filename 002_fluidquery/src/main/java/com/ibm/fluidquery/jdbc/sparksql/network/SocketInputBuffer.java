/*
 * Fills a byte buffer from the socket's input stream for PacketReader to parse. ensureAvailable
 * moves unread bytes to the front and then reads until at least the required count is present,
 * adding each read to the connection's bytesTransferred. End of stream, timeouts and I/O failures
 * are turned into driver errors 1001, 1029, 1032 or 1069.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

/* ****************************************************************** */
/** The input buffer processes raw bytes read off the socket, assuming
 * the bytes are protocol data.
 * */
public class SocketInputBuffer extends PacketReader

{
    @SuppressWarnings("unused")
    private static String revision = "$Revision: #1 $";

    /* ++ flag field used to communicate socket timeout status */
    public boolean timedOut;


    //## constructors ##
    protected SocketInputBuffer(SocketConnection connection, int size) {

        // Mode 0 is what SessionProtocol.processResponse checks to know it is reading straight
        // from the socket.
        mode = 0;

        // The buffer is never smaller than 4096 bytes, so 1000 becomes 4096, while the
        // connection's 16384 is kept.
        buffer = new byte[(1024 * 4) > size ? (1024 * 4) : size];

        super.connection = connection;

        try {
            super.input = connection.socket.getInputStream();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void ensureAvailable(int required) throws SQLException {
        // Compaction: with positions 100 to 104 unread and 10 bytes required, those 4 bytes move
        // to indexes 0 to 3, limit becomes 4, and 6 more bytes are still needed.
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

        /* ++ Initialize flag used to indicate socket timeout */
        timedOut = false;

        /* Read until the required number of bytes is available. */

        while (0 < required) {
            try {
                // Each read asks for all free space after limit, so more than the required bytes
                // may arrive and stay buffered for later calls.
                int retval = input.read(buffer, limit, buffer.length - limit);

                if (retval == -1) {
                    /* Host disconnected. */

                    if (resetFlag) {
                        // When resetFlag is set, a lost connection is recorded as eofFlag and the
                        // reset request is cleared.
                        eofFlag = true;
                        resetFlag = false;
                    }

                    throw connection.errors.create(new ErrorMessage(1001, true));
                }

                required -= retval;
                limit += retval;
                super.connection.bytesTransferred += retval;
            }
            catch (InterruptedIOException iioe) {
                
                /* ++ Check which timeout scheme we are using */
                int socktimeout = -1;

                try {
                    // If the timeout cannot be read, -1 is compared instead.
                    socktimeout = connection.socket.getSoTimeout();
                }
                catch (Exception ignored) {
                }

                /* A socket timeout equal to the configured read timeout is a call timeout */
                if (socktimeout == connection.connection.sessionConfig.readTimeout) {
                    throw connection.errors.create(new ErrorMessage(1069));
                } else {
                    timedOut = true;
                    throw connection.errors.create(new ErrorMessage(1029));
                }
            }
            catch (IOException ioe) {

                if (resetFlag) {
                    eofFlag = true;
                    resetFlag = false;
                }

                String message = ioe.getMessage();
                // Reset-style failures are recognised only by these substrings in the exception
                // message and reported as 1032 with that message. Every other I/O failure gives
                // 1001.
                if (message != null && (message.indexOf("recv failed") != -1 ||
                        message.indexOf("Connection reset") != -1)) {
                    throw connection.errors.create(new ErrorMessage(1032, message, true));
                }

                throw connection.errors.create(new ErrorMessage(1001, true));
            }
        }
    }

}
