/*
 * Drives a handler against a loopback server in three cases: an attention acknowledged with
 * DONE_ATTN, a server ERROR token mapped to a SQLException, and a peer that closes at once. JUnit
 * makes a new instance for each test, so each test starts with an empty state.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.ConnectionState;
import com.ibm.fluidquery.jdbc.sqlserver.TdsPacket;
import com.ibm.fluidquery.sqlserverutil.SqlServerUtilException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;
import stubs.tds.TdsServer;

class SqlServerSessionHandlerTest {

    private final ConnectionState state = new ConnectionState();

    @Test
    void attentionIsAcknowledged() throws Exception {
        try (TdsServer server = new TdsServer(0)) {
            ConnectionSettings settings = new ConnectionSettings("127.0.0.1", server.getPort());
            try (ConnectionContext context = new ConnectionContext(settings)) {
                SqlServerSessionHandler handler = new SqlServerSessionHandler(context, settings, state);
                handler.process(handler.requestBuffer);
                assertEquals(ConnectionState.DONE_ATTN, state.doneStatus);
                assertTrue(state.errors.isEmpty());
            }
        }
    }

    @Test
    void serverErrorTokenBecomesSQLException() throws Exception {
        try (TdsServer server = new TdsServer(0)) {
            ConnectionSettings settings = new ConnectionSettings("127.0.0.1", server.getPort());
            // At 512 bytes a packet carries 504 data bytes, so the 1200-byte request goes out as
            // 504, 504 and 192 bytes, with the EOM bit on the last packet only.
            settings.packetSize = 512;
            try (ConnectionContext context = new ConnectionContext(settings)) {
                SqlServerSessionHandler handler = new SqlServerSessionHandler(context, settings, state);
                // Replaces the handler's own request with packet type 1, which the expected error
                // message says is not served.
                handler.requestBuffer = new TdsPacket(1);
                handler.requestBuffer.data = new byte[1200]; // sent in three packets
                SQLException e = assertThrows(SQLException.class, () -> handler.process(handler.requestBuffer));
                // The server's error number becomes the vendor code and, since it is not 0,
                // selects HY000; the ERROR token's state is kept only on the cause.
                assertEquals(50000, e.getErrorCode());
                assertEquals("HY000", e.getSQLState());
                assertEquals("Packet type 1 is not served", e.getMessage());
                assertEquals(1, ((SqlServerUtilException) e.getCause()).getState());
                assertEquals(ConnectionState.DONE_ERROR, state.doneStatus);
                assertEquals(1, state.errors.size());
            }
        }
    }

    @Test
    void closedConnectionBecomesSQLException() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConnectionSettings settings = new ConnectionSettings("127.0.0.1", server.getLocalPort());
            try (ConnectionContext context = new ConnectionContext(settings)) {
                // The connection is already complete in the backlog before accept, so the client
                // socket exists. Closing the accepted side makes the write or the reply read fail
                // with error number 0, hence 08S01.
                server.accept().close();
                SqlServerSessionHandler handler = new SqlServerSessionHandler(context, settings, state);
                SQLException e = assertThrows(SQLException.class, () -> handler.process(handler.requestBuffer));
                assertEquals("08S01", e.getSQLState());
                assertTrue(e.getCause() instanceof SqlServerUtilException);
            }
        }
    }
}
