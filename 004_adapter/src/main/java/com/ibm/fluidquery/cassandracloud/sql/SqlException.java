/*
 * Defines the engine's unchecked error, which carries an SQL state and a vendor code beside its
 * message and cause.
 */
package com.ibm.fluidquery.cassandracloud.sql;

import java.sql.SQLException;

/**
 * The engine's error: a message with an SQL state and a vendor code. It is unchecked, so adapter
 * code can raise it from any depth; toSQLException hands it to JDBC callers.
 */
public class SqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sqlState;
    private final int errorCode;

    public SqlException(Throwable cause, String message, String sqlState, int errorCode) {
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public SqlException(Exception cause, String sqlState, int errorCode) {
        // Takes the cause's message when there is one, and allows a null cause with a null
        // message.
        this(cause, cause == null ? null : cause.getMessage(), sqlState, errorCode);
    }

    public String getSQLState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public SQLException toSQLException() {
        // Passes this exception as the cause, so JDBC callers can reach the original.
        return new SQLException(getMessage(), sqlState, errorCode, this);
    }
}
