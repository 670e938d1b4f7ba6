/*
 * Command-line run: connects to the host and port given in args, sends the handler's own request
 * and prints what ConnectionState holds afterwards. Failures, a refused connection included, are
 * printed rather than thrown. The state is printed even then, with whatever was recorded before
 * the failure.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.ConnectionSettings;
import com.ibm.fluidquery.jdbc.sqlserver.ConnectionState;

import java.sql.SQLException;

/**
 * Example caller: java ... SessionExample host port. Sends the session handler's request to the
 * server and prints what the reply reported.
 */
public class SessionExample {

    public static void main(String[] args) throws SQLException {
        ConnectionSettings settings = new ConnectionSettings(args[0], Integer.parseInt(args[1]));
        ConnectionState state = new ConnectionState();
        try (ConnectionContext context = new ConnectionContext(settings)) {
            SqlServerSessionHandler handler = new SqlServerSessionHandler(context, settings, state);
            handler.process(handler.requestBuffer);
        } catch (SQLException e) {
            System.out.println("SQLException " + e.getErrorCode() + " (" + e.getSQLState() + "): " + e.getMessage());
        }
        System.out.printf("DONE status 0x%04x%s%n", state.doneStatus,
                (state.doneStatus & ConnectionState.DONE_ATTN) != 0 ? " (attention acknowledged)" : "");
        state.infos.forEach(m -> System.out.println("INFO " + m));
        state.errors.forEach(m -> System.out.println("ERROR " + m));
    }
}
