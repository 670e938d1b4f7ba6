/*
 * Opens a socket to the configured host and port and frames requests and replies as TDS packets.
 * writeRequest splits a request's data into packets no larger than settings.packetSize, which it
 * rereads on every call, so a size the server changes takes effect on the next request. readReply
 * gathers packet data up to the end-of-message bit and returns it in one array for ResponseReader
 * to parse. Failures surface as SqlServerUtilException, except in the constructor, which converts
 * them to SQLException through exceptionFactory.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.TdsPacket;
import com.ibm.fluidquery.sqlserverutil.SqlServerUtilException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The TDS connection: the socket to the server and the packets on it, each with the 8-byte header
 * (type, status, big-endian length, SPID, packet id, window).
 */
public class ConnectionContext implements AutoCloseable {

    static final int HEADER_SIZE = 8;

    /** Status bit of the last packet of a message */
    static final int STATUS_EOM = 0x01;

    /** Packet type of the server's replies */
    static final int TABULAR_RESULT = 0x04;

    public final ExceptionFactory exceptionFactory = new ExceptionFactory();

    private final ConnectionSettings settings;

    private final Socket socket;

    private final DataInputStream in;

    private final OutputStream out;

    public ConnectionContext(ConnectionSettings settings) throws SQLException {
        this.settings = settings;
        try {
            socket = new Socket(settings.host, settings.port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // The exception is built with the (message, cause) constructor, so its error number is
            // 0 and createSQLException gives it SQLState 08S01.
            throw exceptionFactory.createSQLException(new SqlServerUtilException(
                    "Cannot connect to " + settings.host + ":" + settings.port + ": " + e.getMessage(), e));
        }
    }

    /** Sends the request in packets of at most the packet size, the last one marked EOM. */
    public void writeRequest(TdsPacket request) throws SqlServerUtilException {
        int offset = 0;
        int packetId = 0;
        try {
            // A do-while loop, so that empty data still sends one packet: payload length 0, EOM
            // set, total length 8.
            do {
                // Each packet carries the packet size minus the 8-byte header; with a size of 512
                // and 1200 bytes of data, the packets carry 504, 504 and 192 bytes.
                int length = Math.min(settings.packetSize - HEADER_SIZE, request.data.length - offset);
                out.write(request.type);
                out.write(offset + length == request.data.length ? STATUS_EOM : 0);
                // The length counts the header and is big-endian; write(int) keeps only the low 8
                // bits, so a total of 512 goes out as 0x02 and then 0x00.
                out.write((length + HEADER_SIZE) >> 8);
                out.write(length + HEADER_SIZE);
                out.write(new byte[2]); // SPID: the server's to set
                // Packet ids start at 1 and wrap to 0 after 255.
                out.write(++packetId & 0xFF);
                out.write(0); // window: unused
                out.write(request.data, offset, length);
                offset += length;
            } while (offset < request.data.length);
            // The buffered stream holds the packets until this flush; without it, the server could
            // wait for a request that is still in memory.
            out.flush();
        } catch (IOException e) {
            throw new SqlServerUtilException("Cannot send the request: " + e.getMessage(), e);
        }
    }

    /** Reads the packets of one reply, up to the one marked EOM, and returns their data. */
    public byte[] readReply() throws SqlServerUtilException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] header = new byte[HEADER_SIZE];
        try {
            do {
                in.readFully(header);
                // The header's length includes its own 8 bytes, so any value under 8 gives a
                // negative data length, which the check below rejects.
                int length = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - HEADER_SIZE;
                if (header[0] != TABULAR_RESULT || length < 0) {
                    throw new SqlServerUtilException("Not a reply packet: type " + header[0] + ", length " + length, null);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                reply.write(data);
            } while ((header[1] & STATUS_EOM) == 0);
        } catch (EOFException e) {
            throw new SqlServerUtilException("The server closed the connection", e);
        } catch (IOException e) {
            throw new SqlServerUtilException("Cannot read the reply: " + e.getMessage(), e);
        }
        return reply.toByteArray();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // the socket is gone either way
        }
    }
}
