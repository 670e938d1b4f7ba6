/*
 * Records one failed row as a message, SQL state and error code, either directly or by wrapping
 * another RowError under a chunk index. The wrapping constructor copies the three values from its
 * cause, so readers need not follow the chain. A direct error has chunk 0 and no cause.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

/** The failure of one row of a batch; a chunk's error is wrapped with the chunk's index. */
public class RowError {

    private final int chunk;

    private final RowError cause;

    private final String message;

    private final String sqlState;

    private final int errorCode;

    public RowError(String message, String sqlState, int errorCode) {
        this.chunk = 0;
        this.cause = null;
        this.message = message;
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public RowError(int chunk, RowError cause) {
        this.chunk = chunk;
        this.cause = cause;
        // A null cause leaves message and state null and the code 0.
        this.message = cause == null ? null : cause.getMessage();
        this.sqlState = cause == null ? null : cause.getSqlState();
        this.errorCode = cause == null ? 0 : cause.getErrorCode();
    }

    public int getChunk() {
        return chunk;
    }

    public RowError getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
