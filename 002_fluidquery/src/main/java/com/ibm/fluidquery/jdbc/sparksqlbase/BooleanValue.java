/*
 * Keeps a boolean column value as a primitive and answers the string, boolean and decimal getters
 * from it directly instead of parsing text.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A boolean value, which the reader of the column sets; as a number it is 1 or 0. */
public abstract class BooleanValue extends ColumnValue
{
	public boolean value;

	protected BooleanValue( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : Boolean.toString( value );
	}

	@Override
	public boolean getBoolean( ErrorFactory errors ) throws SQLException
	{
		// NULL reads as false, whatever value was left from an earlier row.
		return !isNull && value;
	}

	@Override
	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		return isNull ? null : (value ? BigDecimal.ONE : BigDecimal.ZERO);
	}
}
