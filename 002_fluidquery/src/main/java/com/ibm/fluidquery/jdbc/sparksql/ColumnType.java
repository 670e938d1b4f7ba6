/*
 * Builds the JDBC metadata of one result column and picks the ValueCursor that will read its
 * values. One constructor recognises the server's type by comparing the raw type name bytes with
 * the known names in turn; the other switches on a small number that TypeOrdinalMap assigns to
 * each TypeIndex constant. Both set the type name, SQL type, case sensitivity, sign, size and
 * precision, create the reader with the context and this column, and finish with initType on the
 * chosen SQL type. Types the name-based constructor cannot read end in error 7002 instead of a
 * column.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ResultRowReader;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.NumericValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.DoubleValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.RealValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntegerValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.LongValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ShortValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.StreamedStringValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TimestampValue2;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.LongColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryColumnReader;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BooleanColumnReader;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.StringValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.NumericStringColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.DoubleColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.FloatColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ShortColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ChunkedStringValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TimestampValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ByteValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseColumnType;

import java.sql.SQLException;

public class ColumnType extends BaseColumnType
{
	private static String footprint = "$Revision: #10 $";

	/**
	 * Reader created for this column's type; it is handed this column when built.
	 */
	public ValueCursor reader;

	/**
	 * Compares only the first length bytes, so a zero length always matches and either array
	 * shorter than length throws ArrayIndexOutOfBoundsException.
	 */
	private final boolean prefixEquals( byte[] b1, byte[] b2, int length )
	{
		for (int i = 0; i < length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Branches are tried in order and the first name whose first type_length bytes match wins, so
	 * reordering them can change the chosen type; prec is read only for varchar, char and decimal,
	 * scale only for decimal.
	 */
	public ColumnType( int index, String names, byte[] types, int type_length, ConnectionContext context, int prec, int scale ) throws SQLException
	{
		SparkSQLImplConnection connection = (SparkSQLImplConnection) context.connection;

		columnName = names;
		columnLabel = names;
		// 1 is ResultSetMetaData.columnNullable, so every column is reported as nullable.
		this.nullable = 1;

		if (prefixEquals( types, ProtocolConstants.stringName, type_length ))
		{
			typeName = "string";
			caseSensitive = true;

			displaySize = Integer.MAX_VALUE;
			this.precision = Integer.MAX_VALUE;
			// The SQL type of string columns is taken from the connection rather than fixed here.
			sqlType = connection.stringType;
			signed = false;
			reader = new StreamedStringValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.intName, type_length ))
		{
			typeName = "int";
			sqlType = java.sql.Types.INTEGER;
			reader = new LongValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.bigintName, type_length ))
		{
			typeName = "bigint";
			sqlType = java.sql.Types.BIGINT;
			reader = new DoubleValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.smallintName, type_length ))
		{
			typeName = "smallint";
			sqlType = java.sql.Types.SMALLINT;
			reader = new ShortValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.booleanName, type_length ))
		{
			typeName = "boolean";
			sqlType = java.sql.Types.BOOLEAN;
			signed = false;
			reader = new ResultRowReader( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.tinyintName, type_length ))
		{
			typeName = "tinyint";
			sqlType = java.sql.Types.TINYINT;
			reader = new IntegerValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.doubleName, type_length ))
		{
			typeName = "double";
			sqlType = java.sql.Types.DOUBLE;
			reader = new IntValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.floatName, type_length ))
		{
			typeName = "float";
			sqlType = java.sql.Types.REAL;
			reader = new RealValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.timestampName, type_length ))
		{
			typeName = "timestamp";

			sqlType = java.sql.Types.TIMESTAMP;
			signed = false;
			reader = new TimestampValue2( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.binaryName, type_length ))
		{
			typeName = "binary";
			displaySize = Integer.MAX_VALUE;
			this.precision = Integer.MAX_VALUE;
			sqlType = java.sql.Types.VARBINARY;
			signed = false;
			// The fields set above are never used because the constructor throws; binary, void and
			// unknown names all raise 7002 with the column index as text.
			throw connection.errorFactory.create( 7002, new String[] { index + "" } );
		}
		else if (prefixEquals( types, ProtocolConstants.varcharName, type_length ))
		{
			typeName = "varchar";
			sqlType = java.sql.Types.VARCHAR;
			caseSensitive = true;
			displaySize = prec;
			this.precision = prec;
			signed = false;
			reader = new StreamedStringValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.charName, type_length ))
		{
			typeName = "char";
			sqlType = java.sql.Types.CHAR;
			caseSensitive = true;
			displaySize = prec;
			this.precision = prec;
			signed = false;

			reader = new StreamedStringValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.decimalName, type_length ))
		{
			typeName = "decimal";
			sqlType = java.sql.Types.DECIMAL;
			// Worked numbers: prec 10, scale 2 gives precision 10 and displaySize 12; prec and
			// scale of -1 give 38 and 38, so displaySize is 40.
			this.precision = (prec == -1 ? 38 : prec);
			displaySize = this.precision + 1;
			this.scale = (scale == -1 ? 38 : scale);
			if (this.scale > 0)
			{
				displaySize++;
			}
			reader = new NumericValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.dateName, type_length ))
		{
			typeName = "date";
			sqlType = java.sql.Types.DATE;
			signed = false;
			reader = new StreamedStringValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.nullName, type_length ))
		{
			typeName = "null";
			sqlType = java.sql.Types.NULL;
			signed = false;
			reader = new StreamedStringValue( context, this );
		}
		else if (prefixEquals( types, ProtocolConstants.voidName, type_length ))
		{
			typeName = "void";
			sqlType = java.sql.Types.NULL;
			signed = false;
			throw connection.errorFactory.create( 7002, new String[] { index + "" } );
		}
		else
		{
			throw connection.errorFactory.create( 7002, new String[] { index + "" } );
		}
		initType( sqlType );
	}

	/**
	 * Same result as the name-based constructor, but the type arrives as a TypeIndex and is mapped
	 * through TypeOrdinalMap, and the switch itself rejects no type: any number without its own
	 * case, including 0 for a constant missing at run time, becomes varchar.
	 */
	public ColumnType( int index, String names, com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants.TypeIndex type,
			ConnectionContext context, int prec, int scale ) throws SQLException
	{
		SparkSQLImplConnection connection = (SparkSQLImplConnection) context.connection;

		columnName = names;
		columnLabel = names;
		this.nullable = 1;
		// The map's numbers, not TypeIndex ordinals, select the case, so these cases follow
		// TypeOrdinalMap rather than the enum's declaration order.
		switch (TypeOrdinalMap.ordinalMap[type.ordinal()])
		{
		case 1:
			typeName = "boolean";
			sqlType = java.sql.Types.BOOLEAN;
			signed = false;
			reader = new BooleanColumnReader( context, this );
			break;
		case 2:
			typeName = "tinyint";
			sqlType = java.sql.Types.TINYINT;
			reader = new ByteValue( context, this );
			break;
		case 3:
			typeName = "smallint";
			sqlType = java.sql.Types.SMALLINT;
			reader = new ShortColumn( context, this );
			break;
		case 4:
			typeName = "int";
			sqlType = java.sql.Types.INTEGER;
			reader = new IntColumn( context, this );
			break;
		case 5:
			typeName = "bigint";
			sqlType = java.sql.Types.BIGINT;
			reader = new LongColumn( context, this );
			break;
		case 6:
			typeName = "float";
			sqlType = java.sql.Types.REAL;
			reader = new FloatColumn( context, this );
			break;

		case 7:
			typeName = "double";
			sqlType = java.sql.Types.DOUBLE;
			reader = new DoubleColumn( context, this );
			break;

		case 8:
			typeName = "string";
			caseSensitive = true;

			this.displaySize = Integer.MAX_VALUE;
			this.precision = Integer.MAX_VALUE;
			sqlType = connection.stringType;
			signed = false;
			// Here string, null and date are all read by ChunkedStringValue, where the name-based
			// path uses StreamedStringValue.
			reader = new ChunkedStringValue( context, this );
			break;

		case 9:
			typeName = "timestamp";
			sqlType = java.sql.Types.TIMESTAMP;
			signed = false;
			reader = new TimestampValue( context, this );
			break;

		case 10:
			typeName = "binary";
			this.displaySize = Integer.MAX_VALUE;
			this.precision = Integer.MAX_VALUE;
			sqlType = java.sql.Types.LONGVARBINARY;
			signed = false;
			// Unlike the name-based path, binary is accepted here and reported as LONGVARBINARY.
			reader = new BinaryColumnReader( context, this );
			break;

		case 11:
			typeName = "decimal";
			sqlType = java.sql.Types.DECIMAL;
			// Same precision, scale and displaySize rules as the name-based decimal branch.
			this.precision = (prec == -1 ? 38 : prec);
			displaySize = this.precision + 1;
			this.scale = (scale == -1 ? 38 : scale);
			if (this.scale > 0)
			{
				displaySize++;
			}
			reader = new NumericStringColumn( context, this );
			break;

		case 12:
			typeName = "null";
			sqlType = java.sql.Types.NULL;
			signed = false;
			reader = new ChunkedStringValue( context, this );
			break;

		case 13:
			typeName = "date";
			sqlType = java.sql.Types.DATE;
			signed = false;
			reader = new ChunkedStringValue( context, this );
			break;

		case 14:
			typeName = "char";
			sqlType = java.sql.Types.CHAR;
			caseSensitive = true;
			// A prec of -1 gives precision and displaySize 255; any other prec is used as given.
			this.precision = (prec == -1 ? 255 : prec);
			displaySize = this.precision;
			signed = false;

			reader = new StringValue( context, this );
			break;

		// Array, map, struct, union and user-defined types share the varchar branch, as do 15
		// (void), 21 (varchar) and 0.
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		default:
			typeName = "varchar";
			sqlType = java.sql.Types.VARCHAR;
			caseSensitive = true;
			// Here prec -1 gives 65355 for both precision and displaySize.
			this.precision = (prec == -1 ? 65355 : prec);
			displaySize = this.precision;
			signed = false;
			reader = new StringValue( context, this );
			break;
		}

		initType( sqlType );
		// report timestamps with six fractional digits
		if (sqlType == java.sql.Types.TIMESTAMP && connection.fractionalTimestamps)
		{
			// Set after initType, so these values stand whatever initType wrote; with major 1 and
			// minor 4 they are skipped, with 1 and 5 or any major above 1 they apply.
			if (connection.serverMajorVersion > 1 || connection.serverMinorVersion >= 5)
			{
				this.displaySize = 26;
				this.precision = 26;
				this.scale = 6;
			}
		}
	}

}
