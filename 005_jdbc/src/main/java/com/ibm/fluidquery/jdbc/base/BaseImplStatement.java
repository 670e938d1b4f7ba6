package com.ibm.fluidquery.jdbc.base;

import java.sql.SQLException;

/** What a part plugs into BaseStatement: it runs one SQL text at a time. */
public abstract class BaseImplStatement {

    protected int fetchSize;

    /** Runs the SQL; returns true when it produced rows, which getResultCursor then hands out. */
    public abstract boolean execute(String sql) throws SQLException;

    public abstract ResultCursor getResultCursor() throws SQLException;

    /** The rows the last statement changed, or -1 when it returned rows or the count is unknown. */
    public abstract long getUpdateCount() throws SQLException;

    public abstract void close() throws SQLException;

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }
}
