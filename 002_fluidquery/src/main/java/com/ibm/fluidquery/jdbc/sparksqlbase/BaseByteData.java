/*
 * Holds a byte column value and gives it as text or BigDecimal, or null when NULL.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A byte value, which the reader of the column sets. */
public abstract class BaseByteData extends ColumnValue
{
	public byte value;

	protected BaseByteData( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		// Decimal text: -5 gives "-5".
		return isNull ? null : Byte.toString( value );
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		// Exact, with scale 0.
		return isNull ? null : BigDecimal.valueOf( value );
	}
}
