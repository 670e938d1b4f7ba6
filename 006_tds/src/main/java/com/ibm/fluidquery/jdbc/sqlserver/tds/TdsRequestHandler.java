/*
 * Gives each request handler its connection, a new request of its packet type, and a
 * ResponseReader bound to the same connection, settings and state, so every reply updates the
 * caller's ConnectionState and packet size. requestBuffer is not final, so a caller can replace it
 * before calling process.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.ConnectionState;
import com.ibm.fluidquery.jdbc.sqlserver.TdsPacket;

import java.sql.SQLException;

/**
 * Base of the handlers that send one kind of request on a connection and read its reply.
 */
public abstract class TdsRequestHandler {

    protected final ConnectionContext connection;

    /** The request to send, of the handler's TDS packet type */
    protected TdsPacket requestBuffer;

    protected final ResponseReader responseReader;

    protected TdsRequestHandler(ConnectionContext connection, ConnectionSettings settings, ConnectionState state,
            int packetType) {
        this.connection = connection;
        this.requestBuffer = new TdsPacket(packetType);
        this.responseReader = new ResponseReader(connection, settings, state);
    }

    public abstract void process(TdsPacket packet) throws SQLException;
}
