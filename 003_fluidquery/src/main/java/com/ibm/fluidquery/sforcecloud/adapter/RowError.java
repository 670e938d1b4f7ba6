/*
 * Records one failed row together with the batch and row it came from, both fixed at construction;
 * the message, SQLSTATE and error code are set afterwards by whoever reports the failure.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The error of one row of a batch: the batch and row it belongs to, with its message, SQLSTATE and
 * error code. Batches report these instead of failing as a whole.
 */
public class RowError {

    private final int batch;
    private final int row;
    private String message;
    /**
     * When the reporter sets neither, SQLSTATE stays at the general error HY000 and the error code
     * at 0.
     */
    private String sqlState = "HY000";
    private int errorCode;

    public RowError(int batch, int row) {
        this.batch = batch;
        this.row = row;
    }

    public int getBatch() {
        return batch;
    }

    public int getRow() {
        return row;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
