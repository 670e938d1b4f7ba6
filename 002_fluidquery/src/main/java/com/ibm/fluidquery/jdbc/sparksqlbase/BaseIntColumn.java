/*
 * Holds an int column value and gives it as decimal text or an exact BigDecimal, or null when
 * NULL.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A int value, which the reader of the column sets. */
public abstract class BaseIntColumn extends ColumnValue
{
	public int value;

	protected BaseIntColumn( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : Integer.toString( value );
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		// Exact, with scale 0: 42 gives 42.
		return isNull ? null : BigDecimal.valueOf( value );
	}
}
