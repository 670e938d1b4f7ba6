/*
 * Maps the object kinds of ObjectTypes to JDBC type codes, taking BIGINT and VARBINARY from
 * ColumnType and the rest from java.sql.Types.
 */
package com.ibm.fluidquery.jdbc.mongodbbase;

import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

/**
 * SQL type codes of the object kinds of ObjectTypes (BIGINT is 25 and VARBINARY 61, as in the
 * engine).
 */
public final class TypeCodes {
	private TypeCodes() {
	}

	public static int sqlTypeOf(int objectType) {
		switch (objectType) {
		case ObjectTypes.NULL:
			return java.sql.Types.NULL;
		case ObjectTypes.INTEGER:
			return java.sql.Types.INTEGER;
		case ObjectTypes.LONG:
			return ColumnType.SQL_BIGINT;
		case ObjectTypes.DOUBLE:
			return java.sql.Types.DOUBLE;
		case ObjectTypes.DECIMAL:
			return java.sql.Types.DECIMAL;
		case ObjectTypes.BOOLEAN:
			return java.sql.Types.BOOLEAN;
		case ObjectTypes.BINARY:
			return ColumnType.SQL_VARBINARY;
		case ObjectTypes.TIMESTAMP:
			return java.sql.Types.TIMESTAMP;
		// STRING has no case of its own, so strings, OTHER objects and any int outside the kinds
		// all come out as VARCHAR.
		default:
			return java.sql.Types.VARCHAR;
		}
	}
}
