package com.ibm.fluidquery.jdbc.base;

import java.sql.SQLException;

/**
 * What a part plugs into BaseConnection: its session with the server, the statements it runs and the
 * metadata it reads.
 */
public abstract class BaseImplConnection {

    /** The JDBC connection over this one; BaseConnection sets it. */
    public java.sql.Connection jdbcConnection;

    public abstract BaseImplStatement createImplStatement() throws SQLException;

    public abstract void close() throws SQLException;

    public abstract String getServerName() throws SQLException;

    public abstract String getServerVersion() throws SQLException;

    /** Rows of DatabaseMetaData.getSchemas: TABLE_SCHEM, TABLE_CATALOG. */
    public abstract ResultCursor getSchemas(String catalog, String schemaPattern) throws SQLException;

    /** Rows of DatabaseMetaData.getTables, in its ten columns. */
    public abstract ResultCursor getTables(String catalog, String schemaPattern, String tablePattern,
            String[] types) throws SQLException;

    /** Rows of DatabaseMetaData.getColumns, in its 24 columns. */
    public abstract ResultCursor getColumns(String catalog, String schemaPattern, String tablePattern,
            String columnPattern) throws SQLException;

    /** The current schema, or null. */
    public String getSchema() throws SQLException {
        return null;
    }
}
