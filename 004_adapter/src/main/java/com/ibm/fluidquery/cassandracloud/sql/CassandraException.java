/*
 * Reports a Cassandra server or connection failure with the engine's SQL state and vendor code.
 */
package com.ibm.fluidquery.cassandracloud.sql;

/**
 * An error reported by the Cassandra server or met on its connection.
 */
public class CassandraException extends SqlException {

    private static final long serialVersionUID = 1L;

    public CassandraException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }

    /** Keeps the message, state and code of an error built by the error mapper. */
    public CassandraException(SqlException error) {
        // Also keeps the given error as the cause, so its stack stays in the chain.
        super(error, error.getMessage(), error.getSQLState(), error.getErrorCode());
    }
}
