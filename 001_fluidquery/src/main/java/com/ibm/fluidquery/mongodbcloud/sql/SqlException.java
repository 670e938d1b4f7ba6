/*
 * Carries an SQLSTATE and an int code beside the usual message and cause.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/**
 * The engine's error: a message, an SQLSTATE and a vendor code. Unchecked, so adapter code can
 * throw it from any depth; the JDBC layer turns it into an SQLException.
 */
public class SqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sqlState;

    /**
     * Stored as passed; ErrorCodes always passes the error number negated.
     */
    private final int code;

    public SqlException(Throwable cause, String message, String sqlState, int code) {
        super(message, cause);
        this.sqlState = sqlState;
        this.code = code;
    }

    /** The message is the cause's own. */
    public SqlException(Throwable cause, String sqlState, int code) {
        // Uses cause.toString(), which starts with the cause's class name; with no cause, the
        // message is null.
        this(cause, cause == null ? null : cause.toString(), sqlState, code);
    }

    public int getErrorCode() {
        return code;
    }

    public String getSqlState() {
        return sqlState;
    }
}
