/*
 * Describes each MongoDB value kind the adapter exposes as a SQL type. Each constant gets a SQL
 * type descriptor, a value converter and catalog attributes from the constructor's switch on the
 * type id. The static lookups map a native type name, a SQL type code, or both, back to a
 * constant, and fall back to STRING_VARCHAR when nothing matches. MongoMetaData reads the
 * package-private fields to answer per-type metadata questions, indexing values() with the type id
 * minus one.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.types.BinarySqlType;
import com.ibm.fluidquery.mongodbcloud.sql.types.BooleanTypeInfo;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.DateTypeInfo;
import com.ibm.fluidquery.mongodbcloud.sql.types.NumericTypeInfo;
import com.ibm.fluidquery.mongodbcloud.sql.types.ScalarTypeInfo;
import com.ibm.fluidquery.mongodbcloud.sql.types.TypeCategory;
import com.ibm.fluidquery.mongodbcloud.sql.types.TypeInfo;

import java.sql.Types;

public enum MongoDataType
{
	
	/**
	 * Constructor arguments are id, fixed size, column size, native type name and group. Ids run 1
	 * to 12 in declaration order, so id minus one equals the ordinal, which MongoMetaData relies
	 * on for its lookups.
	 */
	STRING_CHAR(1, 1, 255, "STRING", 2), STRING_VARCHAR(2, 1, 4000,
	    "STRING", 2), OBJECT_ID(3, 2, 24, "OBJECTID", 2),
	/*
	 * LONG_VARCHAR 1 <= length <= 16777204
	 */
	STRING_LONGVARCHAR(4, 1, 16777204, "STRING", 2), /* LONG_VARCHAR */

	OBJECT(5, 2, 16777204, "OBJECT", 3),

	ARRAY(6, 3, 16777204, "ARRAY", 3),

	/* 32bit signed */
	INTEGER(7, 1, 10, "INTEGER", 3),

	/* 64bit signed */
	BIGINT(8, 1, 19, "BIGINT", 3),

	/* 64bit double */
	DOUBLE(9, 1, 15, "DOUBLE", 3),

	/*
	 * Binarydata 1 <= length <= 8000
	 */
	BINARY_DATA(10, 1, 8000, "BINDATA", 2),
	BOOLEAN(11, 1, 1, "BOOLEAN", 3),

	DATE(12, 1, 23, "DATE", 3);

	MongoDataType(int id, int fixedLen, int len, String name, int group)
	{
		typeId = id;
		fixedSize = fixedLen;
		columnSize = len;
		typeName = name;

		typeGroup = group;

		// Ids 1 to 6 all become string-converted columns: 1 is fixed-length CHAR, 2 and 3 are
		// VARCHAR, and 4 to 6 are LONGVARCHAR, so OBJECT and ARRAY values surface as long text.
		// Fields a case does not assign keep their defaults: radix and the scales stay null for
		// strings, and searchable stays false for non-strings.
		switch (typeId)
		{
			case 1:
				typeCategory = MongoMetaData.textType;
				typeInfo = new ScalarTypeInfo(typeCategory, Types.CHAR,
						len, typeId);
				converter = StringConverter.INSTANCE;
				byteLength = len;
				searchable = true;
				break;
			case 2:
			case 3:
				typeCategory = MongoMetaData.varcharType;
				typeInfo = new ScalarTypeInfo(typeCategory, Types.VARCHAR,
						len, typeId);
				converter = StringConverter.INSTANCE;
				byteLength = len;
				searchable = true;
				break;
			case 4:
			case 5:
			case 6:
				typeCategory = MongoMetaData.varcharType;
				typeInfo = new ScalarTypeInfo(typeCategory, Types.LONGVARCHAR,
						len, typeId);

				converter = StringConverter.INSTANCE;
				byteLength = len;
				searchable = true;
				break;
			case 7:
				typeInfo = new NumericTypeInfo(Types.INTEGER,
						10L, 0, typeId);
				converter = IntConverter.INSTANCE;
				precisionValue = len;
				unsigned = false;
				maxScale = 0;
				minScale = 0;
				radix = 10;
				break;
			case 8:
				/* 25 is the BIGINT type code */
				typeInfo = new NumericTypeInfo(ColumnType.SQL_BIGINT, 19L,
						0, typeId);
				converter = LongConverter.INSTANCE;
				precisionValue = len;
				unsigned = false;
				maxScale = 0;
				minScale = 0;
				radix = 10;
				break;
			case 9:
				typeInfo = new NumericTypeInfo(Types.DOUBLE,
						15L, 0, typeId);
				converter = DoubleConverter.INSTANCE;
				precisionValue = len;
				unsigned = false;
				maxScale = 0;
				minScale = 0;
				radix = 10;
				break;
			case 10:
				/* 61 is the binary type code */
				typeInfo = new BinarySqlType(ColumnType.SQL_VARBINARY, len,
						typeId);
				converter = BlobAccessor.INSTANCE;
				byteLength = len;
				break;
			case 11:
				typeInfo = new BooleanTypeInfo(typeId);
				converter = BooleanConverter.INSTANCE;
				precisionValue = len;
				break;
			case 12:
				// minScale is set before the DateTypeInfo is built because it is passed in as the
				// scale, 3 here.
				maxScale = 3;
				minScale = maxScale;
				typeInfo = new DateTypeInfo(Types.TIMESTAMP,
						Types.TIMESTAMP, minScale, typeId);
				converter = TimestampAccessor.INSTANCE;
				precisionValue = len;
				dateFraction = 3;
				break;
		}
		// Every declared id has a case, so typeInfo is set before this dereference; a new constant
		// with an unhandled id would fail here during class initialization.
		sqlType = typeInfo.sqlType;

	}

	public String getTypeName()
	{
		return typeName;
	}

	public static MongoDataType fromTypeName(String mname)
	{
		// This check comes first because STRING_CHAR precedes STRING_VARCHAR in declaration order
		// and shares the name, so the loop alone would return STRING_CHAR. A null name throws
		// NullPointerException.
		if (mname.equals("STRING"))
		{
			return STRING_VARCHAR;
		}

		for (MongoDataType m : MongoDataType.values())
		{
			if (m.typeName.equals(mname))
			{
				return m;
			}
		}

		// If not found, return default value.
		return STRING_VARCHAR;
	}

	/**
	 * An exact name-and-code match wins; otherwise the first constant with that code is kept.
	 * Example: ("OBJECT", LONGVARCHAR) returns OBJECT, while ("FOO", LONGVARCHAR) returns
	 * STRING_LONGVARCHAR, and an unmatched code returns STRING_VARCHAR.
	 */
	public static MongoDataType fromTypeNameAndSqlType(String mname,
			int mSQLType)
	{
		MongoDataType rc = null;
		for (MongoDataType m : MongoDataType.values())
		{
			if (m.typeInfo.sqlType == mSQLType)
			{
				if (m.typeName.equals(mname))
				{
					return m;
				}
				else if (null == rc)
				{
					// Record first match on SQLType
					rc = m;
				}

			}
		}
		// Return first data type to match SQL Type
		if (null != rc)
		{
			return rc;
		}

		// Default to STRING
		return MongoDataType.STRING_VARCHAR;
	}

	/**
	 * Declaration order decides shared codes: VARCHAR yields STRING_VARCHAR rather than OBJECT_ID,
	 * and LONGVARCHAR yields STRING_LONGVARCHAR rather than OBJECT or ARRAY.
	 */
	public static MongoDataType fromSqlType(int mSQLType)
	{
		for (MongoDataType m : MongoDataType.values())
		{
			if (m.typeInfo.sqlType == mSQLType)
			{
				return m;
			}
		}

		/* Default to STRING */
		return MongoDataType.STRING_VARCHAR;
	}

	final int typeId;

	/**
	 * Holds the second constructor argument, e.g. 2 for OBJECT_ID and 3 for ARRAY.
	 */
	final Integer fixedSize;

	final Integer columnSize;

	final String typeName;

	/**
	 * Selects how MongoMetaData.getColumnSqlType sizes a column: group 2 takes the column's own
	 * length, group 3 takes the constant's columnSize.
	 */
	final int typeGroup;

	/**
	 * Starts at 1 and no constructor case changes it.
	 */
	Integer decimalDigits = 1;

	Integer minScale;

	Integer maxScale;

	Boolean fixedPrecision;

	public Integer sqlType;

	Boolean searchable = false;

	Boolean unsigned;

	Integer radix;

	TypeInfo typeInfo;

	ValueAccessor converter;

	TypeCategory typeCategory;

	int byteLength;

	int precisionValue;

	int dateFraction;

};
