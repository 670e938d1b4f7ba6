/*
 * Maps each BSON column kind to a JDBC SQL type, a size and a native data type, with lookups by
 * native name, by SQL type, or by both. Each lookup scans the constants in declaration order and
 * falls back to STRING when nothing matches. The result is a column type whose SQL type and size
 * feed the SQL metadata.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

import java.sql.Types;

public enum MongoDBColumnType {

	STRING( "STRING", 1, 12, 4000, MongoDataType.STRING_VARCHAR),
	OBJECT_ID( "OBJECTID", 2, 12, 24, MongoDataType.OBJECT_ID),
	/**
	 * A sqlType of -1 is Types.LONGVARCHAR, so OBJECT and ARRAY keep LARGE_LENGTH as a display
	 * length and report a precision of 0.
	 */
	OBJECT( "OBJECT", 3, -1, MongoDBColumnType.LARGE_LENGTH, MongoDataType.OBJECT),
	ARRAY( "ARRAY", 4, -1, MongoDBColumnType.LARGE_LENGTH, MongoDataType.ARRAY),
	INTEGER( "INTEGER", 5, 4, 10, MongoDataType.INTEGER),
	BIGINT( "BIGINT", 6, 25, 19, MongoDataType.BIGINT),
	DOUBLE( "DOUBLE", 7, 8, 15, MongoDataType.DOUBLE),
	BINARY_DATA( "BINDATA", 8, 61, 8000, MongoDataType.BINARY_DATA),
	BOOLEAN( "BOOLEAN", 9, 16, 1, MongoDataType.BOOLEAN),
	DATE( "DATE", 10, 93, 23, MongoDataType.DATE);

	final String nativeName;

	final int code;

	final int sqlType;

	final int precision;

	final int displayLength;

	final int scale;

	final MongoDataType nativeType;

	final boolean variableLength;

	public static final int LARGE_LENGTH = 16777204;

	private MongoDBColumnType( final String statusName, final int i, final int sqlType,
			final int precision, final MongoDataType mtype) {
		this.nativeName = statusName;
		this.code = i;
		this.sqlType = sqlType;
		// The constructor's size argument is stored as either display length or precision, never
		// both. STRING (VARCHAR, 12) gets displayLength 4000 and precision 0, while INTEGER gets
		// precision 10 and displayLength 0.
		switch (sqlType) {
		// variable-length types carry a display length instead of a precision
		case Types.VARCHAR:
		case ColumnType.SQL_VARBINARY:
		case Types.LONGVARCHAR:
			this.displayLength = precision;
			this.precision = 0;
			this.variableLength = true;
			break;
		default:
			this.displayLength = 0;
			this.precision = precision;
			this.variableLength = false;
			break;
		}
		this.nativeType = mtype;
		// Only TIMESTAMP columns (here DATE) get a scale of 3; all others get 0.
		if (sqlType == Types.TIMESTAMP) {
			scale = 3;
		} else {
			scale = 0;
		}
	}

	/**
	 * The name match is exact and case-sensitive; an unknown or null name gives STRING.
	 */
	public static MongoDBColumnType fromNativeName(final String nativeName) {
		for (MongoDBColumnType ctype : MongoDBColumnType.values()) {
			if (ctype.nativeName.equals(nativeName)) {
				return ctype;
			}
		}
		return MongoDBColumnType.STRING; // default type
	}

	/**
	 * An exact name and type match wins. Otherwise the first constant in declaration order with
	 * the same SQL type is used, so VARCHAR with an unknown name gives STRING rather than
	 * OBJECT_ID. With no SQL type match at all, the result is STRING.
	 */
	public static MongoDBColumnType fromNativeNameAndType(final String nativeName, final int sqlType) {
		MongoDBColumnType samety = null;
		for (MongoDBColumnType ctype : MongoDBColumnType.values()) {
			if (ctype.sqlType == sqlType) {
				if (ctype.nativeName.equals(nativeName)) {
					return ctype;
				} else if (null == samety) {
					samety = ctype;
				}
			}
		}
		if (null != samety) {
			return samety;
		}
		return MongoDBColumnType.STRING;
	}

	public static MongoDBColumnType fromSqlType(final int sqltyp) {
		for (MongoDBColumnType ctype : MongoDBColumnType.values()) {
			if (ctype.sqlType == sqltyp) {
				return ctype;
			}
		}
		// The fallback recursion always ends after one step, because STRING is declared first with
		// Types.VARCHAR and matches.
		return MongoDBColumnType.fromSqlType(Types.VARCHAR);
	}

	public String getNativeName() {
		return this.nativeName;
	}

	public int getCode() {
		return code;
	}

	public int getPrecision() {
		return precision;
	}

	@Override
	public String toString() {
		return this.nativeName;
	}

	public int getSqlType() {
		return sqlType;
	}

	/**
	 * Returns the display length for the variable-length SQL types and the precision otherwise, so
	 * it mirrors the split made in the constructor.
	 */
	public int getColumnSize() {
		switch (sqlType) {
		case Types.VARCHAR:
		case ColumnType.SQL_VARBINARY:
		case Types.LONGVARCHAR:
			return this.displayLength;
		default:
			break;
		}
		return this.precision;
	}
}
