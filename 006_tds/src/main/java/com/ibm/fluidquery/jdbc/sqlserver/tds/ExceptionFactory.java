/*
 * Converts SqlServerUtilException to SQLException. An error number of 0, which the (message,
 * cause) constructor always gives, selects 08S01; a server error such as number 50000 gives HY000
 * with vendor code 50000.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.sqlserverutil.SqlServerUtilException;

import java.sql.SQLException;

/**
 * Makes the SQL exceptions of the TDS layer.
 */
public class ExceptionFactory {

    /** SQLState of a failed link to the server */
    static final String COMMUNICATION_FAILURE = "08S01";

    /** SQLState of an error the server reported */
    static final String SERVER_ERROR = "HY000";

    /**
     * The server's error number becomes the vendor code; the exception stays the cause, with the
     * server's state.
     */
    public SQLException createSQLException(SqlServerUtilException e) {
        String sqlState = e.getErrorNumber() == 0 ? COMMUNICATION_FAILURE : SERVER_ERROR;
        return new SQLException(e.getMessage(), sqlState, e.getErrorNumber(), e);
    }
}
