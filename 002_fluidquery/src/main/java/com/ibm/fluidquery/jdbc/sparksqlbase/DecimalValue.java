/*
 * Wraps a BigDecimal parsed from trimmed text, with a strict parser that raises the connection's
 * 6024 and a lenient one that returns null.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** An exact decimal value read from text. */
public class DecimalValue
{
	public final BigDecimal value;

	public DecimalValue( BigDecimal value )
	{
		this.value = value;
	}

	/** Text that is no number raises error 6024 of the connection. */
	public static DecimalValue parse( String text, SparkSQLBaseConnection connection ) throws SQLException
	{
		try
		{
			// text must not be null, because its trim would throw NullPointerException.
			return new DecimalValue( new BigDecimal( text.trim() ) );
		}
		catch (NumberFormatException e)
		{
			throw connection.errorFactory.create( 6024 );
		}
	}

	/** Text that is no number gives null. */
	public static DecimalValue parseDefault( String text )
	{
		try
		{
			return new DecimalValue( new BigDecimal( text.trim() ) );
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		// Plain notation, so a value stored as 1E+3 prints as 1000.
		return value.toPlainString();
	}
}
