/*
 * Describes one result column. initType fills precision, display size, JDBC type and column size
 * from a fixed size per SQL type, but only for the fields that are still 0.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Types;

/**
 * The JDBC description of one result column (the fields of BaseColumnInfo, which ResultSetMetaData
 * reports). initType fills, for the given SQL type, the sizes that the column has not set itself.
 */
public class BaseColumnType extends ColumnInfo
{
	{
		// Set before initType runs, so the sign's extra character is counted by default.
		signed = true;
	}

	protected void initType( int type )
	{
		int size;
		switch (type)
		{
		case Types.BOOLEAN:
		case Types.BIT: size = 1; break;
		case Types.TINYINT: size = 3; break;
		case Types.SMALLINT: size = 5; break;
		case Types.INTEGER: size = 10; break;
		case Types.BIGINT: size = 19; break;
		case Types.REAL: size = 7; break;
		case Types.DOUBLE: size = 15; break;
		case Types.DATE: size = 10; break;
		// A timestamp gets 9 fractional digits unless a scale was already set.
		case Types.TIMESTAMP: size = 29; if (0 == scale) scale = 9; break;
		default: size = 0; break;
		}
		// A precision set earlier, such as 38 for a decimal, is kept.
		if (0 == precision)
			precision = size;
		if (0 == displaySize)
			displaySize = size + ((signed && type != Types.BOOLEAN && type != Types.DATE
					&& type != Types.TIMESTAMP && 0 < size) ? 1 : 0);
		dataType = (short) type;
		// The column size always follows precision, including one set before initType.
		columnSize = precision;
	}

	@Override
	public int getMaxLength()
	{
		return precision;
	}
}
