/*
 * A text column value with no owning connection; set(null) makes it NULL, and setInt stores the
 * decimal text, so setInt(42) reads back as "42".
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/** A text value that a metadata cursor sets itself. */
public class StringValue extends ColumnValue
{
	private String value;

	public StringValue()
	{
		super( null, java.sql.Types.VARCHAR );
		isNull = true;
	}

	public void set( String value )
	{
		this.value = value;
		isNull = null == value;
	}

	@Override
	public void setString( String value )
	{
		set( value );
	}

	@Override
	public void setInt( int value )
	{
		setString( Integer.toString( value ) );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors )
	{
		return isNull ? null : cut( value, maxLength );
	}
}
