package com.ibm.fluidquery.jdbc.mongodbbase;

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
			return 25;
		case ObjectTypes.DOUBLE:
			return java.sql.Types.DOUBLE;
		case ObjectTypes.DECIMAL:
			return java.sql.Types.DECIMAL;
		case ObjectTypes.BOOLEAN:
			return java.sql.Types.BOOLEAN;
		case ObjectTypes.BINARY:
			return 61;
		case ObjectTypes.TIMESTAMP:
			return java.sql.Types.TIMESTAMP;
		default:
			return java.sql.Types.VARCHAR;
		}
	}
}
