/*
 * Supplies the raw rows a driver part reads for one statement to SelectCursor, with columns
 * numbered from 0, unlike ResultCursor.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import java.sql.SQLException;

/** The rows a part reads for a statement, as Java values; columns are numbered from 0. */
public interface RowSource {

    /** Moves to the next row; false after the last. */
    boolean next() throws SQLException;

    Object getObject(int column) throws SQLException;

    void close() throws SQLException;
}
