package com.ibm.fluidquery.jdbc.extensions;

/**
 * The bulk-load object of a driver connection, handed out by <code>DDBulkLoadFactory</code>.
 *
 * @see DDBulkLoadFactory
 */
public interface DDBulkLoad {

    /**
     * @return the <code>java.sql.Connection</code> this object loads through
     */
    public java.sql.Connection getConnection();
}
