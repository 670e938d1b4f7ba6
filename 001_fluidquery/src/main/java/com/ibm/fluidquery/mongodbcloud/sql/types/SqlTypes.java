/*
 * Gives readable names for engine and JDBC type codes, such as the target named in ColumnType's
 * 9553 error.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import java.sql.Types;

/** Names of the engine's type codes. */
public final class SqlTypes {

    private SqlTypes() {
    }

    public static String typeName(int typeCode) {
        switch (typeCode) {
        case Types.CHAR: return "CHAR";
        case Types.VARCHAR: return "VARCHAR";
        case Types.LONGVARCHAR: return "LONGVARCHAR";
        case Types.INTEGER: return "INTEGER";
        case Types.SMALLINT: return "SMALLINT";
        // The JDBC code and the engine code from ColumnType.indexOf give the same name; the same
        // holds for BINARY and VARBINARY.
        case Types.BIGINT:
        case ColumnType.SQL_BIGINT: return "BIGINT";
        case Types.DOUBLE: return "DOUBLE";
        case Types.DECIMAL: return "DECIMAL";
        case Types.NUMERIC: return "NUMERIC";
        case Types.BOOLEAN: return "BOOLEAN";
        case Types.BINARY:
        case ColumnType.SQL_BINARY: return "BINARY";
        case Types.VARBINARY:
        case ColumnType.SQL_VARBINARY: return "VARBINARY";
        case Types.LONGVARBINARY: return "LONGVARBINARY";
        case Types.DATE: return "DATE";
        case Types.TIME: return "TIME";
        case Types.TIMESTAMP: return "TIMESTAMP";
        case Types.NULL: return "NULL";
        // Codes without a case, FLOAT, REAL and TINYINT among them, print as OTHER.
        default: return "OTHER";
        }
    }
}
