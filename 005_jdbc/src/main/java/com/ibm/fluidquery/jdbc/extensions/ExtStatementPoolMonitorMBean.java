/*
 * Declares operations that read statements in from a path string, an InputStream or a File, and
 * write them out to an OutputStream or a File; each one reports failure as SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The JMX management interface of the statement pool monitor.
 *
 * @see ExtStatementPoolMonitor
 */
public interface ExtStatementPoolMonitorMBean {

    public void importStatements(String path) throws SQLException;

    public void importStatements(InputStream source) throws SQLException;

    public void importStatements(File source) throws SQLException;

    public void exportStatements(OutputStream out) throws SQLException;

    public void exportStatements(File out) throws SQLException;
}
