/*
 * Hands out the bulk-load object of a driver connection after checking, in order, that the
 * connection is non-null, still open and implements BaseConnectionInternal. The null test comes
 * first, so isClosed is never called on null. Any failed check becomes an SQLException whose text
 * BaseMessages formats from the matching code, with SQLState HY000.
 */
package com.ibm.fluidquery.jdbc.extensions;

import com.ibm.fluidquery.jdbc.impalabase.BaseMessages;

/**
 * This class creates the <code>DDBulkLoad</code> object for a given <code>java.sql.Connection</code> object.
 *
 * @see DDBulkLoad
 */

public final class DDBulkLoadFactory {

    /**
     * Create a <code>DDBulkLoad</code> object for a given <code>java.sql.Connection</code> object.
     *
     * @param connection
     *            a <code>java.sql.Connection</code> object
     * @return a <code>DDBulkLoad</code> object for the given <code>java.sql.Connection</code> object
     * @throws java.sql.SQLException
     *             if the <code>java.sql.Connection</code> object is <i>null</i>, closed or not a connection of this
     *             driver
     */
    public static final DDBulkLoad getInstance(java.sql.Connection connection) throws java.sql.SQLException {
        // 0 means every check passed; each failing check stores its own message code, and only the
        // first failure is reported.
        int errcode = 0;

        // When the connection is null
        if (connection == null) {
            errcode = 6164;
        }

        // when the connection object was closed already
        else if (connection.isClosed()) {
            errcode = 6166;
        }

        // when the connection object does not implement the extensions
        else if (!(connection instanceof com.ibm.fluidquery.jdbc.base.BaseConnectionInternal)) {
            errcode = 6165;
        }

        // Creating the resource as long as there is no error.
        if (errcode == 0) {
            return ((com.ibm.fluidquery.jdbc.base.BaseConnectionInternal) connection).getBulkLoad();
        } else {
            BaseMessages errorMessages = new BaseMessages();
            throw new java.sql.SQLException(errorMessages.formatMessage(errcode, null, false), "HY000");
        }
    }

}
