/*
 * Holds a float column value. It gives it as text, as BigDecimal through its decimal string, or as
 * double or float, with null or 0 when NULL.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A float value, which the reader of the column sets. */
public abstract class BaseFloatColumn extends ColumnValue
{
	public float value;

	protected BaseFloatColumn( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : Float.toString( value );
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		// Built from Float.toString, so 0.1f gives 0.1.
		return isNull ? null : new BigDecimal( Float.toString( value ) );
	}

	@Override
	public double getDouble( ErrorFactory errors ) throws SQLException
	{
		// Widening keeps the binary value: 0.1f reads as 0.10000000149011612.
		return isNull ? 0 : value;
	}

	@Override
	public float getFloat( ErrorFactory errors ) throws SQLException
	{
		return isNull ? 0 : (float) value;
	}
}
