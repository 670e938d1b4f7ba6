/*
 * Handles a TDS request over an existing connection. The constructor passes the shared context,
 * settings and state, plus the constant 6, to the base handler. Processing uses the base class's
 * connection, request buffer and response reader.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.ConnectionState;
import com.ibm.fluidquery.jdbc.sqlserver.TdsPacket;
import com.ibm.fluidquery.sqlserverutil.SqlServerUtilException;

import java.sql.SQLException;

public final class SqlServerSessionHandler extends TdsRequestHandler {
    private static String footprint = "$Revision: #1 $";

    public SqlServerSessionHandler(ConnectionContext oConnectionContext, ConnectionSettings oConnectionSettings, ConnectionState oConnectionState) {
        super(oConnectionContext, oConnectionSettings, oConnectionState, 6);
    }

    // Sends the request and reads the response; utility failures surface as SQL exceptions.
    @Override
    public void process(TdsPacket packet) throws SQLException {
        try {
            // The request is written before its response is read, so the reply consumed next
            // belongs to this request.
            connection.writeRequest(requestBuffer);
            responseReader.readResponse();
        } catch (SqlServerUtilException e) {
            throw connection.exceptionFactory.createSQLException(e);
        }
    }
}
