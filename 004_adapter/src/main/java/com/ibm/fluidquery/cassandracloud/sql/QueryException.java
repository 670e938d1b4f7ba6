/*
 * Reports a failure while reading or building query values, carrying an SQL state and code.
 */
package com.ibm.fluidquery.cassandracloud.sql;

/**
 * An error met while reading or building the values of a query.
 */
public class QueryException extends SqlException {

    private static final long serialVersionUID = 1L;

    public QueryException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }
}
