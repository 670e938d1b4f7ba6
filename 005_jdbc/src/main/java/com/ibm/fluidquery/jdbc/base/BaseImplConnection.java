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

    /** Rows of DatabaseMetaData.getProcedures, in its nine columns; none by default. */
    public ResultCursor getProcedures(String catalog, String schemaPattern, String procedurePattern)
            throws SQLException {
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURES), new java.util.ArrayList<>());
    }

    /** Rows of DatabaseMetaData.getProcedureColumns, in its 20 columns; none by default. */
    public ResultCursor getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws SQLException {
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURE_COLUMNS),
                new java.util.ArrayList<>());
    }

    /** Whether a name matches a DatabaseMetaData pattern (% any text, _ one character); a null pattern matches all. */
    public static boolean matches(String pattern, String name) {
        return pattern == null || name != null
                && name.matches(pattern.replaceAll("([^%_]+)", "\\\\Q$1\\\\E").replace("%", ".*").replace("_", "."));
    }

    /** The current schema, or null. */
    public String getSchema() throws SQLException {
        return null;
    }
}
