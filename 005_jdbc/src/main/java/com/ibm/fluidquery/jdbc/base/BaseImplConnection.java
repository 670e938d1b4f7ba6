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

    /** A row of getTables: a table of a schema. */
    protected static Object[] tableRow(String schema, String table) {
        return new Object[] {null, schema, table, "TABLE", null, null, null, null, null, null};
    }

    /** A row of getColumns: a column described by info, at a position counted from 1. */
    protected static Object[] columnRow(String schema, String table, BaseColumnInfo info, int position,
            boolean generated) {
        return new Object[] {null, schema, table, info.columnName, info.sqlType, info.typeName, info.precision, null,
            info.scale, 10, info.nullable, null, null, null, null, null, position,
            info.nullable == java.sql.DatabaseMetaData.columnNoNulls ? "NO" : "YES", null, null, null, null, "NO",
            generated ? "YES" : "NO"};
    }

    /** A row of getProcedures: a procedure that returns a result. */
    protected static Object[] procedureRow(String name) {
        return new Object[] {null, null, name, null, null, null, null,
            (short) java.sql.DatabaseMetaData.procedureReturnsResult, name};
    }

    /** A row of getProcedureColumns: an input parameter of a procedure, at a position counted from 1. */
    protected static Object[] procedureColumnRow(String procedure, String parameter, int sqlType, int position) {
        return new Object[] {null, null, procedure, parameter, (short) java.sql.DatabaseMetaData.procedureColumnIn,
            sqlType, java.sql.JDBCType.valueOf(sqlType).getName(), null, null, null, null,
            (short) java.sql.DatabaseMetaData.procedureNullable, null, null, null, null, null, position, "YES",
            procedure};
    }

    /** The current schema, or null. */
    public String getSchema() throws SQLException {
        return null;
    }
}
