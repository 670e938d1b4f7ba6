/*
 * Holds a short column value and gives it as decimal text or an exact BigDecimal, or null when
 * NULL.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A short value, which the reader of the column sets. */
public abstract class BaseShortColumn extends ColumnValue
{
	public short value;

	protected BaseShortColumn( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : Short.toString( value );
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		// Exact, with scale 0: -7 gives -7.
		return isNull ? null : BigDecimal.valueOf( value );
	}
}
