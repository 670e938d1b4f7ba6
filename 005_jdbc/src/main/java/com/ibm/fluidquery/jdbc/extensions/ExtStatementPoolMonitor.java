/*
 * Abstract base for a statement pool monitor exposed through ExtStatementPoolMonitorMBean. It
 * fixes the numeric codes for prepared and callable statements and leaves subclasses to import
 * statements from a path, stream or file and to export them to a stream or file. Every import and
 * export reports failure as SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public abstract class ExtStatementPoolMonitor implements ExtStatementPoolMonitorMBean {
    public static String footprint = "$Revision$";

    /**
     * Identifies statements of type java.sql.PreparedStatement.
     */
    public final static int TYPE_PREPARED_STATEMENT = 1;
    /**
     * Identifies statements of type java.sql.CallableStatement.
     */
    public final static int TYPE_CALLABLE_STATEMENT = 2;

    // For import/export
    public abstract void importStatements(String path) throws SQLException;

    public abstract void importStatements(InputStream source) throws SQLException;

    public abstract void importStatements(File source) throws SQLException;

    public abstract void exportStatements(OutputStream out) throws SQLException;

    public abstract void exportStatements(File out) throws SQLException;

}
