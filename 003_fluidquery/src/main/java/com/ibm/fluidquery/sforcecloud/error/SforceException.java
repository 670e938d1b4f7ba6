/*
 * Packs the three parts of every engine error into a standard SQLException. JDBC callers read them
 * with getMessage, getSQLState and getErrorCode.
 */
package com.ibm.fluidquery.sforcecloud.error;

import java.sql.SQLException;

/**
 * The error the cloud engine and its adapters raise: a message, a SQLSTATE and a vendor error code,
 * handed to the JDBC user as an SQLException.
 */
public class SforceException extends SQLException {

    private static final long serialVersionUID = 1L;

    public SforceException(String message, String sqlState, int errorCode) {
        super(message, sqlState, errorCode);
    }

    /** An error caused by another exception; the SQLSTATE comes from the catalog entry of the code. */
    public SforceException(Throwable cause, String message, int errorCode) {
        super(message, ErrorCatalog.sqlState(errorCode), errorCode, cause);
    }

    public String getSqlState() {
        // This is only another name for getSQLState, and both return the same value.
        return getSQLState();
    }
}
