/*
 * Lets a caller read a column's next value and type code without knowing its class.
 */
package com.ibm.fluidquery.jdbc.impala;

import java.sql.SQLException;

public interface ResultFetcher {
    public abstract int getType();

    public abstract int fetchValue(int size, boolean fetchAll) throws SQLException;

}
