/*
 * Declares two extra methods that a driver connection offers beyond java.sql.Connection: one
 * returns the plain connection and one returns its bulk-load object. DDBulkLoadFactory tests for
 * this interface with instanceof and calls getBulkLoad, so a connection that lacks it is refused
 * there.
 */
package com.ibm.fluidquery.jdbc.base;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;

/**
 * This interface contains additional public extensions to <code>java.sql.Connection</code> implementations provided by
 * this driver.
 *
 * @see java.sql.Connection
 */

public interface BaseConnectionInternal {
    static final String footprint = "$Revision$";

    /**
     * Retrieves the java.sql.Connection object that corresponds to this extended Connection object.
     *
     * @return the corresponding java.sql.Connection object
     *
     * @throws java.sql.SQLException
     *             if any error condition occurs
     * @see java.sql.Connection
     */
    public java.sql.Connection getSqlConnection() throws java.sql.SQLException;

    /**
     * Retrieves the <code>DDBulkLoad</code> object on this connection.
     *
     * @return the corresponding <code>DDBulkLoad</code> object
     *
     * @throws java.sql.SQLException
     *             if any error condition occurs
     * @see DDBulkLoad
     */
    public DDBulkLoad getBulkLoad() throws java.sql.SQLException;
}
