/*
 * Holds a long column value and gives it as decimal text or an exact BigDecimal, or null when
 * NULL.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A long value, which the reader of the column sets. */
public abstract class BaseLongColumn extends ColumnValue
{
	public long value;

	protected BaseLongColumn( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : Long.toString( value );
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		// Exact, with scale 0, for the whole long range.
		return isNull ? null : BigDecimal.valueOf( value );
	}
}
